/*
 * Shows nearby Bluetooth mesh lamps grouped by mesh, lets the user log into a mesh and act on its
 * lamps, and filters the list by a MAC search. loadData builds the known mesh codes from stored
 * pin data and image QR codes. connectMesh then starts the light service, registers for its events
 * and, after a delay, connectRunnable either logs into the selected mesh or scans all meshes. Scan
 * results arrive through onRequestFinished, are deduplicated by MAC, filed into mesh groups in
 * meshCodes and sorted, and each change posts a delayed refresh message that ActivityHandler turns
 * into filterMeshList. Connection state is shared between currentCode, the app's connected device
 * and the connected flag; onPause uses that flag to choose the idle mode, then drops listeners,
 * pending messages and the image-list subscription.
 */
package com.melrotia.bluetooth.light.activity.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NearbyDeviceAdapter;
import app.util.AppFiles;
import app.util.ApkInstaller;
import app.util.LightCommands;
import app.util.LogHelper;
import app.util.OfflineCheckTimer;
import app.util.PinQrCode;
import app.util.UiUtils;

import bluetooth.BluetoothScanner;

import com.Xone.bluetooth.light.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.greendao.LocalPinLampDataDao;
import com.melrotia.bluetooth.light.model.BlueToothDevice;
import com.melrotia.bluetooth.light.model.ImageQR;
import com.melrotia.bluetooth.light.model.LampData;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.LocalPinLampData;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.MeshQRCode;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeMenuRecyclerView;
import com.melrotia.model.DeviceInfo;

import dispatch.DeviceInfoRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.IntegerRequest;
import dispatch.Listener;
import dispatch.Request;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import command.ConfigCommandBuilder;
import command.CommandFactory;
import command.LoginParams;

import rx.SimpleObserver;

/**
 * Acts as the Listener for the service event keys registered in registerEventListeners, so each of
 * those events reaches onRequestFinished.
 */
public class NearByDevicesCheckActivity extends BaseActivity implements Listener<String> {
    private TelinkLightApplication app;
    private SwipeMenuRecyclerView deviceList;
    private SearchView searchView;
    private NearbyDeviceAdapter adapter;
    /**
     * Mesh groups currently shown, each holding the devices seen in it. addScannedDevice rebuilds
     * and sorts it in place, a full rescan clears it, and the search path hands it to the adapter
     * directly when the keyword is empty.
     */
    private List<MeshQRCode> meshCodes;
    /**
     * Mesh codes built from stored pin data (index 2) and image QR codes (index 3).
     * addScannedDevice reuses these objects when a scanned mesh name matches one, which is why a
     * full rescan clears their device lists.
     */
    private List<MeshQRCode> localMeshCodes;
    /**
     * Every scan result accepted so far, used only to reject repeats by MAC address; deleting a
     * lamp removes its entry so a later scan can add it again.
     */
    private List<DeviceInfo> devices;
    /**
     * Subscription to the image QR list load, disposed in onPause so its callbacks cannot start a
     * connect after the screen is paused.
     */
    private Disposable disposable;
    /**
     * True while the refresh button rotates; startScanAnimation sets it, and every stop path
     * clears it together with cancelling the animation.
     */
    private boolean scanning = false;
    private MeshQRCode currentCode; // 选中得mesh码
    /**
     * Set when a login succeeds into a mesh code with index 1, or when connectRunnable finds the
     * app already on Mesh.getInstance().name; onPause reads it to decide whether the connection is
     * kept.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Latest query, already lowercased by the query listener so it can be matched against the
     * lowercased MAC in filterMeshList.
     */
    private String searchKeyword;
    /**
     * Single queue for the screen's delayed work, so onPause can cancel all of it with one
     * removeCallbacksAndMessages call.
     */
    private ActivityHandler uiHandler = new ActivityHandler(this);
    /**
     * Created on the first keystroke together with searchRunnable; later keystrokes reuse both to
     * debounce filtering.
     */
    private Handler searchHandler;
    private Runnable searchRunnable; // 延时任务的调用

    // 2 刷新列表，6 重新开启蓝牙，7 连接当前mesh，8 连接超时检查，16 无扫描结果时重新扫描，26 连接指定mesh
    private class ActivityHandler extends Handler {
        /**
         * The activity is read through this reference for each message, and the message is dropped
         * when it is gone.
         */
        WeakReference<NearByDevicesCheckActivity> activityRef;

