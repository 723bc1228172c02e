/*
 * Screen that lists the outside devices from the shared light list in a two-column grid, and lets
 * the user open per-device settings, delete selected devices and start a nearby scan. It registers
 * with the application for six light-service event keys, and onRequestFinished routes each event
 * to a handler. Those handlers update the shared Light objects and then schedule a list rebuild
 * through DeviceHandler; removeMessages plus a short delay folds a burst of events into one
 * refresh. A select/delete toggle drives editMode, and the adapter is told of each change.
 * Deletion runs through confirmDelete, DeleteClickListener, a sync and then deleteLights, which
 * drops timers and lights and sends one command per address.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.LightService;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.scan.NearbyLampActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.model.DeviceInfo;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.adapter.ExternalDeviceAdapter;
import app.ble.decode.DeviceStatusDecoder;
import command.CommandBuilder;
import command.CommandFactory;
import command.LoginParams;
import rx.SimpleObserver;
import status.LightStatus;
import app.util.ApkInstaller;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.SetTimeUtil;
import app.util.TimerUtils;
import app.util.UiUtils;

import bluetooth.BluetoothScanner;

import dispatch.BinderRequest;
import dispatch.DeviceInfoRequest;
import dispatch.IntegerRequest;
import dispatch.Listener;
import dispatch.OnlineStatusRequest;
import dispatch.Request;

/**
 * Listener<String> is how the application delivers events. loadData and startScan register it, and
 * onStop removes it, so events reach this screen only between those calls.
 */
public class ExternalDeviceActivity extends BaseActivity implements Listener<String> {
    private ExternalDeviceAdapter deviceAdapter;
    private RecyclerView deviceListView;
    /**
     * Holds only the outside devices, rebuilt from the shared Lights list by refreshDeviceList.
     * The adapter is given this same list, so the positions it reports index into it.
     */
    private final List<Light> lights = new ArrayList();
    /**
     * True while the header shows delete and a click toggles an item's checked flag. Each change
     * is pushed to the adapter with setEditMode, always behind a non-empty check, because the
     * adapter is only created by a non-empty refresh.
     */
    private boolean editMode;
    private LinearLayout noDeviceView;
    private Button scanButton;
    private Button scanBottomButton;
    /**
     * Holds the activity weakly. Codes 100000 and 2 rebuild the list, 6 turns Bluetooth back on,
     * and 26 runs startScan.
     */
    private final DeviceHandler handler = new DeviceHandler(this);

    /**
     * Runs once the light service reports it is bound. After the toast, autoConnect logs into the
     * mesh and turns on status notification.
     */
    private void onServiceConnected(BinderRequest request) {
        this.showToastMessage(UiUtils.getString2(this, R.string.begin_scanning));
        this.autoConnect();
    }

    private void onServiceDisconnected(BinderRequest request) {
        this.showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
    }

    /**
     * Status 0 only shows a toast. Status 3 sets every light offline and then restores only the
     * event's device. Status 4 marks all lights offline and clears the connected device. Status 1,
     * status 2 and any other value do nothing.
     */
    private void onDeviceStatusChanged(DeviceInfoRequest request) {
        DeviceInfo deviceInfo = request.getExtra();
        // This is null when the address is not in the shared list; status 3 then still resets
        // every light but restores none.
        Light device = Lights.getByMeshAddress(deviceInfo.meshAddress);
        LogHelper.logInfo("设备状态改变", deviceInfo);
        switch (deviceInfo.status) {
            case 0:
                this.showToastMessage(UiUtils.getString2(this, R.string.connecting));
                break;
            case 1:
            case 2:
            default:
                break;
            case 3:
                // Every light is set offline and disconnected first, so that only the device named
                // by this event ends up connected.
                for (int i = 0; i < Lights.getLights().size(); ++i) {
                    Light light2 = (Light) Lights.getLights().get(i);
                    light2.setStatus(LightStatus.OFFLINE);
                    light2.setConnected(false);
                }

                this.showToastMessage(UiUtils.getString2(this, R.string.login_succeed));
                if (device != null) {
                    // Only the connected device goes from OFFLINE to OFF and is marked connected,
                    // so it shows as reachable until a status report gives its real state.
                    if (device.getMeshAddress() == TelinkLightApplication.getInstance().getConnectDevice().meshAddress) {
                        if (device.getStatus() == LightStatus.OFFLINE) {
                            device.setStatus(LightStatus.OFF);
                        }

                        device.setConnected(true);
                    } else {
                        device.setConnected(false);
                    }

                    // A colour of 1, a saturation of -1 and a hue of -1 are replaced with the
                    // theme colour, 100 and 55. updateOnlineStatus applies the same defaults.
                    if (device.getColor() == 1) {
                        device.setColor(this.getResources().getColor(R.color.theme_color));
                    }

                    if (device.getSaturation() == -1) {
                        device.setSaturation(100);
                    }

                    if (device.getHue() == -1) {
                        device.setHue(55);
                    }
                }

                // Removing any pending 100000 before posting a new one leaves a single refresh,
                // 300 ms after the last event, however many events arrive in a burst.
                this.handler.removeMessages(100000);
                Message msg2 = this.handler.obtainMessage();
                msg2.what = 100000;
                this.handler.sendMessageDelayed(msg2, 300L);
                TimerUtils.syncTime();
                break;
            case 4:
                this.showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
                Iterator lightIterator = Lights.getLights().iterator();

                while (lightIterator.hasNext()) {
                    Light light = (Light) lightIterator.next();
                    light.setStatus(LightStatus.OFFLINE);
                    light.setConnected(false);
                }

                // With no connected device, the select, delete and settings paths show the
                // login-failed dialog until the next login.
                TelinkLightApplication.getInstance().setConnectDevice(null);
                this.handler.removeMessages(100000);
                Message msg = this.handler.obtainMessage();
                msg.what = 100000;
                this.handler.sendMessageDelayed(msg, 300L);
        }

    }

