/*
 * The home screen starts the light service and drives scanning and login through handler message
 * 7, which is queued 500 ms out after creation, restart, a pause, returns from the Bluetooth and
 * location settings screens, a lost link and the adapter turning on. startScan checks Bluetooth
 * and, before Android 12, location, then registers for service events and posts connectCheckTask,
 * which logs into the current Mesh through connectLightService. Service events come back through
 * onRequestFinished, keyed by event name, and update the shared Lights list and the
 * connection-state text. The isIdle and wasConnected flags make the connecting, login and lost
 * toasts show only on a change of state. onDestroy shuts the service down unless the screen was
 * opened from the main activity.
 */
package com.melrotia.bluetooth.light.activity.ota.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.LightService;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.qr.QRCodeActivity;
import com.melrotia.bluetooth.light.activity.scan.NearByDevicesCheckActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.model.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.List;

import command.CommandBuilder;
import command.CommandFactory;
import command.LoginParams;
import app.ble.decode.DeviceStatusDecoder;
import status.LightStatus;
import app.util.ActivityStack;
import app.util.ApkInstaller;
import app.util.LightSorter;
import app.util.LogHelper;
import app.util.SetTimeUtil;
import app.util.UiUtils;

import bluetooth.BluetoothScanner;

import dispatch.BinderRequest;
import dispatch.DeviceInfoRequest;
import dispatch.Listener;
import dispatch.IntegerRequest;
import dispatch.OnlineStatusRequest;
import dispatch.Request;

/**
 * Home screen. It receives light-service events as a Listener keyed by event-name strings,
 * and drives scanning and login through HomeHandler message 7 (startScan).
 */
public class HomeActivity extends BaseActivity implements Listener<String> {
    private RelativeLayout scanQrLayout;
    private RelativeLayout lampInfoLayout;
    private RelativeLayout otaUpdateLayout;
    private RelativeLayout nearbyCheckLayout;
    private TextView appVersionText;
    private TextView connectStateText;
    private TelinkLightApplication telinkApp;
    private RelativeLayout maxLumLayout;
    /**
     * Cleared in onPause and set again in onRestart and onActivityResult. onResume queues a scan
     * only while it is false. That happens after a pause that did not stop the activity, because
     * after a stop onRestart has already set it and queued the scan itself.
     */
    private boolean isActive = true;
    /**
     * True while no "connecting" toast is outstanding. The first status-0 event clears it so later
     * status-0 events stay silent, and the status-3 event restores it. onPause also resets it.
     */
    private boolean isIdle = true;
    /**
     * Set only when a login toast was shown. A status-4 event shows the lost toast only while this
     * is set, so a failed first attempt does not report a lost link.
     */
    private boolean wasConnected = false;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Holds the activity through a WeakReference. Only messages 6 and 7 change anything in
     * dispatchMessage.
     */
    private HomeHandler uiHandler = new HomeHandler(this);
    private boolean isExitPending = false;
    /**
     * Read from the launch extra. It chooses plain back navigation over double-press exit. It also
     * decides whether onDestroy leaves the light service running.
     */
    private boolean isFromMainAct = false;
    /**
     * Mesh address of the device the app is logged in through. It is recorded on each status-3
     * event, and lights whose address equals it are flagged as connected.
     */
    private int meshAddress;