        ActivityHandler(NearByDevicesCheckActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base class runs any posted Runnable first; the switch below then acts on the
            // message code.
            super.dispatchMessage(msg);
            NearByDevicesCheckActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    activity.refreshListIfIdle();
                    break;
                case 6:
                    // Message 6 switches Bluetooth back on after onErrorEvent turned it off; on
                    // Android 12 and later a missing BLUETOOTH_CONNECT permission ends the message
                    // without doing anything.
                    BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(activity);
                    if (adapter != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                                NearByDevicesCheckActivity.this,
                                Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        adapter.enable();
                    }
                    break;
                case 7:
                    // Retries the selected mesh with the scan animation; loadData posts it, and so
                    // does onActivityResult after the Bluetooth or location settings return.
                    activity.connectMesh(activity.currentCode, 1);
                    break;
                case 8:
                    // Posted 13 seconds after the user taps a mesh; if no device has connected by
                    // then, the attempt is treated as lost: every group is marked disconnected and
                    // the list refreshes 300 ms later.
                    if (app.getConnectDevice() == null) {
                        dismissLoadingDialog();
                        connected.set(false);
                        app.setConnectDevice(null);
                        if (currentCode == null) {
                            return;
                        }
                        currentCode.setConnected(false);
                        showToastMessage(UiUtils.getAppString(R.string.lost_connect));
                        for (MeshQRCode meshCode : meshCodes) {
                            meshCode.setConnected(false);
                        }
                        uiHandler.sendEmptyMessageDelayed(2, 300L);
                    }
                    break;
                case 16:
                    // Watchdog posted 30 seconds ahead by connectMesh: only when no mesh group has
                    // been found at all does it start a scan of all meshes.
                    if (activity.meshCodes.size() == 0) activity.connectMesh(null, 1);
                    break;
                case 26:
                    // Connects to the mesh carried in msg.obj using mode 2, which shows the
                    // loading dialog instead of restarting the scan animation.
                    activity.connectMesh((MeshQRCode) msg.obj, 2);
                    break;
            }
        }
    }

    /**
     * Hides the keyboard and drops search focus when the title bar or the list is touched;
     * returning false leaves the touch unconsumed, so the view still scrolls and clicks.
     */
    private class ClearFocusTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            searchView.clearFocus();
            return false;
        }
    }

    private void startScanAnimation() {
        // scanning becomes true only if the rotate animation loads, while the loading dialog is
        // shown in every case.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        if (animation != null) {
            animation.setInterpolator(lin);
            LogHelper.logInfo("mzp--开始动画--", "isRun==" + scanning);
            addButton.startAnimation(animation);
            scanning = true;
        }
        showLoadingDialog();
    }

    /**
     * Linear match on macAddress against every accepted result; the stored entries' macAddress
     * must be non-null because equals is called on it.
     */
    private boolean containsDevice(DeviceInfo device) {
        for (DeviceInfo info : this.devices) {
            if (info.macAddress.equals(device.macAddress)) return true;
        }
        return false;
    }

    /**
     * Returns the position of the first group whose mesh name equals the device's, or -1; equals
     * is called on the argument, so the mesh name must not be null.
     */
    private int findMeshCodeIndex(String deviceMeshName) {
        for (int i = 0; i < meshCodes.size(); i++) {
            if (deviceMeshName.equals(meshCodes.get(i).getMeshName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as findMeshCodeIndex but over the stored and image QR codes, used when the mesh
     * is not yet among the shown groups.
     */
    private int findLocalMeshCodeIndex(String deviceMeshName) {
        for (int i = 0; i < localMeshCodes.size(); i++) {
            if (deviceMeshName.equals(localMeshCodes.get(i).getMeshName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips the rebuild while the list scrolls or a swipe menu is open, so the data does not
     * change under the user's finger; a later refresh message rebuilds it instead.
     */
    private void refreshListIfIdle() {
        if (deviceList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && !deviceList.isMenuOpen()) {
            // Mode 1 always hands the adapter a new list, even when no keyword is set.
            filterMeshList(searchKeyword, 1);
        }
    }

    /**
     * The switch goes by the status value in the event: 0 shows a connecting toast, 3 is handled
     * as a successful login and 4 as a lost connection.
     */
    private void onDeviceStatusChanged(DeviceInfoRequest request) {
        DeviceInfo info = request.getExtra();
        LogHelper.logInfo("设备状态改变", info);
        switch (info.status) {
            case 0:
                if (currentCode == null) {
                    return;
                }
                showToastMessage(UiUtils.getAppString(R.string.connecting));
                break;
            case 3:
                dismissLoadingDialog();
                if (currentCode == null) return;
                currentCode.setConnected(true);
                showToastMessage(UiUtils.getAppString(R.string.login_succeed));
                // Every group with the same pin data as the selected one is marked connected, with
                // each device flagged by comparing its address to the event's mesh address, and
                // every other group is cleared, so only one mesh shows as connected.
                for (MeshQRCode meshCode : meshCodes) {
                    if (meshCode.getPinData().equals(currentCode.getPinData())) {
                        // 必须将具体的连接状态设置到设备上
                        for (BlueToothDevice device : meshCode.getDevices()) {
                            device.setConnected(device.getAddress() == info.meshAddress);
                        }
                        meshCode.setConnected(true);
                        // The shared flag stays true only when the matching group has index 1, the
                        // index given to the checked pin in loadLocalMeshCodes.
                        connected.set(meshCode.getIndex() == 1);
                    } else meshCode.setConnected(false);
                }
                uiHandler.sendEmptyMessageDelayed(2, 300L);
                break;
            case 4:
                // The app's connected device is cleared before the null check, so message 8 and
                // the lamp actions see no connection even without a selected mesh.
                connected.set(false);
                app.setConnectDevice(null);
                if (currentCode == null) return;
                currentCode.setConnected(false);
                showToastMessage(UiUtils.getAppString(R.string.lost_connect));
                for (MeshQRCode meshCode : meshCodes) {
                    meshCode.setConnected(false);
                }
                uiHandler.sendEmptyMessageDelayed(2, 300L);
                // Schedules a reconnect to the same mesh 500 ms later through message 26, after
                // the 300 ms refresh has shown it as disconnected.
                Message message = uiHandler.obtainMessage();
                message.what = 26;
                message.obj = currentCode;
                uiHandler.sendMessageDelayed(message, 500L);
        }
    }

    private void onLeScanResult(DeviceInfoRequestB request) {
        DeviceInfo info = request.getExtra();
        // Results whose mesh name is "Other Devices" are ignored; any other result closes the
        // loading dialog, even when it turns out to be a repeat.
        if (info == null) return;
        if (info.meshName.equals("Other Devices")) return;
        dismissLoadingDialog();
        // The MAC check keeps a lamp that advertises repeatedly from being added to its group more
        // than once.
        if (!containsDevice(info)) {
            devices.add(info);
            addScannedDevice(info);
        }
    }

    private void onErrorEvent(IntegerRequest event) {
        // Turns Bluetooth off before showing the error dialog, whose button posts message 6 half a
        // second later to turn it back on. On Android 12 and later without BLUETOOTH_CONNECT
        // permission, the method returns before the dialog is shown.
        BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(this);
        if (adapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            adapter.disable();
        }
        showOptionDialog(UiUtils.getAppString(R.string.prompt),
                UiUtils.getAppString(R.string.bluetooth_error), null,
                UiUtils.getAppString(R.string.I_know), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uiHandler.sendEmptyMessageDelayed(6, 500L);
                    }
                });
    }

    /**
     * Mode 1 restarts the scan animation and mode 2 only shows the loading dialog; any other mode
     * shows neither. info may be null, which makes connectRunnable scan all meshes instead of
     * logging in.
     */
    private void connectMesh(MeshQRCode info, int mode) {
        if (mode == 1) {
            startScanAnimation();
        } else if (mode == 2) {
            showLoadingDialog();
        }
        currentCode = info;
        // Each call replaces the 30-second watchdog and any pending connectRunnable, so only the
        // latest request reaches connectRunnable.
        uiHandler.removeMessages(16);
        uiHandler.sendEmptyMessageDelayed(16, 30000L);
        uiHandler.removeCallbacks(connectRunnable);
        if (BluetoothScanner.getInstance().isEnabled()) {
            // 安卓12 及以上不再需要开启GPS定位
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                || ApkInstaller.isLocationEnabled(getApplicationContext())) {
                // The service is started and the listeners registered before the delayed connect,
                // so the first events of the login or scan reach this screen.
                app.startLightService(TelinkLightService.class);
                registerEventListeners();
                uiHandler.postDelayed(connectRunnable, 1000L);
            } else {
                // With location off on Android below 12, no connect is attempted; the confirm
                // button opens location settings, and onActivityResult request 201 retries when it
                // returns.
                showOptionDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.enable_gps_tip),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent gpsIntent =
                                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(gpsIntent, 201);
                            }
                        });
            }
        } else {
            // With Bluetooth off, the system enable dialog is started as request 200, and
            // onActivityResult retries the connect through message 7 if the user accepts.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(enableBtIntent, 200);
        }
    }

    /**
     * Builds a list entry from the scan result, names it from the group's light records where the
     * light ID equals the mesh address as text, and files it under its mesh group. Example:
     * meshAddress 5 matches a Light whose ID is "5".
     */
    private void addScannedDevice(DeviceInfo device) {
        BlueToothDevice d = new BlueToothDevice(
                device.macAddress, device.meshAddress, device.meshUuid, device.productUuid, device.deviceName,
                device.rssi, device.buildNumber
        );
        d.setLampName("");
        int index = findMeshCodeIndex(device.meshName);
        if (index > -1) {
            MeshQRCode meshCode = meshCodes.get(index);
            List<Light> lights = meshCode.getLights();
            for (Light light : lights) {
                if (light.getLgtID().equals(device.meshAddress + "")) {
                    d.setLampName(light.getLgtName());
                    d.setRssi(device.rssi);
                    break;
                }
            }
            meshCode.getDevices().add(d);
        } else {
            MeshQRCode meshCode;
            int k = findLocalMeshCodeIndex(device.meshName);
            if (k > -1) {
                meshCode = localMeshCodes.get(k);
                List<Light> lights = meshCode.getLights();
                for (Light light : lights) {
                    if (light.getLgtID().equals(device.meshAddress + "")) {
                        d.setLampName(light.getLgtName());
                        break;
                    }
                }
            } else {
                meshCode = new MeshQRCode(
                        100, device.meshName, "", getMeshDescription(device.meshName));
            }
            meshCode.getDevices().add(d);
            meshCodes.add(meshCode);
        }
        // Pass over all groups fixing special indexes: the factory mesh name gets 0 and "Other
        // Devices" gets 1000, and in a group with index 1 each device is flagged connected when
        // its address equals the app's connected mesh address. A null group or mesh name ends the
        // method here, before sorting and refresh.
        for (int i = 0; i < meshCodes.size(); i++) {
            MeshQRCode meshCode = meshCodes.get(i);
            if (meshCode == null || meshCode.getMeshName() == null) return;
            if (meshCode.getMeshName().equals(Mesh.getInstance().factoryName)) {
                meshCode.setIndex(0);
            }
            if (meshCode.getMeshName().equals("Other Devices")) {
                meshCode.setIndex(1000);
            }
            if (meshCode.getIndex() == 1) {
                DeviceInfo success = app.getConnectDevice();
                if (success != null) {
                    for (BlueToothDevice bluetoothDevice : meshCode.getDevices()) {
                        bluetoothDevice.setConnected(bluetoothDevice.getAddress() == success.meshAddress);
                    }
                }
            }
        }
        // Sorting a copy and refilling meshCodes keeps the same list object that initAdapter gave
        // the adapter; groups follow their own natural order, and devices inside each group follow
        // RssiComparator.
        List<MeshQRCode> newList = new ArrayList<>(meshCodes);
        Collections.sort(newList);
        for (int i = 0; i < newList.size(); i++) {
            Collections.sort(newList.get(i).getDevices(), new RssiComparator());
        }
        meshCodes.clear();
        meshCodes.addAll(newList);
        // Each accepted result posts its own refresh one second later; refreshListIfIdle decides
        // whether it actually rebuilds.
        uiHandler.sendEmptyMessageDelayed(2, 1000L);
    }

    /**
     * 筛选设备
     */
    @SuppressLint("NotifyDataSetChanged")
    private void filterMeshList(String searchKeyword, int initiator) {
        // Mode 1 comes from refresh messages and mode 2 from the search debounce; both build
        // filterData, but mode 2 with an empty keyword hands the adapter meshCodes itself.
        List<MeshQRCode> filterData = new ArrayList<>();
        // With no keyword, or no groups at all, the result is a plain copy of meshCodes.
        if (TextUtils.isEmpty(searchKeyword) || meshCodes.size() == 0) {
            filterData.addAll(meshCodes);
        } else {
            // 有搜索词
            for (int i = 0; i < meshCodes.size(); i++) {
                MeshQRCode meshCode = meshCodes.get(i);
                // The copy is built from index, name, pin data and pin name, and below is given
                // only the matching devices and the connected flag.
                MeshQRCode newMesh = new MeshQRCode(
                        meshCode.getIndex(),
                        meshCode.getMeshName(),
                        meshCode.getPinData(),
                        meshCode.getPinName()
                );
                List<BlueToothDevice> devices = meshCode.getDevices();
                // Groups without devices are left out whenever a keyword is set.
                if (devices.size() == 0) {
                    continue;
                }
                List<BlueToothDevice> filterDevices = new ArrayList<>();
                for (int j = 0; j < devices.size(); j++) {
                    BlueToothDevice device = devices.get(j);
                    // Matching is a substring test on the lowercased MAC, so the keyword "c1"
                    // matches any MAC containing "C1".
                    if (device.getMac().toLowerCase().contains(searchKeyword)) {
                        filterDevices.add(device);
                    }
                }
                // A group with no matching device is dropped, so a search can hide whole meshes.
                if (filterDevices.size() > 0) {
                    newMesh.setDevices(filterDevices);
                    newMesh.setConnected(meshCode.isConnected());
                    filterData.add(newMesh);
                }
            }
        }
        if (adapter != null) {
            if (initiator == 1) {
                adapter.setMeshes(filterData);
                adapter.notifyDataSetChanged();
            } else if (initiator == 2) {
                if (TextUtils.isEmpty(searchKeyword)) {
                    adapter.setMeshes(meshCodes);
                    adapter.notifyDataSetChanged();
                } else {
                    if (filterData.size() == 0) {
                        filterData = new ArrayList<>();
                    }
                    adapter.setMeshes(filterData);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Subscribes this screen to the service's scan, error, status and offline events; it runs on
     * each connectMesh that passes the Bluetooth and location checks, and onPause removes the
     * listener again.
     */
    private void registerEventListeners() {
        app.addEventListener(
                "com.telink.bluetooth.light.EVENT_LE_SCAN_CHECK",
                this
        );
        app.addEventListener(
                "com.telink.bluetooth.light.EVENT_ERROR",
                this
        );
        app.addEventListener(
                "com.telink.bluetooth.light.EVENT_STATUS_CHANGED",
                this
        );
        app.addEventListener(
                "com.telink.bluetooth.light.EVENT_OFFLINE",
                this
        );
    }

    /**
     * Supplies the description for a mesh group created from a scan; names that match none of the
     * checks get an empty description.
     */
    private String getMeshDescription(String meshName) {
        // This check runs first and by substring, so any name containing "GJ", including names
        // built by PinQrCode.meshName, gets the unknown-mesh text.
        if (meshName.contains("GJ")) {
            return UiUtils.getAppString(R.string.nearby_check_unknow_mesh);
        } else if (meshName.equals("Other Devices")) {
            return UiUtils.getAppString(R.string.nearby_check_other_device);
        } else if (meshName.equals(Mesh.getInstance().factoryName)) {
            return UiUtils.getAppString(R.string.nearby_check_mesh_out_lamp);
        } else {
            return "";
        }
    }

    /**
     * Orders devices by signal strength, strongest first: -40 comes before -70. Null entries sort
     * first. A device with rssi 0 is compared against 0, so next to a negative reading it sorts
     * after it, and two zeros compare equal.
     */
    private static class RssiComparator implements Comparator<BlueToothDevice> {
        @Override
        public int compare(BlueToothDevice left, BlueToothDevice right) {
            if (left == null && right == null) {
                return 0;
            }
            if (left == null) {
                return -1;
            }
            if (right == null) {
                return 1;
            }
            if (left.getRssi() == 0) {
                return Integer.compare(0, right.getRssi());
            }
            if (right.getRssi() == 0) {
                return Integer.compare(left.getRssi(), 0);
            } else {
                return Integer.compare(right.getRssi(), left.getRssi());
            }
        }
    }

    /**
     * <p>
     *  读取本地保存的pin灯网数据及图片二维码列表，将其信息转为可用于扫描的mesh码列表
     * </p>
     */
    private void loadLocalMeshCodes() {
        // A new list is built on each call, replacing any codes loaded earlier.
        localMeshCodes = new ArrayList<>();
        // 先将本地已知的数据设置进去
        List<LocalPinLampData> localPinLampDatas =
                TelinkLightApplication.getInstance().getPinLampSession()
                        .getLocalPinLampDataDao().queryBuilder().orderDesc(
                                LocalPinLampDataDao.Properties.Pin
                        ).build().list();
        // Each stored row, read in descending pin order, is paired with a pin whose data equals
        // its pin field; with several such pins the last one wins because the loop does not stop,
        // and rows with no pin are skipped.
        for (LocalPinLampData localData : localPinLampDatas) {
            Pin matchedPin = null;
            List<Pin> Pins1 = Pins.getInstance().getPins();
            for (Pin pin : Pins1) {
                if (localData.getPin().equals(pin.getData())) {
                    matchedPin = pin;
                }
            }
            if (matchedPin == null) {
                continue;
            }
            // Stored pins become index 2 codes, whose mesh name is derived from the pin data by
            // PinQrCode.meshName.
            MeshQRCode qrCode = new MeshQRCode(
                    2,
                    PinQrCode.meshName(matchedPin.getData()),
                    matchedPin.getData(),
                    matchedPin.getName()
            );
            qrCode.setHighPermission(matchedPin.isHighPermission());
            // This Gson instance reads only fields marked with the Expose annotation; a null parse
            // result gives an empty light list, so later loops over lights need no null check.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            LampData data = gson.fromJson(localData.getLampData(), LampData.class);
            qrCode.setLights(data != null ? data.getLights() : new ArrayList<>());
            // The checked pin gets index 1 and becomes currentCode only if at least one of its
            // lights has a known type; otherwise currentCode keeps its previous value.
            if (matchedPin.isChecked()) {
                qrCode.setIndex(1);
                DeviceInfo success = app.getConnectDevice();
                if (success != null) {
                    qrCode.setConnected(true);
                    for (BlueToothDevice device : qrCode.getDevices()) {
                        device.setConnected(device.getAddress() == success.meshAddress);
                    }
                }
                if (qrCode.getLights().size() > 0) {
                    List<Light> lights = qrCode.getLights();
                    for (Light light : lights) {
                        if (light.isKnownType()) {
                            currentCode = qrCode;
                            break;
                        }
                    }
                }
            }
            localMeshCodes.add(qrCode);
        }
        LogHelper.logInfo("initLocalMeshQRCodeList()", localMeshCodes);
        // Image QR codes are read on an IO thread and handled on the main thread; each one becomes
        // an index 3 code only when no stored code has the same pin data, so stored data takes
        // precedence.
        AppFiles.loadImageQrList(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SimpleObserver<List<ImageQR>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        LogHelper.logInfo("onSubscribe()", localMeshCodes);
                    }
                    @Override
                    public void onNext(List<ImageQR> imageQrs) {
                        LogHelper.logInfo("onNext()", imageQrs);
                        for (ImageQR imageQr : imageQrs) {
                            // 判断是否有对应pin的本地存储数据，有就不显示图片二维码，没有就显示ImageQR
                            boolean exists = false;
                            for (MeshQRCode code : localMeshCodes) {
                                if (code.getPinData().equals(imageQr.getPinData())) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                MeshQRCode qrCode = new MeshQRCode(
                                        3,
                                        PinQrCode.meshName(imageQr.getPinData()),
                                        imageQr.getPinData(),
                                        imageQr.getPinName()
                                );
                                qrCode.setHighPermission(imageQr.isHighPermission());
                                localMeshCodes.add(qrCode);
                            }
                        }
                        // onNext calls onComplete itself, so connectMesh runs once the lists are
                        // merged; this is in addition to the connect that loadData posts as
                        // message 7.
                        onComplete();
                    }
                    @Override
                    public void onError(Throwable throwable) {
                        // A failed load only logs, so no connect follows from this path and
                        // message 7 from loadData is the one that starts it.
                        LogHelper.logInfo("onError()", throwable);
                    }
                    @Override
                    public void onComplete() {
                        LogHelper.logInfo("onComplete()", localMeshCodes);
                        connectMesh(currentCode, 1);
                    }
                });
    }

    /**
     * <p>
     *     有当前mesh时登录该mesh，否则清空列表并重新扫描附近设备
     * </p>
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentCode != null) {
                DeviceInfo success = app.getConnectDevice();
                // Already connected to the selected mesh: the connected device is fed through
                // onLeScanResult so it appears in the list, and its flags are set without logging
                // in again.
                if (success != null && success.meshName.equals(currentCode.getMeshName())) {
                    onLeScanResult(new DeviceInfoRequestB(null, "", success));
                    currentCode.setConnected(true);
                    for (BlueToothDevice device : currentCode.getDevices()) {
                        device.setConnected(device.getAddress() == success.meshAddress);
                    }
                    // Only when the selected mesh is Mesh.getInstance().name does the screen also
                    // scan that single mesh, with a timeout value of 0, to find its other lamps.
                    if (currentCode.getMeshName().equals(
                            Mesh.getInstance().name)) {
                        connected.set(true);
                        ConfigCommandBuilder cb = ConfigCommandBuilder.create();
                        cb.setTimeoutSeconds(0);
                        cb.setScanAllMeshes(false);
                        cb.setScanMode(true);
                        if (!scanning) {
                            startScanAnimation();
                        }
                        TelinkLightService.getInstance().startScan(cb);
                    }
                    return;
                }
                // A code with index 0 logs in with the factory name and password; any other index
                // uses its pin data both to derive the mesh name and as the password.
                String name = currentCode.getIndex() == 0
                        ? Mesh.getInstance().factoryName : PinQrCode.meshName(currentCode.getPinData());
                String pwd = currentCode.getIndex() == 0
                        ? Mesh.getInstance().factoryPassword : currentCode.getPinData();
                if (currentCode.getIndex() == 0) {
                    LogHelper.logInfo("连接出厂灯网", "登录名mesh.name", name);
                } else {
                    LogHelper.logInfo("连接灯网",
                            "登录名mesh.name",
                            PinQrCode.meshName(currentCode.getPinData())
                    );
                }
                // The login uses a 5-second timeout, automatic reconnect and no MAC check; its
                // progress comes back as status change events handled by onDeviceStatusChanged.
                LoginParams command = CommandFactory.createLoginParams();
                command.setMeshName(name);
                command.setPassword(pwd);
                command.setNotifyEnabled(true);
                command.setMacCheckEnabled(false);
                command.setAutoReconnect(true);
                command.setTimeoutSeconds(5);
                TelinkLightService.getInstance().autoConnect(command, 0);
            } else {
                // No mesh selected: scanning is cleared before the check below, so the animation
                // is always restarted. The shown groups, the dedupe list and the device lists of
                // stored codes are emptied, then all meshes are scanned with an empty name and a
                // timeout value of 0.
                scanning = false;
                TelinkLightService.getInstance().idleMode(false);
                addButton.getAnimation().cancel();
                meshCodes.clear();
                devices.clear();
                for (MeshQRCode meshCode : localMeshCodes) {
                    meshCode.getDevices().clear();
                }
                uiHandler.sendEmptyMessageDelayed(2, 300L);
                ConfigCommandBuilder cb = ConfigCommandBuilder.create();
                cb.setTimeoutSeconds(0);
                cb.setScanAllMeshes(true);
                cb.setMeshName("");
                cb.setScanMode(true);
                if (!scanning) {
                    startScanAnimation();
                }
                TelinkLightService.getInstance().startScan(cb);
            }
        }
    };

    /**
     * 初始化Adapter
     */
    private void initAdapter() {
        // The adapter receives meshCodes itself before any filtering, so the list shows it
        // directly until the first refresh message.
        adapter = new NearbyDeviceAdapter(this);
        adapter.setMeshes(meshCodes);
        adapter.setListener(new NearbyDeviceAdapter.DeviceActionListener() {
            @Override
            public void onDeviceDelete(BlueToothDevice device) {
                // A reset needs a live connection, a selected mesh and a code with high
                // permission; a missing connection or permission stops with a dialog, a missing
                // mesh stops silently.
                if (app.getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.login_failed),
                            UiUtils.getAppString(R.string.I_know));
                    return;
                }
                if (currentCode == null) return;
                if (!currentCode.isHighPermission()) {
                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.permission_denied),
                            UiUtils.getAppString(R.string.I_know));
                    return;
                }
                showOptionDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.nearby_check_lamp_reset_tip),
                    UiUtils.getAppString(R.string.cancel),
                    UiUtils.getAppString(R.string.nearby_check_lamp_reset),
                    null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 归零
                            int addr = device.getAddress();
                            // After the command, the lamp is removed from the selected mesh's
                            // devices and from the dedupe list by MAC, so a later scan can list it
                            // again; the list refreshes 300 ms later and the service refreshes
                            // status.
                            LightCommands.sendQueryStatus(addr);
                            currentCode.getDevices().remove(device);
                            Iterator<DeviceInfo> iterator = devices.iterator();
                            while (iterator.hasNext()) {
                                DeviceInfo deviceInfo = iterator.next();
                                if (deviceInfo.macAddress.equals(device.getMac())) {
                                    iterator.remove();
                                }
                            }
                            uiHandler.sendEmptyMessageDelayed(2, 300L);
                            TelinkLightService.getInstance().refreshStatus();
                        }
                    });
            }

            @Override
            public void onDeviceOpen(BlueToothDevice device) {
                if (app.getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.login_failed),
                            UiUtils.getAppString(R.string.I_know));
                    return;
                }
                int addr = device.getAddress();
                // The on/off state is kept on the list entry and flipped before the command is
                // sent, so it reflects what was requested rather than a reply from the lamp.
                if (device.isLampOpen()) {
                    device.setLampOpen(false);
                    LightCommands.sendPowerMode(addr, 0, 0);
                } else {
                    device.setLampOpen(true);
                    LightCommands.sendPowerModeAlt(addr, 0, 0);
                }
            }

            @Override
            public void onDeviceConnect(MeshQRCode meshCode, BlueToothDevice device) {
                // Tapping a single lamp only shows a toast.
                showToastResId(R.string.nearby_check_mesh_not_connected);
            }

            @Override
            public void onMeshConnect(View view, MeshQRCode currentMeshCode) {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        view.getWindowToken(),
                        0);
                searchView.clearFocus();
                showLoadingDialog();
                // Tapping the mesh that is already selected does not reconnect; the loading dialog
                // closes here only if the app is already connected to that mesh name.
                if (currentCode != null &&
                    currentMeshCode.getPinData().equals(currentCode.getPinData())) {
                    LogHelper.logInfo("isConnectedCurrentMesh:  重复点了");
                    DeviceInfo success = app.getConnectDevice();
                    if (success != null &&
                        success.meshName.equals(currentMeshCode.getMeshName())) {
                        LogHelper.logInfo("isConnectedCurrentMesh:  连上了，重复点了");
                        dismissLoadingDialog();
                        showToastMessage(UiUtils.getAppString(R.string.login_succeed));
                    }
                } else {
                    if (view instanceof Button) {
                        ((Button) view).setText(UiUtils.getAppString(
                                R.string.nearby_check_mesh_connecting));
                    }
                    LogHelper.logInfo("isConnectedCurrentMesh:  连接中");
                    // Clearing the connected device and the old code's flag before posting message
                    // 26 lets message 8 detect a failure if nothing has connected 13 seconds
                    // later.
                    app.setConnectDevice(null);
                    if (currentCode != null) {
                        currentCode.setConnected(false);
                    }
                    Message message = uiHandler.obtainMessage();
                    message.what = 26;
                    message.obj = currentMeshCode;
                    uiHandler.sendMessage(message);
                    uiHandler.sendEmptyMessageDelayed(8, 13000L);
                }
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false);
        deviceList.setLayoutManager(manager);
        deviceList.setAdapter(adapter);
    }

    @Override
    public void onRequestFinished(Request<String> event) {
        // Routes by event key; each cast relies on the service sending that request type under
        // that key, and keys not listed are ignored.
        String key = event.getKey();
        switch (key) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceInfoRequest) event);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_CHECK":
                onLeScanResult((DeviceInfoRequestB) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                onErrorEvent((IntegerRequest) event);
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_nearby_check;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {
        // The screen stays on while this window shows, so a display timeout does not pause the
        // activity and run onPause, which would stop the scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        titleTextView.setText(UiUtils.getAppString(R.string.nearby_check));
        addButton.setImageResource(R.drawable.btn_refresh_style_selector);
        addButton.setOnClickListener(this);
        deviceList = findViewById(R.id.rv_nearby_devices);
        searchView = findViewById(R.id.searchView);
        RelativeLayout rlTitle = findViewById(R.id.rl_title);
        LinearLayout llTopView = findViewById(R.id.ll_top_title);
        searchView.setIconifiedByDefault(false); // 默认展开搜索框
        searchView.setSubmitButtonEnabled(false); // 不显示提交按钮
        searchView.setQueryHint(
                UiUtils.getAppString(R.string.search_hint)); // 默认提示
        rlTitle.setOnTouchListener(new ClearFocusTouchListener());
        llTopView.setOnTouchListener(new ClearFocusTouchListener());
        deviceList.setOnTouchListener(new ClearFocusTouchListener());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // 提交时不做处理，搜索在输入变化时进行
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored lowercased so filterMeshList can compare it with the lowercased MAC.
                searchKeyword = newText.toLowerCase();
                // The first change creates the handler and runnable; later changes cancel the
                // pending run and post again. Example: typing "c", "c1" and "c1f" in quick
                // succession runs one filter, with "c1f".
                if (searchHandler == null) {
                    searchHandler = new Handler();
                    searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            filterMeshList(searchKeyword, 2);
                        }
                    };
                } else {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                // 延时任务，确保500ms内只执行一次，防止快速输入导致的过多操作
                searchHandler.postDelayed(searchRunnable, 500L);
                // Returning false leaves the default SearchView behaviour in place.
                return false;
            }
        });
    }

    @Override
    public void loadData() {
        // Order matters here: app must be set before loadLocalMeshCodes reads the connected
        // device, and meshCodes must exist before initAdapter hands it to the adapter.
        super.loadData();
        OfflineCheckTimer.getInstance().cancelTimer4();
        app = TelinkLightApplication.getInstance();
        meshCodes = new ArrayList<>();
        devices = new ArrayList<>();
        startScanAnimation();
        initAdapter();
        loadLocalMeshCodes();
        uiHandler.sendEmptyMessage(10);
        // Connects to currentCode after 500 ms; loadLocalMeshCodes may have set it from the
        // checked pin, and if it is still null, connectRunnable scans all meshes.
        uiHandler.sendEmptyMessageDelayed(7, 500L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logInfo("onActivityResult", requestCode, resultCode);
        // Request 200 is the Bluetooth enable dialog from connectMesh; on success the location
        // check is repeated before retrying through message 7.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    || ApkInstaller.isLocationEnabled(getApplicationContext())) {
                    uiHandler.sendEmptyMessageDelayed(7, 500L);
                } else {
                    showOptionDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.enable_gps_tip),
                            UiUtils.getAppString(R.string.cancel),
                            UiUtils.getAppString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent gpsIntent =
                                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(
                                            gpsIntent,
                                            201
                                    );
                                }
                            });
                }
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_ble_tip));
            }
        } else if (requestCode == 201) {
            // Request 201 returns from location settings; only location is checked here, and the
            // retry again goes through message 7.
            if (ApkInstaller.isLocationEnabled(getApplicationContext())) {
                uiHandler.sendEmptyMessageDelayed(7, 500L);
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The refresh button clears the search and toggles: a running scan is stopped, the service
        // set idle and the dialog closed; otherwise connectMesh with no mesh starts a scan of all
        // meshes.
        if (id == R.id.title_iv_add) {
            InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            searchView.setQuery("", false);
            searchView.clearFocus();
            if (scanning) {
                scanning = false;
                TelinkLightService.getInstance().idleMode(false);
                addButton.getAnimation().cancel();
                dismissLoadingDialog();
            } else {
                startScanAnimation();
                connectMesh(null, 1);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While connected, the service goes idle with false and the app keeps its connected
        // device; otherwise it goes idle with true and the connected device is cleared.
        if (connected.get()) {
            scanning = false;
            TelinkLightService.getInstance().idleMode(false);
            if (addButton != null && addButton.getAnimation() != null) {
                addButton.getAnimation().cancel();
            }
        } else {
            scanning = false;
            if (addButton != null && addButton.getAnimation() != null) {
                addButton.getAnimation().cancel();
            }
            TelinkLightService.getInstance().idleMode(true);
            app.setConnectDevice(null);
        }
        // Service events, all pending handler messages and callbacks including connectRunnable and
        // the watchdogs, and the image list subscription are dropped, so none of them acts on the
        // paused screen.
        app.removeEventListener(this);
        uiHandler.removeCallbacksAndMessages(null);
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        addButton.clearAnimation();
    }
}
