/*
 * Drives a repeating scan-and-add loop that puts nearby mesh devices into the current mesh and
 * records them as lights or switches. loadData syncs lamp data, then calls startScan. The service
 * reports each found device as a scan event, and onLeScan gives it an address and sends a mesh
 * update. The resulting status event is handled by onDeviceStatusChanged, which stores the device
 * and calls startScan again, as do scan timeouts and failed updates. Per-screen counters and
 * lightCountBase limit how many lights and switches can be added, and onPause stops the loop by
 * removing the listener and every pending handler task.
 */
package com.melrotia.bluetooth.light.activity.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mac2Address;
import com.melrotia.bluetooth.light.model.Mac2Addresses;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.model.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.callback.ResultCallback;
import app.util.AddressAllocator;
import app.util.ApkInstaller;
import app.util.LampDataSync;
import app.util.LogHelper;
import app.util.SwitchSanitizer;
import app.util.UiUtils;

import bluetooth.BluetoothScanner;

import dispatch.DeviceInfoRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.IntegerRequest;
import dispatch.Listener;
import dispatch.Request;

import status.LightStatus;

import command.CommandFactory;
import command.ConfigCommandBuilder;
import command.ConnectionConfig;

/**
 * 设备扫描
 */
public final class DeviceScanningActivity extends BaseActivity implements Listener<String> {

    /**
     * Rotating progress image, animated while scanning and stopped in onPause.
     */
    private ImageView operatingImage;
    private TextView switchCountView;
    private TextView lightCountView;
    private TextView deviceCountView;

    /**
     * Devices added during this visit, each raised in onDeviceStatusChanged and shown by the three
     * count labels; they start at zero for each new instance.
     */
    private int switchCount = 0;
    private int lightCount = 0;
    private int outsideDeviceCount = 0;

    /**
     * Read from the application when the activity is built and written back with setRetryCount
     * after every change, so the value carries over between visits. It is subtracted from the
     * switch total in both switch limits and added to the light total in the 100-light limit.
     */
    private int lightCountBase = TelinkLightApplication.getInstance().getRetryCount();

    /**
     * Assigned only in registerEventListeners; startScan and onPause dereference it, so listeners
     * must be registered before either runs.
     */
    private TelinkLightApplication app;

    /**
     * Runs the delayed scan posted by startScan and message 6 posted by onBluetoothError. It holds
     * the activity through a WeakReference and drops the message when the activity is gone.
     */
    @SuppressLint("HandlerLeak")
    private class ScanHandler extends Handler {
        WeakReference<DeviceScanningActivity> activityRef;

        ScanHandler(DeviceScanningActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Calls super first so posted Runnables and handleMessage still run, then acts on message
         * codes of its own.
         */
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            DeviceScanningActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                // turn Bluetooth back on after it was switched off on error
                case 6: {
                    final BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter(activity);
                    if (bluetoothAdapter != null) {
                        // On API 31 and above, without BLUETOOTH_CONNECT the adapter stays off
                        // and nothing else happens.
                        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(DeviceScanningActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Message 6 is sent 500 ms after the Bluetooth error dialog is confirmed,
                        // so the adapter is turned back on only after that delay.
                        bluetoothAdapter.enable();
                    }
                }
                break;
            }
        }
    }

