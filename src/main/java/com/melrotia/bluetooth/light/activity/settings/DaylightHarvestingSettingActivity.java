/*
 * Edits daylight-harvesting settings for a light, a group or a switch: the mode, minimum dim,
 * delay and speed. The target is found by the mesh address in the launching intent. loadData reads
 * the stored values from the matching model, clamps them to the pickers' ranges, and shows either
 * the preset readout or the custom pickers. The radio listener then rewrites the shared fields
 * dhType, minDim, delayTime and speed. On send, those fields are written back to the model and
 * packed into a byte payload: lights and groups get a 0xF8 command through TelinkLightService,
 * while switches get packets through TimerUtils.sendPackets with 0xfd. Apart from the early exit
 * when no device is connected, both paths end in saveDhSettings, which syncs lamp data and closes
 * the screen on success.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;

import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.RxTimers;
import app.util.HexUtils;
import app.util.UiUtils;
import app.util.LogHelper;
import app.util.TimerUtils;

import app.callback.ResultCallback;

import rx.SimpleObserver;

/**
 * 照度参数设置界面
 */
public class DaylightHarvestingSettingActivity extends BaseActivity {
    /**
     * The group holds four modes; fixedValueLayout shows the read-only values of presets 0–2, and
     * customLayout shows the pickers for mode 3.
     */
    private RadioGroup radioGroup;
    private RelativeLayout fixedValueLayout, customLayout;
    private TextView dhDimText, delayTimeText, speedText;
    private NumberPickerView minDimPicker, delayTimePicker, speedPicker;
    private Button sendButton;

    private Light light;
    private Group group;
    private Switche mSwitch;
    /**
     * Mesh address of the light, group or switch being edited; it is both the model lookup key in
     * loadData and the destination of the sent command.
     */
    private int lampAddress;
    /**
     * Mode index: 0 soft, 1 mild, 2 aggressive, 3 custom, matching the radio buttons handled in
     * initListeners.
     */
    private int dhType;
    private int minDim;
    private int delayTime;
    /**
     * Speed is held in tenths, so showSpeed renders 60 as "6.0".
     */
    private int speed;
    private boolean isGroup;
    private int sourceType;//0:light or group,1:switch

    /**
     * These ranges are the bounds that loadData clamps to: minDim 1–99, delay 3–240, speed 1–600;
     * the speed labels come from an array scaled by 10, in line with the tenths shown by
     * showSpeed.
     */
    private void initNumberPickers() {
        String[] minDim = UiUtils.buildValueArray(null, 1, 99, null);
        minDimPicker.setDisplayedValues(minDim);
        minDimPicker.setMinValue(1);
        minDimPicker.setMaxValue(99);

        String[] delayTime = UiUtils.buildValueArray(null, 3, 240, null);
        delayTimePicker.setDisplayedValues(delayTime);
        delayTimePicker.setMinValue(3);
        delayTimePicker.setMaxValue(240);

        String[] speed = UiUtils.buildScaledValueArray(null, 1, 600, 10, null);
        speedPicker.setDisplayedValues(speed);
        speedPicker.setMinValue(1);
        speedPicker.setMaxValue(600);
    }

