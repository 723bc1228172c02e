/*
 * Scans for nearby Bluetooth mesh lamps and lets the user delete lamps already in the mesh or join
 * lamps still outside it; single lamps can also be toggled or pulsed from the grid. Events from
 * the application's listener registry arrive in onRequestFinished and go to onLeScan,
 * onDeviceStatusChanged, onOnlineStatus or onBluetoothError. These update inMeshLights,
 * outMeshLights and the shown scannedLights, along with the global Lights, Groups, Scenes and
 * Switches stores. Deferred work, from debounced list refreshes to scan and join timers, runs as
 * LampHandler messages, and stopScan or onPause wipe every pending one. A join runs startJoinMesh,
 * then either four auth packets plus joinLampsWithAddresses or the service's updateMesh;
 * onJoinCommandFinish2 then rescans until pendingMacs empties or a 13 second timer ends it in
 * onJoinFinish2.
 */
package com.melrotia.bluetooth.light.activity.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bluetooth.BluetoothScanner;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.LightService;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mac2Addresses;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.GridSpacingItemDecoration;
import com.melrotia.model.DeviceInfo;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.adapter.LampHolder;
import app.adapter.LampListAdapter;
import app.ble.decode.DeviceStatusDecoder;
import app.util.ApkInstaller;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.LightSorter;
import app.util.RxTimers;
import app.util.LightViewUpdater;
import app.util.LogHelper;
import app.util.OfflineCheckTimer;
import app.util.UiUtils;
import app.util.AddressAllocator;
import app.util2.StringBytesUtils;

import theme.ThemeHelper;

import dispatch.DeviceInfoRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.Request;
import dispatch.IntegerRequest;
import dispatch.Listener;
import dispatch.OnlineStatusRequest;

import status.LightStatus;

import command.CommandBuilder;
import command.CommandFactory;
import command.ConnectionConfig;
import command.JoinConfig;

import rx.SimpleObserver;

/**
 * 【扫描界面】
 * 蓝牙添加灯的界面
 */
public class NearbyLampActivity extends BaseActivity implements Listener<String> {

    private ImageButton refreshButton;
    private LinearLayout filterLayout;
    private RadioGroup meshSelectGroup;
    private ImageButton backButton3;
    private RadioGroup rssiFilterGroup;
    private LinearLayout contentLayout;
    private RecyclerView lampRecyclerView;
    private LinearLayout progressContainer;
    private ImageView loadingImage;
    private TextView checkCountText;
    private Button joinButton;
    private CheckBox allSelectCheckBox;
    private ImageView allOnButton;

    /**
     * 扫描到的网内灯
     */
    private List<Light> inMeshLights;
    /**
     * 扫描出来还未开始入网的灯
     */
    private List<Light> outMeshLights;
    /**
     * 加入前选择的灯
     */
    private List<Light> selectedLights;
    /**
     * 删除的灯
     */
    private List<Light> deleteLights;

    /**
     * 入网后待扫描确认的mac地址集合
     */
    private List<String> pendingMacs;

    /**
     * Adapter over whichever list inMeshMode selects; refreshLampList re-points it with setLights
     * because filterByRssi may replace the scannedLights instance.
     */
    private LampListAdapter lampAdapter;

    private TelinkLightApplication mApp;
    /**
     * Join settings of the most recent fastAddLamps call, kept so that a status 4 event in
     * onDeviceStatusChanged can restart the scan with the same settings.
     */
    private JoinConfig fastAddConfig;
    /**
     * Set in onJoinCommandFinish2 and cleared in onJoinFinish2. While true, onLeScan only confirms
     * or drops devices instead of listing them, startScan arms the 13 second join timer instead of
     * the 30 second scan timer, and auto connect and startConnect are skipped.
     */
    private boolean isAddingLamps = false;
    /**
     * Normally true; updateAllSelectState sets it to false just before changing the select-all box
     * in code, so that the box's listener swallows exactly that one change and sets it back to
     * true.
     */
    private boolean ignoreCheckChange = true;
    /**
     * True means the next press of the all-on button switches every lamp off; the onClick handler
     * flips it after each press.
     */
    private boolean allLightsOn = true;
    private boolean isFirstBrandBuild = false;
    private boolean isSecondBrandBuild = false;

    private Context context;
    /**
     * Chosen by meshSelectGroup. It picks the shown list, the button role (delete or join), the
     * password used for scanning and connecting, and how scan results are filtered; it starts
     * false, so the screen opens on out-of-mesh lamps.
     */
    private boolean inMeshMode;
    /**
     * Set to 1 in initViews only when the "activityFlag" extra matches; mode 1 keeps only outside
     * devices, hides the signal filter and applies the 10-device cap instead of the 100-lamp cap.
     */
    private int scanMode = 0;// 0: 全部灯具 1：外球机
    private JoinConfig joinConfig;
    /**
     * Counts taps that land inside one 400 ms window in initAdapter; the first delayed check reads
     * it and resets it to 0.
     */
    private int clickCount = 0;
    /**
     * The lamp under dimming or highlight, plus its cell view, adapter position and index;
     * dimRunnable and clearSelection read and reset these together.
     */
    private Light pendingLight = null;
    private View pendingView = null;
    private int pendingPosition = -1;
    private int pendingIndex = -1;
    private boolean isDimming = false;// 是否正在调光

    /**
     * MAC of the lamp last long-pressed. Status 3 compares the connected device against it, and
     * the reconnect button after status 5 does nothing while it is blank.
     */
    private String reconnectMac = "";
    /**
     * True while the refresh button spins; the refresh button uses it to decide between stopping
     * the spinner and starting a new scan.
     */
    private boolean isRefreshing = false;
    /**
     * Carries every delayed task of this screen; removeCallbacksAndMessages(null) in stopScan and
     * onPause therefore also cancels dimRunnable, meshCheckRunnable, pending tap checks and the
     * scan and join timers.
     */
    private LampHandler lampHandler = new LampHandler(this);
    /**
     * Lamp chosen by long press and the target of connectToLight; status 3 sets it back to null.
     */
    private Light currentLight;

