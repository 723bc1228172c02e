/*
 * Lets the user view and edit a sensor device's settings, stores them on the device record, sends
 * them to the device over the mesh and then starts a lamp data sync. Launch values arrive as
 * intent extras through start. loadData copies them into fields, sets the picker ranges and calls
 * refresh, which maps those codes onto radio buttons, pickers and visible sections; switchType 0
 * and 1 each show a different set of sections. Radio changes update the fields at once through
 * onCheckedChanged. Tapping save opens a loading dialog and runs getView, saveToSwitch,
 * sendSensorParams and commitSave in that order, each step using the fields written by the one
 * before.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.melrotia.bluetooth.light.activity.settings.DaylightHarvestingSettingActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import app.callback.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.ActivityStack;
import app.util.HexUtils;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.TimerUtils;
import app.util.UiUtils;

/**
 * 传感器参数设置界面。
 */
public class GJSensorSetActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private TextView tvSwitchName, tvTips, tvPc;
    private Switche switchModel;
    private int switchMeshAddress, associationIdValue;
    private LinearLayout llUltraSensitivity, llTriggeredBy, llHoldBy, llOverride, llHoldTime,
            llDelaySetting, llSensorPcValue;
    private RadioButton rbPirHigh, rbPirLow, rbOccupancy, rbVacancy, rbUltraHigh, rbUltraMiddle,
            rbUltraLow, rbByPir, rbByUltra, rbByPirUltra, rbByPirOrUltra, rbByNone,
            rbHoldByPir, rbHoldByUltra, rbHoldByPirUltra, rbHoldByPirOrUltra;
    private RelativeLayout rlModeChoose;
    private RadioGroup rgModeChoose, rgPirSensitivity, rgUltraSensitivity, rgTriggeredBy, rgHoldBy;
    private NumberPickerView npHoldTime, npPcValue, npOverride, npOnceHoldTime, npTwoDelay, npTwoRemindLum;
    private Button btnEditPc;
    private ToggleButton tbSensorPc;

    /**
     * 跳转到当前activity。
     */
    public static void start(Context context, int switchMeshAddress, int association, String associationId, int pirSensitivity, int ultraSensitivity, int triggeredBy,
                             int holdBy, int override, int holdTime, int holdTimeTwo, int brightness, int pcOff, int switchType) {
        // Every parameter travels as its own Bundle extra under its own name, and loadData reads
        // the same keys back, so renaming a key here means renaming it there too. associationId is
        // the only String extra, and it is parsed as a number only when association is 2.
        final Intent intent = new Intent(context, GJSensorSetActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("switchMeshAddress", switchMeshAddress);
        bundle.putInt("association", association);
        bundle.putString("associationId", associationId);
        bundle.putInt("pirSensitivity", pirSensitivity);
        bundle.putInt("ultraSensitivity", ultraSensitivity);
        bundle.putInt("triggeredBy", triggeredBy);
        bundle.putInt("holdBy", holdBy);
        bundle.putInt("override", override);
        bundle.putInt("holdTime", holdTime);
        bundle.putInt("holdTimeTwo", holdTimeTwo);
        bundle.putInt("brightness", brightness);
        bundle.putInt("pcOff", pcOff);
        bundle.putInt("switchType", switchType);
        intent.putExtras(bundle);
        context.startActivity(intent);  // 跳转。
    }

    /**
     * loadData overwrites these initial values. Bundle.getInt returns 0 for a missing key, so an
     * absent extra becomes 0, not the value written here.
     */
    private int pirSensitivity = 1, ultraSensitivity = 3, triggeredBy = 4, holdBy = 4, override = 0, holdTime = 20, holdTimeTwo = 1, brightness = 50, pcOff = 1, switchType = 0;
    @Override
    public void loadData() {
        super.loadData();

        final Bundle bundle = this.getIntent().getExtras();
        // Returning here also skips the picker ranges and refresh, and switchModel stays null, so
        // a later save stops at its first check.
        if (bundle == null) return;  // 传递过来的值为空，则啥都不显示。

        switchMeshAddress = bundle.getInt("switchMeshAddress");  // 传递过来的值，设备的mesh地址。
        // This is null when no stored device has this mesh address. In that case refresh fills in
        // nothing and saveToSwitch sends nothing.
        switchModel = Switches.getByMeshAddress(switchMeshAddress);  // 根据设备节点的地址去获取数据库存储的设备节点信息。
        int association = bundle.getInt("association");  // 传递过来的值，关联类型。
        String associationId = bundle.getString("associationId");  // 传递过来的值，关联ID。
        pirSensitivity = bundle.getInt("pirSensitivity");
        ultraSensitivity = bundle.getInt("ultraSensitivity");
        triggeredBy = bundle.getInt("triggeredBy");
        holdBy = bundle.getInt("holdBy");
        override = bundle.getInt("override");
        holdTime = bundle.getInt("holdTime");
        holdTimeTwo = bundle.getInt("holdTimeTwo");
        brightness = bundle.getInt("brightness");
        pcOff = bundle.getInt("pcOff");
        switchType = bundle.getInt("switchType");
        // A non-zero associationIdValue later fills two association bytes in the packet. It is set
        // only for association type 2 with a non-empty id, which must then be a decimal integer
        // string for Integer.parseInt. Every other case leaves 0, which keeps both bytes 0.
        if (association == 2) {
            if (associationId != null && !associationId.equals("")) {
                associationIdValue = Integer.parseInt(associationId);
            } else {
                associationIdValue = 0;
            }
        } else {
            associationIdValue = 0;
        }

        // Ranges are set before refresh because refresh writes values such as 60 and 100 into
        // these pickers. With a minimum of 1, refresh maps zero codes to other picker values and
        // getView maps them back.
        npHoldTime.setMinValue(1);
        npHoldTime.setMaxValue(60);
        npPcValue.setMinValue(1);
        npPcValue.setMaxValue(6);
        npOverride.setMinValue(1);
        npOverride.setMaxValue(60);
        npOnceHoldTime.setMinValue(1);
        npOnceHoldTime.setMaxValue(60);
        npTwoDelay.setMinValue(1);
        npTwoDelay.setMaxValue(60);
        npTwoRemindLum.setMinValue(1);
        npTwoRemindLum.setMaxValue(100);

        refresh();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The name label, the save text and the daylight button all go to onClick below, and the
        // five radio groups share onCheckedChanged. If these listeners are registered before
        // refresh runs, its setChecked calls fire onCheckedChanged, which writes back the same
        // codes refresh read.
        tvSwitchName.setOnClickListener(this);
        confirmTextView.setOnClickListener(this);
        rgPirSensitivity.setOnCheckedChangeListener(this);
        rgModeChoose.setOnCheckedChangeListener(this);
        rgUltraSensitivity.setOnCheckedChangeListener(this);
        rgTriggeredBy.setOnCheckedChangeListener(this);
        rgHoldBy.setOnCheckedChangeListener(this);
        tbSensorPc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the edit button's visibility follows the toggle here; getView reads pcOff
                // from the toggle itself.
                btnEditPc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        btnEditPc.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        // The add button is hidden and the confirm text is shown as the save action; initListeners
        // sends its clicks to onClick.
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(UiUtils.getAppString(R.string.save));
        // Each view is looked up once here, and loadData, refresh and the listeners all use these
        // fields.
        tvSwitchName = (TextView)this.findViewById(R.id.tv_mtlcName);
        tvTips = (TextView)this.findViewById(R.id.tv_mtlc_tips);
        rlModeChoose = (RelativeLayout)this.findViewById(R.id.rl_modeChoose);
        llUltraSensitivity = (LinearLayout)this.findViewById(R.id.ll_ultraSensitivity);
        llTriggeredBy = (LinearLayout)this.findViewById(R.id.ll_triggeredBy);
        llHoldBy = (LinearLayout)this.findViewById(R.id.ll_holdBy);
        llHoldTime = (LinearLayout)this.findViewById(R.id.ll_holdTime);
        llOverride = (LinearLayout)this.findViewById(R.id.ll_override);
        rgModeChoose = (RadioGroup)this.findViewById(R.id.rg_modeChoose);
        rgPirSensitivity = (RadioGroup)this.findViewById(R.id.rg_pirSensitivity);
        rgUltraSensitivity = (RadioGroup)this.findViewById(R.id.rg_ultraSensitivity);
        rgTriggeredBy = (RadioGroup)this.findViewById(R.id.rg_triggeredBy);
        rgHoldBy = (RadioGroup)this.findViewById(R.id.rg_holdBy);
        rbPirHigh = (RadioButton)this.findViewById(R.id.rb_pirHigh);
        rbPirLow = (RadioButton)this.findViewById(R.id.rb_pirLow);
        rbOccupancy = (RadioButton)this.findViewById(R.id.rb_occupancy);
        rbVacancy = (RadioButton)this.findViewById(R.id.rb_vacancy);
        rbUltraHigh = (RadioButton)this.findViewById(R.id.rb_ultraHigh);
        rbUltraMiddle = (RadioButton)this.findViewById(R.id.rb_ultraMiddle);
        rbUltraLow = (RadioButton)this.findViewById(R.id.rb_ultraLow);
        rbByPir = (RadioButton)this.findViewById(R.id.rb_byPIR);
        rbByUltra = (RadioButton)this.findViewById(R.id.rb_byUltra);
        rbByPirUltra = (RadioButton)this.findViewById(R.id.rb_byPIRUltra);
        rbByPirOrUltra = (RadioButton)this.findViewById(R.id.rb_byPIROrUltra);
        rbByNone = (RadioButton)this.findViewById(R.id.rb_byNone);
        rbHoldByPir = (RadioButton)this.findViewById(R.id.rb_holdByPIR);
        rbHoldByUltra = (RadioButton)this.findViewById(R.id.rb_holdByUltra);
        rbHoldByPirUltra = (RadioButton)this.findViewById(R.id.rb_holdByPIRUltra);
        rbHoldByPirOrUltra = (RadioButton)this.findViewById(R.id.rb_holdByPIROrUltra);
        npHoldTime = (NumberPickerView)this.findViewById(R.id.np_sensor_holdTime);
        npPcValue = (NumberPickerView)this.findViewById(R.id.np_sensor_pcValue);
        tvPc = (TextView)this.findViewById(R.id.tv_pc);
        tbSensorPc = (ToggleButton)this.findViewById(R.id.tb_sensorPC);
        llSensorPcValue = (LinearLayout)this.findViewById(R.id.ll_sensorPcValue);
        npOverride = (NumberPickerView)this.findViewById(R.id.np_override);
        llDelaySetting = (LinearLayout)this.findViewById(R.id.ll_delaySetting);
        npOnceHoldTime = (NumberPickerView)this.findViewById(R.id.np_once_holdTime);
        npTwoDelay = (NumberPickerView)this.findViewById(R.id.np_twoDelay);
        npTwoRemindLum = (NumberPickerView)this.findViewById(R.id.np_twoRemindLum);
        btnEditPc = (Button)this.findViewById(R.id.btn_editPC);
    }

    /**
     * UI变更适配
     */
    private void refresh() {
        // Without a stored device nothing is filled in, and radios and pickers keep their layout
        // defaults.
        if (switchModel == null) return;
        String switchName = switchModel.getSwitchName();
        tvSwitchName.setText(switchName);

        // These sections are the same for both switch types: the delay section is shown, and the
        // tips, the single hold-time row and the PC value row are hidden.
        tvTips.setVisibility(View.GONE);
        llDelaySetting.setVisibility(View.VISIBLE);
        llHoldTime.setVisibility(View.GONE);
        llSensorPcValue.setVisibility(View.GONE);
        tvPc.setText(UiUtils.getAppString(R.string.sensor_enable_auto_dh));
        // This matches the button to the toggle's current state. The pcOff block at the end sets
        // both again when pcOff is 0 or 1.
        if (tbSensorPc.isChecked()) {
            btnEditPc.setVisibility(View.VISIBLE);
        } else {
            btnEditPc.setVisibility(View.GONE);
        }

        // switchType 0 hides the mode chooser and fills the ultrasonic, trigger and hold groups.
        // switchType 1 shows the mode chooser and hides those sections. Any other type runs
        // neither branch, so the mode chooser and those sections keep their layout visibility. A
        // code outside the listed values checks no radio in its group.
        if (switchType == 0) {
            rlModeChoose.setVisibility(View.GONE);
            if (ultraSensitivity == 3) {
                rbUltraHigh.setChecked(true);
            } else if (ultraSensitivity == 2) {
                rbUltraMiddle.setChecked(true);
            } else if (ultraSensitivity == 1) {
                rbUltraLow.setChecked(true);
            }
            if (triggeredBy == 0) {
                rbByNone.setChecked(true);
            } else if (triggeredBy == 1) {
                rbByPir.setChecked(true);
            } else if (triggeredBy == 2) {
                rbByUltra.setChecked(true);
            } else if (triggeredBy == 3) {
                rbByPirUltra.setChecked(true);
            } else if (triggeredBy == 4) {
                rbByPirOrUltra.setChecked(true);
            }
            if (holdBy == 1) {
                rbHoldByPir.setChecked(true);
            } else if (holdBy == 2) {
                rbHoldByUltra.setChecked(true);
            } else if (holdBy == 3) {
                rbHoldByPirUltra.setChecked(true);
            } else if (holdBy == 4) {
                rbHoldByPirOrUltra.setChecked(true);
            }

        } else if (switchType == 1) {
            rlModeChoose.setVisibility(View.VISIBLE);
            // For switchType 1, the triggeredBy code doubles as the mode: 1 is occupancy and 0 is
            // vacancy, the same codes onCheckedChanged and getView use.
            if (triggeredBy == 1) {
                rbOccupancy.setChecked(true);
                llOverride.setVisibility(View.VISIBLE);  // the override setting is only shown in occupancy mode.
            } else if (triggeredBy == 0) {
                rbVacancy.setChecked(true);
                llOverride.setVisibility(View.GONE);  // the override setting is only shown in occupancy mode.
            }
            llUltraSensitivity.setVisibility(View.GONE);
            llTriggeredBy.setVisibility(View.GONE);
            llHoldBy.setVisibility(View.GONE);
            llHoldTime.setVisibility(View.GONE);
        }
        // PIR sensitivity applies to every type: 1 checks high and 0 checks low.
        if (pirSensitivity == 1) {
            rbPirHigh.setChecked(true);
        } else if (pirSensitivity == 0) {
            rbPirLow.setChecked(true);
        }
        // Stored values 1 to 59 are shown as they are; 0, and anything from 60 up, is shown as 60.
        // getView reverses this, so a stored 0 shows as 60 and is saved as 0 again.
        if (override > 0 && override < 60) {
            npOverride.setValue(override);
        } else {
            npOverride.setValue(60);
        }
        // A stored 255 shows as 60 and a stored 0 shows as 20. getView turns 60 back into 255 but
        // keeps 20 as 20, so saving an untouched stored 0 writes 20.
        if (holdTime == 255) {
            npOnceHoldTime.setValue(60);
        } else if (holdTime == 0) {
            npOnceHoldTime.setValue(20);
        } else {
            npOnceHoldTime.setValue(holdTime);
        }

        // The picker shows one more than the stored value: stored 4 shows 5 and stored 0 shows 1.
        // getView subtracts the 1 again.
        if (holdTimeTwo == 0) {
            npTwoDelay.setValue(1);
        } else {
            npTwoDelay.setValue(holdTimeTwo + 1);
        }

        // A stored 0 shows as 50, so saving without touching this picker writes 50.
        if (brightness == 0) {
            npTwoRemindLum.setValue(50);
        } else {
            npTwoRemindLum.setValue(brightness);
        }

        // pcOff 1 turns the toggle on and 0 turns it off; any other value leaves the toggle as it
        // was.
        if (pcOff == 1) {
            tbSensorPc.setChecked(true);
            btnEditPc.setVisibility(View.VISIBLE);
        } else if (pcOff == 0) {
            tbSensorPc.setChecked(false);
            btnEditPc.setVisibility(View.GONE);
        }

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each group writes its field as soon as a radio is checked, using the same codes refresh
        // reads and getView writes. A checkedId outside the listed cases leaves the field
        // unchanged.
        switch (group.getId()) {
            case R.id.rg_pirSensitivity:{ // 传感器灵敏度
                switch (checkedId) {
                    case R.id.rb_pirHigh: pirSensitivity = 1; break;
                    case R.id.rb_pirLow: pirSensitivity = 0; break;
                }
            }
                break;
            case R.id.rg_modeChoose: {
                switch (checkedId) {
                    // Both the mode chooser and rg_triggeredBy write triggeredBy; refresh shows
                    // only one of them for a given switchType.
                    case R.id.rb_occupancy: {
                        triggeredBy = 1;
                        llOverride.setVisibility(View.VISIBLE);  // the override setting is only shown in occupancy mode.
                    }
                        break;
                    case R.id.rb_vacancy: {
                        triggeredBy = 0;
                        llOverride.setVisibility(View.GONE);  // the override setting is only shown in occupancy mode.
                    }
                        break;
                }
            }
                break;
            case R.id.rg_ultraSensitivity: { // 超声波灵敏度
                switch (checkedId) {
                    case R.id.rb_ultraHigh: ultraSensitivity = 3; break;
                    case R.id.rb_ultraMiddle: ultraSensitivity = 2; break;
                    case R.id.rb_ultraLow: ultraSensitivity = 1; break;
                }
            }
                break;
            case R.id.rg_triggeredBy: {
                switch (checkedId) {
                    case R.id.rb_byNone: triggeredBy = 0; break;
                    case R.id.rb_byPIR: triggeredBy = 1; break;
                    case R.id.rb_byUltra: triggeredBy = 2; break;
                    case R.id.rb_byPIRUltra: triggeredBy = 3; break;
                    case R.id.rb_byPIROrUltra: triggeredBy = 4; break;
                }
            }
                break;
            case R.id.rg_holdBy: {
                switch (checkedId) {
                    case R.id.rb_holdByPIR: holdBy = 1; break;
                    case R.id.rb_holdByUltra: holdBy = 2; break;
                    case R.id.rb_holdByPIRUltra: holdBy = 3; break;
                    case R.id.rb_holdByPIROrUltra: holdBy = 4; break;
                }
            }
                break;
        }
    }

    /**
     * UI数据采集
     */
    private void getView() {
        // The checked radios are read again here, so the fields match the screen even if no
        // listener fired. When no radio in a group is checked, the field keeps its earlier value.
        if (switchType == 0) {
            if (rbUltraHigh.isChecked()) {
                ultraSensitivity = 3;
            } else if (rbUltraMiddle.isChecked()) {
                ultraSensitivity = 2;
            } else if (rbUltraLow.isChecked()) {
                ultraSensitivity = 1;
            }
            if (rbByPir.isChecked()) {
                triggeredBy = 1;
            } else if (rbByUltra.isChecked()) {
                triggeredBy = 2;
            } else if (rbByPirUltra.isChecked()) {
                triggeredBy = 3;
            } else if (rbByPirOrUltra.isChecked()) {
                triggeredBy = 4;
            } else if (rbByNone.isChecked()) {
                triggeredBy = 0;
            }
            if (rbHoldByPir.isChecked()) {
                holdBy = 1;
            } else if (rbHoldByUltra.isChecked()) {
                holdBy = 2;
            } else if (rbHoldByPirUltra.isChecked()) {
                holdBy = 3;
            } else if (rbHoldByPirOrUltra.isChecked()) {
                holdBy = 4;
            }
        } else {
            // Every type other than 0 reads only the occupancy or vacancy choice here.
            // sendSensorParams still treats types other than 0 and 1 on their own.
            if (rbOccupancy.isChecked()) {
                triggeredBy = 1;
            } else if (rbVacancy.isChecked()) {
                triggeredBy = 0;
            }
        }

        if (rbPirHigh.isChecked()) {
            pirSensitivity = 1;
        } else if (rbPirLow.isChecked()) {
            pirSensitivity = 0;
        }
        // Picker values 1 to 59 are saved as they are, and 60 is saved as 0, the reverse of the
        // mapping in refresh.
        if (npOverride.getValue() > 0 && npOverride.getValue() < 60) {
            override = npOverride.getValue();
        } else {
            override = 0;
        }
        // Picker 60 is saved as 255 and values 1 to 59 pass through, the reverse of refresh for
        // the 255 case.
        if (npOnceHoldTime.getValue() == 60) {
            holdTime = 255;
        } else {
            holdTime = npOnceHoldTime.getValue();
        }

        // Picker 1 gives 0 and picker 60 gives 59, the reverse of the +1 in refresh.
        holdTimeTwo = npTwoDelay.getValue() - 1;

        // The picker minimum is 1, so this branch only catches values at or below 0, which it
        // stores as 1.
        if (npTwoRemindLum.getValue() <= 0) {
            brightness = 1;
        } else {
            brightness = npTwoRemindLum.getValue();
        }

        // Besides setting pcOff, this matches the edit button to the toggle again.
        if (tbSensorPc.isChecked()) {
            pcOff = 1;
            btnEditPc.setVisibility(View.VISIBLE);
        } else {
            pcOff = 0;
            btnEditPc.setVisibility(View.GONE);
        }
        // getView always goes on to saveToSwitch, so the loading dialog opened in onClick is
        // closed there or further down the chain.
        saveToSwitch();
    }

    /**
     * 设置参数保存部分。
     */
    private void saveToSwitch() {
        // 更新保存设备的相关参数。
        // #1.处理按键相关的数据。
        if (switchModel == null) {
            // A missing stored device ends the save with only the dialog closed.
            dismissLoadingDialog();
            return;
        }
        // Every exit path dismisses the loading dialog opened by the save button. Nothing is
        // changed or sent without a connection and high permission.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            dismissLoadingDialog();
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            return;
        }
        if (!Pins.getInstance().isHighPermission()) {
            dismissLoadingDialog();
            showPermissionDeniedDialog();
            return;
        }
        final List<SwitchKey> tempKeySets = new ArrayList<>();  // 创建按键的集合。
        // Each key's selection position is reset to -1, and the keys are collected in their order
        // into a new list that replaces the key set.
        for (int keyIndex = 0; keyIndex < switchModel.getRealKeySet().size(); keyIndex++) {  // 清除每个按键的选中位置。
            switchModel.getRealKeySet().get(keyIndex).setSelectValuePos(-1);
            tempKeySets.add(switchModel.getRealKeySet().get(keyIndex));  // 拼接所有按键。
        }
        switchModel.setKeySet(tempKeySets);
        // The model's fields are set from the collected values before any packet is built;
        // override goes to setOffLightTime and brightness goes to setPcValue.
        switchModel.setPirSensitivity(pirSensitivity);
        switchModel.setUltraSensitivity(ultraSensitivity);
        switchModel.setTriggeredBy(triggeredBy);
        switchModel.setHoldBy(holdBy);
        switchModel.setOffLightTime(override);
        switchModel.setHoldTime(holdTime);
        switchModel.setHoldTimeTwo(holdTimeTwo);
        switchModel.setPcValue(brightness);
        switchModel.setPcOff(pcOff);
        sendSensorParams();
    }

    /**
     * #2.下发设备参数。
     */
    private void sendSensorParams() {
        // #2.1.准备数据。
        int groupAddress = TelinkLightApplication.getInstance().getGroupCount();// 获得该网络的最后一个Address。
        // The group count serves as a base address. 0, or any value from 255 up, is replaced by a
        // random value from 1 to 255. The result is then incremented, so a count of 7 sends 8.
        if (groupAddress == 0 || groupAddress >= 255) {  // 没有的时候，随机生成。
            groupAddress = (int)(Math.random() * 255) + 1;  // 取1--255的随机值。
        }
        groupAddress++;

        // triggeredBy, holdBy, brightness and pcOff declared below shadow the fields of the same
        // name, which is why the log line and some expressions use this. to reach the fields.
        int pirSe = pirSensitivity == 1 ? 1 : 0; // 传感器灵敏度
        int ultraSe, triggeredBy, holdBy;  // 超声波灵敏度
        // For switchType 0, an ultrasonic value other than 1 or 2 becomes 3, a trigger code
        // outside 0 to 4 becomes 1, and a hold code outside 1 to 4 becomes 1. switchType 1 forces
        // ultrasonic 3 and hold 1 and keeps only trigger 1 or 0. Other types send 0 for all three.
        if (switchType == 0) {
            ultraSe = ultraSensitivity == 1 ? 1 : (ultraSensitivity == 2 ? 2 : 3);
            triggeredBy = this.triggeredBy == 1 ? 1 : (this.triggeredBy == 2 ? 2 : (this.triggeredBy == 3 ? 3 : (this.triggeredBy == 4 ? 4 : (this.triggeredBy == 0 ? 0 : 1))));
            holdBy = this.holdBy == 1 ? 1 : (this.holdBy == 2 ? 2 : (this.holdBy == 3 ? 3 : (this.holdBy == 4 ? 4 : 1)));
        } else if (switchType == 1) {
            ultraSe = 3;
            triggeredBy = this.triggeredBy == 1 ? 1 : 0;
            holdBy = 1;
        } else {
            ultraSe = 0;
            triggeredBy = 0;
            holdBy = 0;
        }
        // The hold code goes above the low three bits and the trigger code into them. holdBy 4
        // with triggeredBy 4 gives 32 + 4 = 36; switchType 1 in occupancy mode gives 8 + 1 = 9.
        // The byte cast keeps the low eight bits.
        byte sensorMode = (byte)((holdBy << 3) + triggeredBy);
        // Each remaining field becomes its hex digit string, which HexUtils.hexToByte turns into
        // one byte; for example, override 30 becomes the string "1e".
        byte overrideTime = HexUtils.hexToByte(Integer.toHexString(override));
        byte hold_Time = HexUtils.hexToByte(Integer.toHexString(holdTime));
        byte hold_Time_two = HexUtils.hexToByte(Integer.toHexString(holdTimeTwo));
        byte brightness = HexUtils.hexToByte(Integer.toHexString(this.brightness));
        byte pcOff = HexUtils.hexToByte(Integer.toHexString(this.pcOff));
        byte assLow = 0, assHigh = 0;
        // With an association id, 0x8000 is added first, so id 5 becomes 0x8005. If
        // LightCommandBuilder.toHexBytes returns two or more bytes, the first is the low byte and
        // the second the high byte. If it returns one byte, that byte becomes the high byte and
        // low stays 0.
        if (associationIdValue != 0) {
            int id = associationIdValue + 0x8000;
            final byte[] data = LightCommandBuilder.toHexBytes(id);
            if (data.length > 1) {
                assLow = data[0];
                assHigh = data[1];
            } else {
                assLow = 0;
                assHigh = data[0];
            }
        }
        // The packet holds 13 bytes in a fixed order: two constant bytes, PIR sensitivity,
        // ultrasonic sensitivity, sensor mode, override, hold time, second hold time, brightness,
        // the PC flag, a constant byte, then the association high byte before the low byte.
        byte[] params = new byte[]{
                (byte)0x03, (byte)0x01 /*固定值*/, (byte)pirSe, (byte)ultraSe, sensorMode,
                overrideTime, hold_Time, hold_Time_two, brightness, pcOff, (byte)0x02, assHigh, assLow};
        // Logs the field values next to the final byte array, so each field can be matched against
        // its byte.
        LogHelper.logInfo("ldk--GJCS107_type=" + switchType, "pirS=" + pirSensitivity + ",ulS=" + ultraSensitivity + ",triBy=" + this.triggeredBy + ",hdBy=" + this.holdBy
                + ",hdT=" + holdTime + ",offTime=" + override + ",hdTimeTwo=" + holdTimeTwo + ",bri=" + this.brightness + ",pcOff=" + this.pcOff + ",params==" + Arrays.toString(params));
        // #2.2.发送给设备。
        TimerUtils.sendPackets((byte) 0xFD, 500, groupAddress, params, switchMeshAddress);
        // The packet is addressed to the device's mesh address, with the computed group address
        // passed alongside. commitSave runs as soon as sendPackets returns, and nothing here
        // checks for a reply from the device.
        commitSave();
    }

    /**
     * 保存。
     */
    private void commitSave() {
        // Both callbacks close the loading dialog opened for the save. On success the activity
        // stack returns to MainActivity and this screen is left. On error the user stays here with
        // the edited values still shown and can save again.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.el_save_success));
                ActivityStack.getInstance().returnTo(MainActivity.class);
            }

            @Override
            public void onError(String msg, Exception exception) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }
        });
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_tv_confirm:{
                // The dialog opened here is closed on each path of saveToSwitch and commitSave.
                showLoadingDialog();  // loading
                getView();  // 采集UI数据，并保存下发。
            }
                break;
            case R.id.tv_mtlcName: {
                // Renaming is offered only with high permission. Without it, tapping the name does
                // nothing, and so does a missing stored device.
                if (Pins.getInstance().isHighPermission() && switchModel != null) {
                    // The dialog opens with the current name filled in, and its done handler below
                    // checks the trimmed input before anything changes.
                    showConfirmDialog(UiUtils.getString2(this, R.string.change_sceneName), UiUtils.getString2(this, R.string.name_tip),
                            UiUtils.getString2(this, R.string.please_input_switchName), switchModel.getSwitchName(),
                            UiUtils.getString2(this, R.string.cancel), UiUtils.getAppString(R.string.done),
                            null, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String name = getAlertDialog().getInput().trim();
                                    // An empty name keeps the dialog open and only shows a toast.
                                    if (TextUtils.isEmpty(name)) {
                                        showToastMessage(UiUtils.getString2(GJSensorSetActivity.this, R.string.cannot_no_name));
                                    } else if (PinQrCode.isSafeName(name)) {
                                        dismissAlertDialog();
                                        tvSwitchName.setText(name);
                                        // An unchanged name stops after the label update. A
                                        // changed name is set on switchModel and also on the
                                        // record fetched again by mesh address, and the sync runs
                                        // only when that record is found.
                                        if (!switchModel.getSwitchName().equals(name)) {
                                            switchModel.setSwitchName(name);
                                            Switche deviceInfo = Switches.getByMeshAddress(switchModel.getMeshAddress());  // 根据设备数据库的索引去获取设备数据库信息。
                                            if (deviceInfo != null) {
                                                deviceInfo.setSwitchName(name);
                                                // 修改保存设备的相关参数。
                                                LampDataSync.syncWithActivity(GJSensorSetActivity.this);
                                            }
                                        }
                                    } else {
                                        showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                                UiUtils.getAppString(R.string.input_rule),
                                                UiUtils.getAppString(R.string.done));
                                    }
                                }
                            });
                }
            }
                break;
            case R.id.btn_editPC: {
                // Daylight-harvesting settings need high permission, and the button is only
                // visible while the PC toggle is on.
                if (!Pins.getInstance().isHighPermission()) {
                    showPermissionDeniedDialog();
                } else {
                    // The target screen receives this device's mesh address together with the
                    // fixed arguments false and 1.
                    DaylightHarvestingSettingActivity.start(this, false, switchMeshAddress, 1);
                }
            }
                break;
        }
    }

    @Override
    public int getLayoutId() {
        // initViews looks up its views by id in this layout, so every id used there must exist in
        // it.
        return R.layout.activity_mtlc_function_set;
    }

}
