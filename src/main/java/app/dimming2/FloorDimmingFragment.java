/*
 * Provides the two-channel dimming screen for a floor lamp, driving a single light or a group,
 * with separate brightness for the upper and lower halves plus a colour temperature. refreshView
 * reads the model into the fields upBrightness, downBrightness and temperature. The arcs, icons,
 * power switch and temperature bar change those fields and send commands through LightCommands.
 * applyState then writes the fields back into the light or group and redraws the controls. For
 * groups, getSelectedTypeIndex() on the LightDimmingActivity chooses which set of group fields is
 * used: the "All" ones when it is 0, the "Floor" ones otherwise.
 */
package app.dimming2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.widget.HorizontalStratifySeekBar;
import com.melrotia.bluetooth.light.widget.SeekArc;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import status.LightStatus;
import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;

/**
 * 说明 : 大立灯，双路调光调节的Fragment
 */
public class FloorDimmingFragment extends LightDimmingFragment implements SeekArc.OnSeekArcChangeListener, CompoundButton.OnCheckedChangeListener {
    private SeekArc topArc;//控制实体灯上半部分的亮度
    private SeekArc bottomArc;//控制实体灯下半部分的亮度
    private ImageView topIcon;
    private ImageView bottomIcon;

    private ToggleButton powerSwitch;//控制整个实体灯开启或者关闭
    private TextView topBrightnessText;//控制实体灯上半部分亮度的百分比
    private TextView bottomBrightnessText;//控制实体灯下半部分亮度的百分比
    private HorizontalStratifySeekBar tempSeekBar;//调解色温的滑块
    private TextView tempText;//显示色温的文字

    /**
     * These two fields are the working copy of the two halves shown on the arcs. applyState treats
     * the lamp as on when either of them is non-zero.
     */
    private int upBrightness;//上半部分的亮度值
    private int downBrightness;//下半部分的亮度值
    private int temperature;//色温值，以百分比表示，注意不是开尔文值。

