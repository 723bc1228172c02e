/*
 * Edits the settings of one sensor switch and writes them to the device. launchSensorSettings
 * packs the current values into intent extras, and loadData unpacks them into the int fields, the
 * radio buttons and the pickers. loadData reads the view fields, so it must run after initViews
 * has bound them. Radio changes update the fields through onCheckedChanged. Confirm calls
 * readViews, which derives every field again from the views and hands off to applySettings. That
 * starts a callback chain: saveSensorParams, then the hold or override command, then the PC
 * command, then finishSave syncs the data and returns to MainActivity.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callback.ResultCallback;
import app.util.ActivityStack;
import app.util.HexUtils;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

import io.reactivex.Observable;
import rx.SimpleObserver;

/**
 * A single onCheckedChanged handles all five radio groups, telling them apart by group id; onClick
 * handles the name text and the confirm button.
 */
public class MTLCSensorSetActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Found by mesh address in loadData; stays null if there are no extras or the lookup fails,
     * and then confirm and rename do nothing.
     */
    private Switche switchItem;
    /**
     * Destination address for the sensor parameter command and the override command; the hold and
     * PC commands go to the associated target instead.
     */
    private int switchMeshAddress;
    private String switchName;

    private TextView nameText;
    private TextView tipsText;
    private LinearLayout ultraSensitivityLayout;
    private LinearLayout triggeredByLayout;
    private LinearLayout holdByLayout;
    private LinearLayout overrideLayout;
    private LinearLayout holdTimeLayout;
    private RelativeLayout modeLayout;

    private RadioGroup modeGroup;
    private RadioGroup pirSensitivityGroup;
    private RadioGroup ultraSensitivityGroup;
    private RadioGroup triggeredByGroup;
    private RadioGroup holdByGroup;

    private RadioButton occupancyButton;
    private RadioButton vacancyButton;
    private RadioButton pirHighButton;
    private RadioButton pirLowButton;
    private RadioButton ultraHighButton;
    private RadioButton ultraMiddleButton;
    private RadioButton ultraLowButton;
    private RadioButton byPirButton;
    private RadioButton byUltraButton;
    private RadioButton byPirUltraButton;
    private RadioButton byPirOrUltraButton;
    private RadioButton byNoneButton;
    private RadioButton holdByPirButton;
    private RadioButton holdByUltraButton;
    private RadioButton holdByPirUltraButton;
    private RadioButton holdByPirOrUltraButton;

    private NumberPickerView holdTimePicker;
    private NumberPickerView pcValuePicker;
    private NumberPickerView overridePicker;

    private LinearLayout delaySettingLayout;
    private Button editPcButton;
    private ToggleButton pcToggle;
    private LinearLayout pcValueLayout;

    /**
     * Encodings used throughout: pirSensitivity 1 is high and 0 is low; ultraSensitivity is 3, 2
     * or 1 for high, middle or low; triggeredBy runs 0..4 and holdBy runs 1..4. When extras exist,
     * loadData overwrites these defaults, with 0 for any missing key.
     */
    private int pirSensitivity = 1;
    private int ultraSensitivity = 3;
    private int triggeredBy = 1;
    private int holdBy = 1;
    /**
     * After readViews this is the picker value 1..59, or 255 when the picker shows 60.
     */
    private int holdTime = 1;
    /**
     * pcOff is 1 when the toggle is on and 0 when off; pcValue is then one of 5, 10, 30, 50, 70 or
     * 100, or 0 when off.
     */
    private int pcOff = 1;
    private int pcValue = 1;
    /**
     * 1..59 from the picker, and 0 when the picker shows 60 or the switch type is 164 or 166.
     */
    private int overrideTime = 0;
    /**
     * Association code: 1 selects a light, 2 a group, 3 a scene, and loadData forces it to 0 when
     * no id was passed; associationId is the parsed numeric id.
     */
    private int association;
    private int associationId;
    private Group group;
    private Light light;
    private Scene scene;



    @Override
    public void loadData() {
        super.loadData();
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the fields keep their defaults and the pickers get no range or value.
        if (bundle == null) { return; }
        // Bundle.getInt returns 0 for a missing key, so each absent setting below reads as 0.
        switchMeshAddress = bundle.getInt("switchMeshAddress");
        switchItem = Switches.getByMeshAddress(switchMeshAddress);
        if (switchItem != null) {
            switchName = switchItem.getSwitchName();
            nameText.setText(switchName);
            // Types 164 and 166 show the mode layout in place of the tips, ultrasonic, trigger,
            // hold-by and override sections; every other type shows the reverse.
            if (switchItem.getType().equals("164") || switchItem.getType().equals("166")) {
                // Types 164 and 166 only offer the occupancy/vacancy mode choice
                ultraSensitivity = 3;
                holdBy = 1;
                tipsText.setVisibility(View.GONE);
                modeLayout.setVisibility(View.VISIBLE);
                ultraSensitivityLayout.setVisibility(View.GONE);
                triggeredByLayout.setVisibility(View.GONE);
                holdByLayout.setVisibility(View.GONE);
                overrideLayout.setVisibility(View.GONE);
            } else {
                tipsText.setVisibility(View.VISIBLE);
                modeLayout.setVisibility(View.GONE);
                ultraSensitivityLayout.setVisibility(View.VISIBLE);
                triggeredByLayout.setVisibility(View.VISIBLE);
                holdByLayout.setVisibility(View.VISIBLE);
                overrideLayout.setVisibility(View.VISIBLE);
            }
        }
        association = bundle.getInt("association");
        String aId = bundle.getString("associationId");

        // These extras replace the presets above even for types 164/166; readViews forces those
        // presets again when saving.
        pirSensitivity = bundle.getInt("pirSensitivity");
        ultraSensitivity = bundle.getInt("ultraSensitivity");
        triggeredBy = bundle.getInt("triggeredBy");
        holdBy = bundle.getInt("holdBy");
        holdTime = bundle.getInt("holdTime");
        overrideTime = bundle.getInt("override");

        pcOff = bundle.getInt("pcOff");
        pcValue = bundle.getInt("pcValue");

        // A non-numeric id makes Integer.parseInt throw NumberFormatException. An association code
        // other than 1, 2 or 3 leaves light, group and scene all null.
        if (aId != null && !aId.equals("")) {
            associationId = Integer.parseInt(aId);
            if (association == 1) {
                light = Lights.getByLgtId(aId);
            } else if (association == 2) {
                group = Groups.getGroupById(aId);
            } else if (association == 3) {
                scene = Scenes.findSceneById(aId);
            }
        }else{
            // With no id both values become 0, so the hold and PC commands later target 0 + 32768
            // = 32768.
            association =0;
            associationId = 0;
        }
        // The ranges are set before the setValue calls below so those values fall inside them.
        holdTimePicker.setMinValue(1);
        holdTimePicker.setMaxValue(60);
        pcValuePicker.setMinValue(1);
        pcValuePicker.setMaxValue(6);
        overridePicker.setMinValue(1);
        overridePicker.setMaxValue(60);

        if (pirSensitivity == 1) {
            pirHighButton.setChecked(true);
        } else if (pirSensitivity == 0) {
            pirLowButton.setChecked(true);
        }

        if (ultraSensitivity == 3) {
            ultraHighButton.setChecked(true);
        } else if (ultraSensitivity == 2) {
            ultraMiddleButton.setChecked(true);
        } else if (ultraSensitivity == 1) {
            ultraLowButton.setChecked(true);
        }

        // Trigger values 0 and 1 are shared: for types 164/166 they tick vacancy or occupancy, for
        // other types "none" or PIR. Values 2..4 exist only for the other types.
        if (triggeredBy == 0) {
            if (switchItem != null && (switchItem.getType().equals("164") || switchItem.getType().equals("166"))) {
                vacancyButton.setChecked(true);
            } else {
                byNoneButton.setChecked(true);
            }
        } else if (triggeredBy == 1) {
            if (switchItem != null && (switchItem.getType().equals("164") || switchItem.getType().equals("166"))) {
                occupancyButton.setChecked(true);
            } else {
                byPirButton.setChecked(true);
            }
        } else if (triggeredBy == 2) {
            byUltraButton.setChecked(true);
        } else if (triggeredBy == 3) {
            byPirUltraButton.setChecked(true);
        } else if (triggeredBy == 4) {
            byPirOrUltraButton.setChecked(true);
        }

        if (holdBy == 1) {
            holdByPirButton.setChecked(true);
        } else if (holdBy == 2) {
            holdByUltraButton.setChecked(true);
        } else if (holdBy == 3) {
            holdByPirUltraButton.setChecked(true);
        } else if (holdBy == 4) {
            holdByPirOrUltraButton.setChecked(true);
        }

        // holdTime 255 is shown as 60 and 0 as 1; readViews maps 60 back to 255, so that value
        // round-trips.
        if (holdTime == 255) {
            holdTimePicker.setValue(60);
        } else if (holdTime == 0) {
            holdTimePicker.setValue(1);
        } else {
            holdTimePicker.setValue(holdTime);
        }

        if (pcOff == 1) {
            pcToggle.setChecked(true);
            pcValueLayout.setVisibility(View.VISIBLE);
            // The percentage maps to a picker slot: 10 goes to 2, 30 to 3, 50 to 4, 70 to 5 and
            // 100 to 6. Values of 5 or less go to slot 1. Any other value, such as 20, leaves the
            // picker where it is.
            if (pcValue > 0 && pcValue != 5) {
                if (pcValue == 10) {
                    pcValuePicker.setValue(2);
                } else if (pcValue == 30) {
                    pcValuePicker.setValue(3);
                } else if (pcValue == 50) {
                    pcValuePicker.setValue(4);
                } else if (pcValue == 70) {
                    pcValuePicker.setValue(5);
                } else if (pcValue == 100) {
                    pcValuePicker.setValue(6);
                }
            } else {
                pcValuePicker.setValue(1);
            }
        } else if (pcOff == 0) {
            pcToggle.setChecked(false);
            pcValueLayout.setVisibility(View.GONE);
        }

        // Only 1..59 is shown as is; 0 and anything else show as 60, which readViews turns back
        // into 0.
        if (overrideTime > 0 && overrideTime < 60) {
            overridePicker.setValue(overrideTime);
        } else {
            overridePicker.setValue(60);
        }

    }

    @Override
    public void initListeners() {
        super.initListeners();
        nameText.setOnClickListener(this);
        confirmTextView.setOnClickListener(this);
        pirSensitivityGroup.setOnCheckedChangeListener(this);
        modeGroup.setOnCheckedChangeListener(this);
        ultraSensitivityGroup.setOnCheckedChangeListener(this);
        triggeredByGroup.setOnCheckedChangeListener(this);
        holdByGroup.setOnCheckedChangeListener(this);
        // Hides or shows the percentage picker as the toggle flips; readViews then uses the toggle
        // state to decide pcOff.
        pcToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pcValueLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_tv_confirm:
                // Confirm shows the loading dialog and runs readViews; each later step dismisses
                // it on error or at the end.
                if (switchItem == null) break;
                showLoadingDialog();
                readViews();
                break;
            case R.id.tv_mtlcName:
                // Renaming needs high permission and a loaded switch; otherwise the tap does
                // nothing.
                if (Pins.getInstance().isHighPermission() && switchItem != null) {
                    showConfirmDialog(UiUtils.getString2(this, R.string.change_sceneName),
                            UiUtils.getString2(this, R.string.name_tip), UiUtils.getString2(this, R.string.please_input_switchName),
                            switchItem.getSwitchName(), UiUtils.getString2(this, R.string.cancel),
                            UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String name = getAlertDialog().getInput().trim();
                                    // An empty or blank name shows a toast and returns while the
                                    // dialog stays open for another try.
                                    if (TextUtils.isEmpty(name)) {
                                        showToastMessage(UiUtils.getString2(MTLCSensorSetActivity.this, R.string.cannot_no_name));
                                        return;
                                    }
                                    // A name that fails PinQrCode.isSafeName keeps the dialog open
                                    // and shows the input rule.
                                    if (PinQrCode.isSafeName(name)) {
                                        dismissAlertDialog();
                                        nameText.setText(name);
                                        // The name goes to switchItem and again to the entry
                                        // fetched by mesh address; a sync runs only when the name
                                        // changed and that lookup finds an entry.
                                        if (!switchItem.getSwitchName().equals(name)) {
                                            switchItem.setSwitchName(name);
                                            // 有替换
                                            Switche item = Switches.getByMeshAddress(switchItem.getMeshAddress());
                                            if (item != null) {
                                                item.setSwitchName(name);
                                                LampDataSync.syncWithActivity(MTLCSensorSetActivity.this);
                                            }

                                        }

                                    } else {
                                        showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                                UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                                    }
                                }
                            });
                }
                break;

        }
    }

    /**
     * Each key written here must match a key read in loadData; the override argument is stored
     * under "override" and becomes overrideTime.
     */
    public static void launchSensorSettings(BaseActivity activity, int switchMeshAddress,
                                            int association, String associationId,
                                            int pirSensitivity,
                                            int ultraSensitivity,
                                            int triggeredBy,
                                            int holdBy,
                                            int holdTime,
                                            int override,
                                            int pcOff, int pcValue) {
        Intent intent = new Intent(activity, MTLCSensorSetActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("switchMeshAddress", switchMeshAddress);
        bundle.putInt("association", association);
        bundle.putString("associationId", associationId);
        bundle.putInt("pirSensitivity", pirSensitivity);
        bundle.putInt("ultraSensitivity", ultraSensitivity);
        bundle.putInt("triggeredBy", triggeredBy);
        bundle.putInt("holdBy", holdBy);
        bundle.putInt("holdTime", holdTime);
        bundle.putInt("pcOff", pcOff);
        bundle.putInt("pcValue", pcValue);
        bundle.putInt("override", override);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public void initViews() {
        // This replaces the title bar's add button with a save button that onClick handles as
        // confirm.
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(UiUtils.getAppString(R.string.save));
        titleTextView.setText(UiUtils.getAppString(R.string.sensor_setting));

        nameText = findViewById(R.id.tv_mtlcName);
        tipsText = findViewById(R.id.tv_mtlc_tips);
        modeLayout = findViewById(R.id.rl_modeChoose);
        ultraSensitivityLayout = findViewById(R.id.ll_ultraSensitivity);
        triggeredByLayout = findViewById(R.id.ll_triggeredBy);
        holdByLayout = findViewById(R.id.ll_holdBy);
        overrideLayout = findViewById(R.id.ll_override);
        holdTimeLayout = findViewById(R.id.ll_holdTime);

        modeGroup = findViewById(R.id.rg_modeChoose);
        pirSensitivityGroup = findViewById(R.id.rg_pirSensitivity);
        ultraSensitivityGroup = findViewById(R.id.rg_ultraSensitivity);
        triggeredByGroup = findViewById(R.id.rg_triggeredBy);
        holdByGroup = findViewById(R.id.rg_holdBy);

        occupancyButton = findViewById(R.id.rb_occupancy);
        vacancyButton = findViewById(R.id.rb_vacancy);
        pirHighButton = findViewById(R.id.rb_pirHigh);
        pirLowButton = findViewById(R.id.rb_pirLow);
        ultraHighButton = findViewById(R.id.rb_ultraHigh);
        ultraMiddleButton = findViewById(R.id.rb_ultraMiddle);
        ultraLowButton = findViewById(R.id.rb_ultraLow);
        byPirButton = findViewById(R.id.rb_byPIR);
        byUltraButton = findViewById(R.id.rb_byUltra);
        byPirUltraButton = findViewById(R.id.rb_byPIRUltra);
        byPirOrUltraButton = findViewById(R.id.rb_byPIROrUltra);
        byNoneButton = findViewById(R.id.rb_byNone);
        holdByPirButton = findViewById(R.id.rb_holdByPIR);
        holdByUltraButton = findViewById(R.id.rb_holdByUltra);
        holdByPirUltraButton = findViewById(R.id.rb_holdByPIRUltra);
        holdByPirOrUltraButton = findViewById(R.id.rb_holdByPIROrUltra);

        holdTimePicker = findViewById(R.id.np_sensor_holdTime);
        pcValuePicker = findViewById(R.id.np_sensor_pcValue);
        overridePicker = findViewById(R.id.np_override);

        delaySettingLayout = findViewById(R.id.ll_delaySetting);
        editPcButton = findViewById(R.id.btn_editPC);
        pcToggle = findViewById(R.id.tb_sensorPC);
        pcValueLayout = findViewById(R.id.ll_sensorPcValue);

        // The delay section and the PC edit button stay hidden, and the hold time section stays
        // visible, for every switch type.
        delaySettingLayout.setVisibility(View.GONE);
        editPcButton.setVisibility(View.GONE);
        holdTimeLayout.setVisibility(View.VISIBLE);
        // Sets the first visibility from the toggle's starting state; loadData and the toggle
        // listener change it later.
        if (pcToggle.isChecked()) {
            pcValueLayout.setVisibility(View.VISIBLE);
        } else {
            pcValueLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_mtlc_function_set;
    }

    /**
     * Resets every real key's selected position to -1 and sets keySet to a new list of those same
     * keys. It then stores the edited values on switchItem before any command is sent. Without a
     * connection or high permission, finishSave only tells the user, and nothing is changed.
     */
    private void applySettings() {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null || !Pins.getInstance().isHighPermission()) {
            finishSave();
            return;
        }
        List<SwitchKey> list = new ArrayList<>();
        for (int i = 0; i < switchItem.getRealKeySet().size(); i++) {
            switchItem.getRealKeySet().get(i).setSelectValuePos(-1);
            list.add(switchItem.getRealKeySet().get(i));
        }
        switchItem.setKeySet(list);
        switchItem.setPirSensitivity(pirSensitivity);
        switchItem.setUltraSensitivity(ultraSensitivity);
        switchItem.setTriggeredBy(triggeredBy);
        switchItem.setHoldBy(holdBy);
        switchItem.setHoldTime(holdTime);
        switchItem.setPcOff(pcOff);
        switchItem.setPcValue(pcValue);
        switchItem.setOffLightTime(overrideTime);
        // applySettings always continues into saveSensorParams, which starts the command chain.
        saveSensorParams();
    }


    /**
     * Sends the fifth-stage command to the associated target, then ends the save through
     * finishSave.
     */
    private void sendPcCommand() {
        // The target is associationId offset by 32768, so associationId 5 gives 32773.
        int dstAddress = associationId + 32768;
        Observable<Long> observable = RxTimers.countedSequence(1);
        // The payload is fixed; only the destination depends on the edited association.
        final byte[] pc_params = {(byte) 0x01, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 100};
        observable.subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                // Opcode byte -8 is 0xF8, the same opcode that saveSensorParams and
                // sendOverrideCommand use.
                TelinkLightService.getInstance().sendCommand((byte) -8, dstAddress, pc_params);
            }

            // Only completion continues to finishSave; an error stops the chain with a "save
            // failed" toast.
            @Override
            public void onComplete() {
                dismissLoadingDialog();
                finishSave();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }
        });
    }

    /**
     * Sends opcode -41 (0xD7) to the associated target, putting that target's address bytes inside
     * the payload.
     */
    private void sendHoldCommand() {
        int dstAddress = associationId + 32768;
        byte[] addressBytes = LightCommandBuilder.toHexBytes(dstAddress);
        byte addrByte1;
        byte addrByte2;
        // The first two bytes from toHexBytes go into the payload in swapped order. A single
        // returned byte goes first, with 0x00 after it.
        if (addressBytes.length > 1) {
            addrByte1 = addressBytes[1];
            addrByte2 = addressBytes[0];
        } else {
            addrByte1 = addressBytes[0];
            addrByte2 = (byte) 0x00;
        }
        final byte[] params = {(byte) 0x01, addrByte1, addrByte2, (byte) 0x01};
        RxTimers.countedSequence(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte) -41, dstAddress, params);
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            // On completion the chain moves to sendPcCommand; on error it stops with "save
            // failed".
            @Override
            public void onComplete() {
                dismissLoadingDialog();
                sendPcCommand();

            }
        });
    }

    /**
     * Packs every sensor field into one 10-byte payload, sends it to the switch, then branches by
     * switch type.
     */
    private void saveSensorParams() {
        // Any PIR value other than 1 is sent as 0. For ultrasonic sensitivity, 1 and 2 pass
        // through and every other value becomes 3.
        int pir_sensitivity = pirSensitivity == 1 ? (byte) 0x01 : (byte) 0x00;
        int ultra_sensitivity = ultraSensitivity == 1 ? (byte) 0x01 : ultraSensitivity == 2 ? (byte) 0x02 : (byte) 0x03;
        int trigger = 0x01;
        // A triggeredBy outside 0..4 keeps the default 0x01, as does a holdBy outside 1..4 below.
        switch (triggeredBy) {
            case 0:
                trigger = 0x00;
                break;
            case 1:
                trigger = 0x01;
                break;
            case 2:
                trigger = 0x02;
                break;
            case 3:
                trigger = 0x03;
                break;
            case 4:
                trigger = 0x04;
                break;

        }
        int hold = 0x01;
        switch (holdBy) {
            case 1:
                hold = 0x01;
                break;
            case 2:
                hold = 0x02;
                break;
            case 3:
                hold = 0x03;
                break;
            case 4:
                hold = 0x04;
                break;
        }
        // The hold source is shifted into bits 3 and up, with the trigger below it: holdBy 2 and
        // triggeredBy 4 give 16 + 4 = 20 (0x14).
        byte t3 = (byte) (((hold << 3) + trigger));
        byte t4 = HexUtils.hexToByte(Integer.toHexString(holdTime));
        byte t6 = 0x00;
        int pcMode = 0x00;
        if (pcOff == 1) {
            t6 = HexUtils.hexToByte(Integer.toHexString(pcValue));// 获得百分比
            pcMode = 0x01; // 使能
        }
        // The enable flag takes bit 7 (128) and the percentage byte is added beneath it; the byte
        // cast keeps the low 8 bits.
        byte t6Byte = (byte) ((pcMode << 7) + t6);
        byte t7Byte0 = (byte) (associationId & 0xff);
        // The low byte of associationId is shifted left by 3 before the association term is added:
        // an id of 300 keeps 44 and becomes 352 (0x160). t7 and t8 then split the sum into low and
        // high bytes.
        int t7Int = (((t7Byte0 & 0xff) << 3) + HexUtils.hexToByte(Integer.toHexString(association)));

        byte t7 = (byte) (t7Int & 0xff); // 先存低8位
        byte t8 = (byte) ((t7Int >> 8) & 0xff);  // 再存高8位
        // Byte order: 0x07, 0x01, PIR, ultrasonic, hold/trigger, hold time, 0x00, PC flag with
        // percentage, then the two association bytes.
        final byte[] params = {
                (byte) 0x07, (byte) 0x01, (byte) pir_sensitivity, (byte) ultra_sensitivity, t3, t4, (byte) 0x00, t6Byte, t7, t8
        };
        LogHelper.logInfo("ldk--PIR_VALUE=", "pirSensitivity=" + pirSensitivity + ",ultraSensitivity=" + ultraSensitivity +
                ",triggeredBy=" + triggeredBy + ",holdBy=" + holdBy + ",holdTime=" + holdTime + ",pcOff=" +
                pcOff + ",pcValue=" + pcValue + ",params==" + Arrays.toString(params));
        RxTimers.defaultSequence().subscribe(new SimpleObserver<Long>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte) -8, switchMeshAddress, params);
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            // Types 164/166 skip the override step and go straight to the hold command. Other
            // types send the override first, which then leads to the hold command.
            @Override
            public void onComplete() {
                if (switchItem.getType().equals("164") || switchItem.getType().equals("166")) {
                    sendHoldCommand();
                } else {
                    sendOverrideCommand();
                }
            }
        });
    }

    /**
     * Carries overrideTime in the third payload byte, so 0 is sent when the picker showed 60.
     */
    private void sendOverrideCommand() {
        final byte[] params = {(byte) 0x01, (byte) 0x13, HexUtils.hexToByte(Integer.toHexString(overrideTime)), (byte) 0x00};
        RxTimers.countedSequence(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte) -8, switchMeshAddress, params);
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onComplete() {
                // Continues the chain to sendHoldCommand, which sends the hold command next.
                sendHoldCommand();
            }
        });
    }

    /**
     * Ends every save. With no connected device it shows the login-failed dialog, and without high
     * permission the permission-denied dialog. Otherwise it syncs the data and returns to
     * MainActivity.
     */
    private void finishSave() {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            dismissLoadingDialog();
            showInfoDialog(UiUtils.getString2(MTLCSensorSetActivity.this, R.string.prompt),
                    UiUtils.getString2(MTLCSensorSetActivity.this, R.string.login_failed),
                    UiUtils.getString2(MTLCSensorSetActivity.this, R.string.I_know));
        } else {
            if (!Pins.getInstance().isHighPermission()) {
                dismissLoadingDialog();
                showPermissionDeniedDialog();
                return;
            }
            // When a group is associated, it is marked as linked and given minimum brightness 100
            // before the sync.
            if (group != null) {
                group.setLinkage(true);
                group.setMinBrightness(100);
            }
            LampDataSync.startSync(MTLCSensorSetActivity.this, new ResultCallback<String>() {
                @Override
                public void onError(String message, Exception e) {
                    dismissLoadingDialog();
                    showToastMessage(UiUtils.getAppString(R.string.save_failed));
                }

                @Override
                public void onSuccess(String result) {
                    dismissLoadingDialog();
                    // Only a successful sync closes this screen by returning to MainActivity; a
                    // failure leaves the user here with a toast.
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                }
            });
        }

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.rg_pirSensitivity:
                switch (checkedId) {
                    case R.id.rb_pirHigh:
                        pirSensitivity = 1;
                        break;
                    case R.id.rb_pirLow:
                        pirSensitivity = 0;
                        break;
                }
                break;
            case R.id.rg_ultraSensitivity:
                switch (checkedId) {
                    case R.id.rb_ultraHigh:
                        ultraSensitivity = 3;
                        break;
                    case R.id.rb_ultraMiddle:
                        ultraSensitivity = 2;
                        break;
                    case R.id.rb_ultraLow:
                        ultraSensitivity = 1;
                        break;
                }
                break;
            case R.id.rg_holdBy:
                switch (checkedId) {
                    case R.id.rb_holdByPIR:
                        holdBy = 1;
                        break;
                    case R.id.rb_holdByUltra:
                        holdBy = 2;
                        break;
                    case R.id.rb_holdByPIRUltra:
                        holdBy = 3;
                        break;
                    case R.id.rb_holdByPIROrUltra:
                        holdBy = 4;
                        break;
                }
                break;
            case R.id.rg_triggeredBy:
                switch (checkedId) {
                    case R.id.rb_byPIR:
                        triggeredBy = 1;
                        break;
                    case R.id.rb_byUltra:
                        triggeredBy = 2;
                        break;
                    case R.id.rb_byPIRUltra:
                        triggeredBy = 3;
                        break;
                    case R.id.rb_byPIROrUltra:
                        triggeredBy = 4;
                        break;
                    case R.id.rb_byNone:
                        triggeredBy = 0;
                        break;
                }
                break;
            // The mode group writes the same triggeredBy field as the trigger group: occupancy is
            // 1 and vacancy is 0.
            case R.id.rg_modeChoose:
                switch (checkedId) {
                    case R.id.rb_occupancy:
                        triggeredBy = 1;
                        break;
                    case R.id.rb_vacancy:
                        triggeredBy = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Reads every setting from the views and turns picker slots into protocol values. Throughout
     * this method, types 164 and 166 use fixed values for the settings they hide. It ends by
     * calling applySettings, which starts the save.
     */
    private void readViews() {
        if (pirHighButton.isChecked()) {
            pirSensitivity = 1;
        } else if (pirLowButton.isChecked()) {
            pirSensitivity = 0;
        }

        // The hidden sections give fixed values for types 164/166: ultrasonic 3, hold-by 1 and
        // override 0.
        if (switchItem.getType().equals("164") || switchItem.getType().equals("166")) {
            ultraSensitivity = 3;
        } else {
            if (ultraHighButton.isChecked()) {
                ultraSensitivity = 3;
            } else if (ultraMiddleButton.isChecked()) {
                ultraSensitivity = 2;
            } else if (ultraLowButton.isChecked()) {
                ultraSensitivity = 1;
            }
        }


        if (switchItem.getType().equals("164") || switchItem.getType().equals("166")) {
            if (occupancyButton.isChecked()) {
                triggeredBy = 1;
            } else if (vacancyButton.isChecked()) {
                triggeredBy = 0;
            }
        } else {
            if (byPirButton.isChecked()) {
                triggeredBy = 1;
            } else if (byUltraButton.isChecked()) {
                triggeredBy = 2;
            } else if (byPirUltraButton.isChecked()) {
                triggeredBy = 3;
            } else if (byPirOrUltraButton.isChecked()) {
                triggeredBy = 4;
            } else if (byNoneButton.isChecked()) {
                triggeredBy = 0;
            }
        }


        if (switchItem.getType().equals("164") || switchItem.getType().equals("166")) {
            holdBy = 1;
        } else {
            if (holdByPirButton.isChecked()) {
                holdBy = 1;
            } else if (holdByUltraButton.isChecked()) {
                holdBy = 2;
            } else if (holdByPirUltraButton.isChecked()) {
                holdBy = 3;
            } else if (holdByPirOrUltraButton.isChecked()) {
                holdBy = 4;
            }
        }

        // A hold picker value of 60 is sent as 255; for example, 45 stays 45.
        if (holdTimePicker.getValue() == 60) {
            holdTime = 255;
        } else {
            holdTime = holdTimePicker.getValue();
        }
        if (switchItem.getType().equals("164") || switchItem.getType().equals("166")) {
            overrideTime = 0;
        } else {
            // The picker runs 1..60, so 60 is the only value that becomes 0 here.
            if (overridePicker.getValue() > 0 && overridePicker.getValue() < 60) {
                overrideTime = overridePicker.getValue();
            } else {
                overrideTime = 0;
            }
        }


        // The picker slots 1..6 become 5, 10, 30, 50, 70 and 100; slot 3, for example, sends 30.
        if (pcToggle.isChecked()) {
            pcOff = 1;
            if (pcValuePicker.getValue() == 1) {
                pcValue = 5;
            } else if (pcValuePicker.getValue() == 2) {
                pcValue = 10;
            } else if (pcValuePicker.getValue() == 3) {
                pcValue = 30;
            } else if (pcValuePicker.getValue() == 4) {
                pcValue = 50;
            } else if (pcValuePicker.getValue() == 5) {
                pcValue = 70;
            } else if (pcValuePicker.getValue() == 6) {
                pcValue = 100;
            }
        } else {
            // With the toggle off, both values are 0, so saveSensorParams leaves the enable bit
            // and the percentage at 0.
            pcOff = 0;
            pcValue = 0;
        }

        applySettings();
    }

}
