/*
 * Lets the user bind scenes to the keys of a multi-key wall switch, found by the mesh address
 * passed to start(). loadData looks the switch up and adds two fragments: a key-layout fragment
 * chosen by the switch type string, and a shared scene list. Picking a key (onKeyNoChanged) loads
 * that key's three scene ids into the scene list. Changing the scene selection
 * (onSelectionListChanged) writes the ids back into the key and redraws it. Saving checks the
 * connection and permission and syncs lamp data. It then resets every key's selection position,
 * sends all keys as three packets, and returns to MainActivity.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import app.scene.EditSwitchScenesFragment;
import app.scene.FiveKeyT24Fragment;
import app.scene.SwitchSelectionListener;
import app.scene.TouchEmbeddedFragment;
import app.scene.TouchMobileFragment;
import app.scene.TouchT23SwitchEditFragment;
import app.callback.ResultCallback;
import app.util.ActivityStack;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.RxTimers;
import app.util.UiUtils;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import rx.SimpleObserver;

/**
 * 编辑多联开关
 */
public class EditTouch4SwitchSceneActivity extends BaseActivity implements SwitchSelectionListener {

    /**
     * Scene list created in loadData and always added to line_scenes by showTypeFragment;
     * applySceneValues pushes a key's selected ids into it.
     */
    private EditSwitchScenesFragment sceneFragment;

    /**
     * Only the key fragment matching the switch type is created; the others stay null, and
     * onSelectionListChanged switches on the same type strings so it only reaches the one that
     * exists.
     */
    private FiveKeyT24Fragment touch2Fragment;
    private TouchEmbeddedFragment touch4Fragment;
    private TouchT23SwitchEditFragment touch23Fragment;
    private TouchMobileFragment touch3Fragment;

    private Switche switche;
    /**
     * Replaced in loadData by the intent extra, or by -1 when the extra is absent.
     */
    private int switchAddress = 0;//Mesh地址
    /**
     * Key index last chosen through onKeyNoChanged; refreshKeyValues reads it, so it is -1 until a
     * key has been picked.
     */
    private int selectedPosition = -1;
    /**
     * Stands in for an empty key type in refreshKeyValues; it starts empty, so an empty type still
     * ends up in the empty case there.
     */
    private String lastType = "";

    /**
     * 跳转页面
     */
    public static void start(Context context, int switchAddress) {
        Intent intent = new Intent(context, EditTouch4SwitchSceneActivity.class);
        intent.putExtra("switch_address", switchAddress);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_touch4_switch_scene;
    }

