package dimming;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.widget.CircleView;
import com.melrotia.bluetooth.light.widget.HorizontalStratifySeekBar;
import com.melrotia.bluetooth.light.widget.SeekArc;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import app.dimming2.LightDimmingFragment;
import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;
import status.LightStatus;

/**
 * Dimming screen for colour-temperature lamps and groups (dimming type "2"): a power switch, a
 * brightness bar and a temperature arc (0 warm .. 100 cool). A group uses its "all" values at type
 * index 0 and its temperature values otherwise, and then sends with command type 2; single lamps
 * and the "all" values send with 0. Commands go out only after onResume.
 */
public class TemperatureFragment extends LightDimmingFragment implements SeekArc.OnSeekArcChangeListener {

    private ImageView switchImage;
    private CircleView colorCircle;
    private TextView briText;
    private TextView satText;
    private SeekArc seekArc;
    private HorizontalStratifySeekBar brightnessSeekBar;
    /** Brightness as a 0..1 fraction, used to shade the preview colour. */
    private float currentBrightness = 1.0f;
    private boolean resumed = false;

    public static TemperatureFragment newInstance(int lampAddress, boolean isGroup, boolean showSensor, boolean showCalibrate, int dimmingFlag) {
        TemperatureFragment fragment = new TemperatureFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", lampAddress);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", showSensor);
        args.putBoolean("dimming_show_calibrate", showCalibrate);
        args.putInt("dimming_flag", dimmingFlag);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isAllChannel() {
        return ((LightDimmingActivity) activity).getSelectedTypeIndex() == 0;
    }

    private int storedTemperature() {
        if (isGroup) {
            return isAllChannel() ? group.getAllTemp() : group.getTempTemp();
        }
        return light.getTemperature();
    }

    /** Shows the table colour of a temperature, shaded by the current brightness. */
    private void showColor(int temperature) {
        int color = Color.parseColor(ColorComparisonTable.getColor((temperature + 1) + ""));
        int shaded = UiUtils.adjustColorBrightness(color, currentBrightness);
        colorCircle.setCircleColor(shaded);
        if (!isGroup) {
            light.setColor(shaded);
        }
    }

    /** Stores and sends a temperature (0..100). */
    private void applyTemperature(int value, boolean isModify) {
        showColor(value);
        int address;
        if (isGroup) {
            if (isAllChannel()) {
                group.setAllTemp(value);
            } else {
                group.setTempTemp(value);
            }
            address = group.getGroupAddress();
        } else {
            light.setTemperature(value);
            address = light.getMeshAddress();
        }
        if (resumed) {
            LightCommands.sendOneValue(address, value, dimmingFlag, isModify);
        }
    }

