/*
 * Android screen that edits one mesh switch or sensor, found by the "switch_address" intent extra,
 * and writes its key bindings to the device through the light service. initViews binds the views
 * and loads the Switche; loadData then picks which key slot to read for the switch type and posts
 * a delayed message that shows the lamp or group selection fragment. Picks arrive in
 * onTargetSelected, which writes target ids, action codes and module types into the switch's real
 * key set. The next-step button either opens a follow-up screen or, for some types, runs a chain
 * of timed commands (sensor parameters, group binding, group linkage, key bindings) that ends in
 * finishAfterSave, which syncs data and closes the screen. Delete removes the switch from the
 * shared model lists and sends commands to the device before the same sync.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.scene.GroupSwitchFragment;
import app.scene.LampSwitchFragment;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.callback.ResultCallback;

import app.util.HexUtils;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.TimerUtils;
import app.util.UiUtils;

import app.util2.StringBytesUtils;

import app.base.PresetActionListener;

import io.reactivex.Observable;
import rx.SimpleObserver;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PresetActionListener so that lamp or group picks reported through onTargetSelected
 * are stored on the switch being edited.
 */
public class EditSwitchActivity extends BaseActivity implements PresetActionListener {
    private TextView switchNameView;
    private TextView switchPowerView;
    private RadioGroup actionRadioGroup;
    private RadioButton lampRadioButton;
    private RadioButton groupRadioButton;
    private FrameLayout contentLayout;
    private Button nextStepButton;
    private TextView titleTextView2;
    /**
     * lampFragment and groupFragment are created lazily in initViews or initFragments and stay
     * null until then, which hideFragments allows for.
     */
    private LampSwitchFragment lampFragment;
    private GroupSwitchFragment groupFragment;
    /**
     * Looked up once in initViews by mesh address and edited in place. Most methods assume it is
     * set and that getRealKeySet holds enough keys for the indices each type uses, up to index 5
     * for type "34"; loadData skips all setup when it is null.
     */
    private Switche switche;
    /**
     * Cached type set in initViews and loadData; only loadData and the name and power dialogs read
     * it, while the other methods read switche.getType() again.
     */
    private String switchType;
    /**
     * Holds 0 until initViews replaces it with the intent extra, or -1 when the extra is missing;
     * it is both the command destination and the key for Lights and Switches lookups.
     */
    private int switchAddress = 0;
    private int lightCount = TelinkLightApplication.getInstance().getRetryCount();
    /**
     * SwitchHandler bound to this activity; it carries the delayed action-type messages from
     * postActionPanel and is cleared in onDestroy.
     */
    private Handler messageHandler = new SwitchHandler(this);

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_switch;
    }

    /**
     * Holds the activity only through a WeakReference, so a delayed message still queued does not
     * keep a closed screen reachable; once the reference is cleared the message is dropped.
     */
    private static class SwitchHandler extends Handler {
        WeakReference<EditSwitchActivity> activityRef;

        SwitchHandler(EditSwitchActivity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            EditSwitchActivity context = activityRef.get();
            if (context == null) {
                return;
            }
            // msg.obj is the action type string from postActionPanel; showActionPage treats "1" as
            // the lamp page and "2" as the group page, and any other string only makes the content
            // area visible.
            context.showActionPage((String) msg.obj);
        }
    }

    /**
     * Shows the selection page 200 ms later through messageHandler rather than at once. An empty
     * type posts nothing, so a key with no saved target leaves both pages hidden.
     */
    private void postActionPanel(final String actionType) {
        if (!UiUtils.isEmpty(actionType)) {
            Message msg = messageHandler.obtainMessage();
            msg.obj = actionType;
            messageHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Supplies three zero bytes for a key position that got no command, so buildPacket receives a
     * payload for every filled slot; each call returns a new array.
     */
    private byte[] defaultBytes(byte[] bytes) {
        return bytes == null ? new byte[]{0, 0, 0} : bytes;
    }

    /**
     * Delete path for the sensor-style types (161, 164, 166 and isGjCS107). It removes the switch
     * from Switches and the light at the same mesh address from Lights and from every group's and
     * scene's light list, then sends opcode -29 with payload {1} to the switch address on each
     * emission of RxTimers.retryWithDefaults(1). Completion syncs and closes via finishAfterSave;
     * an error closes without syncing. The model lists are changed before any command goes out, so
     * a failed send still leaves the entries removed locally.
     */
    private void deleteSwitchAndLights() {
        // The dialog shown here is dismissed by onError or, after completion, by finishAfterSave.
        showLoadingDialog();
        final Light deleteLight = Lights.getByMeshAddress(switchAddress);
        Switche lightSwitch = Switches.getByMeshAddress(switchAddress);
        if (lightSwitch != null) {
            Switches.getSwitches().remove(lightSwitch);
            // The shared count is decremented only for switch types that isLightCount accepts.
            // lightCount starts from getRetryCount() and is written back with setRetryCount.
            if (lightSwitch.isLightCount(lightSwitch.getType())) {
                lightCount--;
                TelinkLightApplication.getInstance().setRetryCount(lightCount);
            }
        } else {
            // A missing switch record is only logged; removing the light and sending the device
            // command still go ahead.
            LogHelper.logWarn(this.simpleName, "deleteSwitch 该开关数据已被覆盖 onError Switches，被删除");
        }
        if (deleteLight != null) {
            if (Lights.getLights().contains(deleteLight)) {
                Lights.getLights().remove(deleteLight);
            }
            // Scanning groups and scenes keeps any of them from still referencing the deleted
            // light; List.remove(Object) drops only the first equal entry in each list.
            for (Group group : Groups.getGroups()) {
                List<Light> lightList = group.getLights();
                if (lightList.contains(deleteLight)) {
                    lightList.remove(deleteLight);
                }
            }
            for (Scene scene : Scenes.getScenes()) {
                List<Light> lightList2 = scene.getLights();
                if (lightList2.contains(deleteLight)) {
                    lightList2.remove(deleteLight);
                }
            }
        } else {
            LogHelper.logWarn(this.simpleName, "deleteSwitch 该开关数据已被覆盖 onError Switches，被删除");
        }
        RxTimers.retryWithDefaults(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long value) {
                LogHelper.logInfo("delete", "onNext", value);
                // The address is read from the field at each emission; it stays the value set in
                // initViews.
                int meshAddress = EditSwitchActivity.this.switchAddress;
                TelinkLightService.getInstance().sendCommand((byte) -29, meshAddress, new byte[]{1});
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.logInfo("delete", "onError");
                EditSwitchActivity.this.dismissLoadingDialog();
                EditSwitchActivity.this.finish();
            }

            @Override
            public void onComplete() {
                LogHelper.logInfo("delete", "onComplete");
                EditSwitchActivity.this.finishAfterSave();
            }
        });
    }

    /**
     * Delete path for the remaining switch types. It removes the switch from Switches and its
     * light from Lights, but not from groups or scenes, then builds one packet for each of slots
     * 1, 2 and 3 with null payloads and broadcasts them with opcode -11 to 65535, the same opcode
     * and address sendKeyBindings uses for key configuration. Completion syncs and closes; an
     * error closes without syncing.
     */
    private void deleteSwitchPackets() {
        Light deleteLight = Lights.getByMeshAddress(switchAddress);
        Switche lightSwitch = Switches.getByMeshAddress(switchAddress);
        if (lightSwitch != null) {
            Switches.getSwitches().remove(lightSwitch);
            if (lightSwitch.isLightCount(lightSwitch.getType())) {
                lightCount--;
                TelinkLightApplication.getInstance().setRetryCount(lightCount);
            }
        } else {
            LogHelper.logWarn(this.simpleName, "deleteSwitch 该开关数据已被覆盖 onError Switches，被删除");
        }
        if (deleteLight != null) {
            Lights.getLights().remove(deleteLight);
        } else {
            LogHelper.logWarn(this.simpleName, "deleteSwitch 该开关数据已被覆盖 onError Switches，被删除");
        }
        byte[] packets1 = LightCommandBuilder.buildPacket(switchAddress, 1, null, null);
        byte[] packets2 = LightCommandBuilder.buildPacket(switchAddress, 2, null, null);
        byte[] packets3 = LightCommandBuilder.buildPacket(switchAddress, 3, null, null);
        // Emissions 0, 1 and 2 each pick one packet and any other value sends nothing, so the
        // three slots go out one per emission in slot order.
        Observable<Long> observable2 = RxTimers.countedSequence(3);
        // Final copies let the anonymous observer capture the three packets.
        final byte[] firstPacket = packets1;
        final byte[] secondPacket = packets2;
        final byte[] thirdPacket = packets3;
        observable2.subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long value) {
                if (value.longValue() == 0) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 65535, firstPacket);
                } else if (value.longValue() == 1) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 65535, secondPacket);
                } else if (value.longValue() == 2) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 65535, thirdPacket);
                }
            }

            @Override
            public void onError(Throwable e) {
                EditSwitchActivity.this.dismissLoadingDialog();
                EditSwitchActivity.this.finish();
            }

            @Override
            public void onComplete() {
                EditSwitchActivity.this.finishAfterSave();
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Picks the action code string stored as a key's second value. Types "21" to "26" give "8";
     * "20", "28", "32", or a current switch of type "35", give "9"; otherwise defaultCode 5 gives
     * "0" and any other default gives "3". Examples: "12" with 5 gives "0", "13" with 4 gives "3",
     * "28" with 5 gives "9", "37" with 3 gives "3".
     */
    private String resolveActionCode(String type, int defaultCode) {
        if (type.equals("22") || type.equals("23") || type.equals("26") || type.equals("21") || type.equals("24") || type.equals("25")) {
            return "8";
        }
        // "35" is tested on this.switche rather than on the type argument; onTargetSelected always
        // passes switche.getType(), so both agree for its calls.
        if (type.equals("20") || type.equals("28") || type.equals("32") || this.switche.getType().equals("35")) {
            return "9";
        }
        if (defaultCode == 5) {
            return "0";
        }
        return "3";
    }

    /**
     * Hides whichever fragments exist. The null checks matter because the sensor-style types
     * create only the group fragment in initViews and never reach initFragments, so lampFragment
     * can be null.
     */
    private void hideFragments(FragmentTransaction transaction) {
        LampSwitchFragment lampSwitchFragment = this.lampFragment;
        if (lampSwitchFragment != null) {
            transaction.hide(lampSwitchFragment);
        }
        GroupSwitchFragment groupSwitchFragment = this.groupFragment;
        if (groupSwitchFragment != null) {
            transaction.hide(groupSwitchFragment);
        }
    }

    /**
     * Adds the lamp fragment (tag "1") and the group fragment (tag "2") to R.id.content only if
     * they were not created yet, then hides both in the same transaction so neither shows until
     * showActionPage picks one.
     */
    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (this.lampFragment == null) {
            this.lampFragment = new LampSwitchFragment();
            transaction.add(R.id.content, this.lampFragment, "1");
        }
        if (this.groupFragment == null) {
            this.groupFragment = new GroupSwitchFragment();
            transaction.add(R.id.content, this.groupFragment, "2");
        }
        hideFragments(transaction);
        transaction.commit();
    }

    /**
     * Rebuilds keySet from realKeySet with every key's selectValuePos reset to -1, then sends the
     * bindings. The list is new but holds the same SwitchKey objects, so the reset also shows
     * through realKeySet. sendKeyBindings reads getKeySet, so the set must be replaced before it
     * runs.
     */
    private void bindSwitchKeys() {
        List<SwitchKey> keySet = new ArrayList<>();
        for (int i = 0; i < this.switche.getRealKeySet().size(); i++) {
            SwitchKey switchKey = (SwitchKey) this.switche.getRealKeySet().get(i);
            switchKey.setSelectValuePos(-1);
            keySet.add(switchKey);
        }
        this.switche.setKeySet(keySet);
        LogHelper.logInfo("ldk--param==", "开始发绑定灯组命令~~~");
        sendKeyBindings();
    }

    /**
     * Last timed step of the sensor save before key bindings. On each emission of
     * rangedSequence(1, 500L, 500L) it sends opcode -8 with payload {1, 2, 1, 0, 100} to the group
     * address groupSid + 32768, so groupSid 5 targets 32773. On completion the local Group at that
     * address, if present, is marked linked with minimum brightness 100 and bindSwitchKeys starts;
     * an error ends the chain with a save-failed toast.
     */
    private void finishGroupLinkage(int groupSid) {
        final int destinationAddress = groupSid + 32768;
        Observable<Long> observable = RxTimers.rangedSequence(1, 500L, 500L);
        final byte[] packet = {1, 2, 1, 0, 100};
        observable.subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte) -8, destinationAddress, packet);
            }

            @Override
            public void onError(Throwable throwable) {
                EditSwitchActivity.this.dismissLoadingDialog();
                EditSwitchActivity.this.showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onComplete() {
                // Same address as destinationAddress, computed again for the lookup.
                Group group = Groups.getGroupByAddress(32768 + groupSid);
                if (group != null) {
                    group.setLinkage(true);
                    group.setMinBrightness(100);
                }
                EditSwitchActivity.this.bindSwitchKeys();
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Second step of the sensor save, started from the timer in sendSensorParams. It splits the
     * group address groupSid + 32768 with LightCommandBuilder.toHexBytes, taking index 1 as
     * bindHigh and index 0 as bindLow, or the single byte as bindHigh with bindLow 0. The packet
     * {1, bindHigh, bindLow, 1} goes out with opcode -41 to that group address on each emission,
     * and completion passes the same groupSid to finishGroupLinkage.
     */
    private void sendGroupBinding(int groupSid) {
        final int destinationAddress = groupSid + 32768;
        byte[] groupBytes = LightCommandBuilder.toHexBytes(destinationAddress);
        byte bindHigh;
        byte bindLow;
        if (groupBytes.length > 1) {
            bindHigh = groupBytes[1];
            bindLow = groupBytes[0];
        } else {
            bindHigh = groupBytes[0];
            bindLow = 0;
        }
        Observable<Long> observable = RxTimers.rangedSequence(1, 500L, 500L);
        final byte[] packet = {1, bindHigh, bindLow, 1};
        observable.subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                int i = destinationAddress;
                TelinkLightService.getInstance().sendCommand((byte) -41, i, packet);
            }

            @Override
            public void onError(Throwable throwable) {
                EditSwitchActivity.this.dismissLoadingDialog();
                EditSwitchActivity.this.showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onComplete() {
                EditSwitchActivity.this.finishGroupLinkage(groupSid);
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * First step of the save for isGjCS107 switches, called from onClick after the loading dialog
     * is shown. It packs the stored sensor settings and the target group from key 0 into a 13-byte
     * packet, hands it to TimerUtils.sendPackets with opcode -3, 500 and a sequence number, and
     * 1500 ms later starts sendGroupBinding. The same parsed group value feeds both the bind bytes
     * here and the group address used in the later steps.
     */
    private void sendSensorParams() {
        int sequenceNumber;
        // The group count seeds the sequence number: 0 or 255 and above is replaced by a random
        // value from 1 to 255, and the result is then incremented. Example: a count of 10 gives
        // 11; the random case gives 2 to 256.
        int groupAddress = TelinkLightApplication.getInstance().getGroupCount();
        if (groupAddress == 0 || groupAddress >= 255) {
            sequenceNumber = ((int) (Math.random() * 255.0d)) + 1;
        } else {
            sequenceNumber = groupAddress;
        }
        sequenceNumber++;
        // First value of key 0 in realKeySet, parsed into sensitivity below, which serves as the
        // group id for binding. A null or empty value becomes "0"; other non-numeric text makes
        // Integer.parseInt throw.
        String targetGroup = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
        if (targetGroup == null || targetGroup.equals("")) {
            targetGroup = "0";
        }
        int sensitivity = Integer.parseInt(targetGroup);
        int pirMode = this.switche.getPirSensitivity();
        int ultraMode = this.switche.getUltraSensitivity();
        int pirDelayType = this.switche.getTriggeredBy();
        int ultraDelayType = this.switche.getHoldBy();
        int pirDelayTime = this.switche.getOffLightTime();
        int ultraDelayTime = this.switche.getHoldTime();
        int ultraRepeat = this.switche.getHoldTimeTwo();
        int brightness = this.switche.getPcValue();
        int pcOffTime = this.switche.getPcOff();
        // pirFlag is 1 only for pirSensitivity 1, else 0; ultraLevel keeps 1 or 2 and becomes 3
        // for any other value.
        int pirFlag = pirMode == 1 ? 1 : 0;
        int ultraLevel;
        if (ultraMode == 1) {
            ultraLevel = 1;
        } else if (ultraMode == 2) {
            ultraLevel = 2;
        } else {
            ultraLevel = 3;
        }
        int holdLevel;
        // holdLevel keeps 1 to 4 and triggerLevel keeps 0 to 4; any other value falls back to 1
        // for both.
        if (ultraDelayType == 1) {
            holdLevel = 1;
        } else if (ultraDelayType == 2) {
            holdLevel = 2;
        } else if (ultraDelayType == 3) {
            holdLevel = 3;
        } else if (ultraDelayType == 4) {
            holdLevel = 4;
        } else {
            holdLevel = 1;
        }
        int triggerLevel;
        if (pirDelayType == 1) {
            triggerLevel = 1;
        } else if (pirDelayType == 2) {
            triggerLevel = 2;
        } else if (pirDelayType == 3) {
            triggerLevel = 3;
        } else if (pirDelayType == 4) {
            triggerLevel = 4;
        } else if (pirDelayType == 0) {
            triggerLevel = 0;
        } else {
            triggerLevel = 1;
        }
        // Worked example for the combined delay-type byte: holdBy 2 and triggeredBy 3 give (2 <<
        // 3) + 3 = 19; holdBy 9 falls back to 1, giving 8 + triggerLevel. triggerLevel never
        // exceeds 4, so it fits in the low three bits.
        byte pirModeHex = (byte) pirFlag;
        byte ultraModeHex = (byte) ultraLevel;
        // hold mode in the upper bits, trigger mode in the lower three bits
        byte pirDelayTypeHex = (byte) ((holdLevel << 3) + triggerLevel);
        // Each timing and brightness value is passed to HexUtils.hexToByte as its hexadecimal
        // text, so 30 is passed as "1e".
        byte pirDelayTimeHex = HexUtils.hexToByte(Integer.toHexString(pirDelayTime));
        byte ultraDelayTimeHex = HexUtils.hexToByte(Integer.toHexString(ultraDelayTime));
        byte ultraRepeatHex = HexUtils.hexToByte(Integer.toHexString(ultraRepeat));
        byte brightnessHex = HexUtils.hexToByte(Integer.toHexString(brightness));
        byte pcOffTimeHex = HexUtils.hexToByte(Integer.toHexString(pcOffTime));
        byte bindHigh = 0;
        byte bindLow = 0;
        // With sensitivity 0 both bind bytes stay 0; otherwise they come from sensitivity + 32768,
        // split the same way as in sendGroupBinding.
        if (sensitivity != 0) {
            byte[] groupBytes = LightCommandBuilder.toHexBytes(sensitivity + 32768);
            if (groupBytes.length > 1) {
                bindHigh = groupBytes[1];
                bindLow = groupBytes[0];
            } else {
                bindHigh = groupBytes[0];
            }
        }
        // Layout: 3, 1, PIR flag, ultra level, delay-type byte, off-light time, hold time, second
        // hold time, brightness, pcOff, 2, bindHigh, bindLow, for 13 bytes in all.
        byte[] packet = {3, 1, pirModeHex, ultraModeHex, pirDelayTypeHex, pirDelayTimeHex, ultraDelayTimeHex, ultraRepeatHex, brightnessHex, pcOffTimeHex, 2, bindHigh, bindLow};
        LogHelper.logInfo("ldk--PIR_VALUE=", "pirS=" + pirMode + ",ultraS=" + ultraMode + ",triggeredBy=" + pirDelayType + ",holdBy=" + ultraDelayType + ",holdTime=" + ultraDelayTime + ",hdTimeTwo=" + ultraRepeat + ",brightness=" + brightness + ",pcOff=" + pcOffTime + ",params==" + Arrays.toString(packet));
        TimerUtils.sendPackets((byte) -3, 500, sequenceNumber, packet, this.switchAddress);
        // The TimerTask runs on the Timer's own background thread, so sendGroupBinding starts
        // there 1500 ms after the parameter send is handed off.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                EditSwitchActivity.this.sendGroupBinding(sensitivity);
            }
        }, 1500);
    }

    /**
     * Builds the command for each key position 0 to 4 and packs them two per packet into slots 1,
     * 2 and 3 (positions 0 and 1, 2 and 3, then 4 alone), then broadcasts them with opcode -11 to
     * 0xFFFF, one per emission of countedSequence(3). Positions outside 0 to 4 are ignored and a
     * repeated position keeps the last key's command. Completion syncs and closes the screen; an
     * error leaves it open with a save-failed toast.
     */
    private void sendKeyBindings() {
        byte[] packets1 = null;
        byte[] packets2 = null;
        byte[] packets3 = null;
        byte[] packets4 = null;
        byte[] packets5 = null;
        for (SwitchKey switchKey : this.switche.getKeySet()) {
            switch (switchKey.getPosition()) {
                case 0:
                    // For type "37" and isGjCS107 switches, position 0 uses an opcode-style
                    // command built from the first key's type and the group parsed from key 0's
                    // first value in realKeySet; the middle argument is 10000 for "37" and 0 for
                    // isGjCS107. Integer.parseInt throws on an empty or non-numeric value, so a
                    // target must be set before this runs.
                    if (!this.switche.getType().equals("37") && !this.switche.isGjCS107(this.switche.getType())) {
                        packets1 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                        break;
                    } else {
                        // Reads the first entry of the rebuilt keySet, which is not necessarily
                        // the key whose position is 0.
                        String bindType = ((SwitchKey) this.switche.getKeySet().get(0)).getType();
                        int group = Integer.parseInt(((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue());
                        if (!this.switche.isGjCS107(this.switche.getType())) {
                            packets1 = LightCommandBuilder.buildOpcodeCommand(bindType, 10000, group);
                            break;
                        } else {
                            packets1 = LightCommandBuilder.buildOpcodeCommand(bindType, 0, group);
                            break;
                        }
                    }
                case 1:
                    packets2 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    break;
                case 2:
                    packets3 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    break;
                case 3:
                    packets4 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    break;
                case 4:
                    packets5 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    break;
            }
        }

        // Positions with no command become three zero bytes; slot 3 carries only position 4 and
        // passes null as its second payload.
        byte[] config1 = LightCommandBuilder.buildPacket(switchAddress, 1, defaultBytes(packets1), defaultBytes(packets2));
        byte[] config2 = LightCommandBuilder.buildPacket(switchAddress, 2, defaultBytes(packets3), defaultBytes(packets4));
        byte[] config3 = LightCommandBuilder.buildPacket(switchAddress, 3, defaultBytes(packets5), null);
        RxTimers.countedSequence(3).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long step) {
                if (step == 0) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, config1);
                } else if (step == 1) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, config2);
                } else if (step == 2) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, config3);
                }
            }

            @Override
            public void onError(Throwable exception) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onComplete() {
                finishAfterSave();
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Shows the lamp page ("1") or group page ("2") and preselects the current target. The key
     * read depends on type: "11" uses key 2; "12", "16", "17", "18", "20", "28", "29", "30" and
     * "36" use key 4; "13", "21" to "26", "32", "33", "35" and "37" use key 0; "34" uses key 5.
     * That key's first value is used only when its type matches the page, else the selection is
     * empty, and the next-step button shows only for a non-blank value.
     */
    private void showActionPage(String type) {
        this.contentLayout.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!this.switche.getType().equals("161") || this.switche.getType().equals("164") || this.switche.isGjCS107(this.switche.getType()) || this.switche.getType().equals("166")) {
            hideFragments(transaction);
        }
        String value = "";
        if (type.equals("1")) {
            this.lampRadioButton.setChecked(true);
            if (this.switche.getType().equals("11")) {
                if (((SwitchKey) this.switche.getRealKeySet().get(2)).getType().equals("1")) {
                    value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(2)).getValues().get(0)).getValue();
                }
            } else if (this.switche.getType().equals("12") || this.switche.getType().equals("16") || this.switche.getType().equals("17") || this.switche.getType().equals("18") || this.switche.getType().equals("30") || this.switche.getType().equals("29") || this.switche.getType().equals("20") || this.switche.getType().equals("28") || this.switche.getType().equals("36")) {
                if (((SwitchKey) this.switche.getRealKeySet().get(4)).getType().equals("1")) {
                    value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0)).getValue();
                }
            } else if (this.switche.getType().equals("13") || this.switche.getType().equals("22") || this.switche.getType().equals("23") || this.switche.getType().equals("26") || this.switche.getType().equals("21") || this.switche.getType().equals("24") || this.switche.getType().equals("25") || this.switche.getType().equals("33")) {
                if (((SwitchKey) this.switche.getRealKeySet().get(0)).getType().equals("1")) {
                    value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                }
            } else if (this.switche.getType().equals("32") || this.switche.getType().equals("35") || this.switche.getType().equals("37")) {
                if (((SwitchKey) this.switche.getRealKeySet().get(0)).getType().equals("1")) {
                    value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                }
            } else if (this.switche.getType().equals("34") && ((SwitchKey) this.switche.getRealKeySet().get(5)).getType().equals("1")) {
                value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(5)).getValues().get(0)).getValue();
            }
            this.nextStepButton.setVisibility(StringBytesUtils.isBlank(value) ? View.GONE : View.VISIBLE);
            this.lampFragment.setSelectedLight(value);
            transaction.show(this.lampFragment);
            transaction.commit();
        } else if (type.equals("2")) {
            if (!this.switche.getType().equals("161") && !this.switche.getType().equals("164") && !this.switche.isGjCS107(this.switche.getType()) && !this.switche.getType().equals("166")) {
                this.groupRadioButton.setChecked(true);
                if (this.switche.getType().equals("11")) {
                    if (((SwitchKey) this.switche.getRealKeySet().get(2)).getType().equals("2")) {
                        value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(2)).getValues().get(0)).getValue();
                    }
                } else if (this.switche.getType().equals("12") || this.switche.getType().equals("16") || this.switche.getType().equals("17") || this.switche.getType().equals("18") || this.switche.getType().equals("30") || this.switche.getType().equals("29") || this.switche.getType().equals("20") || this.switche.getType().equals("28") || this.switche.getType().equals("36")) {
                    if (((SwitchKey) this.switche.getRealKeySet().get(4)).getType().equals("2")) {
                        value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0)).getValue();
                    }
                } else if (this.switche.getType().equals("13") || this.switche.getType().equals("22") || this.switche.getType().equals("23") || this.switche.getType().equals("26") || this.switche.getType().equals("21") || this.switche.getType().equals("24") || this.switche.getType().equals("25") || this.switche.getType().equals("33")) {
                    if (((SwitchKey) this.switche.getRealKeySet().get(0)).getType().equals("2")) {
                        value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                    }
                } else if (this.switche.getType().equals("32") || this.switche.getType().equals("35") || this.switche.getType().equals("37")) {
                    if (((SwitchKey) this.switche.getRealKeySet().get(0)).getType().equals("2")) {
                        value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                    }
                } else if (this.switche.getType().equals("34") && ((SwitchKey) this.switche.getRealKeySet().get(5)).getType().equals("2")) {
                    value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(5)).getValues().get(0)).getValue();
                }
                this.nextStepButton.setVisibility(StringBytesUtils.isBlank(value) ? View.GONE : View.VISIBLE);
            } else if (((SwitchKey) this.switche.getRealKeySet().get(0)).getType().equals("2")) {
                value = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
            }
            this.groupFragment.setSelectedGroup(value);
            transaction.show(this.groupFragment);
            transaction.commit();
        }
    }

    /**
     * Confirmation dialog titled with the switch name. The delete handler checks the connection
     * again, then takes deleteSwitchAndLights for 161, 164, 166 and isGjCS107, which also drops
     * the matching light from groups and scenes, or deleteSwitchPackets for all other types.
     */
    private void showDeleteConfirm() {
        showOptionDialog(String.format(UiUtils.getString2(this, R.string.delete_switch_title), this.switche.getSwitchName()), UiUtils.getString2(this, R.string.delete_switch_tip), UiUtils.getString2(this, R.string.cancel), UiUtils.getString2(this, R.string.delete), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    EditSwitchActivity.this.showInfoDialog(UiUtils.getString2(EditSwitchActivity.this, R.string.prompt), UiUtils.getString2(EditSwitchActivity.this, R.string.login_failed), UiUtils.getString2(EditSwitchActivity.this, R.string.I_know));
                } else if (EditSwitchActivity.this.switche.getType().equals("161") || EditSwitchActivity.this.switche.getType().equals("164") || EditSwitchActivity.this.switche.isGjCS107(EditSwitchActivity.this.switche.getType()) || EditSwitchActivity.this.switche.getType().equals("166")) {
                    EditSwitchActivity.this.deleteSwitchAndLights();
                } else {
                    EditSwitchActivity.this.deleteSwitchPackets();
                }
            }
        });
    }

    /**
     * Starts the screen for the switch at sensorMeshAddress under the "switch_address" extra that
     * initViews reads.
     */
    public static void launch(Context context, int sensorMeshAddress) {
        Intent intent = new Intent(context, EditSwitchActivity.class);
        intent.putExtra("switch_address", sensorMeshAddress);
        context.startActivity(intent);
    }

    /**
     * Fills the screen from switche using the views bound in initViews, so those must already be
     * set; nothing happens when switche is null. Sensor-style types show rated power and the
     * next-step button, post the page for key 0 and return before initFragments, leaving only the
     * group fragment from initViews. Other types hide the power text, post the page for the key
     * their type uses, and add both fragments. Types not listed post no page.
     */
    @Override
    public void loadData() {
        super.loadData();
        if (this.switche != null) {
            this.switchType = this.switche.getType();
            this.switchNameView.setText(this.switche.getSwitchName());
            if (this.switchType.equals("161") || this.switchType.equals("164") || this.switche.isGjCS107(this.switchType) || this.switchType.equals("166")) {
                this.switchPowerView.setVisibility(View.VISIBLE);
                // The text always ends in "W"; the power dialog cuts the number out of it by
                // looking for that letter.
                this.switchPowerView.setText(this.switche.getRatedPower() + "W");
                this.nextStepButton.setVisibility(View.VISIBLE);
                if (this.switche.isGjCS107(this.switchType)) {
                    this.nextStepButton.setText(UiUtils.getAppString(R.string.save));
                }
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(0)).getType());
                return;
            }
            this.switchPowerView.setVisibility(View.GONE);
            if (this.switchType.equals("11")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(2)).getType());
            } else if (this.switchType.equals("12")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(4)).getType());
            } else if (this.switchType.equals("13") || this.switchType.equals("22") || this.switchType.equals("23") || this.switchType.equals("26") || this.switchType.equals("21") || this.switchType.equals("24") || this.switchType.equals("25")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(0)).getType());
            } else if (this.switchType.equals("16") || this.switchType.equals("18") || this.switchType.equals("30") || this.switchType.equals("29") || this.switchType.equals("20") || this.switchType.equals("28")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(4)).getType());
            } else if (this.switchType.equals("17")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(4)).getType());
                // Types "17", "32", "33", "35" and "37" relabel next-step as save because onClick
                // saves them at once through bindSwitchKeys instead of opening another screen.
                this.nextStepButton.setText(UiUtils.getAppString(R.string.save));
            } else if (this.switchType.equals("32") || this.switchType.equals("35") || this.switchType.equals("37")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(0)).getType());
                this.nextStepButton.setText(UiUtils.getAppString(R.string.save));
            } else if (this.switchType.equals("33")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(0)).getType());
                this.nextStepButton.setText(UiUtils.getAppString(R.string.save));
            } else if (this.switchType.equals("34")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(5)).getType());
            } else if (this.switchType.equals("36")) {
                postActionPanel(((SwitchKey) this.switche.getRealKeySet().get(4)).getType());
            }
            // Runs after postActionPanel has queued its 200 ms message, so the fragments are added
            // in a transaction committed before the page switch is handled.
            initFragments();
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        this.addButton.setOnClickListener(this);
        this.nextStepButton.setOnClickListener(this);
        // Radio changes map rb_lamp to page "1" and rb_group to page "2"; any other id does
        // nothing.
        this.actionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i != R.id.rb_group) {
                    if (i == R.id.rb_lamp) {
                        EditSwitchActivity.this.showActionPage("1");
                        return;
                    }
                    return;
                }
                EditSwitchActivity.this.showActionPage("2");
            }
        });
        this.switchNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming needs high permission; without it the tap does nothing.
                if (Pins.getInstance().isHighPermission()) {
                    EditSwitchActivity.this.showConfirmDialog(UiUtils.getString2(EditSwitchActivity.this, R.string.change_switch_name), UiUtils.getString2(EditSwitchActivity.this, R.string.name_tip), UiUtils.getString2(EditSwitchActivity.this, R.string.please_input_switchName), EditSwitchActivity.this.switchNameView.getText().toString(), UiUtils.getString2(EditSwitchActivity.this, R.string.cancel), UiUtils.getString2(EditSwitchActivity.this, R.string.confirm), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name after trimming shows a toast, a name failing
                            // PinQrCode.isSafeName shows the input-rule dialog, and an unchanged
                            // name closes the dialog without syncing. For isGjCS107 switches the
                            // light record at the same mesh address is renamed too, so both
                            // entries match before LampDataSync.syncWithActivity runs.
                            String newName = EditSwitchActivity.this.getAlertDialog().getInput().trim();
                            if (TextUtils.isEmpty(newName)) {
                                EditSwitchActivity.this.showToastResId(R.string.cannot_no_name);
                            } else if (PinQrCode.isSafeName(newName)) {
                                EditSwitchActivity.this.dismissAlertDialog();
                                if (!EditSwitchActivity.this.switche.getSwitchName().equals(newName)) {
                                    EditSwitchActivity.this.switchNameView.setText(newName);
                                    EditSwitchActivity.this.switche.setSwitchName(newName);
                                    if (EditSwitchActivity.this.switche.isGjCS107(EditSwitchActivity.this.switchType)) {
                                        Light light = Lights.getByMeshAddress(EditSwitchActivity.this.switchAddress);
                                        if (light != null) {
                                            light.setLgtName(newName);
                                        }
                                    }
                                    LampDataSync.syncWithActivity(EditSwitchActivity.this);
                                }
                            } else {
                                EditSwitchActivity.this.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                            }
                        }
                    });
                }
            }
        });
        this.switchPowerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Power editing needs high permission, otherwise the permission-denied dialog
                // shows. The dialog is prefilled with the text before "W" in switchPowerView.
                if (Pins.getInstance().isHighPermission()) {
                    EditSwitchActivity.this.showPersistentDialog(UiUtils.getAppString(R.string.change_rated_power), UiUtils.getAppString(R.string.power_tips), UiUtils.getAppString(R.string.please_input_power), EditSwitchActivity.this.switchPowerView.getText().toString().substring(0, EditSwitchActivity.this.switchPowerView.getText().toString().indexOf("W")), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty or non-numeric input parses to 0, and any value of 0 or below
                            // is rejected: the field is reset to "0W" and a toast asks again.
                            // Example: "abc" gives 0 and is rejected; "60" is accepted, shown as
                            // "60W" and stored only if it differs from the current rated power.
                            String name = EditSwitchActivity.this.getAlertDialog().getInput().trim();
                            int rateValue;
                            try {
                                rateValue = TextUtils.isEmpty(name) ? 0 : Integer.parseInt(name);
                            } catch (NumberFormatException e) {
                                rateValue = 0;
                            }
                            if (!TextUtils.isEmpty(name) && rateValue > 0) {
                                EditSwitchActivity.this.dismissAlertDialog();
                                if (EditSwitchActivity.this.switche != null && EditSwitchActivity.this.switche.getRatedPower() != rateValue) {
                                    EditSwitchActivity.this.switchPowerView.setText(rateValue + "W");
                                    EditSwitchActivity.this.switche.setRatedPower(rateValue);
                                    // isGjCS107 switches copy the power onto the light record at
                                    // the same address; the sync here is LampDataSync.sync()
                                    // without the activity.
                                    if (EditSwitchActivity.this.switche.isGjCS107(EditSwitchActivity.this.switchType)) {
                                        Light light = Lights.getByMeshAddress(EditSwitchActivity.this.switchAddress);
                                        if (light != null) {
                                            light.setRatedPower(rateValue);
                                        }
                                    }
                                    LampDataSync.sync();
                                }
                            } else {
                                EditSwitchActivity.this.getAlertDialog().setInputText("0W");
                                EditSwitchActivity.this.showToastMessage(UiUtils.getAppString(R.string.please_enter_tips));
                            }
                        }
                    });
                } else {
                    EditSwitchActivity.this.showPermissionDeniedDialog();
                }
            }
        });
    }

    /**
     * Binds the views, reads the switch address from the intent (-1 if missing) and looks up the
     * switch. For the sensor-style types (161, 164, 166, isGjCS107) the lamp or group choice is
     * hidden and only the group fragment is added and shown under a group-selection heading; other
     * types get their fragments later in loadData.
     */
    @Override
    public void initViews() {
        this.addButton.setImageDrawable(UiUtils.getDrawable(this, R.drawable.btn_delete_style_selector));
        this.switchNameView = (TextView) findViewById(R.id.switchName);
        this.switchPowerView = (TextView) findViewById(R.id.switchPower);
        this.titleTextView2 = (TextView) findViewById(R.id.textView5);
        this.actionRadioGroup = (RadioGroup) findViewById(R.id.rg_actionSelect);
        this.lampRadioButton = (RadioButton) findViewById(R.id.rb_lamp);
        this.groupRadioButton = (RadioButton) findViewById(R.id.rb_group);
        this.contentLayout = (FrameLayout) findViewById(R.id.content);
        this.nextStepButton = (Button) findViewById(R.id.btn_nextStep);
        this.titleTextView.setText(UiUtils.getString2(this, R.string.edit));
        this.switchAddress = getIntent().getIntExtra("switch_address", -1);
        this.switche = Switches.getByMeshAddress(this.switchAddress);
        if (this.switche != null) {
            this.switchType = this.switche.getType();
            if (this.switchType.equals("161") || this.switchType.equals("164") || this.switche.isGjCS107(this.switchType) || this.switchType.equals("166")) {
                this.actionRadioGroup.setVisibility(View.GONE);
                this.contentLayout.setVisibility(View.VISIBLE);
                this.titleTextView2.setText(R.string.please_select_group);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (this.groupFragment == null) {
                    this.groupFragment = new GroupSwitchFragment();
                    transaction.add(R.id.content, this.groupFragment, "2");
                }
                transaction.show(this.groupFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void onSceneIdsSelected(int position, List<String> selected) {
    }

    @Override
    public void onSceneToggled(String type, String value, boolean secondary) {
    }

    /**
     * Stores a lamp or group pick in the switch's key set. For each affected key, value 0 gets the
     * target id, value 1 an action code, value 2 is cleared, and the key type becomes module; an
     * empty targetId writes "" instead. Nothing is sent to the device here; the next-step flow
     * reads these values later.
     */
    @Override
    public void onTargetSelected(String module, String targetId) {
        // Sensor-style types store only key 0's target and type, and return without touching the
        // next-step button, which loadData already shows.
        if (this.switche.getType().equals("161") || this.switche.getType().equals("164") || this.switche.isGjCS107(this.switche.getType()) || this.switche.getType().equals("166")) {
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(0)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            return;
        }
        // Keys and codes by type: "11" writes key 2 with "3" and key 1 with "1"; "13" and "21" to
        // "26" write key 0 with resolveActionCode(type, 4) and key 1 with "1"; "12", "16", "17",
        // "18", "20", "28", "29", "30" write key 4 with resolveActionCode(type, 5); "32", "35",
        // "37" write key 0 with resolveActionCode(type, 3); "33" sets codes "3" and "1" on keys 0
        // and 1 even when clearing, but sets only key 0's type; "34" and "36" write keys 4 and 5
        // with "0" and "1".
        if (this.switche.getType().equals("11")) {
            ((SwitchKey) this.switche.getRealKeySet().get(2)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(2)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : "3");
            ((SwitchKey) this.switche.getRealKeySet().get(2)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(2)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : "1");
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(1)).setType(UiUtils.isEmpty(targetId) ? "" : module);
        } else if (this.switche.getType().equals("13") || this.switche.getType().equals("22") || this.switche.getType().equals("23") || this.switche.getType().equals("26") || this.switche.getType().equals("21") || this.switche.getType().equals("24") || this.switche.getType().equals("25")) {
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : resolveActionCode(this.switche.getType(), 4));
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(0)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : "1");
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(1)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            // Types "24" and "25" also bind key 4 to the same target, with code "7" for "24" and
            // "3" for "25".
            if (this.switche.getType().equals("24")) {
                ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
                ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : "7");
                ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(2).setValue("");
                ((SwitchKey) this.switche.getRealKeySet().get(4)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            } else if (this.switche.getType().equals("25")) {
                ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
                ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : "3");
                ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(2).setValue("");
                ((SwitchKey) this.switche.getRealKeySet().get(4)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            }
        } else if (this.switche.getType().equals("12")) {
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : resolveActionCode(this.switche.getType(), 5));
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(4)).setType(UiUtils.isEmpty(targetId) ? "" : module);
        } else if (this.switche.getType().equals("16") || this.switche.getType().equals("17") || this.switche.getType().equals("18") || this.switche.getType().equals("30") || this.switche.getType().equals("29") || this.switche.getType().equals("20") || this.switche.getType().equals("28")) {
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : resolveActionCode(this.switche.getType(), 5));
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(4)).setType(UiUtils.isEmpty(targetId) ? "" : module);
        } else if (this.switche.getType().equals("32") || this.switche.getType().equals("35") || this.switche.getType().equals("37")) {
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(1).setValue(UiUtils.isEmpty(targetId) ? "" : resolveActionCode(this.switche.getType(), 3));
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(2).setValue("");
            ((SwitchKey) this.switche.getRealKeySet().get(0)).setType(UiUtils.isEmpty(targetId) ? "" : module);
        } else if (this.switche.getType().equals("33")) {
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(1).setValue("3");
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(1)).getValues().get(1).setValue("1");
            ((SwitchKey) this.switche.getRealKeySet().get(0)).setType(UiUtils.isEmpty(targetId) ? "" : module);
        } else if (this.switche.getType().equals("34") || this.switche.getType().equals("36")) {
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(5)).getValues().get(0).setValue(UiUtils.isEmpty(targetId) ? "" : targetId);
            ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(1).setValue("0");
            ((SwitchKey) this.switche.getRealKeySet().get(5)).getValues().get(1).setValue("1");
            ((SwitchKey) this.switche.getRealKeySet().get(4)).setType(UiUtils.isEmpty(targetId) ? "" : module);
            ((SwitchKey) this.switche.getRealKeySet().get(5)).setType(UiUtils.isEmpty(targetId) ? "" : module);
        }
        // The button appears once a target is chosen and hides again when the pick is cleared.
        this.nextStepButton.setVisibility(UiUtils.isEmpty(targetId) ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles the next-step button and R.id.title_iv_add, which starts the delete flow.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_nextStep) {
            // Next-step needs high permission. After that, the key the type uses must have a
            // non-empty type, with the same key mapping as showActionPage, where "33" checks key
            // 0; otherwise a select-action toast shows. Types not listed in that check pass it.
            if (!Pins.getInstance().isHighPermission()) {
                showPermissionDeniedDialog();
                return;
            } else if (this.switche.getType().equals("11") ? !UiUtils.isEmpty(((SwitchKey) this.switche.getRealKeySet().get(2)).getType()) : this.switche.getType().equals("12") ? !UiUtils.isEmpty(((SwitchKey) this.switche.getRealKeySet().get(4)).getType()) : (this.switche.getType().equals("13") || this.switche.getType().equals("22") || this.switche.getType().equals("23") || this.switche.getType().equals("26") || this.switche.getType().equals("21") || this.switche.getType().equals("24") || this.switche.getType().equals("25") || this.switche.getType().equals("33")) ? !UiUtils.isEmpty(((SwitchKey) this.switche.getRealKeySet().get(0)).getType()) : (this.switche.getType().equals("16") || this.switche.getType().equals("17") || this.switche.getType().equals("18") || this.switche.getType().equals("30") || this.switche.getType().equals("29") || this.switche.getType().equals("20") || this.switche.getType().equals("28") || this.switche.getType().equals("36")) ? !UiUtils.isEmpty(((SwitchKey) this.switche.getRealKeySet().get(4)).getType()) : (this.switche.getType().equals("32") || this.switche.getType().equals("35") || this.switche.getType().equals("37")) ? !UiUtils.isEmpty(((SwitchKey) this.switche.getRealKeySet().get(0)).getType()) : this.switche.getType().equals("34") ? !UiUtils.isEmpty(((SwitchKey) this.switche.getRealKeySet().get(5)).getType()) : true) {
                // Types "17", "32", "33", "35" and "37" save here: they need a connected device,
                // then sync data and call bindSwitchKeys whether the sync succeeds or fails.
                if (this.switche.getType().equals("17") || this.switche.getType().equals("32") || this.switche.getType().equals("33") || this.switche.getType().equals("35") || this.switche.getType().equals("37")) {
                    if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                        showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), UiUtils.getAppString(R.string.I_know));
                        return;
                    }
                    LampDataSync.startSync(this, new ResultCallback<String>() {
                        @Override
                        public void onError(String msg, Exception e) {
                            EditSwitchActivity.this.bindSwitchKeys();
                        }

                        @Override
                        public void onSuccess(String data) {
                            EditSwitchActivity.this.bindSwitchKeys();
                        }
                    });
                    return;
                }
                // Types "23", "24", "25", "26", "29" and "30" continue in the touch-scene editor
                // for this switch.
                if (this.switche.getType().equals("23") || this.switche.getType().equals("26") || this.switche.getType().equals("24") || this.switche.getType().equals("25") || this.switche.getType().equals("29") || this.switche.getType().equals("30")) {
                    EditTouch4SwitchSceneActivity.start(this, this.switchAddress);
                } else if (this.switche.getType().equals("161") || this.switche.getType().equals("164") || this.switche.getType().equals("166")) {
                    // Types "161", "164" and "166" pass the group id from key 0 and the stored
                    // sensor settings to the sensor settings screen; nothing is sent from here.
                    // The argument order must match launchSensorSettings: hold time comes before
                    // off-light time, and the pc value comes last.
                    String groupMeshId = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                    int pirMode = this.switche.getPirSensitivity();
                    int ultraMode = this.switche.getUltraSensitivity();
                    int pirDelayType = this.switche.getTriggeredBy();
                    int ultraDelayType = this.switche.getHoldBy();
                    int ultraDelayTime = this.switche.getHoldTime();
                    int pcOffTime = this.switche.getPcOff();
                    int brightness = this.switche.getPcValue();
                    int pirDelayTime = this.switche.getOffLightTime();
                    MTLCSensorSetActivity.launchSensorSettings(this, this.switchAddress, 2, groupMeshId, pirMode, ultraMode, pirDelayType, ultraDelayType, ultraDelayTime, pirDelayTime, pcOffTime, brightness);
                } else if (this.switche.isGjCS107(this.switche.getType())) {
                    // isGjCS107 switches run the device-side save chain from sendSensorParams; the
                    // dialog shown here is dismissed on a failure or by finishAfterSave.
                    showLoadingDialog();
                    sendSensorParams();
                } else if (this.switche.getType().equals("34")) {
                    // Types "34" (key 5) and "36" (key 4) open the second edit screen titled with
                    // the chosen light's name, using the value as a mesh address, or the group's
                    // name, using it as a group id. No screen opens when the record is missing or
                    // the key type is neither "1" nor "2".
                    String str2 = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(5)).getValues().get(0)).getValue();
                    if (str2 == null || str2.equals("")) {
                        showToastMessage(UiUtils.getString2(this, R.string.please_select_switch_action));
                    } else if (((SwitchKey) this.switche.getRealKeySet().get(5)).getType().equals("1")) {
                        Light light1 = Lights.getByMeshAddress(Integer.parseInt(str2));
                        if (light1 != null) {
                            EditSwitch2Activity.start(this, this.switchAddress, light1.getLgtName());
                        }
                    } else if (((SwitchKey) this.switche.getRealKeySet().get(5)).getType().equals("2")) {
                        Group group1 = Groups.getGroupById(str2);
                        if (group1 != null) {
                            EditSwitch2Activity.start(this, this.switchAddress, group1.getGrpName());
                        }
                    }
                } else if (this.switche.getType().equals("36")) {
                    String str3 = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(4)).getValues().get(0)).getValue();
                    if (str3 == null || str3.equals("")) {
                        showToastMessage(UiUtils.getString2(this, R.string.please_select_switch_action));
                    } else if (((SwitchKey) this.switche.getRealKeySet().get(4)).getType().equals("1")) {
                        Light light2 = Lights.getByMeshAddress(Integer.parseInt(str3));
                        if (light2 != null) {
                            EditSwitch2Activity.start(this, this.switchAddress, light2.getLgtName());
                        }
                    } else if (((SwitchKey) this.switche.getRealKeySet().get(4)).getType().equals("2")) {
                        Group group2 = Groups.getGroupById(str3);
                        if (group2 != null) {
                            EditSwitch2Activity.start(this, this.switchAddress, group2.getGrpName());
                        }
                    }
                } else {
                    // Remaining types open the scene editor. The scene id comes from key 0 for
                    // "11", "12" and "16", key 2 for "13", "21" and "22", and key 3 for "18",
                    // "20", "28" and "30"; other types leave it empty.
                    boolean isSequenceScene = false;
                    String sceneMeshId = "";
                    if (this.switche.getType().equals("11")) {
                        sceneMeshId = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                    } else if (this.switche.getType().equals("12") || this.switche.getType().equals("16")) {
                        sceneMeshId = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(0)).getValues().get(0)).getValue();
                    } else if (this.switche.getType().equals("13") || this.switche.getType().equals("22") || this.switche.getType().equals("21")) {
                        sceneMeshId = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(2)).getValues().get(0)).getValue();
                    } else if (this.switche.getType().equals("18") || this.switche.getType().equals("30") || this.switche.getType().equals("20") || this.switche.getType().equals("28")) {
                        sceneMeshId = ((SwitchValue) ((SwitchKey) this.switche.getRealKeySet().get(3)).getValues().get(0)).getValue();
                    }
                    if (!StringBytesUtils.isBlank(sceneMeshId)) {
                        Scene scene = Scenes.findSceneById(sceneMeshId);
                        // isSequenceScene is true only under one specific application package
                        // name, and only when the scene id is 71 to 100 or the scene is flagged as
                        // a sequence. Example: id "85" gives true; id "70" gives true only if
                        // getIsSequence() is 1. Integer.parseInt throws on a non-numeric scene id.
                        if (scene != null && getApplicationInfo().packageName.equals("com.keystone.smartloop.light3") && ((Integer.parseInt(scene.getScnID()) > 70 && Integer.parseInt(scene.getScnID()) <= 100) || scene.getIsSequence() == 1)) {
                            isSequenceScene = true;
                        }
                    }
                    EditSwitchSceneOnOneFregActivity.launch(this, this.switchAddress, isSequenceScene);
                }
            } else {
                showToastMessage(UiUtils.getString2(this, R.string.please_select_switch_action));
            }
        } else if (id == R.id.title_iv_add) {
            // Delete first needs a connected device, then high permission, before the confirmation
            // dialog opens.
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            } else if (!Pins.getInstance().isHighPermission()) {
                showPermissionDeniedDialog();
            } else {
                showDeleteConfirm();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued page message, so showActionPage cannot run after destroy while the
        // activity object is still reachable through the weak reference.
        this.messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Final step of every save or delete chain: syncs data through LampDataSync.startSync, then
     * dismisses the loading dialog and closes the screen whether the sync succeeds or fails.
     */
    private void finishAfterSave() {
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String msg, Exception e) {
                EditSwitchActivity.this.dismissLoadingDialog();
                EditSwitchActivity.this.finish();
            }

            @Override
            public void onSuccess(String data) {
                EditSwitchActivity.this.dismissLoadingDialog();
                EditSwitchActivity.this.finish();
            }
        });
    }
}
