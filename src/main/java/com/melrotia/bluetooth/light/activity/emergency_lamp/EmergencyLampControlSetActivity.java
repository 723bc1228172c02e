/*
 * Edits what an emergency lamp does when power is cut (the off side) and when power returns (the
 * on side). Each side targets a light, a group, a scene or nothing, with a brightness and, on the
 * off side, a resend interval. initViews looks up the light from the "id" extra and binds the
 * views. loadData then copies the saved EmergencyLamp into fields, builds the pickers and radio
 * groups, and restores labels and picker values. Radio changes and the OperationChooseActivity
 * result update those shared fields. Saving maps picker values back to stored codes, packs
 * everything into one packet for the light's mesh address, then syncs lamp data and closes on
 * success.
 */
package com.melrotia.bluetooth.light.activity.emergency_lamp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.devices.OperationChooseActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.EmergencyLamp;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import app.callback.ResultCallback;
import app.check.Assert;

import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.TimerUtils;
import app.util.LogHelper;
import app.util.UiUtils;

/**
 * 应急灯控制器动作设置
 */
public class EmergencyLampControlSetActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Scenes hide the level and repeat rows, and none hides all three; onCheckedChanged toggles
     * them per chosen off type.
     */
    private LinearLayout llOffNameRow, llOffLevelRow, llOffRepeatRow; //灯光名称 灯光亮度 发送间隔
    private LinearLayout llOnNameRow, llOnLevelRow;
    private RadioGroup rgOperation, rgOperationResume;
    private RadioButton rbLight, rbScene, rbGroup, rbNone;
    private RadioButton rbNoneResume, rbSceneResume, rbGroupResume, rbLightResume;
    private TextView tvOffLightName, tvOnLightName;
    private NumberPickerView npOffSetLightBri, npSendIntervalOff, npOnSetLightBri;
    private Light light;
    private EmergencyLamp emergencyLamp;
    private String offName, onName;
    /**
     * Working copy of the off-side settings. loadEmergencyLamp fills it, radio changes and the
     * chooser result overwrite it, and saveLampData writes it back to the model.
     */
    private int offId, offLevel, offActionType, repeatTime;
    private int onId, onLevel, onActionType;

    /**
     * Action type codes stored in EmergencyLamp and sent in the packet. Stored brightness 111 and
     * 112 stand for the two label entries, shown as picker values -2 and -1 for lights; for groups
     * 111 is shown as -1.
     */
    private final int lightType = 1, groupType = 2, sceneType = 3, noneType = 0, autoBrightness = 111, selfAdaptionBrightness = 112;
    /**
     * Tags sent to OperationChooseActivity and echoed back in the "tag" extra. The off side uses 1
     * group, 2 scene, 5 light and 0 none; the on side uses 3 group, 4 scene, 6 light and 0 none.
     * handleOperationResult routes by these sets, and onClick uses them to decide which pickers to
     * read.
     */
    private int offTag = 1, onTag = 3;

    /**
     * Touches no view, so it can be rerun to undo the resets that radio listeners make to these
     * fields.
     */
    private void loadEmergencyLamp() {
        // 读取已保存的配置
        this.offId = this.emergencyLamp.getOffID();
        this.offLevel = this.emergencyLamp.getOffLevel();
        this.offActionType = this.emergencyLamp.getOffActionType();
        this.repeatTime = this.emergencyLamp.getRepeatTime();

        this.onId = this.emergencyLamp.getOnID();
        this.onLevel = this.emergencyLamp.getOnLevel();
        this.onActionType = this.emergencyLamp.getOnActionType();
    }

    /**
     * 设置 断电 亮度选择范围
     */
    private void setupOffBrightnessPicker() {
        // Scene and none types leave the picker unchanged, because their level row is hidden.
        if (npOffSetLightBri == null) return;
        // Light: the range -2..100 gives 103 positions, the two labels at -2 and -1 followed by
        // 0..100. onClick maps -2 to 111 and -1 to 112.
        if (offActionType == lightType) {
            npOffSetLightBri.setMinValue(0);
            npOffSetLightBri.setMaxValue(0);
            String[] brightnessText = {UiUtils.getString2(EmergencyLampControlSetActivity.this, R.string.emergency_bind_auto),
                    UiUtils.getString2(EmergencyLampControlSetActivity.this, R.string.emergency_bind_self_adaption)};
            String[] brightValue = UiUtils.buildValueArray(brightnessText, 0, 100, null);
            npOffSetLightBri.setDisplayedValues(brightValue);
            npOffSetLightBri.setMinValue(-2);
            npOffSetLightBri.setMaxValue(100);
        } else if (offActionType == groupType) {
            npOffSetLightBri.setMinValue(0);
            npOffSetLightBri.setMaxValue(0);
            String[] brightnessText2 = {UiUtils.getString2(EmergencyLampControlSetActivity.this, R.string.emergency_bind_auto)};
            String[] brightValue2 = UiUtils.buildValueArray(brightnessText2, 0, 100, null);
            npOffSetLightBri.setDisplayedValues(brightValue2);
            npOffSetLightBri.setMinValue(-1);
            npOffSetLightBri.setMaxValue(100);
        }
    }

    /**
     * 设置发送间隔
     */
    private void setupIntervalPicker() {
        // Interval range is 1..60. It is read back into repeatTime on save only when the off side
        // is not none.
        String[] sendNum = UiUtils.buildValueArray(null, 1, 60, null);
        npSendIntervalOff.setDisplayedValues(sendNum);
        npSendIntervalOff.setMinValue(1);
        npSendIntervalOff.setMaxValue(60);
    }

    /**
     * 恢复 断电 灯具、组、场景
     */
    private void restoreOffState() {
        // Shows the stored values for the current off type and sets offTag to match. Expects
        // setupOffBrightnessPicker to have already set the range for this type, since -2 or -1
        // must be within it.
        if (offActionType == lightType) {
            offTag = 5;
            // Example: stored 111 selects the first label at -2, 112 the second at -1, and 40
            // shows 40. Any other value must lie in 0..100 to pass the check.
            if (offLevel == 111) {
                npOffSetLightBri.setValue(-2);
            } else if (offLevel == 112) {
                npOffSetLightBri.setValue(-1);
            } else {
                Assert.checkTrue(offLevel >= 0 && offLevel <= 100);
                npOffSetLightBri.setValue(offLevel);
            }
            // Light addresses must be 1..0xFF; 0 or anything larger, such as the reset value
            // 32767, shows the set-light prompt. A valid address with no matching light leaves the
            // label and offName as they were.
            if (offId != 0 && offId <= 0xff) {
                Light sl = Lights.getByMeshAddress(offId);
                if (sl != null) {
                    tvOffLightName.setText(sl.getLgtName());
                    offName = sl.getLgtName();
                }
            } else {
                tvOffLightName.setText(R.string.emergency_bind_set_light);
            }
        } else if (offActionType == groupType) {
            offTag = 1;
            // Groups store only 111 as a label code, shown at -1; every other value goes to the
            // picker as is.
            if (offLevel == 111) {
                npOffSetLightBri.setValue(-1);
            } else {
                npOffSetLightBri.setValue(offLevel);
            }
            // Group ids must be 1..0x7FFE, so the reset value 32767 (0x7FFF) falls through to the
            // first-group branch.
            if (offId != 0 && offId < 0x7fff) {
                Group group = Groups.getGroupById(offId + "");
                if (group != null) {
                    tvOffLightName.setText(group.getGrpName());
                    offName = group.getGrpName();
                }
            } else if (!Groups.getGroups().isEmpty()) {
                // Without a valid stored group, the first group becomes the target, offId
                // included. With no groups, the choose prompt is shown instead.
                Group group = Groups.getGroups().get(0);
                offId = group.getGroupAddress();
                tvOffLightName.setText(group.getGrpName());
                offName = group.getGrpName();
            } else {
                tvOffLightName.setText(R.string.emergency_bind_set_group);
            }
        } else if (offActionType == sceneType) {
            offTag = 2;
            // Scenes carry no level; the id follows the same 1..0xFF rule as lights.
            if (offId != 0 && offId <= 0xff) {
                Scene scene = Scenes.findSceneById(offId + "");
                if (scene != null) {
                    tvOffLightName.setText(scene.getScnName());
                    offName = scene.getScnName();
                }
            } else {
                tvOffLightName.setText(R.string.emergency_bing_set_scene);
            }

        } else {
            // Tag 0 makes onClick skip reading the off-side pickers.
            offTag = 0;
        }
        // The interval is restored for every off type, scene and none included; a stored 0 shows
        // as 3.
        if (npSendIntervalOff != null) {
            if (repeatTime == 0) {
                npSendIntervalOff.setValue(3);
            } else {
                npSendIntervalOff.setValue(repeatTime);
            }
        }

    }

    /**
     * Must run after the views are bound. The listener is attached before the check, so
     * setOffOperationChecked fires onCheckedChanged, which shows the matching rows but also resets
     * the off fields.
     */
    private void setupOffOperation() {
        setupOffBrightnessPicker();
        setupIntervalPicker();
        // Stored off type must be 0..3: none, light, group or scene.
        Assert.checkTrue(offActionType >= noneType && offActionType <= sceneType);
        rgOperation.setOnCheckedChangeListener(this);
        setOffOperationChecked(offActionType);
    }

    /**
     * Same ranges as the off side, applied to the on-side picker: -2..100 with two labels for
     * lights, -1..100 with one label for groups.
     */
    private void setupOnBrightnessPicker() {
        if (npOnSetLightBri == null) return;
        if (onActionType == lightType) {
            npOnSetLightBri.setMinValue(0);
            npOnSetLightBri.setMaxValue(0);
            String[] brightnessText = {UiUtils.getString2(EmergencyLampControlSetActivity.this, R.string.emergency_bind_auto),
                    UiUtils.getString2(EmergencyLampControlSetActivity.this, R.string.emergency_bind_self_adaption)};
            String[] brightValue = UiUtils.buildValueArray(brightnessText, 0, 100, null);
            npOnSetLightBri.setDisplayedValues(brightValue);
            npOnSetLightBri.setMinValue(-2);
            npOnSetLightBri.setMaxValue(100);
        } else if (onActionType == groupType) {
            npOnSetLightBri.setMinValue(0);
            npOnSetLightBri.setMaxValue(0);
            String[] brightnessText2 = {UiUtils.getString2(EmergencyLampControlSetActivity.this, R.string.emergency_bind_auto)};
            String[] brightValue2 = UiUtils.buildValueArray(brightnessText2, 0, 100, null);
            npOnSetLightBri.setDisplayedValues(brightValue2);
            npOnSetLightBri.setMinValue(-1);
            npOnSetLightBri.setMaxValue(100);
        }
    }

    /**
     * On-side counterpart of restoreOffState, using tags 6, 3 and 4. Unlike the off side it leaves
     * onName unset and does not touch the interval picker.
     */
    private void restoreOnState() {
        if (onActionType == lightType) {
            onTag = 6;
            if (onLevel == 111) {
                npOnSetLightBri.setValue(-2);
            } else if (onLevel == 112) {
                npOnSetLightBri.setValue(-1);
            } else {
                npOnSetLightBri.setValue(onLevel);
            }
            // Same address rules as the off side: lights and scenes need 1..0xFF, groups
            // 1..0x7FFE.
            if (onId != 0 && onId <= 0xFF) {
                Light sl = Lights.getByMeshAddress(onId);
                if (sl != null) {
                    tvOnLightName.setText(sl.getLgtName());
                }
            } else {
                tvOnLightName.setText(R.string.emergency_bind_set_light);

            }
        } else if (onActionType == groupType) {
            onTag = 3;

            if (onLevel == 111) {
                npOnSetLightBri.setValue(-1);
            } else {
                npOnSetLightBri.setValue(onLevel);
            }
            if (onId != 0 && onId < 0x7fff) {
                Group group = Groups.getGroupById(onId + "");
                if (group != null) {
                    tvOnLightName.setText(group.getGrpName());
                }
            } else if (!Groups.getGroups().isEmpty()) {
                Group group = Groups.getGroups().get(0);
                // As on the off side, an empty group list shows the choose prompt.
                onId = group.getGroupAddress();
                tvOnLightName.setText(group.getGrpName());
            } else {
                tvOnLightName.setText(R.string.emergency_bind_set_group);
            }
        } else if (onActionType == sceneType) {
            onTag = 4;
            if (onId != 0 && onId <= 0xFF) {
                Scene scene = Scenes.findSceneById(onId + "");
                if (scene != null) {
                    tvOnLightName.setText(scene.getScnName());
                }
            } else {
                tvOnLightName.setText(R.string.emergency_bing_set_scene);
            }
        } else {
            onTag = 0;
        }
    }

    /**
     * The listener is attached before the stored type is checked, so the resulting
     * onCheckedChanged call resets the on fields; loadData reloads them right after.
     */
    private void setupOnOperation() {
        setupOnBrightnessPicker();
        rgOperationResume.setOnCheckedChangeListener(this);
        setOnOperationChecked(this.onActionType);
    }

    /**
     * 处理 操作选择页 返回的设置
     *
     * @param activityResult 设置结果
     */
    private void handleOperationResult(ActivityResult activityResult) {
        // Only results with code 500 count; onClick passes that value to the chooser in its
        // "resultCode" extra.
        if (activityResult.getResultCode() != 500) return;
        Intent data = activityResult.getData();
        if (data == null) return;
        // The returned tag picks the side: 1, 2 and 5 are off tags, and 3, 4 and 6 are on tags. A
        // missing tag reads as -1, matches neither set, and changes nothing.
        int tag2 = data.getIntExtra("tag", -1);
        if (tag2 == 1 || tag2 == 2 || tag2 == 5) {
            offName = data.getStringExtra("name");
            // A missing id reads as 0, which saveLampData sends as a zero address.
            offId = data.getIntExtra("id", 0);
            tvOffLightName.setText(offName);
        } else if (tag2 == 3 || tag2 == 4 || tag2 == 6) {
            onName = data.getStringExtra("name");
            onId = data.getIntExtra("id", 0);
            tvOnLightName.setText(onName);

            // For an on-side scene, id 255 forces the scene type with level 111; any other scene
            // id sets level 0. These are the values saveLampData sends, because scenes have no
            // level picker.
            if (tag2 == 4) {
                if (onId == 255) {
                    onActionType = sceneType;
                    onLevel = 111;
                } else {
                    onLevel = 0;
                }
            }
        }
    }

    /**
     * 设置 断电 选中类别
     *
     * @param i 设备值
     */
    private void setOffOperationChecked(int i) {
        // Checks only the button for type i and unchecks the rest; a value outside 0..3 leaves all
        // four unchecked.
        rbLight.setChecked(lightType == i);
        rbGroup.setChecked(groupType == i);
        rbScene.setChecked(sceneType == i);
        rbNone.setChecked(i == noneType);
    }

    /**
     * 设置 恢复 选中类别
     *
     * @param i 设备值
     */
    private void setOnOperationChecked(int i) {
        rbLightResume.setChecked(lightType == i);
        rbGroupResume.setChecked(groupType == i);
        rbSceneResume.setChecked(sceneType == i);
        rbNoneResume.setChecked(i == noneType);
    }

    /**
     * Writes the working fields to the model, attaches it to the light, and sends one packet to
     * the light's mesh address; syncLampData then closes the screen on success. The loading dialog
     * is already showing when this runs.
     */
    private void saveLampData() {
        emergencyLamp.setRepeatTime(repeatTime);

        emergencyLamp.setOffID(offId);
        emergencyLamp.setOffLevel(offLevel);
        emergencyLamp.setOffActionType(offActionType);

        emergencyLamp.setOnID(onId);
        emergencyLamp.setOnLevel(onLevel);
        emergencyLamp.setOnActionType(onActionType);
        light.setEmergencyLamp(emergencyLamp);

        LogHelper.logLongDebug("ldk--emergencyLightData", ",offId=" + offId + ",offBrightness=" + offLevel
                + ",repeat=" + repeatTime +
                ",onId=" + onId + ",onBrightness=" + onLevel);
        // Serial for the packet is one more than the group count. When the count is 0 or at least
        // 255, a random value in 1..255 is used instead, so the serial falls in 2..256.
        int groupCount = TelinkLightApplication.getInstance().getGroupCount();
        if (groupCount == 0 || groupCount >= 255) {
            groupCount = (int) (Math.random() * 255) + 1;
        }
        int nextSerial = groupCount + 1;
        int address2 = light.getMeshAddress();

        // Example: group id 3 is sent as 0x8003, while a light or scene id of 3 stays 3.
        int offAddress = offId;
        if (offActionType == groupType) {
            // 组地址需加上 0x8000
            offAddress = offId + 0x8000;
        }
        byte offAddrLow;
        byte offAddrHigh;
        // Address 0 (nothing chosen) sends two zero bytes. Otherwise, a two-byte result from
        // toHexBytes is read with index 0 as the high byte and index 1 as the low byte; a single
        // byte becomes the low byte with a zero high byte.
        if (offAddress == 0) {
            offAddrHigh = 0;
            offAddrLow = 0;
        } else {
            byte[] offID = LightCommandBuilder.toHexBytes(offAddress);
            if (offID.length > 1) {
                offAddrLow = offID[1];
                offAddrHigh = offID[0];
            } else {
                offAddrLow = offID[0];
                offAddrHigh = 0;
            }
        }

        int onAddress = onId;
        if (onActionType == groupType) {
            // 组地址需加上 0x8000
            onAddress = onId + 0x8000;
        }
        byte onAddrLow;
        byte onAddrHigh;
        // Same split as the off address: zero stays zero, two bytes are read high then low, one
        // byte becomes the low byte.
        if (onAddress == 0) {
            onAddrHigh = 0;
            onAddrLow = 0;
        } else {
            byte[] onIdBytes = LightCommandBuilder.toHexBytes(onAddress);
            if (onIdBytes.length > 1) {
                onAddrLow = onIdBytes[1];
                onAddrHigh = onIdBytes[0];
            } else {
                onAddrLow = onIdBytes[0];
                onAddrHigh = 0;
            }
        }

        // Eleven bytes: two leading constants, then off type, off address low and high, off level,
        // repeat time, on type, on address low and high, and on level. Levels 111 and 112 and
        // repeat times up to 60 all fit in a signed byte unchanged.
        byte[] emptyParams = {
                4, 0x1, (byte) offActionType, offAddrLow, offAddrHigh, (byte) offLevel, (byte) repeatTime,
                (byte) onActionType, onAddrLow, onAddrHigh, (byte) onLevel
        };


        // Sync starts right after the send; the loading dialog stays up until its callback runs.
        TimerUtils.sendPackets((byte) -3, 200, nextSerial, emptyParams, address2);
        syncLampData();

    }

    /**
     * Opens the editor for the light whose id string is given; initViews reads it back from the
     * "id" extra.
     */
    public static void start(Context context, String str) {
        Intent intent = new Intent(context, EmergencyLampControlSetActivity.class);
        intent.putExtra("id", str);
        context.startActivity(intent);
    }

    @Override
    public void loadData() {
        super.loadData();
        loadEmergencyLamp();
        setupOffOperation();
        setupOnOperation();
        // Reloads the fields: the setup calls above check the stored radio buttons, which fires
        // onCheckedChanged and overwrites them with reset defaults. Without this reload, the
        // restore steps would show 32767, 25 and the other defaults instead of the saved settings.
        loadEmergencyLamp();
        // Restore must follow setup, because the picker ranges must already match the stored types
        // before -2 or -1 can be set.
        restoreOffState();
        restoreOnState();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // One handler serves the save button and both name labels. The radio buttons also route
        // clicks here, but onClick has no case for them; their changes arrive through
        // onCheckedChanged.
        this.confirmTextView.setOnClickListener(this);
        this.rbLight.setOnClickListener(this);
        this.rbScene.setOnClickListener(this);
        this.rbGroup.setOnClickListener(this);
        this.rbNone.setOnClickListener(this);

        this.rbNoneResume.setOnClickListener(this);
        this.rbSceneResume.setOnClickListener(this);
        this.rbGroupResume.setOnClickListener(this);
        this.rbLightResume.setOnClickListener(this);
        this.tvOffLightName.setOnClickListener(this);
        this.tvOnLightName.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_emergency_control_set;
    }

    private ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    public void initViews() {
        super.initViews();
        // Registered during view setup, since the Activity Result API requires registration before
        // the activity is started. Chooser results go to handleOperationResult.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleOperationResult(result));
        this.addButton.setVisibility(View.GONE);
        this.confirmTextView.setVisibility(View.VISIBLE);
        this.confirmTextView.setText(R.string.save);
        this.titleTextView.setText(R.string.edit);

        // The "id" extra comes from start; a missing or empty value leaves light null and reaches
        // the assertion below.
        String extra = getIntent().getStringExtra("id");
        if (extra != null && !extra.equals("")) {
            this.light = Lights.getByLgtId(extra);
        }
        if (this.light != null) {
            this.emergencyLamp = this.light.getEmergencyLamp();
            // A light without saved settings gets a fresh EmergencyLamp, so the loaders have an
            // object to read from.
            if (emergencyLamp == null) emergencyLamp = new EmergencyLamp();
        } else {
            Assert.fail("Light model is empty!");
        }
        rgOperation = findViewById(R.id.rg_elOperation);
        rgOperationResume = findViewById(R.id.rg_elOperationResume);

        rbLight = findViewById(R.id.rb_elLight);
        rbScene = findViewById(R.id.rb_elScene);
        rbGroup = findViewById(R.id.rb_elGroup);
        rbNone = findViewById(R.id.rb_elNone);

        rbNoneResume = findViewById(R.id.rb_elNone_resume);
        rbSceneResume = findViewById(R.id.rb_elScene_resume);
        rbGroupResume = findViewById(R.id.rb_elGroup_resume);
        rbLightResume = findViewById(R.id.rb_elLight_resume);

        llOffNameRow = findViewById(R.id.ll_offNameRow);
        llOffLevelRow = findViewById(R.id.ll_offLevelRow);
        llOffRepeatRow = findViewById(R.id.ll_offRepeatRow);
        tvOffLightName = findViewById(R.id.tv_elOffLightName);
        tvOnLightName = findViewById(R.id.tv_elOnLightName);

        llOnLevelRow = findViewById(R.id.ll_onLevel);
        llOnNameRow = findViewById(R.id.ll_elOnLightName);
        npOffSetLightBri = findViewById(R.id.np_elOffSetLightBri);
        npSendIntervalOff = findViewById(R.id.np_elSendIntervalOff);
        npOnSetLightBri = findViewById(R.id.np_elOnSetLightBri);
    }

    /**
     * Defaults applied whenever the off type changes. Id 32767 (0x7FFF) is outside every valid id
     * range, so restoreOffState shows a prompt or, for groups, takes the first group. Level 25 and
     * interval 3 become the picker values.
     */
    public void resetOffValues() {
        offId = 32767;
        offLevel = 25;
        offName = "";
        repeatTime = 3;
    }

    /**
     * On-side defaults: id 32767 as on the off side, and level 111, which restoreOnState shows as
     * -2 for lights and -1 for groups.
     */
    public void resetOnValues() {
        onId = 32767;
        onLevel = 111;
        onName = "";
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this listener and are told apart by id. The isChecked tests make
        // each branch act only for the button that is checked now.
        switch (group.getId()) {
            case R.id.rg_elOperation:
                switch (checkedId) {
                    case R.id.rb_elLight:
                        if (rbLight.isChecked()) {
                            llOffNameRow.setVisibility(View.VISIBLE);
                            llOffLevelRow.setVisibility(View.VISIBLE);
                            llOffRepeatRow.setVisibility(View.VISIBLE);
                            offTag = 5;
                            offActionType = lightType;
                            // Fields are reset, the picker is rebuilt for the two-label range, and
                            // restore shows the defaults. The label is then set to the set-light
                            // prompt, replacing what restore wrote.
                            resetOffValues();
                            setupOffBrightnessPicker();
                            restoreOffState();
                            tvOffLightName.setText(R.string.emergency_bind_set_light);
                        }
                        break;
                    case R.id.rb_elGroup:
                        if (rbGroup.isChecked()) {
                            llOffNameRow.setVisibility(View.VISIBLE);
                            llOffLevelRow.setVisibility(View.VISIBLE);
                            llOffRepeatRow.setVisibility(View.VISIBLE);
                            offTag = 1;
                            offActionType = groupType;
                            // Same steps with the one-label range. The last call replaces any
                            // group name restore wrote with the choose-group prompt, while offId
                            // keeps whatever restore set.
                            resetOffValues();
                            setupOffBrightnessPicker();
                            restoreOffState();
                            tvOffLightName.setText(R.string.emergency_bind_set_group);
                        }
                        break;
                    case R.id.rb_elScene:
                        if (rbScene.isChecked()) {
                            llOffNameRow.setVisibility(View.VISIBLE);
                            llOffLevelRow.setVisibility(View.GONE);
                            llOffRepeatRow.setVisibility(View.GONE);
                            offTag = 2;
                            offActionType = sceneType;
                            // No picker work is done. On save the interval is still read, but
                            // offLevel is not, so it stays at 25 after this reset.
                            resetOffValues();
                            tvOffLightName.setText(R.string.emergency_bing_set_scene);
                        }
                        break;
                    case R.id.rb_elNone:
                        if (rbNone.isChecked()) {
                            llOffNameRow.setVisibility(View.GONE);
                            llOffLevelRow.setVisibility(View.GONE);
                            llOffRepeatRow.setVisibility(View.GONE);
                            offTag = 0;
                            offActionType = noneType;
                            // Tag 0 makes save skip the off pickers, so saveLampData sends the
                            // reset values: id 32767, level 25 and interval 3.
                            resetOffValues();
                        }
                        break;
                }
                break;
            case R.id.rg_elOperationResume:
                switch (checkedId) {
                    case R.id.rb_elLight_resume:
                        if (rbLightResume.isChecked()) {
                            llOnNameRow.setVisibility(View.VISIBLE);
                            llOnLevelRow.setVisibility(View.VISIBLE);
                            onTag = 6;
                            onActionType = lightType;
                            // On-side light: reset, rebuild the two-label picker, restore, then
                            // show the set-light prompt.
                            resetOnValues();
                            setupOnBrightnessPicker();
                            restoreOnState();
                            tvOnLightName.setText(R.string.emergency_bind_set_light);

                        }
                        break;
                    case R.id.rb_elGroup_resume:
                        if (rbGroupResume.isChecked()) {
                            llOnNameRow.setVisibility(View.VISIBLE);
                            llOnLevelRow.setVisibility(View.VISIBLE);
                            onTag = 3;
                            onActionType = groupType;
                            resetOnValues();
                            // On-side group: same steps with the one-label range; the prompt
                            // replaces any group name restore wrote.
                            setupOnBrightnessPicker();
                            restoreOnState();
                            tvOnLightName.setText(R.string.emergency_bind_set_group);
                        }
                        break;
                    case R.id.rb_elScene_resume:
                        if (rbSceneResume.isChecked()) {
                            llOnNameRow.setVisibility(View.VISIBLE);
                            llOnLevelRow.setVisibility(View.GONE);
                            onTag = 4;
                            onActionType = sceneType;
                            // onLevel stays 111 from the reset until the chooser result sets it to
                            // 0 or 111.
                            resetOnValues();
                            tvOnLightName.setText(R.string.emergency_bing_set_scene);
                        }
                        break;
                    case R.id.rb_elNone_resume:
                        if (rbNoneResume.isChecked()) {
                            llOnNameRow.setVisibility(View.GONE);
                            llOnLevelRow.setVisibility(View.GONE);
                            onTag = 0;
                            onActionType = noneType;
                            // Tag 0 makes save skip the on picker, so the reset id 32767 and level
                            // 111 are what saveLampData sends.
                            resetOnValues();
                        }
                        break;
                }
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.title_tv_confirm: { //保存
                showLoadingDialog();
                // Pickers are read only for sides whose tag is not 0. The interval is read for
                // every off type except none, scenes included.
                if (this.offTag != 0) {
                    repeatTime = this.npSendIntervalOff.getValue();

                    if (offTag == 1) {
                        offLevel = this.npOffSetLightBri.getValue();
                        // Group: the single label at -1 becomes 111. Example: picker -1 gives 111,
                        // picker 60 gives 60.
                        if (offLevel < 0) offLevel = 111;
                    } else if (offTag == 5) {
                        offLevel = this.npOffSetLightBri.getValue();
                        if (offLevel < 0) {
                            // Light: -2 becomes 111 and -1 becomes 112; values 0..100 are kept as
                            // they are.
                            if (offLevel == -2) {
                                offLevel = 111;
                            } else if (offLevel == -1) {
                                offLevel = 112;
                            }
                        }
                    }
                }

                if (onTag != 0) {
                    if (onTag == 3) {
                        onLevel = this.npOnSetLightBri.getValue();
                        if (onLevel < 0) onLevel = 111;
                    } else if (onTag == 6) {
                        onLevel = this.npOnSetLightBri.getValue();
                        if (onLevel == -2) {
                            onLevel = 111;
                        } else if (onLevel == -1) {
                            onLevel = 112;
                        }
                    }
                }
                // Nothing is sent without a connected device; the loading dialog opened above is
                // closed on each early exit.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
                    dismissLoadingDialog();
                    return;
                }
                // Saving also requires the high permission level from Pins.
                if (!Pins.getInstance().isHighPermission()) {
                    dismissLoadingDialog();
                    showPermissionDeniedDialog();
                } else {
                    saveLampData();
                }
                break;
            }
            case R.id.tv_elOffLightName: {
                // Opens the chooser with the off tag, the current id and a type string; no type is
                // added for none. The tag comes back in the result, so handleOperationResult
                // updates the off side.
                intent = new Intent(this, OperationChooseActivity.class);
                intent.putExtra("tag", this.offTag);
                intent.putExtra("resultCode", 500);
                intent.putExtra("actionId", offId);
                intent.putExtra("showEmergencyLight", false);// 不展示应急灯
                if (this.offActionType == lightType) {
                    intent.putExtra("type", "light");
                } else if (this.offActionType == groupType) {
                    intent.putExtra("type", "group");
                } else if (this.offActionType == sceneType) {
                    intent.putExtra("type", "scene");
                }
                activityResultLauncher.launch(intent);
                break;
            }
            case R.id.tv_elOnLightName: {
                // Same as the off label, with the on tag and id, so the result updates the on
                // side.
                intent = new Intent(this, OperationChooseActivity.class);
                intent.putExtra("tag", this.onTag);
                intent.putExtra("resultCode", 500);
                intent.putExtra("actionId", onId);
                intent.putExtra("showEmergencyLight", false);// 不展示应急灯
                if (this.onActionType == lightType) {
                    intent.putExtra("type", "light");
                } else if (this.onActionType == groupType) {
                    intent.putExtra("type", "group");
                } else if (this.onActionType == sceneType) {
                    intent.putExtra("type", "scene");
                }
                activityResultLauncher.launch(intent);
                break;
            }
        }
    }

    /**
     * 同步灯具状态
     */
    private void syncLampData() {
        // Closes the loading dialog in both cases. Only success finishes the activity; on failure
        // a toast is shown and the user stays on the screen to retry.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String msg, Exception e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
                finish();
            }
        });
    }
}
