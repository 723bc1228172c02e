/*
 * Loads one group or one light from the Groups and Lights registries by the address in the
 * fragment arguments, then shows its name and rated power in the shared views. The name and power
 * dialogs write accepted values back into those model objects and then call
 * LampDataSync.syncWithActivity to persist them. The sensor and motor buttons open other
 * activities, passing the address, mode and current sensor values. Calibration sends a mesh
 * command through TelinkLightService. Subclasses draw the rest of the screen in refreshView, which
 * loadArguments calls once the model is resolved.
 */
package app.dimming2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.settings.MotorSettingActivity;
import com.melrotia.bluetooth.light.activity.settings.SensorSettingsActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import io.reactivex.disposables.Disposable;
import rx.SimpleObserver;
import app.base.BaseFragment;
import app.util.LampDataSync;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

/**
 * Base screen for dimming one light or a group, chosen by isGroup. It edits the name and rated
 * power, and opens sensor, calibration and motor settings. initViews must bind the views before
 * loadArguments or the listeners use them. onCreate must run before calibration uses activity.
 */
public abstract class LightDimmingFragment extends BaseFragment {

    /**
     * Resolved from Lights in loadArguments only when the arguments describe a single light; stays
     * null in group mode.
     */
    public Light light;
    /**
     * Resolved from Groups in loadArguments in group mode; may stay null if no group matches the
     * address, and the group helpers below then fail.
     */
    public Group group;


    /**
     * Defaults to true and is overwritten in loadArguments only when a valid address is present;
     * every branch below chooses between group and light with it.
     */
    public boolean isGroup = true;
    protected boolean selected;
    /**
     * Read from the "dimming_flag" argument, 0 when absent; subclasses read it.
     */
    public int dimmingFlag;
    /**
     * Set only for an emergency lamp, to its emergency record's result, or 0 when that record is
     * null.
     */
    public int emergencyLampResult = 0;
    protected BaseActivity activity;
    private TextView lightNameView;
    private TextView ratedPowerView;
    private ImageButton sensorDelayButton;
    private ImageButton calibrateButton;
    private ImageButton motorSetButton;
    /**
     * Mesh or group address from "dimming_lamp_address"; -1 means none was given and loadArguments
     * stops early.
     */
    private int lampAddress;
    private String lampType;

