/*
 * Main screen of the lighting app. It hosts five tab fragments in one container, starts the light
 * service and the mesh connection, and turns service events into changes to the shared Lights,
 * Switches and OfflineCheckTimer state. Service events arrive in onRequestFinished, which hands
 * each one by key to a handler method; those methods update model objects and post numbered
 * messages to MainHandler, which refreshes the visible list, reconnects (message 7) or processes
 * contractor-login replies (101, 102, 202, -1, -2, -3). Bluetooth-state and connectivity receivers
 * are registered in loadData and unregistered in onDestroy. Message 7 is the common path back into
 * checkBluetoothAndScan, which re-registers the event listeners and posts connectRunnable.
 */
package com.melrotia.bluetooth.light.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.LightService;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.EmergencyLamp;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mac2Address;
import com.melrotia.bluetooth.light.model.Mac2Addresses;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.receiver.NetWorkReceiver;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.model.DeviceInfo;

import app.util.ActivityStack;
import app.util.ApkInstaller;
import app.util.FragmentFactory;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.OfflineCheckTimer;
import app.util.PinQrCode;
import app.util.SetTimeUtil;
import app.util.UiUtils;
import app.contractor.ContractorClient;
import app.contractor.ContractorData;
import app.callback.ResultCallback;
import app.devicelist.ui.DeviceListFragment;
import app.devicelist.ui.GroupListFragment;
import app.devicelist.ui.SceneListFragment;
import app.devicelist.ui.SwitchListFragment;
import app.devicelist.ui.SystemFragment;
import app.util2.StringBytesUtils;
import app.ble.decode.DeviceStatusDecoder;
import bean.TcTreeData.TcTreeNode;
import status.LightStatus;
import command.CommandBuilder;
import command.CommandFactory;
import command.ConfigCommandBuilder;
import command.LoginParams;
import bluetooth.BluetoothScanner;
import dispatch.BinderRequest;
import dispatch.DeviceInfoRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.IntegerRequest;
import dispatch.Listener;
import dispatch.OnlineStatusRequest;
import dispatch.Request;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements Listener<String> so the application object can deliver Request<String> events to
 * onRequestFinished, keyed by the event strings registered in registerEventListeners.
 */
public final class MainActivity extends BaseActivity implements Listener<String> {
    /**
     * Assigned in loadData. Used to start the light service, register and remove event listeners,
     * and hold the currently connected device.
     */
    private TelinkLightApplication telinkApp;

    /**
     * The three credentials are read from LightPrefs in initTcLogin. The -2 handler compares them
     * with the stored values before it clears anything.
     */
    private String loginUser;
    private String loginPassword;
    private String loginServer;
    /**
     * Parsed contractor tree. It is created on first use and then cleared and refilled, not
     * replaced, by messages 102 and 202.
     */
    private List<TcTreeNode> tcDataList;

    /**
     * Cleared in onPause and set in onRestart and onActivityResult. onResume posts a reconnect
     * only while it is false, which happens when the activity was paused but not stopped and no
     * activity result came in.
     */
    private boolean activityResumed = true;
    /**
     * Pairs the connection toasts. Status 0 shows "connecting" and clears the flag, and status 3
     * shows "login succeeded" only while it is cleared, then sets it again. Each attempt therefore
     * toasts once.
     */
    private boolean loginPending = true;
    /**
     * Set when a login succeeds, so status 4 shows the lost-connection toast only once after a
     * real login. onPause clears it.
     */
    private boolean wasLoggedIn = false;
    /**
     * Mesh address of the device the service is logged in through, captured at status 3. Compared
     * against lights to mark the connected one.
     */
    private int connectedAddress;

    /**
     * Its child order matters: onRestart and onResume check child 0, showScenesTab inserts at
     * index 3, and applyTabColors casts every child to RadioButton.
     */
    public RadioGroup tabGroup;
    /**
     * Index 0–4 passed to showTab. It starts at 0, so loadData always creates the devices fragment
     * first.
     */
    private int currentTab = 0;

    /**
     * Each fragment is created lazily in showTab and then kept and hidden or shown. Each stays
     * null until its tab is first opened, which is why every use checks for null.
     */
    private DeviceListFragment devicesFragment;
    private GroupListFragment groupsFragment;
    private SceneListFragment scenesFragment;
    private SwitchListFragment switchesFragment;
    private SystemFragment systemFragment;

    private BluetoothStateReceiver bluetoothStateReceiver;
    private NetWorkReceiver networkReceiver;
    private ContractorClient loginClient;
    /**
     * True for 2000 ms after the first back press. A second press in that window exits the app.
     */
    private boolean exitPending = false;
    /**
     * All delayed work goes through this one handler. disconnectMesh and onDestroy wipe its whole
     * queue with removeCallbacksAndMessages(null).
     */
    private MainHandler handler = new MainHandler(this);

    /**
     * Connection mode passed to autoConnect by connectRunnable. It is 0 after loadData and after
     * permission results, and 1 after onRestart.
     */
    private int startMode = 0;