    /**
     * Marks every shared light offline and disconnected but schedules no refresh, so the list
     * shows the change only at its next rebuild.
     */
    private void onDeviceOfflineEvent(IntegerRequest request) {
        Iterator lightIterator = Lights.getLights().iterator();

        while (lightIterator.hasNext()) {
            Light device = (Light) lightIterator.next();
            device.setStatus(LightStatus.OFFLINE);
            device.setConnected(false);
        }

    }

    /**
     * Turns the adapter off, then shows the Bluetooth error dialog. Its I_know listener posts
     * message 6, and DeviceHandler turns the adapter back on 500 ms later. When no adapter is
     * returned, only the dialog is shown.
     */
    private void onBluetoothErrorEvent(IntegerRequest request) {
        BluetoothScanner scanner = BluetoothScanner.getInstance();
        BluetoothAdapter adapter = scanner.getAdapter(this);
        if (adapter != null) {
            // From API 31, a result other than 0 means BLUETOOTH_CONNECT is not granted. The
            // method then returns before the dialog, so the adapter is left alone and the user
            // sees nothing.
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }

            adapter.disable();
        }

        // The cancel text and cancel listener are passed as null. The last listener is the one
        // attached to the I_know button.
        this.showOptionDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.bluetooth_error), (String) null, UiUtils.getString2(this, R.string.I_know), (View.OnClickListener) null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalDeviceActivity.this.handler.sendEmptyMessageDelayed(6, 500L);
            }
        });
    }

    /**
     * Dispatches on the event key and casts the request to the subtype that key carries. A key
     * that arrived with a different request type would throw ClassCastException. Keys without a
     * case are ignored.
     */
    @Override
    public void onRequestFinished(Request<String> request) {
        switch (request.getKey()) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onDeviceStatusChanged((DeviceInfoRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                this.updateOnlineStatus((OnlineStatusRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
                this.onServiceDisconnected((BinderRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                this.onDeviceOfflineEvent((IntegerRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                this.onServiceConnected((BinderRequest) request);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                this.onBluetoothErrorEvent((IntegerRequest) request);
        }

    }

    /**
     * Removing refreshRunnable first stops repeated calls from stacking up posts. With Bluetooth
     * off, it only asks the user to enable it, using request code 200, and scans nothing in this
     * call.
     */
    private void startScan() {
        this.handler.removeCallbacks(this.refreshRunnable);
        if (BluetoothScanner.getInstance().isEnabled()) {
            // Below API 31 a disabled location service stops here. Confirm opens location settings
            // with request code 201 and cancel only shows a toast, so no scan starts from this
            // call.
            if (Build.VERSION.SDK_INT < 31 && !ApkInstaller.isLocationEnabled(this.getApplicationContext())) {
                this.showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.enable_gps_tip), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExternalDeviceActivity.this.showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent enableGpsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        ExternalDeviceActivity.this.startActivityForResult(enableGpsIntent, 201);
                    }
                });
            } else {
                // Starts the service and registers again the listeners that onStop removed. 500 ms
                // later refreshRunnable either connects or turns on notification.
                TelinkLightApplication.getInstance().startLightService(TelinkLightService.class);
                this.registerEventListeners();
                this.handler.postDelayed(this.refreshRunnable, 500L);
            }
        } else {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            // From API 31, without BLUETOOTH_CONNECT the request to enable Bluetooth is skipped
            // silently.
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                return;
            }

            this.startActivityForResult(enableBtIntent, 200);
        }

    }

    /**
     * Each key added here needs a matching case in onRequestFinished; without one, its events
     * reach this screen and are dropped.
     */
    private void registerEventListeners() {
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
    }

    /**
     * The toast and the offline marking happen only when lights exist and the flag is set.
     * Clearing the connected device, and turning off auto-refresh notification when the service
     * exists, happen on every call.
     */
    public void disconnectLights(boolean showLostConnect) {
        if (Lights.getLights().size() > 0 && showLostConnect) {
            this.showToastMessage(UiUtils.getString2(this, R.string.lost_connect));
            Iterator lightIterator = Lights.getLights().iterator();

            while (lightIterator.hasNext()) {
                Light light = (Light) lightIterator.next();
                light.setConnected(false);
                light.setStatus(LightStatus.OFFLINE);
            }
        }

        TelinkLightApplication.getInstance().setConnectDevice(null);
        LightService lightService = TelinkLightService.getInstance();
        if (lightService != null) {
            lightService.autoRefreshNotify(false, (CommandBuilder) null);
        }

    }

    /**
     * Builds the list once from the shared lights and then subscribes to light-service events;
     * onStop undoes the subscription.
     */
    @Override
    public void loadData() {
        super.loadData();
        this.refreshDeviceList();
        this.registerEventListeners();
    }

    /**
     * 8 is View.GONE, so the add button is hidden. The confirm text starts as select and becomes
     * the delete action in edit mode.
     */
    @Override
    public void initViews() {
        this.titleTextView.setText(UiUtils.getString2(this, R.string.external_device));
        this.addButton.setVisibility(8);
        this.confirmTextView.setText(UiUtils.getString2(this, R.string.select));
        this.scanButton = (Button) this.findViewById(R.id.btn_scan);
        this.scanBottomButton = (Button) this.findViewById(R.id.btn_scan_bottom);
        this.deviceListView = (RecyclerView) this.findViewById(R.id.external_device_list);
        this.noDeviceView = (LinearLayout) this.findViewById(R.id.no_device_view);
    }

    /**
     * Both scan buttons are routed to this activity's onClick. The confirm text either enters edit
     * mode or, when already in it, starts deleting the checked devices.
     */
    @Override
    public void initListeners() {
        super.initListeners();
        this.scanButton.setOnClickListener(this);
        this.scanBottomButton.setOnClickListener(this);
        this.confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    ExternalDeviceActivity.this.showInfoDialog(UiUtils.getString2(ExternalDeviceActivity.this, R.string.prompt), UiUtils.getString2(ExternalDeviceActivity.this, R.string.login_failed), UiUtils.getString2(ExternalDeviceActivity.this, R.string.I_know));
                } else {
                    int i;
                    // In edit mode it collects the mesh addresses of the checked lights. With none
                    // checked, or no adapter, it leaves edit mode without asking. With some
                    // checked it opens the confirmation dialog, and edit mode stays on until the
                    // user answers.
                    if (ExternalDeviceActivity.this.editMode) {
                        List<Integer> meshAddresses = new ArrayList();

                        for (i = 0; i < ExternalDeviceActivity.this.lights.size(); ++i) {
                            if (((Light) ExternalDeviceActivity.this.lights.get(i)).isChecked()) {
                                meshAddresses.add(((Light) ExternalDeviceActivity.this.lights.get(i)).getMeshAddress());
                            }
                        }

                        if (ExternalDeviceActivity.this.deviceAdapter == null || meshAddresses.size() == 0) {
                            ExternalDeviceActivity.this.editMode = false;
                            ExternalDeviceActivity.this.resetSelection();
                        } else {
                            ExternalDeviceActivity.this.confirmDelete(meshAddresses);
                        }
                    } else {
                        // Entering edit mode hides back, relabels confirm as delete and shows
                        // cancel (0 is View.VISIBLE). The cancel listener installed here leaves
                        // edit mode and clears every selection.
                        ExternalDeviceActivity.this.backButton.setVisibility(8);
                        ExternalDeviceActivity.this.confirmTextView.setText(UiUtils.getString2(ExternalDeviceActivity.this, R.string.delete));
                        ExternalDeviceActivity.this.cancelTextView.setVisibility(0);
                        ExternalDeviceActivity.this.cancelTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ExternalDeviceActivity.this.editMode = false;
                                ExternalDeviceActivity.this.resetSelection();
                                if (ExternalDeviceActivity.this.lights.size() > 0) {
                                    ExternalDeviceActivity.this.deviceAdapter.setEditMode(ExternalDeviceActivity.this.editMode);
                                }

                            }
                        });
                        ExternalDeviceActivity.this.editMode = true;
                    }

                    // Runs after either branch so that the adapter shows the new editMode. The
                    // size check skips the adapter, which only exists after a non-empty refresh.
                    if (ExternalDeviceActivity.this.lights.size() > 0) {
                        ExternalDeviceActivity.this.deviceAdapter.setEditMode(ExternalDeviceActivity.this.editMode);
                    }

                }
            }
        });
    }

    /**
     * Long-click handler that returns true on every path, so the long click is always consumed. It
     * needs high permission and a connected device. An offline light gets a toast. An online light
     * opens the settings screen for the first kind it matches, checked in the order UL924,
     * BleWifi, USB; a light of none of these kinds does nothing.
     */
    private boolean openDeviceSettings(int position, View view) {
        if (!Pins.getInstance().isHighPermission()) {
            this.showPermissionDeniedDialog();
            return true;
        } else if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            this.showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            return true;
        } else {
            if (this.lights.get(position).getStatus() != LightStatus.OFFLINE) {
                if (((Light) this.lights.get(position)).isUL924()) {
                    UL924SetActivity.start(this, ((Light) this.lights.get(position)).getLgtID());
                } else if (((Light) this.lights.get(position)).isBleWifi()) {
                    String deviceId = ((Light) this.lights.get(position)).getDEVICE_ID();
                    // An existing DEVICE_ID is reused. A null or empty one is replaced by a new
                    // 20-character id from startBleWifiSetup.
                    if (deviceId != null && !deviceId.equals("")) {
                        BleWifiSetActivity.start(this, ((Light) this.lights.get(position)).getLgtID(), deviceId);
                    } else {
                        this.startBleWifiSetup(position);
                    }
                } else if (((Light) this.lights.get(position)).isUsb()) {
                    NLCListSetActivity.start(this, ((Light) this.lights.get(position)).getLgtID());
                }
            } else {
                this.showToastMessage(UiUtils.getString2(this, R.string.lamp_offline_dimming));
            }

            return true;
        }
    }

    /**
     * Builds a device id from a random UUID: removing the four hyphens leaves 32 hex characters,
     * and the first 20 are kept. For example, 123e4567-e89b-12d3-a456-426614174000 gives
     * 123e4567e89b12d3a456.
     */
    public void startBleWifiSetup(int position) {
        String lampID = UUID.randomUUID().toString();
        String lampIDStr = lampID.replaceAll("-", "");
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            buffer.append(lampIDStr.charAt(i));
        }
        String temp = buffer.toString();
        BleWifiSetActivity.start(this, lights.get(position).getLgtID(), temp);
    }
    /**
     * The dialog title is formatted with the number of selected devices. Cancel leaves edit mode
     * and clears every selection; delete hands the addresses to DeleteClickListener.
     */
    private void confirmDelete(List<Integer> meshAddresses) {
        this.showOptionDialog(String.format(UiUtils.getString2(this, R.string.delete_485_title), meshAddresses.size()), UiUtils.getString2(this, R.string.delete_485_tip), UiUtils.getString2(this, R.string.cancel), UiUtils.getString2(this, R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalDeviceActivity.this.editMode = false;
                ExternalDeviceActivity.this.resetSelection();
                if (ExternalDeviceActivity.this.lights.size() > 0) {
                    ExternalDeviceActivity.this.deviceAdapter.setEditMode(ExternalDeviceActivity.this.editMode);
                }

            }
        }, new DeleteClickListener(this, meshAddresses));
    }

    /**
     * Called by DeleteCallback after the sync. For each address it removes the shared Light, and
     * for a USB light it first removes every timer tied to it. It then sends one command per
     * address, and when that sequence completes or fails it leaves edit mode and rebuilds the
     * list.
     */
    final void deleteLights(List<Integer> meshAddresses) {
        for (int i = 0; i < meshAddresses.size(); ++i) {

            Light nlcLight = Lights.getByMeshAddress((Integer) meshAddresses.get(i));
            if (nlcLight != null) {
                if (nlcLight.isUsb()) {
                    List<Timer> all_timers_nlc = Timers.getTimers();
                    String nlcID = nlcLight.getLgtID();

                    // A timer matches when it is flagged as an NLC dongle device and its device
                    // id, as a string, equals the light's id. Each match is passed to
                    // TimerUtils.sendTimer with 1 and then removed.
                    for (int j = 0; j < all_timers_nlc.size(); ++j) {
                        Timer nlctimer = (Timer) all_timers_nlc.get(j);
                        String timerID = String.valueOf(nlctimer.getTimerDevicesID());
                        if (nlctimer.isNLCDongleDevice() && timerID.equals(nlcID)) {
                            TimerUtils.sendTimer(1, nlctimer, nlctimer.getTimerDevicesID());
                            all_timers_nlc.remove(nlctimer);
                            Timers.getTimers().remove(nlctimer);
                            // Stepping j back after a removal makes the loop test the element that
                            // moved into slot j. With matches at 2 and 3, removing 2 moves the old
                            // 3 into 2, and that element is tested next instead of being skipped.
                            --j;
                        }
                    }

                    LogHelper.logInfo("ldk-deleteNLCList", "总定时器还剩" + Timers.getTimers().size() + "个");
                }

                // An address with no matching light is skipped here but still gets a command
                // below.
                Lights.getLights().remove(nlcLight);
            }
        }

        // Each emitted value is used as an index into meshAddresses, so the sequence must emit
        // only 0 to size-1. Each step sends command byte -29 with the one-byte payload 1 to that
        // address.
        RxTimers.retryWithDefaults(meshAddresses.size()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                int meshAddress = (Integer) meshAddresses.get(aLong.intValue());
                TelinkLightService.getInstance().sendCommand((byte) -29, meshAddress, new byte[]{1});
            }

            @Override
            public void onComplete() {
                // Completion and error run the same steps: leave edit mode, reset the header and
                // rebuild the list. The screen therefore ends the same way whether or not every
                // command went out.
                ExternalDeviceActivity.this.dismissLoadingDialog();
                ExternalDeviceActivity.this.editMode = false;
                ExternalDeviceActivity.this.resetSelection();
                ExternalDeviceActivity.this.refreshDeviceList();
                if (ExternalDeviceActivity.this.lights.size() > 0) {
                    ExternalDeviceActivity.this.deviceAdapter.setEditMode(ExternalDeviceActivity.this.editMode);
                }

            }

            @Override
            public void onError(Throwable throwable) {
                ExternalDeviceActivity.this.dismissLoadingDialog();
                ExternalDeviceActivity.this.editMode = false;
                ExternalDeviceActivity.this.resetSelection();
                ExternalDeviceActivity.this.refreshDeviceList();
                if (ExternalDeviceActivity.this.lights.size() > 0) {
                    ExternalDeviceActivity.this.deviceAdapter.setEditMode(ExternalDeviceActivity.this.editMode);
                }

            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Restores the non-edit header and unchecks every listed light. It sets neither editMode nor
     * the adapter, so every caller sets both itself.
     */
    private void resetSelection() {
        this.backButton.setVisibility(View.VISIBLE);
        this.confirmTextView.setText(UiUtils.getString2(this, R.string.select));
        this.cancelTextView.setVisibility(View.GONE);

        for (int i = 0; i < this.lights.size(); ++i) {
            ((Light) this.lights.get(i)).setChecked(false);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_externaldevice;
    }

    /**
     * Handles only the two scan buttons; a click on any other view that reaches here does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan:
            case R.id.btn_scan_bottom:
                this.openNearbyScan();
        }

    }

    /**
     * Rebuilds the list on return. 500 ms later message 26 runs startScan, which registers the
     * listeners again when Bluetooth is on and, below API 31, location is on.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        LogHelper.logInfo("ldk--onRestart","外部设备界面");

        this.refreshDeviceList();
        this.handler.sendEmptyMessageDelayed(26, 500L);
    }

    /**
     * Removes this activity from every event key. After onRestart, startScan registers it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    /**
     * Rebuilds lights from the shared list, keeping only outside devices. An empty result shows
     * the empty view and hides the list, the select text and the bottom scan button. Otherwise
     * those views are shown and a new adapter is created.
     */
    private void refreshDeviceList() {
        this.lights.clear();
        Iterator lightIterator = Lights.getLights().iterator();

        while (lightIterator.hasNext()) {
            Light device = (Light) lightIterator.next();
            if (device.isOutSideDevice()) {
                this.lights.add(device);
            }
        }

        if (this.lights.size() == 0) {
            this.noDeviceView.setVisibility(View.VISIBLE);
            this.confirmTextView.setVisibility(View.GONE);
            this.deviceListView.setVisibility(View.GONE);
            this.scanBottomButton.setVisibility(View.GONE);
        } else {
            this.confirmTextView.setVisibility(View.VISIBLE);
            this.deviceListView.setVisibility(View.VISIBLE);
            this.scanBottomButton.setVisibility(View.VISIBLE);
            this.noDeviceView.setVisibility(View.GONE);
            // A new adapter is made on every non-empty rebuild and replaces deviceAdapter, so
            // callers push edit mode to it again afterwards.
            this.setupAdapter();
        }

    }

    private void setupAdapter() {
        // Two columns per row.
        this.deviceListView.setLayoutManager(new GridLayoutManager(this, 2));
        this.deviceListView.setAdapter(this.deviceAdapter = new ExternalDeviceAdapter(this, this.lights, new ExternalDeviceAdapter.ItemListener() {
            @Override
            public void onClick2(int position) {
                // A click toggles the checked flag only in edit mode, but setEditMode is called on
                // every click either way.
                if (ExternalDeviceActivity.this.editMode) {
                    ((Light) ExternalDeviceActivity.this.lights.get(position)).setChecked(!((Light) ExternalDeviceActivity.this.lights.get(position)).isChecked());
                }
                ExternalDeviceActivity.this.deviceAdapter.setEditMode(ExternalDeviceActivity.this.editMode);
            }

            @Override
            public boolean onLongClick2(View view, int position) {
                return ExternalDeviceActivity.this.openDeviceSettings(position, view);
            }
        }));
    }

    /**
     * Needs high permission. It disconnects the main screen and the service, marks every light
     * offline through disconnectLights(true), and opens the nearby scan screen with activityFlag
     * set to this screen's name.
     */
    private void openNearbyScan() {
        if (!Pins.getInstance().isHighPermission()) {
            this.showPermissionDeniedDialog();
        } else {
            // The main screen stops listening while the scan screen has the radio; it registers
            // again when it comes back to the front.
            if (TelinkLightApplication.getInstance().getMainActivity() instanceof MainActivity) {
                ((MainActivity) TelinkLightApplication.getInstance().getMainActivity()).disconnectService();
            }
            TelinkLightService.getInstance().disconnect();
            Intent intent = new Intent(this, NearbyLampActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("activityFlag", "ExternalDeviceActivity");
            intent.putExtras(bundle);
            disconnectLights(true);
            this.startActivity(intent);
        }
    }

    /**
     * Does nothing without the service. When the service mode is not 8, it logs into the mesh with
     * the mesh name and password, notification on, MAC check off and a 5-second timeout, and it
     * returns early if there is no mesh. Unless it returned early, it then turns on auto-refresh
     * notification with 5 retries and a 2000 timeout.
     */
    private void autoConnect() {
        if (TelinkLightService.getInstance() != null) {
            if (TelinkLightService.getInstance().getMode() != 8) {
                if (Mesh.getInstance() == null) {
                    return;
                }

                Mesh mesh = Mesh.getInstance();

                LoginParams loginParams = CommandFactory.createLoginParams();
                loginParams.setMeshName(mesh.name);
                loginParams.setPassword(mesh.password);
                loginParams.setNotifyEnabled(true);
                loginParams.setMacCheckEnabled(false);
                loginParams.setTimeoutSeconds(5);
                TelinkLightService.getInstance().autoConnect(loginParams, 0);
            }

            CommandBuilder commandBuilder = CommandFactory.createCommandBuilder();
            commandBuilder.setRetryCount(5);
            commandBuilder.setTimeout(2000);
            TelinkLightService.getInstance().autoRefreshNotify(true, commandBuilder);
        }
    }

    /**
     * Processes a batch of status entries. Types 1 and 2 only update the switch selection or a
     * light's version. Types 0 and 4 break out of the switch into the light update below. Any
     * other type is skipped by continue.
     */
    private void updateOnlineStatus(OnlineStatusRequest request) {
        List<DeviceStatusDecoder.DeviceInfo2> infoList = (List) request.getExtra();
        if (infoList != null && infoList.size() > 0) {
            // Not reset per entry: once a status changed, every later entry schedules a refresh as well
            boolean needRefresh = false;
            Iterator infoIterator = infoList.iterator();

            while (infoIterator.hasNext()) {
                DeviceStatusDecoder.DeviceInfo2 info = (DeviceStatusDecoder.DeviceInfo2) infoIterator.next();
                switch (info.infoType) {
                    case 0:
                    case 4:
                        break;
                    case 1:
                        // Selection moves to the switch with this entry's mesh address when no
                        // switch is selected or a different one is. When the selected switch
                        // already matches, nothing changes.
                        Switche usbSwitch = Switches.getSelectedSwitche();
                        if (usbSwitch == null) {
                            Iterator switchIterator = Switches.getSwitches().iterator();

                            while (switchIterator.hasNext()) {
                                Switche switche = (Switche) switchIterator.next();
                                switche.setSelected(switche.getMeshAddress() == info.meshAddress);
                            }
                        } else if (usbSwitch.getMeshAddress() != info.meshAddress) {
                            Iterator switchIterator = Switches.getSwitches().iterator();

                            while (switchIterator.hasNext()) {
                                Switche switche = (Switche) switchIterator.next();
                                switche.setSelected(switche.getMeshAddress() == info.meshAddress);
                            }
                        }
                        // continue inside this switch moves on to the next entry and skips the
                        // light update, which only break reaches.
                        continue;
                    case 2:
                        Light nlcDSwitch = Lights.getByMeshAddress(info.meshAddress);
                        // The version is stored only when the light exists and the reported
                        // version is not empty.
                        if (nlcDSwitch != null && !UiUtils.isEmpty(info.version)) {
                            nlcDSwitch.setVersion(info.version);
                        }
                        continue;
                    default:
                        continue;
                }

                Light light2 = Lights.getByMeshAddress(info.meshAddress);
                // An unknown device is added to the shared list only when it is online and its
                // type is not 7, 9, 160, 162, 163 or 165. It gets its mesh address as id, a name
                // generated from that address and the unknown flag.
                if (light2 == null && info.connectStatus != LightStatus.OFFLINE && !("" + info.type).equals("7") && !("" + info.type).equals("9") && !("" + info.type).equals("160") && !("" + info.type).equals("162") && !("" + info.type).equals("163") && !("" + info.type).equals("165")) {
                    light2 = new Light();
                    light2.setLgtID(String.valueOf(info.meshAddress));
                    light2.setMeshAddress(info.meshAddress);
                    light2.setType(info.type + "");
                    light2.setLgtName(Light.getNewLampName(light2.getMeshAddress()));
                    light2.setUnKnownLamp(true);
                    Lights.getLights().add(light2);
                }

                if (light2 == null) {
                    continue;
                }

                // Going from OFFLINE to online calls SetTimeUtil.touch. This test reads the old
                // status, so it has to run before setStatus below.
                if (((Light) light2).getStatus() == LightStatus.OFFLINE && info.connectStatus != LightStatus.OFFLINE) {
                    SetTimeUtil.getInstance().touch();
                }

                // Also compared before setStatus, so a change is measured against the previous
                // status.
                if (((Light) light2).getStatus() != info.connectStatus) {
                    needRefresh = true;
                }

                ((Light) light2).setBrightness(info.brightness);
                ((Light) light2).setStatus(info.connectStatus);
                // Maps the reported type to an index from 0 to 32. Unlisted types get -1, so only
                // their brightness and status are updated.
                int typeIndex;
                switch ((info.type + "")) {
                    case "1":
                        typeIndex = 0;
                        break;
                    case "2":
                        typeIndex = 1;
                        break;
                    case "3":
                        typeIndex = 2;
                        break;
                    case "4":
                        typeIndex = 3;
                        break;
                    case "8":
                        typeIndex = 4;
                        break;
                    case "64":
                        typeIndex = 5;
                        break;
                    case "65":
                        typeIndex = 6;
                        break;
                    case "82":
                        typeIndex = 7;
                        break;
                    case "89":
                        typeIndex = 8;
                        break;
                    case "96":
                        typeIndex = 9;
                        break;
                    case "97":
                        typeIndex = 10;
                        break;
                    case "98":
                        typeIndex = 11;
                        break;
                    case "99":
                        typeIndex = 12;
                        break;
                    case "104":
                        typeIndex = 13;
                        break;
                    case "105":
                        typeIndex = 14;
                        break;
                    case "106":
                        typeIndex = 15;
                        break;
                    case "107":
                        typeIndex = 16;
                        break;
                    case "108":
                        typeIndex = 17;
                        break;
                    case "112":
                        typeIndex = 18;
                        break;
                    case "113":
                        typeIndex = 19;
                        break;
                    case "114":
                        typeIndex = 20;
                        break;
                    case "115":
                        typeIndex = 21;
                        break;
                    case "120":
                        typeIndex = 22;
                        break;
                    case "121":
                        typeIndex = 23;
                        break;
                    case "122":
                        typeIndex = 24;
                        break;
                    case "123":
                        typeIndex = 25;
                        break;
                    case "128":
                        typeIndex = 26;
                        break;
                    case "129":
                        typeIndex = 27;
                        break;
                    case "130":
                        typeIndex = 28;
                        break;
                    case "136":
                        typeIndex = 29;
                        break;
                    case "137":
                        typeIndex = 30;
                        break;
                    case "138":
                        typeIndex = 31;
                        break;
                    case "146":
                        typeIndex = 32;
                        break;
                    default:
                        typeIndex = -1;
                }

                String temp;
                switch (typeIndex) {
                    case 0:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        // Builds a grey from brightness. Brightness 50 gives 50/100*255 = 127.5,
                        // truncated to 127, hex 7f, colour #7f7f7f; brightness 100 gives ff.
                        temp=String.format("%02x", Integer.valueOf(new Double((double)((Light)light2).getBrightness() / 100.0D * 255.0D).intValue()));
                        ((Light)light2).setColor(Color.parseColor("#" + temp + temp + temp));
                        break;
                    case 1:
                    case 7:
                    case 13:
                    case 14:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 32:
                        ((Light) light2).setTemperature(info.temperature);
                        ((Light) light2).setColor(UiUtils.adjustColorBrightness(Color.parseColor(ColorComparisonTable.getColor("" +( ((Light)light2).getTemperature() + 1))),((Light)light2).getBrightness()));
                        break;
                    case 2:
                    case 3:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        // Keeps the hue and saturation from the RGB values and replaces the value
                        // with brightness/100. Hue is stored on a 0-100 scale, so 180 degrees
                        // gives 180/360*100 = 50, and a saturation of 0.8 gives 80.
                        float[] hsv = UiUtils.rgbToHsv(info.red, info.green, info.blue);
                        hsv[2] = (float)info.brightness/100;
                        ((Light) light2).setHue((int) (hsv[0] / 360.0F * 100.0F));
                        ((Light) light2).setSaturation((int) (hsv[1] * 100.0F));
                        ((Light)light2).setColor(Color.HSVToColor(hsv));
                        break;
                    case 15:
                    case 16:
                    case 17:
                        ((Light) light2).setTemperature(info.temperature);
                        break;
                    default:
                        break;
                }
                // These defaults apply to every processed light, including one that was just
                // created above.
                if (((Light)light2).getColor() == 1) {
                    ((Light)light2).setColor(this.getResources().getColor(R.color.theme_color));
                }

                if (((Light)light2).getSaturation() == -1L) {
                    ((Light)light2).setSaturation(100);
                }

                if (((Light)light2).getHue() == -1L) {
                    ((Light)light2).setHue(55);
                }

                // Copies the new status into listed lights with the same id, then folds refreshes
                // into a single message 2 posted 300 ms after the last change.
                if (needRefresh) {
                    for (int j = 0; j < this.lights.size(); ++j) {
                        if ((this.lights.get(j)).getLgtID().equals(((Light) light2).getLgtID())) {
                            (this.lights.get(j)).setStatus(((Light) light2).getStatus());
                        }
                    }

                    this.handler.removeMessages(2);
                    this.handler.sendEmptyMessageDelayed(2, 300L);
                }
            }
        }
    }

    /**
     * Posted 500 ms after startScan starts the service. Without a mesh it does nothing. With no
     * connected device it clears the service's auto-connect flag and calls autoConnect; otherwise
     * it only turns on auto-refresh notification.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (Mesh.getInstance() == null) {
                return;
            }

            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                TelinkLightService.getInstance().setAutoConnect(false);
                ExternalDeviceActivity.this.autoConnect();
            } else {
                CommandBuilder commandBuilder = CommandFactory.createCommandBuilder();
                commandBuilder.setRetryCount(5);
                commandBuilder.setTimeout(2000);
                TelinkLightService.getInstance().autoRefreshNotify(true, commandBuilder);
            }

        }
    };
    /**
     * Static, and holds the activity only through a WeakReference, so pending delayed messages do
     * not keep a finished activity alive. Messages that arrive after the activity is collected are
     * dropped.
     */
    private static class DeviceHandler extends Handler {
        WeakReference<ExternalDeviceActivity> activityRef;

        DeviceHandler(ExternalDeviceActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // super runs posted Runnables such as refreshRunnable. Their what is 0, which matches
            // no case below.
            super.dispatchMessage(msg);
            ExternalDeviceActivity activity = (ExternalDeviceActivity) this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100000:
                    case 2:
                        // Both refresh codes rebuild the list and set the new adapter to non-edit
                        // display; this does not change the editMode field.
                        activity.refreshDeviceList();
                        if (activity.lights.size() > 0) {
                            activity.deviceAdapter.setEditMode(false);
                        }
                        break;
                    case 6:
                        BluetoothScanner scanner = BluetoothScanner.getInstance();
                        BluetoothAdapter adapter = scanner.getAdapter(activity);
                        if (adapter != null) {
                            // From API 31, re-enabling needs BLUETOOTH_CONNECT; without it the
                            // adapter stays off.
                            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != 0) {
                                return;
                            }
                            // Reached 500 ms after the Bluetooth error dialog's button is tapped.
                            adapter.enable();
                        }
                        break;
                    case 26:
                        // Posted by onRestart 500 ms after the screen comes back.
                        activity.startScan();
                }

            }
        }
    }
}
