/*
 * Runs a firmware-update screen for mesh lamps. It scans for lamps either inside the configured
 * mesh or still on factory credentials, lists them, lets the user check lamps, and then updates
 * the checked ones one at a time. Bluetooth events arrive through onRequestFinished and become
 * list changes or numbered messages on eventHandler, whose ActivityHandler drives the loading
 * overlay, rescans, the progress dialog and the per-lamp success and failure steps. An update pass
 * walks checkedLampIds by checkedIndex: each lamp downloads firmware, starts the update and ends
 * in onUpdateCompleted or updateNextLamp, which post the next lamp three seconds later. Failed
 * lamps collect in retryLamps and get a second pass by retryIndex after a rescan, while a
 * sixty-second watchdog on uiHandler skips a lamp that stops reporting progress.
 */
package com.melrotia.bluetooth.light.activity.ota.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.SortAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bluetooth.BluetoothScanner;

import app.callback.ResultCallback;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.FirmwareInfo;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.model.DeviceInfo;
import com.melrotia.model.OtaDeviceInfo;

import app.ble.decode.DeviceStatusDecoder;

import dispatch.OnlineStatusRequest;
import dispatch.DeviceInfoRequest;
import dispatch.Request;
import dispatch.IntegerRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.Listener;

import firmware.FirmwareCatalog;
import firmware.VersionChecker;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.lamp.list.LampAdapter;

import ota.OtaDialog;

import command.CommandBuilder;
import command.CommandFactory;
import command.JoinConfig;
import command.OtaUpdateRequest;

import rx.SimpleObserver;

import status.LightStatus;

import app.util.ApkInstaller;
import app.util.FeatureFlags;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.UiUtils;

/**
 * initListeners passes this activity as the click listener, so taps on back, refresh, update and
 * sort land in onClick, while service events arrive as Listener callbacks in onRequestFinished.
 */
public class OtaActivity extends BaseActivity implements Listener<String> {
    private CheckBox selectAllCheckBox;
    private TextView sortTextView;
    private TextView checkCountTextView;
    private ImageButton backButton;
    private ImageButton refreshButton;
    private Button updateButton;
    private RadioGroup meshSelectGroup;
    private RecyclerView lampRecyclerView;
    private LampAdapter lampAdapter;
    /**
     * Application object that holds the connected device and the event listener registry used by
     * this screen.
     */
    private TelinkLightApplication telinkApp;
    /**
     * Lamps found by the current scan, split by each scan result's in-mesh flag; both lists are
     * emptied at the start of every scan.
     */
    private List<Light> meshInLamps;
    private List<Light> meshOutLamps;
    /**
     * Chooses which of the two lists every lookup, count, check and update works on; the in-mesh
     * scan uses the mesh password and the other uses the factory password. Only the radio group
     * changes it, and each change triggers a rescan.
     */
    private boolean isMeshIn = true;
    /**
     * Copy of the stored sort rule, read when the sort popup opens and toggled by its click
     * handler.
     */
    private int sortRule;
    /**
     * True for a pass started by the update button; when false, buildCheckedIds reports a total of
     * one and startUpdateLamp resets checkedIndex and totalCount for each lamp.
     */
    private boolean isBatchUpdating = false;
    /**
     * Set when a lamp update starts; cleared by resetOtaState or when a round ends with no
     * failures. While set, connection events do not restart scanning or version checks, and the
     * watchdog may skip a stalled lamp.
     */
    private boolean isOtaRunning = false;

    /**
     * Maps positions 0..n-1 of the update order to lamp IDs; buildCheckedIds rebuilds it with
     * consecutive keys, so it is read like a list indexed by checkedIndex.
     */
    private SparseIntArray checkedLampIds;
    /**
     * Per-pass tallies, reset when a pass starts and only written to the log.
     */
    private int failCount = 0;
    private int successCount = 0;

    private LinearLayout contentLayout;
    private LinearLayout progressContainer;
    private ImageView loadingImage;
    /**
     * When false, the next select-all change was made by syncSelectAllCheckBox; the listener then
     * only sets this back to true instead of checking or unchecking every lamp.
     */
    private boolean ignoreCheckChange = true;
    /**
     * MACs the adapter reports through onUpdateStart or onLatestVersion and removes on
     * onUpdateAvailable; they are left out of the select-all comparison and the version-poll test,
     * and cleared on every scan.
     */
    private Set<String> selectedMacs = new HashSet<>();

    /**
     * Progress dialog for the lamp being updated; message 20 creates it on demand, and it is set
     * back to null when dismissed at the end of a round or on cancel.
     */
    private OtaDialog otaDialog;

    /**
     * Aborts the run when the dialog's cancel is pressed: mesh mode back on, a list refresh, all
     * pass and retry state cleared, and the pending next-lamp and retry-check callbacks removed.
     * The watchdog stays scheduled but does nothing while isOtaRunning is false.
     */
    private void resetOtaState() {
        TelinkLightService.getInstance().setMeshMode(true);
        eventHandler.sendEmptyMessage(24);

        isRetrying = false;
        isOtaRunning = false;
        checkedIndex = 0;
        retryIndex = 0;
        retryLamps.clear();
        // checkedLampIds is only created by buildCheckedIds, so it is still null if no pass has
        // been built.
        if (checkedLampIds != null) {
            checkedLampIds.clear();
        }
        uiHandler.removeCallbacks(retryCheckTask);
        uiHandler.removeCallbacks(pendingTask);
    }

    /**
     * Keeps the select-all box in step with the lamp checks: it should be checked exactly when the
     * checked count equals the current list size minus selectedMacs. For example, 6 lamps with 2
     * MACs in selectedMacs and 4 checked turn an unchecked box on; unchecking one lamp then turns
     * it off again.
     */
    private void syncSelectAllCheckBox() {
        if (!this.selectAllCheckBox.isChecked() &&
                countCheckedLamps() == (isMeshIn ? meshInLamps.size() : meshOutLamps.size()) - selectedMacs.size()) {
            // Marks the coming setChecked as internal so the select-all listener does not push the
            // new state onto every lamp.
            ignoreCheckChange = false;
            selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
            return;
        }
        if (!this.selectAllCheckBox.isChecked()) {
            return;
        }
        if (countCheckedLamps() == (isMeshIn ? meshInLamps.size() : meshOutLamps.size()) - selectedMacs.size()) {
            return;
        }
        ignoreCheckChange = false;
        selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
    }

    private void updateCheckCount() {
        // Shows the checked count against the full size of the current list; selectedMacs is not
        // subtracted here.
        checkCountTextView.setText(String.format(UiUtils.getAppString(R.string.check_lamp_count), countCheckedLamps(), (isMeshIn ? meshInLamps : meshOutLamps).size()));
    }

    /**
     * Ends a pass. With failures left in retryLamps it rescans and starts a retry pass from the
     * first failed lamp 20 seconds later; with none it clears the run state, closes the dialog and
     * rescans after 500 ms.
     */
    private void finishOtaRound() {
        if (retryLamps.size() > 0) {
            restartScan();
            Toast.makeText(this, R.string.ota_checking, Toast.LENGTH_LONG).show();
            // Only one retry check is pending at a time; a second call replaces the first rather
            // than starting two retry passes.
            uiHandler.removeCallbacks(retryCheckTask);

            retryCheckTask = new Runnable() {
                @Override
                public void run() {
                    // An empty current list means the rescan has found no lamps yet, so
                    // finishOtaRound runs again and waits another 20 seconds.
                    if ((isMeshIn ? meshInLamps : meshOutLamps).size() == 0) {
                        finishOtaRound();
                    } else {
                        Toast.makeText(OtaActivity.this, R.string.ota_detected_Fail_Lights, Toast.LENGTH_LONG).show();
                        // Debug toasts like this appear only when the feature flag is on.
                        if (FeatureFlags.enabled){
                            Toast.makeText(OtaActivity.this, "onOtaFinish.motaAgainList.Size()"+retryLamps.size(), Toast.LENGTH_SHORT).show();
                        }
                        // Retry pass begins at retryIndex 0; startUpdateLamp finds the lamp in
                        // retryLamps by its ID.
                        isRetrying = true;
                        retryIndex=0;
                        Light lamp = retryLamps.get(0);
                        startUpdateLamp(null, Integer.valueOf(lamp.getLgtID()));
                    }
                }
            };

            uiHandler.postDelayed(retryCheckTask, 20000);
        } else if (retryLamps.size() == 0) {
            retryIndex = 0;
            isRetrying = false;
            isOtaRunning = false;
            retryLamps.clear();
            Toast.makeText(this, R.string.ota_success, Toast.LENGTH_LONG).show();
            if (otaDialog != null && otaDialog.isShowing()) {
                otaDialog.dismiss();
                otaDialog = null;
            }
            // Message 7 reruns the Bluetooth check and scan after 500 ms.
            eventHandler.sendEmptyMessageDelayed(7, 500);
        }
    }