    /**
     * Packs the parameters into the fragment's argument Bundle. MonoLampFragment.newInstance uses
     * the same five keys.
     */
    public static FloorDimmingFragment newInstance(int lampAddress, boolean isGroup, boolean showSeekSensor, boolean isShowCalibrate, int flag) {
        FloorDimmingFragment fragment = new FloorDimmingFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", lampAddress);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", showSeekSensor);
        args.putBoolean("dimming_show_calibrate", isShowCalibrate);
        args.putInt("dimming_flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 发送调节亮度值的命令
     */
    private void applySeekArcChange(SeekArc whichArc, int progress, boolean isClearState, boolean isForce) {
        // isTop stays false for the bottom arc or any other id, so the command below then targets
        // the lower half.
        boolean isTop = false;
        switch (whichArc.getId()) {
            case R.id.seekArc_top:
                isTop = true;
                // Storing the value as the "pre" brightness lets the power switch and the icons
                // restore it after the lamp is switched off.
                if (isClearState) {
                    upBrightness = progress;
                    if (isGroup) {
                        if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                            group.setPreAllUpBri(upBrightness);
                        } else {
                            group.setPreFloorUpBri(upBrightness);
                        }
                    } else {
                        light.setPreUpBri(upBrightness);
                    }
                }
                break;
            case R.id.seekArc_bottom:
                if (isClearState) {
                    downBrightness = progress;
                    if (isGroup) {
                        if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                            group.setPreAllDownBri(downBrightness);
                        } else {
                            group.setPreFloorDownBri(downBrightness);
                        }
                    } else {
                        light.setPreDownBri(downBrightness);
                    }
                }
                break;
        }
        // The address is computed on every call, but it is only used when isClearState is true.
        int lampAddress = isGroup ? group.getGroupAddress() : light.getMeshAddress();
        // Without isClearState nothing is stored or sent, so intermediate arc moves only change
        // the widget itself. A single command carries the progress for one half, selected by the
        // isTop and !isTop pair.
        if (isClearState) {
            LightCommands.sendCustomCommand(lampAddress, 1, isTop, progress, !isTop, progress, dimmingFlag, isForce);
            applyState();
        }
    }

    /**
     * 设置色温
     */
    private void applyTemperature(int temperature, boolean send, boolean... isForce) {
        // The varargs flag is optional: its first element is used when one is given, and false
        // otherwise.
        boolean real = (isForce != null && isForce.length != 0) ? isForce[0] : false;
        int lampAddress = 0;
        if (isGroup) {
            if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                // The percentage is stored with the same byte in both halves, e.g. 40 becomes 40 |
                // (40 << 8) = 10280. refreshView reads it back as 10280 >> 8 = 40.
                group.setAllFloorTemp((temperature & 0xff) | ((temperature & 0xff) << 8));
            } else {
                group.setFloorTemp((temperature & 0xff) | ((temperature & 0xff) << 8));
            }
            lampAddress = group.getGroupAddress();
        } else {
            light.setTemperature((temperature & 0xff) | ((temperature & 0xff) << 8));
            lampAddress = light.getMeshAddress();
        }
        // The model is always updated, but a command is sent only when send is true.
        if (send) {
            LightCommands.sendCustomCommand(lampAddress, 2, true, temperature, true, temperature, dimmingFlag, real);
        }

    }

    /**
     * 应用状态
     */
    private void applyState() {
        // Either half being non-zero counts as on. For example, up 0 and down 30 gives on.
        boolean isOn = upBrightness != 0 || downBrightness != 0;

        topIcon.setSelected(upBrightness != 0);
        bottomIcon.setSelected(downBrightness != 0);

        //设置控制组件的状态
        powerSwitch.setOnCheckedChangeListener(null);
        powerSwitch.setChecked(isOn);

        if (isGroup) {
            if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                group.setAllUpBri(upBrightness);
                group.setAllDownBri(downBrightness);
                group.setAllOn(isOn);
                // In the group case the temperature field is refreshed from the group, so the
                // value written by applyTemperature is read back here.
                temperature = group.getAllFloorTemp();
            } else {
                group.setFloorUpBri(upBrightness);
                group.setFloorDownBri(downBrightness);
                temperature = group.getFloorTemp();
                group.setFloorOn(isOn);
            }
        } else {
            //设置数据中心中灯的状态
            if (upBrightness <= 0 && downBrightness <= 0) {
                light.setStatus(LightStatus.OFF);
            } else {
                light.setStatus(LightStatus.ON);
            }
            // Both halves are packed into one int with the upper half in the high byte. For
            // example, up 60 and down 30 gives 15360 | 30 = 15390, and extractBrightness splits
            // that back into 60 and 30.
            light.setBrightness((upBrightness << 8) | downBrightness);
        }
        powerSwitch.setOnCheckedChangeListener(this);

        topBrightnessText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), Integer.valueOf(upBrightness)));
        bottomBrightnessText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), Integer.valueOf(downBrightness)));

        // Setting the arcs last keeps them in line with the fields after power or icon changes.
        topArc.setProgress(upBrightness);
        bottomArc.setProgress(downBrightness);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the shared timer on pause, so it does not keep running while the fragment is in
        // the background.
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Both icons route to this fragment's onClick. That method calls super.onClick before
        // handling its own two ids.
        bottomIcon.setOnClickListener(this);
        topIcon.setOnClickListener(this);
        topArc.setOnSeekArcChangeListener(this);
        bottomArc.setOnSeekArcChangeListener(this);
        //设置色温
        tempSeekBar.setOnSeekBarChangeListener(new StratifySeekBar.OnStratifySeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StratifySeekBar seekBar, int progress) {
                ;
            }

            @Override
            public void onStopTrackingTouch(StratifySeekBar seekBar, int progress) {
                // Releasing the bar sends the final value with the force flag set.
                applyTemperature(progress, true, true);
            }

            @Override
            public void onProgressChanged(StratifySeekBar seekBar, int progress,
                                          boolean fromUser) {
                // A change that does not come from the user (fromUser false) still updates the
                // field, the label and the model, but sends no command.
                temperature = progress;
                tempText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), Integer.valueOf(progress)));
                applyTemperature(progress, fromUser, false);
            }
        });


    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        topArc = (SeekArc) contentView.findViewById(R.id.seekArc_top);
        bottomArc = (SeekArc) contentView.findViewById(R.id.seekArc_bottom);
        topIcon = (ImageView) contentView.findViewById(R.id.light_type_iv_front_top);
        bottomIcon = (ImageView) contentView.findViewById(R.id.light_type_iv_front_bottom);

        powerSwitch = (ToggleButton) contentView.findViewById(R.id.floor_light_switch);
        topBrightnessText = (TextView) contentView.findViewById(R.id.tv_up_brightness);
        bottomBrightnessText = (TextView) contentView.findViewById(R.id.tv_down_brightness);
        tempSeekBar = (HorizontalStratifySeekBar) contentView.findViewById(R.id.lamp_seekbar_temp);
        tempText = (TextView) contentView.findViewById(R.id.temperature_light_temp);

    }

    @Override
    public void refreshView() {
        // Four gradient colours are placed at the stops given in colorPoints, which run from 0.0
        // to 1.0 along the bar.
        int[] ints = new int[]{Color.parseColor("#ff3300"),
                Color.parseColor("#ff962b"),
                Color.parseColor("#fff0e9"),
                Color.parseColor("#d0dbff")};
        float[] colorPoints = new float[]{0.0f, 0.2f, 0.45f, 1.0f};
        tempSeekBar.setGradientColors(ints, colorPoints);


        // Every branch that goes on past the null checks assigns temperature before it is read.
        int temperature = 0x64;
        if (isGroup) {
            // Without a group or light there is nothing to show, so the controls keep their
            // previous state.
            if (group == null) {
                return;
            }

            if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                // A value of -1 means no brightness is stored. It falls back to 100 if that half's
                // on flag is set, and 0 if not. The result is written back, so later reads get a
                // concrete value.
                upBrightness = group.getAllUpBri() == -1 ? (group.isAllUpOn() ? 100 : 0) : group.getAllUpBri();
                downBrightness = group.getAllDownBri() == -1 ? (group.isAllDownOn() ? 100 : 0) : group.getAllDownBri();
                // The default temperature is 100 packed into both bytes, which displays as 100.
                temperature = group.getAllFloorTemp() == -1 ? (100 | (100 << 8)) : group.getAllFloorTemp();

                group.setAllUpBri(upBrightness);
                group.setAllDownBri(downBrightness);
                group.setAllFloorTemp(temperature);
            } else {
                upBrightness = group.getFloorUpBri() == -1 ? (group.isFloorUpOn() ? 100 : 0) : group.getFloorUpBri();
                downBrightness = group.getFloorDownBri() == -1 ? (group.isFloorDownOn() ? 100 : 0) : group.getFloorDownBri();
                temperature = group.getFloorTemp() == -1 ? (100 | (100 << 8)) : group.getFloorTemp();

                group.setFloorUpBri(upBrightness);
                group.setFloorDownBri(downBrightness);
                group.setFloorTemp(temperature);
            }
        } else {
            if (light == null) {
                return;
            }

            // Flag 1 takes the high byte, the upper half, and flag 0 takes the low byte, the lower
            // half.
            upBrightness = extractBrightness(1, light.getBrightness());   //上组灯光的亮度
            downBrightness = extractBrightness(0, light.getBrightness()); //下组灯光的亮度

            temperature = light.getTemperature();
        }
        //设置色温
        int finalTemperature = temperature >> 8;
        tempSeekBar.setProgress(finalTemperature);
        tempText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), Integer.valueOf(finalTemperature)));

        // applyState also pushes the freshly read brightness back into the model and onto the
        // arcs.
        applyState();
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // A release always sends, and it uses the force flag. Progress callbacks send without
        // force, and only when the widget reports isClearState.
        applySeekArcChange(seekArc, seekArc.getProgress(), true, true);
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
        ;
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean isClearState) {
        applySeekArcChange(seekArc, progress, isClearState, false);
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_floor_temp;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int lampAddress = 0;
        // which is 0 for a group with type index 0. Otherwise, including for every single light,
        // it is 11.
        int which = 11;
        if (isGroup) {
            which = ((LightDimmingActivity) activity).getSelectedTypeIndex() == 0 ? 0 : 11;
            lampAddress = group.getGroupAddress();
        } else {
            lampAddress = light.getMeshAddress();
        }
        // Switching on restores the saved "pre" brightness of each half, and a negative saved
        // value restores 100.
        if (isChecked) {//打开灯光
            if (isGroup) {
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    upBrightness = group.getPreAllUpBri() < 0 ? 100 : group.getPreAllUpBri();
                    downBrightness = group.getPreAllDownBri() < 0 ? 100 : group.getPreAllDownBri();
                } else {
                    upBrightness = group.getPreFloorUpBri() < 0 ? 100 : group.getPreFloorUpBri();
                    downBrightness = group.getPreFloorDownBri() < 0 ? 100 : group.getPreFloorDownBri();
                }
            } else {
                upBrightness = light.getPreUpBri() < 0 ? 100 : light.getPreUpBri();
                downBrightness = light.getPreDownBri() < 0 ? 100 : light.getPreDownBri();
            }
            LightCommands.sendPowerModeAlt(lampAddress, which, dimmingFlag);
        } else {//关闭灯光
            // Before zeroing, the current brightness of each half is saved, so the next switch-on
            // can restore it.
            if (isGroup) {
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    group.setPreAllUpBri(upBrightness);
                    group.setPreAllDownBri(downBrightness);
                } else {
                    group.setPreFloorUpBri(upBrightness);
                    group.setPreFloorDownBri(downBrightness);
                }
            } else {
                light.setPreUpBri(upBrightness);
                light.setPreDownBri(downBrightness);
            }
            upBrightness = 0;
            downBrightness = 0;

            LightCommands.sendPowerMode(lampAddress, which, dimmingFlag);
        }
        // applyState detaches this listener while it updates the switch, so this call does not
        // re-enter onCheckedChanged.
        applyState();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int lampAddress = 0;
        boolean on = false;
        int which = 11;
        // Each icon toggles only its own half. It sends power with false for the bottom half and
        // true for the top half, and restores a saved value when switching on.
        switch (view.getId()) {
            case R.id.light_type_iv_front_bottom:
                int downValue = 100;
                if (isGroup) {
                    lampAddress = group.getGroupAddress();
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        // For groups, the current state comes from the stored on flag, not from
                        // the brightness. The flag is flipped at once, and the brightness is saved
                        // as "pre" only when switching off.
                        on = group.isAllDownOn();
                        group.setAllDownOn(!on);
                        if (on) {
                            group.setPreAllDownBri(group.getAllDownBri());
                        }
                    } else {
                        on = group.isFloorDownOn();
                        group.setFloorDownOn(!on);
                        if (on) {
                            group.setPreFloorDownBri(group.getFloorDownBri());
                        }
                    }
                } else {
                    // An offline single light is not toggled. The user gets a toast, and no state
                    // changes.
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    lampAddress = light.getMeshAddress();
                    // For a single light, the state comes from the stored brightness. A non-zero
                    // lower byte counts as on and is saved for later restore.
                    int value = extractBrightness(0, light.getBrightness());
                    if (value > 0) {
                        on = true;
                        light.setPreDownBri(value);
                    } else {
                        on = false;
                    }
                }

                // The selected type index is read here for single lights as well, so the activity
                // must be a LightDimmingActivity in both modes.
                which = ((LightDimmingActivity) activity).getSelectedTypeIndex() == 0 ? 0 : 11;
                if (on) {
                    downBrightness = 0;
                    LightCommands.sendPowerMode(lampAddress, which, dimmingFlag, false);
                } else {
                    if (isGroup) {
                        if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                            // Groups need a saved value above zero. A saved 0 therefore restores
                            // 100 here, while for a single light a saved 0 restores 0.
                            downValue = group.getPreAllDownBri() > 0 ? group.getPreAllDownBri() : 100;
                        } else {
                            downValue = group.getPreFloorDownBri() > 0 ? group.getPreFloorDownBri() : 100;
                        }
                    } else {
                        // For a single light a negative saved value falls back to 100, as on the
                        // power switch.
                        downValue = light.getPreDownBri() < 0 ? 100 : light.getPreDownBri();
                    }

                    downBrightness = downValue;
                    LightCommands.sendPowerModeAlt(lampAddress, which, dimmingFlag, false);
                }
                // applyState recomputes the switch state. Turning one half off leaves the switch
                // on if the other half is still above zero.
                applyState();

                break;
            case R.id.light_type_iv_front_top:
                int topValue = 100;
                if (isGroup) {
                    lampAddress = group.getGroupAddress();
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        on = group.isAllUpOn();
                        group.setAllUpOn(!on);
                        if (on) {
                            group.setPreAllUpBri(group.getAllUpBri());
                        }
                    } else {
                        on = group.isFloorUpOn();
                        group.setFloorUpOn(!on);
                        if (on) {
                            group.setPreFloorUpBri(group.getFloorUpBri());
                        }
                    }
                } else {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    lampAddress = light.getMeshAddress();
                    // As for the bottom icon, but it reads the high byte, so a stored 15390 gives
                    // 60 and marks the upper half as on.
                    int value = extractBrightness(1, light.getBrightness());
                    if (value > 0) {
                        light.setPreUpBri(value);
                        on = true;
                    } else {
                        on = false;
                    }
                }

                which = ((LightDimmingActivity) activity).getSelectedTypeIndex() == 0 ? 0 : 11;
                if (on) {
                    upBrightness = 0;
                    LightCommands.sendPowerMode(lampAddress, which, dimmingFlag, true);
                } else {
                    if (isGroup) {
                        if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                            topValue = group.getPreAllUpBri() > 0 ? group.getPreAllUpBri() : 100;
                        } else {
                            topValue = group.getPreFloorUpBri() > 0 ? group.getPreFloorUpBri() : 100;
                        }
                    } else {
                        // A saved 0 for a single light is kept as 0, while a negative value
                        // becomes 100.
                        topValue = light.getPreUpBri() < 0 ? 100 : light.getPreUpBri();
                    }

                    upBrightness = topValue;
                    LightCommands.sendPowerModeAlt(lampAddress, which, dimmingFlag, true);
                }
                applyState();
                break;
        }

    }

    /**
     * flag 0 returns the low byte. Any other flag shifts right by 8 without masking, so bits above
     * the second byte stay in the result.
     */
    private int extractBrightness(int flag, int value) {
        if (flag == 0) {
            return value & 0xff;
        } else {
            return value >> 8;
        }
    }

}