    /**
     * The list shown in out-of-mesh mode, rebuilt from outMeshLights by filterByRssi (sorted, USB
     * lamps first, cut to the chosen top count) or copied whole in scanMode 1.
     */
    private List<Light> scannedLights;
    /**
     * Pulses the pending lamp between brightness 1 and 100. Example: a lamp ON at 60 drops to 1,
     * with 60 saved as last brightness; on the next run brightness 1 fails the first test, so it
     * goes back to 100; the run after that drops it to 1 again.
     */
    Runnable dimRunnable = new Runnable() {
        @Override
        public void run() {
            // 执行调光操作
            if (pendingLight.getStatus() != LightStatus.OFF && pendingLight.getBrightness() != 1 && pendingLight.getBrightness() != 10 && pendingLight.getBrightness() != pendingLight.getMinPwmBrightness()) {
                // A lamp in another non-OFF state at, for example, brightness 40 meets neither
                // condition here, so it keeps its brightness and only the refresh and rescheduling
                // below run.
                if (pendingLight.getStatus() == LightStatus.ON || pendingLight.getBrightness() == 100 || pendingLight.getBrightness() == pendingLight.getMaxBrightness()) {
                    pendingLight.setLastBrightness(pendingLight.getBrightness());
                    pendingLight.setLastBrightness2(pendingLight.getBrightness());
                    pendingLight.setBrightness(1);

                    pendingLight.setAuto(false);
                    pendingLight.setStatus(LightStatus.ON);
                    LightCommands.sendRawParams(pendingLight.getMeshAddress(), pendingLight.getBrightness(), 0, 0,false);
                }
            } else {
                // Covers OFF lamps and lamps already at a minimum level (1, 10 or the minimum PWM
                // value); lastBrightness2 is forced to 100 first, so the lamp always comes back at
                // full brightness.
                pendingLight.setLastBrightness2(100);
                pendingLight.setBrightness(pendingLight.getLastBrightness2());
                pendingLight.setStatus(LightStatus.ON);
                pendingLight.setAuto(false);
                LightCommands.sendRawParams(pendingLight.getMeshAddress(), pendingLight.getBrightness(), 0, 0,false);
            }
            // Skips the item refresh only while the list is both scrolling and computing layout,
            // the same test used elsewhere before touching the adapter.
            if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && lampRecyclerView.isComputingLayout()) {
            } else {
                if (pendingIndex != -1) {
                    lampAdapter.refreshItem(pendingIndex);
                }
            }
            // Reschedules itself every 1500 ms, so the pulse keeps running until clearSelection,
            // stopScan or onPause removes it from lampHandler.
            lampHandler.postDelayed(this, 1500);
        }
    };
    /**
     * Posted 500 ms after startScan registers listeners; it starts the real scan through
     * fastAddLamps only once a Mesh instance exists, otherwise the scan is silently skipped.
     */
    private Runnable meshCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (Mesh.getInstance() == null) {
                return;
            }
            fastAddLamps();
        }
    };
    /**
     * Four auth packets, built on the first buildAuthPackets call and reused after that.
     */
    private List<byte[]> authPackets;
    /**
     * MAC to new mesh address map from startJoinMesh; joinLampsWithAddresses and status 10 in
     * onDeviceStatusChanged read it.
     */
    private Map<String, Integer> macToAddress;


    /**
     * 开始调光
     * @param position
     * @param view*/
    private void startLampDimming(int position, View view) {
        // Called for a double tap. After the guards it stops any refresh spinner, hides the
        // loading overlay, hands the previous selection to clearSelection, highlights the cell and
        // starts dimRunnable 500 ms later.
        Light lampEntity;
        // -1 is what callers use for "no position".
        if (position == -1) return;
        // Commands go through the connected device, so nothing is done without one.
        if (mApp.getConnectDevice() == null) {
            showToastMessage(UiUtils.getString2(this, R.string.login_failed));
            return;
        }
        // The position indexes the list the adapter currently shows, which depends on inMeshMode.
        if (inMeshMode) {
            lampEntity = inMeshLights.get(position);
        } else {
            lampEntity = scannedLights.get(position);
        }
        // Outside devices and smart sockets are not pulsed.
        if (lampEntity.isOutSideDevice() || lampEntity.isSmartSocket()) {
            return;
        }
        TelinkLightService.getInstance().idleMode(false);
        // The spinner is cancelled whenever it has an animation, without checking isRefreshing,
        // unlike showReconnectDialog.
        if (refreshButton.getAnimation() != null) {
            refreshButton.getAnimation().cancel();
            isRefreshing = false;
        }
        hideLoading();
        if (lampEntity.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getString2(this, R.string.lamp_offline_dimming));
            return;
        }
        // 清除其他选中的灯
        clearSelection(lampEntity, view, position);
        // This highlight stays until clearSelection resets pendingView to transparent.
        view.setBackground(UiUtils.getDrawable(this, R.drawable.double_click_bg));
        pendingLight = lampEntity;
        pendingView = view;
        pendingIndex = position;
        isDimming = true;
        // 延迟执行调光
        lampHandler.postDelayed(dimRunnable, 500);
    }
    /**
     * Long-press path. It drops the current selection, stops the spinner only if a refresh is
     * marked running, stores the MAC in reconnectMac and asks for confirmation; confirm calls
     * connectToLight, which targets currentLight, set by onItemLongClick just before this call.
     */
    private void showReconnectDialog(final Light lampEntity) {
        clearSelection(null, null, -1);
        TelinkLightService.getInstance().idleMode(false);
        if (refreshButton.getAnimation() != null) {
            if (isRefreshing) {
                refreshButton.getAnimation().cancel();
                isRefreshing = false;
            }
        }
        // 显示提示弹窗
        reconnectMac = lampEntity.getMac();
        String title = UiUtils.getAppString(R.string.prompt);
        String message = String.format(UiUtils.getString2(this, R.string.reconnection_tip), lampEntity.getMac());
        String leftBtnText = UiUtils.getString2(this, R.string.cancel);
        String rightBtnText = UiUtils.getString2(this, R.string.confirm);

        showOptionDialog(title, message, leftBtnText, rightBtnText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAlertDialog();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectToLight();
                    }
                });
    }

    /**
     * Runs after the join sequence has sent its commands. It marks adding mode and restarts
     * scanning 3 seconds later through onFastAddTimeout, so joined lamps can be confirmed by
     * onLeScan while startScan arms the 13 second finish timer.
     */
    private void onJoinCommandFinish2() {
        LogHelper.logInfo("onJoinCommandFinish()");
        isAddingLamps = true;
        lampHandler.postDelayed(this::onFastAddTimeout, 3000);
    }

    /**
     * 入网完成
     */
    private void onJoinFinish2() {
        // Ends a join, whether reached through the 13 second timer or because onLeScan emptied
        // pendingMacs. It saves data, clears every check, hides the list, leaves adding mode and
        // shows a dialog whose text depends on inMeshMode; its confirm button rescans 500 ms
        // later.
        LogHelper.logInfo("onJoinFinish()");
        LampDataSync.sync();
        clearCheckedLights();
        contentLayout.setVisibility(View.GONE);
        dismissLoadingDialog();
        isAddingLamps = false;
        String title = UiUtils.getAppString(R.string.prompt);
        String msg = UiUtils.getAppString(inMeshMode ? R.string.delete_lamps_fail_tip : R.string.add_lamps_fail_tip);
        String rightBtText = UiUtils.getAppString(R.string.confirm);
        showOptionDialog(title, msg, null, rightBtText, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_REFRESH, 500);
            }
        });
    }


    /**
     * 蓝牙扫描到设备回调
     * @param event
     */
    private void onLeScan(DeviceInfoRequestB event) {
        // A request without device info is ignored.
        DeviceInfo deviceInfo = event.getExtra();// 获取设备信息
        if (deviceInfo == null) {
            return;
        }
        // 将扫描到的设备添加到相应的设备列表中，并更新界面显示
        if (inMeshMode) {
            // The first in-mesh result hides the loading overlay 100 ms later.
            if (inMeshLights.size() == 0) {
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_HIDE_LOADING, 100);
            }
            // A MAC already in the list is skipped; the loop runs to the end and does not stop at
            // the first match.
            boolean isExists = false;
            for (int i = 0; i < inMeshLights.size(); i++) {
                if (inMeshLights.get(i).getMacAddress().equals(deviceInfo.macAddress)) {
                    isExists = true;
                }
            }
            // In mesh mode, only devices that report being in the mesh are taken, once per MAC.
            if (!isExists && deviceInfo.inMesh) {
                // A placeholder entry at this mesh address takes its type and MAC from the device
                // and stops being a placeholder; this happens even in adding mode.
                Light light = Lights.getByMeshAddress(deviceInfo.meshAddress);

                if (light != null) {
                    if (light.isUnKnownLamp()){
                        light.setUnKnownLamp(false);
                        light.setType(String.valueOf(deviceInfo.productType));
                        light.setMac(deviceInfo.macAddress);
                        light.setMacAddress(deviceInfo.macAddress);
                    }
                }
                // While adding, results only confirm joined lamps. Each MAC seen is removed from
                // pendingMacs, and emptying it sends the join-finish message at once instead of
                // waiting for the 13 second timer; nothing is added to the list.
                if (isAddingLamps) {
                    if (pendingMacs != null && pendingMacs.size() > 0) {
                        LogHelper.logInfo("加完灯后扫描的网内灯：" + deviceInfo.macAddress);
                        pendingMacs.remove(deviceInfo.macAddress);
                        if (pendingMacs.size() == 0) {
                            lampHandler.sendEmptyMessage(LampHandler.MESSAGE_TIMER_JOIN_FINISH);
                        }
                    }

                } else {
                    // Matches the device against the global store by MAC. An entry whose mesh
                    // address matches is preferred; otherwise the first entry takes the device's
                    // address. Example: entries for the same MAC at 5 and 9 with the device
                    // reporting 9 keep the 9 entry.
                    List<Light> deviceList = Lights.getByMacAddress(deviceInfo.macAddress);
                    if (deviceList.size() > 0) {
                        Light tempL = null;
                        for (Light lamp : deviceList) {
                            if (lamp.getMeshAddress() == deviceInfo.meshAddress) {
                                tempL = lamp;
                                break;
                            }
                        }
                        if (tempL != null) {
                            // 网内 找到mesh地址匹配的灯，更新相关信息
                            tempL.setLgtID(String.valueOf(deviceInfo.meshAddress));
                            tempL.setType(String.valueOf(deviceInfo.productType));
                            tempL.setChecked(false);
                            tempL.setStatus(LightStatus.ON);
                            tempL.setAuto(true);
                            tempL.setConnected(false);
                            tempL.setRssi(deviceInfo.rssi);
                        } else {
                            // 网内 没有mesh地址匹配的灯，更新 mesh address 和 mac
                            tempL = deviceList.get(0);
                            tempL.setLgtID(String.valueOf(deviceInfo.meshAddress));
                            tempL.setMeshAddress(deviceInfo.meshAddress);
                            tempL.setType(String.valueOf(deviceInfo.productType));
                            tempL.setMac(deviceInfo.macAddress);
                            tempL.setMacAddress(deviceInfo.macAddress);
                            tempL.setChecked(false);
                            tempL.setStatus(LightStatus.ON);
                            tempL.setAuto(true);
                            tempL.setConnected(false);
                            tempL.setRssi(deviceInfo.rssi);
                            tempL.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                            tempL.setBuildLevel(deviceInfo.buildLevel);
                        }
                        // Removes every entry with this MAC and re-adds the chosen one, so the
                        // global store holds one entry per scanned MAC.
                        Lights.getLights().removeAll(deviceList);
                        Lights.getLights().add(tempL);
                        addScannedLight(tempL);
                    } else {
                        // No stored entry: a new lamp is created whose name is derived from its
                        // mesh address.
                        Light addLamp = new Light();
                        addLamp.setUnKnownLamp(false);
                        addLamp.setLgtID(String.valueOf(deviceInfo.meshAddress));
                        addLamp.setLgtName(Light.getNewLampName(deviceInfo.meshAddress));
                        addLamp.setMeshAddress(deviceInfo.meshAddress);
                        addLamp.setType(String.valueOf(deviceInfo.productType));
                        addLamp.setMac(deviceInfo.macAddress);
                        addLamp.setMacAddress(deviceInfo.macAddress);
                        addLamp.setChecked(false);
                        addLamp.setStatus(LightStatus.ON);
                        addLamp.setAuto(true);
                        addLamp.setConnected(false);
                        addLamp.setRssi(deviceInfo.rssi);
                        addLamp.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                        addLamp.setBuildLevel(deviceInfo.buildLevel);
                        Lights.getLights().add(addLamp);
                        addScannedLight(addLamp);
                    }
                }
            }

            LogHelper.logInfo("!!!添加yi", inMeshLights.size());
        } else {
            // The first out-of-mesh result hides the loading overlay, but not in adding mode,
            // where the overlay stays until the join finishes.
            if (outMeshLights.size() == 0) {
                if (!isAddingLamps) {
                    lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_HIDE_LOADING, 100);
                }
            }
            boolean isExists = false;
            for (int i = 0; i < outMeshLights.size(); i++) {
                if (outMeshLights.get(i).getMacAddress().equals(deviceInfo.macAddress)) {
                    isExists = true;
                }
            }
            // Only devices that report being outside the mesh are taken.
            if (!isExists && !deviceInfo.inMesh) {
                // In adding mode, a device still outside the mesh has its global entries removed,
                // per the log text, and is not listed.
                if (isAddingLamps) {

                    List<Light> deviceList = Lights.getByMacAddress(deviceInfo.macAddress);
                    if (deviceList.size() > 0) {
                        LogHelper.logInfo("dbg--加完灯但是失败的" + deviceList);
                        Lights.getLights().removeAll(deviceList);

                    }
                } else {
                    // Product types 7 and 9 get fixed resource names; other devices are named by
                    // MAC, or by a generic name when no MAC is present.
                    Light light = new Light();
                    light.setLgtID(String.valueOf(deviceInfo.meshAddress));
                    if (deviceInfo.productType == 7){
                        light.setLgtName(UiUtils.getString2(this,R.string.new_device));

                    }else if (deviceInfo.productType == 9) {
                        light.setLgtName(UiUtils.getString2(this,R.string.card_reader));

                    }else if (deviceInfo.macAddress != null){
                        light.setLgtName(deviceInfo.macAddress);

                    }else {
                        light.setLgtName(UiUtils.getString2(this,R.string.new_light));

                    }
                    light.setMeshAddress(deviceInfo.meshAddress);
                    light.setType(String.valueOf(deviceInfo.productType));
                    light.setMac(deviceInfo.macAddress);
                    light.setMacAddress(deviceInfo.macAddress);
                    light.setChecked(false);
                    light.setStatus(LightStatus.ON);
                    light.setAuto(true);
                    light.setConnected(false);
                    light.setRssi(deviceInfo.rssi);
                    light.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                    light.setBuildLevel(deviceInfo.buildLevel);
                    addScannedLight(light);
                }
            }
        }
        // Debounce: a burst of results within 200 ms causes one list refresh, because each result
        // removes the pending refresh before posting a new one.
        lampHandler.removeMessages(LampHandler.MESSAGE_UPDATE_LIGHTS);
        lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_LIGHTS, 200);
    }

    /**
     * 蓝牙错误回调
     * @param event
     */
    private void onBluetoothError(IntegerRequest event) {
        // Disables the adapter and, once the user confirms, re-enables it 500 ms later through
        // MESSAGE_OPEN_BLE. On API 31 and above, without BLUETOOTH_CONNECT it returns before any
        // dialog is shown.
        BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(this);
        // With no adapter, the disable step is skipped but the dialog still appears, and the
        // MESSAGE_OPEN_BLE handler later returns without enabling anything.
        if (adapter != null) {
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            adapter.disable();
        }
        showOptionDialog(UiUtils.getString2(this, R.string.prompt)
                , UiUtils.getString2(this, R.string.bluetooth_error), null,
                UiUtils.getString2(this, R.string.I_know), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_OPEN_BLE, 500);
                    }
                });
    }

    /**
     * 在线状态更新
     * @param event
     */
    private void onOnlineStatus(OnlineStatusRequest event) {
        // The extra is cast without a check; a null or empty list changes nothing.
        List<DeviceStatusDecoder.DeviceInfo2> deviceInfos = (List<DeviceStatusDecoder.DeviceInfo2>) event.getExtra();
        // Not reset between entries, so once one entry sets it, every later infoType 0 entry in
        // the same event also posts a refresh.
        boolean needUpdateLights = false;
        if (deviceInfos != null && deviceInfos.size() > 0) {
            for (DeviceStatusDecoder.DeviceInfo2 deviceInfo : deviceInfos) {

                // infoType 0 carries power, brightness, temperature, colour and auto fields; 2
                // carries a version string; 5 carries motor values; other types are ignored.
                switch (deviceInfo.infoType) {
                    case 0:
                        // Lookup by mesh address in the list of the current mode; the loop has no
                        // break, so the last match wins.
                        Light item0 = null;
                        if (inMeshMode) {
                            for (int i = 0; i < inMeshLights.size(); i++) {
                                Light lamp = inMeshLights.get(i);
                                if (lamp.getMeshAddress() == deviceInfo.meshAddress) {
                                    item0 = lamp;
                                }
                            }
                        } else {
                            for (int i = 0; i < outMeshLights.size(); i++) {
                                Light lamp = outMeshLights.get(i);
                                if (lamp.getMeshAddress() == deviceInfo.meshAddress) {
                                    item0 = lamp;
                                }
                            }
                        }

                        // This continue moves to the next entry of the outer loop, skipping the
                        // rest of this one.
                        if (item0 == null) continue;
                        // Change detection runs before the fields are overwritten; a difference
                        // only in colour is caught later in case "3".
                        if (item0.getStatus() != deviceInfo.connectStatus
                                || item0.getBrightness() != deviceInfo.brightness || item0.getTemperature() != deviceInfo.temperature
                                || item0.isAuto() != deviceInfo.isAuto) {
                            needUpdateLights = true;
                        }
                        // The previous brightness is saved on every report, even when it did not
                        // change.
                        item0.setLastBrightness(item0.getBrightness());
                        item0.setBrightness(deviceInfo.brightness);
                        item0.setStatus(deviceInfo.connectStatus);
                        // The dimming type derived from the reported device type picks how the
                        // display colour is worked out.
                        String hexString1 = item0.getDimmingType(deviceInfo.type + "");
                        switch (hexString1) {
                            case "2":
                                // The colour table is keyed by temperature + 1 as text and then
                                // scaled by brightness. Example: temperature 49 and brightness 80
                                // look up key "50" and darken it by factor 0.8.
                                item0.setTemperature(deviceInfo.temperature);
                                String color = ColorComparisonTable.getColor((item0.getTemperature() + 1) + "");
                                item0.setColor(UiUtils.adjustColorBrightness(Color.parseColor(color), (float) item0.getBrightness() / 100));
                                break;
                            case "1":
                                try {
                                    // Grey level by brightness percent; any exception from the
                                    // helper is printed and the colour is left unchanged.
                                    int rgb = UiUtils.getGrayColorByPercent(item0.getBrightness());
                                    item0.setColor(rgb);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "5":
                                // Type "5" shows black when off and white otherwise.
                                int color1 = deviceInfo.connectStatus == LightStatus.OFF ? Color.BLACK : Color.WHITE;
                                item0.setColor(color1);
                                break;
                            case "106":
                            case "108":
                                // Types "106" and "108" only store temperature and leave the
                                // colour as it is.
                                item0.setTemperature(deviceInfo.temperature);
                                break;
                            case "3":
                                // Converts reported RGB to HSV and replaces the value with
                                // brightness. Hue and saturation are stored on a 0–100 scale;
                                // example: hue 180° becomes 50 and saturation 0.75 becomes 75.
                                int brightness = deviceInfo.brightness;
                                int red = deviceInfo.red;
                                int green = deviceInfo.green;
                                int blue = deviceInfo.blue;
                                float[] hsv = UiUtils.rgbToHsv(red, green, blue);
                                hsv[2] = brightness / 100.0f;
                                int hue = (int) (hsv[0] / 360.0f * 100.0f);
                                int sat = (int) ((hsv[1] * 100.0f));
                                item0.setHue(hue);
                                item0.setSaturation(sat);
                                int color2 = Color.HSVToColor(hsv);
                                // For this type a colour change alone also triggers a refresh.
                                if (item0.getColor() != color2) {
                                    needUpdateLights = true;
                                }

                                item0.setColor(color2);
                                break;
                        }
                        // A colour of 1 is treated as unset and replaced by black or white
                        // according to power state; hue and saturation of -1 are likewise given
                        // defaults of 0 and 100.
                        if (item0.getColor() == 1) {
                            int color2 = deviceInfo.connectStatus == LightStatus.OFF ? Color.BLACK : Color.WHITE;
                            item0.setColor(color2);
                        }
                        if (item0.getSaturation() == -1) {
                            item0.setSaturation(100);
                        }

                        if (item0.getHue() == -1) {
                            item0.setHue(0);
                        }
                        // Offline lamps never keep the auto flag, whatever the device reported.
                        if (deviceInfo.connectStatus == LightStatus.OFFLINE) {
                            item0.setAuto(false);
                        } else {
                            item0.setAuto(deviceInfo.isAuto);
                        }
                        // Debounced like onLeScan, with a 100 ms delay.
                        if (needUpdateLights) {
                            // 刷新列表
                            lampHandler.removeMessages(LampHandler.MESSAGE_UPDATE_LIGHTS);
                            lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_LIGHTS, 100);
                        }
                        break;
                    // A non-empty version reply marks the lamp online again: ON when its stored
                    // brightness is non-zero, OFF otherwise, followed by a refresh 300 ms later.
                    case 2:
                        Light item1 = null;
                        if (inMeshMode) {
                            for (int i = 0; i < inMeshLights.size(); i++) {
                                Light lamp = inMeshLights.get(i);
                                if (lamp.getMeshAddress() == deviceInfo.meshAddress) {
                                    item1 = lamp;
                                }
                            }
                        } else {
                            for (int i = 0; i < outMeshLights.size(); i++) {
                                Light lamp = outMeshLights.get(i);
                                if (lamp.getMeshAddress() == deviceInfo.meshAddress) {
                                    item1 = lamp;
                                }
                            }
                        }
                        if (item1 == null) continue;
                        if (!UiUtils.isEmpty(deviceInfo.version)) {
                            item1.setVersion(deviceInfo.version);
                            LogHelper.logInfo("CheckOfflineTimer", "收到版本返回() " + deviceInfo.meshAddress);
                            // 收到版本回复，标记灯具状态在线
                            item1.setStatus(item1.getBrightness() != 0 ? LightStatus.ON : LightStatus.OFF);
                            lampHandler.removeMessages(LampHandler.MESSAGE_UPDATE_LIGHTS);
                            lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_LIGHTS, 300);
                        }
                        break;
                    // Looks in the global store rather than the shown lists, and only copies motor
                    // values when a version string came with them.
                    case 5:
                        Light light = Lights.getByMeshAddress(deviceInfo.meshAddress);
                        if (light == null) continue;
                        if (!UiUtils.isEmpty(deviceInfo.version)) {
                            // Copies each key/value pair into the lamp's own motor map,
                            // overwriting equal keys.
                            for (int i = 0; i < deviceInfo.motorValues.size(); i++) {
                                int k = deviceInfo.motorValues.keyAt(i);
                                int v = deviceInfo.motorValues.get(k);
                                light.getMotorValues().put(k, v);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shrinks the text size until the text fits widthPx. Starting at 14sp it goes down 1sp per
     * pass and stops at 1sp at the latest; text that already fits keeps its size. Example: a 180px
     * label with a 150px limit gets 14sp, then 13sp, and so on until it measures at most 150px.
     */
    private void fitTextSize(TextView textView, String text, float widthPx/*单位：像素*/) {
        float textWidthPx = textView.getPaint().measureText(text);

        if (textWidthPx > widthPx) {
            //从 14sp 开始， sp 每次减小 1
            int sp = 14;
            do {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp--);
            } while (textView.getPaint().measureText(text) > widthPx && sp > 0);
        }
        textView.invalidate();
    }

    /**
     * Starts or restarts a scan. It spins the refresh button, arms the matching timeout, then
     * checks Bluetooth and, below API 31, location before starting the service and registering
     * listeners; the scan itself begins 500 ms later through meshCheckRunnable.
     */
    private void startScan() {
        showLoading();
        // Each call restarts its timer. In adding mode the join finishes at the latest 13 seconds
        // later; otherwise the list timer hides loading after 30 seconds and reports an empty
        // list.
        if (isAddingLamps) {
            lampHandler.removeMessages(LampHandler.MESSAGE_TIMER_JOIN_FINISH);
            lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_TIMER_JOIN_FINISH, 13000);
        } else {
            lampHandler.removeMessages(LampHandler.MESSAGE_TIMER_SCAN_LAMP_LIST);
            lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_TIMER_SCAN_LAMP_LIST, 30000);
        }
        // Removes a pending mesh check so repeated calls within 500 ms start only one scan.
        lampHandler.removeCallbacks(meshCheckRunnable);
        if (BluetoothScanner.getInstance().isEnabled()) {
            // Below API 31, Android needs location services for BLE scans. The settings screen
            // uses request code 201, and its result in onActivityResult restarts the scan.
            if (Build.VERSION.SDK_INT < 31 && !ApkInstaller.isLocationEnabled(getApplicationContext())){
                showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.enable_gps_tip), UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 201);
                            }
                        });
            } else {
                // Listeners are registered here on each scan start because onPause removes them.
                mApp.startLightService(TelinkLightService.class);
                registerEventListeners();
                lampHandler.postDelayed(meshCheckRunnable, 500);
            }
        } else {
            // 请求打开蓝牙
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // On API 31 and above, without BLUETOOTH_CONNECT the enable request is not shown and
            // nothing else happens.
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(NearbyLampActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Request code 200 returns in onActivityResult, which restarts the scan after
            // Bluetooth was turned on.
            startActivityForResult(intent, 200);
        }
    }

    /**
     * 修改灯的mesh地址
     *
     * @param oldAddr
     * @param newAddr
     */
    private void sendSetAddress(int oldAddr, int newAddr) {
        // Equal addresses send nothing.
        if (oldAddr == newAddr) {
            return;
        }
        // New address in two bytes, low byte first; example: 0x0123 gives 0x23 then 0x01. The
        // command goes to the lamp's old address.
        byte[] pwd = new byte[2];
        pwd[0] = (byte) (newAddr & 0xff);
        pwd[1] = (byte) ((newAddr >> 8) & 0xff);
        TelinkLightService.getInstance().sendCommandExtended((byte) 0xE0, oldAddr, pwd, 0x69, false);
    }

    /**
     * 删除所有勾选的灯
     */
    private void deleteCheckedLamps() {
        // Collects checked in-mesh lamps into deleteLights. With at least one, a confirm dialog
        // shows the count: delete runs deleteLamps and cancel clears all checks; with none, checks
        // are simply cleared.
        deleteLights.clear();
        for (int i = 0; i < inMeshLights.size(); i++) {
            if (inMeshLights.get(i).isChecked()) {
                deleteLights.add(inMeshLights.get(i));
            }
        }

        if (deleteLights.size() > 0) {
            String title = String.format(UiUtils.getString2(NearbyLampActivity.this, R.string.delete_lights), deleteLights.size());
            showOptionDialog(title, UiUtils.getString2(this, R.string.delete_lights_tip), UiUtils.getString2(this, R.string.cancel),
                    UiUtils.getString2(this, R.string.delete), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearCheckedLights();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteLamps();
                        }
                    });
        } else {
            clearCheckedLights();
        }
    }

    /**
     * 添加已勾选灯具
     */
    private void joinCheckedLamps() {


        // Collects the checked lamps of the shown list, then applies three limits before asking
        // for confirmation. Confirm checks for a connection again and starts startJoinMesh.
        selectedLights.clear();
        for (int i = 0; i < scannedLights.size(); i++) {
            Light light = scannedLights.get(i);
            if (light.isChecked()) {
                // The infrared and auto flags are set only for lamps that have the feature but do
                // not have it enabled yet.
                light.setInfraredEnable(light.hasIRSensor() && !light.isEnableIrSensor());
                light.setAutoEnable(light.isHasAutoEnable() && !light.isEnablePhotoSensor());
                selectedLights.add(light);
            }
        }
        if (selectedLights.size() == 0) {
            return;
        }
        // More than 140 selected lamps are refused in one join.
        if (selectedLights.size() > 140) {
            String title = UiUtils.getAppString(R.string.prompt);
            String msg = UiUtils.getAppString(R.string.over_140_limit_tip);
            String confirm = UiUtils.getAppString(R.string.I_know);
            showInfoDialog(title, msg, confirm);
            return;
        }
        // 添加灯具前判断网内灯具设备数量上限，遥控器和灯各显示一个上限。
        if (scanMode == 1) {
            // Outside-device mode caps the mesh at 10 devices. Example: 7 stored and 4 selected
            // gives 11, so the dialog reports the limit 10, 7 used and 3 left.
            if (Lights.getDeviceCount() + selectedLights.size() > 10) {
                String title = UiUtils.getAppString(R.string.prompt);
                String msg = String.format(UiUtils.getAppString(R.string.device_too_much), 10, Lights.getDeviceCount(), 10 - Lights.getDeviceCount());
                String confirm = UiUtils.getAppString(R.string.I_know);
                showInfoDialog(title, msg, confirm);
                return;
            }
        } else {
            int retryCount = TelinkLightApplication.getInstance().getRetryCount();
            // Light mode caps at 100 and also counts the application's retry count. Example: 90
            // lamps, retry count 3 and 8 selected give 101, so the dialog reports 100, 93 used and
            // 7 left.
            if (Lights.getLightCount() + selectedLights.size() + retryCount > 100) {
                String title = UiUtils.getAppString(R.string.prompt);
                String msg = String.format(UiUtils.getAppString(R.string.lamp_too_much), 100, Lights.getLightCount() + retryCount, 100 - Lights.getLightCount() - retryCount);
                String confirm = UiUtils.getAppString(R.string.I_know);
                showInfoDialog(title, msg, confirm);
                return;
            }
        }

        String title = String.format(UiUtils.getString2(NearbyLampActivity.this, R.string.join_lights), selectedLights.size());
        showOptionDialog(title, UiUtils.getString2(this, R.string.join_lights_tip), UiUtils.getString2(this, R.string.cancel),
                UiUtils.getString2(this, R.string.join), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearCheckedLights();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mApp.getConnectDevice() == null) {
                            showLoginFailed();
                            return;
                        }
                        startJoinMesh();
                    }
                });
    }

    /**
     * Shared failure path when no device is connected: the dialog's button closes it and starts a
     * fresh scan through requestRefresh.
     */
    private void showLoginFailed() {
        dismissLoadingDialog();
        String title = UiUtils.getAppString(R.string.prompt);
        String msg = UiUtils.getAppString(R.string.login_failed);
        String right = UiUtils.getAppString(R.string.I_know);
        showOptionDialog(title, msg, null, right, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlertDialog();
                requestRefresh();
            }
        });
    }

    /**
     * Shows the loading overlay at once and starts the scan 500 ms later.
     */
    private void requestRefresh() {
        lampHandler.sendEmptyMessage(LampHandler.MESSAGE_SHOW_APP_LOADING);
        lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_REFRESH, 500);
    }

    /*
     * 清除其他选中的灯
     *
     * */
    private void clearSelection(Light lampEntity, View view, int position) {
        // 停止调光任务
        if (dimRunnable != null) {
            // Stops the pulse loop first, so no further brightness commands are sent for the old
            // lamp.
            lampHandler.removeCallbacks(dimRunnable);
        }

        // 还原其他的灯
        if (pendingLight == null) {
            // With no lamp pending, the given one, which may be null, simply becomes pending.
            pendingLight = lampEntity;
        } else {
            // Only a checkbox change on the lamp being pulsed (same ID, no view passed, pulse
            // running) restores it to brightness 100 with auto on and sends that command; calls
            // with a null lamp never restore.
            if (lampEntity != null && isDimming && pendingLight.getLgtID().equals(lampEntity.getLgtID()) && view == null) {
                pendingLight.setBrightness(100);
                pendingLight.setStatus(LightStatus.ON);
                pendingLight.setAuto(true);
                LightCommands.sendRawParams(pendingLight.getMeshAddress(), pendingLight.getBrightness(), 0, 0,false);
            }
        }

        // 颜色还原
        if (pendingView == null) {
            // The old highlight is cleared; a new view becomes pending, while a null view clears
            // the highlight but keeps the old reference.
            pendingView = view;
        } else {
            if (view != null) {
                pendingView.setBackground(UiUtils.getDrawable(this, R.color.transparent));
                pendingView = view;
            } else {
                pendingView.setBackground(UiUtils.getDrawable(this, R.color.transparent));
            }
        }
        // Any call ends dimming mode, even when no lamp was pulsed.
        isDimming = false;

        // A -1 call resets the stored position. A new position is adopted only when none is
        // stored; example: stored 3 and a tap on 5 keeps 3, so item 3 is the one refreshed below.
        if (pendingPosition == -1 || position == -1) {
            pendingPosition = position;
        }
        if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && lampRecyclerView.isComputingLayout()) {
        } else {
            if (pendingPosition != -1) {
                lampAdapter.refreshItem(pendingPosition);
            }
        }

    }

    /**
     * The five keys here are the ones onRequestFinished switches on; onPause removes this listener
     * again.
     */
    private void registerEventListeners() {
        mApp.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApp.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApp.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        mApp.addEventListener("com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED", this);
        mApp.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
    }

    /**
     * 更新全选按钮的状态
     * 当所有灯勾选或有灯取消勾选时，切换全选checkbox的选中状态，并跳过一次其监听处理
     */
    private void updateAllSelectState() {
        // In light mode out of the mesh, USB lamps cannot be checked, so they are left out of the
        // count that means "everything checked".
        int usbDeviceNum = 0;
        if (scanMode == 0 && !inMeshMode) {
            for (Light light : scannedLights) {
                if (light.isUsb(light.getType())) {
                    usbDeviceNum++;
                }
            }
        }
        // Flips the box only when it disagrees. Example: 5 shown lamps with 1 USB and 4 checked
        // give a target of 4, so an unchecked box becomes checked; unchecking one lamp then
        // unchecks the box.
        if (!allSelectCheckBox.isChecked() && countCheckedLights() == (inMeshMode ? inMeshLights.size() : scannedLights.size() - usbDeviceNum)
                || allSelectCheckBox.isChecked() && countCheckedLights() != (inMeshMode ? inMeshLights.size() : scannedLights.size() - usbDeviceNum)) {
            // Makes the box listener swallow this change, so lamp checks are not rewritten by the
            // programmatic toggle.
            ignoreCheckChange = false;
            allSelectCheckBox.setChecked(!allSelectCheckBox.isChecked());
        }
    }

    private void updateCheckCount() {
        // The total is the full list size, USB lamps included, while the checked count excludes
        // them.
        checkCountText.setText(String.format(UiUtils.getAppString(R.string.check_lamp_count), countCheckedLights(), (inMeshMode ? inMeshLights : scannedLights).size()));
    }

    /**
     * 判断加入网络是网内还是网外，以及其他过滤操作，并更新灯数据结构
     *
     * @param light
     */
    private void addScannedLight(Light light) {
        // Switches are never listed.
        if (light.isSwitch(light.getType())) {
            return;
        }
        // Outside-device mode keeps only outside devices and hides the signal filter.
        if (scanMode == 1) {
            filterLayout.setVisibility(View.GONE);
            if (light.isOutSideDevice(light.getType())) {
                if (inMeshMode) {
                    inMeshLights.add(light);
                    // When the list reaches the stored device count, the scan is treated as
                    // complete: the spinner stops, loading hides and the list is sorted with
                    // LightSorter key 6.
                    if (inMeshLights.size() == Lights.getDeviceCount()) {
                        if (mApp.getConnectDevice()!=null){
                            TelinkLightService.getInstance().idleMode(false);
                        }
                        if (refreshButton.getAnimation() != null) {
                            refreshButton.getAnimation().cancel();
                            isRefreshing = false;
                        }
                        hideLoading();
                        List<Light> tempList = new ArrayList<>(inMeshLights);
                        LightSorter.sortLights(tempList, 6);
                        inMeshLights.clear();
                        inMeshLights.addAll(tempList);
                    }
                } else {
                    // Out-of-mesh results stop at 140; further ones only stop the spinner and are
                    // dropped.
                    if (outMeshLights.size() >= 140) {
                        if (mApp.getConnectDevice()!=null){
                            TelinkLightService.getInstance().idleMode(false);
                        }
                        if (refreshButton.getAnimation() != null) {
                            refreshButton.getAnimation().cancel();
                            isRefreshing = false;
                        }
                        hideLoading();
                        return;
                    } else {
                        outMeshLights.add(light);
                        // In this mode there is no signal filter, so the shown list is a full copy
                        // of outMeshLights.
                        if (scannedLights != null && scannedLights.size() != 0) {
                            scannedLights.clear();
                        } else {
                            scannedLights = new ArrayList<>();
                        }
                        scannedLights.addAll(outMeshLights);
                    }
                }
            }
        } else {

            // Light mode keeps USB lamps and non-outside devices; in the mesh, USB lamps are
            // skipped.
            if (light.isUsb(light.getType()) || !light.isOutSideDevice(light.getType())) {
                if (inMeshMode) {
                    if (light.isUsb(light.getType())) {
                        return;
                    } else {
                        inMeshLights.add(light);
                        // Completion needs both a count equal to the stored light count and a
                        // connected device.
                        if (inMeshLights.size() == Lights.getLightCount() && mApp.getConnectDevice() != null) {
                            if (mApp.getConnectDevice() != null) {
                                TelinkLightService.getInstance().idleMode(false);
                            }
                            if (refreshButton.getAnimation() != null) {
                                refreshButton.getAnimation().cancel();
                                isRefreshing = false;
                            }
                            hideLoading();
                            List<Light> tempList = new ArrayList<>(inMeshLights);
                            LightSorter.sortLights(tempList, 6);
                            inMeshLights.clear();
                            inMeshLights.addAll(tempList);
                        }
                    }
                } else {
                    if (outMeshLights.size() >= 140) {
                        if (mApp.getConnectDevice() != null) {
                            TelinkLightService.getInstance().idleMode(false);
                        }
                        if (refreshButton.getAnimation() != null) {
                            refreshButton.getAnimation().cancel();
                            isRefreshing = false;
                        }
                        hideLoading();
                        return;
                    } else {
                        outMeshLights.add(light);
                        // A new USB lamp always causes a top-20 or top-50 refilter so that it is
                        // placed at the front.
                        if (light.isUsb(light.getType())) {
                            if (rssiFilterGroup.getCheckedRadioButtonId() == R.id.rb_top20) {
                                filterByRssi(R.id.rb_top20);
                            } else if (rssiFilterGroup.getCheckedRadioButtonId() == R.id.rb_top50) {
                                filterByRssi(R.id.rb_top50);
                            }
                        }
                        // The top filters are rebuilt only while the raw list fits the cut.
                        // Example: with top 20 selected, the 25th non-USB lamp leaves the shown 20
                        // unchanged; "all" refilters every time.
                        if (rssiFilterGroup.getCheckedRadioButtonId() == R.id.rb_top20) {
                            if (outMeshLights.size() <= 20) {
                                filterByRssi(R.id.rb_top20);
                            }
                        } else if (rssiFilterGroup.getCheckedRadioButtonId() == R.id.rb_top50) {
                            if (outMeshLights.size() <= 50) {
                                filterByRssi(R.id.rb_top50);
                            }
                        } else {
                            filterByRssi(rssiFilterGroup.getCheckedRadioButtonId());
                        }
                    }
                }
            }
        }
    }

    /**
     * 连接长按选中的灯
     */
    private void connectToLight() {
        // joinConfig is built once; the mode, password choice and autoConnect are set again on
        // every call. The mesh password is used inside the mesh, the factory password outside.
        if (joinConfig == null) {
            joinConfig = CommandFactory.createJoinConfig();
            joinConfig.setFastScan(true);
            joinConfig.setMeshName(Mesh.getInstance().name);
            joinConfig.setFactoryName(Mesh.getInstance().factoryName);
            joinConfig.setRetryCount(3);
        }
        joinConfig.setInMesh(inMeshMode);
        joinConfig.setAutoConnect(!isAddingLamps);
        joinConfig.setPassword(inMeshMode ? Mesh.getInstance().password : Mesh.getInstance().factoryPassword);
        // With Bluetooth on, it connects to currentLight's MAC. stopScan then clears every handler
        // task and stops auto refresh, and a new auto refresh is started when not adding.
        BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(this);
        if (adapter != null && adapter.isEnabled()) {
            TelinkLightService.getInstance().connect(currentLight.getMac(), joinConfig);
            stopScan();
            if (!isAddingLamps) {
                startConnect();
            }
        } else {
            showOptionDialog(UiUtils.getString2(this, R.string.prompt)
                    , UiUtils.getString2(this, R.string.bluetooth_error), null,
                    UiUtils.getString2(this, R.string.I_know), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_OPEN_BLE, 500);
                        }
                    });
        }
    }

    /**
     * 依次删除待删除的灯
     */
    private void deleteLamps() {
        // Deletes deleteLights one by one, every 500 ms, after stopping the scan timer and
        // spinner; a loading dialog opens on subscribe.
        if (mApp.getConnectDevice() == null) {
            String title = UiUtils.getAppString(R.string.prompt);
            String msg = UiUtils.getAppString(R.string.login_failed);
            String confirm = UiUtils.getAppString(R.string.I_know);
            showInfoDialog(title, msg, confirm);
            return;
        }
        lampHandler.removeMessages(LampHandler.MESSAGE_TIMER_SCAN_LAMP_LIST);
        LightService telinkLightService = TelinkLightService.getInstance();
        telinkLightService.idleMode(false);
        if (refreshButton.getAnimation() != null) {
            refreshButton.getAnimation().cancel();
            isRefreshing = false;
        }
        hideLoading();
        // 当前连接的灯具放在末尾
        for (int i = 0; i < deleteLights.size(); i++) {
            if (mApp.getConnectDevice() != null && deleteLights.get(i).getMeshAddress() == mApp.getConnectDevice().meshAddress) {
                deleteLights.add(deleteLights.get(i));
                deleteLights.remove(i);
            }
        }
        // Each tick takes the lamp at that index. Losing the connection shows the failure dialog
        // for that tick, but later ticks still run.
        RxTimers.periodicSequence(deleteLights.size(), 500L).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                Light light = deleteLights.get(aLong.intValue());
                LogHelper.logInfo("delete", "donNext", aLong, "light.getMeshAddress()", light.getMeshAddress());
                if (mApp.getConnectDevice() == null) {
                    dismissLoadingDialog();
                    String title = UiUtils.getAppString(R.string.prompt);
                    String msg = UiUtils.getAppString(R.string.login_failed);
                    String right = UiUtils.getAppString(R.string.I_know);
                    showOptionDialog(title, msg, null, right, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                            requestRefresh();
                        }
                    });
                    return;
                }
                int meshAddress = light.getMeshAddress();
                // The same command and payload joinLampsWithAddresses sends to lamps with
                // duplicate addresses.
                TelinkLightService.getInstance().sendCommand((byte) -29, meshAddress, new byte[]{1});
                inMeshLights.remove(light);
                // Removal from the global store, groups and scenes uses the stored entry found by
                // mesh address, which may be a different object from the listed one.
                Light meshLight = Lights.getByMeshAddress(light.getMeshAddress());
                Lights.getLights().remove(meshLight);
                for (Group group : Groups.getGroups()) {
                    List<Light> lights = group.getLights();
                    if (lights.contains(meshLight)) {
                        lights.remove(meshLight);
                    }
                }
                for (Scene scene : Scenes.getScenes()) {
                    List<Light> lights = scene.getLights();
                    if (lights.contains(meshLight)) {
                        lights.remove(meshLight);
                    }
                }
            }

            @Override
            public void onComplete() {
                LogHelper.logInfo("delete onComplete");
                stopScan();
                // Completion and error both end in onJoinFailed through
                // MESSAGE_TIMEOUT_JOIN_FINISH2, which saves data and shows the result dialog.
                lampHandler.sendEmptyMessage(LampHandler.MESSAGE_TIMEOUT_JOIN_FINISH2);
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.logInfo("delete onError");
                lampHandler.sendEmptyMessage(LampHandler.MESSAGE_TIMEOUT_JOIN_FINISH2);
            }

            @Override
            public void onSubscribe(Disposable d) {
                lampHandler.sendEmptyMessage(LampHandler.MESSAGE_SHOW_DIALOG);
            }
        });
    }

    /**
     * 取消所有勾选
     */
    private void clearCheckedLights() {
        // Unchecking the select-all box fires its listener if it was checked, which refilters the
        // out-of-mesh list and runs clearSelection as well.
        for (int i = 0; i < inMeshLights.size(); i++) {
            inMeshLights.get(i).setChecked(false);
        }
        for (int i = 0; i < outMeshLights.size(); i++) {
            outMeshLights.get(i).setChecked(false);
        }
        selectedLights.clear();
        deleteLights.clear();
        allSelectCheckBox.setChecked(false);
        lampHandler.sendEmptyMessage(LampHandler.MESSAGE_UPDATE_LIGHTS);
    }

    /**
     * 开启状态自动刷新
     */
    private void startConnect() {
        // Turns on the service's automatic status notifications with 5 retries and a timeout of
        // 2000; stopScan turns them off again.
        CommandBuilder commandCreator = CommandFactory.createCommandBuilder();
        commandCreator.setRetryCount(5);
        commandCreator.setTimeout(2000);
        TelinkLightService.getInstance().autoRefreshNotify(true, commandCreator);

    }

    /***
     * 开始配网
     */
    private void fastAddLamps() {
        // Starts a fresh scan: every list, check and dialog is cleared and the connected device is
        // forgotten before the service scans with the mode's password.
        LogHelper.logInfo("fastAddLamp()");
        //清空数据
        inMeshLights.clear();
        outMeshLights.clear();
        selectedLights.clear();
        scannedLights.clear();
        deleteLights.clear();

        allSelectCheckBox.setChecked(false);

        mApp.setConnectDevice(null);
        dismissAlertDialog();
        // Refreshes at once so the emptied list is shown before results arrive.
        lampHandler.sendEmptyMessage(LampHandler.MESSAGE_UPDATE_LIGHTS);
        fastAddConfig = CommandFactory.createJoinConfig();
        fastAddConfig.setInMesh(inMeshMode);
        fastAddConfig.setFastScan(true);
        // Auto connect is off while adding, so confirmation scans after a join do not log in to a
        // lamp.
        fastAddConfig.setAutoConnect(!isAddingLamps);
        fastAddConfig.setMeshName(Mesh.getInstance().name);
        fastAddConfig.setPassword(inMeshMode ? Mesh.getInstance().password : Mesh.getInstance().factoryPassword);
        //出厂账户名字
        fastAddConfig.setFactoryName(Mesh.getInstance().factoryName);
        fastAddConfig.setRetryCount(3);
        TelinkLightService.getInstance().startScan(fastAddConfig, scanMode);

        // Status notifications are started only outside adding mode.
        if (!isAddingLamps) {
            startConnect();
        }

    }

    private void exitPage() {
        dismissLoadingDialog();

        // Idles the service and marks every stored lamp offline, not auto and not connected before
        // closing the screen.
        TelinkLightService.getInstance().idleMode(true);
        List<Light> allLights = Lights.getLights();
        for (int i = 0; i < allLights.size(); i++) {
            Light light = allLights.get(i);
            light.setStatus(LightStatus.OFFLINE);
            light.setAuto(false);
            light.setConnected(false);
        }
        if (refreshButton.getAnimation() != null) {
            refreshButton.clearAnimation();
        }
        finish();
    }

    /**
     * In light mode out of the mesh, USB lamps are not counted, matching updateAllSelectState;
     * outside-device mode counts every checked lamp.
     */
    private int countCheckedLights() {
        int count = 0;
        if (inMeshMode) {
            for (Light lampEntity : inMeshLights) {
                if (lampEntity.isChecked()) {
                    count++;
                }
            }
        } else {
            if (scanMode == 1) {
                for (Light lampEntity : scannedLights) {
                    if (lampEntity.isChecked()) {
                        count++;
                    }
                }
            } else {
                for (Light lampEntity : scannedLights) {
                    if (!lampEntity.isUsb(lampEntity.getType()) && lampEntity.isChecked()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Each packet is 10 bytes: a length byte, up to 8 data bytes padded with zeros, and a sequence
     * byte. Packets 1 and 2 carry the Mesh name, packets 3 and 4 the Mesh password, split at 8
     * characters.
     */
    private List<byte[]> buildAuthPackets() {

        if (authPackets == null) {
            authPackets = new ArrayList<>();
            byte[] setNameData = new byte[10];
            byte[] setNameData2 = new byte[10];
            byte[] setPwdData = new byte[10];
            byte[] setPwdData2 = new byte[10];
            // 每包：首字节为长度，随后最多8字节数据，末字节为包序号
            Mesh mesh = Mesh.getInstance();
            String factoryName = mesh.name;
            // Example: an 11-character name gives packet 1 with length 8 and the first eight
            // bytes, and packet 2 with length 3, three bytes and zero padding.
            if (factoryName.length() > 8) {
                String name1 = factoryName.substring(0, 8);
                String name2 = factoryName.substring(8, factoryName.length());
                int i = 0;
                setNameData[i] = (byte) (name1.length());
                i++;
                for (int k = 0; k < name1.length(); k++) {
                    setNameData[i++] = name1.getBytes()[k];
                }
                setNameData[9] = 1;
                setNameData2 = new byte[10];
                i = 0;
                setNameData2[i] = (byte) (name2.length());
                i++;
                for (int k = 0; k < name2.length(); k++) {
                    setNameData2[i++] = name2.getBytes()[k];
                }
                for (int m = name2.length(); m < 8; m++) {
                    setNameData2[m + 1] = 0;
                }
                setNameData2[9] = 2;
            } else {
                int i = 0;
                setNameData[i] = (byte) (factoryName.length());
                i++;
                for (int k = 0; k < factoryName.length(); k++) {
                    setNameData[i++] = factoryName.getBytes()[k];
                }
                for (int m = factoryName.length(); m < 8; m++) {
                    setNameData[m + 1] = 0;
                }
                setNameData[9] = 1;

                for (int m = 0; m < 8 + 1; m++) {
                    setNameData2[m] = 0;
                }
                setNameData2[9] = 2;
            }
            String factoryPwd = mesh.password;
            if (factoryPwd.length() > 8) {
                String Pwd1 = factoryPwd.substring(0, 8);
                // Password characters beyond 16 are dropped; example: 20 characters give 8 in
                // packet 3 and characters 9–16 in packet 4.
                String Pwd2 = factoryPwd.substring(8, factoryPwd.length() > 16 ? 16 : mesh.password.length());
                int i = 0;
                setPwdData[i] = (byte) (Pwd1.length());
                i++;
                for (int k = 0; k < Pwd1.length(); k++) {
                    setPwdData[i++] = Pwd1.getBytes()[k];
                }
                setPwdData[9] = 3;

                i = 0;
                setPwdData2 = new byte[10];
                setPwdData2[i] = (byte) (Pwd2.length());
                i++;
                for (int k = 0; k < Pwd2.length(); k++) {
                    setPwdData2[i++] = Pwd2.getBytes()[k];
                }
                for (int m = Pwd2.length(); m < 8; m++) {
                    setPwdData2[m + 1] = 0;
                }
                setPwdData2[9] = 4;

            } else {
                int i = 0;
                setPwdData[i] = (byte) (factoryPwd.length());
                i++;
                for (int k = 0; k < factoryPwd.length(); k++) {
                    setPwdData[i++] = factoryPwd.getBytes()[k];
                }
                for (int m = factoryPwd.length(); m < 8; m++) {
                    setPwdData[m + 1] = 0;
                }
                setPwdData[9] = 3;

                for (int m = 0; m < 9; m++) {
                    setPwdData2[m] = 0;
                }
                setPwdData2[9] = 4;
            }
            authPackets.add(setNameData);
            authPackets.add(setNameData2);
            authPackets.add(setPwdData);
            authPackets.add(setPwdData2);

        }

        return authPackets;
    }

    private void initAdapter() {
        // The adapter starts on the list of the current mode; refreshLampList switches it when the
        // mode or list changes.
        lampAdapter = new LampListAdapter(inMeshMode ? inMeshLights : scannedLights, new LampListAdapter.LampListListener() {
            @Override public void onItemClick(View v, int position) {
                // Each tap posts its own check 400 ms later. The first check to run reads the
                // count and resets it, so two taps give 2 (dimming) for the first check and 0
                // (nothing) for the second, while three taps do nothing.
                clickCount++;
                // 如果在两次点击之间的延迟时间内发生第二次点击，则判断为双击事件
                lampHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clickCount == 1) {
                            // 处理单击事件
                            toggleLampPower(position, v);
                        } else if (clickCount == 2) {
                            // 处理双击事件
                            startLampDimming(position, v);
                        }

                        // 重置点击次数
                        lampHandler.removeCallbacks(this);
                        clickCount = 0;
                    }
                }, 400);  // 400毫秒的延迟时间
            }
            /**
             * Item 长按
             *
             * @param v
             * @param position item 位置
             * @return true： 拦截事件
             */
            @Override public boolean onItemLongClick(View v, int position) {
                // The long-pressed lamp becomes the connect target before the dialog opens;
                // returning true keeps the click from also firing.
                if (inMeshMode) {
                    currentLight = inMeshLights.get(position);
                } else {
                    currentLight = scannedLights.get(position);
                }
                showReconnectDialog(currentLight);
                return true;
            }
            @Override
            public LampHolder onCreateItem(ViewGroup parent, int position) {
                return new LampHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lamp, parent, false)
                );
            }

            @Override
            public void onBindItem(LampHolder holder, int position) {
                bindLampItem(position, holder);

            }

            @Override
            public void onItemChecked(CompoundButton buttonView, boolean isChecked, int position) {
                onLampCheckChanged(buttonView, isChecked, position);
            }
            /**
             * Item 触摸事件
             *
             * @param v
             * @param event
             * @param position*/
            @Override public boolean onItemTouch(View v, MotionEvent event, int position) {
                // Touches are not consumed, so clicks and long presses still reach the other
                // callbacks.
                return false;
            }
        });
        // Four columns with 20dp spacing; item animations are off so frequent refreshes do not
        // flicker.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
        lampRecyclerView.setLayoutManager(layoutManager);
        // 间隔20dp，每行4列
        lampRecyclerView.addItemDecoration(new GridSpacingItemDecoration(UiUtils.dpToPx(this, 20.0F), 4));
        // 将ItemAnimator设置为null来禁用动画
        lampRecyclerView.setItemAnimator(null);
        lampRecyclerView.setAdapter(lampAdapter);

    }

    /**
     * Spins the refresh button and marks a refresh running; if the animation fails to load,
     * neither happens.
     */
    private void showLoading() {
        // 加载旋转动画
        Animation widthAnimation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
        // 设置插值器
        LinearInterpolator interpolator = new LinearInterpolator();
        if (widthAnimation != null) {
            widthAnimation.setInterpolator(interpolator);
            refreshButton.startAnimation(widthAnimation);
            isRefreshing = true;
        }
    }

    private void startJoinMesh() {
        // Cancels the list timer and saves data before allocating addresses.
        if (mApp.getConnectDevice() == null) {
            showLoginFailed();
            return;
        }

        lampHandler.removeMessages(LampHandler.MESSAGE_TIMER_SCAN_LAMP_LIST);
        LampDataSync.sync();

        // Addresses are allocated for every out-of-mesh lamp, not only the selected ones. A null
        // result, or a lamp left with -1 (no free address), stops the join with the
        // address_too_much prompt.
        macToAddress = AddressAllocator.allocateAddresses(Mac2Addresses.getMac2Addresses(), outMeshLights);
        if (macToAddress == null || macToAddress.containsValue(-1)) {
            String title = UiUtils.getAppString(R.string.prompt);
            String msg = UiUtils.getAppString(R.string.address_too_much);
            String confirm = UiUtils.getAppString(R.string.I_know);
            showInfoDialog(title, msg, confirm);
            return;
        }

        // For each address shared by several out-of-mesh lamps, selected lamps with it are moved
        // to the end. If none is selected, every out-of-mesh lamp with that address is appended,
        // so they join the sequence even though unchecked.
        Set<Integer> foundDuplicates = AddressAllocator.findDuplicateMeshAddresses(outMeshLights);
        // 选取地址冲突的灯
        for (Integer mAddress : foundDuplicates) {
            boolean isReset = false;
            for (int i = 0; i < selectedLights.size(); i++) {
                if (selectedLights.get(i).getMeshAddress() == mAddress) {
                    LogHelper.logDebugTagged("AllocAddressUtils", "地址重复的灯", selectedLights.get(i).getMac() + "\t" + selectedLights.get(i).getMeshAddress());
                    selectedLights.add(selectedLights.get(i));
                    selectedLights.remove(i);
                    isReset = true;
                }
            }
            if (!isReset) {
                for (int i = 0; i < outMeshLights.size(); i++) {
                    if (outMeshLights.get(i).getMeshAddress() == mAddress)
                        selectedLights.add(outMeshLights.get(i));
                }
            }
        }

        // Any selected lamp at 0x8000 or above sends the whole join to the service's updateMesh;
        // otherwise the auth packets and per-lamp addressing below are used.
        boolean has0x8000 = false;
        for (int i = 0; i < selectedLights.size(); i++) {
            if (mApp.getConnectDevice() == null) {
                showLoginFailed();
                return;
            }
            // 当前手机连接的灯具放在 selectedLights 的末尾
            if (selectedLights.get(i).getMeshAddress() == mApp.getConnectDevice().meshAddress) {
                selectedLights.add(selectedLights.get(i));
                selectedLights.remove(i);
            }
            if (selectedLights.get(i).getMeshAddress() >= 0x8000) {
                has0x8000 = true;
            }
        }
        LogHelper.logInfo("join", "判断是否包含地址大于0x8000的灯", has0x8000);
        if (!has0x8000) {
            byte[] emptyData = new byte[10];
            for (int i = 0; i < 9; i++) {
                emptyData[i] = 0;
            }
            // Four ticks 500 ms apart send the four auth packets in order to address 0xFFFF, the
            // same address the all-on button uses, and then start per-lamp addressing.
            RxTimers.periodicSequence(4, 500L).subscribe(new SimpleObserver<Long>() {

                @Override
                public void onSubscribe(Disposable d) {
                    // The return only leaves this callback; the four ticks still follow.
                    if (mApp.getConnectDevice() == null) {
                        showLoginFailed();
                        return;
                    }
                    lampHandler.sendEmptyMessage(LampHandler.MESSAGE_SHOW_DIALOG);

                }

                @Override
                public void onNext(Long aLong) {

                    TelinkLightService.getInstance().sendCommand((byte) -15, 0xFFFF, buildAuthPackets().get(aLong.intValue()));


                }

                @Override
                public void onComplete() {
                    joinLampsWithAddresses(foundDuplicates, macToAddress);
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        } else {

            lampHandler.sendEmptyMessage(LampHandler.MESSAGE_SHOW_DIALOG);

            // On this path the service does the renaming and re-addressing itself from the device
            // list. It connects with the factory credentials, sets the mesh name and password, and
            // gives each device 5 seconds.
            Mesh mesh = Mesh.getInstance();
            ConnectionConfig connectionConfig = CommandFactory.createConnectionConfig();
            connectionConfig.setFactoryName(mesh.factoryName);
            connectionConfig.setFactoryPassword(mesh.factoryPassword);
            connectionConfig.setMeshName(mesh.name);
            connectionConfig.setMeshPassword(mesh.password);
            connectionConfig.setTimeout(5);

            // Each device carries its MAC and, when allocated, its new address; the lookup uses
            // getMac while the device entry takes getMacAddress.
            List<DeviceInfo> connectDevices = new ArrayList<>();
            for (int i = 0; i < selectedLights.size(); i++) {
                Integer addr = macToAddress.get(selectedLights.get(i).getMac());
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.macAddress = selectedLights.get(i).getMacAddress();
                if (addr != null) {
                    deviceInfo.meshAddress = addr;
                }
                connectDevices.add(deviceInfo);
            }
            LogHelper.logInfo("灯具信息" + connectDevices);

            connectionConfig.setDevices(connectDevices);
            TelinkLightService.getInstance().updateMesh(connectionConfig);

        }

    }

    private void joinLampsWithAddresses(Set<Integer> foundDuplicates, Map<String, Integer> macToAddress) {
        // Working copy of the selection with the connected lamp moved to the end, at most once
        // because of the break.
        List<Light> joinMats = new ArrayList<>(selectedLights);
        for (int i = 0; i < selectedLights.size(); i++) {
            if (mApp.getConnectDevice() != null && selectedLights.get(i).getMeshAddress() == mApp.getConnectDevice().meshAddress) {
                joinMats.add(joinMats.get(i));
                joinMats.remove(joinMats.get(i));
                break;
            }
        }
        // Nine zero bytes and 0xFA in the last byte, sent to each new address in the second phase.
        byte[] pwd = new byte[10];
        for (int i = 0; i < pwd.length - 1; i++) {
            pwd[i] = 0;
        }
        pwd[9] = (byte) 0xFA;
        // 前 size 次：删除冲突地址的灯或设置新地址；后 size 次：向新地址发送数据
        RxTimers.rangedSequence(joinMats.size() * 2, 500L, 500L).subscribe(new SimpleObserver<Long>() {
            @Override public void onNext(Long aLong) {
                if (mApp.getConnectDevice() == null) {
                    return;
                }
                Light light;
                int targetAddress;
                if (aLong < joinMats.size()) {
                    light = joinMats.get(aLong.intValue());
                    targetAddress = light.getMeshAddress();
                } else {
                    light = joinMats.get(aLong.intValue() - joinMats.size());
                    targetAddress = light.getMeshAddress();
                }

                // Lamps at a duplicate address get the same command as deleteLamps sends, in both
                // phases, instead of a new address.
                if (foundDuplicates.contains(targetAddress)) {
                    TelinkLightService.getInstance().sendCommand((byte) -29, targetAddress, new byte[]{1});
                    LogHelper.logInfo("join", "onNext", aLong.intValue(), "删除", light.getMacAddress()+"--------"+light.getMeshAddress() + "---->" + macToAddress.get(light.getMacAddress()));
                } else {
                    if (aLong < joinMats.size()) {
                        if (macToAddress != null) {
                            Integer addr = macToAddress.get(light.getMacAddress());
                            LogHelper.logInfo("dbg--setid", "old", light.getMeshAddress() + "--new" + addr);
                            if (addr != null) {
                                sendSetAddress(targetAddress, addr);
                                // The lamp takes its new address in phase one, so phase two
                                // addresses it at the new value.
                                light.setMeshAddress(addr);
                                light.setLgtID(String.valueOf(addr));

                            }
                        }
                    } else {
                        Integer addr = macToAddress.get(light.getMacAddress());
                        if (addr != null) {
                            TelinkLightService.getInstance().sendCommand((byte) -15, addr, pwd);
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                LogHelper.logInfo("join onComplete");
                // Builds the MACs that onLeScan must see again; lamps at duplicate addresses are
                // left out and are not stored.
                pendingMacs = new ArrayList<>();
                for (int i = 0; i < selectedLights.size(); i++) {
                    Light light = selectedLights.get(i);
                    if (foundDuplicates.contains(light.getMeshAddress())) {
                        continue;
                    }
                    // 更新当前mesh地址
                    if (light.getMeshAddress() > 250 || light.getMeshAddress() <= 0){
                        Integer address = macToAddress.get(light.getMac());
                        if (address != null) {
                            light.setLgtID(String.valueOf(address));
                            light.setMeshAddress(address);
                        }
                    }

                    light.setChecked(false);
                    light.setLgtName(Light.getNewLampName(light.getMeshAddress()));
                    // Defaults: floor lamps get 30 and 50, floor temperature lamps 30 and 30, all
                    // others 20 and 50.
                    if (light.isFloorLight()) {
                        light.setLightOnHoldingTime(30);
                        light.setRemindLumRate(50);
                    } else if (light.isFloorTempLight()) {
                        light.setLightOnHoldingTime(30);
                        light.setRemindLumRate(30);
                    } else {
                        light.setLightOnHoldingTime(20);
                        light.setRemindLumRate(50);
                    }
                    // A new MAC is added to the store. An existing one keeps its first entry,
                    // renamed, which replaces all entries with that MAC, while the extras are
                    // taken out of groups and scenes.
                    List<Light> deviceList = Lights.getByMacAddress(light.getMacAddress());
                    if (deviceList.size() == 0) {
                        pendingMacs.add(light.getMacAddress());
                        Lights.getLights().add(light);
                        LogHelper.logInfo("dbg--灯具加入内存：",Lights.getLights().size());
                    } else {
                        LogHelper.logWarn("该灯具的mac地址已存在 " + deviceList.size() + " 个，是未删除成功，重置后的灯", light);
                        Light theLight = deviceList.get(0);
                        theLight.setChecked(false);
                        theLight.setLgtName(Light.getNewLampName(theLight.getMeshAddress()));
                        if (deviceList.size() > 1) {
                            // 同一个mac地址的其他灯：从组和场景中移除
                            for (int i1 = 1; i1 < deviceList.size(); i1++) {
                                // Switches with this MAC are reduced to their first entry;
                                // repeating this per extra entry changes nothing after the first
                                // pass.
                                List<Switche> deviceList1 = Switches.getByMacAddress(light.getMacAddress());
                                if (deviceList1.size() > 0) {
                                    Switche theswitch = deviceList1.get(0);
                                    Switches.getSwitches().removeAll(deviceList1);

                                    Switches.getSwitches().add(theswitch);
                                }
                                for (Group group : Groups.getGroups()) {
                                    if (group.getLights().contains(deviceList.get(i1))) {
                                        group.getLights().remove(deviceList.get(i1));
                                    }
                                }

                                for (Scene scene : Scenes.getScenes()) {
                                    if (scene.getLights().contains(deviceList.get(i1))) {
                                        scene.getLights().remove(deviceList.get(i1));
                                    }
                                }
                            }
                        }

                        pendingMacs.add(theLight.getMacAddress());
                        Lights.getLights().removeAll(deviceList);
                        Lights.getLights().add(theLight);
                    }

                }
                // After this, confirmation scanning starts 3 seconds later.
                onJoinCommandFinish2();

            }

            @Override
            public void onSubscribe(Disposable d) {
                if (mApp.getConnectDevice() == null) {
                    showLoginFailed();
                    return;
                }
                lampHandler.sendEmptyMessage(LampHandler.MESSAGE_SHOW_DIALOG);

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }


    /**
     * Rebuilds the shown out-of-mesh list: a sorted copy of outMeshLights, USB lamps moved to the
     * front in sorted order, then cut to the chosen top count. An unknown id leaves the list
     * empty.
     */
    private void filterByRssi(int checkedId) {
        if (scannedLights != null && scannedLights.size() != 0) {
            // A fresh list is created when the old one is empty, which is why refreshLampList
            // passes the current list to the adapter.
            scannedLights.clear();
        } else {
            scannedLights = new ArrayList<>();
        }

        List<Light> tempList = new ArrayList<>(outMeshLights);
        LightSorter.sortLights(tempList, 6);
        List<Light> usblist = new ArrayList<>();
        for (int i = 0; i < tempList.size(); i++) {
            Light light = tempList.get(i);
            if (light.isUsb()) {
                usblist.add(light);
                tempList.remove(light);
                // Stepping back keeps the index on the element that slid into the removed slot.
                i--;
            }
        }
        if (usblist.size() > 0) {
            for (int i = 0; i < usblist.size(); i++) {
                tempList.add(i,usblist.get(i));
            }
        }

        switch (checkedId) {
            case R.id.rb_all:
                scannedLights.addAll(tempList);
                break;
            case R.id.rb_top20:
                // Lamps past the cut are unchecked so hidden lamps cannot be joined. Example: 30
                // lamps with 2 USB under top 20 show both USB lamps and the first 18 others.
                if (outMeshLights.size() > 20) {
                    for (int i = 0; i < 20; i++) {
                        scannedLights.add(tempList.get(i));
                    }
                    for (int i = 20; i < tempList.size(); i++) {
                        tempList.get(i).setChecked(false);
                    }
                } else {
                    scannedLights.addAll(tempList);
                }
                break;
            case R.id.rb_top50:
                if (outMeshLights.size() > 50) {
                    for (int i = 0; i < 50; i++) {
                        scannedLights.add(tempList.get(i));
                    }
                    for (int i = 50; i < tempList.size(); i++) {
                        tempList.get(i).setChecked(false);
                    }
                } else {
                    scannedLights.addAll(tempList);
                }
                break;
        }

    }

    /**
     * Skips the refresh while the list is mid-layout; otherwise it re-points the adapter,
     * refreshes, and updates select-all and the counter.
     */
    private void refreshLampList() {
        if (isScrollIdle()) {
            List<Light> lampEntities;
            if (inMeshMode) {
                lampEntities = inMeshLights;
            } else {
                lampEntities = scannedLights;
            }
            lampAdapter.setLights(lampEntities);
            lampAdapter.refresh();
            updateAllSelectState();
            updateCheckCount();
            if (inMeshMode && lampEntities.size() > 0) {
                lampAdapter.refreshItem(0);
            }
        }
    }

    /**
     * False only when the list is scrolling and computing layout at the same time, the opposite of
     * the test used before single-item refreshes.
     */
    private boolean isScrollIdle() {
        boolean bool;
        if (lampRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            bool = true;
        } else {
            bool = !lampRecyclerView.isComputingLayout();
        }
        return bool;
    }

    /**
     * 绑定灯条目
     *
     * @param position
     * @param holder
     */
    private void bindLampItem(int position, LampHolder holder) {
        // Stale positions outside the current list are ignored.
        if (position < 0) return;
        Light light;
        if (inMeshMode) {
            if (position > inMeshLights.size() - 1) return;
            light = inMeshLights.get(position);
        } else {
            if (position > scannedLights.size() - 1) return;
            light = scannedLights.get(position);
        }

        // In light mode, USB lamps have no checkbox, matching their exclusion from counts.
        if (scanMode == 0) {
            if (light.isUsb(light.getType())) {
                holder.selectCheck.setVisibility(View.GONE);
            } else {
                holder.selectCheck.setVisibility(View.VISIBLE);
                holder.stateIcon.setVisibility(View.VISIBLE);
            }
        }
        LightViewUpdater.updateLightView(light, position, holder, context, true);

        // 选中
        Light tempLight = light;
        // The old listener is removed before setting the state, so a recycled holder does not
        // report another lamp's check. The state comes from the adapter's position map, not from
        // Light.isChecked.
        holder.selectCheck.setOnCheckedChangeListener(null);
        holder.selectCheck.setChecked(lampAdapter.getCheckedStates().get(position));
        holder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener keeps the lamp, the adapter map, the select-all box and the counter
                // in step.
                tempLight.setChecked(isChecked);
                lampAdapter.getCheckedStates().put(position, isChecked);
                updateAllSelectState();
                updateCheckCount();
            }
        });

        // 名字
        holder.nameText.setTextSize(12);
        // In-mesh lamps show their name; lamps outside the mesh show their MAC.
        if (inMeshMode) {
            holder.nameText.setText(light.getLgtName());
        } else {
            holder.nameText.setText(light.getMac());
        }
        if (light.isConnected()) {
            holder.nameText.setTextColor(UiUtils.getColor2(this, R.color.text_light_color));
        } else {
            int mainThemeTextColor = UiUtils.getTintedColor(this, R.attr.custom_attr_app_lamp_title_color);
            holder.nameText.setTextColor(mainThemeTextColor);
        }
        // 更新信号强度
        holder.rssiIcon.setVisibility(View.VISIBLE);
        int currentRssiLevel = UiUtils.rssiToLevel(light.getRssi());
        holder.rssiIcon.setImageLevel(currentRssiLevel);
    }

    /**
     * Same ending as onJoinFinish2 but without clearing adding mode; it ends deletions and flows
     * sent through MESSAGE_TIMEOUT_JOIN_FINISH2.
     */
    private void onJoinFailed() {
        LampDataSync.sync();
        clearCheckedLights();
        contentLayout.setVisibility(View.GONE);
        dismissLoadingDialog();
        String title = UiUtils.getAppString(R.string.prompt);
        String msg2 = UiUtils.getAppString(inMeshMode ? R.string.delete_lamps_fail_tip : R.string.add_lamps_fail_tip);
        String rightBtText = UiUtils.getAppString(R.string.confirm);
        showOptionDialog(title, msg2, null, rightBtText, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_REFRESH, 500);
            }
        });
    }

    /**
     * 设备连接状态变化
     */
    private void onDeviceStatusChanged(DeviceInfoRequest event) {
        DeviceInfo deviceInfo = event.getExtra();
        // Lamp in the current list at the reported address, last match winning; it may stay null.
        Light item = null;
        if (inMeshMode) {
            for (int i = 0; i < inMeshLights.size(); i++) {
                if (inMeshLights.get(i).getMeshAddress() == deviceInfo.meshAddress) {
                    item = inMeshLights.get(i);
                }
            }
        } else {
            for (int i = 0; i < outMeshLights.size(); i++) {
                if (outMeshLights.get(i).getMeshAddress() == deviceInfo.meshAddress) {
                    item = outMeshLights.get(i);
                }
            }
        }


        switch (deviceInfo.status) {


            case 3:
                // Status 3: the connect target is dropped, so a later reconnect offer after status
                // 5 does nothing; every listed lamp is reset to on, auto and not connected before
                // the connected one is marked.
                currentLight = null;
                if (inMeshMode) {
                    for (int i = 0; i < inMeshLights.size(); i++) {
                        Light lampEntity = inMeshLights.get(i);
                        lampEntity.setStatus(LightStatus.ON);
                        lampEntity.setAuto(true);
                        lampEntity.setConnected(false);
                    }
                } else {
                    for (int i = 0; i < outMeshLights.size(); i++) {
                        Light lampEntity = outMeshLights.get(i);
                        lampEntity.setStatus(LightStatus.ON);
                        lampEntity.setAuto(true);
                        lampEntity.setConnected(false);
                    }
                }
                // A status 3 without a connected device is handled as a failed login.
                if (mApp.getConnectDevice() == null) {
                    dismissLoadingDialog();
                    String title = UiUtils.getAppString(R.string.prompt);
                    String msg = UiUtils.getAppString(R.string.login_failed);
                    String right = UiUtils.getAppString(R.string.I_know);
                    showOptionDialog(title, msg, null, right, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                            requestRefresh();
                        }
                    });
                    return;
                }
                // Matching reconnectMac means the long-press reconnect worked, so the loading
                // dialog closes.
                if (mApp.getConnectDevice().macAddress.equals(reconnectMac)) {
                    dismissLoadingDialog();
                    //重连设备成功了
                    LogHelper.logWarn("dbg--lcMac==", mApp.getConnectDevice().macAddress);
                }
                int currentMeshAddress = mApp.getConnectDevice().meshAddress;
                showToastMessage(UiUtils.getString2(this, R.string.login_succeed));
                if (item != null) {
                    if (item.getMeshAddress() == currentMeshAddress) {
                        item.setStatus(LightStatus.ON);
                        item.setAuto(true);
                        item.setConnected(true);
                    } else {
                        item.setConnected(false);
                    }
                    // Colour 1 is the unset marker here too; it becomes the theme colour.
                    if (item.getColor() == 1) {
                        int color = getResources().getColor(R.color.theme_color);
                        item.setColor(color);
                    }
                    lampHandler.sendEmptyMessage(LampHandler.MESSAGE_UPDATE_LIGHTS);
                }

                break;
            case 4:
                LogHelper.logInfo("dbg--connect status==STATUS_LOST");
                // Status 4 restarts the scan with the last settings, but only in adding mode or
                // with nothing selected.
                if (isAddingLamps || selectedLights.size() == 0) {
                    if (fastAddConfig != null)
                        TelinkLightService.getInstance().startScan(fastAddConfig, scanMode);
                }
                break;
            case 5:
                LogHelper.logInfo("dbg--connect status==STATUS_SPECIFY_LOST");
                showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.specify_connect_failed), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.reconnect), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAlertDialog();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LogHelper.logInfo("dbg--reconnectMac==", reconnectMac);
                        // Reconnect needs both a stored MAC and a connect target.
                        if (StringBytesUtils.isBlank(reconnectMac) || reconnectMac.equals("") || currentLight == null)
                            return;
                        connectToLight();
                    }
                });
                break;
            case 12:
                LogHelper.logInfo("dbg--Update Mesh ==Failure");
                dismissLoadingDialog();
                break;
            case 10:
                // Status 10 maps the reported address back to the selected lamp that was given it,
                // updates that lamp, and stores it with the same MAC de-duplication as the join.
                for (int i = 0; i < selectedLights.size(); i++) {
                    Integer sm = macToAddress.get(selectedLights.get(i).getMacAddress());
                    if (sm != null && sm == deviceInfo.meshAddress) {
                        item = selectedLights.get(i);
                        item.setMeshAddress(deviceInfo.meshAddress);
                        item.setLgtID(String.valueOf(deviceInfo.meshAddress));
                    }
                }
                LogHelper.logInfo("onDeviceStatusChanged ", deviceInfo);
                // No selected lamp had this address and none was listed there: nothing is stored.
                if (item == null) {
                    return;
                }

                // 避免重复添加
                List<Light> deviceInfosTemp = Lights.getByMacAddress(deviceInfo.macAddress);
                if (deviceInfosTemp.size() == 0) {
                    Lights.getLights().add(item);
                } else {
                    LogHelper.logWarn("该灯具的mac地址已存在 " + deviceInfosTemp.size() + " 个，是未删除成功，重置后的灯", item);
                    item = deviceInfosTemp.get(0);
                    if (deviceInfosTemp.size() > 1) {
                        // 同一个mac地址的其他灯：从组和场景中移除
                        for (int i1 = 1; i1 < deviceInfosTemp.size(); i1++) {
                            List<Switche> deviceList1 = Switches.getByMacAddress(deviceInfo.macAddress);
                            if (deviceList1.size() > 0) {
                                Switche theswitch = deviceList1.get(0);

                                Switches.getSwitches().removeAll(deviceList1);

                                Switches.getSwitches().add(theswitch);
                            }
                            for (Group group : Groups.getGroups()) {
                                if (group.getLights().contains(deviceInfosTemp.get(i1))) {
                                    group.getLights().remove(deviceInfosTemp.get(i1));
                                }
                            }

                            for (Scene scene : Scenes.getScenes()) {
                                if (scene.getLights().contains(deviceInfosTemp.get(i1))) {
                                    scene.getLights().remove(deviceInfosTemp.get(i1));
                                }
                            }
                        }
                    }

                    Lights.getLights().removeAll(deviceInfosTemp);
                    Lights.getLights().add(item);
                }

                LampDataSync.sync();

                break;
            case 0:
                dismissLoadingDialog();
                lampHandler.sendEmptyMessage(LampHandler.MESSAGE_UPDATE_LIGHTS);
                break;
        }

    }


    /**
     * 处理选择事件
     *
     * @param compoundButton
     * @param isChecked
     * @param position
     */
    private void onLampCheckChanged(CompoundButton compoundButton, boolean isChecked, int position) {
        // Offline lamps ignore checkbox changes; the null view lets clearSelection restore a lamp
        // being pulsed.
        Light lampEntity;
        if (inMeshMode) {
            lampEntity = inMeshLights.get(position);
        } else {
            lampEntity = scannedLights.get(position);
        }
        if (lampEntity.getStatus() == LightStatus.OFFLINE) {
            return;
        }
        clearSelection(lampEntity, null, position);
        if (isChecked) {
            lampEntity.setChecked(true);
            // The button is set again because this runs from the adapter callback and must match
            // the lamp's new state.
            compoundButton.setChecked(true);
        } else {
            lampEntity.setChecked(false);
            compoundButton.setChecked(false);
        }

        updateCheckCount();
        if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && lampRecyclerView.isComputingLayout()) {
        } else {
            // Refresh skipped during a scrolling layout pass, as elsewhere.
            lampAdapter.refreshItem(position);
        }

    }

    /**
     * Single tap: an OFF lamp returns to its saved brightness with a colour for its dimming type,
     * and an ON lamp saves its brightness and turns black. Lamps in any other state are left
     * unchanged.
     */
    private void toggleLampPower(int position, View v) {
        Light lampEntity;
        if (position == -1) return;
        if (mApp.getConnectDevice() == null) {
            showToastMessage(UiUtils.getString2(this, R.string.login_failed));
            return;
        }
        if (inMeshMode) {
            lampEntity = inMeshLights.get(position);
        } else {
            lampEntity = scannedLights.get(position);
        }
        if (lampEntity.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getString2(this, R.string.lamp_offline_dimming));
            return;
        }
        // 清除其他选中的灯
        clearSelection(lampEntity, v, position);
        int meshAddress = lampEntity.getMeshAddress();
        if (lampEntity.getStatus() == LightStatus.OFF) {
            lampEntity.setBrightness(lampEntity.getLastBrightness2());
            // 将状态改为开
            lampEntity.setStatus(LightStatus.ON);
            lampEntity.setAuto(true);
            String hexString = lampEntity.getDimmingType();
            switch (hexString) {
                case "1":
                    lampEntity.setColor(UiUtils.getGrayColorByPercent(lampEntity.getBrightness()));
                    break;
                case "2":
                    String color = ColorComparisonTable.getColor((lampEntity.getTemperature() + 1) + "");
                    lampEntity.setColor(UiUtils.adjustColorBrightness(Color.parseColor(color), (float) lampEntity.getBrightness() / 100));
                    break;
                case "5":
                    lampEntity.setColor(Color.WHITE);
                    break;
                case "3":
                    int brightness = lampEntity.getBrightness();
                    int saturation = lampEntity.getSaturation();
                    int hue = lampEntity.getHue();
                    // Stored hue and saturation are on a 0–100 scale. Example: hue 50 and
                    // saturation 80 at brightness 60 give HSV 180°, 0.8, 0.6.
                    lampEntity.setColor(Color.HSVToColor(new float[]{360.0f * (hue / 100.0f), saturation / 100.0f, brightness / 100.0f}));
                    break;
            }
            // Switching on uses sendPowerModeAlt and switching off uses sendPowerMode, the same
            // pairing as the all-on button.
            LightCommands.sendPowerModeAlt(meshAddress, 0, 0);

        } else if (lampEntity.getStatus() == LightStatus.ON) {
            lampEntity.setLastBrightness(lampEntity.getBrightness());
            lampEntity.setLastBrightness2(lampEntity.getBrightness());
            lampEntity.setBrightness(0);
            // 将状态改为关
            lampEntity.setStatus(LightStatus.OFF);
            lampEntity.setAuto(false);
            // 设置颜色为黑色
            int color = Color.BLACK;
            lampEntity.setColor(color);
            LightCommands.sendPowerMode(meshAddress, 0, 0);
        }

        if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && lampRecyclerView.isComputingLayout()) {
        } else {
            lampAdapter.refreshItem(position);
        }
    }

    @Override
    public void onRequestFinished(Request<String> eee) {
        // Dispatch by event key; each cast assumes the key and the request subclass match.
        String string = eee.getKey();
        switch (string) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onOnlineStatus((OnlineStatusRequest) eee);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                LogHelper.logInfo("DeviceScan: LE_SCAN", inMeshLights.size());
                onLeScan((DeviceInfoRequestB) eee);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                onBluetoothError((IntegerRequest) eee);
                break;
            case "com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED":
                LogHelper.logInfo("全部完成: MeshEvent.UPDATE_COMPLETED");
                clearCheckedLights();
                contentLayout.setVisibility(View.GONE);
                // The result dialog is posted 100 ms after the loading dialog closes, so the two
                // do not overlap.
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_COMPLETED_HIDE_DIALOG, 500);
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_COMPLETED_SHOW_DIALOG, 600);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                LogHelper.logInfo("DeviceScan: STATUS_CHANGED");
                onDeviceStatusChanged((DeviceInfoRequest) eee);
                break;
        }
    }

    @Override
    public void loadData() {
        // The lists must exist before initAdapter, which binds one of them. The scan itself starts
        // 500 ms later through requestRefresh.
        super.loadData();
        OfflineCheckTimer.getInstance().cancelTimer4();
        mApp = TelinkLightApplication.getInstance();
        inMeshLights = new ArrayList<>();
        outMeshLights = new ArrayList<>();
        selectedLights = new ArrayList<>();
        deleteLights = new ArrayList<>();
        scannedLights = new ArrayList<>();
        initLampList();
        showLoading();
        initAdapter();
        initTextSizes();
        requestRefresh();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        backButton3.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        allOnButton.setOnClickListener(this);

        allSelectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One programmatic change from updateAllSelectState is swallowed here, resetting
                // the flag.
                if (!ignoreCheckChange) {
                    ignoreCheckChange = true;
                    return;
                }
                int j = 0;
                if (inMeshMode) {
                    for (j = 0; j < inMeshLights.size(); j++) {
                        inMeshLights.get(j).setChecked(isChecked);
                    }
                } else {
                    // Out of the mesh, it refilters first so only the visible, cut list is checked
                    // or unchecked; in light mode USB lamps are skipped.
                    filterByRssi(rssiFilterGroup.getCheckedRadioButtonId());
                    for (int i = 0; i < scannedLights.size(); i++) {
                        if (scanMode == 1) {
                            scannedLights.get(i).setChecked(isChecked);
                        } else {
                            if (!scannedLights.get(i).isUsb(scannedLights.get(i).getType()))
                                scannedLights.get(i).setChecked(isChecked);
                        }
                    }
                }

                updateCheckCount();
                clearSelection(null, null, -1);
                lampHandler.sendEmptyMessage(LampHandler.MESSAGE_UPDATE_LIGHTS);

            }
        });

        meshSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching modes drops the selection, restyles the button as delete or join and
                // rescans, since fastAddLamps clears every list.
                clearSelection(null, null, -1);
                if (group.getId() == R.id.rg_meshSelect) {
                    switch (checkedId) {
                        case R.id.rb_meshIn:
                            inMeshMode = true;
                            filterLayout.setVisibility(View.GONE);
                            //删除
                            Drawable bg = ThemeHelper.from(context).getDrawable(R.attr.custom_attr_app_nearlamp_delete_button_bg_selector);
                            joinButton.setBackground(bg);
                            ColorStateList textColor = ThemeHelper.from(context).getColorStateList(R.attr.custom_attr_app_nearlamp_delete_button_text_selector);
                            joinButton.setTextColor(textColor);
                            joinButton.setText(UiUtils.getString2(NearbyLampActivity.this, R.string.delete));
                            requestRefresh();

                            break;
                        case R.id.rb_meshOut:
                            inMeshMode = false;
                            if (scanMode == 1) {
                                filterLayout.setVisibility(View.GONE);
                            } else {
                                filterLayout.setVisibility(View.VISIBLE);
                            }
                            //加入
                            bg = ThemeHelper.from(context).getDrawable(R.attr.custom_attr_app_nearlamp_add_button_bg_selector);
                            joinButton.setBackground(bg);
                            textColor = ThemeHelper.from(context).getColorStateList(R.attr.custom_attr_app_nearlamp_add_button_text_selector);
                            joinButton.setTextColor(textColor);
                            joinButton.setText(UiUtils.getString2(NearbyLampActivity.this, R.string.join));
                            requestRefresh();
                            break;

                    }
                    lampHandler.removeMessages(LampHandler.MESSAGE_UPDATE_LIGHTS);
                    lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_LIGHTS, 100);
                }
            }
        });

        rssiFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing the filter unchecks every shown lamp before the list is rebuilt.
                for (Light scannedLight : scannedLights) {
                    if (scannedLight.isChecked()) {
                        scannedLight.setChecked(false);
                    }
                }
                clearSelection(null, null, -1);
                filterByRssi(checkedId);
                lampHandler.removeMessages(LampHandler.MESSAGE_UPDATE_LIGHTS);
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_UPDATE_LIGHTS, 200);
            }
        });

    }

    @Override
    public void initViews() {
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        backButton3 = findViewById(R.id.img_btn_back);//返回
        refreshButton = findViewById(R.id.img_btn_refresh);
        meshSelectGroup = findViewById(R.id.rg_meshSelect);
        filterLayout = findViewById(R.id.ll_filter);
        rssiFilterGroup = findViewById(R.id.rg_rssiFilter);
        lampRecyclerView = findViewById(R.id.rv_lamps);
        allSelectCheckBox = findViewById(R.id.check_allSelect);
        joinButton = findViewById(R.id.btn_join);
        allOnButton = findViewById(R.id.btn_all_on);
        contentLayout = findViewById(R.id.content);
        progressContainer = findViewById(R.id.progress_container);
        // The overlay consumes every touch so the list below cannot be used while loading.
        progressContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingImage = findViewById(R.id.iv_loading);
        checkCountText = findViewById(R.id.tv_check_count);
        context = this;
        // 获取传递过来的 Intent 对象
        Bundle extras = getIntent().getExtras();
        // 检查额外参数是否存在
        if (extras != null) {
            // 读取特定的额外键
            String valueString = extras.getString("activityFlag");
            // Mode 1 only when the "activityFlag" extra matches; without extras scanMode stays 0.
            if (valueString == null || !valueString.equals("ExternalDeviceActivity")) {
                scanMode = 0;
            } else {
                scanMode = 1;
            }
        }

        // 根据包名判断应用版本
        isFirstBrandBuild = context.getApplicationInfo().packageName.equals("com.example.brandone.bluetooth.light3");
        isSecondBrandBuild = context.getApplicationInfo().packageName.equals("com.example.brandtwo.bluetooth.light3");

        if (scanMode == 1) {
            filterLayout.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.VISIBLE);
        }
    }

    // 设置按钮的文本大小
    public void initTextSizes() {
        Button meshOutRadioButton = findViewById(R.id.rb_meshOut);
        Paint paint = meshOutRadioButton.getPaint();
        paint.measureText(UiUtils.getString2(NearbyLampActivity.this, R.string.mesh_out));
        paint.measureText(UiUtils.getString2(NearbyLampActivity.this, R.string.mesh_in));
        // Fits the select-all label into 150 pixels using fitTextSize.
        fitTextSize(allSelectCheckBox, allSelectCheckBox.getText().toString(), 150);
    }

    public void initLampList() {
        // Shows the loading overlay with a spinning image and hides the list; hideLoading reverses
        // both.
        progressContainer.setVisibility(View.VISIBLE);
        // 加载动画
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.anim_loading);
        if (rotation != null) {
            // 设置动画插值器
            rotation.setInterpolator(new LinearInterpolator());
            // 启动动画
            loadingImage.setAnimation(rotation);
            rotation.start();
        }
        progressContainer.bringToFront();
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * 移除所有待处理消息并停止状态自动刷新
     */
    public void stopScan() {
        // Removing everything also cancels dimRunnable, meshCheckRunnable, pending tap checks and
        // both scan and join timers.
        lampHandler.removeCallbacksAndMessages(null);
        LightService telinkLightService = TelinkLightService.getInstance();
        if (telinkLightService != null) {
            telinkLightService.autoRefreshNotify(false, null);
        }
    }

    /**
     * 隐藏加载提示动画
     */
    public void hideLoading() {
        progressContainer.setVisibility(View.GONE);
        loadingImage.clearAnimation();
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logInfo("onActivityResult", requestCode, resultCode);

        // Code 200 is the Bluetooth enable request: success goes on to the location check below
        // API 31 or rescans, and a refusal only shows a toast.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT < 31 && !ApkInstaller.isLocationEnabled(getApplicationContext())){
                    showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.enable_gps_tip), UiUtils.getAppString(R.string.cancel),
                            UiUtils.getAppString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 201);//去设置页面打开定位功能
                                }
                            });
                } else {
                    lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_REFRESH, 500);
                }
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_ble_tip));
            }
        } else if (requestCode == 201) {
            // Code 201 returns from location settings and rescans only if location is now on.
            if (ApkInstaller.isLocationEnabled(getApplicationContext())) {
                lampHandler.sendEmptyMessageDelayed(LampHandler.MESSAGE_REFRESH, 500);
            } else {

                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitPage();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_btn_back:
                exitPage();
                break;
            case R.id.img_btn_refresh:
                clearSelection(null, null, -1);
                // The refresh button toggles: while spinning it stops the scan view and idles the
                // service, otherwise it starts a new scan.
                if (isRefreshing) {
                    isRefreshing = false;
                    TelinkLightService.getInstance().idleMode(false);
                    if (refreshButton.getAnimation() != null) {
                        refreshButton.getAnimation().cancel();
                    }
                    hideLoading();
                } else {
                    showLoading();
                    requestRefresh();
                }
                break;
            case R.id.btn_join:
                clearSelection(null, null, -1);
                // Join or delete needs at least one checked lamp and a connected device;
                // inMeshMode then chooses delete or join.
                if (countCheckedLights() <= 0) {
                    showToastResId(R.string.tip_check_lamp_zero);
                    return;
                }
                if (mApp.getConnectDevice() == null) {
                    dismissLoadingDialog();
                    String title = UiUtils.getAppString(R.string.prompt);
                    String msg = UiUtils.getAppString(R.string.login_failed);
                    String confirm = UiUtils.getAppString(R.string.I_know);
                    showOptionDialog(title, msg, null, confirm, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                        }
                    });
                    return;
                }
                if (inMeshMode) {
                    deleteCheckedLamps();
                } else {
                    joinCheckedLamps();
                }
                break;
            case R.id.btn_all_on:
                clearSelection(null, null, -1);
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));
                    return;
                }

                // Switches every lamp through address 0xFFFF, then mirrors the change locally on
                // the current list, skipping offline lamps. Example: the first press, with
                // allLightsOn true, turns all off and saves each brightness.
                if (allLightsOn) {
                    LightCommands.sendPowerMode(0xffff, 0, 0);
                    allOnButton.setImageResource(R.drawable.layer_all_light_close);
                } else {
                    LightCommands.sendPowerModeAlt(0xffff, 0, 0);
                    allOnButton.setImageResource(R.drawable.layer_all_light_open);
                }

                List<Light> tl;
                if (inMeshMode) {
                    tl = inMeshLights;
                } else {
                    // Out of the mesh this updates outMeshLights, whose objects scannedLights
                    // shares, so hidden lamps change too.
                    tl = outMeshLights;
                }

                for (int i = 0; i < tl.size(); i++) {
                    Light item = tl.get(i);
                    if (!allLightsOn) {
                        if (item.getStatus() == LightStatus.OFFLINE) {
                            continue;
                        }
                        item.setStatus(LightStatus.ON);
                        item.setAuto(true);
                        item.setBrightness(item.getLastBrightness2());
                        String hexString = item.getDimmingType();
                        switch (hexString) {
                            case "1":
                                item.setColor(UiUtils.getGrayColorByPercent(item.getBrightness()));
                                break;
                            case "2":
                                String color = ColorComparisonTable.getColor((item.getTemperature() + 1) + "");
                                item.setColor(UiUtils.adjustColorBrightness(Color.parseColor(color), (float) item.getBrightness() / 100));
                                break;
                            case "5":
                                item.setColor(Color.WHITE);
                                break;
                            case "3":
                                int brightness = item.getBrightness();
                                int saturation = item.getSaturation();
                                int hue = item.getHue();
                                item.setColor(Color.HSVToColor(new float[]{360.0f * (hue / 100.0f), saturation / 100.0f, brightness / 100.0f}));
                                break;
                        }
                    } else {
                        if (item.getStatus() == LightStatus.OFFLINE) {
                            continue;
                        }
                        item.setStatus(LightStatus.OFF);
                        item.setAuto(false);
                        item.setLastBrightness(item.getBrightness());
                        item.setLastBrightness2(item.getBrightness());
                        item.setBrightness(0);
                        item.setColor(Color.BLACK);
                    }
                }
                if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && lampRecyclerView.isComputingLayout()) {
                } else {
                    lampAdapter.refresh();
                }
                allLightsOn = !allLightsOn;
                break;

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The connected device is forgotten, listeners removed and all handler work cancelled;
        // returning to the screen needs a new startScan to register listeners again.
        mApp.setConnectDevice(null);
        mApp.removeEventListener(this);
        lampHandler.removeCallbacksAndMessages(null);

    }

    private void onFastAddTimeout() {
        startScan();
    }

    @Override
    public int getLayoutId() {

        return R.layout.activity_nearby_lamp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static handler holding the activity weakly, so queued messages do not keep a finished screen
     * alive; messages for a collected activity are dropped.
     */
    private static class LampHandler extends Handler {
        static final int MESSAGE_OPEN_BLE = 6;
        static final int MESSAGE_REFRESH = 7;
        static final int MESSAGE_START_SCAN = 8;
        static final int MESSAGE_UPDATE_LIGHTS = 9;
        static final int MESSAGE_SHOW_APP_LOADING = 10;
        static final int MESSAGE_HIDE_LOADING = 11;
        static final int MESSAGE_SHOW_DIALOG = 13;
        static final int MESSAGE_UPDATE_COMPLETED_HIDE_DIALOG = 14;
        static final int MESSAGE_UPDATE_COMPLETED_SHOW_DIALOG = 15;
        static final int MESSAGE_TIMER_SCAN_LAMP_LIST = 16;
        static final int MESSAGE_TIMER_JOIN_FINISH = 17;
        static final int MESSAGE_TIMEOUT_JOIN_FINISH2 = 18;

        WeakReference<NearbyLampActivity> activityRef;

        LampHandler(NearbyLampActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void dispatchMessage(Message msg) {
            // super runs posted runnables and any callback first. Runnables arrive with what 0,
            // which no case below matches.
            super.dispatchMessage(msg);
            NearbyLampActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {

                case MESSAGE_UPDATE_COMPLETED_HIDE_DIALOG:
                    activity.dismissLoadingDialog();
                    break;

                case MESSAGE_UPDATE_COMPLETED_SHOW_DIALOG:

                    activity.showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(activity.inMeshMode ? R.string.delete_lamps_fail_tip : R.string.add_lamps_fail_tip), null, UiUtils.getString2(activity, R.string.confirm), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendEmptyMessageDelayed(MESSAGE_REFRESH, 500);
                        }
                    });
                    break;
                case MESSAGE_TIMEOUT_JOIN_FINISH2:

                    activity.onJoinFailed();
                    break;
                case MESSAGE_UPDATE_LIGHTS:
                    // 更新显示
                    activity.refreshLampList();
                    break;
                case MESSAGE_SHOW_DIALOG:
                    activity.showLoadingDialog();
                    break;
                case MESSAGE_OPEN_BLE:
                    BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(activity);
                    if (adapter == null) {
                        return;
                    }

                    // Re-enables Bluetooth after onBluetoothError disabled it; the permission lint
                    // is suppressed here, not checked.
                    adapter.enable();

                    break;
                case MESSAGE_START_SCAN:
                // Both start and refresh messages run startScan.
                case MESSAGE_REFRESH:
                    activity.startScan();
                    break;
                case MESSAGE_TIMER_SCAN_LAMP_LIST:
                    // The list timer reports an empty list for the current mode and then hides
                    // loading either way.
                    if (activity.inMeshMode) {
                        if (activity.inMeshLights.size() <= 0) {
                            activity.showToast(UiUtils.getAppString(R.string.no_mesh_in_lamps));
                        }
                    } else {
                        if (activity.outMeshLights.size() <= 0) {
                            activity.showToast(UiUtils.getAppString(R.string.no_mesh_out_lamps));
                        }
                    }
                    activity.hideLoading();
                    activity.dismissLoadingDialog();
                    break;
                case MESSAGE_TIMER_JOIN_FINISH:
                    activity.onJoinFinish2();
                    break;
                case MESSAGE_SHOW_APP_LOADING:
                    activity.initLampList();
                    break;
                case MESSAGE_HIDE_LOADING:
                    activity.hideLoading();
                    break;

            }
        }
    }

}