    @Override
    public void loadData() {
        super.loadData();
        switchAddress = getIntent().getIntExtra("switch_address", -1);
        // When no switch has this address, showTypeFragment is skipped, so neither the key
        // fragment nor the scene list is added.
        switche = Switches.getByMeshAddress(switchAddress);
        titleTextView.setText(UiUtils.getString2(this, R.string.edit));

        // Must exist before showTypeFragment runs, because that method adds it to the transaction.
        sceneFragment = EditSwitchScenesFragment.newInstance(3, 1);
        if(switche != null) {
            showTypeFragment(switche.getType());
        }

    }

    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        // Assigned here because initListeners registers the click listener on this field and would
        // fail if it were still unset.
        saveButton = findViewById(R.id.btn_saveSwitch);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        saveButton.setOnClickListener(this);
    }


    private Button saveButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_saveSwitch:
                final TelinkLightApplication mApp = TelinkLightApplication.getInstance();
                // With no connected device, only the info dialog is shown and nothing is synced or
                // sent.
                if(mApp.getConnectDevice() == null){
                    showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString( R.string.login_failed), UiUtils.getAppString( R.string.I_know));
                    return;
                }
                Pins pins = Pins.getInstance();
                if(!pins.isHighPermission()){
                    showPermissionDeniedDialog();
                }else {
                    // Both callbacks call clearSelections, so the key commands are sent whether
                    // the sync succeeds or fails.
                    LampDataSync.startSync(this, new ResultCallback<String>() {
                        @Override public void onSuccess(String s) { clearSelections(); }
                        @Override public void onError(String s, Exception e) { clearSelections(); }
                    });
                }
                break;
        }
    }

    @Override
    public void onSelectionListChanged(int pos, List<String> selectedIds) {
        if (selectedIds.size() == 0) {
            switche.getRealKeySet().get(pos).getValues().get(0).setValue("");
            switche.getRealKeySet().get(pos).getValues().get(1).setValue("");
            switche.getRealKeySet().get(pos).getValues().get(2).setValue("");
        }
        if (selectedIds.size() >= 1) {
            switche.getRealKeySet().get(pos).getValues().get(0).setValue(selectedIds.get(0));
            switche.getRealKeySet().get(pos).getValues().get(1).setValue("");
            switche.getRealKeySet().get(pos).getValues().get(2).setValue("");
        }
        if (selectedIds.size() >= 2) {
            switche.getRealKeySet().get(pos).getValues().get(1).setValue(selectedIds.get(1));
            switche.getRealKeySet().get(pos).getValues().get(2).setValue("");
        }
        if (selectedIds.size() >= 3) {
            switche.getRealKeySet().get(pos).getValues().get(2).setValue(selectedIds.get(2));
        }

        // "3" marks the key as bound to scenes; an empty selection clears the type.
        switche.getRealKeySet().get(pos).setType(selectedIds.size() !=0 ? "3" : "");

        // Types 23/26 and 24/25 share a fragment, matching the pairs created in showTypeFragment.
        switch (switche.getType()) {
            case "26":
            case "23":
                touch23Fragment.setSceneKeyText(pos, switche.getRealKeySet().get(pos));
                break;

            case "25":
            case "24":
                touch2Fragment.updateKeyText(pos, switche.getRealKeySet().get(pos));
                break;

            case "30":
                touch3Fragment.updateKeyText(pos, switche.getRealKeySet().get(pos));
                break;

            case "29":
                touch4Fragment.updateKeyText(pos, switche.getRealKeySet().get(pos));
                break;
        }

    }



    @Override
    public void onGroupSelected(int pos, String addr) {
        //noHandle
    }

    @Override
    public void onLightSelected(int pos, String addr) {
        //noHandle
    }

    @Override
    public void onKeyNoChanged(int positon) {
        selectedPosition = positon;
        String type = switche.getRealKeySet().get(positon).getType();
        refreshKeyValues(type);
    }

    /**
     * Adds the key fragment for the type plus the scene list in one transaction; an unlisted type
     * adds only the scene list.
     */
    private void showTypeFragment(String type) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (type) {
            case "26":
            case "23":
                touch23Fragment = TouchT23SwitchEditFragment.newInstance(switchAddress);
                fragmentTransaction.add(R.id.line_switch, touch23Fragment);
                break;
            case "30":
                touch3Fragment = TouchMobileFragment.newInstance(switchAddress);
                fragmentTransaction.add(R.id.line_switch, touch3Fragment);
                break;
            case "25":
            case "24":
                touch2Fragment = FiveKeyT24Fragment.newInstance(switchAddress);
                fragmentTransaction.add(R.id.line_switch, touch2Fragment);
                break;
            case "29":
                touch4Fragment = TouchEmbeddedFragment.newInstance(switchAddress);
                fragmentTransaction.add(R.id.line_switch, touch4Fragment);
                break;
        }
        //加载场景
        fragmentTransaction.add(R.id.line_scenes, sceneFragment);

        fragmentTransaction.commit();
    }

    //对应类型有不同的处理
    private void refreshKeyValues(String type) {
        // Only "" and "3" refresh the scene list; any other key type leaves it unchanged. For
        // example, an empty type becomes lastType "", hits case "", and calls applySceneValues
        // with "3" and the stored key's values.
        if (UiUtils.isEmpty(type)) type = lastType;

        switch (type) {
            case "":
            case "3":  //选择时，改变选择列表
                applySceneValues("3", selectedPosition, collectValues(selectedPosition));
                break;
        }
    }

    private void applySceneValues(String type, int positon, List<String> sceneValues) {
        // A null list gives three empty ids. Otherwise the list needs at least three entries,
        // which collectValues provides when the key has three values.
        String value0 = "", value1 = "", value2 = "";
        if (sceneValues != null) {
            value0 = sceneValues.get(0);
            value1 = sceneValues.get(1);
            value2 = sceneValues.get(2);
        }

        switch (type) {
            case "3": //选择时，改变选择列表
                sceneFragment.setSelectedSceneIds(positon, value0, value1, value2);
                break;
        }
    }

    private byte[] orEmptyBytes(byte[] bytes) {
        // A missing key command becomes three zero bytes, so every slot of each packet still gets
        // bytes.
        if (bytes == null) return new byte[]{0x00, 0x00, 0x00};
        return bytes;
    }

    /**
     * Returns the key's value strings in the same order as its slots, so index 0..2 match
     * value0..value2 in applySceneValues.
     */
    private List<String> collectValues(int position) {
        List<String> values = new ArrayList<>();
        List<SwitchValue> sValues = switche.getRealKeySet().get(position).getValues();
        for (SwitchValue sValue: sValues) {
            values.add(sValue.getValue());
        }
        return values;
    }

    private void clearSelections() {
        // Resets selectValuePos to -1 on every real key and stores them as the key set. This must
        // happen before sendKeyCommands, which reads getKeySet.
        List<SwitchKey> keys = new ArrayList<>();
        for (int ii = 0; ii < switche.getRealKeySet().size(); ii++) {
            switche.getRealKeySet().get(ii).setSelectValuePos(-1);
            keys.add(switche.getRealKeySet().get(ii));
        }
        switche.setKeySet(keys);
        sendKeyCommands();
    }

    /**
     * Keys are placed by their position, 0 to 4, into cmd1 to cmd5. A position outside that range
     * is ignored, and if two keys share a position the later one wins. Each command is built from
     * the key's type parsed to an int.
     */
    private void sendKeyCommands() {
        byte[] cmd1 = null;
        byte[] cmd2 = null;
        byte[] cmd3 = null;
        byte[] cmd4 = null;
        byte[] cmd5 = null;

        for (SwitchKey key : switche.getKeySet()) {
            switch (key.getPosition()) {
                case 0:
                    cmd1 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
                    break;
                case 1:
                    cmd2 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
                    break;
                case 2:
                    cmd3 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
                    break;
                case 3:
                    cmd4 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
                    break;
                case 4:
                    cmd5 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
                    break;
            }
        }

        cmd1 = orEmptyBytes(cmd1);
        cmd2 = orEmptyBytes(cmd2);
        cmd3 = orEmptyBytes(cmd3);
        cmd4 = orEmptyBytes(cmd4);
        cmd5 = orEmptyBytes(cmd5);

        // Keys 0 and 1 go in packet 1, keys 2 and 3 in packet 2, and key 4 alone in packet 3,
        // numbered 0x01 to 0x03.
        final byte[] packet1 = LightCommandBuilder.buildPacket(switchAddress, 0x01, cmd1, cmd2);
        final byte[] packet2 = LightCommandBuilder.buildPacket(switchAddress, 0x02, cmd3, cmd4);
        final byte[] packet3 = LightCommandBuilder.buildPacket(switchAddress, 0x03, cmd5, null);
        // The ticks from this timer drive the sends; each of ticks 0, 1 and 2 sends one packet in
        // order, and any other tick value sends nothing.
        RxTimers.retryWithDefaults(3).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long o) {
                if (o == 0)
                    TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xFFFF, packet1);

                else if (o == 1)
                    TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xFFFF, packet2);

                else if (o == 2)
                    TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xFFFF, packet3);
            }

            @Override
            public void onError(Throwable e) {
                // Error and completion both dismiss the loading dialog and return to MainActivity,
                // so leaving this screen doesn't depend on the outcome.
                dismissLoadingDialog();
                ActivityStack.getInstance().returnTo(MainActivity.class);
            }

            @Override
            public void onComplete() {
                dismissLoadingDialog();
                ActivityStack.getInstance().returnTo(MainActivity.class);
            }
        });


    }
}
