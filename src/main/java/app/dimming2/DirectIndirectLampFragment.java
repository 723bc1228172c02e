/*
 * Dimming screen for a lamp or a group whose output is split into two shares shown as power and
 * 100 − power, with controls for total brightness, colour temperature, the split and on/off.
 * refreshView copies values from the light or group model into the brightness, power and
 * temperature fields. User input changes those fields, refreshViews writes them back into the
 * model and the views, and applyValue sends the command to the light's mesh address or the group
 * address. For groups, the activity's selected type index decides whether group-wide values or one
 * member light's values are used. Split commands go through SendCommandTimer's third timer, which
 * onPause cancels.
 */
package app.dimming2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.SendCommand;
import com.melrotia.bluetooth.light.widget.SeekArc;
import com.melrotia.bluetooth.light.widget.VerticalColorSeekBar;

import java.util.List;

import status.LightStatus;
import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;

public class DirectIndirectLampFragment extends LightDimmingFragment implements SeekArc.OnSeekArcChangeListener {

    private VerticalColorSeekBar colorSeekBar;
    private TextView tv_dilSumBri, tv_dilBri_70, tv_dilBri_50, tv_dilBri_30,
                    tv_dilTemp,tv_dil_upBri,tv_dil_downBri,dil_temperature2700,
                               dil_temperature3000,dil_temperature3500, dil_temperature4000, dil_temperature5000;
    private ImageView iv_dil_front;
    private SeekArc dil_seekArc_bri, dil_temperature_seekArc;


    /**
     * power is the split percentage held by the vertical bar; powerBrightness and inversePower are
     * the two displayed shares, equal to power and 100 − power once refreshViews has run;
     * brightness and temperature are 0–100 values.
     */
    private int power,powerBrightness,inversePower,brightness,temperature;

    /**
     * Packs the address, group flag, sensor and calibrate flags and type index into the fragment's
     * arguments under fixed keys.
     */
    public static DirectIndirectLampFragment newInstance(int lightAddress, boolean isGroup, boolean showSensor, boolean showCalibrate, int typeIndex) {
        DirectIndirectLampFragment fragment = new DirectIndirectLampFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", lightAddress);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", showSensor);
        args.putBoolean("dimming_show_calibrate", showCalibrate);
        args.putInt("dimming_flag", typeIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_direct_indirect_lamp;
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        dil_seekArc_bri                     = rootView.findViewById(R.id.dil_seekArc_bri);
        dil_temperature_seekArc             = rootView.findViewById(R.id.dil_temperature_seekArc);
        iv_dil_front                        = rootView.findViewById(R.id.iv_dil_front);
        tv_dil_upBri                        = rootView.findViewById(R.id.tv_dil_upBri);
        tv_dil_downBri                      = rootView.findViewById(R.id.tv_dil_downBri);
        colorSeekBar                        = rootView.findViewById(R.id.dil_seekbar_brightness);
        tv_dilSumBri                        = rootView.findViewById(R.id.tv_dilSumBri);
        tv_dilBri_70                        = rootView.findViewById(R.id.tv_dilBri_70);
        tv_dilBri_50                        = rootView.findViewById(R.id.tv_dilBri_50);
        tv_dilBri_30                        = rootView.findViewById(R.id.tv_dilBri_30);
        tv_dilTemp                          = rootView.findViewById(R.id.tv_dilTemp);
        dil_temperature2700                 = rootView.findViewById(R.id.dil_temperature2700);
        dil_temperature3000                 = rootView.findViewById(R.id.dil_temperature3000);
        dil_temperature3500                 = rootView.findViewById(R.id.dil_temperature3500);
        dil_temperature4000                 = rootView.findViewById(R.id.dil_temperature4000);
        dil_temperature5000                 = rootView.findViewById(R.id.dil_temperature5000);

        colorSeekBar.setColors(
                UiUtils.getAppColor(R.color.white),
                UiUtils.getAppColor(R.color.white),
                UiUtils.getAppColor(R.color.light_grey),
                UiUtils.getAppColor(R.color.light_grey));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        iv_dil_front.setOnClickListener(this);
        tv_dilBri_70.setOnClickListener(this);
        tv_dilBri_50.setOnClickListener(this);
        tv_dilBri_30.setOnClickListener(this);
        dil_temperature2700.setOnClickListener(this);
        dil_temperature3000.setOnClickListener(this);
        dil_temperature3500.setOnClickListener(this);
        dil_temperature4000.setOnClickListener(this);
        dil_temperature5000.setOnClickListener(this);
        dil_seekArc_bri.setOnSeekArcChangeListener(this);
        dil_temperature_seekArc.setOnSeekArcChangeListener(this);
        // Both the live and the final callback round the bar value into power, refresh the model
        // and labels, and send the split with send set, so every move of the bar schedules a
        // command.
        colorSeekBar.setOnStateChangeListener(new VerticalColorSeekBar.OnColorChangeListener() {
            @Override
            public void onStateChanging(View startView, float value) {
                power = Math.round(value);
                refreshViews();
                applyValue(3,Math.round(value),true,true);
            }
            @Override
            public void onStateChanged(View startView, float value) {
                power = Math.round(value);
                refreshViews();
                applyValue(3,Math.round(value),true,true);
            }
        });
    }

