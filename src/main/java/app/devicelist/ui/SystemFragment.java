/*
 * Builds the settings screen of a lighting app. The screen is a list of rows that open other
 * activities, run a data sync, export the local database and switch a circadian mode on every
 * light. initViews finds each view and seeds the circadian toggle from the first light.
 * bindListeners makes this fragment the click target of each row, and onClick dispatches by view
 * id; several rows first check the current pin's high permission. Row visibility is recomputed in
 * onStart through refreshAll, adjusted in onResume, and redone whenever the fragment is shown
 * again. The toggle listener, onHiddenChanged and sendCircadianCommand share circadianState and
 * the suppressCircadianChange flag, which keep the state byte in step with what the toggle shows.
 */
package app.devicelist.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.widget.Space;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.HelpActivity;
import com.melrotia.bluetooth.light.activity.IdShowActivity;
import com.melrotia.bluetooth.light.activity.InstructionActivity;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.PrivacyPolicyActivity;
import com.melrotia.bluetooth.light.activity.ShareAppActivity;
import com.melrotia.bluetooth.light.activity.demo.SceneRotateActivity;
import com.melrotia.bluetooth.light.activity.devices.DisableBLEActivity;
import com.melrotia.bluetooth.light.activity.devices.ExternalDeviceActivity;
import com.melrotia.bluetooth.light.activity.energyMonitor.EnergyMonitoringActivity;
import com.melrotia.bluetooth.light.activity.ota.activity.HomeActivity;
import com.melrotia.bluetooth.light.activity.qr.QRCodeActivity;
import com.melrotia.bluetooth.light.activity.scan.NearByDevicesCheckActivity;
import com.melrotia.bluetooth.light.activity.settings.calibrate.select.GroupCalibrateSelectActivity;
import com.melrotia.bluetooth.light.activity.settings.functionTest.FunctionTestActivity;
import com.melrotia.bluetooth.light.activity.settings.paramsSetting.activity.ParamsSettingActivity;
import com.melrotia.bluetooth.light.activity.timer.TimerListActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import app.callback.ResultCallback;
import app.util.ApkInstaller;
import app.util.AppFiles;
import app.util.LampDataSync;
import app.util.LogHelper;
import app.util.RxTimers;
import app.util.UiUtils;

import dialogs.LoadingDialog;
import task.CancellableTask;
import io.reactivex.disposables.Disposable;
import app.base.BaseFragment;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import rx.SimpleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * View references are assigned only in initViews, so every method here that touches them depends
 * on initViews having run first.
 */
public class SystemFragment extends BaseFragment {

    private RelativeLayout lampInfoLayout;
    private RelativeLayout deviceInfoLayout;
    private RelativeLayout checkUpdateLayout;

    private RelativeLayout lampInfoCountLayout;
    private RelativeLayout stopCountLayout;
    private RelativeLayout clearCountLayout;
    private RelativeLayout exportCountLayout;
    private RelativeLayout nearbyCheckLayout;
    /**
     * Cancelled in onDestroy and by the stop option of the count rows; when it is null, the stop
     * option shows an error toast instead.
     */
    private CancellableTask countTask;

    private RelativeLayout otaUpdateLayout;
    private RelativeLayout calibrateLayout;
    private TextView networkErrorText;
    private Space networkErrorSpace;
    private TextView appVersionNowText;
    private TextView appVersionNewText;
    private ImageView newVersionImage;
    private TextView appVersionText;
    private RelativeLayout appVersionLayout;
    private RelativeLayout timerLayout;
    private RelativeLayout qrCodeLayout;
    private RelativeLayout shareAppLayout;
    private RelativeLayout syncDataLayout;
    private RelativeLayout sceneRotateLayout;
    private LinearLayout sceneAutoLayout;
    /**
     * Created lazily by showLoadingDialog and then reused; dismissed by dismissLoadingDialog, by
     * the sync row callbacks and in onDestroy.
     */
    private LoadingDialog loadingDialog;

