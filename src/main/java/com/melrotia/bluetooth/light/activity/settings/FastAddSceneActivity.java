/*
 * Lets the user pick light groups plus one brightness and one temperature value, then turns each
 * picked group into a scene and programs it into the lights. Group checkboxes fill selectedGroups.
 * The save click builds scenes into the shared Scenes list and the scenesToSend queue, then sends
 * them one at a time. Each scene send pushes a scene command followed by one command per device on
 * an Rx counted sequence, and SceneHandler chains the next scene after a short delay. After the
 * last scene a connection and permission check runs, and a data sync closes the screen.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.DeviceStatus;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.adapter.GroupSelectAdapter;
import app.callback.ResultCallback;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.UiUtils;

import dialogs.LoadingDialog;

import io.reactivex.disposables.Disposable;

import rx.SimpleObserver;

public class FastAddSceneActivity extends BaseActivity {

    private Button saveButton;
    private RecyclerView groupRecyclerView;              // 显示分组列表的RecyclerView
    private GroupSelectAdapter groupAdapter;            // 分组选择的适配器

    private NumberPickerView brightnessPicker;          // 亮度选择器
    private NumberPickerView temperaturePicker;          // 色温选择器

    private int initialBrightness = 50;                // 初始亮度值
    private int initialTemperature = 50;               // 初始色温值

    private LoadingDialog loadingDialog2;              // 加载对话框

    private List<Group> allGroups;                    // 所有分组列表
    private List<Group> selectedGroups;               // 选中的分组列表

    /**
     * Grows across save clicks and is never cleared here, so the indexes passed through the
     * handler always point into this list.
     */
    private List<Scene> scenesToSend;               // 待发送的场景
    /**
     * Overwritten once per group while scenes are built; sendScenesToDevices uses its own local of
     * the same name instead.
     */
    private Scene currentScene;                      // 当前场景

    /**
     * Set when the first scene send starts and reset only on a failed device sequence, a missing
     * connection or missing high permission; it blocks overlapping sends.
     */
    private boolean isSendingScenes;
    /**
     * Holds the subscription of the scene currently being sent; each new scene replaces it, and
     * onDestroy disposes it.
     */
    private Disposable sendDisposable;


    /**
     * Drives the scene-by-scene loop: what carries the index of the scene that just finished, or
     * -1 once the last one is done. The activity is held weakly, so a queued message does not keep
     * a closed screen reachable, and messages arriving after it is collected are dropped.
     */
    private static class SceneHandler extends Handler {
        private final WeakReference<FastAddSceneActivity> activityRef;

        public SceneHandler(FastAddSceneActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            FastAddSceneActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            int currentIndex = msg.what;
            if (currentIndex == -1) {
                activity.checkHighPermission();
            } else {
                // what is the finished scene, so the next one is what plus one; what 0 starts
                // scene 1.
                activity.sendScenesToDevices(activity.scenesToSend, currentIndex + 1);
            }
        }
    }

    private FastAddSceneActivity.SceneHandler sceneHandler;

    /**
     * Sends one queued scene: a command to address -1 carrying 0 and the scene id, then one device
     * entry per DeviceStatus emitted by the counted timer sequence. The scene id is parsed from
     * its string and cast to a byte, so it must be numeric. On completion it schedules the next
     * scene after 200 ms or the final check after 100 ms through the handler, so sends never
     * overlap.
     */
    private void sendScenesToDevices(List<Scene> scenes, int currentIndex) {
        Scene currentScene = scenes.get(currentIndex);
        List<DeviceStatus> deviceStatuses = currentScene.getDeviceStatuses();
        byte[] sceneContent = new byte[] {(byte) 0, (byte) Integer.parseInt(currentScene.getScnID())};
        TelinkLightService.getInstance().sendCommand((byte) -18, -1, sceneContent);
        RxTimers.countedSequence(deviceStatuses.size()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroy can stop the sequence in the middle of a scene.
                sendDisposable = d;
            }

            @Override
            public void onNext(Long index) {
                sendSceneDeviceStatus(currentScene, deviceStatuses.get(index.intValue()));
            }

            @Override
            public void onError(Throwable e) {
                // A failure ends the whole run: no further scene is scheduled, and a later save
                // click starts again from index 0.
                isSendingScenes = false;
                dismissLoadingDialog();
            }

            @Override
            public void onComplete() {
                // With three queued scenes, index 2 is the last (2 >= 3 - 1) and leads to the
                // check; indexes 0 and 1 post themselves so the handler moves on to 1 and 2.
                if (currentIndex >= scenesToSend.size() - 1) {
                    sceneHandler.sendEmptyMessageDelayed(-1, 100);
                } else {
                    sceneHandler.sendEmptyMessageDelayed(currentIndex, 200);
                }
            }
        });
    }
    /**
     * Builds one scene per selected group, doing nothing after a warning dialog when no group is
     * picked or the count would reach 127. The limit counts queued scenes too, so 100 already
     * queued plus 27 selected is rejected.
     */
    private void createScenesFromGroups() {
        if (selectedGroups.size() <= 0) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt),UiUtils.getAppString(R.string.no_group_selected), UiUtils.getAppString(R.string.I_know));
            return;
        } else if (selectedGroups.size() >= 127 || selectedGroups.size() + scenesToSend.size() >= 127) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt),UiUtils.getAppString(R.string.scene_too_much),UiUtils.getAppString(R.string.I_know));
            return;
        } else {
            // This guards against a second tap while scenes are being sent, which would queue every
            // group again.
            if (isSendingScenes) {
                return;
            }
            showLoadingDialog();
        }

        for (int i = 0; i < selectedGroups.size(); i++) {
            Group group = selectedGroups.get(i);
            // The scene gets its own list, so later changes to the group's list do not reach it.
            List<Light> groupLights = new ArrayList<>(group.getLights()); // 获取组内所有灯

            String sceneId = String.valueOf(AddressAllocator.nextSceneId(false));
            // Joins the brightness value and the group name; brightness 50 and group Kitchen give
            // 50-Kitchen.
            String sceneName = brightnessPicker.getValue() + "-" + group.getGrpName();
            // A scene that already has this id is reused as is, without new device statuses, and
            // is still appended again below.
            currentScene = Scenes.findSceneById(sceneId);
            if (currentScene == null) {
                // The index is the shared list size minus 2, and the third argument is that index
                // modulo 48: with 10 scenes the index is 8 and the string is 8, with 60 scenes 58
                // and 10.
                currentScene = new Scene(sceneId, sceneName, ""+((Scenes.getScenes().size() - 2) % 48), groupLights, false);
                currentScene.setIndex(Scenes.getScenes().size() - 2);
                currentScene.setLights(groupLights);

                List<DeviceStatus> deviceStatuses = new ArrayList<>();
                for (int j = 0; j < groupLights.size(); j++) {
                    int red = Color.red(groupLights.get(j).getColor());
                    // For floor temperature lights the green slot holds the power value instead of
                    // the green channel.
                    int green = groupLights.get(j).isUDFloorTempLight() ? groupLights.get(j).getPowerValue() : Color.green(groupLights.get(j).getColor());
                    int blue = Color.blue(groupLights.get(j).getColor());
                    // Every device gets the same picker brightness and temperature; only the color
                    // comes from the light itself.
                    deviceStatuses.add(new DeviceStatus(brightnessPicker.getValue(), red, green, blue, groupLights.get(j).getLgtID(), temperaturePicker.getValue()));
                }
                currentScene.setDeviceStatuses(deviceStatuses);
            }
            Scenes.getScenes().add(currentScene);
            scenesToSend.add(currentScene);
        }
    }

    /**
     * Both pickers cover 0 to 100, so their values stay positive when later cast to a byte.
     */
    private void initPickers() {
        // 使用NumberPickerView的setMinValue和setMaxValue进行初始化
        brightnessPicker.setMinValue(0);
        brightnessPicker.setMaxValue(100);

        temperaturePicker.setMinValue(0);
        temperaturePicker.setMaxValue(100);

        brightnessPicker.setValue(initialBrightness);
        temperaturePicker.setValue(initialTemperature);
    }

    /**
     * Wires the group list: checkbox changes keep selectedGroups in step with the adapter's
     * checked states, and the toggle sends a power command to the whole group.
     */
    private void initGroupList() {
        groupAdapter = new GroupSelectAdapter(this, allGroups, new GroupSelectAdapter.GroupSelectListener() {
            @Override
            public void onCheckChanged(int i, CompoundButton compoundButton, boolean b) {
                // Indexed in Groups.getGroups(), the source that loadData also took allGroups
                // from.
                Group checkedGroup = Groups.getGroups().get(i);
                if (Groups.isExistOfflineLights(checkedGroup)) {
                    // Offline lights only produce a toast; the group is still selected.
                    showToast(UiUtils.getAppString(R.string.group_offline_scene));
                }
                if (b) {
                    groupAdapter.getCheckedStates().put(i, true);
                    // Adds without checking for an existing entry; the removal branch drops every
                    // equal entry.
                    selectedGroups.add(checkedGroup);
                } else {
                    groupAdapter.getCheckedStates().put(i, false);
                    // Rebuilds the list without the unchecked group, so every entry equal to it is
                    // removed.
                    List<Group> updatedGroups = new ArrayList<>();
                    updatedGroups.addAll(selectedGroups);
                    selectedGroups.clear();
                    for (int index = 0; index < updatedGroups.size(); index++) {
                        if (!checkedGroup.equals(updatedGroups.get(index))) {
                            selectedGroups.add(updatedGroups.get(index));
                        }
                    }
                }
                groupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onToggleChanged(CompoundButton toggleButton, boolean isChecked, int position) {
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getAppString(R.string.prompt),UiUtils.getAppString(R.string.login_failed),UiUtils.getAppString(R.string.I_know));
                    // Flips the switch back, since no command was sent and the group's state is
                    // unchanged.
                    toggleButton.setChecked(!isChecked);
                    return;
                }
                Group group = allGroups.get(position);
                group.setSelected(isChecked);
                int groupAddress = group.getGroupAddress();
                if (isChecked) {
                    LightCommands.sendPowerModeAlt(groupAddress, 0x00, 0x00);
                } else {
                    LightCommands.sendPowerMode(groupAddress, 0x00, 0x00);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        groupRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(
                this,
                1,
                UiUtils.getTintedColor(this, R.attr.custom_attr_app_content_bg_color),
                20,
                true,
                20
        );
        groupRecyclerView.addItemDecoration(divider);

        groupRecyclerView.setAdapter(groupAdapter);
    }

    /**
     * Encodes one device's part of a scene and sends it to that device's id. Temperature and
     * colors keep only their low byte, so 300 would become 44.
     */
    private void sendSceneDeviceStatus(Scene scene, DeviceStatus status) {
        int deviceId = Integer.parseInt(status.getDeviceID());
        byte sceneId = (byte) Integer.parseInt(scene.getScnID());
        byte temperature = (byte) (status.getTemperature() & 0xFF);
        byte brightness = (byte) status.getBrightness();

        // Looks the light up again so a floor temperature light sends its current power value; an
        // unknown id falls back to the status's green slot.
        Light light = Lights.getByLgtId(String.valueOf(deviceId));
        byte power = 0;
        if (light != null && light.isUDFloorTempLight()) {
            power = (byte) (light.getPowerValue() & 0xFF);
        } else {
            power = (byte) (status.getG() & 0xFF);
        }
        // Per-device entry layout: 0x01, scene id, brightness, the low byte of R, power, the low
        // byte of B, and temperature.
        byte[] params = {0x01, sceneId, brightness, (byte) (status.getR() & 0xFF), power, (byte) (status.getB() & 0xFF), temperature};
        TelinkLightService.getInstance().sendCommand((byte) -18, deviceId, params);
    }

    /**
     * Runs once after the last scene: a missing connection or missing high permission ends the run
     * with a dialog; otherwise lamp data is synced and the screen closes on either result.
     */
    private void checkHighPermission() {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            isSendingScenes = false;
            dismissLoadingDialog();
            showInfoDialog(UiUtils.getString2(this, R.string.prompt),UiUtils.getString2(this, R.string.login_failed),UiUtils.getString2(this, R.string.I_know));
        } else if (!Pins.getInstance().isHighPermission()) {
            isSendingScenes = false;
            dismissLoadingDialog();
            showPermissionDeniedDialog();
        } else {
            LampDataSync.startSync(this, new ResultCallback<String>() {
                @Override
                public void onError(String result, Exception exception) {
                    dismissLoadingDialog();
                    finish();
                }

                @Override
                public void onSuccess(String result) {
                    dismissLoadingDialog();
                    finish();
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fast_add_scene;
    }

    @Override
    public void initViews() {
        // Must exist before any save click, since each scene completion posts to it.
        sceneHandler = new FastAddSceneActivity.SceneHandler(this);
        loadingDialog2 = new LoadingDialog(this);
        addButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.GONE);
        titleTextView.setText(R.string.fast_add_scenes);

        groupRecyclerView = findViewById(R.id.rv_choose_groups);

        brightnessPicker = findViewById(R.id.picker_group_brightness);
        temperaturePicker = findViewById(R.id.picker_group_temperature);

        saveButton = findViewById(R.id.btn_fastAddSave);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fastAddSave) {
            createScenesFromGroups();
            // Sending starts only when no send is running and at least one scene was queued, either
            // in this call or in an earlier one.
            if (!isSendingScenes && scenesToSend.size() > 0) {
                isSendingScenes = true;
                // Each start goes from index 0, so scenes queued by earlier clicks are sent again
                // with the new ones.
                sendScenesToDevices(scenesToSend, 0);
            }
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // The lists are created before initGroupList, because the adapter's callbacks add to
        // selectedGroups.
        initPickers();
        allGroups = Groups.getGroups();
        selectedGroups = new ArrayList<>();
        scenesToSend = new ArrayList<>();
        initGroupList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending next-scene and final-check messages so no send or sync starts after
        // destroy; disposing stops the scene in progress.
        sceneHandler.removeCallbacksAndMessages(null);
        if (sendDisposable != null) {
            sendDisposable.dispose();
        }
        if (loadingDialog2.isShowing()) {
           dismissLoadingDialog();
        }
    }
}
