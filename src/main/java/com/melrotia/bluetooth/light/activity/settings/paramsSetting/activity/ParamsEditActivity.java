/*
 * Edits one parameter at a time for either a group or a single lamp, then sends it to the mesh.
 * loadData picks the target from intent extras and seeds five cached values from it. A
 * ParamsAdapter callback then moves those values between picker indexes and the cache. A tap on a
 * row goes through a connection check, a permission check and LampDataSync before saveParam runs.
 * saveParam writes the value into the local models and sends a four-byte payload with opcode 0xF8
 * to the target's address.
 */
package com.melrotia.bluetooth.light.activity.settings.paramsSetting.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.UiUtils;

import params.ParamsAdapter;

import holder.ParamsViewHolder;

import status.LightStatus;

import formatter.ValueFormatter;

import rx.SimpleObserver;

/**
 * 参数设置编辑界面
 */

public class ParamsEditActivity extends BaseActivity {

    private SwipeMenuRecyclerView recyclerView;
    private ParamsAdapter adapter;
    private ArrayList<ValueFormatter> items;
    private TextView headName;
    private ToggleButton headToggle;
    private Group group;
    private Light light;
    private boolean isGroupMode;
    /**
     * Each of these five fields caches the currently chosen value for one parameter type, and -1
     * means nothing has been loaded. The switches below map the type codes to fields: 1 is max
     * brightness, 3 is PWM frequency, 4 is min PWM brightness, 5 is min auto brightness and 6 is
     * fade time.
     */
    private int maxBrightnessValue = -1;
    private int pwmFrequencyValue = -1;
    private int minAutoBrightnessValue = -1;
    private int fadeTimeValue = -1;
    private int minPwmBrightnessValue = -1;


    @Override
    public int getLayoutId() {
        return R.layout.activity_params_edit;
    }

