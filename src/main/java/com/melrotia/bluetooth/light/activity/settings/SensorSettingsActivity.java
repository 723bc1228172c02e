/*
 * Shows and edits the motion and photocell sensor settings of one mesh light or one group, then
 * writes the changes to the model and sends them to the device. loadData reads the target and its
 * starting values from the intent extras set by launch, looks up the Light or Group, and sets up
 * the pickers, the override state and the visible rows. User actions go through submitChanges,
 * which checks the connection and permission, updates the model, runs LampDataSync.startSync and
 * then calls saveSensorSettings. saveSensorSettings builds 4-byte payloads and sends them with
 * opcode 0xF8, one per RxTimers tick. While the shared initializing flag is true, the auto and IR
 * toggle listeners send nothing; it becomes false on the first onResume.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;

import app.callback.ResultCallback;
import app.util.HexUtils;
import app.util.LampDataSync;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.RxTimers;
import app.util.TimerUtils;
import app.util.UiUtils;

import rx.SimpleObserver;

public class SensorSettingsActivity extends BaseActivity {
    private LinearLayout sensitivityLayout, disMotionLayout, settingLayout, photocellLayout, onThresholdLayout, offThresholdLayout;
    private RelativeLayout irLayout;
    private RelativeLayout autoEnableLayout;
    private ToggleButton autoToggle, irToggle;
    private ToggleButton motionToggle;
    /**
     * Mesh address of a single light, or group address, taken from the extras; used to look up the
     * target and passed on when opening the daylight-harvesting screen.
     */
    private int lightAddress;
    private byte situation = 0; // 0 = occupancy, 1 = vacancy
    private Group group;
    private Light light;
    private ImageButton dhSettingButton;
    /**
     * Starts as true, but loadData overwrites it from the extras with a default of false, so a
     * launch without that extra edits a single light.
     */
    private boolean isGroup = true;
    /**
     * Copied from the final showSensitivity in updateSensorUi; on a full save (type 3) it decides
     * whether six packets are sent, including sensitivity, or five.
     */
    private boolean sensitivityOn = false;
    private NumberPickerView holdTimePicker, remindTimePicker, remindLumPicker, sensitivityPicker, overridePicker;
    private EditText photocellValueEdit;
    private EditText onThresholdEdit, offThresholdEdit;
    private TextView autoEnableText, autoEnableTipText, sensitivityTipText, infraredTipText, irText, photocell5fcText, photocell50fcText, photocell100fcText, photocellCalText, onPhotocellSendText, offPhotocellSendText;
    private RelativeLayout mdLayout;
    private SparseIntArray thresholdMap;
    private LinearLayout overrideModeLayout;


    private RadioGroup infraredGroup;
    private RadioButton occupancyRadio, vacancyRadio;
    /**
     * Boolean twin of situation: true in occupancy. The model stores the same choice as 1
     * (occupancy) or 2 (vacancy), and a completed type 14 save writes this value to LightPrefs.
     */
    private boolean occupancyMode = true;
    private boolean isCmaxApp = false;

    private boolean isKeystoneApp = false;
    private boolean isKeiltonApp = false;
    private boolean isNicorApp = false;
    /**
     * Stays true until the first onResume. The auto and IR toggle listeners check it, so
     * setChecked calls made while the screen is filled from the model do not send any commands.
     */
    private boolean initializing = true;
    /**
     * Picker values captured at the end of updateSensorUi; submitChanges puts the pickers back to
     * these values when the user lacks high permission.
     */
    private int savedSensitivity = 0;
    private int savedHoldTime = 0;
    private int savedRemindTime = 0;
    private int savedRemindLum = 0;

    private ImageView iv_info;
    /**
     * Disable-motion flag (0 or 1) read from the group or light in loadData and mirrored by
     * motionToggle; onMotionToggled sends only when the toggle differs from it.
     */
    private int disMotion=0;


    private boolean debugFlag=false;

    private void initThresholdMap() {
        thresholdMap = new SparseIntArray();
        thresholdMap.put(0, 20);
        thresholdMap.put(1, 50);
        thresholdMap.put(2, 75);
        thresholdMap.put(3, 100);
    }

    /**
     * Picks visible rows and seeds toggles and pickers from the values passed by the launching
     * screen, using the group's capability flags in group mode and the light's in single mode. The
     * showSensitivity argument is overwritten by the device's own sensitivity flag in most
     * branches and ends up in sensitivityOn. At the end it snapshots the picker values for a
     * permission rollback.
     */
    private void updateSensorUi(int holdTime, int remindTime, int remindLum, boolean showSensitivity, int sensitivity, boolean enableAuto, boolean enableIr, boolean... sameMap) {

        if (isGroup) {

            // sameMap holds one flag each for auto, sensitivity and infrared, in that order; a
            // false flag shows that setting's tip. With fewer than three flags, as when launch is
            // called with none, the tips keep the visibility the layout gives them.
            if (sameMap != null && sameMap.length >= 3) {
                autoEnableTipText.setVisibility(sameMap[0] ? View.GONE : View.VISIBLE);
                sensitivityTipText.setVisibility(sameMap[1] ? View.GONE : View.VISIBLE);
                infraredTipText.setVisibility(sameMap[2] ? View.GONE : View.VISIBLE);
            }

            // Groups without an IR sensor skip all sensor rows in the else branch below and show
            // no sensitivity.
            if (group != null && group.isHasIRSensor()) {

                // The auto-enable row appears only for groups that report the PS flag. A PC-only
                // group gets the PC label and a photocell row that follows enableAuto. Other
                // groups hide the photocell row and pick their label from isHasPC or the package
                // flags.
                if (group.isHasPS()) {
                    autoEnableLayout.setVisibility(View.VISIBLE);
                    autoEnableText.setText(getString(R.string.sensor_enable_auto_dh));
                    autoToggle.setChecked(enableAuto);
                    if (group.isOnlyPC()) {
                        autoEnableText.setText(getString(R.string.sensor_enable_auto_with_pc_name));
                        autoEnableLayout.setVisibility(View.VISIBLE);
                        autoToggle.setChecked(enableAuto);
                        photocellLayout.setVisibility(enableAuto ? View.VISIBLE : View.GONE);

                        if (group.getLights() != null) {
                            boolean b = false;
                            for (int i = 0; i < group.getLights().size() - 2; i++) {
                                if (group.getLights().get(i).isAutoEnable() && group.getLights().get(0).getThreshold() == group.getLights().get(i + 1).getThreshold()) {
                                    b = true;
                                } else {
                                    b = false;
                                    break;
                                }
                            }


                            if (b) {

                                if (group.getLights().get(0).getThreshold() == 50) {
                                } else if (group.getLights().get(0).getThreshold() == 500) {
                                } else {
                                    int qty = group.getLights().get(0).getThreshold();

                                }
                            }
                        }

                    } else {
                        photocellLayout.setVisibility(View.GONE);
                        if (group != null && group.isHasPC()) {
                            autoEnableText.setText(getString(R.string.sensor_enable_auto));

                        } else if (isKeiltonApp || isCmaxApp) {
                            autoEnableText.setText(getString(R.string.sensor_enable_auto_dh));

                        }
                    }


                }


                // Group sensitivity support overrides the showSensitivity argument. The
                // sensitivity row is shown only while IR is enabled.
                if (group.isHasSensitivity()) {
                    irLayout.setVisibility(View.VISIBLE);
                    irToggle.setChecked(enableIr);
                    sensitivityLayout.setVisibility(enableIr ? View.VISIBLE : View.GONE);
                    showSensitivity = true;
                } else {
                    sensitivityLayout.setVisibility(View.GONE);
                    showSensitivity = false;
                }
                // The motion-detection row needs IR enabled and is hidden for PC-only groups.
                mdLayout.setVisibility(enableIr && !group.isOnlyPC() ? View.VISIBLE : View.GONE);

                // Groups flagged isOnly0x52 or isOnlyWeiboLight label the detector as microwave,
                // clear the auto toggle and hide the photocell row. All other groups keep the
                // infrared labels and tie the settings row to enableIr.
                if (group.isOnly0x52() || group.isOnlyWeiboLight()) {
                    irLayout.setVisibility(View.VISIBLE);
                    irToggle.setChecked(enableIr);
                    autoToggle.setChecked(false);
                    photocellLayout.setVisibility(View.GONE);

                    irText.setText(R.string.sensor_microwave_detector);
                    infraredTipText.setText(R.string.sensor_microwave_detector_tip);
                } else {
                    irToggle.setChecked(enableIr);
                    settingLayout.setVisibility(enableIr ? View.VISIBLE : View.GONE);


                    irText.setText(R.string.sensor_infrared_detector);
                    infraredTipText.setText(R.string.sensor_infrared_detector_tip);


                }


            } else {
                // A group without an IR sensor hides all sensor rows and reports no sensitivity.
                autoEnableLayout.setVisibility(View.GONE);
                photocellLayout.setVisibility(View.GONE);
                irLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.GONE);
                settingLayout.setVisibility(View.GONE);
                mdLayout.setVisibility(View.GONE);
                showSensitivity = false;
            }
            // With the Keystone package flag set, the auto label is replaced whatever branch set
            // it above.
            if (isKeystoneApp) {
                autoEnableText.setText(getString(R.string.sensor_enable_auto_dh));
            }


        } else {
            // Single-light mode. Only lights that report sensing get the detector row, which is
            // always labelled microwave here.
            if (light.isHasSensing()) {

                irLayout.setVisibility(View.VISIBLE);
                irText.setText(R.string.sensor_microwave_detector);
                autoEnableText.setText(getString(R.string.sensor_enable_auto_dh));

                if (light != null && light.isHasAutoEnable()) {
                    autoEnableLayout.setVisibility(View.VISIBLE);

                    // While the screen is still initializing and the light's photo sensor is
                    // enabled, only the toggle is set, and the photocell row keeps its layout
                    // visibility. Otherwise PC lights show the photocell row and threshold values
                    // when enableAuto is true.
                    if (initializing && light.isEnablePhotoSensor()) {
                        autoToggle.setChecked(enableAuto);
                    } else {
                        LogHelper.logInfo("isAutoEnable==", enableAuto);
                        autoToggle.setChecked(enableAuto);

                        if (light.isPcLight()) {
                            LogHelper.logInfo("isAutoEnable11==", enableAuto);
                            autoEnableText.setText(getString(R.string.sensor_enable_auto_with_pc_name));
                            if (enableAuto) {
                                photocellLayout.setVisibility(View.VISIBLE);

                                // values are shown in foot-candles when the 5fc label is used
                                if (photocell5fcText.getText().toString().equals("5fc")) {
                                    // Lux to foot-candles, rounded half up: a stored 538 gives 538
                                    // / 10.764 ≈ 49.98, plus 0.5 is 50.48, which truncates to 50.
                                    // These locals shadow the lightAddress field, so the field
                                    // keeps its value.
                                    int lightAddres = (int) ((double) light.getNumberLL() / 10.764 + 0.5);
                                    int lightAddress = (int) ((double) light.getNumberLH() / 10.764 + 0.5);
                                    onThresholdEdit.setText(String.valueOf(lightAddres));
                                    offThresholdEdit.setText(String.valueOf(lightAddress));
                                } else {
                                    onThresholdEdit.setText(String.valueOf(light.getNumberLL()));
                                    offThresholdEdit.setText(String.valueOf(light.getNumberLH()));

                                }

                            } else {
                                photocellLayout.setVisibility(View.GONE);
                            }

                        } else {
                            photocellLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    autoEnableLayout.setVisibility(View.GONE);
                    photocellLayout.setVisibility(View.GONE);
                }

                // The settings row follows enableIr. When the light reports its IR sensor as
                // enabled, turning IR off also hides the settings and motion-detection rows, and
                // turning it on hides the infrared tip.
                irToggle.setChecked(enableIr);
                settingLayout.setVisibility(enableIr ? View.VISIBLE : View.GONE);
                if (light.isEnableIrSensor()) {
                    if (enableIr) {
                        infraredTipText.setVisibility(View.GONE);
                        irToggle.setChecked(true);
                    } else {
                        irToggle.setChecked(false);
                        settingLayout.setVisibility(View.GONE);
                        mdLayout.setVisibility(View.GONE);
                    }
                }

                // For these type strings the motion-detection row is always hidden. For other
                // types it needs IR enabled and a light that is not a PC light.
                if(light.getType().equals("99")||light.getType().equals("101")||light.getType().equals("102")
                        ||light.getType().equals("115")||light.getType().equals("117")||light.getType().equals("118")) {
                    mdLayout.setVisibility(View.GONE);
                }else {
                    mdLayout.setVisibility(enableIr && !light.isPcLight() ? View.VISIBLE : View.GONE);
                }

                // As in the group branch, the light's own sensitivity flag decides
                // showSensitivity, and the row is visible only with IR on.
                if (light.isHasSensitivity()) {
                    sensitivityLayout.setVisibility(enableIr ? View.VISIBLE : View.GONE);
                    showSensitivity = true;
                } else {
                    sensitivityLayout.setVisibility(View.GONE);
                    showSensitivity = false;
                }


            } else {
                // A light without sensing hides its sensor rows. Unlike the group branch,
                // showSensitivity keeps the value that was passed in.
                autoEnableLayout.setVisibility(View.GONE);
                irLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.GONE);
                settingLayout.setVisibility(View.GONE);
                mdLayout.setVisibility(View.GONE);
            }

            // These type checks run after the sensing branch and override it: type "64" hides the
            // IR row but shows auto-enable, and floor-temperature lights always show both toggles
            // without sensitivity.
            if (light.getType().equals("64")) {
                {
                    irLayout.setVisibility(View.GONE);
                    autoEnableLayout.setVisibility(View.VISIBLE);
                }
            } else if (light.isFloorTempLight()){
                {
                    sensitivityLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(enableIr ? View.VISIBLE : View.GONE);
                    autoToggle.setChecked(enableAuto);
                    irToggle.setChecked(enableIr);
                    irLayout.setVisibility(View.VISIBLE);
                    autoEnableLayout.setVisibility(View.VISIBLE);
                    showSensitivity = false;
                }
            }
        }

        // Provisional button visibility; the block at the end of this method replaces it in group
        // mode and for PC lights.
        dhSettingButton.setVisibility(enableAuto && !isKeystoneApp && !isNicorApp ? View.VISIBLE : View.INVISIBLE);
        // A zero from the extras means no stored value: hold time falls back to 20, remind
        // brightness to 50 and sensitivity to 100. Remind time keeps 0, which is inside its 0..60
        // range.
        holdTimePicker.setValue(holdTime == 0 ? 20 : holdTime);
        remindTimePicker.setValue(remindTime == 0 ? 0 : remindTime);
        remindLumPicker.setValue(remindLum == 0 ? 50 : remindLum);
        sensitivityPicker.setValue(sensitivity == 0 ? 100 : sensitivity);

        // The disable-motion row is shown only for single lights here. The IR listener can later
        // show it for groups too.
        disMotionLayout.setVisibility(isGroup?View.GONE:View.VISIBLE);
        if (disMotionLayout.getVisibility()==View.VISIBLE){
            // setChecked fires onMotionToggled, but the value matches disMotion, so nothing is
            // sent.
            motionToggle.setChecked(disMotion == 0 ? false : true);
        }

        sensitivityOn = showSensitivity;
        // Read back from the pickers rather than taken from the arguments, so the snapshot holds
        // the defaults applied just above.
        this.savedSensitivity = sensitivityPicker.getValue();
        this.savedHoldTime = holdTimePicker.getValue();
        this.savedRemindTime = remindTimePicker.getValue();
        this.savedRemindLum = remindLumPicker.getValue();

        // In group mode the daylight-harvesting button shows for any group that is not PC-only,
        // whatever enableAuto was. A single PC light hides it, and other single lights keep the
        // earlier result.
        if (isGroup) {
            if (group != null && group.isOnlyPC()) {
                dhSettingButton.setVisibility(View.INVISIBLE);
            } else {
                dhSettingButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (light != null && light.isPcLight()) {
                dhSettingButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Sends only on a real change of state. That is why the unguarded setChecked calls in
     * updateSensorUi and the IR listener, which set the toggle to match disMotion, cause no
     * traffic.
     */
    private void onMotionToggled(CompoundButton button, boolean isChecked) {


        if (isChecked) {
            if (disMotion !=1){
                disMotion=1;
                sendDisMotion(1);
            }
        }else {
            if (disMotion !=0){
                disMotion=0;
                sendDisMotion(0);
            }
        }



        LogHelper.logInfo("ldk--disMotion",debugFlag+",disMotion="+disMotion);

    }


    /**
     * The parameter is the disable-motion value (0 or 1), placed as the third byte after 0x01,
     * 0x03 and sent with opcode 0xFD. The model is updated after the send is queued, then
     * LampDataSync.syncWithActivity runs.
     */
    private void sendDisMotion(int sensitivity){

        int groupCount= TelinkLightApplication.getInstance().getGroupCount();

        // An application count of 0 or 255 and up is replaced by a random value from 1 to 255.
        // Math.random()*255 truncates to 0..254, and the added 1 gives 1..255.
        if (groupCount==0||groupCount>=255){

            groupCount= (int)((Math.random()*255))+1;

        }

        // After this increment the value is always between 2 and 256. For example, a count of 10
        // becomes 11, and a count of 0 becomes a random 2..256.
        groupCount=groupCount+1;

        int finalGroupCount = groupCount;

        byte[] testSpeedSettingPacket = new byte[]{0x01, 0x03,(byte)sensitivity};

        // Group mode addresses the group, single mode the light's mesh address. Both dereference
        // the model object, so loadData must have found it.
        TimerUtils.sendPackets((byte) 0xFD, 500, finalGroupCount, testSpeedSettingPacket,
                isGroup ? group.getGroupAddress() :light.getMeshAddress());

        if (isGroup){
            for (int j = 0; j < group.getLights().size(); j++) {
                group.getLights().get(j).setDisMotion(disMotion);
            }
        }else {
            light.setDisMotion(disMotion);
        }

        LogHelper.logInfo("ldk--light","disMotion=="+disMotion);

        LampDataSync.syncWithActivity(this);

    }


    /**
     * Maps one choice to two encodings: the field situation becomes 0 for occupancy and 1 for
     * vacancy, while the light or group and every light in the group get 1 or 2. So occupancy
     * gives field 0 and model 1.
     */
    private void setSituation2(boolean isOccupancy) {
        if (isOccupancy) {
            situation = 0;// is Occupancy equal situation 0
            occupancyMode = true;
            if (!isGroup) {
                light.setSituation(1);

            } else {
                group.setSituation(1);
                for (int j = 0; j < group.getLights().size(); j++) {
                    group.getLights().get(j).setSituation(1);
                }
            }


        } else {
            situation = 1;
            occupancyMode = false;
            if (!isGroup) {
                light.setSituation(2);

            } else {
                group.setSituation(2);
                for (int j = 0; j < group.getLights().size(); j++) {
                    group.getLights().get(j).setSituation(2);
                }
            }

        }
    }


    /**
     * Builds every payload from the current UI state, writes the relevant values into the model,
     * then sends the payloads chosen by type: 0 auto, 1 sensitivity, 2 IR, 3 full save, 4 to 7
     * photocell threshold, 12 and 13 off and on thresholds, 14 occupancy mode. This local
     * situation is the override minutes and shadows the field.
     */
    private void saveSensorSettings(int type) {
        boolean isEnableAuto = autoToggle.isChecked();
        boolean isEnableIr = irToggle.isChecked();
        int holdTime = holdTimePicker.getValue();
        int remindTime = remindTimePicker.getValue();
        int remindLum = remindLumPicker.getValue();
        int sensitivity = sensitivityPicker.getValue();
        int situation = overridePicker.getValue();
        // 60 is the picker's value for "none", which loadOverrideState shows for any stored time
        // outside 1..59; it is sent as 0.
        if (situation == 60) situation = 0;

        // 60 on the time pickers is sent as 0xFFFF
        if (holdTime == 60) holdTime = 65535;
        // The model also receives 65535, not 60.
        if (remindTime == 60) remindTime = 65535;


        // The high byte becomes -1, which is 0xFF, so a time of 60 goes out as FF FF. A hold time
        // of 30 goes out as 1E 00.
        int high = holdTime == 65535 ? -1 : 0;
        int high1 = remindTime == 65535 ? -1 : 0;
        byte low = 0, low2 = 0;
        // Mode byte for the 0x08 payload. In type 3, bit value 8 follows auto, bit value 2 follows
        // IR, and bit values 1 and 4 are always set: 15 means both on, 5 means both off. Type 2
        // uses 3 or 1, and type 0 uses 12 or 4.
        if (type == 2) {
            if (isEnableIr) {
                low = 3;
            } else {
                low = 1;
            }


        } else if (type == 3) {

            if (isEnableAuto) {
                if (isEnableIr) {
                    low = 15;
                } else {
                    low = 13;
                }
            } else if (isEnableIr) {
                low = 7;
            } else {
                low = 5;
            }

        } else if (type == 1) {


            low = 0;


        } else if (type == 4) {
            // Types 4, 5 and 6 send the preset thresholds set in onClick, low byte first: 50 is
            // 0x32 0x00, 500 is 0xF4 0x01, and 1000 is 0xE8 0x03.
            low =(byte) 50;


        } else if (type == 0) {


            if (isEnableAuto) {
                low = 12;
            } else {
                low = 4;
            }
            low2 = 0;


        } else if (type == 5) {
            low =(byte)  0xF4;
            low2 =(byte) 0x01;


        } else if (type == 6) {

            low = (byte) 0xE8;
            low2 = 0x03;

        }else if (type == 7) {

            // Custom threshold. With the 5fc label the text is taken as foot-candles and turned
            // into lux, rounded half up: 100 gives 1076.4 + 0.5, which truncates to 1076.
            // Integer.parseInt throws on empty or non-numeric text; onClick writes a number into
            // the field just before submitting type 7.
            int a;
            if (photocell5fcText.getText().toString().equals("5fc")) {
                a= (int) ((double) (Integer.parseInt(photocellValueEdit.getText().toString())* 10.764)+0.5);
            }else {
                a=Integer.parseInt(photocellValueEdit.getText().toString());
            }
            // The value is turned into a hex string and then bytes. A single byte goes to low with
            // low2 = 0, as with 200 (c8). With two bytes the first is the high byte, so 4096
            // (1000) gives low 0x00 and low2 0x10, and the payload goes out little-endian.
            String bbb = Integer.toHexString(a);
            byte[] idBytes = HexUtils.hexToBytes(bbb);
            if (idBytes.length <= 1) {
                low = HexUtils.hexToByte(HexUtils.byteToHex(idBytes[0]));
                low2 = 0;
            } else {
                low2 =HexUtils.hexToByte(HexUtils.byteToHex(idBytes[0]));
                low = HexUtils.hexToByte(HexUtils.byteToHex(idBytes[1]));
            }

        }else if (type==13){
            // On-threshold: an empty field sends 0, and the single light's NumberLL is updated
            // only when the field has text. Groups get no model update.
            int value=0;
            if (!onThresholdEdit.getText().toString().equals("")) {
                if (photocell5fcText.getText().toString().equals("5fc")) {
                    value= (int) ((double) (Integer.parseInt(onThresholdEdit.getText().toString())* 10.764)+0.5);
                }else {
                    value=Integer.parseInt(onThresholdEdit.getText().toString());
                }

                if (!isGroup){
                    light.setNumberLL(value);
                }

            }
            String bbb = Integer.toHexString(value);
            byte[] idBytes = HexUtils.hexToBytes(bbb);
            if (idBytes.length <= 1) {
                low = HexUtils.hexToByte(HexUtils.byteToHex(idBytes[0]));
                low2 = 0;
            } else {
                low2 =HexUtils.hexToByte(HexUtils.byteToHex(idBytes[0]));
                low = HexUtils.hexToByte(HexUtils.byteToHex(idBytes[1]));
            }

        }else if (type==12){
            // Off-threshold: same conversion, but the single light's NumberLH is set even when the
            // field is empty, to 0. The byte split is the same with the branches swapped.
            int value=0;

            if (!offThresholdEdit.getText().toString().equals("")) {
                if (photocell5fcText.getText().toString().equals("5fc")) {
                    value= (int) ((double) (Integer.parseInt(offThresholdEdit.getText().toString())* 10.764)+0.5);
                }else {
                    value=Integer.parseInt(offThresholdEdit.getText().toString());
                }

            }
            if (!isGroup){
                light.setNumberLH(value);
            }

            String bbb = Integer.toHexString(value);
            byte[] idBytes = HexUtils.hexToBytes(bbb);

            if (idBytes.length > 1) {
                low2 =HexUtils.hexToByte(HexUtils.byteToHex(idBytes[0]));
                low = HexUtils.hexToByte(HexUtils.byteToHex(idBytes[1]));
            } else {
                low = HexUtils.hexToByte(HexUtils.byteToHex(idBytes[0]));
                low2 = 0;
            }

        }
        byte[] setting1 = new byte[]{(byte) 0x01, (byte) 0x08, low, 0};

        byte[] setting2 = new byte[]{(byte) 0x01, (byte) 0x01, (byte) holdTime,(byte)  high};
        byte[] setting3 = new byte[]{(byte) 0x01, (byte) 0x03, (byte) remindTime,(byte)  high1};
        byte[] setting4 = new byte[]{(byte) 0x01, (byte) 0x04,(byte)  remindLum, 0};
        byte[] setting6 = new byte[]{(byte) 0x01, (byte) 0x06,(byte)  sensitivity, 0};


        // Uses the field situation (0 occupancy, 1 vacancy), not the local override minutes. Only
        // type 14 sends it.
        byte[] setting11 = new byte[]{(byte) 0x01, (byte) 0x0b, (byte) this.situation, 0};

        byte[] setting15 = new byte[]{(byte) 0x01, (byte) 0x0f, low, low2};
        byte[] setting13 = new byte[]{(byte) 0x01, (byte) 0x0D, low, low2};
        byte[] setting12 = new byte[]{(byte) 0x01, (byte) 0x0c, low, low2};
        // Carries the override minutes; a full save sends it only in occupancy.
        byte[] setting14 = new byte[]{(byte) 0x01, (byte) 0x13, (byte) situation, 0};


        int destinationAddress;

        // Group mode always writes the group-level fields whatever the type. The member lights are
        // updated only with the fields that belong to the type: all of them for 3, auto for 0, IR
        // for 2, sensitivity for 1.
        if (isGroup) {
            destinationAddress = group.getGroupAddress();
            group.setInfraredEnable(isEnableIr);
            group.setAutoEnable(isEnableAuto);
            group.setLightOnHoldingTime(holdTime);
            group.setLightOffRemindTime(remindTime);
            group.setRemindLumRate(remindLum);
            group.setSensitivity(sensitivity);

            for (int j = 0; j < group.getLights().size(); j++) {


                if (type == 3) {

                    group.getLights().get(j).setLightOnHoldingTime(holdTime);
                    group.getLights().get(j).setLightOffRemindTime(remindTime);
                    group.getLights().get(j).setRemindLumRate(remindLum);
                    group.getLights().get(j).setAutoEnable(isEnableAuto);
                    group.getLights().get(j).setInfraredEnable(isEnableIr);
                    group.getLights().get(j).setSensitivity(sensitivity);
                } else if (type == 0) {
                    group.getLights().get(j).setAutoEnable(isEnableAuto);

                } else if (type == 2) {
                    group.getLights().get(j).setInfraredEnable(isEnableIr);

                } else if (type == 1) {
                    group.getLights().get(j).setSensitivity(sensitivity);

                }

            }


        } else {
            // Single mode writes only the fields that belong to the type. Threshold types changed
            // the model earlier, in onClick or in the type 12 and 13 branches above.
            destinationAddress = light.getMeshAddress();


            if (type == 3) {
                light.setLightOnHoldingTime(holdTime);
                light.setLightOffRemindTime(remindTime);
                light.setRemindLumRate(remindLum);
                light.setAutoEnable(isEnableAuto);
                light.setInfraredEnable(isEnableIr);
                light.setSensitivity(sensitivity);

            } else if (type == 0) {

                light.setAutoEnable(isEnableAuto);

            } else if (type == 2) {

                light.setInfraredEnable(isEnableIr);

            } else if (type == 1) {

                light.setSensitivity(sensitivity);

            }


        }


        // number of packets to send, one per emitted tick
        final int x;
        // Types outside the listed set give 0, and then no packet is sent at all.
        if (type == 3) {
            x = sensitivityOn ? 6 : 5;
        } else if (type == 0 || type == 2) {
            x = 1;
        } else if (type == 1 ||type == 4 ||type == 5||
                type == 6||type == 7||type == 13 ||type == 12||type == 14
        ) {

            x = 1;
        }else {
            x = 0;
        }

        RxTimers.retryWithDefaults(x).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                // A full save sends one payload per tick in a fixed order: mode, hold time, remind
                // time, remind brightness, override, sensitivity. Tick 4 sends nothing in vacancy,
                // and tick 5 comes only when sensitivityOn made the count 6.
                if (type == 3) {
                    if (aLong == 0) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting1);
                    } else if (aLong == 1) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting2);
                    } else if (aLong == 2) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting3);
                    } else if (aLong == 3) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting4);
                    } else if (aLong == 4) {
                        // Reads the field situation because the local variable of the same name
                        // holds minutes.
                        if (SensorSettingsActivity.this.situation == 0) {

                            TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting14);
                        }
                    } else if (aLong == 5) {
                        TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting6);
                    }


                } else if (type == 0 || type == 2) {

                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting1);
                } else if (type == 1 ) {

                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting6);
                }
                else if (type == 4 ||type == 5||type == 6||type == 7) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting15);
                }else if (type == 13){
                    LogHelper.logInfo("ldk--onThreshold",Arrays.toString(setting13));
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting13);
                }else if (type == 12){
                    LogHelper.logInfo("ldk--offThreshold",Arrays.toString(setting12));
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting12);
                }else if (type == 14){
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, destinationAddress, setting11);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the dialog closes and a toast shows. A full save still closes the
                // screen, while other types refresh the IR-dependent rows and hide the tips.
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));

                if (type == 3) {
                    SensorSettingsActivity.this.finish();
                } else {

                if (type == 2) {
                    settingLayout.setVisibility(isEnableIr ? View.VISIBLE : View.GONE);
                    if (isGroup) {
                        mdLayout.setVisibility(isEnableIr && !group.isOnlyPC() ? View.VISIBLE : View.GONE);
                    } else {
                        mdLayout.setVisibility(isEnableIr && !light.isPcLight() ? View.VISIBLE : View.GONE);
                    }

                }

                autoEnableTipText.setVisibility(View.GONE);
                sensitivityTipText.setVisibility(View.GONE);
                infraredTipText.setVisibility(View.GONE);}

            }

            @Override
            public void onComplete() {
                // A full save closes the screen and type 14 saves the occupancy mode to
                // preferences. Other types refresh the IR-dependent rows and hide the mismatch
                // tips, since the group now holds one value.
                dismissLoadingDialog();

                if (type == 3) {
                    SensorSettingsActivity.this.finish();
                }else if (type == 14) {
                    LightPrefs.setSensorOccupancyType(occupancyMode);
                } else {

                    if (type == 2) {
                        settingLayout.setVisibility(isEnableIr ? View.VISIBLE : View.GONE);

                        if (isGroup) {
                            mdLayout.setVisibility(isEnableIr && !group.isOnlyPC() ? View.VISIBLE : View.GONE);
                        } else {
                            mdLayout.setVisibility(isEnableIr && !light.isPcLight() ? View.VISIBLE : View.GONE);
                        }

                    }

                    autoEnableTipText.setVisibility(View.GONE);
                    sensitivityTipText.setVisibility(View.GONE);
                    infraredTipText.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Packs the values under the keys loadData reads. When sameMap is passed without elements it
     * arrives as an empty array, and updateSensorUi then leaves the tip texts alone.
     */
    public static void launch(BaseActivity activity, int id, boolean isGroup, int holdTime, int remindTime,
                              int remindLum, boolean showSensitivity, int sensitivity, boolean enableAuto,
                              boolean enableIr, boolean... sameMap) {
        final Intent intent = new Intent(activity, SensorSettingsActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("dimming_lamp_address", id);
        bundle.putBoolean("dimming_is_group", isGroup);
        bundle.putInt("sensor_hold_time", holdTime);
        bundle.putInt("sensor_remind_time", remindTime);
        bundle.putInt("sensor_remind_lum", remindLum);
        bundle.putBoolean("sensor_show_sensitivity", showSensitivity);
        bundle.putInt("sensor_sensitivity", sensitivity);
        bundle.putBoolean("sensor_enable_auto", enableAuto);
        bundle.putBoolean("sensor_enable_ir", enableIr);
        bundle.putBooleanArray("sensor_group_same", sameMap);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Every type shows the same loading dialog. Each early return below dismisses it; on the
     * normal path saveSensorSettings dismisses it when its stream completes or fails.
     */
    private void submitChanges(int type) {

        if (type==3){
            showLoadingDialog();
        }else {
            if (type==14){
                showLoadingDialog();
            }else {
                showLoadingDialog();
            }

        }


        // Without a connected device nothing is changed or sent.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            dismissLoadingDialog();
            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), UiUtils.getAppString(R.string.I_know));
            return;
        }

        // Without high permission, the control the user just changed is put back: pickers to the
        // snapshot values, toggles flipped back. Then a denied dialog shows. Types without a
        // branch here, such as threshold and occupancy saves, show only the dialog.
        if (!Pins.getInstance().isHighPermission()) {
            if (type == 3) {
                holdTimePicker.stopScrolling();
                remindTimePicker.stopScrolling();
                remindLumPicker.stopScrolling();

                holdTimePicker.setValue(this.savedHoldTime);
                remindTimePicker.setValue(this.savedRemindTime);
                remindLumPicker.setValue(this.savedRemindLum);
            } else if (type == 0) {
                autoToggle.setChecked(!autoToggle.isChecked());
            } else if (type == 2) {
                irToggle.setChecked(!irToggle.isChecked());
            } else if (type == 1) {
                sensitivityPicker.stopScrolling();
                sensitivityPicker.setValue(this.savedSensitivity);
            }
            dismissLoadingDialog();
            showPermissionDeniedDialog();
        } else {
            // Same 60-means-none mapping as in saveSensorSettings. The override time and
            // disable-motion flag reach the model only in occupancy, because this.situation is 0
            // only then.
            int situation = overridePicker.getValue();
            if (situation == 60) situation = 0;


            if (this.situation == 0) {
                if (!isGroup) {
                    light.setSituation(occupancyMode ? 1 : 2);
                    light.setManualOffOverrideTime(situation);
                    light.setDisMotion(disMotion);
                } else {
                    group.setManualOffOverrideTime(situation);
                    for (int j = 0; j < group.getLights().size(); j++) {
                        group.getLights().get(j).setManualOffOverrideTime(situation);
                        group.getLights().get(j).setDisMotion(disMotion);

                    }
                }
            }


            // saveSensorSettings runs after the sync whether it succeeds or fails, so the device
            // commands are sent in both cases.
            LampDataSync.startSync(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    saveSensorSettings(type);
                }

                @Override
                public void onError(String errorCode, Exception ex) {
                    saveSensorSettings(type);
                }
            });
        }
    }

    /**
     * Reads the stored override minutes and occupancy choice (1 = occupancy) and sets the radio
     * buttons and the override row from them. It then calls setSituation2, which writes 1 or 2
     * back to the model, so a group situation other than 1 is stored as 2.
     */
    private void loadOverrideState() {
        int situation = 0;

        if (isGroup) {
            if (group != null) {
                situation = group.getManualOffOverrideTime();
                if(group.getSituation()==1){
                    occupancyRadio.setChecked(true);
                    if (isNicorApp) {
                        overrideModeLayout.setVisibility(View.GONE);
                    } else {
                        overrideModeLayout.setVisibility(View.VISIBLE);
                    }
                    setSituation2(true);
                }else{
                    vacancyRadio.setChecked(true);
                    overrideModeLayout.setVisibility(View.GONE);
                    setSituation2(false);

                }
            }
        } else {
            if (light != null) {
                // Shows the motion-detection row unconditionally; updateSensorUi, which runs
                // afterwards in loadData, sets its final visibility.
                mdLayout.setVisibility(View.VISIBLE);
                occupancyMode = light.getSituation() == 1;
                situation = light.getManualOffOverrideTime();

                if (occupancyMode) {
                    occupancyRadio.setChecked(true);
                    if (isNicorApp) {
                        overrideModeLayout.setVisibility(View.GONE);
                    } else {
                        overrideModeLayout.setVisibility(View.VISIBLE);
                    }
                    setSituation2(true);
                } else {
                    vacancyRadio.setChecked(true);
                    overrideModeLayout.setVisibility(View.GONE);
                    setSituation2(false);
                }
            }
        }

        // Only 1..59 are shown as stored. 0 or 60 and up show as 60, which the save paths send
        // back as 0.
        if (situation > 0 && situation < 60) {
            overridePicker.setValue(situation);
        } else {
            overridePicker.setValue(60);
        }
    }

    /**
     * Must run before any setValue so the seeded values land inside these ranges. Hold and remind
     * times treat the top value 60 as the 0xFFFF code, and the override picker treats 60 as none.
     */
    private void initPickerRanges() {
        holdTimePicker.setMinValue(1);
        holdTimePicker.setMaxValue(60);
        remindTimePicker.setMinValue(0);
        remindTimePicker.setMaxValue(60);
        remindLumPicker.setMinValue(1);
        remindLumPicker.setMaxValue(100);
        sensitivityPicker.setMinValue(10);
        sensitivityPicker.setMaxValue(100);
        overridePicker.setMinValue(1);
        overridePicker.setMaxValue(60);
    }

    @Override
    public void loadData() {
        super.loadData();

        Bundle bundle = getIntent().getExtras();

        // With no extras, or when the address matches no group or light, the method returns before
        // any view is filled, leaving the layout defaults.
        if (null == bundle) {
            return;
        }
        group = null;
        light = null;

        isGroup = bundle.getBoolean("dimming_is_group", false);
        lightAddress = bundle.getInt("dimming_lamp_address");

        if (isGroup) {
            group = Groups.getGroupByAddress(lightAddress);
            if (group == null) {
                return;
            }
            LogHelper.logWarn("group===========" + group);

            disMotion=group.getDisMotion();

            String name = group.getGrpName();
            titleTextView.setText(name);
        } else {
            light = Lights.getByMeshAddress(lightAddress);
            if (null == light) {
                return;
            }
            LogHelper.logWarn("light2===========" + light);


            disMotion=light.getDisMotion();

            String name = light.getLgtName();
            titleTextView.setText(name);
        }
        // Order matters: disMotion, read above, is used by updateSensorUi, and the picker ranges
        // must exist before loadOverrideState and updateSensorUi set values. Auto and IR default
        // to true when the extras lack them; numbers default to 0, which updateSensorUi replaces
        // with its own defaults.
        initThresholdMap();
        initPickerRanges();
        loadOverrideState();
        updateSensorUi(bundle.getInt("sensor_hold_time"),
                bundle.getInt("sensor_remind_time"),
                bundle.getInt("sensor_remind_lum"),
                bundle.getBoolean("sensor_show_sensitivity", false),
                bundle.getInt("sensor_sensitivity"),
                bundle.getBoolean("sensor_enable_auto", true),
                bundle.getBoolean("sensor_enable_ir", true),
                bundle.getBooleanArray("sensor_group_same"));
    }

    /**
     * Fits the four delay tip labels to their text using UiUtils.fitTextSize, with a limit of 150
     * for the two plain tips and 200 for the two vertical ones.
     */
    public void adjustTipTextSize() {
        TextView tip1 = (TextView) findViewById(R.id.ic_sensor_delay_tip1);
        TextView tip2 = (TextView) findViewById(R.id.ic_sensor_delay_tip2);
        TextView verTip1 = (TextView) findViewById(R.id.ic_sensor_delay_ver_tip1);
        TextView verTip2 = (TextView) findViewById(R.id.ic_sensor_delay_ver_tip2);

        UiUtils.fitTextSize(tip1, tip1.getText().toString(), 150);
        UiUtils.fitTextSize(tip2, tip2.getText().toString(), 150);
        UiUtils.fitTextSize(verTip1, verTip1.getText().toString(), 200);
        UiUtils.fitTextSize(verTip2, verTip2.getText().toString(), 200);

    }

    @Override
    public void initListeners() {
        super.initListeners();
        // All of these clicks go to onClick below.
        confirmTextView.setOnClickListener(this);

        photocell5fcText.setOnClickListener(this);
        photocell50fcText.setOnClickListener(this);
        photocell100fcText.setOnClickListener(this);
        onPhotocellSendText.setOnClickListener(this);
        offPhotocellSendText.setOnClickListener(this);
        photocellCalText.setOnClickListener(this);
        dhSettingButton.setOnClickListener(this);
        iv_info.setOnClickListener(this);


        // Ignored while initializing. Otherwise the photocell row shows only for a PC-only group
        // or a PC light that is being switched on, and then an auto-only save (type 0) is
        // submitted.
        autoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!initializing) {
                    {
                        if (isGroup){
                            if (group != null && group.isOnlyPC()) {
                                photocellLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            }else {
                                photocellLayout.setVisibility(View.GONE);
                            }

                        }else {
                            if (light != null && light.isPcLight()) {
                                photocellLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            }else {
                                photocellLayout.setVisibility(View.GONE);
                            }
                        }

                    }


                    dhSettingButton.setVisibility(isChecked && !isKeystoneApp && !isNicorApp ? View.VISIBLE : View.INVISIBLE);
                    submitChanges(0);
                }
            }
        });

        // Ignored while initializing. Shows the disable-motion row whenever IR is on, in group
        // mode too, and resyncs motionToggle without sending. Then an IR-only save (type 2) is
        // submitted.
        irToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!initializing) {
                    disMotionLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked){
                        motionToggle.setChecked(disMotion == 0 ? false : true);
                    }

                    if (isGroup){
                        if (group != null && group.isHasSensitivity()) {
                            sensitivityLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }else {
                        if (light != null && light.isHasSensitivity()) {
                            sensitivityLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }

                    submitChanges(2);
                }
            }
        });


        // Unlike the toggle listeners, this one does not check initializing, so every change of
        // the checked radio submits a type 14 save. The group parameter shadows the field, which
        // is why the field is reached through SensorSettingsActivity.this.
        infraredGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.sensor_infrared_occupancy_id:

                        if (isNicorApp) {
                            overrideModeLayout.setVisibility(View.GONE);
                        } else {
                            overrideModeLayout.setVisibility(View.VISIBLE);
                        }
                        setSituation2(true);
                        if (!isGroup) {
                            light.setSituation(1);

                        } else {
                            SensorSettingsActivity.this.group.setSituation(1);
                            for (int j = 0; j < SensorSettingsActivity.this.group.getLights().size(); j++) {
                                SensorSettingsActivity.this.group.getLights().get(j).setSituation(1);
                            }
                        }
                        submitChanges(14);

                        break;
                    case R.id.sensor_infrared_vacancy_id:
                        overrideModeLayout.setVisibility(View.GONE);
                        setSituation2(false);
                        submitChanges(14);

                        break;
                }
            }
        });

        // Also has no initializing check; onMotionToggled's comparison with disMotion keeps
        // programmatic setChecked calls from sending.
        motionToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            onMotionToggled(compoundButton,b);
        });
    }

    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(UiUtils.getAppString(R.string.save));
        sensitivityLayout = (LinearLayout) findViewById(R.id.line_sensor_sensitivity);
        disMotionLayout= (LinearLayout) findViewById(R.id.ll_disMotion);
        settingLayout = (LinearLayout) findViewById(R.id.line_sensor_setting);
        photocellLayout = (LinearLayout) findViewById(R.id.line_photocell);
        autoEnableLayout = (RelativeLayout) findViewById(R.id.rl_sensor_enable_auto);
        irLayout = (RelativeLayout) findViewById(R.id.rl_ir);
        sensitivityPicker = (NumberPickerView) findViewById(R.id.picker_sensitivity);
        autoToggle = (ToggleButton) findViewById(R.id.toggleBtn_auto);
        dhSettingButton = (ImageButton) findViewById(R.id.ib_dhSetting);
        irToggle = (ToggleButton) findViewById(R.id.toggleBtn_ir);
        holdTimePicker = (NumberPickerView) findViewById(R.id.picker_holdTime);
        remindTimePicker = (NumberPickerView) findViewById(R.id.picker_remindTime);
        remindLumPicker = (NumberPickerView) findViewById(R.id.picker_remindLum);
        autoEnableText = (TextView) findViewById(R.id.tv_auto_enable);
        photocell5fcText = (TextView) findViewById(R.id.sensor_photocell_5fc);
        photocell50fcText = (TextView) findViewById(R.id.sensor_photocell_50fc);
        photocell100fcText = (TextView) findViewById(R.id.sensor_photocell_100fc);
        photocellValueEdit = (EditText) findViewById(R.id.sensor_photocell_value);
        photocellCalText = (TextView) findViewById(R.id.sensor_photocell_cal);
        autoEnableTipText = (TextView) findViewById(R.id.tv_auto_enable_tip);
        sensitivityTipText = (TextView) findViewById(R.id.tv_sensitivity_tip);
        infraredTipText = (TextView) findViewById(R.id.tv_infrared_detector_tip);
        irText = (TextView) findViewById(R.id.tv_ir);

        occupancyRadio = (RadioButton) findViewById(R.id.sensor_infrared_occupancy_id);
        vacancyRadio = (RadioButton) findViewById(R.id.sensor_infrared_vacancy_id);
        //motion
        motionToggle = (ToggleButton) findViewById(R.id.toggleBtn_motion);
        mdLayout = (RelativeLayout) findViewById(R.id.rl_md);
        infraredGroup = (RadioGroup) findViewById(R.id.sensor_infrared_gr_id);
        overrideModeLayout = (LinearLayout) findViewById(R.id.sensor_infrared_mode_Override_id);

        overridePicker = (NumberPickerView) findViewById(R.id.picker_override);

        onThresholdLayout = (LinearLayout) findViewById(R.id.ll_onThreshold);
        offThresholdLayout = (LinearLayout) findViewById(R.id.ll_offThreshold);
        onThresholdEdit = (EditText) findViewById(R.id.et_onThreshold);
        offThresholdEdit = (EditText) findViewById(R.id.et_offThreshold);
        onPhotocellSendText = (TextView) findViewById(R.id.on_photocell_send);
        offPhotocellSendText = (TextView) findViewById(R.id.off_photocell_send);


        iv_info=findViewById(R.id.iv_info);


        // Threshold rows start visible and are hidden below only for the Cmax package flag.
        onThresholdLayout.setVisibility(View.VISIBLE);
        offThresholdLayout.setVisibility(View.VISIBLE);
        // Sets the per-package flags that updateSensorUi, loadOverrideState and the listeners read
        // later. For any other package name all four stay false and nothing is hidden here.
        switch (getApplicationInfo().packageName) {
            case "com.melrotia.smartlight.light3.cmax":
                isCmaxApp = true;
                break;
            case "com.keystone.smartloop.light3":
                isKeystoneApp = true;
                dhSettingButton.setVisibility(View.GONE);
                break;
            case "com.melrotia.keilton.bluetooth.light3":
                isKeiltonApp = true;
                break;
            case "com.melrotia.nicor.bluetooth.light3":
                dhSettingButton.setVisibility(View.GONE);
                overrideModeLayout.setVisibility(View.GONE);
                isNicorApp = true;
                break;
        }

        if (isCmaxApp){
            onThresholdLayout.setVisibility(View.GONE);
            offThresholdLayout.setVisibility(View.GONE);
        }else {

            // Set photoelectric threshold
            onThresholdLayout.setVisibility(View.VISIBLE);
            offThresholdLayout.setVisibility(View.VISIBLE);
        }




        adjustTipTextSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The save button sends the full settings set (type 3), and the screen closes when
            // that finishes.
            case R.id.title_tv_confirm:
                submitChanges(3);
                break;
            // Preset buttons store thresholds 50, 500 or 1000 on the light or on every group
            // member, then send types 4, 5 and 6, which use the matching preset bytes.
            case R.id.sensor_photocell_5fc:
                if (isGroup){
                    for (int j = 0; j < group.getLights().size(); j++) {
                        group.getLights().get(j).setThreshold(50);

                    }
                }else {
                    light.setThreshold(50);
                }
                submitChanges(4);
                break;
            case R.id.sensor_photocell_50fc:
                if (isGroup){
                    for (int j = 0; j < group.getLights().size(); j++) {
                        group.getLights().get(j).setThreshold(500);

                    }
                }else {
                    light.setThreshold(500);
                }
                submitChanges(5);

                break;
            case R.id.sensor_photocell_100fc:
                if (isGroup){
                    for (int j = 0; j < group.getLights().size(); j++) {
                        group.getLights().get(j).setThreshold(1000);

                    }
                }else {
                    light.setThreshold(1000);
                }
                submitChanges(6);
                break;
            // Clamps the custom value to 0..300 with the 5fc label, otherwise 0..3000, and writes
            // it back to the field before type 7 reads it. For example, 450 with the 5fc label
            // becomes 300 and is sent as 3229. The model stores the clamped number as typed, not
            // the lux value.
            case R.id.sensor_photocell_cal:
                String value = photocellValueEdit.getText().toString();
                int a=0;
                if (value.equals("")) {
                    a = 0;
                } else {
                    a=Integer.parseInt(value);
                }
                if (photocell5fcText.getText().toString().equals("5fc")) {
                    if (a > 0) {
                        a = a >= 300 ? 300 : a;
                    } else {
                        a = 0;
                    }
                } else {
                    if (a > 0) {
                        a = a >= 3000 ? 3000 : a;
                    } else {
                        a = 0;
                    }
                }
                if (isGroup){
                    for (int j = 0; j < group.getLights().size(); j++) {
                        group.getLights().get(j).setThreshold(a);

                    }
                }else {
                    light.setThreshold(a);
                }
                photocellValueEdit.setText(String.valueOf(a));
                submitChanges(7);
                break;

            // The parsed number is not used; saveSensorSettings reads and converts the field
            // itself for type 13. A non-numeric entry throws in parseInt here.
            case R.id.on_photocell_send:
                String value1 = onThresholdEdit.getText().toString();
                int a1 = 0;

                if (!value1.equals("")) {
                    a1 = Integer.parseInt(value1);
                }



                if (photocell5fcText.getText().toString().equals("5fc")) {
                } else {
                }

                submitChanges(13);
                break;

            // As with the on-threshold button, saveSensorSettings reads the field itself for type
            // 12.
            case R.id.off_photocell_send:
                String value2 = offThresholdEdit.getText().toString();
                int a2 = 0;

                if (!value2.equals("")) {
                    a2 = Integer.parseInt(value2);
                }
                if (photocell5fcText.getText().toString().equals("5fc")) {

                } else {
                }
                submitChanges(12);
                break;
            // Opens the daylight-harvesting screen for the same target only with high permission;
            // otherwise a denied dialog shows.
            case R.id.ib_dhSetting:
                if (!Pins.getInstance().isHighPermission()) {
                    showPermissionDeniedDialog();
                    return;

                } else {
                    DaylightHarvestingSettingActivity.start(this, isGroup, lightAddress,0);
                }
                break;
            case R.id.iv_info:

                // Shows the disable-motion explanation with a single acknowledge button, which
                // just closes the dialog.
                showOptionDialog(UiUtils.getAppString(R.string.prompt),
                        getString(R.string.disable_motion_tips),
                        "",
                        getString(R.string.I_know),
                        null,
                        (dialog) -> {
                    onDisMotionTipClick(dialog);
                        });
                break;

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume and never set back to true, so from the first resume on the
        // toggle listeners send commands.
        initializing = false;
    }

    private void onDisMotionTipClick(View dialog){
        dismissAlertDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sensor_settings_new;
    }
}
