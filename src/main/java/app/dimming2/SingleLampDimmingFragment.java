/*
 * Shows one brightness dial and a power icon for either a single lamp or a group, keeping the
 * `light` or `group` model, the preview circle and the percentage text in step. Dial changes go
 * through `applyBrightness`, which writes the model and, once the fragment has resumed and the
 * change came from the user, passes mesh address, value and a type code to
 * `LightCommands.sendRawParams`. `refreshView` copies the model back into the widgets, and the
 * power icon toggles on/off through `LightCommands.sendPowerMode` or `sendPowerModeAlt` while
 * restoring a remembered brightness. For groups, the activity's selected type index picks which
 * set of group fields is used: index 0 uses the "All" fields, any other index the "Single" fields.
 */
package app.dimming2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.widget.CircleView;
import com.melrotia.bluetooth.light.widget.SeekArc;

import status.LightStatus;
import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;

public class SingleLampDimmingFragment extends LightDimmingFragment
        implements SeekArc.OnSeekArcChangeListener {

    private ImageView typeImage;
    private CircleView colorCircle;
    private TextView briText;
    private SeekArc seekArc;
    /**
     * Set true in `onResume` and never reset here, so dial changes made before the first resume
     * update the model and views but send no command.
     */
    private boolean resumed = false;

    /**
     * The arguments go into the fragment's Bundle, which Android keeps when it recreates the
     * fragment, under the same keys the other dimming fragment uses.
     */
    public static SingleLampDimmingFragment newInstance(int lampaddress, boolean isGroup, boolean isSensorExist, boolean isCalibrateExist, int dimmingFlag) {
        SingleLampDimmingFragment fragment = new SingleLampDimmingFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", lampaddress);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", isSensorExist);
        args.putBoolean("dimming_show_calibrate", isCalibrateExist);
        args.putInt("dimming_flag", dimmingFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The third timer of the shared `SendCommandTimer` is cancelled on every pause.
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_single;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        typeImage.setOnClickListener(this);
        seekArc.setOnSeekArcChangeListener(this);
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);
        colorCircle = (CircleView) v.findViewById(R.id.light_selected_color);
        typeImage = (ImageView) v.findViewById(R.id.light_type_iv_front);
        seekArc = (SeekArc) v.findViewById(R.id.seekArc);
        briText = (TextView) v.findViewById(R.id.single_light_bri);
    }

    /**
     * The value is a 0-100 percent that also sets the gray preview color; `fromUser` decides both
     * whether the value is remembered for the power icon and whether a command is sent. Example: a
     * lamp at 40 from the user gets color gray-40, brightness 40, last brightness 40, status ON,
     * then `sendRawParams(mesh, 40, type, dimmingFlag, isDelay)`.
     */
    private void applyBrightness(int value, boolean fromUser, boolean... fromSystem) {
        int displayedColor = UiUtils.getGrayColorByPercent(value);
        if (isGroup) {
            if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                group.setAllBri(value);
                if (fromUser) {
                    group.setPreAllBri(value);
                }
            } else {
                group.setSingleBri(value);
                if (fromUser) {
                    group.setPreSingleBri(value);
                }
            }
        } else {
            light.setColor(displayedColor);
            light.setBrightness(value);
            // Only user-driven values become the brightness that `onClick` restores when the lamp
            // is switched back on.
            if (fromUser) {
                light.setLastBrightness(value);
            }
        }
        colorCircle.setCircleColor(displayedColor);
        // Both conditions are needed; a non-user change after resume still updates the model but
        // sends nothing.
        if (resumed && fromUser) {
            typeImage.setSelected(value > 0);
            int mesh;
            int type;
            if (isGroup) {
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    group.setAllOn(value > 0);
                    group.setSelected(value > 0);
                    type = 0;
                } else {
                    group.setSingleOn(value > 0);
                    type = 1;
                }
                mesh = group.getGroupAddress();
            } else {
                if (value > 0) {
                    light.setStatus(LightStatus.ON);
                } else {
                    light.setStatus(LightStatus.OFF);
                }
                mesh = light.getMeshAddress();
                // The type code is 0 when `isGjCS107` holds for the lamp's type and 1 otherwise;
                // for groups it is 0 for index 0 and 1 for other indexes.
                type = light.isGjCS107(light.getType()) ? 0 : 1;
            }

            boolean isDelay = false;
            // The optional extra argument defaults to false; `onProgressChanged` passes false and
            // `onStopTrackingTouch` passes true.
            if (fromSystem != null && fromSystem.length > 0) {
                isDelay = fromSystem[0];
            }

            LightCommands.sendRawParams(mesh,
                    value, type, dimmingFlag, isDelay);
        }
    }


    @Override
    public void refreshView() {
        // A stored brightness of -1 stands for "not known": it becomes 100 if the group part is on
        // and 0 if off, and is written back, so later reads see a real value. Example: `allBri` -1
        // with `allOn` true gives 100. A null group or light leaves the views untouched.
        boolean isOn = false;
        int bri = 100;
        if (isGroup) {
            if (null == group) {
                return;
            }
            if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                isOn = group.isAllOn();
                if (group.getAllBri() == -1) {
                    bri = isOn ? 100 : 0;
                } else {
                    bri = group.getAllBri();
                }
                group.setAllBri(bri);
            } else {
                isOn = group.isSingleOn();
                if (group.getSingleBri() == -1) {
                    bri = isOn ? 100 : 0;
                } else {
                    bri = group.getSingleBri();
                }
                group.setSingleBri(bri);
            }
        } else {
            if (null == light) {
                return;
            }
            // A null status, OFF or OFFLINE all show as off.
            if (null != light.getStatus() && light.getStatus() == LightStatus.ON) {
                isOn = true;
            } else {
                isOn = false;
            }
            bri = light.getBrightness();
        }
        typeImage.setSelected(isOn);
        seekArc.setProgress(bri);
        colorCircle.setCircleColor(UiUtils.getGrayColorByPercent(bri));
        briText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), bri));

    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromPoll) {
        // The text follows every change whatever its source; the listener's third argument is
        // forwarded as `fromUser`.
        briText.setText(String.format("%d%%", progress));
        applyBrightness(progress, fromPoll, false);
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // Releasing the dial resends the final value as a user change with the delay flag true.
        applyBrightness(seekArc.getProgress(), true, true);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.light_type_iv_front:
                // `isOn` holds the state before the click: true leads to the switch-off branch,
                // false to the switch-on branch.
                boolean isOn = false;
                int index = -1;
                int type = 0;
                if (isGroup) {
                    index = group.getGroupAddress();
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        isOn = group.isAllOn();
                        group.setAllOn(!isOn);
                        group.setSelected(!isOn);
                        type = 0;
                        // On switch-off, the current brightness is saved so that a later switch-on
                        // can restore it.
                        if (isOn) {
                            group.setPreAllBri(group.getAllBri());
                        }
                    } else {
                        isOn = group.isSingleOn();
                        group.setSingleOn(!isOn);
                        type = 1;
                        if (isOn) {
                            group.setPreSingleBri(group.getSingleBri());
                        }
                    }
                } else {
                    // An offline lamp only gets a toast; neither its model nor the views change.
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    index = light.getMeshAddress();
                    if (light.getStatus() == LightStatus.OFF) {
                        light.setStatus(LightStatus.ON);
                        isOn = false;
                    } else if (light.getStatus() == LightStatus.ON) {
                        light.setLastBrightness(light.getBrightness());
                        light.setStatus(LightStatus.OFF);
                        isOn = true;
                    } else {
                        isOn = false;
                    }
                    type = light.isGjCS107(light.getType()) ? 0 : 1;
                }
                if (isOn) {
                    seekArc.setProgress(0);
                    LightCommands.sendPowerMode(index, type, dimmingFlag);
                } else {
                    if (isGroup) {
                        if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                            int p = group.getPreAllBri();
                            // A remembered brightness of 0 or less falls back to 100, so switching
                            // on never restores a dark lamp.
                            seekArc.setProgress(p > 0 ? p : 100);
                        } else {
                            int p = group.getPreSingleBri();
                            seekArc.setProgress(p > 0 ? p : 100);
                        }
                    } else {
                        seekArc.setProgress(light.getLastBrightness() == 0 ? 100 : light.getLastBrightness());
                        if (light.isGjCS107(light.getType())) {
                            type = 0;
                        }
                    }
                    LightCommands.sendPowerModeAlt(index, type, dimmingFlag);
                }
                // The icon shows the new state, the opposite of the state read before the click.
                typeImage.setSelected(!isOn);
                colorCircle.invalidate();
                break;

            default:

                break;
        }
    }

}