    /**
     * Static, and holds the activity through a WeakReference, so queued delayed messages do not
     * keep a destroyed activity alive. Messages that arrive after the activity is collected are
     * dropped.
     */
    public static class MainHandler extends Handler{
        WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        /**
         * dispatchMessage is overridden instead of handleMessage, so Runnables posted on this
         * handler, such as connectRunnable, also pass through here. They carry what 0, which
         * matches no case, so they fall through after super runs them.
         */
        @Override
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            final MainActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what){
                case 1: // sync lamp data, then refresh the list
                    // Both outcomes post an empty message 2. Its arg1 is 0, so the devices list is
                    // refreshed whether or not the sync succeeded.
                    LampDataSync.startSyncQuiet(null, new ResultCallback<String>() {
                        @Override
                        public void onError(String message, Exception exception) {
                            LogHelper.logObject("MainAct processData onFailed");
                            sendEmptyMessage(2);
                        }

                        @Override
                        public void onSuccess(String data) {
                            LogHelper.logObject("MainAct processData onSucceed");
                            sendEmptyMessage(2);
                        }
                    });
                    break;
                case 2://刷新列表
                    // The four strings parse to 167–170. A message 2 whose arg1 holds one of these
                    // light types refreshes the switches list; any other value, including the 0 of
                    // an empty message, refreshes the devices list. For example, arg1 168 from
                    // onStatusChanged goes to refreshSwitches. In both branches only a visible
                    // fragment is refreshed.
                    if (msg.arg1 != Integer.parseInt("167")
                            && msg.arg1 != Integer.parseInt("168")
                            && msg.arg1 != Integer.parseInt("169")
                            && msg.arg1 != Integer.parseInt("170")) {

                        if (activity.devicesFragment != null && activity.devicesFragment.isVisible()) {
                            activity.devicesFragment.refreshList();
                        }
                    } else {
                        if (activity.switchesFragment != null
                                && activity.switchesFragment.isVisible()) {
                            activity.switchesFragment.refreshSwitches();
                        }
                    }
                    break;
                case 3: //刷新开关
                    if (activity.switchesFragment != null
                            && activity.switchesFragment.isVisible()) {
                        activity.switchesFragment.refreshSwitches();
                    }
                    break;
                case 6: // switch bluetooth back on
                    BluetoothAdapter mb = BluetoothScanner.getInstance().getAdapter(activity);
                    if (mb != null){
                        // On Android 12 and later, without BLUETOOTH_CONNECT this returns from
                        // dispatchMessage and the adapter stays off.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mb.enable();
                    }
                    break;
                // Reconnect entry point, posted with a 500 ms delay from loadData, onRestart,
                // onResume, onActivityResult, status 4 and refreshTabFragments.
                case 7:
                    activity.checkBluetoothAndScan();
                    break;
                case 27: // send the mesh configuration to the connected device
                    // The scan uses a 10-second timeout with notifications and MAC check off and
                    // update enabled, and it targets the current mesh's name and factory name. It
                    // is posted only from status 3 when the lamp sort rule is 6 or 7.
                    ConfigCommandBuilder commandBuilder = ConfigCommandBuilder.create();
                    commandBuilder.setTimeoutSeconds(10);
                    commandBuilder.setNotifyEnabled(false);
                    commandBuilder.setMacCheckEnabled(false);
                    commandBuilder.setUpdateEnabled(true);
                    commandBuilder.setMeshName(Mesh.getInstance().name);
                    commandBuilder.setFactoryName(Mesh.getInstance().factoryName);
                    TelinkLightService.getInstance().startScan(commandBuilder);
                    break;
                case 101: // server version of the contractor data
                    // arg1 carries the server version and obj the payload. Data is fetched when
                    // the local version is not newer: local 3 with server 3 fetches, and local 4
                    // with server 3 skips. After the -2 handler resets the stored version to 0,
                    // any server version fetches.
                    int serverVersion = msg.arg1;
                    String serverData = msg.obj.toString();
                    int localVersion = LightPrefs.getTcVersion();
                    LogHelper.logInfo("ldk--serverVersion=", serverVersion + ",localVersion=" + localVersion);
                    if (localVersion <= serverVersion) {
                        activity.loginClient.fetchData(serverData);
                    }
                    break;
                case 202: // contractor data parsed
                    // Unchecked cast: obj must be a List<TcTreeNode>. An empty list leaves the
                    // stored data untouched and starts no pin check. A non-empty one is
                    // serialised, saved to prefs, and passed to loginTc.
                    List<TcTreeNode> data = (List<TcTreeNode>) msg.obj;
                    if (activity.tcDataList == null) {
                        activity.tcDataList = new ArrayList<>();
                    } else {
                        activity.tcDataList.clear();
                    }
                    activity.tcDataList.addAll(data);
                    if (!activity.tcDataList.isEmpty()) {
                        String json = ContractorData.toJson(activity.tcDataList);
                        LogHelper.logInfo("ldk--Main-TCData=", json);
                        LightPrefs.setTcData(json);
                        activity.loginTc(json);
                    }
                    break;
                case -2: // contractor login failed
                    // obj must be a decimal string, because Integer.parseInt throws
                    // NumberFormatException on anything else. Codes 10001–10003 each select a
                    // specific message, and every other code shows the server-error text.
                    int code = Integer.parseInt(msg.obj.toString());
                    LogHelper.logInfo("ldk--tcLoginFailedData=", code + "");
                    switch (code) {
                        case 10001:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail),
                                    UiUtils.getAppString(R.string.user_or_pswd_wrong),
                                    UiUtils.getAppString(R.string.I_know));
                            break;
                        case 10002:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail),
                                    UiUtils.getAppString(R.string.user_logged_out),
                                    UiUtils.getAppString(R.string.I_know));
                            break;
                        case 10003:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail),
                                    UiUtils.getAppString(R.string.tc_user_frozen),
                                    UiUtils.getAppString(R.string.I_know));
                            break;
                        default:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail),
                                    UiUtils.getAppString(R.string.server_error),
                                    UiUtils.getAppString(R.string.I_know));
                            break;
                    }

                    // Stored user, password, domain, token, data and version are wiped only while
                    // prefs still hold the same credentials this attempt used. Credentials saved
                    // in between are therefore kept.
                    if (LightPrefs.getTcUserName().equals(activity.loginUser)
                            && LightPrefs.getTcPsw().equals(activity.loginPassword)
                            && LightPrefs.getTcDomain().equals(activity.loginServer)) {
                        LightPrefs.setTcUserName("");
                        LightPrefs.setTcPsw("");
                        LightPrefs.setTcDomain("");
                        LightPrefs.setTcToken("");
                        LightPrefs.setTcData("");
                        LightPrefs.setTcVersion(0);
                    }
                    // Runs for every failure code, after the dialog is shown.
                    activity.dismissLoadingDialog();
                    break;
                case -3: // token request failed
                    // The token dialog appears only when the failure info is blank; non-blank info
                    // is ignored.
                    String TKFailedInfo = msg.obj.toString();
                    if (StringBytesUtils.isBlank(TKFailedInfo)) {
                        activity.showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                "token is null!",
                                UiUtils.getAppString(R.string.I_know));
                    }
                    break;
                case 102: // contractor data received from the server
                    // A blank payload is ignored. Otherwise the list is emptied and the raw text
                    // is handed, together with this handler, to ContractorData.dispatchData.
                    String serverTCData = msg.obj.toString();
                    LogHelper.logInfo("ldk--main-serverTCData=", serverTCData);
                    if (!StringBytesUtils.isBlank(serverTCData)) {
                        if (activity.tcDataList == null) {
                            activity.tcDataList = new ArrayList<>();
                        } else {
                            activity.tcDataList.clear();
                        }
                        ContractorData.dispatchData(activity.handler, serverTCData);
                    }
                    break;
                case -1: // connecting to the contractor server failed
                    // Blank failure data produces neither a log entry nor a dialog.
                    String tcConnectFailedData = msg.obj.toString();
                    // The dialog appears when the failure carries a cause (the IOException).
                    if (!StringBytesUtils.isBlank(tcConnectFailedData)) {
                        LogHelper.logInfo("ldk--tcConnectFailedData=", tcConnectFailedData);
                        activity.showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                UiUtils.getAppString(R.string.connect_failed),
                                UiUtils.getAppString(R.string.I_know));
                    }
                    break;
            }
        }
    }

    /**
     * Reads the adapter's current state instead of the intent extras. Only STATE_ON and STATE_OFF
     * are acted on; the turning-on and turning-off states are ignored.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;
            if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;
            BluetoothAdapter ba = BluetoothScanner.getInstance().getAdapter(MainActivity.this);
            if (ba == null)
                return;
            int state = ba.getState();
            Log.i("蓝牙state", state + "");
            if (state == BluetoothAdapter.STATE_ON){
                // When the adapter comes back on, the existing connection state is torn down
                // without marking lights offline, because lost is false.
                showToastMessage(UiUtils.getString2(MainActivity.this, R.string.connecting_again));
                onConnectionLost(false);
            }else if (state == BluetoothAdapter.STATE_OFF){
                onConnectionLost(true);
            }
        }

    }

    /**
     * Lets other classes post the message codes that MainHandler understands.
     */
    public MainHandler getHandler(){
        return handler;
    }

    /**
     * Decides whether the current project (pin) has to be left after a contractor login. It
     * returns FALSE when there is no current pin, it is not a contractor project, or its data
     * occurs in the contractor JSON. Otherwise it disconnects and switches to the first
     * non-contractor pin, returning TRUE even when no such pin exists. loginTc runs it on an
     * RxJava io thread.
     */
    private Boolean checkContractorPin(String tcDataList, String contractorData) throws Exception {
        Pin currentPin = Pins.getInstance().getCurrentPin();
        if (currentPin == null || !currentPin.isContractorProj()) {
            return Boolean.FALSE;
        }

        // A plain substring test on the serialised JSON text, not a lookup in parsed nodes.
        if (tcDataList.contains(currentPin.getData())) {
            return Boolean.FALSE;
        }

        //disconnect
        disconnectMesh();
        disconnectService();

        for (Pin pin : Pins.getInstance().getPins()) {
            if (pin.isContractorProj())
                continue;
            // Only the first non-contractor pin is checked and applied. If none exists, the
            // current pin stays checked.
            pin.setChecked(true);
            currentPin.setChecked(false);

            PinQrCode.applyPin(pin);
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * Runs on the main thread with the result of checkContractorPin. On TRUE, only the visible
     * fragment is refreshed, tested in the order devices, groups, switches, scenes, system. Then a
     * sync (message 1 after 100 ms) and a reconnect (message 7 after 500 ms) are posted. The
     * reconnect is also what registers the event listeners again.
     */
    private void refreshTabFragments(Boolean result) throws Exception {
        if (result) {
            if (devicesFragment != null && devicesFragment.isVisible()) {
                devicesFragment.refreshList();
            } else if (groupsFragment != null && groupsFragment.isVisible()) {
                groupsFragment.refreshView();
            } else if (switchesFragment != null && switchesFragment.isVisible()) {
                switchesFragment.refreshSwitches();
            } else if (scenesFragment != null && scenesFragment.isVisible()) {
                scenesFragment.refreshData();
            } else if (systemFragment != null && systemFragment.isVisible()) {
                systemFragment.refreshAll();
            }
            handler.sendEmptyMessageDelayed(1, 100);
            handler.sendEmptyMessageDelayed(7, 500);
        }
    }

    /**
     * info.status selects the case: 4 logged out, 0 connecting, 3 logged in. Every other status is
     * ignored. dv is the light at the event's address and may be null.
     */
    private void onStatusChanged(DeviceInfoRequest event) {
        DeviceInfo info = event.getExtra();
        Light dv = Lights.getByMeshAddress(info.meshAddress);
        switch (info.status) {
            case 4: // logged out
                if (wasLoggedIn) {
                    showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
                    wasLoggedIn = false;
                }
                // The offline timer is stopped, since no further status replies come in without a
                // connection.
                OfflineCheckTimer.getInstance().cancelTimer4();
                for (Light light : Lights.getLights()) {
                    light.setConnected(false);
                    light.setRssi(0);
                    light.setStatus(LightStatus.OFFLINE);
                }
                // Clearing the connected device makes the next connectRunnable run call
                // connectMesh again instead of only refreshing notifications.
                if (TelinkLightApplication.getInstance().getConnectDevice() != null) {
                    telinkApp.setConnectDevice(null);
                }
                handler.sendEmptyMessage(2);
                // Status 4 refreshes the list at once and retries the connection after 500 ms.
                handler.sendEmptyMessageDelayed(7, 500);
                break;
            case 0: // connecting
                if (loginPending) {
                    showToastMessage(UiUtils.getString2(this, R.string.connecting));
                    loginPending = false;
                }
                break;
            case 3: // logged in
                // Every light is first reset to offline and disconnected. Only the light named in
                // the event is then marked connected below.
                for (int i = 0; i < Lights.getLights().size(); i++) {
                    Light lgtDevice = Lights.getLights().get(i);
                    lgtDevice.setStatus(LightStatus.OFFLINE);
                    lgtDevice.setConnected(false);
                }
                // Reads the service's connected device, which the code expects to be set when
                // status 3 arrives.
                connectedAddress = telinkApp.getConnectDevice().meshAddress;

                if (!loginPending) {
                    showToastMessage(UiUtils.getString2(this, R.string.login_succeed));
                    loginPending = true;
                    wasLoggedIn = true;
                }
                // If dv is the connected device, OFFLINE becomes OFF while ON or OFF is kept.
                // Placeholder values are replaced with defaults: color 1 becomes the theme color,
                // saturation -1 becomes 100, and hue -1 becomes 55.
                if (dv != null) {
                    if (dv.getMeshAddress() == connectedAddress) {
                        if (dv.getStatus() == LightStatus.OFFLINE) {
                            dv.setStatus(LightStatus.OFF);
                        }
                        dv.setConnected(true);

                    } else {
                        dv.setConnected(false);
                    }
                    if (dv.getColor() == 1)
                        dv.setColor(getResources().getColor(R.color.theme_color));
                    if (dv.getSaturation() == -1)
                        dv.setSaturation(100);
                    if (dv.getHue() == -1)
                        dv.setHue(55);

                    // The light's type string must be numeric. It goes into arg1 so the 167–170
                    // test in case 2 can route the refresh to the switches list.
                    Message msg1 = new Message();
                    msg1.what = 2;
                    msg1.arg1 = Integer.parseInt(dv.getType());
                    handler.sendMessage(msg1);
                }
                SetTimeUtil.getInstance().touch();
                // Motor data is requested 3000 ms after login, and only when at least one motor
                // light is known.
                if (Lights.hasMotorLight()) {
                    LightCommandBuilder.requestMotorDataDelayed(3000);
                }
                // The callback receives the addresses the timer judged offline. Each known light
                // among them is set to rssi 0 and OFFLINE, and unknown addresses are skipped. The
                // list is refreshed once per callback.
                OfflineCheckTimer.getInstance().schedule4(new OfflineCheckTimer.OfflineCallback() {
                    @Override
                    public void onOfflineIds(TreeSet<Integer> ids) {
                        for (Integer meshAddress : ids) {
                            Light light = Lights.getByMeshAddress(meshAddress);
                            if (light != null) {
                                light.setRssi(0);
                                light.setStatus(LightStatus.OFFLINE);
                            }
                        }
                        handler.sendEmptyMessage(2);
                    }
                });
                // removeMessages before posting means repeated logins within 2 s leave only one
                // pending message 27.
                if (LightPrefs.getLampSortRule() == 7 || LightPrefs.getLampSortRule() == 6) {
                    handler.removeMessages(27);
                    handler.sendEmptyMessageDelayed(27, 2000);
                }

                break;
        }
    }

    /**
     * Copies rssi, build level and build number into the matching light. Addresses with no light
     * are ignored.
     */
    private void onScanResult(DeviceInfoRequestB event) {
        DeviceInfo info = event.getExtra();
        if (info != null) {
            Light meshLight = Lights.getByMeshAddress(info.meshAddress);
            if (meshLight != null) {
                meshLight.setRssi(info.rssi);
                meshLight.setBuildLevel(info.buildLevel);
                meshLight.setBuildNumber(String.valueOf(info.buildNumber));
                // Debounces refreshes. Results at 0 s, 1 s and 2 s produce a single list refresh
                // at 3.5 s, 1500 ms after the last one.
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 1500);
            }
        }
    }

    /**
     * Marks all lights offline and turns the adapter off. Dismissing the dialog posts message 6,
     * which turns the adapter back on after 500. On Android 12 and later, without
     * BLUETOOTH_CONNECT it returns before the dialog is shown.
     */
    private void onBluetoothError(IntegerRequest event) {
        for (Light dv : Lights.getLights()) {
            dv.setRssi(0);
            dv.setStatus(LightStatus.OFFLINE);
            dv.setConnected(false);
        }
        BluetoothAdapter mb = BluetoothScanner.getInstance().getAdapter(this);
        if (mb != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mb.disable();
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

    /**
     * Every light is marked offline and disconnected, then the list is refreshed immediately
     * without a delay.
     */
    private void onOffline(IntegerRequest event) {
        for (Light dv : Lights.getLights()) {
            dv.setRssi(0);
            dv.setStatus(LightStatus.OFFLINE);
            dv.setConnected(false);
        }
        handler.sendEmptyMessage(2);
    }

    /**
     * Handles a batch of decoded notifications. Each entry is routed by infoType. Types 0, 4, 7
     * and 8 break out of the switch into the light-status code below; the other cases continue to
     * the next entry. An empty or null batch is ignored.
     */
    private void onOnlineStatus(OnlineStatusRequest event) {
        List<DeviceStatusDecoder.DeviceInfo2> onlineStatusNotificationParser = (List<DeviceStatusDecoder.DeviceInfo2>) event.getExtra();

        if (onlineStatusNotificationParser == null || onlineStatusNotificationParser.size() == 0) {
            return;
        }
        boolean statusUpdate = false;
        for (DeviceStatusDecoder.DeviceInfo2 deviceInfo2 : onlineStatusNotificationParser) {
            switch (deviceInfo2.infoType) {
                case 0:
                case 4:
                case 7:
                case 8:
                    // light status, handled below
                    break;
                case 1:
                case 234:
                    // Switch notifications (types 1 and 234). With nothing selected, the switch at
                    // the notified address is selected, and a refresh follows only if such a
                    // switch exists. A different non-zero address moves the selection. Address 0
                    // keeps the current selection.
                    boolean setRemoteData = true;
                    Switche tempSelectedSwitche = Switches.getSelectedSwitche();
                    if (tempSelectedSwitche == null) {
                        //切换switch选中状态
                        for (Switche switche : Switches.getSwitches()) {
                            switche.setSelected(switche.getMeshAddress() == deviceInfo2.meshAddress);
                        }
                        setRemoteData = Switches.getSelectedSwitche() != null;
                    } else if (tempSelectedSwitche.getMeshAddress() != deviceInfo2.meshAddress
                            && deviceInfo2.meshAddress != 0) {
                        //切换switch选中状态
                        for (Switche switche : Switches.getSwitches()) {
                            switche.setSelected(switche.getMeshAddress() == deviceInfo2.meshAddress);
                        }
                    }
                    if (setRemoteData) {
                        // Switch refreshes are debounced to one message 3, sent 150 ms after the
                        // last notification.
                        handler.removeMessages(3);
                        handler.sendEmptyMessageDelayed(3, 150);
                    }
                    continue;
                case 2:
                    // Version reply (type 2). A non-empty version counts as proof the light is
                    // alive: it is removed from the offline set and set to OFF if brightness is 0,
                    // otherwise ON.
                    Light otaLight = Lights.getByMeshAddress(deviceInfo2.meshAddress);
                    if (otaLight != null && !UiUtils.isEmpty(deviceInfo2.version)) {
                        otaLight.setVersion(deviceInfo2.version);
                        OfflineCheckTimer.getInstance().removeId(deviceInfo2.meshAddress);
                        LogHelper.logInfo("CheckOfflineTimer", "收到版本返回() " + deviceInfo2.meshAddress);
                        otaLight.setStatus(otaLight.getBrightness() == 0 ? LightStatus.OFF : LightStatus.ON);
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2, 150);
                    }
                    continue;
                case 5:
                    // Motor notification (type 5). Values are stored in the light's motor map,
                    // copied by index into a four-slot array, and broadcast with the light's mesh
                    // address.
                    LogHelper.logInfo("CheckMOTOR", "motordata notify " + deviceInfo2.motorValues);
                    Light motorData = Lights.getByMeshAddress(deviceInfo2.meshAddress);
                    if (motorData != null) {
                        int[] motor = {0, 0, 0, 0};
                        for (int i = 0; i < deviceInfo2.motorValues.size(); i++) {
                            int key = deviceInfo2.motorValues.keyAt(i);
                            int value = deviceInfo2.motorValues.get(key);
                            motorData.getMotorValues().put(key, value);
                            motor[i] = value;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("dimming_lamp_address", motorData.getMeshAddress());
                        LogHelper.logInfo("before:intent light", motorData.toString());
                        intent.putExtra("INTENT_KEY_MOTOR_DATA", motor);
                        intent.setAction(".receiver.MotroData.NOTIFICATION");
                        sendBroadcast(intent);
                    }
                    continue;
                // Parameter notification (type 249). Five brightness and timing settings are
                // copied onto the known light, and unknown addresses are ignored.
                case 249:
                    LogHelper.logInfo("paramsnotify", "data " + deviceInfo2);
                    Light paramsNotifyData = Lights.getByMeshAddress(deviceInfo2.meshAddress);
                    if (paramsNotifyData != null) {
                        paramsNotifyData.setMinAutoBrightness(deviceInfo2.minAutoBrightness);
                        paramsNotifyData.setFadeTime(deviceInfo2.fadeTime);
                        paramsNotifyData.setMinPwmBrightness(deviceInfo2.minPwmBrightness);
                        paramsNotifyData.setMaxBrightness(deviceInfo2.maxBrightness);
                        paramsNotifyData.setPwmFrequency(deviceInfo2.pwmFrequency);
                    }
                    continue;
                default:
                    continue;
            }
            // Status entries keep the offline timer's address set current: an OFFLINE entry adds
            // its address, and any other status removes it.
            if (deviceInfo2.connectStatus == LightStatus.OFFLINE) {
                OfflineCheckTimer.getInstance().addId(deviceInfo2.meshAddress);
            } else {
                OfflineCheckTimer.getInstance().removeId(deviceInfo2.meshAddress);
            }

            Light currentLight = Lights.getByMeshAddress(deviceInfo2.meshAddress);
            if (currentLight != null) {
                // A notification type of 0 is replaced, on the list element found by indexOf, with
                // the known light's type, so the list later given to the devices fragment carries
                // a real type.
                if (deviceInfo2.getType() == 0)
                    onlineStatusNotificationParser.get(onlineStatusNotificationParser.indexOf(deviceInfo2)).setType(Integer.parseInt(currentLight.getType()));
                // The two flags are tri-state: 1 sets true, 0 sets false, and 2 or any other value
                // leaves the light unchanged.
                if (deviceInfo2.getAutoEnable() != 2) {
                    if (deviceInfo2.getAutoEnable() == 1) {
                        currentLight.setAutoEnable(true);
                    } else if (deviceInfo2.getAutoEnable() == 0) {
                        currentLight.setAutoEnable(false);
                    }
                }
                if (deviceInfo2.getInfraredEnable() != 2) {
                    if (deviceInfo2.getInfraredEnable() == 1) {
                        currentLight.setInfraredEnable(true);
                    } else if (deviceInfo2.getInfraredEnable() == 0) {
                        currentLight.setInfraredEnable(false);
                    }
                }
                // Lights of this type get status and brightness written here and a debounced
                // refresh. They do not set statusUpdate themselves.
                if (currentLight.isGjCS107(currentLight.getType())) {
                    currentLight.setStatus(deviceInfo2.connectStatus);
                    currentLight.setBrightness(deviceInfo2.brightness);
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 150);
                    continue;
                }
                // statusUpdate makes the whole batch go to devicesFragment after the loop. That
                // fragment exists because loadData calls showTab with currentTab 0.
                statusUpdate = true;
            } else {
                // An unknown address reported offline is skipped. An online one gets a new Light
                // with its id and name taken from the address, type "1", and the unknown flag set.
                if (deviceInfo2.connectStatus == LightStatus.OFFLINE) continue;

                Light unKnownLight = new Light();
                SetTimeUtil.getInstance().touch();
                unKnownLight.setLgtID(String.valueOf(deviceInfo2.meshAddress));
                unKnownLight.setMeshAddress(deviceInfo2.meshAddress);
                unKnownLight.setType("1");
                unKnownLight.setLgtName(Light.getNewLampName(unKnownLight.getMeshAddress()));
                unKnownLight.setUnKnownLamp(true);

                unKnownLight.setStatus(deviceInfo2.connectStatus);
                unKnownLight.setBrightness(deviceInfo2.brightness);
                unKnownLight.setConnected(deviceInfo2.meshAddress == connectedAddress);
                unKnownLight.setAuto(deviceInfo2.isAuto);
                // Fills the MAC from the address table. If several entries match, the last one
                // wins.
                for (int i = 0; i < Mac2Addresses.getMac2Addresses().size(); i++) {
                    Mac2Address mac = Mac2Addresses.getMac2Addresses().get(i);
                    if (mac.getAddress() == deviceInfo2.meshAddress && mac.getMac() != null) {
                        unKnownLight.setMac(mac.getMac());
                        unKnownLight.setMacAddress(mac.getMac());
                    }
                }
                // The dimming type is taken from the notification's type, not from the "1" set
                // above. Type "1" uses a gray shade based on brightness percent. Type "2" looks up
                // temperature+1 as a string key and scales it by brightness/100: temperature 20
                // and brightness 50 give key "21" and factor 0.5.
                switch (unKnownLight.getDimmingType(deviceInfo2.type + "")) {
                    case "5":
                        unKnownLight.setColor(deviceInfo2.connectStatus == LightStatus.OFF ? Color.BLACK : Color.WHITE);
                        break;
                    case "1":
                        unKnownLight.setColor(UiUtils.getGrayColorByPercent(unKnownLight.getBrightness()));
                        break;
                    case "2":
                        unKnownLight.setTemperature(deviceInfo2.temperature);
                        unKnownLight.setColor(UiUtils.adjustColorBrightness(
                                Color.parseColor(
                                        ColorComparisonTable.getColor(
                                                unKnownLight.getTemperature() + 1 + "")),
                                (float) unKnownLight.getBrightness() / 100));
                        break;
                    case "107"://107 temperatureType
                    case "106"://106 temperatureType
                    case "6"://6 temperatureType
                        unKnownLight.setTemperature(deviceInfo2.temperature);
                        break;
                    case "108":
                        // On a new light, getPowerValue returns its initial value, and that value
                        // becomes preUpBri before the notified power value is stored.
                        unKnownLight.setPreUpBri(unKnownLight.getPowerValue());
                        unKnownLight.setPowerValue(deviceInfo2.powerValue);
                        unKnownLight.setTemperature(deviceInfo2.temperature);
                        break;
                    case "3":
                        // The RGB triplet is converted to HSV, and V is then replaced by
                        // brightness/100. Hue is rescaled to 0–100 and saturation to a percentage:
                        // hue 180° becomes 50, saturation 0.4 becomes 40.
                        float[] rgb = UiUtils.rgbToHsv(deviceInfo2.red, deviceInfo2.green, deviceInfo2.blue);
                        rgb[2] = (float) (deviceInfo2.brightness / 100.0f);
                        unKnownLight.setHue((int) (rgb[0] / 360.0F * 100.0F));
                        unKnownLight.setSaturation((int) (rgb[1] * 100));
                        unKnownLight.setColor(Color.HSVToColor(rgb));
                        break;
                    case "147":
                    case "148":
                        EmergencyLamp emergencyLamp;
                        // A fresh Light normally has no emergency lamp, so a new one is made. It
                        // is attached only when the record total count is not 1.
                        if (unKnownLight.getEmergencyLamp() == null) {
                            emergencyLamp = new EmergencyLamp();
                        } else {
                            emergencyLamp = unKnownLight.getEmergencyLamp();
                        }
                        if (deviceInfo2.getEmergencyLampRecordTotalCount() != 1) {
                            emergencyLamp.setResult(deviceInfo2.getEmergencyLampTestResult());
                            unKnownLight.setEmergencyLamp(emergencyLamp);
                        }
                        break;
                }
                // A color still at 1 means no branch set it, so black or white is chosen from the
                // OFF status.
                if (unKnownLight.getColor() == 1) {
                    unKnownLight.setColor(deviceInfo2.connectStatus == LightStatus.OFF ? Color.BLACK : Color.WHITE);
                }
                if (unKnownLight.getSaturation() == -1)
                    unKnownLight.setSaturation(100);

                if (unKnownLight.getHue() == -1)
                    unKnownLight.setHue(0);
                LogHelper.logInfo("刷新状态:收到未知灯具notify", unKnownLight);

                // The light is added to the shared list only when its type is recognised. A
                // refresh is posted either way.
                if (unKnownLight.isKnownType()) {
                    LogHelper.logInfo("ldk--lights==" + Lights.getLights().size());
                    Lights.getLights().add(unKnownLight);
                }
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 150);
            }
        }
        if (statusUpdate) {
            devicesFragment.handleDeviceStatusUpdate(onlineStatusNotificationParser);
        }
    }

    /**
     * Removing connectRunnable first means several message 7s in a row still give only one pending
     * connect. Below Android 12, location must be on for scanning. If it is off, a dialog sends
     * the user to settings with request code 201, and onActivityResult continues from there.
     */
    private void checkBluetoothAndScan() {
        handler.removeCallbacks(connectRunnable);
        if (BluetoothScanner.getInstance().isEnabled()){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (!ApkInstaller.isLocationEnabled(getApplicationContext())) {
                    showOptionDialog(
                            UiUtils.getAppString(R.string.prompt),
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
            // Starts the service, re-registers listeners that disconnectService may have removed,
            // and connects 500 ms later.
            telinkApp.startLightService(TelinkLightService.class);
            registerEventListeners();
            handler.postDelayed(connectRunnable, 500);
        }else{
            // This string is the value of BluetoothAdapter.ACTION_REQUEST_ENABLE. The user's
            // answer returns to onActivityResult with code 200. On Android 12 and later without
            // BLUETOOTH_CONNECT, nothing is requested.
            Intent ei = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(ei, 200);
        }
    }

    /**
     * Does nothing without a mesh. With no connected device, it takes the service out of idle mode
     * and logs in with startMode. With a device already connected, it only restarts notify
     * refresh, using 5 retries and a 2000 timeout.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if (Mesh.getInstance() == null) {
                return;
            }
            if (telinkApp.getConnectDevice() == null) {
                TelinkLightService.getInstance().idleMode(false);
                connectMesh(startMode);
            } else {
                CommandBuilder commandBuilder = CommandFactory.createCommandBuilder();
                commandBuilder.setRetryCount(5);
                commandBuilder.setTimeout(2000);
                TelinkLightService.getInstance().autoRefreshNotify(true, commandBuilder);
            }
        }
    };

    /**
     * Hides every existing fragment, then adds the chosen one on first use or shows it otherwise.
     * The tag is the position as a string, and onBackPressed looks fragments up by tags "0" and
     * "3". Positions outside 0–4 leave every fragment hidden.
     */
    private void showTab(int position) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideFragments(fragmentTransaction);
        switch (position) {
            case 0:
                if (devicesFragment == null) {
                    devicesFragment = (DeviceListFragment) FragmentFactory.createFragment(0);
                    fragmentTransaction.add(R.id.content, devicesFragment, "0");
                } else {
                    fragmentTransaction.show(devicesFragment);
                }
                break;
            case 1:
                if (groupsFragment == null) {
                    groupsFragment = (GroupListFragment) FragmentFactory.createFragment(1);
                    fragmentTransaction.add(R.id.content, groupsFragment, "1");
                } else {
                    fragmentTransaction.show(groupsFragment);
                }
                break;
            case 2:
                if (switchesFragment == null) {
                    switchesFragment = (SwitchListFragment) FragmentFactory.createFragment(2);
                    fragmentTransaction.add(R.id.content, switchesFragment, "2");
                } else {
                    fragmentTransaction.show(switchesFragment);
                }
                break;
            case 3:
                if (scenesFragment == null) {
                    scenesFragment = (SceneListFragment) FragmentFactory.createFragment(3);
                    fragmentTransaction.add(R.id.content, scenesFragment, "3");
                } else {
                    fragmentTransaction.show(scenesFragment);
                }
                break;
            case 4:
                if (systemFragment == null) {
                    systemFragment = (SystemFragment) FragmentFactory.createFragment(4);
                    fragmentTransaction.add(R.id.content, systemFragment, "4");
                } else {
                    fragmentTransaction.show(systemFragment);
                }
                break;
            default:
                break;
        }
        // onRestart shows the devices tab after a zone change while the fragments are still
        // stopped; the transaction then runs in onStart.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The devices fragment gets resetPendingState(null, null, -1) each time any tab is shown,
     * before it is hidden.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (devicesFragment != null) {
            devicesFragment.resetPendingState(null, null, -1);
            fragmentTransaction.hide(devicesFragment);
        }
        if (groupsFragment != null) {
            fragmentTransaction.hide(groupsFragment);
        }
        if (switchesFragment != null) {
            fragmentTransaction.hide(switchesFragment);
        }
        if (scenesFragment != null) {
            fragmentTransaction.hide(scenesFragment);
        }
        if (systemFragment != null) {
            fragmentTransaction.hide(systemFragment);
        }
    }

    /**
     * Each key registered here must match a case in onRequestFinished. disconnectService removes
     * all of them together.
     */
    private void registerEventListeners() {
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED", this);
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
    }

    /**
     * With no service instance nothing happens. In service mode 8, autoConnect is skipped but
     * notify refresh is still switched on. The login uses the mesh name and password with
     * notifications on, MAC check off, and a 5-second timeout.
     */
    private void connectMesh(int mode) {
        if (TelinkLightService.getInstance() != null) {
            if (TelinkLightService.getInstance().getMode() != 8) {
                if (Mesh.getInstance() == null) return;
                Mesh mesh = Mesh.getInstance();
                LoginParams params = CommandFactory.createLoginParams();
                params.setMeshName(mesh.name);
                params.setPassword(mesh.password);
                params.setNotifyEnabled(true);
                params.setMacCheckEnabled(false);
                params.setTimeoutSeconds(5);
                TelinkLightService.getInstance().autoConnect(params, mode);
            }
            CommandBuilder commandBuilder = CommandFactory.createCommandBuilder();
            commandBuilder.setRetryCount(5);
            commandBuilder.setTimeout(2000);
            TelinkLightService.getInstance().autoRefreshNotify(true, commandBuilder);
        }
    }


    /**
     * Logs in only when the stored user, password and domain are all non-blank. The client reports
     * back by posting messages to handler, which cases 101, 102, 202 and -1 to -3 handle.
     */
    private void initTcLogin() {
        loginUser = LightPrefs.getTcUserName();
        loginPassword = LightPrefs.getTcPsw();
        loginServer = LightPrefs.getTcDomain();
        if (!StringBytesUtils.isBlank(loginUser) && !StringBytesUtils.isBlank(loginPassword)
                && !StringBytesUtils.isBlank(loginServer)) {
            loginClient = new ContractorClient(handler);
            loginClient.login(loginUser, loginPassword, loginServer);
        }
    }

    /**
     * 登录
     *
     * @param connectData 登录数据
     */
    @SuppressLint("CheckResult")
    private void loginTc(String connectData) {
        MainActivity activity = this;
        // Both lambda arguments are the same JSON string. The pin check runs on an io thread, and
        // the fragment refresh runs on the main thread with its result.
        Observable.just(connectData)
                .subscribeOn(Schedulers.io())
                .map(contractorData -> activity.checkContractorPin(connectData, contractorData))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> activity.refreshTabFragments(result));
    }

    /**
     * The first press sets exitPending, shows a toast, and schedules a reset after 2000 ms. A
     * second press inside that window exits through ActivityStack.
     */
    private void handleBackExit() {
        if (exitPending) {
            ActivityStack.getInstance().exitApp(this);
            return;
        }
        exitPending = true;
        showToastMessage(UiUtils.getString2(this, R.string.press_to_exit));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    /**
     * Each key is cast to the request subtype its handler expects. Keys not listed are ignored.
     */
    @Override
    public void onRequestFinished(Request<String> request) {
        switch (request.getKey()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                onScanResult((DeviceInfoRequestB) request);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                onBluetoothError((IntegerRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onStatusChanged((DeviceInfoRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onOnlineStatus((OnlineStatusRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
                onServiceDisconnected((BinderRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                onOffline((IntegerRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                onServiceConnected((BinderRequest) request);
                break;
        }
    }

    /**
     * The connectivity flag is passed straight to the system fragment, and only while that
     * fragment is visible.
     */
    private NetWorkReceiver.NetworkChangeListener networkChangeListener = new NetWorkReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connected) {
            if (systemFragment != null && systemFragment.isVisible())
                systemFragment.setNetworkErrorVisible(connected);
        }
    };

    /**
     * apply current tab colors
     */
    public void applyTabColors() {
        ColorStateList colorStateList;
        // Two package names pair the normal tab-bar color with the highlight color. A third pairs
        // the content background color with the highlight color. Every other package pairs the
        // normal tab-bar color with the main color.
        if (getApplicationInfo().packageName.equals("com.affinity.topband.Fidelux.Litetronics.light3") || getApplicationInfo().packageName.equals("com.SLGSync.bluetooth.light")) {
            colorStateList = UiUtils.createColorStateList(
                    UiUtils.getTintedColor(this, R.attr.custom_attr_app_tabbar_normal_color),
                    UiUtils.getTintedColor(this, R.attr.custom_attr_app_highlight_color));
        } else if (getApplicationInfo().packageName.equals("com.melrotia.ledVance.bluetooth.light3")) {
            colorStateList = UiUtils.createColorStateList(
                    UiUtils.getTintedColor(this, R.attr.custom_attr_app_content_bg_color),
                    UiUtils.getTintedColor(this, R.attr.custom_attr_app_highlight_color));
        } else {
            colorStateList = UiUtils.createColorStateList(
                    UiUtils.getTintedColor(this, R.attr.custom_attr_app_tabbar_normal_color),
                    UiUtils.getTintedColor(this, R.attr.custom_attr_app_main_color));
        }

        // Every child of tabGroup must be a RadioButton, or the cast fails.
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) tabGroup.getChildAt(i);
            UiUtils.setButtonIconTint(this, radioButton, colorStateList);
        }
        tabGroup.invalidate();
    }

    /**
     * Order matters. The refresh (100 ms), sync (100 ms) and reconnect (500 ms) messages run only
     * after this method returns, by which time showTab has already created the devices fragment
     * they use. Receivers registered here are unregistered in onDestroy.
     */
    @Override
    public void loadData() {
        super.loadData();
        telinkApp = TelinkLightApplication.getInstance();
        telinkApp.doInit2();

        handler.sendEmptyMessageDelayed(2, 100);
        telinkApp.startLightService(TelinkLightService.class);
        startMode = 0;
        handler.sendEmptyMessageDelayed(7, 500);
        handler.sendEmptyMessageDelayed(1, 100);
        LogHelper.logInfo(
                android.os.Build.MANUFACTURER + ":" +
                android.os.Build.MODEL + ":" +
                android.os.Build.TYPE + ":" +
                android.os.Build.VERSION.SDK_INT + ":" +
                android.os.Build.VERSION.RELEASE + ":" +
                android.os.Build.VERSION.CODENAME + ":" +
                android.os.Build.ID);

        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter filter_bluestate = new IntentFilter();
        filter_bluestate.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter_bluestate);

        networkReceiver = new NetWorkReceiver(networkChangeListener);
        IntentFilter filter_network = new IntentFilter();
        filter_network.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter_network);

        showTab(currentTab);

        TelinkLightApplication.getInstance().startLightService(TelinkLightService.class);
        initTcLogin();
    }

    /**
     * Moves the scenes tab to position 3.
     */
    public void showScenesTab() {
        // Moves an existing scenes button to index 3. If there is no button with that id, nothing
        // changes.
        RadioButton scenesTab = tabGroup.findViewById(R.id.tab_scenes);
        if (scenesTab != null) {
            tabGroup.removeView(scenesTab);
            tabGroup.addView(scenesTab, 3);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        tabGroup.setOnCheckedChangeListener(tabCheckListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        tabGroup = findViewById(R.id.tabs);
        // tabGroup has to be assigned before applyTabColors, which iterates over its children.
        applyTabColors();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * An unrecognised id leaves currentTab unchanged, but showTab still runs and re-shows the
     * current tab.
     */
    private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.tab_devices){
                currentTab = 0;
            } else if (checkedId == R.id.tab_groups) {
                currentTab = 1;
            } else if (checkedId == R.id.tab_switches) {
                currentTab = 2;
            } else if (checkedId == R.id.tab_scenes) {
                currentTab = 3;
            } else if (checkedId == R.id.tab_system) {
                currentTab = 4;
            }
            showTab(currentTab);
        }
    };

    /**
     * After this, no service events reach the activity until registerEventListeners runs again
     * through checkBluetoothAndScan.
     */
    public void disconnectService() {
        telinkApp.removeEventListener(this);
        LightService mService = TelinkLightService.getInstance();
        if (mService != null) {
            mService.idleMode(false);
        }
    }

    /**
     * onActivityResult runs before onResume. Setting activityResumed here stops onResume from
     * posting a second reconnect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logInfo("onActivityResult", requestCode, resultCode);
        activityResumed = true;
        if (requestCode == 200){
            if (resultCode == RESULT_OK){
                // Bluetooth was switched on (code 200). Below Android 12 with location off, the
                // location dialog is shown first; otherwise reconnect in mode 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        && !ApkInstaller.isLocationEnabled(getApplicationContext())) {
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
                } else {
                    startMode = 0;
                    handler.sendEmptyMessageDelayed(7, 500);
                }
            }else
                showToast(UiUtils.getAppString(R.string.dis_enable_ble_tip));
        }else if (requestCode == 201) {
            // The settings screen's result code is not used. Location state is read directly, and
            // reconnection happens only if it is now on.
            if (ApkInstaller.isLocationEnabled(getApplicationContext())) {
                startMode = 0;
                handler.sendEmptyMessageDelayed(7, 500);
            } else
                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
        }
    }

    /**
     * lost=true shows a toast. It marks every light offline only when lights exist and a device is
     * connected. In both cases the connected device is cleared, event listeners are removed, and
     * the list refreshed.
     */
    public void onConnectionLost(boolean lost) {
        if (lost) {
            showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
        }
        if (Lights.getLights().size() > 0) {
            if (lost && TelinkLightApplication.getInstance().getConnectDevice() != null) {
                for (Light light : Lights.getLights()) {
                    light.setConnected(false);
                    light.setStatus(LightStatus.OFFLINE);
                }
            }
        }
        telinkApp.setConnectDevice(null);
        disconnectService();
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onBackPressed() {
        // Fragments are found by their showTab tags, visible or not. The devices fragment, then
        // the scenes fragment, can consume the press by returning true; otherwise the double-press
        // exit applies.
        DeviceListFragment groupsFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag("0");
        SceneListFragment groupsFragment2 = (SceneListFragment) getSupportFragmentManager().findFragmentByTag("3");
        if (groupsFragment != null && groupsFragment.onBackPressed()) {
            //The display layer handles the return event itself
        } else if (groupsFragment2 != null && groupsFragment2.onBackPressed()) {
            //The display layer handles the return event itself
        } else {
            handleBackExit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handler queue is emptied first, so no queued reconnect or refresh runs during or
        // after teardown. Then the offline timer stops, notify refresh is switched off and the
        // service destroyed. doDestroy2 pairs with doInit2 in loadData.
        handler.removeCallbacksAndMessages(null);
        OfflineCheckTimer.getInstance().cancelTimer4();
        LightService mLightService = TelinkLightService.getInstance();
        if (mLightService != null) {
            mLightService.autoRefreshNotify(false, null);
            mLightService.onDestroy();
        }
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(networkReceiver);

        telinkApp.doDestroy2();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting loginPending and wasLoggedIn makes the connection toasts start fresh after the
        // user returns.
        activityResumed = false;
        loginPending = true;
        wasLoggedIn = false;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityResumed = true;
        // debugMode is consumed once: the scenes tab is moved, and checking child 0 fires
        // tabCheckListener, which shows that tab's fragment. Reconnection then uses mode 1.
        if (TelinkLightApplication.debugMode) {
            showScenesTab();
            ((RadioButton)tabGroup.getChildAt(0)).setChecked(true);
            TelinkLightApplication.debugMode = false;
        }
        startMode = 1;
        handler.sendEmptyMessageDelayed(7, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when onRestart or onActivityResult already set activityResumed, and on first
        // launch, where loadData posts the reconnect. Otherwise the reconnect uses the current
        // startMode.
        if (activityResumed)
            return;
        if (TelinkLightApplication.debugMode){
            showScenesTab();
            ((RadioButton)tabGroup.getChildAt(0)).setChecked(true);
            TelinkLightApplication.debugMode = false;
        }
        handler.sendEmptyMessageDelayed(7, 500);
    }

    public void disconnectMesh() {
        // Drops every pending handler message and Runnable, including connectRunnable, refreshes
        // and message 27. Only notify refresh is stopped; the service stays alive.
        handler.removeCallbacksAndMessages(null);
        LightService mLightService = TelinkLightService.getInstance();
        if (mLightService != null) {
            mLightService.autoRefreshNotify(false, null);
        }
    }

    private void onServiceConnected(BinderRequest event) {
        showToastMessage(UiUtils.getString2(this, R.string.begin_scanning));
    }

    private void onServiceDisconnected(BinderRequest event) {
        // Clearing the device makes the next connectRunnable run call connectMesh again.
        telinkApp.setConnectDevice(null);
    }
}