    @Override
    public void loadData() {
        // Every row starts collapsed.
        items = ValueFormatter.createItems(11);
        for (ValueFormatter item:items) {
            item.setExpanded(false);
        }

        isGroupMode = getIntent().getBooleanExtra("dimming_is_group", false);
        if (isGroupMode){
            // A missing extra gives -1. If no group matches the address, group stays null, so the
            // values stay -1 and the header is left unset. saveParam later refuses to save in that
            // case.
            int groupAddress = getIntent().getIntExtra("group_address", -1);
            group = Groups.getGroupByAddress(groupAddress);
            if (group != null){
                pwmFrequencyValue = group.getPwmFrequency();
                minAutoBrightnessValue = group.getMinAutoBrightness();
                fadeTimeValue = group.getFadeTime();
                minPwmBrightnessValue = group.getMinPwmBrightness();
                maxBrightnessValue = group.getMaxBrightness();
                headName.setText(group.getGrpName());
                headToggle.setChecked(group.isAllOn());
            }
        }else {
            // Same handling as group mode, but the lamp is looked up by mesh address and the
            // header toggle mirrors whether its status is ON.
            int address = getIntent().getIntExtra("dimming_lamp_address", -1);
            light = Lights.getByMeshAddress(address);
            if (light != null){
                pwmFrequencyValue = light.getPwmFrequency();
                minAutoBrightnessValue = light.getMinAutoBrightness();
                fadeTimeValue = light.getFadeTime();
                minPwmBrightnessValue = light.getMinPwmBrightness();
                maxBrightnessValue = light.getMaxBrightness();
                headName.setText(light.getLgtName());
                headToggle.setChecked(light.getStatus() == LightStatus.ON);
            }
        }

        initRecyclerView();
    }


    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this,R.string.FactoryItem));
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.rv_params_edit);
        headName = (TextView) findViewById(R.id.prs_edit_head_name);
        headToggle = (ToggleButton) findViewById(R.id.prs_edit_head_toggle);
    }

    @Override
    public void initListeners() {

        headToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // The address defaults to 0 when neither target was found. loadData sets only one
               // of group and light, so at most one of these branches applies.
               int address = 0;
               if (group != null){
                   address = group.getGroupAddress();
               }
               if (light != null){
                   address = light.getMeshAddress();
               }
               // Checking the toggle sends sendPowerModeAlt and unchecking sends sendPowerMode,
               // both with zero for the other two arguments.
               if (isChecked){
                   LightCommands.sendPowerModeAlt(address, 0, 0);
               }else {
                   LightCommands.sendPowerMode(address, 0, 0);
               }
            }
        });

    }


    @Override
    public void onClick(View v) {
    }

    private void initRecyclerView() {
        adapter = new ParamsAdapter(this, items, new ParamsAdapter.ItemCallback() {
            @Override
            public void onValueSelected(int postion, ParamsViewHolder holder, int valueIndex) {
                // The picker index is turned into a real value through the per-type table from
                // ValueFormatter. Types outside 1, 3, 4, 5 and 6 change nothing.
                int type = items.get(postion).getType();
                switch (type){
                    case 1:
                        maxBrightnessValue = ValueFormatter.maxBrightnessValues().getValues().get(valueIndex);
                        break;
                    case 3:
                        pwmFrequencyValue = ValueFormatter.pwmFrequencyValues().getValues().get(valueIndex);
                        break;
                    case 5:
                        minAutoBrightnessValue = ValueFormatter.minAutoBrightnessValues().getValues().get(valueIndex);
                        break;
                    case 6:
                        fadeTimeValue = ValueFormatter.fadeTimeValues().getValues().get(valueIndex);
                        break;
                    case 4:
                        minPwmBrightnessValue = ValueFormatter.minPwmBrightnessValues().getValues().get(valueIndex);
                        break;
                }
            }
            @Override
            public void onItemClick(int position,ParamsViewHolder holder) {
                // Saving needs a connected device. Without one, only the info dialog appears and
                // nothing is saved.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null){
                    showInfoDialog(
                            UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.login_failed),
                            UiUtils.getAppString(R.string.I_know));
                    return;
                }
                ValueFormatter item = items.get(position);
                // The cached value for the row's type is saved, so a row only saves what
                // onValueSelected last stored, or the value loaded in loadData.
                switch (item.getType()){

                    case 1:
                        checkPermissionAndSave(item.getType(), maxBrightnessValue);
                        break;
                    case 3:
                        checkPermissionAndSave(item.getType(), pwmFrequencyValue);
                        break;
                    case 5:
                        checkPermissionAndSave(item.getType(), minAutoBrightnessValue);
                        break;
                    case 6:
                        checkPermissionAndSave(item.getType(), fadeTimeValue);
                        break;
                    case 4:
                        checkPermissionAndSave(item.getType(), minPwmBrightnessValue);
                        break;
                }
            }

            @Override
            public int getValueIndex(int postion, ParamsViewHolder holder) {
                int type = items.get(postion).getType();
                int valueIndex = 0;
                switch (type){
                    case 1:
                        valueIndex = ValueFormatter.findIndex(maxBrightnessValue, 1);
                        break;
                    case 3:
                        valueIndex = ValueFormatter.findIndex(pwmFrequencyValue, 3);
                        break;
                    case 5:
                        valueIndex = ValueFormatter.findIndex(minAutoBrightnessValue, 5);
                        break;
                    case 6:
                        valueIndex = ValueFormatter.findIndex(fadeTimeValue, 6);
                        break;
                    case 4:
                        valueIndex = ValueFormatter.findIndex(minPwmBrightnessValue, 4);
                        break;
                }
                return valueIndex;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                1, 0, 20, true, 30);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter);

    }

    /**
     * 检查登录者权限，并弹出对应提示
     */
    void checkPermissionAndSave(int type,int data) {

        if (!Pins.getInstance().isHighPermission()) {
            showPermissionDeniedDialog();
        } else {
            LampDataSync.startSync(this, new ResultCallback<String>() {
                @Override
                public void onError(String msg, Exception e) {
                    showToastMessage(UiUtils.getAppString(R.string.save_failed));
                    saveParam(type,data);
                }

                @Override
                public void onSuccess(String result) {
                    saveParam(type,data);
                }
            });
        }
    }


    private void saveParam(int type,int data) {
        // The object that must exist depends on the mode: group in group mode, light otherwise. If
        // it is null, the method shows a toast and returns before any dialog or command.
        if (isGroupMode ? group == null : light == null) {
            showToastMessage(UiUtils.getAppString(R.string.save_failed));
            return;
        }
        // The loading dialog is closed in onComplete or onError of the send sequence below.
        showLoadingDialog();

        int address = 0;
        if (isGroupMode){
            // In group mode the value is written to the group and to every light that
            // group.getLights() returns, so the local group and lamp models agree.
            List<Light> lights = group.getLights();
            address = group.getGroupAddress();
            switch (type){

                case 1:
                    group.setMaxBrightness(data);
                    for (Light light:lights){
                        light.setMaxBrightness(data);
                    }
                    break;
                case 3:
                    group.setPwmFrequency(data);
                    for (Light light:lights){
                        light.setPwmFrequency(data);
                    }
                    break;
                case 5:
                    group.setMinAutoBrightness(data);
                    for (Light light:lights){
                        light.setMinAutoBrightness(data);
                    }
                    break;
                case 6:
                    group.setFadeTime(data);
                    for (Light light:lights){
                        light.setFadeTime(data);
                    }
                    break;
                case 4:
                    group.setMinPwmBrightness(data);
                    for (Light light:lights){
                        light.setMinPwmBrightness(data);
                    }
                    break;
            }
        }else {
            address = light.getMeshAddress();
            switch (type){

                case 1:
                    light.setMaxBrightness(data);
                    break;
                case 3:
                    light.setPwmFrequency(data);
                    break;
                case 5:
                    light.setMinAutoBrightness(data);
                    break;
                case 6:
                    light.setFadeTime(data);
                    break;
                case 4:
                    light.setMinPwmBrightness(data);
                    break;
            }
        }
        // The value is split into a low byte and a high byte. For example, 300 (0x012C) gives
        // byte0 0x2C and byte1 0x01. Only the low 16 bits are sent, so 70000 would go out as 4464.
        byte byte0 = (byte) ((0xff << 0) & data);
        byte byte1 = (byte) ((data >> 8) & 0xff);
        byte[] cmd_data = new byte[4];
        // The payload is laid out as 2, the type code, the low byte, then the high byte.
        cmd_data[0] = 2;
        cmd_data[1] = (byte) type;
        cmd_data[2] = byte0;
        cmd_data[3] = byte1;
        // address is assigned in more than one place, so it is not effectively final and the
        // anonymous observer cannot capture it; this copy can.
        int addr = address;
        LogHelper.logInfo("setParamsData", "地址" + addr + " 类型：" + type + "数据" + data);
        // Each value the sequence emits sends the command once. The loading dialog is closed on
        // completion, and an error also shows the save-failed toast.
        RxTimers.countedSequence(1)
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, addr, cmd_data);

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        showToastMessage(UiUtils.getAppString(R.string.save_failed));
                    }

                    @Override
                    public void onComplete() {
                        dismissLoadingDialog();
                    }
                });
    }
}
