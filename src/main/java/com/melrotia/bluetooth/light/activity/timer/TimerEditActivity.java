/*
 * Edits one lighting timer. loadData builds draftTimer from the stored timer at the intent index,
 * or from defaults when there is none. Child screens return action, time and fade values through
 * onActivityResult into the draft, and updateViews repaints the screen from it. On confirm,
 * saveTimer checks and fills in the time fields, copies the draft onto originalTimer and starts a
 * data sync. Both sync callbacks register a new timer and send packets to the mesh. Draft edits
 * reach the stored timer only on confirm, except a name change, which is written to the stored
 * timer at once.
 */
package com.melrotia.bluetooth.light.activity.timer;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.TimerAction;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.TimerUtils;
import app.util.LightCommandBuilder;
import app.util.UiUtils;
import app.util.LogHelper;
import app.util.PinQrCode;

public class TimerEditActivity extends BaseActivity {

    private RelativeLayout enableLayout;
    private ToggleButton enableToggle;
    private TextView actionNameText;
    private TextView nameText;
    private TextView timeText;
    private TextView actionTypeText;
    private TextView fadeTimeText;
    private RelativeLayout actionLayout;
    private RelativeLayout timeLayout;
    private RelativeLayout fadeTimeLayout;
    private RadioGroup stateGroup;
    private View fadeLine1;
    private View fadeLine2;

    /**
     * Index passed in the intent, -1 when the extra is missing; the name dialog also uses it to
     * find the stored timer.
     */
    private int timerIndex;
    /**
     * Either the Timer held by Timers at timerIndex or a blank one for a new timer; it gets the
     * draft's values only in saveTimer, and sendTimerCommand reads mostly from it, so packets must
     * be built after that copy.
     */
    private Timer originalTimer;
    /**
     * Working copy that the child screens and the toggle edit; it always starts as a new Timer in
     * loadData.
     */
    private Timer draftTimer;
    /**
     * True when no stored timer existed at timerIndex; saving then appends originalTimer to Timers
     * and skips the removal packet.
     */
    private boolean isNewTimer;
    private boolean isNlcDevice;
    /**
     * Device id from the intent; it is forwarded to TimerUtils.sendTimer for dongle timers.
     */
    private int timerDevicesId;

    public TimerEditActivity() {
        // Stays false until loadData finds no stored timer at the index.
        isNewTimer = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_timer_edit;
    }

    /**
     * The extra keys written here are exactly the ones loadData reads back.
     */
    public static void start(Activity act,int index,String timerName,boolean isNlc,int timerDevicesID){
        Intent it = new Intent(act, TimerEditActivity.class);
        it.putExtra("timer_index",index);
        it.putExtra("timer_name",timerName);
        it.putExtra("isNlc",isNlc);
        it.putExtra("timerDevicesID",timerDevicesID);
        act.startActivity(it);
    }

