/*
 * Shows one emergency lamp or a group, sends it test, stop, reset and power commands, and pulls a
 * single lamp's stored test records from the lamp one index at a time into a sorted list. loadData
 * reads the intent extras and, for a single lamp, loadTestResults fills the list from the
 * application cache keyed by MAC address and asks the lamp for record 1. Each online-status reply
 * for this lamp then reaches onRequestFinished, which either requests the next index, lets
 * UiHandler resume after the cached records, or wipes the cache and restarts from record 1 when
 * stored timestamps no longer match the lamp. refreshUi, updateLampStateIcon and
 * updateProgressText redraw from the shared fields testResults, totalCount and lampResult. On
 * leaving, saveAndExit writes the list back into the cache and persists the whole cache as JSON,
 * while exportTestLogs writes a CSV that UiHandler then shares.
 */
package com.melrotia.bluetooth.light.activity.emergency_lamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.ELTestResult;
import com.melrotia.bluetooth.light.model.EmergencyLamp;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.widget.WrapContentLinearLayoutManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.util.LampDataSync;
import app.util.LampDataStore;
import app.util.LightCommands;
import app.util.LogHelper;
import app.util.OfflineCheckTimer;
import app.util.PinQrCode;
import app.util.SetTimeUtil;
import app.util.TimerUtils;
import app.util.UiUtils;

import app.adapter.EmergencyResultAdapter;
import app.ble.decode.DeviceStatusDecoder;
import app.util2.StringBytesUtils;
import dispatch.OnlineStatusRequest;
import dispatch.Listener;
import dispatch.Request;

import status.LightStatus;

import org.json.JSONObject;

/**
 * loadData registers the activity as a listener for online-status events only in the single-lamp
 * case, and onDestroy removes it again.
 */
public class EmergencyLampDimmingActivity extends BaseActivity implements Listener<String> {

    /**
     * Read from the intent. When true, light, emergencyLamp and macAddress stay null, and record
     * reading, the state icon and saving are skipped.
     */
    private boolean isGroup = false;
    /**
     * Mesh address taken from the intent, or -1 when it is missing, in which case loadData stops
     * early. It is then replaced by the group's or the light's own address, and every command this
     * screen sends goes to it.
     */
    private int lampAddress;
    private Light light;
    private Group group;
    /**
     * Holds the lamp's last overall result. refreshUi writes lampResult into it, or -1 while
     * loading is incomplete, and stores it back on the light.
     */
    private EmergencyLamp emergencyLamp;
    /**
     * Key for this lamp's records in the application cache. When it is blank, clearLocalData
     * returns false without touching the cache.
     */
    private String macAddress;

    private TextView lampNameView;
    private ImageButton onOffButton;
    private ImageButton stateImage;
    private Button functionButton;
    private Button dischargeButton;
    private Button stopButton;
    private RecyclerView resultList;
    private Button setButton;
    private Button resetButton;
    private Button retrieveButton;
    private Button exportButton;
    private TextView countView;
    private Button controlButton;

    /**
     * Created by setupResultList on the first refresh, so null means the list view has not been
     * bound yet.
     */
    private EmergencyResultAdapter resultAdapter;

    /**
     * Records shown in the list and saved on exit. After every insert they are re-sorted in
     * ELTestResult's natural order, and the list is passed to the adapter through setData.
     */
    public List<ELTestResult> testResults;

    /**
     * saveAndExit marks a saved record hasUpload when its key is present here, or when this map is
     * empty.
     */
    private Map<String, Map<String, Object>> uploadedRecords;       //本次从灯具读取到的记录,第一层key表示组合（时间戳+"_"+序列号），第二层的key表示字段名
    /**
     * Updated from every status reply for this lamp. Once all records are loaded, 0, 64 and 128
     * show the normal icon and any other value shows the alert icon.
     */
    private int lampResult = 0;         // 灯具结果值

    /**
     * Set from the head of the sorted cached list. UiHandler resumes reading at firstIndex + 1,
     * and refreshUi treats firstIndex >= totalCount as everything already loaded. clearLocalData
     * resets it to 0.
     */
    private int firstIndex = 0;             // 首条记录的索引
    /**
     * -1 means there is no reference yet. While it is set, a reply for record 1 carrying a
     * different timestamp causes the cache to be cleared and reading to restart.
     */
    private long firstTimeStamp = -1L;      // 索引1的记录时间戳
    /**
     * Stays -1 unless the list holds 255 records. Only then is a reply for index 255 checked
     * against it.
     */
    private long wrapTimeStamp = -1L;       // 索引255的记录时间戳，255说明曾经满过

    /**
     * Record count reported by the lamp. It stays -1 until the first status reply for this lamp
     * arrives, and -1 makes the progress text show "-".
     */
    private int totalCount = -1;

    /**
     * Set in getLayoutId by comparing the package name with one fixed value. initViews reads it to
     * show or hide the control button, so it relies on getLayoutId having been called first.
     */
    private boolean isKeiltonBuild = true;
    /**
     * Passed unchanged from the intent to both power-mode commands.
     */
    private int dimmingFlag;

    // 在主线程处理导出完成（1）和继续读取记录（100）的消息
    private static class UiHandler extends Handler {

        /**
         * Held weakly so that a queued message does not keep a closed activity alive. Messages
         * that arrive after the activity has been collected are dropped by the null check.
         */
        WeakReference<EmergencyLampDimmingActivity> activityRef;

