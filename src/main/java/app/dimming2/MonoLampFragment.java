/*
 * Provides a single on/off control for a lamp without dimming, for either a single light or a
 * group. refreshView shows the current state as a white or black circle and a selected or
 * unselected icon. onClick flips that state in the model, sends the matching power command and
 * redraws both views. For groups, the activity's selected type index chooses between the "All"
 * flag and the "Mono" flag.
 */
package app.dimming2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.widget.CircleView;

import status.LightStatus;
import app.util.LightCommands;
import app.util.UiUtils;

/**
 * 说明 :单独控制某个单Light的Fragment
 */
public class MonoLampFragment extends LightDimmingFragment {
    private CircleView colorCircle;
    private ImageView typeIcon;//设备类型的icon

    /**
     * Uses the same argument keys as FloorDimmingFragment.newInstance.
     */
    public static MonoLampFragment newInstance(int lampAddress, boolean isGroup, boolean showSeekSensor, boolean isShowCalibrate, int flag) {
        MonoLampFragment fragment = new MonoLampFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", lampAddress);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", showSeekSensor);
        args.putBoolean("dimming_show_calibrate", isShowCalibrate);
        args.putInt("dimming_flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Only the type icon is registered here, so onClick acts only on that id after calling
        // super.onClick.
        typeIcon.setOnClickListener(this);
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        colorCircle = contentView.findViewById(R.id.light_selected_color);
        typeIcon = contentView.findViewById(R.id.light_type_iv_front);

    }

    @Override
    public void refreshView() {
        boolean on = false;
        if (isGroup) {
            if (group == null) {
                return;
            }
            if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                // With type index 0 the "All" on flag is shown, otherwise the "Mono" flag. A
                // single light counts as on only when its status is ON.
                on = group.isAllOn();
            } else {
                on = group.isMonoOn();
            }
        } else {
            if (light == null) {
                return;
            }
            on = light.getStatus() == LightStatus.ON;
        }
        if (on) {
            colorCircle.setCircleColor(UiUtils.getColor2(activity, R.color.white));
        } else {
            colorCircle.setCircleColor(UiUtils.getColor2(activity, R.color.black));
        }
        typeIcon.setSelected(on);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        boolean on = false;
        int lampAddress = 0;
        if (view.getId() == R.id.light_type_iv_front) {
            // which stays 5 except for a group with type index 0, where it becomes 0.
            int which = 5;
            if (isGroup) {
                lampAddress = group.getGroupAddress();
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    on = group.isAllOn();
                    group.setAllOn(!on);
                    group.setSelected(!on);
                    which = 0;
                } else {
                    on = group.isMonoOn();
                    group.setMonoOn(!on);
                }
            } else {
                if (light.getStatus() == LightStatus.OFFLINE) {
                    showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                    return;
                }
                lampAddress = light.getMeshAddress();
                // on holds the state before the click, so the branches below send the opposite
                // command. If the light's status is neither OFF nor ON, on stays false and the
                // lamp is switched on.
                if (light.getStatus() == LightStatus.OFF) {
                    int colorValue = UiUtils.getColor2(activity, R.color.white);
                    light.setColor(colorValue);
                    light.setStatus(LightStatus.ON);
                    on = false;
                } else if (light.getStatus() == LightStatus.ON) {
                    int colorValue = UiUtils.getColor2(activity, R.color.black);
                    light.setColor(colorValue);
                    light.setStatus(LightStatus.OFF);
                    on = true;
                }
            }

            int colorValue;
            // A lamp that was on gets the power-off command and a black circle. Otherwise it gets
            // the alternate command and a white circle. The icon is selected when the lamp is now
            // on.
            if (on) {
                LightCommands.sendPowerMode(lampAddress, which, dimmingFlag);
                colorValue = UiUtils.getColor2(activity, R.color.black);
            } else {
                LightCommands.sendPowerModeAlt(lampAddress, which, dimmingFlag);
                colorValue = UiUtils.getColor2(activity, R.color.white);
            }
            typeIcon.setSelected(!on);
            colorCircle.setCircleColor(colorValue);
        }

    }

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_mono;
    }
}