    private void sendDhSettings() {
        // Only custom mode reads the pickers; the preset modes send the values that the radio
        // listener already fixed.
        if (dhType == 3) {
            minDim = minDimPicker.getValue();
            delayTime = delayTimePicker.getValue();
            speed = speedPicker.getValue();
        }
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            dismissLoadingDialog();
            showInfoDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.login_failed),
                    UiUtils.getAppString(R.string.I_know));
            return;
        }
        // The in-memory model is changed here, after the connection check.
        if (isGroup) {
            group.setDhGroupType(dhType);
            group.setDhGroupMinDim(minDim);
            group.setDhGroupDelayTime(delayTime);
            group.setDhGroupSpeed(speed);
            // Each member light gets the same values as the group, so that later per-light reads
            // agree with it.
            for (int i = 0; i < group.getLights().size(); i++) {
                group.getLights().get(i).setDhType(dhType);
                group.getLights().get(i).setDhMinDim(minDim);
                group.getLights().get(i).setDhDelayTime(delayTime);
                group.getLights().get(i).setDhSpeed(speed);
            }
        } else {
            light.setDhType(dhType);
            light.setDhMinDim(minDim);
            light.setDhDelayTime(delayTime);
            light.setDhSpeed(speed);
        }

        // Speed can exceed one byte (up to 600). When toHexBytes returns two bytes they go out as
        // hex[1] then hex[0], giving a six-byte payload; otherwise the payload has five bytes.
        // minDim and delayTime fit in one byte because their maxima are 99 and 240.
        byte[] hex = LightCommandBuilder.toHexBytes(speed);
        final byte[] params;
        if (hex.length > 1){
            params = new byte[]{2, 5, (byte) minDim, (byte) delayTime, hex[1], hex[0]};
        }else {
            params = new byte[]{2, 5, (byte) minDim, (byte) delayTime, hex[0]};
        }
        // Each emission resends the same params to lampAddress, and saving follows whether the
        // sequence completes or errors, so no device reply is checked before the model is synced.
        RxTimers.retryWithDefaults(1)
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onNext(Long integer) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, lampAddress, params);
                    }

                    @Override
                    public void onComplete() {
                        saveDhSettings();
                    }

                    @Override
                    public void onError(Throwable e) {
                        saveDhSettings();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });

    }

    private void sendSwitchDhSettings() {
        if (dhType == 3) {
            minDim = minDimPicker.getValue();
            delayTime = delayTimePicker.getValue();
            speed = speedPicker.getValue();
        }
        mSwitch.setDhType(dhType);
        mSwitch.setDhMinDim(minDim);
        mSwitch.setDhDelayTime(delayTime);
        mSwitch.setDhSpeed(speed);
        // The switch packets need a sequence number derived from the group count. When that count
        // is 0 or at least 0xFF, a random value from 1 to 255 is used instead (Math.random()*0xFF
        // truncates to 0–254, then 1 is added). sno is one more than this, so a group count of 5
        // gives sno 6.
        int currentGroupAddr = TelinkLightApplication.getInstance().getGroupCount();
        if (currentGroupAddr == 0 || currentGroupAddr >= 0xFF) {
            currentGroupAddr = (int) (Math.random() * 0xFF) + 1;
        }
        int sno = currentGroupAddr + 1;
        byte dh_minDim = HexUtils.hexToByte(Integer.toHexString(minDim));
        byte delayTime_dh = HexUtils.hexToByte(Integer.toHexString(delayTime));
        byte[] hex = LightCommandBuilder.toHexBytes(speed);
        byte dh_speed0;
        byte dh_speed;
        // Unlike the light path, a single-byte speed is followed by a 0 here, so the switch
        // payload has six bytes in both branches.
        if (hex.length > 1) {
            dh_speed0 = hex[1];
            dh_speed = hex[0];
        } else {
            dh_speed0 = hex[0];
            dh_speed = 0;
        }
        byte[] button1SensorParams = new byte[]{3, 2, dh_minDim, delayTime_dh, dh_speed0, dh_speed};
        LogHelper.logInfo("ldk--PIR_VALUE=", "GJSensorParams=" + Arrays.toString(button1SensorParams));
        TimerUtils.sendPackets((byte) 0xfd,
                200, sno, button1SensorParams, lampAddress);
        // The save runs right after the packets are handed to sendPackets, without waiting for any
        // reply.
        saveDhSettings();
    }

    /**
     * groupAddress is stored under "dimming_lamp_address" and is a light, group or switch address
     * depending on openTag (0 for a light or group, 1 for a switch).
     */
    public static void start(BaseActivity activity, boolean isGroup, int groupAddress, int openTag) {
        Intent intent = new Intent(activity, DaylightHarvestingSettingActivity.class);
        intent.putExtra("dimming_lamp_address", groupAddress);
        intent.putExtra("dimming_is_group", isGroup);
        intent.putExtra("tag", openTag);
        activity.startActivity(intent);
    }


    @Override
    public void loadData() {
        super.loadData();
        isGroup = getIntent().getBooleanExtra("dimming_is_group", false);
        lampAddress = getIntent().getIntExtra("dimming_lamp_address", 0);
        sourceType = getIntent().getIntExtra("tag", 0);
        // All three are cleared first, so only the model that matches sourceType and isGroup is
        // non-null.
        light = null;
        group = null;
        mSwitch = null;
        if (sourceType == 0) {
            if (isGroup) {
                group = Groups.getGroupByAddress(lampAddress);
                if (group != null) {
                    dhType = group.getDhGroupType();
                    // Stored zeros are replaced so the values land inside the picker bounds:
                    // minDim 0 becomes 1, a delay below 3 becomes 3 (0 → 3), and speed 0 becomes
                    // 3. If no model is found, the fields keep their current values, which start
                    // at 0.
                    minDim = group.getDhGroupMinDim() == 0 ? 1 : group.getDhGroupMinDim();
                    delayTime = Math.max(group.getDhGroupDelayTime(), 3);
                    speed = group.getDhGroupSpeed() == 0 ? 3 : group.getDhGroupSpeed();
                }
            } else {
                light = Lights.getByMeshAddress(lampAddress);
                if (light != null) {
                    dhType = light.getDhType();
                    minDim = light.getDhMinDim() == 0 ? 1 : light.getDhMinDim();
                    delayTime = Math.max(light.getDhDelayTime(), 3);
                    speed = light.getDhSpeed() == 0 ? 3 : light.getDhSpeed();
                }
            }
        } else if (sourceType == 1) {
            mSwitch = Switches.getByMeshAddress(lampAddress);
            if (mSwitch != null) {
                dhType = mSwitch.getDhType();
                minDim = mSwitch.getDhMinDim() == 0 ? 1 : mSwitch.getDhMinDim();
                delayTime = Math.max(mSwitch.getDhDelayTime(), 3);
                speed = mSwitch.getDhSpeed() == 0 ? 3 : mSwitch.getDhSpeed();
            }
        }
        // The pickers need their ranges before the setValue calls below.
        initNumberPickers();
        if (dhType == 3) {
            customLayout.setVisibility(View.VISIBLE);
            fixedValueLayout.setVisibility(View.GONE);
            radioGroup.clearCheck();
            radioGroup.check(R.id.rb_custom);
            minDimPicker.setValue(minDim);
            delayTimePicker.setValue(delayTime);
            speedPicker.setValue(speed);
        } else {
            customLayout.setVisibility(View.GONE);
            fixedValueLayout.setVisibility(View.VISIBLE);
            if (dhType == 0) {
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_soft);
            } else if (dhType == 1) {
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_mild);
            } else if (dhType == 2) {
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_aggressive);
            }
            // A dhType outside 0–3 checks no button, but the readout still shows the current
            // values.
            dhDimText.setText(String.valueOf(minDim));
            delayTimeText.setText(String.valueOf(delayTime));
            showSpeed(speed);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The send button is dispatched to onClick in this activity.
        sendButton.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup checkedGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_soft:
                        customLayout.setVisibility(View.GONE);
                        fixedValueLayout.setVisibility(View.VISIBLE);
                        dhType = 0;
                        minDim = 50;
                        delayTime = 60;
                        speed = 60;//60
                        dhDimText.setText(String.valueOf(minDim));
                        delayTimeText.setText(String.valueOf(delayTime));
                        showSpeed(speed);
                        break;
                    case R.id.rb_mild:
                        customLayout.setVisibility(View.GONE);
                        fixedValueLayout.setVisibility(View.VISIBLE);
                        dhType = 1;
                        minDim = 30;
                        delayTime = 20;
                        speed = 30;
                        dhDimText.setText(String.valueOf(minDim));
                        delayTimeText.setText(String.valueOf(delayTime));
                        showSpeed(speed);
                        break;
                    default:
                        // any other id, including a cleared check, falls back to the aggressive preset
                        customLayout.setVisibility(View.GONE);
                        fixedValueLayout.setVisibility(View.VISIBLE);
                        dhType = 2;
                        minDim = 1;
                        delayTime = 3;
                        speed = 3;
                        dhDimText.setText(String.valueOf(minDim));
                        delayTimeText.setText(String.valueOf(delayTime));
                        showSpeed(speed);
                        break;
                    // Custom mode reloads the stored values from the model instead of keeping the
                    // preset numbers, using the same clamping as loadData; it reads group, light
                    // or mSwitch as chosen by sourceType and isGroup.
                    case R.id.rb_custom:
                        customLayout.setVisibility(View.VISIBLE);
                        fixedValueLayout.setVisibility(View.GONE);
                        dhType = 3;
                        if (sourceType == 0) {
                            if (isGroup) {
                                minDim = group.getDhGroupMinDim() == 0 ? 1 : group.getDhGroupMinDim();
                                delayTime = Math.max(group.getDhGroupDelayTime(), 3);
                                speed = group.getDhGroupSpeed() == 0 ? 3 : group.getDhGroupSpeed();
                            } else {
                                minDim = light.getDhMinDim() == 0 ? 1 : light.getDhMinDim();
                                delayTime = Math.max(light.getDhDelayTime(), 3);
                                speed = light.getDhSpeed() == 0 ? 3 : light.getDhSpeed();
                            }
                        } else if (sourceType == 1) {
                            minDim = mSwitch.getDhMinDim() == 0 ? 1 : mSwitch.getDhMinDim();
                            delayTime = Math.max(mSwitch.getDhDelayTime(), 3);
                            speed = mSwitch.getDhSpeed() == 0 ? 3 : mSwitch.getDhSpeed();
                        }
                        minDimPicker.setValue(minDim);
                        delayTimePicker.setValue(delayTime);
                        speedPicker.setValue(speed);
                        break;
                }
            }
        });
    }

    @Override
    public void initViews() {
        // The shared title bar's add button has no use on this screen.
        addButton.setVisibility(View.GONE);

        radioGroup = findViewById(R.id.rg_dh);
        fixedValueLayout = findViewById(R.id.rl_fixedValue);
        customLayout = findViewById(R.id.rl_custom);
        dhDimText = findViewById(R.id.tv_dhDim);
        delayTimeText = findViewById(R.id.tv_dhDelayTime);
        speedText = findViewById(R.id.tv_dhSpeed);
        minDimPicker = findViewById(R.id.np_dh_minDim);
        delayTimePicker = findViewById(R.id.np_dhDelayTime);
        speedPicker = findViewById(R.id.np_dhSpeed);
        sendButton = findViewById(R.id.btn_dhSend);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dhSend) {
            // The saveDhSettings callbacks, or a missing connection, dismiss this dialog.
            showLoadingDialog();
            // sourceType 0 takes the light/group path; any other value takes the switch path.
            if (sourceType == 0) {
                sendDhSettings();
            } else {
                sendSwitchDhSettings();
            }
        }
    }

    /**
     * state is in tenths, so 35 is displayed as "3.5".
     */
    private void showSpeed(int state) {
        double x = (double) state / 10;
        speedText.setText(String.format("%.1f", x));
    }

    /**
     * On success the screen closes; on failure it stays open and shows a toast, so the user can
     * send again.
     */
    private void saveDhSettings() {
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String error, Exception e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onSuccess(String message) {
                dismissLoadingDialog();
                finish();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dh_setting;
    }
}