    @Override
    public void loadData() {
        super.loadData();

        draftTimer = new Timer();

        timerIndex = getIntent().getIntExtra("timer_index", -1);
        String name = getIntent().getStringExtra("timer_name");
        isNlcDevice = getIntent().getBooleanExtra("isNlc", false);
        timerDevicesId = getIntent().getIntExtra("timerDevicesID",-1);
        // A null result, for example for index -1 from a missing extra, selects the new-timer
        // path.
        originalTimer = Timers.getByIndex(timerIndex);
        if(originalTimer == null){
            originalTimer = new Timer();
            // A new timer takes only index, name, device id and dongle flag from the intent;
            // enable is "1", picker type 1 and sun time "0", and all other fields keep the Timer
            // defaults.
            draftTimer.setIndex(timerIndex);
            draftTimer.setName(name);
            draftTimer.setEnable("1");
            draftTimer.setTimerDevicesID(timerDevicesId);
            draftTimer.setNLCDongleDevice(isNlcDevice);
            draftTimer.setPickerType(1);
            draftTimer.setSunTime("0");
            isNewTimer = true;
        }else{
            draftTimer.setIndex(originalTimer.getIndex());
            draftTimer.setType(originalTimer.getType());
            draftTimer.setName(originalTimer.getName());
            draftTimer.setTime(originalTimer.getTime());
            draftTimer.setSetingDate(originalTimer.getSetingDate());
            // The action is cloned because onActivityResult edits the draft's action in place;
            // without the clone those edits would reach the stored timer before confirm.
            draftTimer.setAction((TimerAction)originalTimer.getAction().clone());
            draftTimer.setWeekdays(originalTimer.getWeekdays());
            draftTimer.setEnable(originalTimer.getEnable());
            draftTimer.setFadeTime(originalTimer.getFadeTime());
            draftTimer.setTimerDevicesID(originalTimer.getTimerDevicesID());
            draftTimer.setNLCDongleDevice(originalTimer.isNLCDongleDevice());
            draftTimer.setPickerType(originalTimer.getPickerType());
            draftTimer.setSunTime(originalTimer.getSunTime());
        }

        updateViews();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        confirmTextView.setOnClickListener(this);
        nameText.setOnClickListener(this);
        actionLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        fadeTimeLayout.setOnClickListener(this);
        // updateViews calls setChecked, which fires this listener and writes the same value back
        // to the draft; saveTimer reads the toggle itself rather than the draft.
        enableToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(draftTimer != null){
                    draftTimer.setEnable(b ? "1" : "0");
                }
            }
        });
    }

    @Override
    public void initViews() {
        // The shared title bar is turned into an edit screen: the add button is hidden and the
        // confirm text is shown.
        titleTextView.setText(UiUtils.getString2(this, R.string.edit));
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);

        enableLayout = findViewById(R.id.rl_enable);
        enableToggle = findViewById(R.id.tb_enable);
        actionNameText = findViewById(R.id.tv_scheduled_id);
        nameText = findViewById(R.id.tv_name);
        timeText = findViewById(R.id.tv_time);
        actionTypeText = findViewById(R.id.tv_actionType);
        fadeTimeText = findViewById(R.id.tv_fade_time);
        fadeTimeLayout = findViewById(R.id.rl_fade_time);
        actionLayout = findViewById(R.id.rl_action);
        timeLayout = findViewById(R.id.rl_time);
        stateGroup = findViewById(R.id.rg_state);
        fadeLine1 = findViewById(R.id.view_line_fade1);
        fadeLine2 = findViewById(R.id.view_line_fade2);
    }

    /**
     * Repaints every row from draftTimer only, so it runs after loadData and after each child
     * result.
     */
    private void updateViews(){

        nameText.setText(draftTimer.getName());

        // Action type "1", "2" or "3" looks up a light, group or scene by the action value; when
        // the lookup finds nothing, the label keeps whatever text it had before.
        if(!UiUtils.isEmpty(draftTimer.getAction().getType())) {
            switch (draftTimer.getAction().getType()) {
                case "1":
                    Light light = Lights.getByLgtId(draftTimer.getAction().getValue());
                    if (light != null)
                        actionNameText.setText(light.getLgtName());
                    break;
                case "2":
                    Group group = Groups.getGroupById(draftTimer.getAction().getValue());
                    if (group != null)
                        actionNameText.setText(group.getGrpName());
                    break;
                case "3":
                    Scene scene = Scenes.findSceneById(draftTimer.getAction().getValue());
                    if (scene != null)
                        actionNameText.setText(scene.getScnName());
                    break;
                default:
                    actionNameText.setText("");
                    break;
            }
        }else{
            actionNameText.setText("");
        }

        // Dongle timers with picker type above 1 are described by describeTime and all others by
        // describeDate; either row is blank only when both the date and the time are empty.
        if(draftTimer.isNLCDongleDevice() && draftTimer.getPickerType() > 1){
            if(UiUtils.isEmpty(draftTimer.getSetingDate()) && UiUtils.isEmpty(draftTimer.getTime())){
                timeText.setText("");
            }else {
                timeText.setText(TimerUtils.describeTime(draftTimer));
            }
        }else {
            if (UiUtils.isEmpty(draftTimer.getSetingDate()) && UiUtils.isEmpty(draftTimer.getTime())) {
                timeText.setText("");
            } else {
                timeText.setText(TimerUtils.describeDate(draftTimer));
            }
        }

        fadeTimeText.setText(TimerUtils.formatDuration(draftTimer.getFadeTime()));

        // A scene action whose value is "65535" hides the fade row and its two divider lines;
        // INVISIBLE keeps their space in the layout.
        if(draftTimer.getAction().getType().equals("3")){
            if(draftTimer.getAction().getValue().equals("65535")){
                fadeLine1.setVisibility(View.INVISIBLE);
                fadeLine2.setVisibility(View.INVISIBLE);
                fadeTimeLayout.setVisibility(View.INVISIBLE);
            }else{
                fadeLine1.setVisibility(View.VISIBLE);
                fadeLine2.setVisibility(View.VISIBLE);
                fadeTimeLayout.setVisibility(View.VISIBLE);
            }
            actionTypeText.setText(TimerUtils.describeAction(draftTimer, false));
        }else if(draftTimer.getAction() != null && !UiUtils.isEmpty(draftTimer.getAction().getType())){
            actionTypeText.setVisibility(View.VISIBLE);
            actionTypeText.setText(TimerUtils.describeAction(draftTimer, false));
        }else{
            actionTypeText.setVisibility(View.VISIBLE);
            actionTypeText.setText(UiUtils.getAppString(R.string.no_scene));
        }

        // The enable row is hidden for dongle devices, but the toggle still gets its checked state
        // below.
        if(isNlcDevice){
            enableLayout.setVisibility(View.GONE);
        }else{
            enableLayout.setVisibility(View.VISIBLE);
        }

        // Only the exact string "1" counts as enabled; null or any other value leaves the toggle
        // unchecked.
        enableToggle.setChecked("1".equals(draftTimer.getEnable()));
    }

    /**
     * Builds the ten-byte timer packet. After saveTimer both timers share one action object, so
     * reading branch choices from draftTimer and values from originalTimer gives the same data.
     */
    private void sendTimerCommand(){

        int alarm_id = originalTimer.getIndex();
        final String time = originalTimer.getTime();
        final String timer_type = originalTimer.getType();
        // The action state parsed as a number is the default destination function; the branches
        // below override it.
        int des_function = LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getState());
        int timer_function = 0;

        // Defaults: no operand bytes, and address 0xFFFF unless a branch picks a light or group
        // address.
        byte op1 = 0x00;
        byte param0 = 0x00;
        int des_address = 0xFFFF;

        // Scene actions: a value other than 0xFFFF sends the scene id's low byte and the fade
        // minutes with function 2, for example fade 150 s gives param0 2. Value 0xFFFF sends 0xFF
        // in both bytes with function 3.
        if(draftTimer.getAction().getType().equals("3")) {
            if(Integer.parseInt(draftTimer.getAction().getValue()) != 0xFFFF) {
                op1 = (byte) LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getValue());
                param0 = (byte) (originalTimer.getFadeTime() / 60);
                des_function = 2;
            }else{
                op1 = (byte) 0xFF;
                param0 = (byte) 0xFF;
                des_function = 3;
            }
        }else if(!draftTimer.getAction().getType().equals("2")){
            des_address = LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getValue());
            param0 = (byte) (originalTimer.getFadeTime() / 60);

            // States "123" to "126" are sent as op1 with function 2. State "3" sends brightness
            // and colour temperature in the two operand bytes with function 3.
            if(originalTimer.getAction().getState().equals("126") || originalTimer.getAction().getState().equals("125")
                    || originalTimer.getAction().getState().equals("124") || originalTimer.getAction().getState().equals("123")){
                op1 = (byte)LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getState());
                des_function = 2;
            } else if(draftTimer.getAction().getState().equals("3")){
                des_function = 3;
                op1 = (byte) (originalTimer.getAction().getBrightness());
                param0 = (byte) (originalTimer.getAction().getColorTemperature());
            }else if(des_function == 3){
                des_address = 0xFFFF;
                op1 = (byte)LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getValue());
                param0 = (byte)(LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getValue()) >> 8);
            }
        }else{
            // Group actions are addressed to the group's mesh address, or to 0 when the group id
            // no longer resolves.
            Group group = Groups.getGroupById(originalTimer.getAction().getValue());
            if(group != null)
                des_address = group.getGroupAddress();
            else
                des_address = 0;
            param0 = (byte)(originalTimer.getFadeTime() / 60);

            if(draftTimer.getAction().getState().equals("1") || draftTimer.getAction().getState().equals("0")){
                // on/off: only the fade minutes are sent as parameter
            }else if(draftTimer.getAction().getState().equals("126") || draftTimer.getAction().getState().equals("125")
                    || draftTimer.getAction().getState().equals("124") || draftTimer.getAction().getState().equals("123")){
                op1 = (byte)LightCommandBuilder.parseIntOrDefault(originalTimer.getAction().getState());
                des_function = 2;
            }else if(draftTimer.getAction().getState().equals("3")) {
                des_function = 3;
                op1 = (byte) (originalTimer.getAction().getBrightness());
                param0 = (byte) (originalTimer.getAction().getColorTemperature());
            }else{
                // For any other state, the group address is split into op1 (low byte) and param0
                // (high byte) and the packet goes to 0xFFFF; a missing group sends both bytes as
                // zero.
                if(group == null){
                    des_function = 0x03;
                    op1 = (byte)0x00;
                    param0 = (byte)0x00;
                    des_address = 0xFFFF;
                }else {
                    des_function = 0x03;
                    op1 = (byte) group.getGroupAddress();
                    param0 = (byte) (group.getGroupAddress() >> 8);
                    des_address = 0xFFFF;
                }
            }
        }

        // Timer type "1" (weekly) sets timer function 1; every other type leaves it 0.
        if(timer_type.equals("1")) timer_function = 1;
        byte function = packTimerByte(des_function,timer_function,LightCommandBuilder.parseIntOrDefault(originalTimer.getEnable()));

        // The time string is split on ':', and which parts are read depends on the timer type
        // below.
        String[] timeArr = time.split(":");

        byte month = 0,day = 0,hour = 0,minute = 0;

        byte[] param = null;
        if(timer_type.equals("1")){
            // The weekday bitmask adds 2 to the power of each listed day, for example days [1,3]
            // give 2+8=10, which is sent in the day byte.
            int daysFlag = 0;
            for(int i : originalTimer.getWeekdays()){
                daysFlag += Math.pow(2,i);
            }

            day = (byte)daysFlag;
            // A five-part time takes hour and minute from parts 3 and 4, and three or four parts
            // leave them 0; otherwise "07:30" gives hour 7 and minute 30.
            if(timeArr.length > 2){
                if(timeArr.length == 5){
                    hour = (byte)LightCommandBuilder.parseIntOrDefault(timeArr[3]);
                    minute = (byte)LightCommandBuilder.parseIntOrDefault(timeArr[4]);
                }
            }else {
                hour = (byte) LightCommandBuilder.parseIntOrDefault(timeArr[0]);
                minute = (byte) LightCommandBuilder.parseIntOrDefault(timeArr[1]);
            }
        }else{
            // One-shot timers read month, day, hour and minute from parts 1 to 4, so a time string
            // with fewer than five parts throws ArrayIndexOutOfBoundsException here.
            month = (byte)LightCommandBuilder.parseIntOrDefault(timeArr[1]);
            day = (byte)LightCommandBuilder.parseIntOrDefault(timeArr[2]);
            hour = (byte)LightCommandBuilder.parseIntOrDefault(timeArr[3]);
            minute = (byte)LightCommandBuilder.parseIntOrDefault(timeArr[4]);
        }

        // Fade time is split into minutes (param0 in most branches) and leftover seconds, for
        // example 150 s gives 30 here.
        byte fadeS = (byte)(originalTimer.getFadeTime() % 60);

        // Byte order: a leading 0 (the same for both types), timer index, packed function byte,
        // month, day, hour, minute, fade seconds, op1, param0.
        param = new byte[]{
                (byte)(timer_type.equals("1") ? 0 : 0),
                (byte) alarm_id,
                function,
                month,
                day,
                hour,
                minute,
                fadeS,
                op1,
                param0
        };

        // The timer opcode -27 also carries the removal packet in sendTimerRemoval; only the
        // address differs by branch.
        TelinkLightService.getInstance().sendCommand((byte) -27,
                des_address,param);
    }

    /**
     * |76543210|
     * 7   isEnable
     * 6-4 timerFunction
     * 3-0 desFunction
     */
    private byte packTimerByte(int desFunction,int timeFunction,int isEnable){
        LogHelper.logInfo("TimerEditActivity-params","desFunction",desFunction,"timerFunction",timeFunction,"enableState",isEnable);
        byte timerByte = 0b0000000;
        // The inputs are not masked, so desFunction above 15 or timeFunction above 7 would change
        // the neighbouring bits; for example 2, 1, 1 gives 2|16|128=146, which becomes the byte
        // -110.
        int result = timerByte | desFunction | (timeFunction << 4) | (isEnable << 7);
        return (byte) result;
    }

    private void saveTimer(){

        // The save is refused with a prompt when no action is chosen, or when both time and date
        // are empty.
        if(UiUtils.isEmpty(draftTimer.getAction().getType())){
            showInfoDialog(UiUtils.getString2(this,R.string.prompt), UiUtils.getString2(this,R.string.no_scene),
                    UiUtils.getString2(this,R.string.I_know));
            return;
        }else if(UiUtils.isEmpty(draftTimer.getTime()) && UiUtils.isEmpty(draftTimer.getSetingDate())){
            showInfoDialog(UiUtils.getString2(this,R.string.prompt), UiUtils.getString2(this,R.string.no_time),
                    UiUtils.getString2(this,R.string.I_know));
            return;
        }else{
            // Time and date are filled in from each other for every timer except dongle timers
            // with picker type 1 or below.
            if(!draftTimer.isNLCDongleDevice() || draftTimer.getPickerType() > 1){
                if(UiUtils.isEmpty(draftTimer.getTime()) || !UiUtils.isEmpty(draftTimer.getSetingDate())){
                    // When only the date is set, a weekly timer whose date is 13 to 22 characters
                    // long takes the text from index 12 on as its time; otherwise the whole date
                    // is copied into time.
                    if(UiUtils.isEmpty(draftTimer.getTime()) && !UiUtils.isEmpty(draftTimer.getSetingDate())){
                        if(draftTimer.getType().equals("1")){
                            String setingDate = draftTimer.getSetingDate();
                            if(setingDate.length() > 12 && setingDate.length() < 23){
                                draftTimer.setTime(setingDate.substring(12));
                            }else{
                                draftTimer.setTime(setingDate);
                            }
                        }else{
                            draftTimer.setTime(draftTimer.getSetingDate());
                        }
                    }
                }else{
                    // When only the time is set, a weekly timer gets today's yyyy-MM-dd plus a
                    // space before the time as its date, and a one-shot timer copies the time into
                    // the date; when both are set, nothing changes.
                    if(draftTimer.getType().equals("1")){
                        String nowDate = TimerUtils.formatNow("yyyy-MM-dd");
                        String setingDate = nowDate + " " + draftTimer.getTime();
                        draftTimer.setSetingDate(setingDate);
                    }else{
                        draftTimer.setSetingDate(draftTimer.getTime());
                    }
                }
            }
        }

        originalTimer.setIndex(draftTimer.getIndex());
        originalTimer.setType(draftTimer.getType());
        originalTimer.setTime(draftTimer.getTime());
        originalTimer.setSetingDate(draftTimer.getSetingDate());
        // Scene actions are forced to state "2" before the action object is handed to
        // originalTimer by reference.
        if(draftTimer.getAction().getType().equals("3")){
            draftTimer.getAction().setState("2");
        }
        originalTimer.setAction(draftTimer.getAction());
        originalTimer.setWeekdays(draftTimer.getWeekdays());
        originalTimer.setName(draftTimer.getName());
        // Enable comes from the toggle's current state, not from the draft.
        originalTimer.setEnable(enableToggle.isChecked() ? "1" : "0");
        originalTimer.setFadeTime(draftTimer.getFadeTime());
        originalTimer.setNLCDongleDevice(draftTimer.isNLCDongleDevice());
        originalTimer.setTimerDevicesID(draftTimer.getTimerDevicesID());
        originalTimer.setPickerType(draftTimer.getPickerType());
        originalTimer.setSunTime(draftTimer.getSunTime());

        // Non-dongle timers are collected before the sync; the limit of 32 below is checked
        // against this count, which does not yet include a new timer.
        List<Timer> otherTimers = new ArrayList<>();

        for(int i=0;i<Timers.getTimers().size();i++){
            if(!Timers.getTimers().get(i).isNLCDongleDevice()){
                otherTimers.add(Timers.getTimers().get(i));
            }
        }

        // Both callbacks register a new timer and send it. Only onSuccess routes dongle timers
        // through TimerUtils.sendTimer; onError always uses the packet methods of this class.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {

                if(isNewTimer){
                    // If another timer already holds the index, a fresh one is taken from
                    // AddressAllocator. With 32 or more other timers, or a result of -1, the
                    // prompt is shown and the method returns without adding, sending or finishing.
                    if(Timers.getByIndex(originalTimer.getIndex()) != null){
                        int index = AddressAllocator.nextTimerIndex();
                        if(otherTimers.size() >= 32 || index == -1){
                            showInfoDialog(UiUtils.getAppString(R.string.prompt),UiUtils.getAppString(R.string.timer_too_much),
                                    UiUtils.getAppString(R.string.I_know));
                            return;
                        }else{
                            originalTimer.setIndex(index);
                        }
                    }
                    // Only new timers are appended; an existing timer was changed in place, since
                    // originalTimer is the object held by Timers.
                    Timers.getTimers().add(originalTimer);
                }

                if (originalTimer.isNLCDongleDevice()) {
                    // Dongle timers are sent with mode 2 when edited and mode 0 when new.
                    if(!isNewTimer)
                        TimerUtils.sendTimer(2,originalTimer,timerDevicesId);
                    else
                        TimerUtils.sendTimer(0,originalTimer,timerDevicesId);
                }else{
                    // An edited mesh timer is first removed by index and then sent again with its
                    // new settings.
                    if(!isNewTimer)
                        sendTimerRemoval();
                    sendTimerCommand();
                }

                dismissLoadingDialog();
                finish();
            }

            @Override
            public void onError(String msg, Exception e) {

                // Same index allocation and 32-timer limit as in onSuccess.
                if(isNewTimer) {
                    if (Timers.getByIndex(originalTimer.getIndex()) != null) {
                        int index = AddressAllocator.nextTimerIndex();
                        if(otherTimers.size() >= 32 || index == -1){
                            showInfoDialog(UiUtils.getAppString(R.string.prompt),UiUtils.getAppString(R.string.timer_too_much),
                                    UiUtils.getAppString(R.string.I_know));
                            return;
                        }else{
                            originalTimer.setIndex(index);
                        }
                    }
                    Timers.getTimers().add(originalTimer);
                }

                if(!isNewTimer)
                    sendTimerRemoval();
                sendTimerCommand();

                dismissLoadingDialog();
                finish();
            }
        });
    }

    private void sendTimerRemoval(){
        // The removal packet is the marker byte 0x01 and the timer index cut to one byte, sent to
        // 0xFFFF with the same opcode as the set packet.
        byte[] param = new byte[]{0x01,(byte)originalTimer.getIndex()};
        TelinkLightService.getInstance().sendCommand((byte) -27,
                0xFFFF, param);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 300 is handled, and data is then used without a null check; request
        // codes 301, 302 and 303 come from the action, time and fade screens.
        if(resultCode == 300)
        {
            if(requestCode == 301){
                String type = data.getStringExtra("timer_action_type");
                String value = data.getStringExtra("timer_action_value");
                String state = data.getStringExtra("timer_action_state");
                int brightness = data.getIntExtra("brightness",0);
                int temperature = data.getIntExtra("temperature",0);

                // The values are written into the draft's cloned action object, so the stored
                // timer changes only when saveTimer runs.
                draftTimer.getAction().setType(type);
                draftTimer.getAction().setValue(value);
                draftTimer.getAction().setState(state);
                draftTimer.getAction().setBrightness(brightness);
                draftTimer.getAction().setColorTemperature(temperature);
            }else if(requestCode == 302){
                String timerType = data.getStringExtra("timer_type");
                String timerTime = data.getStringExtra("timer_time");
                String timerDate = data.getStringExtra("setDate");
                int pickerType = data.getIntExtra("pickerType",0);
                String sunTime = data.getStringExtra("sunTime");
                ArrayList<Integer> week = data.getIntegerArrayListExtra("timer_week_days");

                draftTimer.setType(timerType);
                draftTimer.setTime(timerTime);
                draftTimer.setPickerType(pickerType);
                draftTimer.setSetingDate(timerDate);
                draftTimer.setSunTime(sunTime);
                draftTimer.setWeekdays(week);
            }else if(requestCode == 303){
                String time = data.getStringExtra("timer_fade_time");
                // The fade result "m:s" becomes seconds, for example "2:30" gives 150; a string
                // without ':' throws here.
                int minute = Integer.parseInt(time.split(":")[0]);
                int second = Integer.parseInt(time.split(":")[1]);
                int total = minute * 60 + second;

                draftTimer.setFadeTime(total);
            }
            // Repaints for any request code that returned 300, including codes not listed above.
            updateViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_tv_confirm:

                // Saving needs a connected device and high permission, because saveTimer ends by
                // sending packets to the mesh.
                if(TelinkLightApplication.getInstance().getConnectDevice() == null){
                    showInfoDialog(UiUtils.getString2(this,R.string.prompt), UiUtils.getString2(this,R.string.login_failed),
                            UiUtils.getString2(this,R.string.I_know));
                    return;
                }

                if(!Pins.getInstance().isHighPermission()){
                    showPermissionDeniedDialog();
                    return;
                }
                saveTimer();
                break;
            case R.id.rl_action:
                /*
                 * 定时器动作列表
                 * */
                TimerActionActivity.launch(this,draftTimer.getAction().getType(),draftTimer.getAction().getValue(), draftTimer.getAction().getState(),
                        draftTimer.getAction().getBrightness(), draftTimer.getAction().getColorTemperature(), draftTimer.isNLCDongleDevice());
                break;
            case R.id.rl_time:
                /*
                * 定时器设置时间日期
                * */
                ArrayList<Integer> weightDays = new ArrayList<>();
                // The child screen gets a copy of the weekday list, so the draft's list changes
                // only through onActivityResult.
                weightDays.addAll(draftTimer.getWeekdays());

                TimerDateActivity.startForResult(this,draftTimer.getType(),draftTimer.getTime(),draftTimer.getSetingDate(),
                        weightDays,draftTimer.isNLCDongleDevice(),draftTimer.getPickerType(),draftTimer.getSunTime());
                break;
            case R.id.rl_fade_time:
                /*
                * 定时器渐变时间
                * */
                FadeinActivity.start(this,draftTimer.getFadeTime());
                break;
            case R.id.tv_name:
                /*
                * 名称
                * */
                if(Pins.getInstance().isHighPermission()) {
                    showConfirmDialog(UiUtils.getString2(this,R.string.change_timer_name_title),UiUtils.getString2(this,R.string.name_tip)
                            ,UiUtils.getString2(this,R.string.please_input_timerName),draftTimer.getName(),UiUtils.getString2(this,R.string.cancel)
                            ,UiUtils.getAppString(R.string.done),null,new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    String timerName = getAlertDialog().getInput().trim();

                                    if(TextUtils.isEmpty(timerName)){
                                        showToastMessage(UiUtils.getString2(TimerEditActivity.this,R.string.cannot_no_name));
                                        return;
                                    }

                                    // A name that fails isSafeName shows the input-rule prompt and
                                    // leaves the dialog open; an empty name shows a toast instead.
                                    if(PinQrCode.isSafeName(timerName)){

                                        nameText.setText(timerName);

                                        if(!draftTimer.getName().equals(timerName)){

                                            draftTimer.setName(timerName);

                                            // A changed name is written to the stored timer and
                                            // synced at once, even if the user never confirms; for
                                            // a new timer only the draft gets the new name.
                                            if(Timers.getByIndex(timerIndex) != null){
                                                Timer temp = Timers.getByIndex(timerIndex);
                                                temp.setName(timerName);
                                                LampDataSync.syncWithActivity(TimerEditActivity.this);
                                            }
                                        }

                                        dismissAlertDialog();
                                    }else{
                                        showInfoDialog(UiUtils.getAppString(R.string.prompt),UiUtils.getAppString(R.string.input_rule),UiUtils.getAppString(R.string.done));
                                    }
                                }
                            });
                }
                break;
        }
    }
}