    /**
     * Installs click handlers that read activity and the bound views, so initViews and onCreate
     * must already have run. Both edit dialogs share one pattern: check permission, prefill the
     * current value, validate the input, then write only when it differs from the stored value.
     */
    @Override
    public void bindListeners() {
        super.bindListeners();
        lightNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every edit here is gated on the high permission level from Pins; without it only
                // a denial dialog is shown.
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                    return;
                }
                activity.showConfirmDialog(
                        UiUtils.getAppString(R.string.change_light_name),
                        UiUtils.getAppString(R.string.name_tip),
                        UiUtils.getAppString(R.string.please_input_newLightName),
                        lightNameView.getText().toString(),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.done),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Trimmed input, so "  Hall  " is stored as "Hall" and a blank
                                // entry counts as empty.
                                String lightName = activity.getAlertDialog().getInput().trim();
                                if (TextUtils.isEmpty(lightName)) {
                                    activity.showToastMessage(UiUtils.getAppString(R.string.cannot_no_name));
                                } else {
                                    if (PinQrCode.isSafeName(lightName)) {
                                        activity.dismissAlertDialog();
                                        // Writes only in the mode that owns the name and only when
                                        // it changed, so re-entering the same name does no sync.
                                        // Renaming also clears the light's unknown-lamp mark.
                                        if (!isGroup && light != null && !light.getLgtName().equals(lightName)) {
                                            light.setUnKnownLamp(false);
                                            lightNameView.setText(lightName);
                                            // For this lamp type a matching Switche record with
                                            // the same mesh address is renamed too, so both
                                            // records keep the same name.
                                            if (light.isGjCS107(light.getType())) {
                                                Switche switche = Switches.getByMeshAddress(light.getMeshAddress());
                                                if (switche != null) {
                                                    switche.setSwitchName(lightName);
                                                }
                                            }
                                            light.setLgtName(lightName);
                                            LampDataSync.syncWithActivity(activity);
                                        }
                                        if (isGroup && group != null && !group.getGrpName().equals(lightName)) {
                                            lightNameView.setText(lightName);
                                            group.setGrpName(lightName);
                                            LampDataSync.syncWithActivity(activity);
                                        }
                                    } else {
                                        activity.showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                                UiUtils.getAppString(R.string.input_rule),
                                                UiUtils.getAppString(R.string.done));
                                    }
                                }

                            }
                        });

            }
        });

        ratedPowerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                    return;
                }
                // A persistent dialog is used so that a rejected value keeps the dialog open for
                // another try. The prefill is the view text up to "W", so "40W" becomes "40".
                activity.showPersistentDialog(
                        UiUtils.getAppString(R.string.change_rated_power),
                        UiUtils.getAppString(R.string.power_tips),
                        UiUtils.getAppString(R.string.please_input_power),
                        ratedPowerView.getText().toString().substring(0, ratedPowerView.getText().toString().indexOf("W")),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.done),
                        null,
                        new View.OnClickListener() {

                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(View v) {
                                String ratedPower = activity.getAlertDialog().getInput().trim();
                                int inputRatedPower;
                                try {
                                    // Unparseable input such as "abc" or "40W" falls back to 0 and
                                    // is then rejected by the next check along with empty, zero
                                    // and negative values.
                                    inputRatedPower = TextUtils.isEmpty(ratedPower) ? 0 : Integer.parseInt(ratedPower);
                                } catch (NumberFormatException e) {
                                    inputRatedPower = 0;
                                }
                                // Rejected input resets the field to "0W" and shows a tip without
                                // dismissing; for example "-5" parses to -5 and is rejected, while
                                // "40" is accepted.
                                if (TextUtils.isEmpty(ratedPower) || inputRatedPower <= 0) {
                                    activity.getAlertDialog().setInputText("0W");
                                    activity.showToastMessage(UiUtils.getAppString(R.string.please_enter_tips));
                                } else {
                                    activity.dismissAlertDialog();
                                    // For a light the new power is mirrored into the matching
                                    // Switche for the same lamp type, as with renaming.
                                    if (!isGroup && light != null && light.getRatedPower() != inputRatedPower) {
                                        light.setUnKnownLamp(false);
                                        ratedPowerView.setText(inputRatedPower + "W");
                                        if (light.isGjCS107(light.getType())) {
                                            Switche switche = Switches.getByMeshAddress(light.getMeshAddress());
                                            if (switche != null) {
                                                switche.setRatedPower(inputRatedPower);
                                            }
                                        }
                                        light.setRatedPower(inputRatedPower);
                                        LampDataSync.syncWithActivity(activity);
                                    }
                                    // A group's power is pushed into each member light, so every
                                    // light in the group carries the same rated power afterwards.
                                    if (isGroup && group != null && group.getGroupRatedPower() != inputRatedPower) {
                                        ratedPowerView.setText(inputRatedPower + "W");
                                        group.setGroupRatedPower(inputRatedPower);
                                        for (int i = 0; i < group.getLights().size(); i++) {
                                            group.getLights().get(i).setRatedPower(inputRatedPower);
                                        }
                                        LampDataSync.syncWithActivity(activity);
                                    }
                                }
                            }
                        });
            }
        });
        // The three buttons go to this fragment's onClick, which switches on the view id.
        sensorDelayButton.setOnClickListener(this);
        calibrateButton.setOnClickListener(this);
        motorSetButton.setOnClickListener(this);

    }

    /**
     * Sends the calibration command to the group address or to the light's mesh address. For a
     * single light the current brightness is first stored as its auto brightness. Requires
     * activity from onCreate and a non-null group or light for the current mode.
     */
    private void startAutoCalibration() {
        activity.showLoadingDialog();
        // Captured by the observer, so the address is fixed when calibration starts even if the
        // mode changes later.
        int address;
        if (isGroup) {
            address = group.getGroupAddress();
        } else {
            address = light.getMeshAddress();
            // Stores the current brightness as the auto brightness before the command goes out;
            // group calibration leaves member lights untouched.
            light.setAutoBrightness(light.getBrightness());
        }
        // The command is sent on each emission of the RxTimers stream; the loading dialog stays up
        // until that stream ends.
        RxTimers.retryWithDefaults(1)
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        LogHelper.logInfo("发送自动校准命令");
                        byte[] data = {0x01, 0x0a, 0x01, 0x00};
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, address, data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure and completion end the same way, so the user sees the same
                        // finish tip whether or not the stream errored.
                        activity.dismissLoadingDialog();
                        showToastResId(R.string.calibrate_user_finish_tip);
                    }

                    @Override
                    public void onComplete() {
                        activity.dismissLoadingDialog();
                        showToastResId(R.string.calibrate_user_finish_tip);
                    }
                });
    }
    
    /**
     * Returns true when all lights in the group share one auto-enable value, comparing each
     * neighbouring pair. An empty or one-light group returns true; for [true, true, false] the
     * pair at index 1 differs and it returns false. Requires group to be non-null.
     */
    private boolean isAllAutoEnableSame() {
        boolean isAllAutoState = true;

        for (int i = 0; i < group.getLights().size() - 1; i++) {
            boolean autoEnable = group.getLights().get(i).isAutoEnable();
            boolean autoEnable1 = group.getLights().get(i + 1).isAutoEnable();
            if (autoEnable != autoEnable1) {
                isAllAutoState = false;
                break;
            }
        }
        return isAllAutoState;
    }


    /**
     * Same neighbouring-pair comparison as isAllAutoEnableSame, over the infrared-enable flag;
     * true for empty or one-light groups.
     */
    private boolean isAllInfraredEnableSame() {
        boolean isAllInfraredState = true;

        for (int i = 0; i < group.getLights().size() - 1; i++) {
            boolean infraredEnable = group.getLights().get(i).isInfraredEnable();
            boolean infraredEnable1 = group.getLights().get(i + 1).isInfraredEnable();
            if (infraredEnable != infraredEnable1) {
                isAllInfraredState = false;
                break;
            }
        }
        return isAllInfraredState;
    }

    /**
     * Same neighbouring-pair comparison over sensitivity values; for [3, 3, 3] it returns true,
     * for [3, 5] false.
     */
    private boolean isAllSensitivitySame() {
        boolean isAllSensitivityState = true;

        for (int i = 0; i < group.getLights().size() - 1; i++) {
            int sensitivity = group.getLights().get(i).getSensitivity();
            int sensitivity1 = group.getLights().get(i + 1).getSensitivity();
            if (sensitivity != sensitivity1) {
                isAllSensitivityState = false;
                break;
            }
        }
        return isAllSensitivityState;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void loadArguments() {
        super.loadArguments();
        Bundle args = getArguments();
        if (args != null) {
            lampAddress = args.getInt("dimming_lamp_address", -1);
            dimmingFlag = args.getInt("dimming_flag", 0);
            lampType = args.getString("dimming_lamp_type");
            // Button visibility is applied before the address check, so it takes effect even when
            // no lamp is resolved.
            updateButtonVisibility(args.getBoolean("dimming_show_sensor", false), args.getBoolean("dimming_show_calibrate", false));
            // With no address the model stays null, isGroup keeps its default and refreshView is
            // not called.
            if (lampAddress == -1) {
                return;
            }
            boolean group = args.getBoolean("dimming_is_group", false);
            if (group) {
                isGroup = true;
                // Address 0xFFFF makes the name view not clickable, so that group cannot be
                // renamed from here.
                if (lampAddress == 0xFFFF) {
                    lightNameView.setClickable(false);
                }
                this.group = Groups.getGroupByAddress(lampAddress);
                if (this.group != null) {
                    String groupName = this.group.getGrpName();
                    int ratedPower = this.group.getGroupRatedPower();
                    // Member lights are aligned to the group's rated power on every load, before
                    // anything is shown.
                    for (int i = 0; i < this.group.getLights().size(); i++) {
                        this.group.getLights().get(i).setRatedPower(ratedPower);
                    }

                    this.selected = this.group.isSelected();
                    // Motor settings show only when the group contains a motor light, unless the
                    // emergency check below hides them.
                    motorSetButton.setVisibility(this.group.hasMotroLight() ? View.VISIBLE : View.GONE);
                    // A group of only emergency lights hides all three buttons and the power view,
                    // so no power text is set for it.
                    if (this.group.isOnlyEmergencyLight()) {
                        motorSetButton.setVisibility(View.GONE);
                        sensorDelayButton.setVisibility(View.GONE);
                        calibrateButton.setVisibility(View.GONE);
                        ratedPowerView.setVisibility(View.GONE);
                    } else {
                        ratedPowerView.setText(ratedPower + "W");
                    }
                    lightNameView.setText(groupName);
                }

            } else {
                this.isGroup = false;
                this.light = Lights.getByMeshAddress(lampAddress);
                if (this.light != null) {
                    String lightName = light.getLgtName();
                    int ratedPower = this.light.getRatedPower();

                    motorSetButton.setVisibility(this.light.isMotorLight() ? View.VISIBLE : View.GONE);
                    // An emergency lamp hides the three buttons but, unlike the group case, keeps
                    // the power view, whose text is then not set.
                    if (this.light.isEmergencyLamp()) {
                        emergencyLampResult = this.light.getEmergencyLamp() != null ? this.light.getEmergencyLamp().getResult() : 0;
                        motorSetButton.setVisibility(View.GONE);
                        sensorDelayButton.setVisibility(View.GONE);
                        calibrateButton.setVisibility(View.GONE);
                    } else {
                        ratedPowerView.setText(ratedPower + "W");
                    }
                    lightNameView.setText(lightName);
                }
            }
            // Called even when the group or light lookup returned null, so subclasses must cope
            // with a null model.
            refreshView();
        }
    }


    /**
     * Binds the views that the listeners and loadArguments use; it also reads activity, so
     * onCreate must have run.
     */
    @Override
    public void initViews(View rootView) {
        lightNameView = rootView.findViewById(R.id.light_name);
        ratedPowerView = rootView.findViewById(R.id.light_ratedPower);
        sensorDelayButton = rootView.findViewById(R.id.btn_sensorDelay);
        calibrateButton = rootView.findViewById(R.id.btn_calibrate);
        motorSetButton = rootView.findViewById(R.id.btn_motorset);
        // The motor button starts hidden; loadArguments shows it only for motor lights or groups
        // containing one.
        motorSetButton.setVisibility(View.GONE);
        // One fixed package name hides the rated power view for that build, whatever loadArguments
        // later sets.
        if (activity.getApplicationInfo().packageName.equals("com.example.lampvendor.variant")) {
            ratedPowerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from loadArguments with the show flags from the arguments; each flag false hides its
     * button entirely.
     */
    public void updateButtonVisibility(boolean showSensor, boolean showCalibrate) {
        sensorDelayButton.setVisibility(showSensor ? View.VISIBLE : View.GONE);
        calibrateButton.setVisibility(showCalibrate ? View.VISIBLE : View.GONE);
    }

    /**
     * 更新界面
     */
    public abstract void refreshView();


    /**
     * Handles the three buttons wired in bindListeners; the sensor and calibration buttons require
     * high permission.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sensorDelay:
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                    return;
                }
                int delayTime;
                int peopleOnDelayTime;
                int lum;
                boolean hasSensitivity;
                int sensitivity;
                boolean autoEnable;
                boolean infraredEnable;
                if (this.isGroup) {
                    // A stored 0xFFFF time is replaced by 0x003C before it is passed to the
                    // settings screen; any other stored value is passed unchanged.
                    delayTime = group.getLightOnHoldingTime() == 0xFFFF ? 0x003C : group.getLightOnHoldingTime();
                    peopleOnDelayTime = group.getLightOffRemindTime() == 0xFFFF ? 0x003C : group.getLightOffRemindTime();
                    lum = group.getRemindLumRate();
                    hasSensitivity = group.isHasSensitivity();
                    sensitivity = group.getSensitivity();
                    autoEnable = group.isAutoEnable();
                    infraredEnable = group.isInfraredEnable();
                } else {
                    delayTime = light.getLightOnHoldingTime() == 0xFFFF ? 0x003C : light.getLightOnHoldingTime();
                    peopleOnDelayTime = light.getLightOffRemindTime() == 0xFFFF ? 0x003C : light.getLightOffRemindTime();
                    lum = light.getRemindLumRate();
                    hasSensitivity = light.isHasSensitivity();
                    sensitivity = light.getSensitivity();
                    autoEnable = light.isAutoEnable();
                    infraredEnable = light.isInfraredEnable();

                }
                // The three sameness flags stay false for a single light and are computed only in
                // group mode, where they compare member lights.
                boolean isAllAutoState = false;
                boolean isAllSensitivityState = false;
                boolean isAllInfraredState = false;
                if (this.isGroup) {
                    isAllAutoState = isAllAutoEnableSame();
                    isAllSensitivityState = isAllSensitivitySame();
                    isAllInfraredState = isAllInfraredEnableSame();
                }
                // Hands every current value to the sensor screen; this fragment does not read back
                // the result.
                SensorSettingsActivity.launch(activity, this.lampAddress, this.isGroup, delayTime, peopleOnDelayTime, lum, hasSensitivity, sensitivity, autoEnable, infraredEnable, isAllAutoState, isAllSensitivityState, isAllInfraredState);
                break;

            case R.id.btn_calibrate:
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                    return;
                }
                // Calibration needs a connected device; without one a login-failed toast is shown
                // and nothing is sent.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showToast(UiUtils.getString2(activity, R.string.login_failed));
                    return;
                }
                startAutoCalibration();
                break;
            case R.id.btn_motorset:
                MotorSettingActivity.start(activity, lampAddress, isGroup);
                break;
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Stores the host as BaseActivity; the cast fails if the fragment is attached to any other
        // activity type.
        this.activity = (BaseActivity) getActivity();
    }
}