    /**
     * Asks the service to keep sending status notifications, with a retry count of 5 and a timeout
     * of 2000 on the request.
     */
    private void startAutoCommand() {
        CommandBuilder commandBuilder = CommandFactory.createCommandBuilder();
        commandBuilder.setRetryCount(5);
        commandBuilder.setTimeout(2000);
        TelinkLightService.getInstance().autoRefreshNotify(true, commandBuilder);
    }

    /**
     * Starts a fresh scan for the current mode. The connected device is cleared so the next
     * connection event sets it again, and the join config always carries the mesh name and factory
     * name, with the password chosen by mode.
     */
    private void startLeScan() {
        meshInLamps.clear();
        meshOutLamps.clear();
        selectedMacs.clear();
        // The listener sees this as a user change, but both lists are already empty, so no lamp is
        // touched.
        selectAllCheckBox.setChecked(false);
        if (telinkApp.getConnectDevice() != null) {
            telinkApp.setConnectDevice(null);
        }
        dismissAlertDialog();
        eventHandler.sendEmptyMessage(24);
        JoinConfig connectionRequest = CommandFactory.createJoinConfig();
        connectionRequest.setInMesh(isMeshIn);
        connectionRequest.setAutoConnect(true);
        connectionRequest.setFastScan(true);
        connectionRequest.setMeshName(Mesh.getInstance().name);
        connectionRequest.setPassword(isMeshIn ? Mesh.getInstance().password : Mesh.getInstance().factoryPassword);
        connectionRequest.setFactoryName(Mesh.getInstance().factoryName);
        connectionRequest.setRetryCount(5);
        TelinkLightService.getInstance().startScan(connectionRequest, 0);
        startAutoCommand();
    }

    /**
     * Linear search comparing each lamp's ID string, parsed to an integer, with lampId; returns -1
     * when absent. Used both for the current list and for retryLamps.
     */
    private int indexOfLamp(List<Light> lights, int lampId) {
        for (int i = 0; i < lights.size(); i++) {
            Light lamp = lights.get(i);
            if (Integer.valueOf(lamp.getLgtID()) == lampId) {
                return i;
            }
        }
        return -1;
    }

