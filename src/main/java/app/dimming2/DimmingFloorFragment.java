/*
 * Lets the user dim the upper and lower channels of one light or of a group, keeping the working
 * values in upBrightness and downBrightness. refreshView loads these fields from the light or
 * group, and refreshUi writes them back to that model and to the switch, icons, labels and arcs.
 * The master switch, the two icons and the two arcs each change the fields, send a LightCommands
 * call, then call refreshUi. For groups, the host LightDimmingActivity's selected type index picks
 * the All or Floor set of fields, and the Pre values hold the level to restore when a channel is
 * turned back on.
 */
package app.dimming2;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.widget.SeekArc;

import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;
import status.LightStatus;

/**
 * The fragment is its own listener for both arcs, the icons and the master switch, so each handler
 * below tells the arcs apart by view id.
 */
public class DimmingFloorFragment extends LightDimmingFragment implements SeekArc.OnSeekArcChangeListener,
        CompoundButton.OnCheckedChangeListener{

    private SeekArc seekArcTop;
    private SeekArc seekArcBottom;
    private ImageView topIcon;
    private ImageView bottomIcon;
    private ToggleButton floorLightSwitch;

    private TextView upBrightnessText;
    private TextView downBrightnessText;


    /**
     * Upper and lower channel values being edited; a handler changes them first, and refreshUi
     * then copies them into the model and the widgets.
     */
    private int upBrightness;
    private int downBrightness;

    /**
     * Stores each parameter in the argument bundle under a fixed key; isFloor is stored under the
     * calibrate key.
     */
    public static DimmingFloorFragment newInstance(int address, boolean isGroup, boolean isSensorScene, boolean isFloor,int dimmingFlag) {
        DimmingFloorFragment fragment = new DimmingFloorFragment();
        Bundle args = new Bundle();
        args.putInt("dimming_lamp_address", address);
        args.putBoolean("dimming_is_group", isGroup);
        args.putBoolean("dimming_show_sensor", isSensorScene);
        args.putBoolean("dimming_show_calibrate", isFloor);
        args.putInt("dimming_flag",dimmingFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_floor;
    }


    @Override
    public void loadArguments() {
        super.loadArguments();
    }


    /**
     * Needs the fields from initViews, or these calls fail on null. The master switch gets its
     * listener in refreshUi instead, after its checked state has been set.
     */
    @Override
    public void bindListeners() {
        super.bindListeners();
        bottomIcon.setOnClickListener(this);
        topIcon.setOnClickListener(this);

        seekArcTop.setOnSeekArcChangeListener(this);
        seekArcBottom.setOnSeekArcChangeListener(this);
    }


    @Override
    public void initViews(View view) {
        super.initViews(view);

        seekArcTop = (SeekArc) view.findViewById(R.id.seekArc_top);
        seekArcBottom = (SeekArc) view.findViewById(R.id.seekArc_bottom);
        topIcon = (ImageView) view.findViewById(R.id.light_type_iv_front_top);
        bottomIcon = (ImageView) view.findViewById(R.id.light_type_iv_front_bottom);
        floorLightSwitch = (ToggleButton) view.findViewById(R.id.floor_light_switch);
        upBrightnessText = (TextView) view.findViewById(R.id.tv_up_brightness);
        downBrightnessText = (TextView) view.findViewById(R.id.tv_down_brightness);
    }

    /**
     * Returns early when the model is null, leaving the widgets as they were. A stored group level
     * of -1 means none is set and falls back to the on flag: -1 with the flag on gives 100, with
     * it off gives 0. The resolved value is written back so later reads never see -1.
     */
    @Override
    public void refreshView() {
        if (isGroup) {
            if (group == null) return;
            if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                upBrightness = group.getAllUpBri() == -1 ? (group.isAllUpOn() ? 100 : 0) : group.getAllUpBri();
                downBrightness = group.getAllDownBri() == -1 ? (group.isAllDownOn() ? 100 : 0) : group.getAllDownBri();
                group.setAllUpBri(upBrightness);
                group.setAllDownBri(downBrightness);
            } else {
                upBrightness = group.getFloorUpBri() == -1 ? (group.isFloorUpOn() ? 100 : 0) : group.getFloorUpBri();
                downBrightness = group.getFloorDownBri() == -1 ? (group.isFloorDownOn() ? 100 : 0) : group.getFloorDownBri();
                group.setFloorUpBri(upBrightness);
                group.setFloorDownBri(downBrightness);
            }
        } else {
            if (light == null) return;
            // The light keeps both channels in one int; for 15390, the high part gives 60 for up
            // and the low 8 bits give 30 for down.
            upBrightness = extractBrightness(1, light.getBrightness() );
            downBrightness = extractBrightness(0, light.getBrightness() );
        }
        refreshUi();
    }


    /**
     * flag is true only when both channels are 0; it sets the switch and the on state of the
     * model.
     */
    private void refreshUi() {
        boolean flag = upBrightness == 0 && downBrightness == 0;
        topIcon.setSelected(upBrightness != 0);
        bottomIcon.setSelected(downBrightness != 0);

        floorLightSwitch.setOnCheckedChangeListener(null);
        floorLightSwitch.setChecked(!flag);

        if (isGroup) {
            if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                group.setAllUpBri(upBrightness);
                group.setAllDownBri(downBrightness);
                group.setAllOn(!flag);
            } else {
                group.setFloorUpBri(upBrightness);
                group.setFloorDownBri(downBrightness);
                group.setFloorOn(!flag);
            }
        } else {
            // The light is marked OFF only when both channels are at or below 0; any positive
            // channel makes it ON.
            light.setStatus(upBrightness <= 0 && downBrightness <= 0 ? LightStatus.OFF : LightStatus.ON);
            // Packs up into the bits above the low 8 and down into the low 8: up 60, down 30 gives
            // 60*256+30 = 15390. A down value above 255 would spill into the up bits.
            light.setBrightness((upBrightness << 8) | downBrightness);
        }
        floorLightSwitch.setOnCheckedChangeListener(this);

        upBrightnessText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), upBrightness));
        downBrightnessText.setText(String.format(UiUtils.getAppString(R.string.percent_bri), downBrightness));


        // If SeekArc reports these programmatic changes, applySeekArcValue sends nothing for them,
        // because fromUser and isStop are both false.
        seekArcTop.setProgress(upBrightness);
        seekArcBottom.setProgress(downBrightness);
    }

    /**
     * 上下灯总开关监听
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        final int[] lightAddress = new int[1];
        final int icon_type;
        // The command type is 0 for selected index 0 and 10 otherwise, for single lights as well
        // as groups.
        if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
            icon_type = 0;
        } else {
            icon_type = 10;
        }
        lightAddress[0] = isGroup ? group.getGroupAddress() : light.getMeshAddress();
        // Turning on restores the saved Pre levels, and a negative (unset) value gives 100: a
        // saved 40 and -1 give up 40 and down 100.
        if (isChecked) {
            if (isGroup) {
                if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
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
            LightCommands.sendPowerModeAlt(lightAddress[0], icon_type, dimmingFlag);
        } else {
            if (isGroup) {
                if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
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
            LightCommands.sendPowerMode(lightAddress[0], icon_type,dimmingFlag);
        }
        refreshUi();
    }

    /**
     * Toggles a single channel when its icon is tapped. Here type 0 is used only for a group with
     * index 0; a single light always uses 10.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        final boolean[] isOn = new boolean[1];
        final int[] lightAddress = new int[1];
        final int icon_type;
        if (isGroup&&((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
            icon_type = 0;
        } else {
            icon_type = 10;
        }
        switch (v.getId()) {
            case R.id.light_type_iv_front_top:
                // For a group, the on flag is read and flipped at once, and when the channel was
                // on, its current level is saved as the Pre value before it is zeroed.
                if (isGroup) {
                    lightAddress[0] = group.getGroupAddress();
                    if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                        isOn[0] = group.isAllUpOn();
                        group.setAllUpOn(!isOn[0]);
                        if (isOn[0]) group.setPreAllUpBri(group.getAllUpBri());
                    } else {
                        isOn[0] = group.isFloorUpOn();
                        group.setFloorUpOn(!isOn[0]);
                        if (isOn[0]) group.setPreFloorUpBri(group.getFloorUpBri());
                    }
                } else {
                    // An offline light only shows a toast and returns, so no state changes and
                    // nothing is sent.
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));

                        return;
                    }
                    lightAddress[0] = light.getMeshAddress();
                    int bri = extractBrightness(1, light.getBrightness());
                    // For a single light, the channel counts as on when its unpacked level is
                    // above 0, and that level is saved for restoring.
                    if (bri > 0) {
                        isOn[0] = true;
                        light.setPreUpBri(bri);
                    }
                }
                // Off sets the channel to 0 and sends sendPowerMode; on restores the Pre level,
                // and here a saved 0 or a negative value both give 100. The last argument true
                // marks the upper channel.
                if (isOn[0]) {
                    upBrightness = 0;
                    LightCommands.sendPowerMode(lightAddress[0], icon_type,dimmingFlag,true);
                } else {
                    if(isGroup){
                        if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                            upBrightness = group.getPreAllUpBri() > 0 ? group.getPreAllUpBri() : 100 ;
                        } else {
                            upBrightness = group.getPreFloorUpBri() > 0 ? group.getPreFloorUpBri() : 100 ;
                        }
                    }else {
                        upBrightness = light.getPreUpBri() > 0 ? light.getPreUpBri() : 100 ;
                    }
                    LightCommands.sendPowerModeAlt(lightAddress[0], icon_type,dimmingFlag,true);
                }
                refreshUi();
                break;
            // Mirrors the top-icon case for the lower channel, using the Down fields, the low 8
            // bits and false as the last argument.
            case R.id.light_type_iv_front_bottom:
                if (isGroup) {
                    lightAddress[0] = group.getGroupAddress();
                    if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                        isOn[0] = group.isAllDownOn();
                        group.setAllDownOn(!isOn[0]);
                        if (isOn[0]) group.setPreAllDownBri(group.getAllDownBri());
                    } else {
                        isOn[0] = group.isFloorDownOn();
                        group.setFloorDownOn(!isOn[0]);
                        if (isOn[0]) group.setPreFloorDownBri(group.getFloorDownBri());
                    }
                } else {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    lightAddress[0] = light.getMeshAddress();
                    int bri = extractBrightness(0, light.getBrightness());
                    if (bri > 0) {
                        isOn[0] = true;
                        light.setPreDownBri(bri);
                    }
                }
                if (isOn[0]) {
                    downBrightness = 0;
                    LightCommands.sendPowerMode(lightAddress[0], icon_type,dimmingFlag,false);
                } else {
                    if(isGroup){
                        if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                            downBrightness = group.getPreAllDownBri() > 0 ? group.getPreAllDownBri() : 100 ;
                        } else {
                            downBrightness = group.getPreFloorDownBri() > 0 ? group.getPreFloorDownBri() : 100 ;
                        }
                    }else {
                        downBrightness = light.getPreDownBri() > 0 ? light.getPreDownBri() : 100 ;
                    }
                    LightCommands.sendPowerModeAlt(lightAddress[0], icon_type,dimmingFlag,false);
                }
                refreshUi();
                break;
        }

    }


    /** type 0 取低 8 位（下灯），其他取高位（上灯） */
    private int extractBrightness(int type, int bri) {
        if (type == 0) {
            return bri & 0xFF;
        } else {
            return bri >> 8;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    /**
     * On release, the arc's final progress is sent with isStop true, so a command goes out and the
     * UI refreshes even when fromUser would be false.
     */
    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        applySeekArcValue(seekArc, seekArc.getProgress(), true, true);

    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        applySeekArcValue(seekArc, progress, fromUser, false);
    }

    /**
     * Only user changes update the fields and Pre values, so the switch and icons later restore
     * the level last dragged to. isTop tells sendSceneMode which channel the progress belongs to.
     */
    private void applySeekArcValue(SeekArc seekArc, int progress, boolean fromUser, boolean isStop) {
        int lightAddress;
        boolean isTop = false;
        switch (seekArc.getId()) {
            case R.id.seekArc_top:
                isTop = true;
                if (fromUser) {
                    upBrightness = progress;
                    if (isGroup) {
                        if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                            group.setPreAllUpBri(progress);
                        } else {
                            group.setPreFloorUpBri(progress);
                        }
                    } else {
                        light.setPreUpBri(progress);
                    }
                }
                break;
            case R.id.seekArc_bottom:
                isTop = false;
                if (fromUser) {
                    downBrightness = progress;
                    if (isGroup) {
                        if (((LightDimmingActivity)activity).getSelectedTypeIndex() == 0) {
                            group.setPreAllDownBri(progress);
                        } else {
                            group.setPreFloorDownBri(progress);
                        }
                    } else {
                        light.setPreDownBri(progress);
                    }
                }
                break;
        }

        // The final send passes true as its last argument; drag updates pass false.
        if (isStop) {
            lightAddress = isGroup ? group.getGroupAddress() : light.getMeshAddress();
            LightCommands.sendSceneMode(lightAddress, progress, isTop, dimmingFlag,true);
            refreshUi();
        } else {
            lightAddress = isGroup ? group.getGroupAddress() : light.getMeshAddress();
            // While dragging, each user progress change sends a command and refreshes; changes not
            // made by the user send nothing.
            if (fromUser) {
                LightCommands.sendSceneMode(lightAddress, progress, isTop, dimmingFlag,false);
                refreshUi();
            }
        }

    }

    /**
     * On pause, calls cancelTimer3 on the shared SendCommandTimer instance after the normal pause
     * handling.
     */
    @Override
    public void onPause() {
        super.onPause();
        SendCommandTimer.getInstance().cancelTimer3();
    }





}