    @Override
    public void refreshView() {
        if (isGroup) {
            if (group == null) {
                return;
            }
            // An all-brightness of -1 means unset; it falls back to 100 when every light is on,
            // otherwise 0.
            brightness = group.getAllBri() == -1 ? (group.isAllOn() ? 100 : 0) : group.getAllBri();
            power = group.getPowerValue();
            // With a non-zero type index, values come from the first group light for which
            // isUDFloorTempLight holds. If none matches, brightness and power keep the group
            // values and powerBrightness, inversePower and temperature keep their previous values.
            if (((LightDimmingActivity) activity).getSelectedTypeIndex() != 0) {
                List<Light> lights = group.getLights();
                for (int i = 0; i < lights.size(); i++) {
                    Light light = lights.get(i);
                    if (light.isUDFloorTempLight()) {
                        brightness = light.getBrightness();
                        power = light.getPowerValue();
                        // For example, brightness 80 and power 50 give 40 and an inverse of 60;
                        // refreshViews at the end then resets the shares to power and 100 − power.
                        powerBrightness = (brightness * power) / 100;
                        inversePower = brightness == 0 ? 0 : (100 - powerBrightness);//反向亮度，跟随亮度改变
                        temperature = light.getTemperature();
                        break;
                    }
                }
            } else {
                powerBrightness = group.getPowerValue();
                inversePower = brightness == 0 ? 0 : (100 - powerBrightness);//反向亮度，跟随亮度改变
                // A group temperature of -1 means unset and shows as 100.
                temperature = group.getAllTemp() != -1 ? group.getAllTemp() : 100;
            }
            group.setAllBri(brightness);
            group.setPowerValue(power);
        } else {
            if (light == null) {
                return;
            }
            brightness = light.getBrightness();
            power = light.getPowerValue();
            powerBrightness = (brightness * power) / 100;
            inversePower = brightness == 0 ? 0 : (100 - powerBrightness);//反向亮度，跟随亮度改变
            temperature = light.getTemperature();
        }

        tv_dilSumBri.setText(String.format(UiUtils.getAppString(R.string.percent_bri), brightness));
        dil_seekArc_bri.setProgress(brightness);

        tv_dil_upBri.setText(String.format(UiUtils.getAppString(R.string.percent_bri), powerBrightness));
        tv_dil_downBri.setText(String.format(UiUtils.getAppString(R.string.percent_bri), inversePower));
        colorSeekBar.setProgress(powerBrightness);

        tv_dilTemp.setText(String.format(UiUtils.getAppString(R.string.percent_bri), temperature));
        dil_temperature_seekArc.setProgress(temperature);
        refreshViews();
    }