    private int countCheckedLamps() {
        int count = 0;
        if (isMeshIn) {
            for (Light lamp : meshInLamps) {
                if (lamp.isChecked()) {
                    count++;
                }
            }
        } else {
            for (Light lamp : meshOutLamps) {
                if (lamp.isChecked()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns the first lamp in the current list with this ID, or null when the current list does
     * not contain it.
     */
    private Light findLampById(int lampId) {
        Light result = null;
        if (isMeshIn) {
            for (Light lamp : meshInLamps) {
                if (Integer.parseInt(lamp.getLgtID()) == lampId) {
                    result = lamp;
                    break;
                }
            }
        } else {
            for (Light lamp : meshOutLamps) {
                if (Integer.parseInt(lamp.getLgtID()) == lampId) {
                    result = lamp;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Position of the lamp being updated in the current list, or -1; onUpdateCompleted writes the
     * new version into that slot.
     */
    private int currentLampIndex = -1;
    /**
     * Position in checkedLampIds of the lamp being updated during a normal pass.
     */
    private int checkedIndex = 0;
    /**
     * Number of lamps in the pass, shown as the denominator of the dialog's progress text.
     */
    private int totalCount = 1;

    /**
     * Collects the IDs of checked lamps that have a firmware entry, under consecutive keys from 0
     * in list order. For example, three checked lamps where only the second has no firmware give
     * {0: first ID, 1: third ID}. Returns that count for a batch, otherwise 1.
     */
    private int buildCheckedIds() {
        checkedLampIds = new SparseIntArray();

        for (Light light : isMeshIn ? meshInLamps : meshOutLamps) {
            FirmwareInfo firmwareInfo = FirmwareCatalog.findFirmware(light.getType(), Integer.parseInt(light.getBuildNumber()), light.getBuildLevel());
            if (firmwareInfo != null && light.isChecked()) {
                checkedLampIds.put(checkedLampIds.size(), Integer.valueOf(light.getLgtID()));
            }
        }

        return isBatchUpdating ? checkedLampIds.size() : 1;
    }

    /**
     * Returns the 1-based position shown in the dialog. In a normal pass it is checkedIndex + 1.
     * In a retry pass, successful retries are removed from retryLamps, so the lamps already done
     * are the checked total minus the retries left. For example, 5 checked lamps, 2 still in
     * retryLamps and retryIndex 0 give 0 + 3 + 1 = 4.
     */
    public int getCurrentPosition() {
        int position;
        if (isRetrying) {
            position = retryIndex + (checkedLampIds.size() - retryLamps.size());
        } else {
            position = checkedIndex;
        }
        return ++position;
    }

    /**
     * Reverses showLoading: hides the overlay, stops its spin and shows the list again.
     */
    private void hideLoading() {
        progressContainer.setVisibility(View.INVISIBLE);
        loadingImage.clearAnimation();
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the lamp adapter and wires its row callbacks to this screen. The adapter starts on
     * meshOutLamps; refreshLampList later replaces its data with the sorted current list.
     */
    private void initLampList() {
        this.lampAdapter = new LampAdapter(meshOutLamps, new LampAdapter.OnLampActionListener() {
            @Override
            public void onCheckedChanged2(CompoundButton view, boolean isChecked, int position) {
                onLampCheckChanged(view, isChecked, position);
            }

            @Override
            public void onUpdateClick(View view, int position) {

                // Per-row update button. Every lamp in the current list is unchecked except this
                // one, then the update button's handler runs; that handler sets isBatchUpdating
                // back to true and rebuilds checkedLampIds from this single checked lamp.
                isBatchUpdating = false;
                successCount = 0;

                failCount = 0;
                Light light = null;
                if (isMeshIn) {
                    light = meshInLamps.get(position);
                } else {
                    light = meshOutLamps.get(position);
                }
                if (light != null) {
                    buildCheckedIds();
                    for (Light light2 : isMeshIn ? meshInLamps : meshOutLamps) {
                        light2.setChecked(false);
                    }
                    light.setChecked(true);
                    View updateButton = findViewById(R.id.btn_Update);
                    onClick(updateButton);
                }

            }

            @Override
            public void onUpdateStart(int position, String mac) {
                // Adds the row's MAC to the set excluded from select-all and from the version
                // poll.
                selectedMacs.add(mac);
            }

            @Override
            public void onUpdateAvailable(int position, String mac) {
                // Only a MAC that was in the set changes the totals, so the box and label are
                // resynced only then.
                if (selectedMacs.contains(mac)) {
                    selectedMacs.remove(mac);
                    syncSelectAllCheckBox();
                    updateCheckCount();
                }
            }

            @Override
            public void onLatestVersion(int position, String mac) {
                selectedMacs.add(mac);
            }

            @Override
            public void onItemClick(View view, int position) {
                onLampSwitchClick(view, position);

            }

        });
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration lampDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL, UiUtils.getAppColor(R.color.grey), 1);
        this.lampRecyclerView.addItemDecoration(lampDecoration);
        this.lampRecyclerView.setLayoutManager(layoutManager);
        // With no item animator, notifyItemChanged from onLampSwitchClick redraws the row without
        // the default change cross-fade.
        this.lampRecyclerView.setItemAnimator(null);
        this.lampRecyclerView.setAdapter(this.lampAdapter);
    }

    /**
     * Spins the refresh button at a constant speed with the image_rotate animation; onBackPressed
     * clears it.
     */
    private void startRotateAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        if (animation != null) {
            animation.setInterpolator(lin);
            this.refreshButton.setAnimation(animation);
            animation.start();
        }

    }

    /**
     * Returns true once every lamp in the current list either has a non-empty version string or
     * has its MAC in selectedMacs; an empty list returns true. Message 25 uses it to decide
     * whether version polling can stop.
     */
    private boolean allLampsUpToDate() {
        for (Light light : isMeshIn ? meshInLamps : meshOutLamps) {
            if (!selectedMacs.contains(light.getMac()) && UiUtils.isEmpty(light.getVersion())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skipped while the list is both scrolling and computing a layout, since RecyclerView rejects
     * adapter changes during layout. Otherwise it rebinds the adapter with the current list sorted
     * by the stored rule, then updates the select-all box and count label.
     */
    private void refreshLampList() {
        if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                && lampRecyclerView.isComputingLayout()) {
            return;
        }

        List<Light> lamps = isMeshIn ? meshInLamps : meshOutLamps;
        this.lampAdapter.setLights(FirmwareCatalog.sortLights(lamps, LightPrefs.getOtaLampSortRule()));
        syncSelectAllCheckBox();
        updateCheckCount();

    }

    /**
     * Handles device status events for the current mode. The lamp is matched by mesh address, and
     * the loop does not stop early, so the last match wins. Codes 3 and 4 concern connection and
     * scanning; 50 and 51 end one lamp's update as success or failure; 52 carries progress.
     */
    private void onStatusChanged(DeviceInfoRequest request) {
        DeviceInfo deviceInfo = request.getExtra();
        Light light = null;
        if (isMeshIn) {
            for (int i = 0; i < meshInLamps.size(); i++) {
                if (meshInLamps.get(i).getMeshAddress() == deviceInfo.meshAddress) {
                    light = meshInLamps.get(i);
                }
            }
        } else {
            for (int i = 0; i < meshOutLamps.size(); i++) {
                if (meshOutLamps.get(i).getMeshAddress() == deviceInfo.meshAddress) {
                    light = meshOutLamps.get(i);
                }
            }
        }
        switch (deviceInfo.status) {
            case 3:
                // Every lamp is first marked off and disconnected; then only the matched lamp, if
                // it is the connected device, is marked connected.
                for (Light item : isMeshIn ? meshInLamps : meshOutLamps) {
                    item.setStatus(LightStatus.OFF);
                    item.setConnected(false);
                }
                if (telinkApp.getConnectDevice() != null) {
                    int connectedAddress = telinkApp.getConnectDevice().meshAddress;
                    if (light != null) {
                        if (light.getMeshAddress() == connectedAddress) {
                            light.setStatus(LightStatus.OFF);
                            light.setConnected(true);
                        } else {
                            light.setConnected(false);
                        }
                        eventHandler.sendEmptyMessage(24);
                    }
                    // Outside a run, a connection starts version checking, hides the loading
                    // overlay after 100 ms and schedules the version poll (message 25) in 15 s,
                    // replacing any earlier one.
                    if (!isOtaRunning) {
                        VersionChecker.getInstance().startChecking();
                        eventHandler.sendEmptyMessageDelayed(11, 100);
                        eventHandler.removeMessages(25);
                        eventHandler.sendEmptyMessageDelayed(25, 15000);
                    }
                }
                break;
            case 4:
                if (!isOtaRunning) {
                    // Outside a run this rescans through message 8; during a run the update flow
                    // keeps control.
                    eventHandler.sendEmptyMessage(8);
                }
                break;
            case 50:
                successCount++;
                LogHelper.logInfo("升级成功", currentLampIndex + "--->" + checkedIndex + "/" + totalCount + "/" + successCount);
                // A success goes to onUpdateCompleted through message 22 after 3 s; a failure
                // below goes to updateNextLamp through message 23 after the same delay.
                eventHandler.sendEmptyMessageDelayed(22, 3000);
                break;
            case 51:
                failCount++;
                LogHelper.logInfo("升级失败", currentLampIndex + "--->" + checkedIndex + "/" + totalCount + "/" + failCount);
                eventHandler.sendEmptyMessageDelayed(23, 3000);
                break;
            case 52:
                // forward the update progress to the dialog
                Message message = new Message();
                message.what = 19;
                message.arg1 = ((OtaDeviceInfo) deviceInfo).progress;
                if (otaDialog != null && otaDialog.isShowing()) {
                    otaDialog.getHandler().sendMessage(message);
                }
                // Each progress report refreshes lastUpdateTime, which keeps the 60 s watchdog
                // from skipping this lamp.
                lastUpdateTime = new Date(System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    /**
     * Runs the numbered UI steps on the main thread. It holds the activity weakly so queued
     * messages do not keep a closed screen alive, and it ignores messages once the activity is
     * gone.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<OtaActivity> activityRef;

        @SuppressLint("MissingPermission")
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            OtaActivity activity = activityRef.get();
            if (activity != null) {
                int what = message.what;
                switch (what) {
                    // Turns Bluetooth back on after the error dialog shown by onBluetoothError.
                    case 6:
                        BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(activity);
                        if (adapter != null) {
                            adapter.enable();
                        }
                        break;
                     case 7:
                         activity.checkBluetoothAndScan();

                        break;
                    case 8:
                        activity.checkBluetoothAndScan();
                        break;
                    // Debounced target of onLeScan and the select-all listener; the list is
                    // rebuilt twice in a row.
                    case 9:
                        activity.refreshLampList();
                        activity.refreshLampList();
                        break;
                    case 10:
                        activity.showLoading();
                        break;
                    case 11:
                        activity.hideLoading();
                        break;
                    // Sent 30 s after each checkBluetoothAndScan; tells the user if the scan found
                    // no lamps for the current mode.
                    case 16:
                        if (activity.isMeshIn && activity.meshInLamps.size() <= 0) {
                            activity.showToast(UiUtils.getAppString(R.string.no_mesh_in_lamps));
                        } else if (!activity.isMeshIn && activity.meshOutLamps.size() <= 0) {
                            activity.showToast(UiUtils.getAppString(R.string.no_mesh_out_lamps));
                        }
                        break;
                    // Shows or refreshes the progress dialog for the lamp in the bundle. The
                    // builder is kept on the activity, so later messages update the same dialog
                    // until it is set to null.
                    case 20:
                        if (activity.otaDialog == null) {
                            activity.otaDialogBuilder = new OtaDialog.Builder(activity);
                            activity.otaDialog = activity.otaDialogBuilder.build();
                        }
                        Bundle bundle = message.getData();
                        Light light = bundle.getParcelable("lamp");
                        int lampTypeRes = R.mipmap.ic_lamp_single;
                        // Picks the lamp icon from the dimming-type string; "1" and any unlisted
                        // type use the single-lamp icon.
                        switch (light.getDimmingType()) {
                            case "2":
                                lampTypeRes = R.mipmap.ic_lamp_temperature;
                                break;
                            case "3":
                                lampTypeRes = R.mipmap.ic_lamp_color;
                                break;
                            case "5":
                                lampTypeRes = R.mipmap.ic_lamp_mono;
                                break;
                            case "6":
                                lampTypeRes = R.mipmap.ic_lamp_floor;
                                break;
                            case "106":
                                lampTypeRes = R.mipmap.ic_lamp_floor_temp;
                                break;
                            case "1":
                            default:
                                lampTypeRes = R.mipmap.ic_lamp_single;
                                break;
                        }
                        // The target version text comes from the catalog entry for the lamp's
                        // type, build number and level, or "-" when there is none.
                        FirmwareInfo newestFirmware = FirmwareCatalog.findFirmware(light.getType(), Integer.parseInt(light.getBuildNumber()), light.getBuildLevel());
                        String newerVersionText = newestFirmware != null ? newestFirmware.getStringBuildNum() : "-";
                        // The current build is right-aligned to six characters, so 1234 shows as
                        // two spaces then 1234, and the progress bar restarts at 0 for each lamp.
                        activity.otaDialogBuilder
                                .setLampTypeImage(lampTypeRes)
                                .setProgressText(activity.getCurrentPosition(), activity.totalCount)
                                .setLampName(bundle.getString("lamp_name"))
                                .setLampStateImage(bundle.getBoolean("lamp_state") ? R.mipmap.ic_lamp_temperature : R.mipmap.ic_lamp_single)
                                .setVersionChange(String.format("%6d", Integer.parseInt(light.getBuildNumber())), newerVersionText)
                                .setProgress(0)
                                .setCancelClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel aborts the whole run, not just this lamp.
                                        activity.resetOtaState();
                                        activity.otaDialog.dismiss();
                                        activity.otaDialog = null;
                                    }
                                });
                        if (activity.otaDialog != null && !activity.otaDialog.isShowing()) {
                            activity.otaDialog.show();
                        }
                        break;
                    // Hides the dialog but keeps the reference, so message 20 can show the same
                    // dialog again.
                    case 21:
                        if (activity.otaDialog != null && activity.otaDialog.isShowing()) {
                            activity.otaDialog.dismiss();
                        }
                        break;
                    case 22:
                        activity.onUpdateCompleted();
                        break;
                    case 23:
                        activity.updateNextLamp();
                        break;
                    case 24:
                        activity.refreshLampList();
                       break;
                    // Version poll: restarts checking and repeats every 6 s, replacing any earlier
                    // poll, until allLampsUpToDate holds; then the checker stops.
                    case 25:
                        if(activity.allLampsUpToDate()){
                            VersionChecker.getInstance().stopChecking();
                        } else {
                            VersionChecker.getInstance().startChecking();
                            removeMessages(25);
                            sendEmptyMessageDelayed(25,6000);
                        }

                        break;
                }

            }
        }

        /**
         * The weak reference is the only link from the handler to the activity.
         */
        ActivityHandler(OtaActivity mainActivity) {
            activityRef = new WeakReference(mainActivity);
        }
    }

    /**
     * Builder the dialog was made from; message 20 updates the dialog's contents through it.
     */
    private OtaDialog.Builder otaDialogBuilder;
    /**
     * Time of the last update start or progress report; the watchdog skips the lamp once this is
     * more than 60 s old.
     */
    private Date lastUpdateTime;

    /**
     * Starts updating one lamp by ID: marks the run active, records where the lamp sits in the
     * current list, downloads its firmware, hands it to the service and shows the dialog through
     * message 20. Empty firmware or a download error counts as a failure and goes to
     * updateNextLamp after 3 s, the same path as a failed device update.
     */
    private void startUpdateLamp(final View view, final int lampId) {

        // An ID of -1 is ignored and leaves the run state untouched.
        if (lampId == -1) {
            return;
        }

        isOtaRunning = true;
        lastUpdateTime = new Date(System.currentTimeMillis());

        currentLampIndex = indexOfLamp(isMeshIn ? meshInLamps : meshOutLamps, lampId);
        final Light target = findLampById(lampId);

        // During a retry pass the lamp comes from retryLamps; otherwise it comes from the current
        // list. currentLampIndex is always its position in the current list.
        final Light targetLamp = isRetrying ? retryLamps.get(indexOfLamp(retryLamps, lampId)) : target;

        // Outside a batch the progress text always reads 1 of 1.
        if (!isBatchUpdating) {

            checkedIndex = 0;

            totalCount = 1;
        }

        // A lamp no longer in the list is passed straight to updateNextLamp without a download.
        if (targetLamp == null) {

            updateNextLamp();
        } else {

            // The firmware is chosen by the lamp's type, build number and build level.
            FirmwareCatalog.downloadFirmware(this, targetLamp.getType(), Integer.parseInt(targetLamp.getBuildNumber()), targetLamp.getBuildLevel()).subscribe(new SimpleObserver<byte[]>() {
                @Override
                public void onNext(byte[] dataObtained) {
                    if (dataObtained != null && dataObtained.length > 0) {

                        // The update targets the lamp's MAC with the downloaded image; the mesh
                        // name and the mode's password let the service reach it, with 5 retries
                        // and a timeout of 30.
                        OtaDeviceInfo fileDeviceInfo = new OtaDeviceInfo();
                        fileDeviceInfo.macAddress = targetLamp.getMacAddress();
                        fileDeviceInfo.firmware = dataObtained;
                        OtaUpdateRequest updateRequest = OtaUpdateRequest.create();
                        updateRequest.setMeshIn(isMeshIn)
                                .setMeshName(Mesh.getInstance().name)
                                .setMeshPassword(isMeshIn ? Mesh.getInstance().password : Mesh.getInstance().factoryPassword)
                                .setMaxRetry(5)
                                .setTimeout(30)
                                .setDeviceInfo(fileDeviceInfo);
                        if (FeatureFlags.enabled){
                            Toast.makeText(OtaActivity.this, "正在升级："+targetLamp.getLgtName(), Toast.LENGTH_LONG).show();
                        }

                        TelinkLightService.getInstance().startUpdate(updateRequest);

                        // Message 20 carries the lamp and its display fields; the handler reads
                        // lamp, lamp_name and lamp_state from the bundle.
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("lamp", targetLamp);
                        bundle.putString("lamp_name", targetLamp.getLgtName());
                        bundle.putString("lamp_type", targetLamp.getType());
                        bundle.putBoolean("lamp_state", targetLamp.getStatus() == LightStatus.ON);
                        bundle.putString("lamp_version_now", targetLamp.getVersion());
                        bundle.putString("lamp_version_new", FirmwareCatalog.getLatestVersionFor(targetLamp.getType(), targetLamp.getVersion()));
                        message.setData(bundle);
                        message.what = 20;
                        eventHandler.sendMessage(message);
                    } else {
                        failCount += 1;
                        LogHelper.logInfo("升级失败", currentLampIndex + "--->" + checkedIndex + "/" + totalCount + "/" + failCount);
                        eventHandler.sendEmptyMessageDelayed(23, 3000);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    failCount += 1;
                    LogHelper.logInfo("升级失败", currentLampIndex + "--->" + checkedIndex + "/" + totalCount + "/" + failCount);
                    eventHandler.sendEmptyMessageDelayed(23, 3000);
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onSubscribe(Disposable d) {

                }
            });
        }
    }

    /**
     * Shows the touch-blocking overlay with a spinning image and hides the list; bringToFront
     * keeps the overlay drawn above the content.
     */
    private void showLoading() {
        progressContainer.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_loading);
        if (animation != null) {
            animation.setInterpolator(new LinearInterpolator());
            loadingImage.setAnimation(animation);
            animation.start();
        }
        progressContainer.bringToFront();
        contentLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Watchdog that runs every 60 s and re-posts itself after each run until onBackPressed clears
     * uiHandler; each call replaces the previous instance. During a run it calls updateNextLamp
     * when lastUpdateTime is unset or older than 60 s. For example, last progress at 10 s and a
     * check at 75 s give 65000 > 60000, so the lamp is skipped.
     */
    private void scheduleTimeoutCheck() {
        uiHandler.removeCallbacks(timeoutTask);

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (isOtaRunning) {
                    if (lastUpdateTime != null) {
                        Date now = new Date(System.currentTimeMillis());

                        if (now.getTime() - lastUpdateTime.getTime() > 60000) {
                            updateNextLamp();
                        }
                    } else {
                        updateNextLamp();
                    }
                }
                scheduleTimeoutCheck();
            }
        };

        uiHandler.postDelayed(timeoutTask, 60000);
    }

    /**
     * Schedules the next lamp 3 s from now, replacing any pending step so only one is queued, and
     * restarts the watchdog so its 60 s window begins with the new lamp.
     */
    private void postNextTask(Runnable runnable) {
        uiHandler.removeCallbacks(pendingTask);
        pendingTask = runnable;
        uiHandler.postDelayed(runnable, 3000);
        scheduleTimeoutCheck();
    }

    /**
     * Lamps that failed in the normal pass; each retry success is removed, so at the end of a
     * round it holds only lamps that still need work.
     */
    private List<Light> retryLamps = null;

    /**
     * True during the second pass, when lamps come from retryLamps by retryIndex.
     */
    private boolean isRetrying = false;

    private int retryIndex = 0;

    /**
     * Applies a row's check to its lamp in the current list, then resyncs the select-all box and
     * count; position -1 (RecyclerView's no-position value) is ignored.
     */
    private void onLampCheckChanged(CompoundButton view, boolean isChecked, int position) {
        if (position != -1) {
            Light light = null;
            if (isMeshIn) {
                light = meshInLamps.get(position);
            } else {
                light = meshOutLamps.get(position);
            }

            light.setChecked(isChecked);

            syncSelectAllCheckBox();
            updateCheckCount();

        }
    }

    /**
     * Adds a scanned lamp to the list matching its in-mesh flag unless a lamp with the same MAC is
     * already there. It then schedules a list refresh 200 ms later, replacing any earlier one, so
     * a burst of results causes one redraw.
     */
    private void onLeScan(DeviceInfoRequestB request) {
        boolean lampFound = false;
        DeviceInfo deviceInfo = request.getExtra();
        if (deviceInfo.inMesh) {
            if (isMeshIn) {
                // The first result for the shown mode hides the loading overlay.
                if (meshInLamps.size() == 0) {
                    eventHandler.sendEmptyMessageDelayed(11, 100);
                }
            }
            for (int i = 0; i < meshInLamps.size(); i++) {
                Light item = meshInLamps.get(i);
                if (item.getMacAddress().equals(deviceInfo.macAddress)) {
                    lampFound = true;
                }
            }
            // A new in-mesh lamp is reconciled with the global Lights registry before it is
            // listed.
            if (!lampFound) {
                // A registry lamp at this mesh address gets the signal strength and, if marked
                // unknown, the scanned type, MAC and build.
                Light existingLamp = Lights.getByMeshAddress(deviceInfo.meshAddress);
                if (existingLamp != null) {
                    existingLamp.setRssi(deviceInfo.rssi);
                    if (existingLamp.isUnKnownLamp()) {
                        existingLamp.setUnKnownLamp(false);
                        existingLamp.setType(String.valueOf(deviceInfo.productType));
                        existingLamp.setMac(deviceInfo.macAddress);
                        existingLamp.setMacAddress(deviceInfo.macAddress);
                        existingLamp.setChecked(false);
                        existingLamp.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                        existingLamp.setBuildLevel(deviceInfo.buildLevel);
                    }
                }
                // Of the registry entries with this MAC, the one at the same mesh address is kept,
                // or else the first, and it is updated from the scan. All MAC matches are then
                // replaced in the registry by that single entry, so one MAC maps to one lamp.
                List<Light> mgtLamps = Lights.getByMacAddress(deviceInfo.macAddress);
                if (mgtLamps.size() > 0) {
                    Light targetMgtLamp = null;
                    for (Light mgtLamp : mgtLamps) {
                        if (mgtLamp.getMeshAddress() == deviceInfo.meshAddress) {
                            targetMgtLamp = mgtLamp;
                            break;
                        }
                    }
                    if (targetMgtLamp != null) {
                        targetMgtLamp.setRssi(deviceInfo.rssi);
                        targetMgtLamp.setLgtID(String.valueOf(deviceInfo.meshAddress));
                        targetMgtLamp.setType(String.valueOf(deviceInfo.productType));
                        targetMgtLamp.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                        targetMgtLamp.setBuildLevel(deviceInfo.buildLevel);
                        targetMgtLamp.setChecked(false);
                        targetMgtLamp.setStatus(LightStatus.OFF);
                        targetMgtLamp.setConnected(false);
                        Lights.getLights().removeAll(mgtLamps);
                        Lights.getLights().add(targetMgtLamp);
                        meshInLamps.add(targetMgtLamp);
                    } else {
                        targetMgtLamp = mgtLamps.get(0);
                        targetMgtLamp.setRssi(deviceInfo.rssi);
                        targetMgtLamp.setLgtID(String.valueOf(deviceInfo.meshAddress));
                        targetMgtLamp.setLgtName(Light.getNewLampName(deviceInfo.meshAddress));
                        targetMgtLamp.setMeshAddress(deviceInfo.meshAddress);
                        targetMgtLamp.setType(String.valueOf(deviceInfo.productType));
                        targetMgtLamp.setMac(deviceInfo.macAddress);
                        targetMgtLamp.setMacAddress(deviceInfo.macAddress);
                        targetMgtLamp.setChecked(false);
                        targetMgtLamp.setStatus(LightStatus.OFF);
                        targetMgtLamp.setConnected(false);
                        targetMgtLamp.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                        targetMgtLamp.setBuildLevel(deviceInfo.buildLevel);
                        Lights.getLights().removeAll(mgtLamps);
                        Lights.getLights().add(targetMgtLamp);
                        meshInLamps.add(targetMgtLamp);
                    }
                } else {
                    // With no registry entry, a new lamp named from its mesh address goes into
                    // both the registry and the list.
                    Light newMgtLamp = new Light();
                    newMgtLamp.setRssi(deviceInfo.rssi);
                    newMgtLamp.setUnKnownLamp(false);
                    newMgtLamp.setLgtID(String.valueOf(deviceInfo.meshAddress));
                    newMgtLamp.setLgtName(Light.getNewLampName(deviceInfo.meshAddress));
                    newMgtLamp.setMeshAddress(deviceInfo.meshAddress);
                    newMgtLamp.setType(String.valueOf(deviceInfo.productType));
                    newMgtLamp.setMac(deviceInfo.macAddress);
                    newMgtLamp.setMacAddress(deviceInfo.macAddress);
                    newMgtLamp.setChecked(false);
                    newMgtLamp.setStatus(LightStatus.OFF);
                    newMgtLamp.setConnected(false);
                    newMgtLamp.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                    newMgtLamp.setBuildLevel(deviceInfo.buildLevel);
                    Lights.getLights().add(newMgtLamp);
                    meshInLamps.add(newMgtLamp);
                }
            }
        } else {
            // Out-of-mesh lamps only go into meshOutLamps; the registry is left alone.
            if (!isMeshIn) {
                if (meshOutLamps.size() == 0) {
                    eventHandler.sendEmptyMessageDelayed(11, 100);
                }
            }
            for (int i = 0; i < meshOutLamps.size(); i++) {
                Light item = meshOutLamps.get(i);
                if (item.getMacAddress().equals(deviceInfo.macAddress)) {
                    lampFound = true;
                }
            }
            if (!lampFound) {
                Light newLamp = new Light();
                newLamp.setRssi(deviceInfo.rssi);
                newLamp.setLgtID(String.valueOf(deviceInfo.meshAddress));
                newLamp.setLgtName(Light.getNewLampName(deviceInfo.meshAddress));
                newLamp.setMeshAddress(deviceInfo.meshAddress);
                newLamp.setType(String.valueOf(deviceInfo.productType));
                newLamp.setMac(deviceInfo.macAddress);
                newLamp.setMacAddress(deviceInfo.macAddress);
                newLamp.setChecked(false);
                newLamp.setStatus(LightStatus.OFF);
                newLamp.setConnected(false);
                newLamp.setBuildNumber(String.valueOf(deviceInfo.buildNumber));
                newLamp.setBuildLevel(deviceInfo.buildLevel);
                meshOutLamps.add(newLamp);
            }
        }
        this.eventHandler.removeMessages(9);
        this.eventHandler.sendEmptyMessageDelayed(9, 200L);
    }

    /**
     * Turns the adapter off and shows an error dialog whose button turns it back on 500 ms later
     * through message 6. On Android 12 and later without BLUETOOTH_CONNECT permission, it returns
     * before showing the dialog.
     */
    private void onBluetoothError(IntegerRequest request) {

        BluetoothAdapter adapter = BluetoothScanner.getInstance().getAdapter(this);
        if (adapter != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
            adapter.disable();
        }

        showOptionDialog(
                UiUtils.getString2(this, com.Xone.bluetooth.light.R.string.prompt),
                UiUtils.getString2(this, com.Xone.bluetooth.light.R.string.bluetooth_error),
                null,
                UiUtils.getString2(this, R.string.I_know),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        eventHandler.sendEmptyMessageDelayed(6, 500);
                    }
                });

    }

    /**
     * Applies a batch of status reports to lamps in the current list by mesh address; reports for
     * unlisted lamps are skipped.
     */
    private void onOnlineStatus(OnlineStatusRequest event) {
        List<DeviceStatusDecoder.DeviceInfo2> devices = (List<DeviceStatusDecoder.DeviceInfo2>) event.getExtra();
        if (devices == null || devices.size() <= 0) return;
        boolean updated = false;
        for (DeviceStatusDecoder.DeviceInfo2 deviceInfo : devices) {
            Light targetLight = null;
            if (isMeshIn) {
                for (Light light : meshInLamps) {
                    if (light.getMeshAddress() == deviceInfo.meshAddress) {
                        targetLight = light;
                        break;
                    }
                }
            } else {
                for (Light light : meshOutLamps) {
                    if (light.getMeshAddress() == deviceInfo.meshAddress) {
                        targetLight = light;
                        break;
                    }
                }
            }
            if (targetLight == null) continue;
            switch (deviceInfo.infoType) {
                case 0:
                    // Type 0: a differing status, brightness or colour marks the batch changed.
                    // The flag is not reset per device, so every later type-0 report in the batch
                    // also reschedules the refresh. Only the status is copied onto the lamp.
                    if (targetLight.getStatus() != deviceInfo.connectStatus || targetLight.getBrightness() != deviceInfo.brightness || targetLight.getColor() != Color.rgb(deviceInfo.red, deviceInfo.green, deviceInfo.blue)) {
                        updated = true;
                    }
                    targetLight.setStatus(deviceInfo.connectStatus);
                    if (updated) {
                        eventHandler.removeMessages(24);
                        eventHandler.sendEmptyMessageDelayed(24, 100);
                    }
                    break;
                case 2:
                    // Type 2: a non-empty version is stored and a refresh scheduled, which lets
                    // allLampsUpToDate eventually pass.
                    LogHelper.logInfo("版本号==" + deviceInfo.version);
                    if (!UiUtils.isEmpty(deviceInfo.version)) {
                        targetLight.setVersion(deviceInfo.version);
                        eventHandler.removeMessages(24);
                        eventHandler.sendEmptyMessageDelayed(24, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Failure step for the current lamp, also reached from the watchdog and for lamps no longer
     * listed. In a normal pass the lamp is added once to retryLamps and the next checked lamp
     * starts 3 s later. In a retry pass it stays in retryLamps and retryIndex moves on. At the
     * last lamp of either pass the round ends through finishOtaRound.
     */
    private void updateNextLamp() {
        if (isOtaRunning) {

            // Last-lamp test: 3 checked lamps end the normal pass at checkedIndex 2, and a retry
            // pass over 2 lamps ends at retryIndex 1.
            if (checkedIndex == checkedLampIds.size() - 1 || (isRetrying && retryIndex == retryLamps.size() - 1)) {
                if (!isRetrying) {
                    Light light = findLampById(checkedLampIds.get(checkedIndex));

                    if (!retryLamps.contains(light)) {
                        retryLamps.add(light);
                        if (FeatureFlags.enabled) {
                            Toast.makeText(OtaActivity.this, "升级失败，加入失败集合：" + light.getLgtName(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // checkedIndex is reset so the next batch starts at the first lamp.
                checkedIndex = 0;

                finishOtaRound();
            } else if (isRetrying && (retryLamps.size() - 1) > retryIndex) {
                Light failedLamp = retryLamps.get(retryIndex);
                if (failedLamp != null)
                    Toast.makeText(this, failedLamp.getLgtName() + UiUtils.getAppString(R.string.ota_fail), Toast.LENGTH_LONG).show();
                postNextTask(new Runnable() {
                    @Override
                    public void run() {
                        retryIndex += 1;
                        if (FeatureFlags.enabled) {
                            Toast.makeText(OtaActivity.this, ">>>OtaAgain升级下一个：" + retryIndex, Toast.LENGTH_LONG).show();
                        }
                        Light lamp = retryLamps.get(retryIndex);
                        startUpdateLamp(null, Integer.valueOf(lamp.getLgtID()));
                    }
                });
            } else if (!isRetrying) {
                Light targetLight = findLampById(checkedLampIds.get(checkedIndex));
                if (targetLight != null) {

                    if (!retryLamps.contains(targetLight)) {
                        retryLamps.add(targetLight);
                        Toast.makeText(this, targetLight.getLgtName() + UiUtils.getAppString(R.string.ota_fail), Toast.LENGTH_LONG).show();
                        if (FeatureFlags.enabled) {
                            Toast.makeText(this, "升级失败，加入失败集合：" + targetLight.getLgtName(), Toast.LENGTH_LONG).show();
                        }
                    }

                }

                this.checkedIndex += 1;
                if (FeatureFlags.enabled) {
                    Toast.makeText(OtaActivity.this, ">>>升级下一个：" + checkedIndex, Toast.LENGTH_LONG).show();
                }
                postNextTask(new Runnable() {
                    @Override
                    public void run() {
                        startUpdateLamp(null, checkedLampIds.get(checkedIndex));
                    }
                });
            }
        } else {
            // With no active run, a failure is only reported and the list rescanned through
            // message 7.
            showToastResId(R.string.ota_fail);
            eventHandler.sendEmptyMessageDelayed(7, 500);
        }
    }

    /**
     * Success step: writes the dialog's new version into the updated lamp's slot, then moves on
     * the way updateNextLamp does. In a retry pass the lamp is removed from retryLamps and
     * retryIndex stays put, because the next failed lamp slides into that index. Outside a run it
     * closes the dialog and rescans.
     */
    private void onUpdateCompleted() {
        try {
            if (isMeshIn) {
                // The bounds checks cover currentLampIndex being -1 or past the end after a
                // rescan; any exception is only logged, and the step still advances.
                if (meshInLamps != null && meshInLamps.size() > 0 && currentLampIndex >= 0 && currentLampIndex < meshInLamps.size()) {
                    meshInLamps.get(currentLampIndex).setVersion(otaDialog.getNewVersion());
                }
            } else {
                if (meshOutLamps != null && meshOutLamps.size() > 0 && currentLampIndex >= 0 && currentLampIndex < meshOutLamps.size()) {
                    meshOutLamps.get(currentLampIndex).setVersion(otaDialog.getNewVersion());
                }
            }
        } catch (Exception e) {
            LogHelper.logInfo("空指针异常或者数组越界");
        }

        if (isOtaRunning) {
            // At the last lamp the round ends; a retry success is removed first so finishOtaRound
            // sees only lamps that still fail.
            if (checkedIndex == checkedLampIds.size() - 1 || (isRetrying && retryIndex == retryLamps.size() - 1)) {
                checkedIndex = 0;
                if (isRetrying) {
                    retryLamps.remove(retryIndex);
                }

                finishOtaRound();
            } else if (!isRetrying) {
                if (FeatureFlags.enabled) {
                    Toast.makeText(OtaActivity.this, ">>>升级成功：" + checkedIndex, Toast.LENGTH_LONG).show();
                }
                eventHandler.sendEmptyMessage(24);

                Light lampUpdated = findLampById(checkedLampIds.get(checkedIndex));
                Toast.makeText(this, lampUpdated.getLgtName() + " " + UiUtils.getAppString(R.string.ota_success), Toast.LENGTH_LONG).show();
                checkedIndex += 1;
                if (FeatureFlags.enabled) {
                    Toast.makeText(OtaActivity.this, ">>>升级下一个：" + checkedIndex, Toast.LENGTH_LONG).show();
                }
                postNextTask(new Runnable() {
                    @Override
                    public void run() {
                        startUpdateLamp(null, checkedLampIds.get(checkedIndex));
                    }
                });
            } else if (isRetrying && (retryLamps.size() - 1) > retryIndex) {
                Light lampUpdated = retryLamps.get(retryIndex);
                Toast.makeText(this, lampUpdated.getLgtName() + " " + UiUtils.getAppString(R.string.ota_success), Toast.LENGTH_LONG).show();
                // For example, with retryLamps [A, B, C] and retryIndex 0, A succeeding leaves [B,
                // C], and the next task picks B at index 0.
                retryLamps.remove(retryIndex);
                eventHandler.sendEmptyMessage(24);
                if (FeatureFlags.enabled) {
                    Toast.makeText(OtaActivity.this, ">>>OtaAgain升级下一个：" + retryIndex, Toast.LENGTH_LONG).show();
                }
                Log.e("otaAgain", "升级下一个：" + retryIndex);

                postNextTask(new Runnable() {
                    @Override
                    public void run() {
                        Light lamp = retryLamps.get(retryIndex);
                        startUpdateLamp(null, Integer.valueOf(lamp.getLgtID()));
                    }
                });
            }
        } else {
            if (otaDialog != null && otaDialog.isShowing()) {
                otaDialog.dismiss();
                otaDialog = null;
            }
            isOtaRunning = false;
            showToastResId(R.string.ota_success);
            eventHandler.sendEmptyMessage(24);
            eventHandler.sendEmptyMessageDelayed(7, 500);
        }
    }

    /**
     * Handler for the numbered UI steps, created with the field initializers on the thread that
     * builds the activity.
     */
    private Handler eventHandler = new ActivityHandler(this);

    /**
     * Shows the loading overlay now and runs the Bluetooth check and scan 1 s later through
     * message 7.
     */
    private void restartScan() {
        eventHandler.sendEmptyMessage(10);
        eventHandler.sendEmptyMessageDelayed(7, 1000);
    }

    /**
     * Subscribes this activity to the service's scan, status, online-status, update-completed and
     * error events; onBackPressed removes it.
     */
    private void registerEventListeners() {
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED", this);
        this.telinkApp.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
    }

    /**
     * Entry point for every scan: checks that Bluetooth (and, before Android 12, location) is on,
     * prompting the user when it is not, and otherwise starts the service and the scan.
     */
    private void checkBluetoothAndScan() {
         // Schedules the no-lamps toast 30 s out and cancels any scan start still pending, so
         // repeated calls lead to one scan.
         eventHandler.removeMessages(16);
         eventHandler.sendEmptyMessageDelayed(16, 30000);
         eventHandler.removeCallbacks(startScanTask);

         if (BluetoothScanner.getInstance().isEnabled()) {
             // Before Android 12, scanning needs location services on; the settings screen returns
             // with request code 201.
             if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S&&!ApkInstaller.isLocationEnabled(getApplicationContext())){
                 showOptionDialog(
                         UiUtils.getAppString(com.Xone.bluetooth.light.R.string.prompt),
                         UiUtils.getAppString(com.Xone.bluetooth.light.R.string.enable_gps_tip),
                         UiUtils.getAppString(com.Xone.bluetooth.light.R.string.cancel),
                         UiUtils.getAppString(com.Xone.bluetooth.light.R.string.confirm),
                         new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 showToast(UiUtils.getAppString(com.Xone.bluetooth.light.R.string.dis_enable_gps_tip));
                             }
                         },
                         new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                 startActivityForResult(intent, 201);
                             }
                         });
             }else {
                 // With the radio requirements met, the service is started, listeners are
                 // registered and the scan begins 100 ms later through startScanTask.
                 this.telinkApp.startLightService(TelinkLightService.class);
                 registerEventListeners();
                 eventHandler.postDelayed(startScanTask, 100);
             }

        } else {

            // Bluetooth is off, so the system is asked to enable it and the answer returns with
            // request code 200; on Android 12 and later without BLUETOOTH_CONNECT nothing happens.
            Intent enableBLEIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
            startActivityForResult(enableBLEIntent, 200);
        }
    }

    /**
     * Each sort key has an even and an odd rule: 0/1 signal strength, 2/3 version, 4/5 name. The
     * popup opens with the row for the stored rule selected; any other value selects the first
     * row.
     */
    private void showSortPopup(View view) {
        int position;
        sortRule = LightPrefs.getOtaLampSortRule();
        if (sortRule == 0 || sortRule == 1) {
            position = 0;
        } else if (sortRule == 2 || sortRule == 3) {
            position = 1;
        } else if (sortRule == 4 || sortRule == 5) {
            position = 2;
        } else {
            position = 0;
        }

        List<String> items = new ArrayList<>();
        items.add(UiUtils.getAppString(R.string.sort_by_rssi));
        items.add(UiUtils.getAppString(R.string.sort_by_version));
        items.add(UiUtils.getAppString(R.string.sort_by_name));

        final View layout = getLayoutInflater().inflate(R.layout.pop_light_sort_ota, null);
        RecyclerView rv = (RecyclerView) layout.findViewById(R.id.sort_rule_lv);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL, UiUtils.getAppColor(R.color.white)));
        SortAdapter adapter = new SortAdapter(items, position, -2, null);
        rv.setAdapter(adapter);

        // The popup is measured so it can be centred above the anchor. For example, an anchor at
        // x=100 with width 80 and a popup of width 200 give x = 100 + 40 - 100 = 40, and y is the
        // anchor's top minus the popup height.
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(UiUtils.getAppColor(R.color.transparent)));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        layout.measure(0, 0);
        int popupWidth = layout.getMeasuredWidth();
        int popupHeight = layout.getMeasuredHeight();
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, viewLocation[0] + ((view.getWidth() / 2) - (popupWidth / 2)), viewLocation[1] - popupHeight);

        adapter.setOnSortListener(new SortAdapter.SortListener() {
            @Override
            public void onSortClick(View v, int position) {
                // Tapping the row of the current even rule switches to its odd partner; any other
                // tap selects the even rule of that row. Rule 2 with row 1 gives 3, rule 3 with
                // row 1 gives 2, and rule 3 with row 2 gives 4.
                if (sortRule == position * 2) {
                    sortRule = position * 2 + 1;
                } else {
                    sortRule = position * 2;
                }

                LightPrefs.setOtaLampSortRule(sortRule);

                popupWindow.dismiss();
                refreshLampList();
            }
        });
    }

    /**
     * A row tap toggles the lamp between on and off and sends the matching power command to its
     * mesh address; offline lamps only show a toast. The row is redrawn unless the list is in the
     * middle of a layout.
     */
    private void onLampSwitchClick(View itemView, int position) {
        if (position == -1) return;
        Light lamp = null;
        if (isMeshIn) {
            lamp = meshInLamps.get(position);
        } else {
            lamp = meshOutLamps.get(position);
        }
        if (lamp.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));

        } else {
            int meshAddress = lamp.getMeshAddress();
            if (lamp.getStatus() == LightStatus.OFF) {
                lamp.setStatus(LightStatus.ON);
                LightCommands.sendPowerModeAlt(meshAddress, 0, 0);
            } else if (lamp.getStatus() == LightStatus.ON) {
                lamp.setStatus(LightStatus.OFF);
                LightCommands.sendPowerMode(meshAddress, 0, 0);
            }
            if (lampRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                    && lampRecyclerView.isComputingLayout()) {
                return;
            }
            lampAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Screen start-up: the lists, loading overlay, refresh spin, adapter and watchdog are set up
     * before any scan. A quiet data sync then calls restartScan whether it succeeds or fails,
     * while checkBluetoothAndScan starts a first scan right away.
     */
    @Override
    public void loadData() {
        super.loadData();
        this.telinkApp = TelinkLightApplication.getInstance();
        this.meshInLamps = new ArrayList();
        this.meshOutLamps = new ArrayList();
        retryLamps = new ArrayList<>();

        showLoading();
        startRotateAnimation();
        initLampList();

        scheduleTimeoutCheck();
        LampDataSync.startSyncQuiet(null, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                restartScan();
            }

            @Override
            public void onError(String msg, Exception e) {
                restartScan();
            }
        });

        checkBluetoothAndScan();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        this.backButton.setOnClickListener(this);
        this.refreshButton.setOnClickListener(this);
        this.updateButton.setOnClickListener(this);
        // Switching mesh mode rescans with the other credentials and refreshes the list 100 ms
        // later.
        this.meshSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int viewId) {
                switch (group.getId()) {
                    case R.id.rg_meshSelect:
                        switch (viewId) {
                            case R.id.rb_meshIn:
                                isMeshIn = true;
                                restartScan();
                                break;
                            case R.id.rb_meshOut:
                                isMeshIn = false;
                                restartScan();
                                break;
                        }
                        eventHandler.removeMessages(24);
                        eventHandler.sendEmptyMessageDelayed(24, 100);
                        break;
                }
            }
        });
        this.selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change made by syncSelectAllCheckBox only resets the flag. A user change
                // checks or unchecks every lamp with firmware available and leaves the others as
                // they were.
                if (!ignoreCheckChange) {
                    ignoreCheckChange = true;
                } else {
                    if (isMeshIn) {
                        for (int i = 0; i < meshInLamps.size(); i++) {
                            Light item = meshInLamps.get(i);
                            FirmwareInfo firmwareInfo = FirmwareCatalog.findFirmware(item.getType(), Integer.parseInt(item.getBuildNumber()), item.getBuildLevel());
                            if(firmwareInfo!=null){
                                item.setChecked(isChecked);
                            }
                        }
                    } else {
                        for (int i = 0; i < meshOutLamps.size(); i++) {
                            Light item = meshOutLamps.get(i);
                            FirmwareInfo firmwareInfo = FirmwareCatalog.findFirmware(item.getType(), Integer.parseInt(item.getBuildNumber()), item.getBuildLevel());
                            if(firmwareInfo!=null){
                                item.setChecked(isChecked);
                            }
                        }
                    }
                    updateCheckCount();
                    eventHandler.sendEmptyMessage(9);
                }

            }
        });
        this.sortTextView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        // 128 is the window's keep-screen-on flag, which keeps the display awake during scans and
        // updates.
        getWindow().addFlags(128);
        this.backButton = (ImageButton) findViewById(R.id.img_btn_back);
        this.refreshButton = (ImageButton) findViewById(R.id.img_btn_refresh);
        this.meshSelectGroup = (RadioGroup) findViewById(R.id.rg_meshSelect);
        this.lampRecyclerView = (RecyclerView) findViewById(R.id.rv_lamps);
        this.updateButton = (Button) findViewById(R.id.btn_Update);
        this.selectAllCheckBox = (CheckBox) findViewById(R.id.check_allSelect);
        this.sortTextView = (TextView) findViewById(R.id.tv_sort);
        this.checkCountTextView = (TextView) findViewById(R.id.tv_check_count);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        // Consuming every touch makes the overlay block taps on the list beneath it while loading.
        progressContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
    }

    /**
     * Posted by checkBluetoothAndScan; it does nothing without a mesh, and with no connected
     * device it puts the service back in mesh mode before scanning.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {

            if (Mesh.getInstance() == null) return;
            if (telinkApp.getConnectDevice() == null) {
                TelinkLightService.getInstance().setMeshMode(true);
            }
            startLeScan();
        }
    };

    /**
     * pendingTask is the next-lamp step, timeoutTask the watchdog and retryCheckTask the delayed
     * start of a retry pass; each is replaced rather than stacked, and all run on uiHandler.
     */
    private Runnable pendingTask;
    private Runnable timeoutTask;
    private Runnable retryCheckTask;
    private Handler uiHandler = new Handler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logInfo("onActivityResult", requestCode, resultCode);
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S&&!ApkInstaller.isLocationEnabled(getApplicationContext())){
                    showOptionDialog(
                            UiUtils.getAppString(com.Xone.bluetooth.light.R.string.prompt),
                            UiUtils.getAppString(com.Xone.bluetooth.light.R.string.enable_gps_tip),
                            UiUtils.getAppString(com.Xone.bluetooth.light.R.string.cancel),
                            UiUtils.getAppString(com.Xone.bluetooth.light.R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showToast(UiUtils.getAppString(com.Xone.bluetooth.light.R.string.dis_enable_gps_tip));
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                    startActivityForResult(intent, 201);
                                }
                            });
                }else {
                    eventHandler.sendEmptyMessageDelayed(7, 100);
                }

            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_ble_tip));
            }
        } else if (requestCode == 201) {
            if (ApkInstaller.isLocationEnabled(getApplicationContext())) {
                eventHandler.sendEmptyMessageDelayed(7, 100);
            } else {
                showToast(UiUtils.getAppString(R.string.dis_enable_gps_tip));
            }
        }
    }

    @Override
    public void onRequestFinished(Request<String> event) {
        switch (event.getKey()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                this.onLeScan((DeviceInfoRequestB) event);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onStatusChanged((DeviceInfoRequest) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                this.onOnlineStatus((OnlineStatusRequest) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                onBluetoothError((IntegerRequest) event);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving is blocked while the progress dialog is shown. Otherwise mesh mode is turned off
     * when in mesh, or turned on with the connected device cleared when out of mesh. Every
     * registry lamp is unchecked, and the listeners, queued messages, callbacks, refresh spin and
     * version checking are stopped before the activity closes.
     */
    @Override
    public void onBackPressed() {

        if (otaDialog != null && otaDialog.isShowing()) {
            return;
        }
        if (isMeshIn) {
            TelinkLightService.getInstance().setMeshMode(false);
        } else {
            TelinkLightService.getInstance().setMeshMode(true);
            telinkApp.setConnectDevice(null);
        }
        for (Light light : Lights.getLights()) {
            light.setChecked(false);
        }

        if (otaDialog != null && otaDialog.isShowing()) {
            otaDialog.dismiss();
            otaDialog = null;
        }

        this.telinkApp.removeEventListener(this);
        this.eventHandler.removeCallbacksAndMessages(null);
        this.uiHandler.removeCallbacksAndMessages(null);
        this.refreshButton.clearAnimation();
        VersionChecker.getInstance().stopChecking();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_Update:

                // With nothing checked no pass starts; once a pass starts, version checking is
                // paused for its duration.
                if (countCheckedLamps() <= 0) {
                    showToastResId(R.string.tip_check_lamp_zero);
                    return;
                }
                VersionChecker.getInstance().stopChecking();
                this.successCount = 0;
                this.failCount = 0;

                isBatchUpdating = true;
                // totalCount is 0 when none of the checked lamps has firmware available, and the
                // tip reports that.
                totalCount = buildCheckedIds();
                if (totalCount == 0) {
                    showToastResId(R.string.ota_lamps_all_new_tip);

                } else {
                    checkedIndex = 0;
                    // The pass starts with the first lamp in checkedLampIds.
                    startUpdateLamp(null, checkedLampIds.get(0));
                }
                break;
            case R.id.img_btn_refresh:
                restartScan();
                break;
            case R.id.tv_sort:
                showSortPopup(view);
                break;
            case R.id.img_btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ota;
    }

}
