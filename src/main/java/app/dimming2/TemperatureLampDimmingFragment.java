/*
 * Controls a color-temperature lamp or group through three inputs: a dial for temperature, a
 * horizontal bar for brightness and a row of temperature presets, plus a power icon. `applyValue`
 * handles both kinds of change: type 1 is temperature, type 2 is brightness. Each writes the
 * `light` or `group` model and recolors the preview circle with the `ColorComparisonTable` color
 * for the temperature, scaled by the current brightness fraction. It then passes the change to
 * `LightCommands` once the fragment has resumed. `loadArguments` sets the initial preview and
 * builds the presets from the lamp's type code, and `refreshView` pushes the stored temperature
 * and brightness into the widgets. For groups, the activity's selected type index chooses between
 * the "All" fields (index 0) and the "Temp" fields (any other index).
 */
package app.dimming2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.ColorSelectData;
import com.melrotia.bluetooth.light.widget.CircleView;
import com.melrotia.bluetooth.light.widget.ColorsSelectView;
import com.melrotia.bluetooth.light.widget.HorizontalStratifySeekBar;
import com.melrotia.bluetooth.light.widget.SeekArc;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import java.util.ArrayList;
import java.util.List;

import status.LightStatus;
import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;

public class TemperatureLampDimmingFragment extends LightDimmingFragment
        implements SeekArc.OnSeekArcChangeListener {

    private ImageView switchImage;
    private CircleView colorCircle;
    private TextView briText;
    private TextView satText;
    private SeekArc seekArc;
    protected HorizontalStratifySeekBar brightnessSeekBar;
    private ColorsSelectView colorsSelectView;
    /**
     * The brightness as a 0-1 fraction, set by `loadArguments` and by brightness changes.
     * Temperature changes reuse it, so moving the dial keeps the preview's brightness.
     */
    private float currentBrightness = 1.0f;
    /**
     * Set in `onResume` and never cleared here; no command is sent while it is false.
     */
    private boolean resumed = false;

    /**
     * The circle always gets the scaled color, but only a single lamp's model stores it, since
     * groups keep no color here.
     */
    private void applyColor(int baseColor, float brightness) {
        int d = UiUtils.adjustColorBrightness(baseColor, brightness);
        colorCircle.setCircleColor(d);
        if (!isGroup) {
            light.setColor(d);
        }
    }

    /**
     * The presets depend on the lamp's type string: each has a label, a percent that becomes the
     * dial value when chosen, and a display color. Any type other than "84", "85", "87" and "88"
     * yields an empty list. Example: choosing "3500K" on type "85" calls `applyValue(1, 50, false,
     * true)`.
     */
    protected void populateColorList() {
        List<ColorSelectData> cctd = new ArrayList<>();
        if (light.getType().equals("84")) {
            cctd.add(new ColorSelectData("5000K", 100, "#6DB4E1"));
            cctd.add(new ColorSelectData("4000K", 60, "#E8F6FB"));
            cctd.add(new ColorSelectData("3500K", 35, "#F8E7D0"));
            cctd.add(new ColorSelectData("3000K", 0, "#E5A765"));
        } else if (light.getType().equals("85")) {
            cctd.add(new ColorSelectData("5000K", 100, Color.rgb(109, 180, 225)));
            cctd.add(new ColorSelectData("4000K", 75, Color.rgb(180, 234, 254)));
            cctd.add(new ColorSelectData("3500K", 50, Color.rgb(245, 220, 182)));
            cctd.add(new ColorSelectData("3000K", 25, Color.rgb(228, 173, 106)));
            cctd.add(new ColorSelectData("2700K", 0, Color.rgb(225, 153, 77)));
        } else if (light.getType().equals("87")) {
            cctd.add(new ColorSelectData("5000K", 100, Color.rgb(109, 180, 225)));
            cctd.add(new ColorSelectData("4000K", 62, Color.rgb(180, 234, 254)));
            cctd.add(new ColorSelectData("3500K", 39, Color.rgb(245, 220, 182)));
            cctd.add(new ColorSelectData("3000K", 18, Color.rgb(228, 173, 106)));
            cctd.add(new ColorSelectData("2700K", 0, Color.rgb(225, 153, 77)));
        } else if (light.getType().equals("88")) {
            cctd.add(new ColorSelectData("6500K", 100, Color.rgb(109, 180, 225)));
            cctd.add(new ColorSelectData("5000K", 75, Color.rgb(126, 203, 243)));
            cctd.add(new ColorSelectData("4000K", 53, Color.rgb(191, 234, 251)));
            cctd.add(new ColorSelectData("3500K", 33, Color.rgb(248, 218, 182)));
            cctd.add(new ColorSelectData("3000K", 13, Color.rgb(232, 165, 104)));
            cctd.add(new ColorSelectData("2700K", 0, Color.rgb(227, 152, 76)));
        }
        // `setTextColor` receives the resource id itself, while `setPressBgColor` receives the
        // resolved theme color.
        for (int i = 0; i < cctd.size(); i++) {
            ColorSelectData d = cctd.get(i);
            d.setTextColor(R.color.black);
            d.setPressBgColor(getResources().getColor(R.color.theme_color, null));
        }
        colorsSelectView.setCurrentMargin(5);
        colorsSelectView.setCallback(data -> onColorSelected(data));
        colorsSelectView.setPercentDataList(cctd);
    }

    public static TemperatureLampDimmingFragment newInstance(int lampaddress, boolean isGroup, boolean isSensorExist, boolean isCalibrateExist, int dimmingFlag) {
        TemperatureLampDimmingFragment fragment = new TemperatureLampDimmingFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", lampaddress);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", isSensorExist);
        args.putBoolean("dimming_show_calibrate", isCalibrateExist);
        args.putInt("dimming_flag", dimmingFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any type other than 1 or 2 does nothing. The optional last argument becomes `isModify` and
     * defaults to false.
     */
    protected void applyValue(int type, int value, boolean fromUser, boolean... fromSystem) {
        boolean isModify = false;
        if (fromSystem != null && fromSystem.length > 0) {
            isModify = fromSystem[0];
        }
        if (type == 1) {
            // The table is keyed by the value plus one, as a string; for example value 49 looks up
            // "50". `Color.parseColor` throws `IllegalArgumentException` if the returned string is
            // not a color it can read.
            String ss = ColorComparisonTable.getColor((value + 1) + "");
            int d = Color.parseColor(ss);
            applyColor(d, currentBrightness);

            int mesh;
            if (isGroup) {
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    group.setAllTemp(value);
                } else {
                    group.setTempTemp(value);
                }
                mesh = group.getGroupAddress();
            } else {
                light.setTemperature(value);
                mesh = light.getMeshAddress();
            }
            // Unlike brightness, a temperature command is sent whenever the fragment has resumed,
            // even for non-user changes such as preset selections.
            if (resumed) {
                LightCommands.sendOneValue(mesh, value, dimmingFlag, isModify);
            }
        } else if (type == 2) {
            if (isGroup) {
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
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
            // The base color is looked up again from the stored temperature of the active mode, so
            // the preview matches the temperature that was last applied.
            String ssC;
            if (isGroup) {
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    ssC = ColorComparisonTable.getColor((group.getAllTemp() + 1) + "");
                } else {
                    ssC = ColorComparisonTable.getColor((group.getTempTemp() + 1) + "");
                }
            } else {
                ssC = ColorComparisonTable.getColor((light.getTemperature() + 1) + "");
            }
            int d = Color.parseColor(ssC);
            // For example, 60 becomes 0.6, which the following temperature changes then reuse.
            currentBrightness = value / 100.f;
            int dd = UiUtils.adjustColorBrightness(d, currentBrightness);
            colorCircle.setCircleColor(dd);
            if (!isGroup) {
                light.setColor(dd);
            }
            if (resumed && fromUser) {
                switchImage.setSelected(value > 0);
                int mesh;
                // The command type is 0 for index 0 and 2 for the temperature mode; a single lamp
                // always uses 0.
                int commandType;
                if (isGroup) {
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        group.setAllOn(value > 0);
                        group.setSelected(value > 0);
                        commandType = 0;
                    } else {
                        group.setTempOn(value > 0);
                        commandType = 2;
                    }
                    mesh = group.getGroupAddress();
                } else {
                    light.setBrightness(value);
                    if (value > 0) {
                        light.setStatus(LightStatus.ON);
                    } else {
                        light.setStatus(LightStatus.OFF);
                    }
                    mesh = light.getMeshAddress();
                    commandType = 0;
                }
                LightCommands.sendRawParams(mesh,
                        value, commandType, dimmingFlag, isModify);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void loadArguments() {
        // The preview is built from the stored temperature and brightness before `refreshView`
        // runs. The brightness fraction for groups always comes from the "All" brightness,
        // whichever index is selected.
        super.loadArguments();
        if (isGroup) {
            if (null != group) {
                String ssC;
                if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                    ssC = ColorComparisonTable.getColor((group.getAllTemp() + 1) + "");
                } else {
                    ssC = ColorComparisonTable.getColor((group.getTempTemp() + 1) + "");
                }
                int d = Color.parseColor(ssC);
                // The stored 0-100 value is turned into the 0-1 fraction that applyValue stores.
                currentBrightness = (group.getAllBri() == -1 ? (group.isAllOn() ? 100 : 0) : group.getAllBri()) / 100.f;
                colorCircle.setCircleColor(UiUtils.adjustColorBrightness(d, currentBrightness));
            }
        } else {
            if (null != light) {
                String ss = ColorComparisonTable.getColor((light.getTemperature() + 1) + "");
                int d = Color.parseColor(ss);
                currentBrightness = light.getBrightness() / 100.f;
                colorCircle.setCircleColor(UiUtils.adjustColorBrightness(d, currentBrightness));
            }
        }
        // This needs `colorsSelectView` and `colorCircle` from `initViews` to be set already, or
        // it fails with a null dereference.
        populateColorList();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_4cct_temperature;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        switchImage.setOnClickListener(this);
        seekArc.setOnSeekArcChangeListener(this);
        // The bar mirrors the dial: every change updates the text and calls `applyValue(2, …)`
        // with the listener's `fromUser` flag, and release resends the final value as a user
        // change with the modify flag true.
        brightnessSeekBar.setOnSeekBarChangeListener(new StratifySeekBar.OnStratifySeekBarChangeListener() {
            @Override
            public void onProgressChanged(StratifySeekBar seekBar, int progress, boolean fromUser) {
                briText.setText(String.format("%d%%", progress));
                applyValue(2, progress, fromUser, false);
            }

            @Override
            public void onStartTrackingTouch(StratifySeekBar seekBar, int progress) {

            }

            @Override
            public void onStopTrackingTouch(StratifySeekBar seekBar, int progress) {
                applyValue(2, seekBar.getProgress(), true, true);
            }
        });
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);
        colorCircle = (CircleView) v.findViewById(R.id.light_selected_color);
        switchImage = (ImageView) v.findViewById(R.id.iv_light_switch);
        seekArc = (SeekArc) v.findViewById(R.id.seekArc);
        brightnessSeekBar = (HorizontalStratifySeekBar) v.findViewById(R.id.lamp_seekbar_brightness);
        // The bar is drawn as a black-to-white gradient from 0 to 1, matching dark at low
        // brightness.
        brightnessSeekBar.setGradientColors(new int[]{Color.BLACK, Color.WHITE}, new float[]{0.f, 1.f});
        briText = (TextView) v.findViewById(R.id.temperature_light_bri);
        satText = (TextView) v.findViewById(R.id.temperature_light_sat);
        colorsSelectView = (ColorsSelectView) v.findViewById(R.id.psv);
    }

    @Override
    public void refreshView() {
        // Both values default to 100. A stored brightness of -1 becomes 100 if on and 0 if off, a
        // temperature of -1 becomes 100, and both are written back to the group. Example:
        // `tempBri` -1 with `tempOn` false gives 0.
        boolean isOn = false;
        int bri = 100;
        int temp = 100;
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
                if (group.getAllTemp() != -1) {
                    temp = group.getAllTemp();
                }
                group.setAllBri(bri);
                group.setAllTemp(temp);
            } else {
                isOn = group.isTempOn();
                if (group.getTempBri() == -1) {
                    bri = isOn ? 100 : 0;
                } else {
                    bri = group.getTempBri();
                }
                if (group.getTempTemp() != -1) {
                    temp = group.getTempTemp();
                }
                group.setTempBri(bri);
                group.setTempTemp(temp);
            }
        } else {
            if (null == light) {
                return;
            }
            if (null != light.getStatus() && light.getStatus() == LightStatus.ON) {
                isOn = true;
            } else {
                isOn = false;
            }
            bri = light.getBrightness();
            temp = light.getTemperature();
        }
        switchImage.setSelected(isOn);
        seekArc.setProgress(temp);
        briText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), bri));
        brightnessSeekBar.setProgress(bri);
        // The second text shows the temperature percent, using the same format string as the
        // brightness text.
        satText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), temp));
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromPoll) {
        // The dial drives temperature; its third argument is forwarded as `fromUser`, although
        // temperature sends do not depend on it.
        satText.setText(String.format("%d%%", progress));
        applyValue(1, progress, fromPoll, false);
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // Releasing the dial resends the final temperature with the modify flag true.
        applyValue(1, seekArc.getProgress(), true, true);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_light_switch:
                // `isOn` is the state before the click, as in the single-lamp fragment: true
                // switches off, false switches on.
                boolean isOn = false;
                int index = -1;
                int type = 0;
                if (isGroup) {
                    index = group.getGroupAddress();
                    if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                        isOn = group.isAllOn();
                        group.setAllOn(!isOn);
                        group.setSelected(!isOn);
                        // On switch-off, the current brightness is remembered so that it can be
                        // restored at the next switch-on.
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
                    index = light.getMeshAddress();
                    // An offline lamp only gets a toast, and no command is sent.
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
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
                }

                // The type code comes from the selected index for lamps and groups alike: 0 for
                // index 0 and 2 otherwise.
                type = ((LightDimmingActivity) activity).getSelectedTypeIndex() == 0 ? 0 : 2;
                switchImage.setSelected(!isOn);

                if (isOn) {
                    // On switch-off, the brightness bar is moved to 0.
                    brightnessSeekBar.setProgress(0);
                }

                if (isOn) {
                    LightCommands.sendPowerMode(index, type, dimmingFlag);
                } else {
                    if (isGroup) {
                        if (((LightDimmingActivity) activity).getSelectedTypeIndex() == 0) {
                            int p = group.getPreAllBri();
                            // A remembered brightness of 0 or less falls back to 100.
                            brightnessSeekBar.setProgress(p > 0 ? p : 100);
                        } else {
                            int p = group.getPreTempBri();
                            brightnessSeekBar.setProgress(p > 0 ? p : 100);
                        }
                    } else {
                        // The lamp's last brightness is restored, and a stored 0 falls back to
                        // 100 as for groups.
                        int p = light.getLastBrightness();
                        brightnessSeekBar.setProgress(p > 0 ? p : 100);
                    }
                    LightCommands.sendPowerModeAlt(index, type, dimmingFlag);
                }

                colorCircle.invalidate();
                break;

            default:

                break;
        }
    }

    private void onColorSelected(ColorSelectData data) {
        // A preset applies only the temperature, as a non-user change with the modify flag true;
        // this method leaves the dial's position and the brightness as they are.
        int percent = data.getPercent();
        applyValue(1, percent, false, true);
    }

}