    /**
     * Routes an arc change by view id. Only a user change is stored in the field and the model,
     * but applyValue runs for either source and sends only when sendCommand is set.
     */
    private void onArcValue(SeekArc seekArc, int progress, boolean fromUser, boolean sendCommand) {
        switch (seekArc.getId()) {
            case R.id.dil_seekArc_bri:
                if (fromUser) {
                    brightness = progress;
                    if (isGroup) {
                        group.setAllBri(progress);
                    } else {
                        light.setBrightness(progress);
                    }
                }
                applyValue(1, progress, fromUser, sendCommand);
                break;
            case R.id.dil_temperature_seekArc:
                if (fromUser) {
                    temperature = progress;
                    if (isGroup) {
                        group.setAllTemp(progress);
                    } else {
                        light.setTemperature(progress);
                    }
                }
                applyValue(2, progress, fromUser, sendCommand);
                break;
        }

    }

    /**
     * sendCommand is optional and defaults to false. label is 8 for a single light and for a group
     * with a non-zero type index, and 0 for a group at index 0. A missing group or light ends the
     * call with no effect, and nothing is sent unless fromUser.
     */
    private void applyValue(int flag, int progress, boolean fromUser, boolean... sendCommand) {
        boolean send = false;
        if (sendCommand != null && sendCommand.length != 0) {
            send = sendCommand[0];
        }
        int address;
        int label = 8;
        if (isGroup) {
            if (group == null) {
                return;
            }
            label = ((LightDimmingActivity) activity).getSelectedTypeIndex() == 0 ? 0 : 8;
            address = group.getGroupAddress();
        } else {
            if (light == null) {
                return;
            }
            address = light.getMeshAddress();
        }
        switch (flag) {
            case 1: // brightness
                // Group brightness only changes the model at type index 0, where on and selected
                // also follow progress > 0; the command is still sent for other indexes.
                if (isGroup) {
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        group.setAllBri(progress);
                        group.setAllOn(progress > 0);
                        group.setSelected(progress > 0);
                        if (fromUser) {
                            group.setPreAllBri(progress);
                        }
                    }
                    address = group.getGroupAddress();
                } else {
                    light.setBrightness(progress);
                    if (fromUser) {
                        light.setLastBrightness(progress);
                    }
                    // A single light's status follows brightness: 0 turns it OFF, anything else
                    // ON. lastBrightness is updated only for user changes, so the on/off toggle
                    // can restore it.
                    light.setStatus(progress > 0 ? LightStatus.ON : LightStatus.OFF);
                }
                if (fromUser) {
                    LightCommands.sendRawParams(address, progress, label, dimmingFlag, send);
                    refreshViews();
                }
                break;
            case 2: // temperature
                if (isGroup) {
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        group.setAllTemp(progress);
                    }
                } else {
                    light.setTemperature(progress);
                }
                if (fromUser) {
                    LightCommands.sendTwoValues(address, progress, dimmingFlag, label, send);
                    refreshViews();
                }
                break;
            case 3: // power split
                if (isGroup) {
                    group.setPowerValue(progress);
                } else {
                    light.setPowerValue(progress);
                }
                if (fromUser) {
                    // Progress is cast into one byte of a five-byte parameter block, and values
                    // 0–100 fit. The command is handed to schedule3 rather than sent directly.
                    byte[] params = new byte[5];
                    params[0] = (byte) 0x06;
                    params[1] = (byte) 0x03;
                    params[2] = (byte) progress;
                    params[3] = (byte) 5;
                    params[4] = (byte) 0;
                    SendCommandTimer.getInstance().schedule3(new SendCommand((byte) -30, address, params, send));
                }
                break;
        }
    }

    /**
     * Writes the fields back into the model and every control. The shares are recomputed from
     * power alone, so power 70 gives 70 and 30, replacing any share values set before the call. A
     * single light's status is also derived from brightness here.
     */
    private void refreshViews() {
        boolean isOn = brightness != 0;
        iv_dil_front.setSelected(brightness != 0);
        powerBrightness = power;
        inversePower = 100 - powerBrightness;
        if (isGroup) {
            group.setPowerValue(power);
            group.setAllOn(isOn);
        } else {
            light.setStatus(brightness > 0 ? LightStatus.ON : LightStatus.OFF);
            light.setBrightness(brightness);
            light.setPowerValue(power);
            light.setTemperature(temperature);
        }


        tv_dilSumBri.setText(String.format(UiUtils.getAppString(R.string.percent_bri), brightness));
        dil_seekArc_bri.setProgress(brightness);

        tv_dil_upBri.setText(String.format(UiUtils.getAppString(R.string.percent_bri), powerBrightness));
        tv_dil_downBri.setText(String.format(UiUtils.getAppString(R.string.percent_bri), inversePower));
        colorSeekBar.setProgress(power);

        tv_dilTemp.setText(String.format(UiUtils.getAppString(R.string.percent_bri), temperature));
        dil_temperature_seekArc.setProgress(temperature);
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        // Progress updates pass sendCommand false; onStartTrackingTouch sends the arc's current
        // value with sendCommand true.
        onArcValue(seekArc, progress, fromUser, false);
    }



    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
        onArcValue(seekArc, seekArc.getProgress(), true, true);
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {}

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Each temperature preset writes a fixed 0–100 value and sends it; applyValue
            // refreshes the views because fromUser is true.
            case R.id.dil_temperature2700:
                temperature = 0 ;
                applyValue(2,temperature,true,true);
                break;
            case R.id.dil_temperature3000:
                temperature = 14;
                applyValue(2,temperature,true,true);
                break;
            case R.id.dil_temperature3500:
                temperature = 37;
                applyValue(2,temperature,true,true);
                break;
            case R.id.dil_temperature4000:
                temperature = 65;
                applyValue(2,temperature,true,true);
                break;
            case R.id.dil_temperature5000:
                temperature = 100;
                applyValue(2,temperature,true,true);
                break;
            // Power presets refresh the views first because the split case in applyValue does not
            // refresh them.
            case R.id.tv_dilBri_70:
                power = 70;
                refreshViews();
                applyValue(3,power,true,true);
                break;
            case R.id.tv_dilBri_50:
                power = 50;
                refreshViews();
                applyValue(3,power,true,true);
                break;
            case R.id.tv_dilBri_30:
                power = 30;
                refreshViews();
                applyValue(3,power,true,true);
                break;
            case R.id.iv_dil_front:

                boolean isOn;
                int address;
                int flag = 8;
                // On/off is read from the model. A group at type index 0 uses allOn and flag 0,
                // while other indexes use monoOn and flag 8. A single light counts as on when its
                // brightness is above 0 and saves that value as lastBrightness first. An offline
                // light only shows a toast.
                if (isGroup) {
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        isOn = group.isAllOn();
                        group.setAllOn(!isOn);
                        group.setSelected(!isOn);
                        flag = 0;
                    } else {
                        isOn = group.isMonoOn();
                        group.setMonoOn(!isOn);
                    }
                    address = group.getGroupAddress();
                    if (isOn) {
                        group.setAllBri(group.getAllBri());
                    }
                } else {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    address = light.getMeshAddress();
                    // This local brightness shadows the field; the field is set further down.
                    int brightness = light.getBrightness();
                    if (brightness > 0) {
                        light.setLastBrightness(brightness);
                        isOn = true;
                    } else {
                        isOn = false;
                    }
                }

                // Turning off zeroes brightness. Turning on restores the group's all-brightness or
                // the light's last brightness, falling back to 100 when that is 0. refreshViews
                // then stores the new brightness in the model and recomputes the shares from
                // power.
                if (isOn) {
                    brightness = 0; powerBrightness=0; inversePower=0;
                    LightCommands.sendPowerMode(address, flag, dimmingFlag, null);
                } else {
                    if (isGroup) {
                        brightness = group.getAllBri() > 0 ? group.getAllBri() : 100;
                    } else {
                        brightness =  light.getLastBrightness() > 0 ? light.getLastBrightness() : 100;
                    }
                    LightCommands.sendPowerModeAlt(address, flag, dimmingFlag, null);
                }

                refreshViews();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels SendCommandTimer's third timer, the one that split commands are scheduled on.
        SendCommandTimer.getInstance().cancelTimer3();
    }
}