    private LinearLayout lampInfoCountLine;
    private RelativeLayout functionTestLayout;
    private RelativeLayout paramsSettingLayout;
    private RelativeLayout disableBleLayout;
    private RelativeLayout energyMonitoringLayout;
    private RelativeLayout helpLayout;
    private TextView privacyPolicyText;
    private RelativeLayout physiologicalDataLayout; // 生理钟点
    private RelativeLayout appInstructionLayout;
    /**
     * Stays true until the first onHiddenChanged call of any kind, so only that first call skips
     * restoring the toggle.
     */
    private boolean isFirstLoad=true;// 是否第一次 进入
    /**
     * Circadian value, 0 or 1. The toggle listener writes it to every light, and
     * sendCircadianCommand sends it as the third command byte.
     */
    private byte circadianState = 0;
    private ToggleButton physiologicalDataToggle; // 生理钟点 开光

    @Override
    public int getLayoutId() {
        return R.layout.fragment_system;
    }

    /**
     * Reads the active network from the system ConnectivityManager. A missing service or a missing
     * active network both count as disconnected. The result is passed on as the availability flag,
     * so a connected device hides the network error text and a disconnected one shows it.
     */
    private void updateNetworkState() {
        boolean isConnected = false;
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            isConnected = network != null && network.isConnected();
        }
        if (isConnected) {
            LogHelper.logInfo("checkNetwork :网络可用");
            setNetworkErrorVisible(true);
        } else {
            LogHelper.logInfo("checkNetwork :网络断开");
            setNetworkErrorVisible(false);
        }
    }

    /**
     * Copies the app database file into the log directory under the same name, replacing any older
     * copy. Returns without copying when external storage is not mounted. Failures are logged and
     * never thrown; the result tells whether the copy completed.
     */
    public static boolean exportDatabase() {
        // Without mounted external storage the method returns false before touching any file, and
        // the export dialog turns that into its error toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        // The source path is the database path for the name localpinlamp with ".db" appended; the
        // copy keeps the name localpinlamp.db inside the log directory.
        File dbFile = new File(TelinkLightApplication.getInstance().getDatabasePath("localpinlamp") + ".db");
        File exportDir = AppFiles.getLogDirectory();
        File backup = new File(exportDir, "localpinlamp.db");
        FileChannel src = null;
        FileChannel dst = null;
        try {
            if (backup.exists())
                backup.delete();
            backup.createNewFile();
            src = new FileInputStream(dbFile).getChannel();
            dst = new FileOutputStream(backup).getChannel();
            // A single transferTo call, from position 0 over the source size, moves the file
            // channel to channel.
            src.transferTo(0, src.size(), dst);
        } catch (Exception error) {
            LogHelper.logWarn("copy dataBase to SD error.");
            error.printStackTrace();
            return false;
        } finally {
            try {
                if (src != null)
                    src.close();
                if (dst != null)
                    dst.close();
            } catch (IOException ioError) {
                LogHelper.logWarn("file close error.");
                ioError.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (countTask != null) {
            countTask.cancel();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Work happens only when the fragment becomes visible; a hide does nothing except clear
        // isFirstLoad below.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshPlaceholder();
            // The calibration row is shown only when Lights reports an auto light.
            if (Lights.hasAuto()) {
                calibrateLayout.setVisibility(View.VISIBLE);
            } else {
                calibrateLayout.setVisibility(View.GONE);
            }
            updateNetworkState();

            //如果背景改变。那么对应的生理钟点的状态也要改变。
            previousPinData = pinData;
            pinData = getCurrentPinData();

            if (!previousPinData.equals(pinData)){
                // The restore is skipped on the first call, because initViews has just seeded the
                // toggle.
                if(!isFirstLoad){
                    if (Lights.getLights() != null && Lights.getLights().size()>0){
                        // Clearing the flag makes the toggle listener return at once. Setting the
                        // toggle from stored data then neither flips circadianState nor resends
                        // the command; the flag is set back right after.
                        suppressCircadianChange = false;
                        // The toggle takes the first light's isCircadian, and circadianState is
                        // set to match, so the next user flip starts from the state that is shown.
                        physiologicalDataToggle.setChecked(Lights.getLights().get(0).getIsCircadian() == 1);
                        if (Lights.getLights().get(0).getIsCircadian() == 1){
                            circadianState = 1;
                        } else {
                            circadianState = 0;
                        }
                    } else {
                        // With no lights the toggle is switched off and circadianState is left as
                        // it was.
                        physiologicalDataToggle.setChecked(false);
                    }
                    suppressCircadianChange = true;
                }
            }
            // refreshAll then redraws the title, the network row and the feature rows for the
            // newly shown screen.
            refreshAll();
        }
        isFirstLoad=false;
    }

    @Override
    public void onResume() {
        // onResume runs after onStart, so the choices made here win over those from refreshAll.
        // The calibration row that refreshViews made visible is hidden again when no auto light
        // exists.
        super.onResume();

        appVersionLayout.setVisibility(View.VISIBLE);
        checkUpdateLayout.setVisibility(View.GONE);

        // Fills the app_version format string with the version name that ApkInstaller reads for
        // this activity.
        appVersionText.setText(String.format(UiUtils.getAppString(R.string.app_version), ApkInstaller.getVersionName(activity)));

        // The scene, count and OTA update rows are hidden on every resume, whatever earlier
        // refreshes set.
        sceneAutoLayout.setVisibility(View.GONE);
        sceneRotateLayout.setVisibility(View.GONE);

        lampInfoCountLine.setVisibility(View.GONE);

        otaUpdateLayout.setVisibility(View.GONE);
        if (Lights.hasAuto()){
            calibrateLayout.setVisibility(View.VISIBLE);
        }else {
            calibrateLayout.setVisibility(View.GONE);
        }

        paramsSettingLayout.setVisibility(View.VISIBLE);
    }

    private String previousPinData;

    private String pinData;

    private void refreshViews() {
        // The title shows the current pin's name, or the radio_more string when no pin is
        // selected.
        if (Pins.getInstance().getCurrentPin() != null){
            String name=Pins.getInstance().getCurrentPin().getName();
            titleText.setText(name);
        }else {
            titleText.setText(R.string.radio_more);
        }
        // These rows are made visible on every refresh; onResume later narrows calibration to the
        // case where an auto light exists.
        deviceInfoLayout.setVisibility(View.VISIBLE);
        physiologicalDataLayout.setVisibility(View.VISIBLE);
        calibrateLayout.setVisibility(View.VISIBLE);
        disableBleLayout.setVisibility(View.VISIBLE);
        // The energy monitoring row appears only when at least one light has type "9".
        if (hasType9Light()) { // 只有存在 9 类型 的灯的时候 才显示。
            energyMonitoringLayout.setVisibility(View.VISIBLE);
        } else {
            energyMonitoringLayout.setVisibility(View.GONE);
        }
        // app 使用说明
        if("com.melrotia.nicor.bluetooth.light3".equals(this.activity.getApplicationInfo().packageName)
                || "com.standpro.public.bluetooth.light".equals(this.activity.getApplicationInfo().packageName)){
            appInstructionLayout.setVisibility(View.VISIBLE);
        }

        helpLayout.setVisibility(View.GONE);
    }

    /**
     * Walks the shared light list and returns at the first light whose type string is "9"; an
     * empty list gives false.
     */
    private boolean hasType9Light() {
        List<Light> arrayList = Lights.getLights();
        Iterator<Light> it = arrayList.iterator();
        while (it.hasNext()) {
            if (it.next().getType().equals("9")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void bindListeners() {
        // Each row and both text views use this fragment as their click listener, so every click
        // ends in onClick, which tells them apart by view id.
        super.bindListeners();
        timerLayout.setOnClickListener(this);
        qrCodeLayout.setOnClickListener(this);
        lampInfoLayout.setOnClickListener(this);
        deviceInfoLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        sceneRotateLayout.setOnClickListener(this);
        nearbyCheckLayout.setOnClickListener(this);
        syncDataLayout.setOnClickListener(this);
        lampInfoCountLayout.setOnClickListener(this);
        stopCountLayout.setOnClickListener(this);
        clearCountLayout.setOnClickListener(this);
        exportCountLayout.setOnClickListener(this);
        otaUpdateLayout.setOnClickListener(this);
        calibrateLayout.setOnClickListener(this);
        networkErrorText.setOnClickListener(this);
        functionTestLayout.setOnClickListener(this);
        paramsSettingLayout.setOnClickListener(this);
        disableBleLayout.setOnClickListener(this);
        energyMonitoringLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);

        // Handles user changes of the toggle. It checks permission first, then for an empty light
        // list, and only then updates every light and pushes the new state to the devices.
        physiologicalDataToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // A change set from stored data is not a user change and needs no checks.
                if (!suppressCircadianChange) {
                    return;
                }

                // Without high permission on the current pin, the toggle is forced off and a
                // denial dialog is shown; circadianState and the lights stay untouched.
                if (!Pins.getInstance().isHighPermission()) {
                    physiologicalDataToggle.setChecked(false);
                    activity.showPermissionDeniedDialog();
                    return;
                }

                // With no lights there is nothing to update, so the toggle goes back off.
                if(Lights.getLights() == null || Lights.getLights().size() == 0){
                    physiologicalDataToggle.setChecked(false);
                    return;
                }

                // The state is flipped rather than read from isChecked, so it must already match
                // the toggle before any user change. That is why onViewCreated and onHiddenChanged
                // copy it from the first light.
                circadianState = (circadianState == 0) ? (byte) 1 : 0;
                // Every light gets the same value. For example, a flip from 0 to 1 sets
                // isCircadian to 1 on each light before the sync runs.
                for (int i = 0; i < Lights.getLights().size(); i++) {
                    Lights.getLights().get(i).setIsCircadian(circadianState == 0 ? 0 : 1);
                }
                // Starts the lamp data sync, which sends the circadian command once it ends.
                syncCircadianToDevices();
            }

        });
        // The privacy policy text keeps its listener but is hidden on this screen.
        privacyPolicyText.setVisibility(View.GONE);
        appInstructionLayout.setOnClickListener(this);
    }

    @Override
    public void initViews(View rootView) {
        // The title bar from the base class shows no icon and no extra view on this screen.
        titleIcon.setVisibility(View.GONE);
        titleExtraView.setVisibility(View.GONE);
        timerLayout = rootView.findViewById(R.id.rl_timer);
        qrCodeLayout = rootView.findViewById(R.id.rl_qr_code);
        lampInfoLayout = rootView.findViewById(R.id.rl_lamp_info);
        deviceInfoLayout = rootView.findViewById(R.id.rl_device_info);
        checkUpdateLayout = rootView.findViewById(R.id.rl_check_update);
        lampInfoCountLayout = rootView.findViewById(R.id.rl_lamp_info_count);
        stopCountLayout = rootView.findViewById(R.id.rl_lamp_info_count_stop);
        clearCountLayout = rootView.findViewById(R.id.rl_lamp_info_count_clear);
        exportCountLayout = rootView.findViewById(R.id.rl_lamp_info_count_export);
        otaUpdateLayout = rootView.findViewById(R.id.rl_ota_update);
        calibrateLayout = rootView.findViewById(R.id.rl_calibrate);
        networkErrorText = rootView.findViewById(R.id.tv_network_error);
        networkErrorSpace = rootView.findViewById(R.id.space_network_error);
        appVersionNowText = rootView.findViewById(R.id.tv_app_version_now);
        appVersionNewText = rootView.findViewById(R.id.tv_app_version_new);
        newVersionImage = rootView.findViewById(R.id.iv_new_version);
        appVersionLayout = rootView.findViewById(R.id.rl_app_version);
        appVersionText = rootView.findViewById(R.id.tv_app_version);
        sceneAutoLayout = rootView.findViewById(R.id.ll_scene_auto);
        sceneRotateLayout = rootView.findViewById(R.id.rl_scene_auto);
        nearbyCheckLayout = rootView.findViewById(R.id.rl_nearby_check);
        shareAppLayout = rootView.findViewById(R.id.rl_share_app);
        syncDataLayout = rootView.findViewById(R.id.sync_data);
        lampInfoCountLine = rootView.findViewById(R.id.line_lamp_info_count);
        functionTestLayout = rootView.findViewById(R.id.rl_functiontest);
        paramsSettingLayout = rootView.findViewById(R.id.rl_paramsSetting);
        disableBleLayout = rootView.findViewById(R.id.rl_disable_ble);
        energyMonitoringLayout = rootView.findViewById(R.id.rl_energy_monitoring);
        helpLayout = rootView.findViewById(R.id.rl_help);
        privacyPolicyText = rootView.findViewById(R.id.privacy_policy_id);
        physiologicalDataLayout = rootView.findViewById(R.id.physiological_data);
        appInstructionLayout = rootView.findViewById(R.id.rl_app_instruction);
        physiologicalDataToggle = rootView.findViewById(R.id.toggleBtn_physiological_data);
        // refreshViews runs here so the first frame already has its title and rows. pinData is
        // then captured as the baseline that onHiddenChanged compares against.
        refreshViews();
        pinData = getCurrentPinData();
        // Only the first light is read; with no lights, circadianState stays 0 and the toggle is
        // not set here.
        if (Lights.getLights() != null && Lights.getLights().size()>0){
            if (Lights.getLights().get(0).getIsCircadian() == 1){
                circadianState = 1;
            } else {
                circadianState = 0;
            }
            physiologicalDataToggle.setChecked(Lights.getLights().get(0).getIsCircadian() == 1);
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Cases that end in return and those that end in break behave the same, since nothing
        // follows the switch.
        switch (view.getId()) {
            case R.id.rl_timer:
                startIntent(new Intent(this.activity, TimerListActivity.class));
                return;
            case R.id.rl_qr_code:
                QRCodeActivity.launch(this.activity, true);
                return;
            case R.id.rl_lamp_info:
                startIntent(new Intent(this.activity, IdShowActivity.class));
                return;
            case R.id.rl_device_info:
                // The application keeps a reference to the host activity before the external
                // device screen opens; the cast requires the host to be a MainActivity.
                TelinkLightApplication.getInstance().setMainActivity((MainActivity) activity);
                Intent intent=new Intent(activity,ExternalDeviceActivity.class);
                startIntent(intent);
                return;
            case R.id.privacy_policy_id:{
                startIntent(new Intent(this.activity, PrivacyPolicyActivity.class));
            }
            break;
            case R.id.rl_lamp_info_count:

                // The count, stop, clear, export and scene rows each check the current pin's high
                // permission first, and show a denial dialog instead of their action.
                if(!Pins.getInstance().isHighPermission()){
                    activity.showPermissionDeniedDialog();
                    return;
                }

                // Prompts for an interval, prefilled with "30". On confirm, a whole number leads
                // to the start toast; an entry such as "abc" fails parsing and gives the time
                // error toast, and any other failure gives the general error toast.
                activity.showConfirmDialog(
                        UiUtils.getAppString(R.string.lamp_info_count),
                        UiUtils.getAppString(R.string.lamp_info_count_interval_time),
                        UiUtils.getAppString(R.string.lamp_info_count_hint),
                        "30",
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // getInput reads the text field of the activity's current
                                    // alert dialog.
                                    String intervalTime = activity.getAlertDialog().getInput();
                                    // only validates the entered interval
                                    Integer.parseInt(intervalTime);
                                    showToast(UiUtils.getAppString(R.string.lamp_info_count_start_tip));
                                }catch (NumberFormatException e){
                                    showToast(UiUtils.getAppString(R.string.lamp_info_count_time_error));
                                }catch (Exception e){
                                    showToast(UiUtils.getAppString(R.string.lamp_info_count_error));
                                }
                            }
                        });
                return;
            case R.id.rl_lamp_info_count_stop:

                if(!Pins.getInstance().isHighPermission()){
                    activity.showPermissionDeniedDialog();
                    return;
                }

                activity.showOptionDialog(
                        UiUtils.getAppString(R.string.lamp_info_count_stop),
                        UiUtils.getAppString(R.string.lamp_info_count_stop_tip),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancels the count task when one exists; otherwise an error toast
                                // tells the user that none is running.
                                if (countTask != null) {
                                    countTask.cancel();
                                    showToast(UiUtils.getAppString(R.string.lamp_info_count_stop_tip2));
                                } else {
                                    showToast(UiUtils.getAppString(R.string.lamp_info_count_stop_error));
                                }
                            }
                        });
                return;
            case R.id.rl_lamp_info_count_clear:

                if(!Pins.getInstance().isHighPermission()){
                    activity.showPermissionDeniedDialog();
                    return;
                }

                activity.showOptionDialog(
                        UiUtils.getAppString(R.string.lamp_info_count_clear),
                        UiUtils.getAppString(R.string.lamp_info_count_clear_tip),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming here only shows a toast.
                                showToast(UiUtils.getAppString(R.string.lamp_info_count_clear_tip2));
                            }
                        });
                return;
            case R.id.rl_lamp_info_count_export:

                if(!Pins.getInstance().isHighPermission()){
                    activity.showPermissionDeniedDialog();
                    return;
                }

                activity.showOptionDialog(
                        UiUtils.getAppString(R.string.lamp_info_count_export),
                        UiUtils.getAppString(R.string.lamp_info_count_export_tip),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // subscribeOn moves the copy onto an IO thread, while observeOn
                                // delivers onComplete and onError on the main thread, where the
                                // toasts are shown.
                                Observable.create(new ObservableOnSubscribe<String>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<String> emitter) {
                                        // The copy runs here on the IO thread. The emitted value
                                        // is ignored, and a failed copy ends in onError.
                                        if (!exportDatabase()) {
                                            emitter.onError(new IOException("copy database failed"));
                                            return;
                                        }
                                        emitter.onNext("");
                                        emitter.onComplete();
                                    }
                                }).observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new SimpleObserver<String>() {

                                            @Override
                                            public void onNext(String value) {
                                                // The copy already ran in subscribe.
                                            }

                                            @Override
                                            public void onComplete() {
                                                // Shown only after the copy succeeded.
                                                showToast(UiUtils.getAppString(R.string.lamp_info_count_export_tip2));
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // Reached when exportDatabase returns false, for
                                                // example when external storage is not mounted.
                                                showToast(UiUtils.getAppString(R.string.lamp_info_count_export_error));
                                            }

                                            @Override
                                            public void onSubscribe(Disposable d) {}
                                        });
                            }
                        });
                return;
            case R.id.rl_ota_update:{
                // The row is greyed before the permission check, so it stays grey even when
                // permission is denied.
                otaUpdateLayout.setBackgroundColor(UiUtils.getAppColor(R.color.light_grey));
                if(!Pins.getInstance().isHighPermission()){
                    activity.showPermissionDeniedDialog();
                    return;
                }
                ((MainActivity)activity).disconnectService();
                HomeActivity.launch(activity,true);
            }
            break;
            case R.id.rl_calibrate:
                Intent i = new Intent(activity, GroupCalibrateSelectActivity.class);
                // The calibration selector receives theme type code 0 through the
                // INTENT_KEY_THEME_TYPE_CODE extra.
                i.putExtra("INTENT_KEY_THEME_TYPE_CODE", 0);
                startIntent(i);
                return;
            case R.id.rl_nearby_check:
                ((MainActivity)activity).disconnectService();
                startIntent(new Intent(this.activity, NearByDevicesCheckActivity.class));
                return;
            case R.id.tv_network_error:
                // Opens the system settings screen when the network error text is tapped.
                startIntent(new Intent(Settings.ACTION_SETTINGS));
                return;
            case R.id.rl_share_app:
                startIntent(new Intent(this.activity, ShareAppActivity.class));
                return;
            case R.id.rl_scene_auto:

                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                    return;
                }
                Intent sceneIntent = new Intent(this.activity, SceneRotateActivity.class);
                startIntent(sceneIntent);
                return;
            case R.id.sync_data:
                // The loading dialog covers the sync and is dismissed in both callbacks before the
                // result toast. Null is passed here, where syncCircadianToDevices passes the
                // activity.
                showLoadingDialog();
                LampDataSync.startSync(null,new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        dismissLoadingDialog();
                        showToastResId(R.string.sync_data_succeed);
                    }

                    @Override
                    public void onError(String message, Exception error) {
                        dismissLoadingDialog();
                        showToastResId(R.string.sync_data_fail);
                    }
                });
                return;
            case R.id.rl_functiontest:
                startIntent(new Intent(this.activity, FunctionTestActivity.class));
                return;
            case R.id.rl_paramsSetting:{
                startIntent(new Intent(this.activity, ParamsSettingActivity.class));
            }
            return;
            case R.id.rl_disable_ble:{
                // Both buttons dismiss the warning dialog; only confirm then opens the disable
                // screen.
                activity.showOptionDialog(
                        UiUtils.getString2(activity, R.string.warning),
                        UiUtils.getString2(activity, R.string.disable_ble_tips_message),
                        UiUtils.getString2(activity, R.string.cancel),
                        UiUtils.getString2(activity, R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.dismissAlertDialog();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.dismissAlertDialog();
                                Intent intent = new Intent(activity, DisableBLEActivity.class);
                                startIntent(intent);
                            }
                        }
                );
            }
            return;
            case R.id.rl_energy_monitoring:{
                startIntent(new Intent(this.activity, EnergyMonitoringActivity.class));
            }
            return;
            case R.id.rl_help:{
                startIntent(new Intent(this.activity, HelpActivity.class));
            }
            return;

            case R.id.rl_app_instruction:
                // One package id gets a PDF manual opened through ACTION_VIEW, picked by system
                // language: "fr" in any letter case picks the French file, and anything else picks
                // the English one. Other builds open the in-app instruction screen.
                if("com.standpro.public.bluetooth.light".equals(this.activity.getApplicationInfo().packageName)){
                    String locale = getResources().getConfiguration().locale.getLanguage();//获得当前系统语言
                    String fileName;

                    if ("fr".equalsIgnoreCase(locale)) {
                        fileName = "https://manuals.example/faq_fr.pdf";
                    } else {
                        fileName = "https://manuals.example/faq_en.pdf";
                    }

                    Uri uri = Uri.parse(fileName);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setDataAndType(uri, "application/pdf");
                    startIntent(intent1);
                }else {
                    startIntent(new Intent(this.activity, InstructionActivity.class));
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws the title, the network row and the feature rows each time the fragment starts.
        refreshAll();
    }

    /**
     * Shared by onStart and onHiddenChanged. refreshViews runs last and sets several rows visible,
     * and onResume may hide some of them again afterwards.
     */
    public void refreshAll() {
        refreshPlaceholder();
        updateNetworkState();
        refreshViews();
    }

    /**
     * True means the network is available: the error text is hidden and the spacer is shown in its
     * place. False swaps the two.
     */
    public void setNetworkErrorVisible(boolean isNetworkAvailable) {
        if (isNetworkAvailable) {
            networkErrorText.setVisibility(View.GONE);
            networkErrorSpace.setVisibility(View.VISIBLE);
        } else {
            networkErrorText.setVisibility(View.VISIBLE);
            networkErrorSpace.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is created once, made non-cancelable and reused; the isShowing check keeps a
     * second call from showing it again.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setMessage(null);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(null);
            loadingDialog.show();
        }
    }

    private void refreshPlaceholder() {
    }

    /**
     * Reads the data of the first pin in the list, so at least one pin must exist or get(0)
     * throws.
     */
    private String getCurrentPinData(){
        return Pins.getInstance().getPins().get(0).getData();
    }

    /**
     * While true, the toggle listener treats a change as the user's. onHiddenChanged sets it false
     * around a setChecked from stored data, so the listener returns early.
     */
    private boolean suppressCircadianChange = true; // 控制属否执行toggle被改变时候的事件来设置数据的标志
    /**
     * Pushes the changed lamp data first and sends the circadian command after that sync, whether
     * it succeeds or fails.
     */
    private void syncCircadianToDevices() {
        // Each callback calls sendCircadianCommand once, and that call reads circadianState at
        // that moment, so the value current when the sync ends is the one sent.
        LampDataSync.startSync(activity,new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                System.out.println("onCheckedChanged没值2222");
                sendCircadianCommand();
            }
            @Override
            public void onError(String message, Exception error) {
                sendCircadianCommand();
            }
        });
    }

    private void sendCircadianCommand() {
        // circadian on/off command, sent to address 0xFFFF
        byte[] bytes = {0x02, 0x07, circadianState, 0};
        // Each value emitted by the RxTimers observable sends the same payload again through the
        // light service singleton with opcode (byte) -8.
        RxTimers.retryWithDefaults(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte) -8, 0xFFFF, bytes);
            }

            @Override
            public void onError(Throwable e) {
                // The activity's loading dialog is dismissed when the emissions end, whether
                // normally or with an error.
                activity.dismissLoadingDialog();
            }

            @Override
            public void onComplete() {
                activity.dismissLoadingDialog();
            }
        });
    }

}