    public static void launch(BaseActivity activity, boolean isMainAct) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("is_from_main_act", isMainAct);
        activity.startActivity(intent);
    }

    /**
     * Called each time startScan reaches its connect branch, so it runs again on every successful
     * scan request.
     */
    private void registerEventListeners() {
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
    }

    @Override
    public void loadData() {
        super.loadData();
        if (getIntent() != null) {
            this.isFromMainAct = getIntent().getBooleanExtra("is_from_main_act", false);
        }
        this.telinkApp = TelinkLightApplication.getInstance();
        this.telinkApp.doInit2();
        this.telinkApp.startLightService(TelinkLightService.class);
        // The first scan is queued rather than run here, so it runs from the main looper after
        // loadData returns.
        this.uiHandler.sendEmptyMessageDelayed(7, 500);
        this.uiHandler.sendEmptyMessageDelayed(1, 100);
        this.telinkApp.registerNetworkReceiver();
        // Logs manufacturer, model, build type, SDK level, release, codename and build id in one
        // colon-separated line.
        LogHelper.logInfo(Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.TYPE + ":" + Build.VERSION.SDK_INT + ":" + Build.VERSION.RELEASE + ":" + Build.VERSION.CODENAME + ":" + Build.ID);
        this.bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Unregistered in onDestroy.
        registerReceiver(this.bluetoothStateReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_lampInfo:
                startActivity(new Intent(this, LampInfoActivity.class));
                return;
            case R.id.rl_nearby_check:
                // Stops listening and turns auto-connect off before the nearby check opens.
                // Listeners come back only when startScan next reaches its connect branch.
                disconnectService();
                startActivity(new Intent(this, NearByDevicesCheckActivity.class));
                return;
            case R.id.rl_otaUpdate:
                if (Pins.getInstance().isHighPermission()) {
                    // Clears the connected device, detaches from service events and shows the lost
                    // state before OTA opens. The toast and the marking of all lights offline
                    // happen only when lights exist and a device was connected.
                    onConnectionLost(true);
                    startActivity(new Intent(this, OtaActivity.class));
                    return;
                }
                showPermissionDeniedDialog();
                return;
            case R.id.rl_scanQR:
                QRCodeActivity.launch(this, false);
                return;
            case R.id.rl_set_max_lum:
                if (Pins.getInstance().isHighPermission()) {
                    startActivity(new Intent(this, MaxLumEditActivity.class));
                    return;
                } else {
                    showPermissionDeniedDialog();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        this.scanQrLayout.setOnClickListener(this);
        this.lampInfoLayout.setOnClickListener(this);
        this.otaUpdateLayout.setOnClickListener(this);
        this.nearbyCheckLayout.setOnClickListener(this);
        this.maxLumLayout.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        this.titleTextView.setText(UiUtils.getAppString(R.string.app_name));
        this.backButton.setVisibility(View.GONE);
        this.addButton.setVisibility(View.GONE);
        this.scanQrLayout = (RelativeLayout) findViewById(R.id.rl_scanQR);
        this.lampInfoLayout = (RelativeLayout) findViewById(R.id.rl_lampInfo);
        this.otaUpdateLayout = (RelativeLayout) findViewById(R.id.rl_otaUpdate);
        this.nearbyCheckLayout = (RelativeLayout) findViewById(R.id.rl_nearby_check);
        this.maxLumLayout = (RelativeLayout) findViewById(R.id.rl_set_max_lum);
        this.appVersionText = (TextView) findViewById(R.id.tv_app_version);
        this.appVersionText.setText(String.format(UiUtils.getAppString(R.string.app_version), new Object[]{ApkInstaller.getVersionName(this)}));
        this.connectStateText = (TextView) findViewById(R.id.tv_connectState);
        this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.lost_connect)}));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.isActive) {
            this.uiHandler.sendEmptyMessageDelayed(7, 500);
        }
        if (this.telinkApp.getConnectDevice() == null) {
            this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.lost_connect)}));
        } else {
            this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.login_succeed)}));
        }
        requestStatusUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isActive = false;
        this.isIdle = true;
        this.wasConnected = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.isActive = true;
        this.uiHandler.sendEmptyMessageDelayed(7, 500);
    }

    private void requestStatusUpdate() {
        // Only re-sorts the shared list in place with mode 0. No command is sent to any lamp.
        LightSorter.sortLights(Lights.getLights(), 0);
    }

    /**
     * With a service running whose mode is not 8, it logs in to the current mesh with its name and
     * password. Notifications are on, the MAC check is off and the timeout is 5 seconds. It then
     * starts automatic status refresh.
     */
    private void connectLightService() {
        if (TelinkLightService.getInstance() != null) {
            if (TelinkLightService.getInstance().getMode() != 8) {
                // Without a current mesh it returns before the status refresh as well, so nothing
                // is started.
                if (Mesh.getInstance() == null) {
                    return;
                }
                Mesh mesh = Mesh.getInstance();
                LoginParams config = CommandFactory.createLoginParams();
                config.setMeshName(mesh.name);
                config.setPassword(mesh.password);
                config.setNotifyEnabled(true);
                config.setMacCheckEnabled(false);
                config.setTimeoutSeconds(5);
                TelinkLightService.getInstance().autoConnect(config, 0);
            }
            // Runs even when login was skipped: status refresh, 5 rounds 2000 ms apart.
            CommandBuilder builder = CommandFactory.createCommandBuilder();
            builder.setRetryCount(5);
            builder.setTimeout(2000);
            TelinkLightService.getInstance().autoRefreshNotify(true, builder);
        }
    }

    private void handleStatusChanged(DeviceInfoRequest req) {
        // The branch is chosen by the reported status. For example, 0 followed by 3 shows
        // "connecting" and then "login succeeded". A 4 marks every light offline and queues a new
        // scan.
        DeviceInfo info = req.getExtra();
        Light light = Lights.getByMeshAddress(info.meshAddress);
        LogHelper.logInfo("设备状态改变", info);
        switch (info.status) {
            case 0:
                if (this.isIdle) {
                    this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.connecting)}));
                    showToastMessage(UiUtils.getAppString(R.string.connecting));
                    this.isIdle = false;
                    return;
                }
                return;
            case 3:
                // Every light is reset to offline and disconnected before the login is recorded.
                // Only the light named by this event is restored below; the rest wait for
                // online-status notifications.
                for (int i = 0; i < Lights.getLights().size(); i++) {
                    Light light2 = Lights.getLights().get(i);
                    light2.setStatus(LightStatus.OFFLINE);
                    light2.setConnected(false);
                }
                // Reads the app's connected device here, so the status-3 path relies on one being
                // set when this event arrives.
                this.meshAddress = this.telinkApp.getConnectDevice().meshAddress;
                this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.login_succeed)}));
                if (!this.isIdle) {
                    showToastMessage(UiUtils.getAppString(R.string.login_succeed));
                    this.isIdle = true;
                    this.wasConnected = true;
                }
                if (light == null) {
                    return;
                }
                // Only the light at the connected device's address goes from OFFLINE to OFF and is
                // flagged connected. Any other light named here stays flagged not connected.
                if (light.getMeshAddress() == this.meshAddress) {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        light.setStatus(LightStatus.OFF);
                    }
                    light.setConnected(true);
                } else {
                    light.setConnected(false);
                }
                this.uiHandler.sendEmptyMessage(2);
                return;
            case 4:
                if (this.wasConnected) {
                    this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.lost_connect)}));
                    showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
                    this.wasConnected = false;
                }
                for (Light light3 : Lights.getLights()) {
                    light3.setConnected(false);
                    light3.setStatus(LightStatus.OFFLINE);
                }
                // The connected device is cleared only if one was set. The rescan below is queued
                // either way.
                if (TelinkLightApplication.getInstance().getConnectDevice() != null) {
                    this.telinkApp.setConnectDevice(null);
                    this.uiHandler.sendEmptyMessage(2);
                }
                this.uiHandler.sendEmptyMessageDelayed(7, 500);
                return;
            default:
                return;
        }
    }

    private void handleOnlineStatus(OnlineStatusRequest req) {
        // Each notification entry is handled by its infoType. Type 0 carries status and
        // brightness, type 2 a version, and type 5 motor values. Other types are ignored, as is a
        // null or empty list.
        List<DeviceStatusDecoder.DeviceInfo2> deviceNotificationInfoList = (List) req.getExtra();
        if (deviceNotificationInfoList != null && deviceNotificationInfoList.size() > 0) {
            for (DeviceStatusDecoder.DeviceInfo2 notificationInfo : deviceNotificationInfoList) {
                LogHelper.logInfo("DeviceNotificationInfo: 刷新状态===notificationInfo.toString()", notificationInfo.toString());
                Light light;
                boolean z;
                switch (notificationInfo.infoType) {
                    case 0:
                        light = Lights.getByMeshAddress(notificationInfo.meshAddress);
                        if (light != null) {
                            light.setStatus(notificationInfo.connectStatus);
                            light.setBrightness(notificationInfo.brightness);
                            // A light counts as connected only when its address equals the one
                            // recorded at login. With meshAddress 5, an entry for address 5 is
                            // flagged connected and one for address 7 is not.
                            if (notificationInfo.meshAddress == this.meshAddress) {
                                z = true;
                            } else {
                                z = false;
                            }
                            light.setConnected(z);
                            break;
                        }
                        // Unknown online lamps are added unless they are of one of these device types
                        if (notificationInfo.connectStatus != LightStatus.OFFLINE) {
                            // The type is compared as its decimal text, so a type of 160 matches
                            // "160" and such lamps are never added.
                            if (!(("" + notificationInfo.type).equals("7") || ("" + notificationInfo.type).equals("9") || ("" + notificationInfo.type).equals("160") || ("" + notificationInfo.type).equals("162") || ("" + notificationInfo.type).equals("163") || ("" + notificationInfo.type).equals("165"))) {
                                light = new Light();
                                SetTimeUtil.getInstance().touch();
                                // For an entry at mesh address 12, the new light gets id "12", a
                                // generated name for address 12 and the unknown-lamp flag. It is
                                // then appended to the shared list.
                                light.setLgtID(String.valueOf(notificationInfo.meshAddress));
                                light.setMeshAddress(notificationInfo.meshAddress);
                                light.setType(notificationInfo.type + "");
                                light.setLgtName(Light.getNewLampName(light.getMeshAddress()));
                                light.setUnKnownLamp(true);
                                light.setStatus(notificationInfo.connectStatus);
                                light.setBrightness(notificationInfo.brightness);
                                if (notificationInfo.meshAddress == this.meshAddress) {
                                    z = true;
                                } else {
                                    z = false;
                                }
                                light.setConnected(z);
                                LogHelper.logInfo("收到未知灯具notify", light);
                                Lights.getLights().add(light);
                                // Removing any pending message 2 before queuing it again means a
                                // burst of new lamps leaves one message 2, sent 300 ms after the
                                // last lamp.
                                this.uiHandler.removeMessages(2);
                                this.uiHandler.sendEmptyMessageDelayed(2, 300);
                                break;
                            }
                        }
                        break;
                    case 2:
                        light = Lights.getByMeshAddress(notificationInfo.meshAddress);
                        // An empty version never overwrites a stored one.
                        if (light != null && !UiUtils.isEmpty(notificationInfo.version)) {
                            light.setVersion(notificationInfo.version);
                        }
                        break;
                    case 5:
                        light = Lights.getByMeshAddress(notificationInfo.meshAddress);
                        // Motor values are merged only when the entry also has a non-empty
                        // version. Each key replaces the light's value for that key, and other
                        // keys are kept.
                        if (light != null && !UiUtils.isEmpty(notificationInfo.version)) {
                            for (int index = 0; index < notificationInfo.motorValues.size(); index++) {
                                int key = notificationInfo.motorValues.keyAt(index);
                                int value = notificationInfo.motorValues.get(key);
                                light.getMotorValues().put(key, value);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only the UI changes here; the request's binder is not used.
     */
    private void handleServiceConnected(BinderRequest req) {
        showToastMessage(UiUtils.getString2(this, R.string.begin_scanning));
        this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.begin_scanning)}));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logInfo("onActivityResult", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
        // Any returning result marks the screen active, so the next onResume will not queue a
        // second scan.
        this.isActive = true;
        if (requestCode == 200) {
            // Request 200 is the Bluetooth enable request from startScan, and -1 is
            // Activity.RESULT_OK. If the user declines, only a toast is shown and no scan is
            // retried.
            if (resultCode != -1) {
                showToast(UiUtils.getAppString(R.string.dis_enable_ble_tip));
            } else if (Build.VERSION.SDK_INT >= 31 || ApkInstaller.isGpsEnabled(getApplicationContext())) {
                this.uiHandler.sendEmptyMessageDelayed(7, 500);
            } else {
                showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.enable_gps_tip), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        // Returning from location settings arrives here as request 201.
                        HomeActivity.this.startActivityForResult(intent, 201);
                    }
                });
            }
        } else if (requestCode == 201) {
            // A scan is queued only if location is on once the user comes back. Otherwise only a
            // toast is shown.
            if (ApkInstaller.isGpsEnabled(getApplicationContext())) {
                this.uiHandler.sendEmptyMessageDelayed(7, 500);
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
            }
        }
    }

    private void startScan() {
        // Dropping any pending check first means repeated message 7s leave at most one
        // connectCheckTask queued.
        this.uiHandler.removeCallbacks(this.connectCheckTask);
        if (BluetoothScanner.getInstance().isEnabled()) {
            // Before Android 12, BLE scanning also needs location services
            if (Build.VERSION.SDK_INT < 31 && !ApkInstaller.isGpsEnabled(getApplicationContext())) {
                showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.enable_gps_tip), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 201);
                    }
                });
            } else {
                // The service is started again and listeners are registered before the check runs
                // 500 ms later.
                this.telinkApp.startLightService(TelinkLightService.class);
                registerEventListeners();
                this.uiHandler.postDelayed(this.connectCheckTask, 500);
            }
        } else {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            // On Android 12 and later, without BLUETOOTH_CONNECT granted (0 is PERMISSION_GRANTED)
            // it returns without asking and without telling the user.
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }
            startActivityForResult(intent, 200);
        }
    }

    /**
     * With no current mesh it does nothing. With no connected device it logs in with auto-connect
     * off. If the connected device belongs to a mesh with a different name, it logs in with
     * auto-connect on. If the names match, the existing link is kept.
     */
    private Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (Mesh.getInstance() == null) {
                return;
            }
            if (HomeActivity.this.telinkApp.getConnectDevice() == null) {
                TelinkLightService.getInstance().setAutoConnect(false);
                HomeActivity.this.connectLightService();
                return;
            }
            DeviceInfo deviceInfo = HomeActivity.this.telinkApp.getConnectDevice();
            if (deviceInfo != null) {
                if (!deviceInfo.meshName.equals(Mesh.getInstance().name)) {
                    TelinkLightService.getInstance().setAutoConnect(true);
                    HomeActivity.this.connectLightService();
                    return;
                }
                return;
            }
            TelinkLightService.getInstance().setAutoConnect(true);
            HomeActivity.this.connectLightService();
        }
    };

    @Override
    public void onRequestFinished(Request<String> req) {
        String key = req.getKey();
        switch (key) {
            case "com.telink.bluetooth.light.EVENT_ERROR":
                handleBleError((IntegerRequest) req);
                return;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                handleStatusChanged((DeviceInfoRequest) req);
                return;
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                handleOnlineStatus((OnlineStatusRequest) req);
                return;
            case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
                handleServiceDisconnected((BinderRequest) req);
                return;
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                handleOffline((IntegerRequest) req);
                return;
            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                handleServiceConnected((BinderRequest) req);
                return;
            default:
                return;
        }
    }

    /**
     * Turns the adapter off and then offers to turn it back on: confirming sends message 6, which
     * enables it 500 ms later. On Android 12 and later, without BLUETOOTH_CONNECT it returns
     * before the dialog.
     */
    private void handleBleError(final IntegerRequest req) {
        BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter(this);
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }
            // With no adapter the dialog is still shown. Confirming then queues message 6, which
            // finds no adapter and does nothing.
            bluetoothAdapter.disable();
        }
        showOptionDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.bluetooth_error), null, UiUtils.getString2(this, R.string.I_know), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.uiHandler.sendEmptyMessageDelayed(6, 500);
            }
        });
    }

    private void handleOffline(IntegerRequest req) {
        // Every light is marked offline whatever value the request carries.
        for (Light light : Lights.getLights()) {
            light.setStatus(LightStatus.OFFLINE);
            light.setConnected(false);
        }
        this.uiHandler.sendEmptyMessage(2);
    }

    private void handleServiceDisconnected(BinderRequest req) {
        // With no connected device recorded, the next connectCheckTask run logs in again.
        this.telinkApp.setConnectDevice(null);
    }

    @Override
    public void onBackPressed() {
        // Opened from the main activity, back returns there. Otherwise it follows the double-press
        // exit rule.
        if (this.isFromMainAct) {
            super.onBackPressed();
        } else {
            handleBackPress();
        }
    }

    // A second back press within two seconds exits the app
    private void handleBackPress() {
        if (this.isExitPending) {
            ActivityStack.getInstance().exitApp(this);
            return;
        }
        this.isExitPending = true;
        showToastMessage(UiUtils.getString2(this, R.string.press_to_exit));
        // The flag is cleared 2000 ms after the first press, so a second press after that starts
        // the wait over.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.this.isExitPending = false;
            }
        }, 2000L);
    }

    public void disconnectService() {
        // Removes this screen from every event it registered for and turns auto-connect off. The
        // recorded connected device is left as it is.
        this.telinkApp.removeEventListener(this);
        LightService lightService = TelinkLightService.getInstance();
        if (lightService != null) {
            lightService.setAutoConnect(false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    /**
     * With reConnect true, lights present and a device connected, it shows the lost toast and
     * marks every light offline. In every case it clears the connected device, detaches from the
     * service and shows the lost state.
     */
    public void onConnectionLost(boolean reConnect) {
        if (Lights.getLights().size() > 0 && reConnect && TelinkLightApplication.getInstance().getConnectDevice() != null) {
            showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
            for (Light light : Lights.getLights()) {
                light.setConnected(false);
                light.setStatus(LightStatus.OFFLINE);
            }
        }
        this.telinkApp.setConnectDevice(null);
        disconnectService();
        this.connectStateText.setText(String.format(UiUtils.getAppString(R.string.ota_connect_state), new Object[]{UiUtils.getAppString(R.string.lost_connect)}));
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        BluetoothStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter(HomeActivity.this);
                if (bluetoothAdapter != null) {
                    int blueState = bluetoothAdapter.getState();
                    Log.i("蓝牙state", blueState + "");
                    // 12: Bluetooth on, 10: Bluetooth off
                    if (blueState == 12) {
                        HomeActivity.this.showToastMessage(UiUtils.getString2(HomeActivity.this, R.string.connecting_again));
                        // Passing false skips the toast and light reset, since "connecting again"
                        // was just shown. The scan follows 500 ms later.
                        HomeActivity.this.onConnectionLost(false);
                        HomeActivity.this.uiHandler.sendEmptyMessageDelayed(7, 500);
                    } else if (blueState == 10) {
                        // Adapter off: with lights present and a device connected, the lost toast
                        // shows and every light is marked offline.
                        HomeActivity.this.onConnectionLost(true);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every message and callback also drops any pending scan or connectCheckTask, so
        // none of them runs after destruction.
        this.uiHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(this.bluetoothStateReceiver);
        this.telinkApp.removeEventListener(this);
        // From the main activity the service is left running. Only this screen's own receiver,
        // listener and handler work are removed.
        if (this.isFromMainAct) {
            return;
        }
        LightService lightService = TelinkLightService.getInstance();
        if (lightService != null) {
            lightService.autoRefreshNotify(false, null);
            lightService.onDestroy();
        }
        this.telinkApp.doDestroy2();
    }

    /**
     * The WeakReference keeps delayed messages from holding a destroyed activity. Messages that
     * arrive after the activity is collected are dropped.
     */
    private static class HomeHandler extends Handler {
        WeakReference<HomeActivity> activityRef;

        HomeHandler(HomeActivity homeActivity) {
            this.activityRef = new WeakReference<>(homeActivity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // super runs posted Runnables such as connectCheckTask first. Those arrive with what 0
            // and fall through to default.
            super.dispatchMessage(msg);
            HomeActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            BluetoothAdapter adapter;
            // 6: re-enable Bluetooth, 7: start scanning
            switch (msg.what) {
                case 6:
                    adapter = BluetoothScanner.getInstance().getAdapter(activity);
                    if (adapter != null) {
                        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != 0) {
                            return;
                        }
                        adapter.enable();
                        return;
                    }
                    return;
                case 7:
                    activity.startScan();
                    return;
                default:
                    return;
            }
        }
    }
}