        UiHandler(EmergencyLampDimmingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * super runs first, so callbacks and handleMessage still work; then what decides the
         * action. Message 1 ends an export and shares the file unless the path is empty. Message
         * 100 resumes record reading once the cache has been confirmed against record 1.
         */
        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            final EmergencyLampDimmingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    String filePath = String.valueOf(msg.obj);
                    activity.dismissLoadingDialog();
                    // An empty path skips sharing, but the loading dialog is still closed.
                    if (!filePath.equals("")) {
                        activity.shareFile(filePath);
                    }
                    break;
                case 100:
                    // Asks for the record after the cached head only while the count is unknown or
                    // not yet reached. Example: with a cache head index of 40 and totalCount 45,
                    // record 41 is requested; with totalCount 40 nothing is sent and only the
                    // display is refreshed.
                    if (activity.totalCount == -1 || activity.firstIndex < activity.totalCount) {
                        activity.sendCommand(activity.lampAddress, 5, activity.firstIndex + 1);
                    }
                    // The first arrival binds the adapter and the progress text. Later arrivals go
                    // through refreshUi, which also recomputes the stored result and the icon.
                    if(activity.resultAdapter!=null){
                        activity.refreshUi();
                    }else{
                        activity.setupResultList();
                        activity.updateProgressText();
                    }
                    break;
            }
        }
    }
    /**
     * Created together with the activity on the main thread, so the no-argument Handler
     * constructor binds it to the main looper, and messages posted from the event listener are
     * handled there.
     */
    private UiHandler uiHandler = new UiHandler(this);

    @Override
    public int getLayoutId() {
        // Evaluated on every layout lookup. Only an exact match with this one package name makes
        // initViews show the control button.
        isKeiltonBuild = getApplicationInfo().packageName.equals("com.melrotia.keilton.bluetooth.light3");
        return R.layout.activity_lamp_emergency;
    }

    @Override
    public void initViews() {
        // Only the title and back button of the base title bar are used here; the add and confirm
        // views are hidden.
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.GONE);
        titleTextView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        lampNameView = findViewById(R.id.tv_elName);
        onOffButton = findViewById(R.id.ib_onOff);
        stateImage = findViewById(R.id.ib_state);
        functionButton = findViewById(R.id.btn_function);
        dischargeButton = findViewById(R.id.btn_discharge);
        stopButton = findViewById(R.id.btn_stop);
        resultList = findViewById(R.id.rv_testResult);
        setButton = findViewById(R.id.btn_elSet);
        resetButton = findViewById(R.id.btn_elReset);
        retrieveButton = findViewById(R.id.btn_retrieve);
        exportButton = findViewById(R.id.btn_elExport);
        controlButton = findViewById(R.id.btn_elControl);
        // This first visibility follows the build flag. loadData later overrides it, showing the
        // button for a single lamp and hiding it for a group.
        if(isKeiltonBuild){
            controlButton.setVisibility(View.VISIBLE);
        }else{
            controlButton.setVisibility(View.GONE);
        }
        countView = findViewById(R.id.tv_count);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Every clickable view routes to this activity's onClick, which switches on the view id.
        backButton.setOnClickListener(this);
        lampNameView.setOnClickListener(this);
        onOffButton.setOnClickListener(this);
        functionButton.setOnClickListener(this);
        dischargeButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        stateImage.setOnClickListener(this);
        setButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        retrieveButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        controlButton.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        super.loadData();
        // Each load starts from an empty list. loadTestResults empties it again before filling it
        // from the cache.
        if(testResults == null){
            testResults = new ArrayList<>();
        }else{
            testResults.clear();
        }

        Intent intent = getIntent();
        if (intent != null) {
            isGroup = intent.getBooleanExtra("dimming_is_group", false);
            lampAddress = intent.getIntExtra("dimming_lamp_address", -1);
            dimmingFlag = intent.getIntExtra("dimming_flag", 0);
            // Without an address nothing is shown and no listener is registered.
            if (lampAddress == -1) return;

            // Only a single lamp listens for online-status events, which drive record reading in
            // onRequestFinished.
            if (!isGroup) {//单灯
                controlButton.setVisibility(View.VISIBLE);
                TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);

            }
            if (isGroup) {//群组
                controlButton.setVisibility(View.GONE);
                group = Groups.getGroupByAddress(lampAddress);
                // For address 0xFFFF the name view is made unclickable, so no rename dialog can
                // open.
                if (lampAddress == 0xFFFF) {
                    lampNameView.setClickable(false);
                }

                // The group view hides the state icon and the record list. Records are only read
                // for a single lamp, and a group's records are exported from the cache instead.
                if (group != null) {
                    String groupName = group.getGrpName();
                    stateImage.setVisibility(View.INVISIBLE);
                    resultList.setVisibility(View.INVISIBLE);
                    // Uses the address stored on the group as the target of every later command.
                    lampAddress = group.getGroupAddress();
                    lampNameView.setText(groupName);
                }

            } else {
                // If no light matches the mesh address, the screen keeps only the listener and
                // sends no command.
                light = Lights.getByMeshAddress(lampAddress);
                if (light != null) {
                    emergencyLamp = light.getEmergencyLamp();
                    String name = light.getLgtName();
                    lampAddress = light.getMeshAddress();
                    macAddress = light.getMacAddress();
                    lampNameView.setText(name);
                    // Starts record syncing: testResults is filled from the cache and record 1 is
                    // requested.
                    loadTestResults(macAddress);
                }
            }
        }
    }

    /**
     * Rebuilds testResults from the cached entry for macAddress and then requests record 1; the
     * reply to that request lets onRequestFinished decide whether the cache still matches the
     * lamp. When the light has no EmergencyLamp yet, a new one is created and record 1 is
     * requested without reading the cache. Each cache key has the form timestamp_index, with the
     * result stored under "testResult"; for example "1234_7" becomes a result with timestamp 1234
     * and index 7.
     */
    private void loadTestResults(String macAddress) {

        if(testResults == null){
            testResults = new ArrayList<>();
        }else{
            testResults.clear();
        }

        // A fresh map on each load means saveAndExit only sees the records read from the lamp
        // during this visit.
        uploadedRecords = new HashMap<>();

        titleTextView.setText(light.getLgtName());
        // totalCount is still -1 at this point, so unless the lamp is offline the normal icon is
        // shown until records arrive.
        updateLampStateIcon();

        if(emergencyLamp == null) {
            emergencyLamp = new EmergencyLamp();
            sendCommand(lampAddress, 5, 1);
            return;
        }
        // Starts from the stored result, so the icon reflects it once the reported count matches
        // the list size.
        lampResult = emergencyLamp.getResult();

        Map<String, Map<String, Map<String, Object>>> elMap = TelinkLightApplication.getInstance().getCache();
        if(elMap != null && elMap.size() > 0){
            Map<String, Map<String, Object>> recordsMap =  elMap.get(macAddress);
            if(recordsMap != null && recordsMap.size() > 0){
                for (Map.Entry<String, Map<String, Object>> entry : recordsMap.entrySet()) {
                    String key = entry.getKey();
                    Map<String, Object> value = entry.getValue();
                    // Keys that are blank, or that do not split into exactly two parts on "_", are
                    // skipped. A non-numeric part throws NumberFormatException.
                    if(!StringBytesUtils.isBlank(key)){
                        String[] result = key.split("_");
                        if(result.length == 2){
                            //用于记录灯的数据需不需要上传云端
                            boolean isUploadedResult = false;
                            if(value.containsKey("hasUpload")){     // 本地数据中不存在“hasUpload”字段就默认为false
                                isUploadedResult = (boolean) value.get("hasUpload");
                            }
                            int index = Integer.parseInt(result[1]);
                            int testFlag = Integer.parseInt(String.valueOf(value.get("testResult")));
                            long indexTimeStamp = Long.parseLong(result[0]);
                            ELTestResult elTestResult = new ELTestResult();
                            elTestResult.setTimeStamp(indexTimeStamp);
                            elTestResult.setHasUpload(isUploadedResult);
                            elTestResult.setResult(testFlag);
                            elTestResult.setIndex(index);
                            testResults.add(elTestResult);
                        }
                    }
                }

                // Sorting a copy and refilling keeps testResults as the same list object, now in
                // ELTestResult's natural order.
                List<ELTestResult> cloneList = new ArrayList<>(testResults);
                testResults.clear();
                Collections.sort(cloneList);
                testResults.addAll(cloneList);
            }
        }

        // 记录索引、时间戳以判断加载完成情况
        if(testResults != null && testResults.size() > 0){
            // The head gives the index to resume from, and the tail gives the reference timestamp
            // that the reply for record 1 is checked against. A full list of 255 also keeps the
            // head's timestamp as the wrap reference.
            ELTestResult recordHeadResult = testResults.get(0);
            ELTestResult recordEndResult = testResults.get(testResults.size() - 1);
            firstIndex = recordHeadResult.getIndex();
            firstTimeStamp = recordEndResult.getTimeStamp();
            if (testResults.size() == 255){
                wrapTimeStamp = recordHeadResult.getTimeStamp();
            }
        }

        updateProgressText();
        // Reading always restarts at record 1. Its reply is compared with firstTimeStamp before
        // any further record is requested.
        sendCommand(lampAddress, 5, 1);
    }

    /**
     * Binds the adapter once; after that, refreshUi only passes new data through setData.
     */
    private void setupResultList() {
        resultAdapter = new EmergencyResultAdapter(this);
        resultAdapter.setData(testResults);
        resultList.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        resultList.setAdapter(resultAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // For a lamp, the local status is flipped before the command is sent, and the current
            // brightness is saved as the last brightness when turning off. A group uses isAllOn
            // instead. isOpen true sends sendPowerMode and false sends sendPowerModeAlt, so a lamp
            // in neither the ON nor the OFF state gets sendPowerModeAlt.
            case R.id.ib_onOff:
                boolean isOpen = false;
                if (isGroup) {
                    isOpen = group.isAllOn();
                } else {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    if (light.getStatus() == LightStatus.OFF) {
                        isOpen = false;
                        light.setStatus(LightStatus.ON);
                    } else if (light.getStatus() == LightStatus.ON) {
                        isOpen = true;
                        light.setLastBrightness(light.getBrightness());
                        light.setStatus(LightStatus.OFF);
                    }
                }
                if (isOpen) {
                    LightCommands.sendPowerMode(lampAddress, 0, dimmingFlag);
                } else {
                    LightCommands.sendPowerModeAlt(lampAddress, 0, dimmingFlag);
                }
                break;

            case R.id.tv_elName:
                // Renaming needs high permission; without it a denial dialog opens.
                if (!Pins.getInstance().isHighPermission()) {
                    showPermissionDeniedDialog();
                    return;
                }
                showConfirmDialog(UiUtils.getAppString(R.string.change_light_name),
                        UiUtils.getAppString(R.string.name_tip),
                        UiUtils.getAppString(R.string.please_input_newLightName),
                        lampNameView.getText().toString(),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.done),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The input is trimmed, and an empty name is rejected before the
                                // name rule is checked.
                                String name = getAlertDialog().getInput().trim();
                                if (TextUtils.isEmpty(name)) {
                                    showToastMessage(UiUtils.getAppString(R.string.cannot_no_name));
                                    return;
                                }
                                // Names that fail PinQrCode.isSafeName show the input rule dialog.
                                // An unchanged name closes the dialog without syncing.
                                if (PinQrCode.isSafeName(name)) {
                                    dismissAlertDialog();
                                    if (!isGroup && light != null && !light.getLgtName().equals(name)) {
                                        // The unknown-lamp flag is cleared along with the rename,
                                        // and LampDataSync then pushes the change.
                                        light.setUnKnownLamp(false);
                                        lampNameView.setText(name);
                                        light.setLgtName(name);
                                        LampDataSync.syncWithActivity(EmergencyLampDimmingActivity.this);
                                    } else if (isGroup && group != null && !group.getGrpName().equals(name)) {
                                        lampNameView.setText(name);
                                        group.setGrpName(name);
                                        LampDataSync.syncWithActivity(EmergencyLampDimmingActivity.this);
                                    }
                                } else {
                                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                            UiUtils.getAppString(R.string.input_rule),
                                            UiUtils.getAppString(R.string.done));
                                }
                            }
                        }
                );

                break;

            // Function, discharge and stop send the command codes 1, 2 and 8 with parameter 0
            // through sendCommand.
            case R.id.btn_function:
                sendCommand(lampAddress, 1, 0);
                break;

            case R.id.btn_discharge:
                sendCommand(lampAddress, 2, 0);
                break;

            case R.id.btn_stop:
                sendCommand(lampAddress, 8, 0);
                break;

            // A group is refused when every member is offline. A single lamp that is not offline
            // opens the control settings screen by its light ID.
            case R.id.btn_elControl:
                if (isGroup) {
                    List<Light> lights = group.getLights();
                    boolean isAllOffline = true;
                    for (int i = 0; i < lights.size(); i++) {
                        if (lights.get(i).getStatus() != LightStatus.OFFLINE) {
                            isAllOffline = false;
                            break;
                        }
                    }
                    if (isAllOffline) {
                        showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                } else {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    EmergencyLampControlSetActivity.start(this, light.getLgtID());
                }
                break;

            // Settings open for a group when at least one member is not offline, and for a lamp
            // only when it is not offline. An empty group counts as all offline, so it is refused.
            case R.id.btn_elSet:
                if (isGroup) {
                    List<Light> lights = group.getLights();
                    boolean isAllOffline = true;
                    for (int i = 0; i < lights.size(); i++) {
                        if (lights.get(i).getStatus() != LightStatus.OFFLINE) {
                            isAllOffline = false;
                            break;
                        }
                    }
                    if (isAllOffline) {
                        showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    EmergencyLampSettingActivity.start(this, true, lampAddress);
                } else {
                    if (light.getStatus() == LightStatus.OFFLINE) {
                        showToastMessage(UiUtils.getAppString(R.string.lamp_offline_dimming));
                        return;
                    }
                    EmergencyLampSettingActivity.start(this, false, lampAddress);
                }
                break;

            case R.id.btn_elReset:
                // The first button sends command 3 to the lamp after the warning; the second
                // button only closes the dialog.
                showOptionDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.emergency_reset_alert_tip),
                        UiUtils.getAppString(R.string.I_know),
                        UiUtils.getAppString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendCommand(lampAddress, 3, 0);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAlertDialog();
                            }
                        }
                );

                break;

            case R.id.btn_retrieve:
                // Here the first button cancels and the second confirms. Confirming clears and
                // saves this lamp's cache entry, then restarts reading at record 1; if clearing
                // fails, an info dialog reports it and nothing is sent.
                showOptionDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.emergency_retrieve_tips),
                        UiUtils.getAppString(R.string.cancel),
                        UiUtils.getAppString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAlertDialog();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean cleanResult = clearLocalData();
                                if(cleanResult){
                                    sendCommand(lampAddress, 5, 1);
                                }else{
                                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                            UiUtils.getAppString(R.string.emergency_retrieve_clean_error),
                                            UiUtils.getAppString(R.string.I_know));
                                }
                            }
                        }
                );
                break;
            case R.id.btn_elExport:
                exportTestLogs();
                break;

            case R.id.title_iv_back:
                // The title back arrow saves the records before closing, the same way the system
                // back key does.
                LogHelper.logInfo("ldk--backOrSave:------开始保存数据------");
                saveAndExit(true);
                break;
            default:
                break;
        }
    }

    /**
     * Thin wrapper over LightCommands.sendCommandEleven. Callers pass 0 as param for the action
     * commands, and a record index for command 5.
     */
    public void sendCommand(int address, int command, int param) {
        LightCommands.sendCommandEleven(address, command, param);
    }

    @Override
    public void onBackPressed() {
        // Saves the records the same way as the title back arrow.
        super.onBackPressed();
        saveAndExit(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in loadData, so events stop reaching this activity.
        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    /**
     * Chooses one of three icons. The offline icon shows when the lamp is offline. The alert icon
     * shows only when every record is loaded (totalCount equals the list size) and lampResult is
     * not 0, 64 or 128. Otherwise the normal icon shows. Example: totalCount 10 with 7 records
     * shows normal whatever the result; 10 records with result 1 shows alert. It reads light, so
     * only single-lamp paths call it.
     */
    private void updateLampStateIcon() {
        if (light.getStatus() == LightStatus.OFFLINE) {
            stateImage.setImageResource(R.drawable.emergency_lamp_offline);
        } else {

            if(totalCount != testResults.size()){
                stateImage.setImageResource(R.drawable.emergency_lamp_normal);
            }else {
                if(lampResult != 128
                        && lampResult != 64
                        && lampResult != 0){
                    stateImage.setImageResource(R.drawable.emergency_lamp_alert);
                }else{
                    stateImage.setImageResource(R.drawable.emergency_lamp_normal);
                }
            }
        }
    }

    /**
     * 判断列表中是否已有相同索引的结果
     **/
    private boolean containsResult(ELTestResult searchedResult) {
        // Matches on index only, so a record with the same index but a different timestamp still
        // counts as present.
        boolean isContained = false;
        for (int i = 0; i < testResults.size(); i++) {
            if (searchedResult.getIndex() == testResults.get(i).getIndex()) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Drops this lamp from the application cache and persists the whole cache as JSON. On success
     * it empties the list, resets totalCount to -1 and firstIndex to 0 so reading starts over, and
     * returns true. It returns false for a blank MAC or a failed save, and the two reference
     * timestamps are reset in every case.
     */
    private boolean clearLocalData(){
        firstTimeStamp = -1L;
        wrapTimeStamp = -1L;
        if(StringBytesUtils.isBlank(macAddress)){
            return false;
        }else{
            Map<String, Map<String, Map<String, Object>>> elMap = TelinkLightApplication.getInstance().getCache();
            elMap.remove(macAddress);
            JSONObject json=new JSONObject(elMap);
            String elDataString = json.toString();
            LogHelper.logInfo("ldk--清除数据后再保存本地数据库数据="+elDataString);
            // The list and counters are reset only after the save succeeds.
            if(LampDataStore.saveEmergencyResult(elDataString)){
                testResults.clear();
                totalCount = -1;
                firstIndex = 0;
                TelinkLightApplication.getInstance().setCache(elMap);
                refreshUi();
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Handles online-status events. Every entry with info type 7 or 8 updates the offline timer,
     * and an entry for this lamp then updates its status, lampResult and totalCount and advances
     * record reading. Example with an empty list and totalCount 3: the reply for record 1 requests
     * record 2 and stores 1, record 2 requests 3, and record 3, being the last, is stored without
     * a further request.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onRequestFinished(Request<String> request) {
        String key = request.getKey();
        if (key.equals("com.telink.bluetooth.light.EVENT_ONLINE_STATUS")) {
            OnlineStatusRequest deviceStatusRequest = (OnlineStatusRequest) request;
            List<DeviceStatusDecoder.DeviceInfo2> deviceInfos = (List<DeviceStatusDecoder.DeviceInfo2>) deviceStatusRequest.getExtra();
            // A missing or empty device list ends the handler.
            if(deviceInfos == null || deviceInfos.size() == 0){
                return;
            }
            for (DeviceStatusDecoder.DeviceInfo2 deviceNotificationInfo : deviceInfos){
                LogHelper.logInfo("ldk--DeviceNotificationInfo==",deviceNotificationInfo.toString());
                if (deviceNotificationInfo.infoType != 8 && deviceNotificationInfo.infoType != 7) {
                    continue;
                }
                // Offline entries are added to OfflineCheckTimer and the others are removed, for
                // every device in the list, not only this lamp.
                if (deviceNotificationInfo.connectStatus == LightStatus.OFFLINE){
                    OfflineCheckTimer.getInstance().addId(deviceNotificationInfo.meshAddress);
                }else {
                    OfflineCheckTimer.getInstance().removeId(deviceNotificationInfo.meshAddress);
                }

                if (light != null) {
                    int deviceId = deviceNotificationInfo.meshAddress;
                    LightStatus getLightStatus = light.getStatus();
                    if(deviceId == light.getMeshAddress()){
                        // A lamp coming back online calls SetTimeUtil.touch. An offline report
                        // does not change the light's status here.
                        if (getLightStatus == LightStatus.OFFLINE && deviceNotificationInfo.connectStatus != LightStatus.OFFLINE) {
                            SetTimeUtil.getInstance().touch();
                        }
                        if (deviceNotificationInfo.connectStatus != LightStatus.OFFLINE) {
                            light.setStatus(deviceNotificationInfo.connectStatus);
                        }
                        lampResult = deviceNotificationInfo.getEmergencyLampTestResult();
                        totalCount = deviceNotificationInfo.getEmergencyLampRecordTotalCount();
                        int recordIndex = deviceNotificationInfo.getEmergencyLampRecordIndex();

                        // Below the count, a reply is either the check of record 1 against the
                        // cache or the next expected record.
                        if(recordIndex < totalCount){
                            // When the cache has a reference, the timestamp of record 1 decides.
                            // If it is equal, the cached list still matches the lamp and UiHandler
                            // resumes after the cached head. If it differs, the cache is cleared
                            // and reading restarts at record 1; if clearing fails, a dialog closes
                            // the screen.
                            if(firstTimeStamp != -1 && recordIndex == 1){
                                long recordsEndStamp = deviceNotificationInfo.getEmergencyLampTimeStamp();
                                if(recordsEndStamp == firstTimeStamp){
                                    Message message = new Message();
                                    message.what = 100;
                                    uiHandler.sendMessage(message);
                                    return;
                                }else{
                                    boolean cleanResult = clearLocalData();
                                    if(cleanResult){
                                        sendCommand(lampAddress, 5, 1);
                                    }else{
                                        showSingleButtonDialog(UiUtils.getAppString(R.string.prompt),
                                                UiUtils.getAppString(R.string.emergency_retrieve_clean_error),
                                                UiUtils.getAppString(R.string.I_know),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        finish();
                                                    }
                                                }
                                        );
                                    }
                                }
                            }else if (testResults != null && recordIndex == testResults.size() + 1) {
                                sendCommand(lampAddress, 5, recordIndex + 1);

                                ELTestResult elTestResult = new ELTestResult();
                                elTestResult.setHasUpload(false);
                                elTestResult.setResult(deviceNotificationInfo.getEmergencyLampTestResult());
                                elTestResult.setIndex(deviceNotificationInfo.getEmergencyLampRecordIndex());
                                elTestResult.setTimeStamp(deviceNotificationInfo.getEmergencyLampTimeStamp());
                                // Duplicates by index are dropped. A new record goes into
                                // uploadedRecords under timestamp_index, and the list is
                                // re-sorted. An empty list takes the first record directly.
                                if(testResults.size() > 0){
                                    if (containsResult(elTestResult)) {
                                        return;
                                    }
                                    testResults.add(elTestResult);
                                    //本次获取到的数据加入缓存，全部数据在退出时保存
                                    String key2 = elTestResult.getTimeStamp()+"_"+elTestResult.getIndex();
                                    Map<String, Object> valuePojo = new HashMap<>();
                                    valuePojo.put("testResult",elTestResult.getResult());
                                    uploadedRecords.put(key2,valuePojo);
                                    List<ELTestResult> cloneList = new ArrayList<>(testResults);
                                    testResults.clear();
                                    Collections.sort(cloneList);
                                    testResults.addAll(cloneList);
                                }else{
                                    testResults.add(elTestResult);
                                    String key2 = elTestResult.getTimeStamp()+"_"+elTestResult.getIndex();
                                    Map<String, Object> valuePojo = new HashMap<>();
                                    valuePojo.put("testResult",elTestResult.getResult());
                                    uploadedRecords.put(key2,valuePojo);
                                }

                                refreshUi();
                            }
                            // Records below the count never reach the final-record handling below.
                            continue;
                        }
                        // Reached when recordIndex is at or above totalCount. If exactly one
                        // record is still missing, this reply is the last one and is stored unless
                        // its index is already present.
                        if(testResults.size() + 1 == totalCount){
                            ELTestResult elTestResult = new ELTestResult();
                            elTestResult.setHasUpload(false);
                            elTestResult.setResult(deviceNotificationInfo.getEmergencyLampTestResult());
                            elTestResult.setIndex(deviceNotificationInfo.getEmergencyLampRecordIndex());
                            elTestResult.setTimeStamp(deviceNotificationInfo.getEmergencyLampTimeStamp());
                            if (containsResult(elTestResult)) {
                                return;
                            }
                            testResults.add(elTestResult);

                            //本次获取到的数据加入缓存，全部数据在退出时保存
                            if(testResults.size() == 255 ){
                                // When the list reaches 255 records, the timestamps of index 1 and
                                // index 255 become the new references for later checks.
                                for (int i = 0; i < testResults.size(); i++) {
                                    ELTestResult indexResult = testResults.get(i);
                                    if(indexResult.getIndex() == 1){
                                        firstTimeStamp = indexResult.getTimeStamp();
                                    }else if(indexResult.getIndex() == 255){
                                        wrapTimeStamp = indexResult.getTimeStamp();
                                    }
                                }
                            }

                            String key2 = elTestResult.getTimeStamp()+"_"+elTestResult.getIndex();
                            Map<String, Object> valuePojo = new HashMap<>();
                            valuePojo.put("testResult",elTestResult.getResult());
                            uploadedRecords.put(key2,valuePojo);

                        }else {
                            // Otherwise only a reply for index 255 is checked, and only while a
                            // wrap reference exists; every other reply ends the handler.
                            if(wrapTimeStamp == -1
                            || recordIndex != 255){
                                return;
                            }
                            long currentTimeStamp = deviceNotificationInfo.getEmergencyLampTimeStamp();
                            // With the same timestamp at index 255, the list is kept only if its
                            // index-1 timestamp still equals firstTimeStamp. A mismatch there, or
                            // a different timestamp at index 255, clears the cache and restarts at
                            // record 1.
                            if(currentTimeStamp == wrapTimeStamp){
                                long recordsEndStamp = -1L;
                                for (int i = 0; i < testResults.size(); i++) {
                                    ELTestResult elTestResult = testResults.get(i);
                                    if (elTestResult.getIndex() == 1){
                                        recordsEndStamp = elTestResult.getTimeStamp();
                                        break;
                                    }
                                }
                                if(recordsEndStamp == firstTimeStamp){
                                    return;
                                }else{
                                    boolean cleanResult = clearLocalData();
                                    if(cleanResult){
                                        sendCommand(lampAddress, 5, 1);
                                    }else{
                                        showSingleButtonDialog(UiUtils.getAppString(R.string.prompt),
                                                UiUtils.getAppString(R.string.emergency_retrieve_clean_error),
                                                UiUtils.getAppString(R.string.I_know),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        finish();
                                                    }
                                                }
                                        );
                                    }
                                }
                            }else{
                                boolean cleanResult = clearLocalData();
                                if(cleanResult){
                                    sendCommand(lampAddress, 5, 1);
                                }else{
                                    showSingleButtonDialog(UiUtils.getAppString(R.string.prompt),
                                            UiUtils.getAppString(R.string.emergency_retrieve_clean_error),
                                            UiUtils.getAppString(R.string.I_know),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    finish();
                                                }
                                            }
                                    );
                                }
                            }
                        }

                        // A stored final record and a restart both end here: the list is re-sorted
                        // and redrawn.
                        List<ELTestResult> cloneList = new ArrayList<>(testResults);
                        testResults.clear();
                        Collections.sort(cloneList);
                        testResults.addAll(cloneList);
                        refreshUi();
                    }

                }
            }
        }
    }

    /**
     * Posts its work to the UI thread, so the event listener and the handler can both call it. For
     * a group it only closes the loading dialog.
     */
    private void refreshUi() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGroup) {
                    dismissLoadingDialog();
                } else {
                    dismissLoadingDialog();
                    // Once firstIndex has reached a known totalCount, the result is read back from
                    // the stored lamp. Otherwise the stored lamp gets lampResult when the list is
                    // complete and -1 while it is incomplete. Example: totalCount 10 with 10
                    // records stores lampResult; with 8 records it stores -1.
                    if(totalCount != -1 && firstIndex >= (totalCount)){
                        lampResult = emergencyLamp.getResult();
                    }else{
                        emergencyLamp.setResult(totalCount == testResults.size() ? lampResult : -1);
                        light.setEmergencyLamp(emergencyLamp);
                    }
                    updateLampStateIcon();
                    if (resultAdapter == null) {
                        setupResultList();
                    } else {
                        resultAdapter.setData(testResults);
                    }
                    updateProgressText();
                }
            }
        });
    }

    /**
     * Packs the three extras that loadData reads back; the keys must match the ones used there.
     */
    public static void start(Activity activity, int lampAddress, boolean isGroup,int dimmingFlag) {
        Intent intent = new Intent(activity, EmergencyLampDimmingActivity.class);
        intent.putExtra("dimming_lamp_address", lampAddress);
        intent.putExtra("dimming_is_group", isGroup);
        intent.putExtra("dimming_flag", dimmingFlag);
        activity.startActivity(intent);
    }

    /**
     * 按下退出键或回退键时保存数据
     **/
    private void saveAndExit(boolean isFinish) {
        // Groups keep no records on this screen and close directly.
        if(isGroup){
            finish();
        }else{
            // Without a light or its type nothing can be saved, and the dialog's only button
            // closes the screen.
            if(light == null || light.getType() == null) {
                dismissLoadingDialog();
                showOptionDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.save_failed),
                        UiUtils.getAppString(R.string.I_know),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        },
                        null
                );
                return;
            }
            // Only the types "147" and "148" write records back; other lamps just close.
            if(light.getType().equals("147") || light.getType().equals("148")){
                Map<String, Map<String, Map<String, Object>>> elMap = TelinkLightApplication.getInstance().getCache();
                // The lamp's cache entry is replaced by the current list, so cached records that
                // are not in testResults are dropped. An empty list leaves the old entry
                // untouched.
                Map<String, Map<String, Object>> recordsMap = new HashMap<>();

                if (testResults != null && testResults.size() > 0) {
                    for (int i = 0; i < testResults.size(); i++) {
                        Map<String, Object> valuePojo = new HashMap<>();
                        ELTestResult elTestResult = testResults.get(i);
                        String key2 = elTestResult.getTimeStamp()+"_"+elTestResult.getIndex();
                        // Example: if this visit read records A and B from the lamp, only A and B
                        // are saved with hasUpload true and the older cached ones with false. If
                        // nothing was read, all are saved as true, and isFinish false would mark
                        // all of them false.
                        valuePojo.put("hasUpload", isFinish &&
                                            (uploadedRecords.size() == 0 || uploadedRecords.get(key2) != null));   // 标记灯的数据需不需要上传云端
                        valuePojo.put("index",elTestResult.getIndex());
                        valuePojo.put("testResult",elTestResult.getResult());
                        valuePojo.put("timeStamp",elTestResult.getTimeStamp());
                        recordsMap.put(key2,valuePojo);
                    }
                    elMap.put(macAddress,recordsMap);

                }
                // The whole cache, not just this lamp, is written as one JSON string. If saving
                // fails, a dialog is shown whose button still closes the screen.
                JSONObject json=new JSONObject(elMap);
                String elDataString = json.toString();
                LogHelper.logInfo("ldk--保存本地数据库数据="+elDataString);
                if(LampDataStore.saveEmergencyResult(elDataString)){
                    dismissLoadingDialog();
                    finish();
                }else{
                    dismissLoadingDialog();
                    showOptionDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.save_failed),
                            UiUtils.getAppString(R.string.I_know),
                            null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            },
                            null
                    );
                }
            }else{
                dismissLoadingDialog();
                finish();
            }
        }
    }

    /**
     * Shows the total and loaded counts through a format string, with "-" for an unknown total.
     * Example: totalCount 12 with 5 records passes "12" and "5".
     */
    private void updateProgressText() {
        countView.setVisibility(View.VISIBLE);
        String totalNum = totalCount < 0 ? "-" : String.valueOf(totalCount);
        String recordsNum = testResults != null ? String.valueOf(testResults.size()) : "0";
        String fullText = getString(R.string.emergency_loading_progress, totalNum, recordsNum);
        countView.setText(fullText);
    }

    /**
     * Writes a GBK-encoded CSV of test records and hands its path to UiHandler, which shares it;
     * nothing happens without a current pin. The file goes to the Download folder of external
     * storage when that folder is writable, and otherwise to the app's internal files folder. A
     * single lamp exports testResults, while a group exports each emergency member's records from
     * the application cache.
     */
    private void exportTestLogs() {

        boolean sCanExternal= Environment.getExternalStorageDirectory().canWrite();

        if (Pins.getInstance().getCurrentPin() != null) {
            // Names differ only by minute, so a second export within the same minute reuses the
            // name and FileOutputStream overwrites the earlier file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HHmm");
            long currentTimestamp = System.currentTimeMillis();
            String timestamp = dateFormat.format(new Date(currentTimestamp));
            String fileName = "test_logs_" + timestamp + ".csv";
            File file = null;
            if(sCanExternal) {
                String path= Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
                showLoadingDialog();
                file = new File(path, fileName);
            }else{
                String path= getApplicationContext().getFilesDir().getAbsolutePath();
                if(!path.equals("")){
                    showLoadingDialog();
                    file = new File(path, fileName);
                }
            }
            // The loading dialog is shown only when a file was chosen. It is closed by UiHandler
            // after success, or in the catch block.
            if(file != null){
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "GBK");
                    BufferedWriter mBufWriter = new BufferedWriter(outputStreamWriter);
                    // After the header, each lamp's first data row carries its ID and name, and
                    // its later rows leave those two columns empty.
                    mBufWriter.write("Light ID,Light Name,test_time,test_type,test_result");
                    mBufWriter.newLine();
                    if (isGroup) {
                        if(group != null){
                            List<Light> lightsForGroup = group.getLights();
                            if(lightsForGroup.size() > 0){
                                for (int i = 0; i < lightsForGroup.size(); i++) {

                                    Light thisLight = lightsForGroup.get(i);
                                    // Members that are neither type 148 nor type 147 and that
                                    // isEmergencyLamp does not accept are skipped.
                                    if(!(thisLight.getType().equals("148") || thisLight.getType().equals("147") ||  thisLight.isEmergencyLamp(thisLight.getType()))){
                                        continue;
                                    }
                                    // 灯结果检索
                                    Map<String, Map<String, Map<String, Object>>> recordTable = TelinkLightApplication.getInstance().getCache();
                                    // An empty cache skips the member without a row, while a cache
                                    // with no entry for this member's MAC writes a "no
                                    // record,error" row.
                                    if(recordTable == null || recordTable.size() == 0){
                                        continue;
                                    }
                                    Map<String, Map<String, Object>> thisLightRecords = recordTable.get(thisLight.getMacAddress());
                                    if(thisLightRecords == null || thisLightRecords.size() == 0){
                                        mBufWriter.write(thisLight.getLgtID()+","+thisLight.getLgtName()+",no record,error");
                                        mBufWriter.newLine();
                                        continue;
                                    }


                                    Set<Map.Entry<String, Map<String, Object>>> indexAndResult = thisLightRecords.entrySet();
                                    Iterator<Map.Entry<String, Map<String, Object>>>  iter = indexAndResult.iterator();
                                    List<ELTestResult> testResults = new ArrayList<>();
                                    // Iterates by count with one shared iterator. Each key is
                                    // parsed as timestamp_index as in loadTestResults, and every
                                    // record is marked as uploaded because it only feeds the
                                    // export.
                                    for (int j = 0; j < indexAndResult.size(); j++) {
                                        Map.Entry<String, Map<String, Object>> entry = iter.next();
                                        String key = entry.getKey();
                                        Map<String, Object> value = entry.getValue();
                                        if(!StringBytesUtils.isBlank(key)){
                                            String[] result = key.split("_");
                                            if(result.length == 2){
                                                int index = Integer.parseInt(result[1]);
                                                int testFlag = Integer.parseInt(String.valueOf(value.get("testResult")));
                                                long indexTimeStamp = Long.parseLong(result[0]);
                                                ELTestResult elTestResult = new ELTestResult();
                                                elTestResult.setTimeStamp(indexTimeStamp);
                                                elTestResult.setHasUpload(true);
                                                elTestResult.setResult(testFlag);
                                                elTestResult.setIndex(index);
                                                testResults.add(elTestResult);
                                            }
                                        }
                                    }

                                    // Both lists end up in the same sorted order; cloneList is
                                    // read below, while testResults only bounds the loop.
                                    List<ELTestResult> cloneList = new ArrayList<>(testResults);
                                    testResults.clear();
                                    Collections.sort(cloneList);
                                    testResults.addAll(cloneList);

                                    if(testResults.size() <= 0){
                                        continue;
                                    }
                                    for (int j = 0; j < testResults.size(); j++ ){
                                        // The stored timestamp counts five-minute steps (5*60*1000
                                        // ms) after a fixed base date parsed by TimerUtils; 12
                                        // steps, for example, is 3,600,000 ms, one hour after the
                                        // base. Inside daylight time one hour is taken off, and
                                        // substring(0,16) keeps yyyy-MM-dd HH:mm without the
                                        // seconds.
                                        long stamp = cloneList.get(j).getTimeStamp()*5*60*1000 + TimerUtils.parseDate("yyyy-MM-dd HH:mm:ss","2023-01-01 00:00:00");
                                        SimpleDateFormat simpleDateFormat =
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                Locale.getDefault());
                                        Date resultOfDate =  new Date(stamp);
                                        String strDate = simpleDateFormat.format(resultOfDate);
                                        if(TimerUtils.isInDaylightTime(resultOfDate)){
                                            strDate =simpleDateFormat.format(TimerUtils.minusOneHour(resultOfDate));
                                        }
                                        String testTime = strDate.substring(0,16);
                                        LogHelper.logInfo("ldk--testTime==",testTime);
                                        int testResult = cloneList.get(j).getResult();
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String testType = "";
                                        // Bit 0x40 picks the function test label, and otherwise
                                        // bit 0x80 picks the discharge label. With both bits set
                                        // the function label wins; with neither, the type column
                                        // stays empty.
                                        if ((testResult & 0x40) != 0) {
                                            testType = UiUtils.getAppString(R.string.emergency_function_test);
                                        }
                                        else if ((testResult & 0x80) != 0) {
                                            testType = UiUtils.getAppString(R.string.emergency_discharge_test);
                                        }
                                        // A result of exactly 128 or 64 prints the normal text.
                                        // Any other value lists each set bit from 0x01 to 0x20 in
                                        // turn, joined by "/". Example: 0x45 sets 0x40, 0x04 and
                                        // 0x01, so the type is function test and the result is the
                                        // b1 and b3 strings joined by "/".
                                        if(testResult == 128 || testResult == 64) {
                                            stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_normal));
                                        } else {
                                            if ((testResult & 1) != 0) {
                                                if (stringBuilder.length() <= 1){
                                                    stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b1));
                                                }
                                                else {
                                                    stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b1));
                                                }
                                            }
                                            if ((testResult & 2) != 0) {
                                                if (stringBuilder.length() <= 1){
                                                    stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b2));
                                                }
                                                else {
                                                    stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b2));
                                                }
                                            }
                                            if ((testResult & 4) != 0) {
                                                if (stringBuilder.length() <= 1){
                                                    stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b3));
                                                }
                                                else {
                                                    stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b3));
                                                }
                                            }
                                            if ((testResult & 8) != 0) {
                                                if (stringBuilder.length() <= 1){
                                                    stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b4));
                                                }
                                                else {
                                                    stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b4));
                                                }
                                            }
                                            if ((testResult & 0x10) != 0) {
                                                if (stringBuilder.length() <= 1){
                                                    stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b5));
                                                }
                                                else {
                                                    stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b5));
                                                }
                                            }
                                            if ((testResult & 0x20) != 0) {
                                                if (stringBuilder.length() <= 1){
                                                    stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b6));
                                                }
                                                else {
                                                    stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b6));
                                                }
                                            }
                                        }
                                        String resultContent = stringBuilder.toString();
                                        // Only the lamp's first row names it.
                                        if(j == 0){
                                            mBufWriter.write(thisLight.getLgtID()+","+thisLight.getLgtName()+","+testTime+","+testType+","+resultContent);
                                            mBufWriter.newLine();
                                        }else {
                                            mBufWriter.write(","+","+testTime+","+testType+","+resultContent);
                                            mBufWriter.newLine();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A single lamp uses the in-memory, already sorted testResults, which
                        // includes records read during this visit that are not saved yet.
                        if(light != null && (light.getType().equals("148") || light.getType().equals("147") ||  light.isEmergencyLamp(light.getType()))){
                            if(testResults.size() > 0){
                                for (int i = 0; i < testResults.size(); i++ ){
                                    // Uses the same five-minute-step conversion and daylight
                                    // adjustment as the group branch.
                                    long stamp = testResults.get(i).getTimeStamp()*5*60*1000 + TimerUtils.parseDate("yyyy-MM-dd HH:mm:ss","2023-01-01 00:00:00");
                                    SimpleDateFormat simpleDateFormat =
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                            Locale.getDefault());
                                    Date resultOfDate =  new Date(stamp);
                                    String strDate = simpleDateFormat.format(resultOfDate);
                                    if(TimerUtils.isInDaylightTime(resultOfDate)){
                                        strDate =simpleDateFormat.format(TimerUtils.minusOneHour(resultOfDate));
                                    }
                                    String testTime = strDate.substring(0,16);
                                    LogHelper.logInfo("ldk--testTime==",testTime);
                                    int testResult = testResults.get(i).getResult();
                                    StringBuilder stringBuilder = new StringBuilder();
                                    String testType = "";
                                    if ((testResult & 0x40) != 0) {
                                        testType = UiUtils.getAppString(R.string.emergency_function_test);
                                    }
                                    else if ((testResult & 0x80) != 0) {
                                        testType = UiUtils.getAppString(R.string.emergency_discharge_test);
                                    }
                                    if(testResult == 128 || testResult == 64) {
                                        stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_normal));
                                    } else {
                                        if ((testResult & 1) != 0) {
                                            if (stringBuilder.length() <= 1){
                                                stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b1));
                                            }
                                            else {
                                                stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b1));
                                            }
                                        }
                                        if ((testResult & 2) != 0) {
                                            if (stringBuilder.length() <= 1){
                                                stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b2));
                                            }
                                            else {
                                                stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b2));
                                            }
                                        }
                                        if ((testResult & 4) != 0) {
                                            if (stringBuilder.length() <= 1){
                                                stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b3));
                                            }
                                            else {
                                                stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b3));
                                            }
                                        }
                                        if ((testResult & 8) != 0) {
                                            if (stringBuilder.length() <= 1){
                                                stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b4));
                                            }
                                            else {
                                                stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b4));
                                            }
                                        }
                                        if ((testResult & 0x10) != 0) {
                                            if (stringBuilder.length() <= 1){
                                                stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b5));
                                            }
                                            else {
                                                stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b5));
                                            }
                                        }
                                        if ((testResult & 0x20) != 0) {
                                            if (stringBuilder.length() <= 1){
                                                stringBuilder.append(UiUtils.getAppString(R.string.emergency_test_result_b6));
                                            }
                                            else {
                                                stringBuilder.append("/").append(UiUtils.getAppString(R.string.emergency_test_result_b6));
                                            }
                                        }
                                    }
                                    String resultContent = stringBuilder.toString();
                                    if(i == 0){
                                        mBufWriter.write(light.getLgtID()+","+light.getLgtName()+","+testTime+","+testType+","+resultContent);
                                        mBufWriter.newLine();
                                    }else {
                                        mBufWriter.write(","+","+testTime+","+testType+","+resultContent);
                                        mBufWriter.newLine();
                                    }
                                }
                            }else{
                                // An emergency lamp with no records still gets one row, so it
                                // appears in the file.
                                mBufWriter.write(light.getLgtID()+","+light.getLgtName()+",no record,error");
                                mBufWriter.newLine();
                            }
                        }
                    }
                    mBufWriter.flush();
                    mBufWriter.close();
                    outputStreamWriter.close();
                    outputStream.close();
                    // Message 1 carries the path to UiHandler, which closes the loading dialog and
                    // opens the share chooser.
                    Message message = new Message();
                    message.what = 1;
                    message.obj = file.getPath();
                    uiHandler.sendMessage(message);
                } catch (IOException e) {
                    // On a write failure the loading dialog is closed and a save-failed toast is
                    // shown instead of sharing.
                    e.printStackTrace();
                    dismissLoadingDialog();
                    showToastResId(R.string.save_failed);
                }
            }
        }
    }

    /**
     * Shares the CSV through a chooser as text/csv, using a content URI from FileProvider with the
     * authority packageName + ".fileProvider". FileProvider requires a provider declared with that
     * authority and a path covering the export folder, otherwise getUriForFile throws
     * IllegalArgumentException.
     */
    private void shareFile(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        Uri uriForFile = FileProvider.getUriForFile(this,
            TelinkLightApplication.getInstance().getPackageName()+".fileProvider",
            new File(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        startActivity(Intent.createChooser(shareIntent, "File Sharing"));
    }

}