    /** Stores a brightness (0..100); a user change also switches the target and is sent. */
    private void applyBrightness(int value, boolean fromUser, boolean isModify) {
        if (isGroup) {
            if (isAllChannel()) {
                group.setAllBri(value);
                if (fromUser) {
                    group.setPreAllBri(value);
                }
            } else {
                group.setTempBri(value);
                if (fromUser) {
                    group.setPreTempBri(value);
                }
            }
        } else {
            light.setBrightness(value);
            if (fromUser) {
                light.setLastBrightness(value);
            }
        }
        currentBrightness = value / 100.f;
        showColor(storedTemperature());
        if (resumed && fromUser) {
            switchImage.setSelected(value > 0);
            int address;
            int commandType = 0;
            if (isGroup) {
                if (isAllChannel()) {
                    group.setAllOn(value > 0);
                    group.setSelected(value > 0);
                } else {
                    group.setTempOn(value > 0);
                    commandType = 2;
                }
                address = group.getGroupAddress();
            } else {
                light.setStatus(value > 0 ? LightStatus.ON : LightStatus.OFF);
                address = light.getMeshAddress();
            }
            LightCommands.sendRawParams(address, value, commandType, dimmingFlag, isModify);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_temperature;
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);
        colorCircle = v.findViewById(R.id.light_selected_color);
        switchImage = v.findViewById(R.id.iv_light_switch);
        seekArc = v.findViewById(R.id.seekArc);
        brightnessSeekBar = v.findViewById(R.id.lamp_seekbar_brightness);
        brightnessSeekBar.setGradientColors(new int[]{Color.BLACK, Color.WHITE}, new float[]{0.f, 1.f});
        briText = v.findViewById(R.id.temperature_light_bri);
        satText = v.findViewById(R.id.temperature_light_sat);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        switchImage.setOnClickListener(this);
        seekArc.setOnSeekArcChangeListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(new StratifySeekBar.OnStratifySeekBarChangeListener() {
            @Override
            public void onProgressChanged(StratifySeekBar seekBar, int progress, boolean fromUser) {
                briText.setText(String.format("%d%%", progress));
                applyBrightness(progress, fromUser, false);
            }

            @Override
            public void onStartTrackingTouch(StratifySeekBar seekBar, int progress) {
            }

            @Override
            public void onStopTrackingTouch(StratifySeekBar seekBar, int progress) {
                applyBrightness(seekBar.getProgress(), true, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void refreshView() {
        boolean isOn;
        int bri;
        int temp;
        if (isGroup) {
            if (group == null) {
                return;
            }
            // -1 means not known yet: brightness follows the on state, temperature starts cool.
            if (isAllChannel()) {
                isOn = group.isAllOn();
                bri = group.getAllBri() == -1 ? (isOn ? 100 : 0) : group.getAllBri();
                temp = group.getAllTemp() == -1 ? 100 : group.getAllTemp();
                group.setAllBri(bri);
                group.setAllTemp(temp);
            } else {
                isOn = group.isTempOn();
                bri = group.getTempBri() == -1 ? (isOn ? 100 : 0) : group.getTempBri();
                temp = group.getTempTemp() == -1 ? 100 : group.getTempTemp();
                group.setTempBri(bri);
                group.setTempTemp(temp);
            }
        } else {
            if (light == null) {
                return;
            }
            isOn = light.getStatus() == LightStatus.ON;
            bri = light.getBrightness();
            temp = light.getTemperature();
        }
        currentBrightness = bri / 100.f;
        switchImage.setSelected(isOn);
        seekArc.setProgress(temp);
        brightnessSeekBar.setProgress(bri);
        briText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), bri));
        satText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), temp));
        showColor(temp);
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        satText.setText(String.format("%d%%", progress));
        applyTemperature(progress, false);
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        applyTemperature(seekArc.getProgress(), true);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() != R.id.iv_light_switch) {
            return;
        }
        boolean isOn;
        int address;
        int type = isAllChannel() ? 0 : 2;
        if (isGroup) {
            address = group.getGroupAddress();
            if (isAllChannel()) {
                isOn = group.isAllOn();
                group.setAllOn(!isOn);
                group.setSelected(!isOn);
                if (isOn) {
                    group.setPreAllBri(group.getAllBri());
                }
            } else {
                isOn = group.isTempOn();
                group.setTempOn(!isOn);
                if (isOn) {
                    group.setPreTempBri(group.getTempBri());
                }
            }
        } else {
            if (light.getStatus() == LightStatus.OFFLINE) {
                showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                return;
            }
            address = light.getMeshAddress();
            isOn = light.getStatus() == LightStatus.ON;
            if (isOn) {
                light.setLastBrightness(light.getBrightness());
            }
            light.setStatus(isOn ? LightStatus.OFF : LightStatus.ON);
        }
        switchImage.setSelected(!isOn);
        if (isOn) {
            brightnessSeekBar.setProgress(0);
            LightCommands.sendPowerMode(address, type, dimmingFlag);
        } else {
            int restore;
            if (isGroup) {
                int p = isAllChannel() ? group.getPreAllBri() : group.getPreTempBri();
                restore = p > 0 ? p : 100;
            } else {
                restore = light.getLastBrightness();
            }
            brightnessSeekBar.setProgress(restore);
            LightCommands.sendPowerModeAlt(address, type, dimmingFlag);
        }
    }
}