    /**
     * Created with the activity, so every delayed task is tied to this instance; onPause removes
     * all of them.
     */
    private ScanHandler handler = new ScanHandler(this);

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_scanning;
    }

    /**
     * Subscribes this activity to the application's light events, which reach onRequestFinished.
     * It must run before startScan because it is the only place app is assigned.
     */
    private void registerEventListeners() {
        app = TelinkLightApplication.getInstance();
        app.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED", this);
        app.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
    }

    @Override
    public void initViews() {
        // The title's confirm text is the only control wired up, and it closes the screen.
        titleTextView.setText(R.string.scan_new_light);
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);

        operatingImage = (ImageView) findViewById(R.id.infoOperating);

        switchCountView = (TextView) findViewById(R.id.device_scan_swith);
        lightCountView = (TextView) findViewById(R.id.device_scan_light);
        deviceCountView = (TextView) findViewById(R.id.device_scan_device);
    }

    /**
     * Product-type codes that count toward the 100-light limit in onLeScan. Any other type,
     * including types that are later stored as switches, skips that check.
     */
    private boolean isCountedLightType(String type) {
        return type.equals("37") ||
                type.equals("160") || type.equals("161") ||
                type.equals("164") || type.equals("166")
                || type.equals("167")
                || type.equals("168")
                || type.equals("169")
                || type.equals("170");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logInfo("onActivityResult", requestCode, resultCode);
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                // Below API 31, this code needs location services on before scanning, so a granted
                // Bluetooth request can still end in the location prompt. From API 31 the scan is
                // restarted right away.
                if(Build.VERSION.SDK_INT < 31){
                    if (ApkInstaller.isLocationEnabled(getApplicationContext())) {
                        startScan(500);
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
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // Opening settings with code 201 brings the result back
                                        // here, where location is checked again.
                                        startActivityForResult(intent, 201);
                                    }
                                });
                    }
                }else{
                    startScan(500);
                }
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_ble_tip));
            }
        } else if (requestCode == 201) {
            // The location settings screen gives no useful result code, so the location state is
            // read directly.
            if (ApkInstaller.isLocationEnabled(getApplicationContext())) {
                startScan(500);
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_tv_confirm:
                finish();
                break;
        }
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        String eventType = request.getKey();
        switch (eventType) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                LogHelper.logInfo("DeviceScan: LE_SCAN_TIMEOUT");
                onLeScanTimeout((DeviceInfoRequestB) request);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                LogHelper.logInfo("DeviceScan: LE_SCAN");
                onLeScan((DeviceInfoRequestB) request);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                LogHelper.logInfo("DeviceScan: LE_SCAN_COMPLETED");
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                LogHelper.logInfo("DeviceScan: STATUS_CHANGED");
                onDeviceStatusChanged((DeviceInfoRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                onBluetoothError((IntegerRequest) request);
                break;
        }
    }

    /**
     * The adapter is switched off first and turned back on through message 6 once the user
     * confirms the dialog. On API 31 and above, if BLUETOOTH_CONNECT is missing, the method
     * returns before the dialog and Bluetooth is left as it was.
     */
    private void onBluetoothError(IntegerRequest request) {
        // The adapter comes from BluetoothScanner. If it is null, nothing is disabled, the dialog
        // is still shown, and message 6 later finds no adapter and does nothing.
        BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter(this);
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(DeviceScanningActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.disable();
        }
        showOptionDialog(UiUtils.getString2(this, R.string.prompt),
                UiUtils.getString2(this, R.string.bluetooth_error), null,
                UiUtils.getString2(this, R.string.I_know), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessageDelayed(6, 500);
                    }
                });
    }

    @Override
    public void loadData() {
        super.loadData();
        switchCountView.setText(String.format(getResources().getString(R.string.scan_switch_count), switchCount));
        lightCountView.setText(String.format(getResources().getString(R.string.scan_light_count), lightCount));
        deviceCountView.setText(String.format(getResources().getString(R.string.scan_device_count), outsideDeviceCount));

        startScanAnimation();
        LampDataSync.startSyncQuiet(null, new ResultCallback<String>() {
            @Override
            public void onError(String msg, Exception e) {
                startScan(100);
            }

            @Override
            public void onSuccess(String data) {
                startScan(100);
            }
        });
    }

    @Override
    public void initListeners() {
        // Wires the confirm click and then registers for events, which also sets app for later
        // calls.
        super.initListeners();
        confirmTextView.setOnClickListener(this);
        registerEventListeners();
    }

    /**
     * Handles the result of the mesh update sent by onLeScan. It stores the device under its new
     * mesh address and refreshes the three labels. It syncs data and starts the next scan, and
     * status codes other than 10 and 12 are ignored.
     */
    private void onDeviceStatusChanged(DeviceInfoRequest request) {
        DeviceInfo deviceInfo = request.getExtra();
        switch (deviceInfo.status) {
            // mesh update succeeded
            case 10: {
                LogHelper.logInfo("Update Mesh Complete");
                int meshAddress = deviceInfo.meshAddress;
                LogHelper.logInfo("onDeviceStatusChanged", "deviceInfo", deviceInfo);
                List lights = Lights.getByMacAddress(deviceInfo.macAddress);
                // A MAC seen for the first time becomes a new Light with the mesh address as its
                // ID and status OFFLINE. It is added to Lights even when it turns out to be a
                // switch.
                if (lights.size() == 0) {
                    Light light = new Light();
                    light.setLgtID(String.valueOf(meshAddress));
                    light.setLgtName(Light.getNewLampName(meshAddress));
                    light.setMeshAddress(meshAddress);
                    light.setSelected(false);
                    light.setType(String.valueOf(deviceInfo.productType));
                    light.setMac(deviceInfo.macAddress);
                    light.setMacAddress(deviceInfo.macAddress);
                    light.setStatus(LightStatus.OFFLINE);
                    Lights.getLights().add(light);
                    // A switch also gets its own Switche record with the same ID, mesh address and
                    // MAC, plus an empty key set that SwitchSanitizer refreshes before storing.
                    if (light.isSwitch(String.valueOf(deviceInfo.productType))) {
                        switchCount++;
                        Switche switche = new Switche();
                        switche.setSwitchID(light.getLgtID());
                        switche.setMeshAddress(meshAddress);
                        switche.setSwitchName(Light.getNewLampName(meshAddress));
                        switche.setType(String.valueOf(deviceInfo.productType));
                        switche.setMac(deviceInfo.macAddress);
                        switche.setMacAddress(deviceInfo.macAddress);
                        switche.setKeySet(new ArrayList<>());
                        // default sensor settings per switch type
                        if (switche.getType().equals("161") || switche.getType().equals("164")) {
                            switche.setPirSensitivity(1);
                            switche.setUltraSensitivity(2);
                            switche.setTriggeredBy(1);
                            switche.setHoldBy(2);
                            switche.setOffLightTime(0);
                            switche.setHoldTime(30);
                            switche.setPcOff(1);
                            switche.setPcValue(30);
                        } else if (switche.getType().equals("167") || switche.getType().equals("168")) {
                            switche.setPirSensitivity(1);
                            switche.setUltraSensitivity(2);
                            switche.setTriggeredBy(4);
                            switche.setHoldBy(4);
                            switche.setOffLightTime(0);
                            switche.setHoldTime(20);
                            switche.setHoldTimeTwo(1);
                            switche.setPcOff(1);
                            switche.setPcValue(50);
                        } else if (switche.getType().equals("169") || switche.getType().equals("170")) {
                            switche.setPirSensitivity(1);
                            switche.setUltraSensitivity(3);
                            switche.setTriggeredBy(1);
                            switche.setHoldBy(1);
                            switche.setOffLightTime(0);
                            switche.setHoldTime(20);
                            switche.setHoldTimeTwo(1);
                            switche.setPcOff(1);
                            switche.setPcValue(50);
                        }
                        // A switch whose type counts as a light raises lightCountBase. The value
                        // is saved back to the application even when it is unchanged.
                        if (switche.isLightCount(switche.getType())) {
                            lightCountBase++;
                        }
                        TelinkLightApplication.getInstance().setRetryCount(lightCountBase);
                        SwitchSanitizer.refreshKeySet(switche);
                        Switches.getSwitches().add(switche);
                    } else if (light.isOutSideDevice()) {
                        light.setLgtName(Light.getNewLampName(meshAddress));
                        outsideDeviceCount++;
                    } else {
                        lightCount++;
                    }
                } else {
                    // The MAC is already stored, so the device was reset without being removed.
                    // Its entries are merged into one record that takes the new mesh address.
                    LogHelper.logWarn("该灯具的mac地址已存在 " + lights.size()
                            + " 个，是未删除成功，重置后的灯", deviceInfo);
                    // The first stored entry survives. Every later entry is removed from every
                    // group and scene that contains it.
                    Light light = (Light) lights.get(0);
                    if (lights.size() > 1) {
                        // Example: three stored entries make this loop run twice, for indexes 1
                        // and 2. Each pass looks up the switches for the MAC again, removes them
                        // all and re-adds only the first, so extra switch records end up as one.
                        for (int i = 1; i < lights.size(); i++) {
                            List<Switche> switches = Switches.getByMacAddress(deviceInfo.macAddress);
                            if (switches.size() > 0) {
                                Switche switche = switches.get(0);
                                Switches.getSwitches().removeAll(switches);
                                // The count removed is based only on the first switch's old type.
                                // Example: two stored switches of a counted type lower the base by
                                // 2, and if the new type also counts it goes back up by 1.
                                if (switche.isLightCount(switche.getType())) {
                                    lightCountBase -= switches.size();
                                }
                                switche.setSwitchID("" + meshAddress);
                                switche.setMeshAddress(meshAddress);
                                switche.setSwitchName(Light.getNewLampName(meshAddress));
                                // The key set is cleared only when the product type changed, so a
                                // switch reset as the same type keeps its keys.
                                if (!switche.getType().equals(String.valueOf(deviceInfo.productType))) {
                                    switche.setKeySet(new ArrayList<>());
                                }
                                switche.setType(String.valueOf(deviceInfo.productType));
                                if (switche.isLightCount(switche.getType())) {
                                    lightCountBase++;
                                }
                                TelinkLightApplication.getInstance().setRetryCount(lightCountBase);
                                Switches.getSwitches().add(switche);
                            }
                            for (Group group : Groups.getGroups()) {
                                if (group.getLights().contains(lights.get(i))) {
                                    group.getLights().remove(lights.get(i));
                                }
                            }
                            for (Scene scene : Scenes.getScenes()) {
                                if (scene.getLights().contains(lights.get(i))) {
                                    scene.getLights().remove(lights.get(i));
                                }
                            }
                        }
                    }
                    // Removes every stored entry for this MAC, including the one kept in light,
                    // before it is updated and possibly added back.
                    Lights.getLights().removeAll(lights);
                    light.setLgtID("" + meshAddress);
                    light.setMeshAddress(meshAddress);
                    light.setType("" + deviceInfo.productType);
                    // In this branch a switch is kept only in Switches, and the removed Light
                    // entry is not re-added. It reuses the first stored Switche or starts a new
                    // one.
                    if (light.isSwitch(String.valueOf(deviceInfo.productType))) {
                        switchCount++;
                        List<Switche> switches = Switches.getByMacAddress(deviceInfo.macAddress);
                        Switche switche = new Switche();
                        if (switches.size() > 0) {
                            switche = switches.get(0);
                            Switches.getSwitches().removeAll(switches);
                            if (switche.isLightCount(switche.getType())) {
                                lightCountBase -= switches.size();
                            }
                        }
                        switche.setSwitchID("" + meshAddress);
                        switche.setMeshAddress(meshAddress);
                        switche.setSwitchName(Light.getNewLampName(meshAddress));
                        // A new Switche has no type yet, so the null check makes it start with an
                        // empty key set.
                        if (switche.getType() == null || !switche.getType().equals(String.valueOf(deviceInfo.productType))) {
                            switche.setKeySet(new ArrayList<>());
                        }
                        switche.setType(String.valueOf(deviceInfo.productType));
                        if (switche.isLightCount(switche.getType())) {
                            lightCountBase++;
                        }
                        TelinkLightApplication.getInstance().setRetryCount(lightCountBase);
                        Switches.getSwitches().add(switche);
                    } else {
                        // Non-switch devices return to Lights once and count as an outside device
                        // or a light, exactly as new ones do.
                        Lights.getLights().add(light);
                        if (light.isOutSideDevice()) {
                            outsideDeviceCount++;
                        } else {
                            lightCount++;
                        }
                    }
                }
                // The labels are refreshed in both branches. The sync then saves the changed
                // collections before the next scan starts.
                lightCountView.setText(String.format(getResources().getString(R.string.scan_light_count), lightCount));
                switchCountView.setText(String.format(getResources().getString(R.string.scan_switch_count), switchCount));
                deviceCountView.setText(String.format(getResources().getString(R.string.scan_device_count), outsideDeviceCount));
                LampDataSync.sync();
                startScan(500);
                break;
            }
            // mesh update failed
            case 12:
                // A failed update does not store anything and simply goes back to scanning.
                LogHelper.logInfo("Update Mesh Failure");
                startScan(500);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm action of the light and switch limit dialogs, which ends the scan screen.
     */
    private void closeOnLimitConfirm(View v) {
        finish();
    }

    /**
     * 给扫描到的设备分配一个新的网络地址,并连接设备
     */
    private void onLeScan(DeviceInfoRequestB request) {
        // Runs for each scan result. It checks the address map and the light and switch limits
        // before handing the device to the service.
        DeviceInfo deviceInfo = request.getExtra();

        Mesh mesh = Mesh.getInstance();

        List<Mac2Address> mac2Addresses = Mac2Addresses.getMac2Addresses();
        // The allocator returns null when it cannot give an address, which is treated here as too
        // many switches. A map without this MAC ends the method with no dialog and no new scan.
        Map<String, Integer> integerBooleanMap = AddressAllocator.allocateForDevice(mac2Addresses, deviceInfo);

        if (integerBooleanMap == null) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.switche_too_much),
                    UiUtils.getAppString(R.string.I_know));
            return;
        }
        Integer address = integerBooleanMap.get(deviceInfo.macAddress);
        if (address != null) {
            LogHelper.logInfo("new Light,alloc address", address);
        }
        else{
            return;
        }

        // Example: 90 stored lights with a base of 10 give 90 + 10 + 1 = 101, so the dialog shows
        // limit 100, 100 used and 0 left, and confirming closes the screen.
        if (isCountedLightType(String.valueOf(deviceInfo.productType)) && Lights.getLightCount() + lightCountBase + 1 > 100) {
            showOptionDialog(UiUtils.getAppString(R.string.prompt),
                    String.format(UiUtils.getAppString(R.string.lamp_too_much), 100, Lights.getLightCount() + lightCountBase, (100 - Lights.getLightCount() - lightCountBase)),
                    "", UiUtils.getAppString(R.string.I_know),
                    null, this::closeOnLimitConfirm);
            return;
        }

        // The condition is strict, while startScan stops only above 32. Example: 36 switches with
        // a base of 4 give 32, so the scan runs but this device gets the limit dialog. An address
        // of -1 also leads to that dialog.
        if (Switches.getSwitches().size() - lightCountBase < 32 && address != -1) {
            // The config connects with the factory name and password and moves the device to the
            // current mesh name and password, with a timeout of 5.
            ConnectionConfig connectionConfig = CommandFactory.createConnectionConfig();
            connectionConfig.setFactoryName(mesh.factoryName);
            connectionConfig.setFactoryPassword(mesh.factoryPassword);
            connectionConfig.setMeshName(mesh.name);
            connectionConfig.setMeshPassword(mesh.password);
            connectionConfig.setTimeout(5);

            // The allocated address is written into the scanned DeviceInfo before it goes into the
            // config, so the update uses the address that was just allocated.
            deviceInfo.meshAddress = address;
            LogHelper.logInfo("灯具信息", deviceInfo);
            connectionConfig.setDeviceInfo(deviceInfo);

            // The updating flag is set before the update is requested. Its result comes back as
            // the status event handled in onDeviceStatusChanged.
            TelinkLightService.getInstance().setMeshUpdating(true);
            TelinkLightService.getInstance().updateMesh(connectionConfig);
        } else {
            showOptionDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.switche_too_much),
                    "", UiUtils.getAppString(R.string.I_know),
                    null, this::closeOnLimitConfirm);
        }
    }

    /**
     * A timeout with nothing found just starts another scan.
     */
    private void onLeScanTimeout(DeviceInfoRequestB request) {
        startScan(100);
    }

    /**
     * Each start checks, in order, the switch limit, whether Bluetooth is enabled and, below API
     * 31, location services. Each failed check shows a prompt or opens a request and returns
     * without scanning.
     */
    private void startScan(int delayTime) {

        // Example: 37 switches and a base of 4 give 33, so the dialog is shown and no scan
        // starts.
        if (Switches.getSwitches().size() - lightCountBase > 32) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.switche_too_much),
                    UiUtils.getAppString(R.string.I_know));
            return;
        }
        if (BluetoothScanner.getInstance().isEnabled()) {
            if(Build.VERSION.SDK_INT < 31){
                if (!ApkInstaller.isLocationEnabled(getApplicationContext())) {
                    showOptionDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.enable_gps_tip),
                            UiUtils.getAppString(R.string.cancel),
                            UiUtils.getAppString(R.string.confirm),
                            new View.OnClickListener() {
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
                    return;
                }
            }

            // Starts the light service before posting the scan. The scan itself is posted with a
            // fixed 1000 ms delay.
            app.startLightService(TelinkLightService.class);
            startScanAnimation();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Runnable runs a second later, so Mesh is checked again then. The scan is
                    // filtered only by the mesh's factory name.
                    if (Mesh.getInstance() == null)
                        return;
                    ConfigCommandBuilder commandBuilder = ConfigCommandBuilder.create();
                    commandBuilder.setFactoryName(Mesh.getInstance().factoryName);
                    TelinkLightService.getInstance().startScan(commandBuilder);
                }
            }, 1000);
        } else {
            // When Bluetooth is off, an enable request with code 200 is opened, and
            // onActivityResult starts scanning again once it is granted.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // On API 31 and above, without BLUETOOTH_CONNECT no enable request is shown and the
            // scan is not started.
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(DeviceScanningActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(enableBtIntent, 200);
        }
    }

    private void startScanAnimation() {
        // The image_rotate animation is paired with a linear interpolator so the spinner turns at
        // a steady speed. If no animation is loaded, the image stays still.
        final Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.image_rotate);
        final LinearInterpolator lin = new LinearInterpolator();
        if (animation != null) {
            animation.setInterpolator(lin);
            operatingImage.startAnimation(animation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TelinkLightService.getInstance().idleMode(false);
        app.setConnectDevice(null);
        app.removeEventListener(this);

        handler.removeCallbacksAndMessages(null);
        operatingImage.clearAnimation();

        // Every stored light is marked offline and disconnected, so no connection state from this
        // screen carries over.
        for (int i = 0; i < Lights.getLights().size(); i++) {
            Light light = Lights.getLights().get(i);
            light.setStatus(LightStatus.OFFLINE);
            light.setConnected(false);
        }
    }
}
