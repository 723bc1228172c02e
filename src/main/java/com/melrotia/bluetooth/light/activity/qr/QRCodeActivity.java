/*
 * Screen that lists saved zone pins, shares them as QR codes and CSV files, and scans QR codes
 * either to import a zone or to log in to a contractor server whose project tree of zones it then
 * shows. Local pins come from Pins and are shown through visiblePins. Tree zones are gathered into
 * tcPins and merged into the global pin list, but kept out of the local list. Server replies reach
 * MessageHandler, which caches data, rebuilds the tree or inserts new nodes. A zone change resets
 * the light sessions, imports the pin, calls pushZoneUpdate and ends in postDelayFinish.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BasePermissionActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import app.adapter.PinAdapter;
import bean.TcEvent.TcEventItem;
import bean.TcTreeData.TcTreeNode;
import app.callback.ApiClient;
import app.callback.ResultCallback;
import app.contractor.AesCipher;
import app.contractor.ContractorClient;
import app.contractor.ContractorData;
import dialogs.QrCodeDialog;
import nodeview.NodeViewFactory;
import rx.SimpleObserver;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import app.util2.StringBytesUtils;
import app.tree.TreeNode;
import app.tree.TreeView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.util.ActivityStack;
import app.util.LampDataSync;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.PinFileImporter;
import app.util.PinQrCode;
import app.util.TimerUtils;
import app.util.UiUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QRCodeActivity extends BasePermissionActivity {
    /**
     * Request code for the scanner activity; onActivityResult only reacts to this code with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_SCAN_QRCODE = 1;
    /**
     * Side of the QR bitmaps in pixels, set in loadData to two thirds of the screen width. The
     * division runs first, e.g. 1080 / 3 * 2 = 720 and 1000 / 3 * 2 = 666.
     */
    int qrSize;
    private NestedScrollView mScrollView;
    private RelativeLayout rlQrCodeScan;
    private RecyclerView mRvPin;
    PinAdapter pinAdapter;
    /**
     * Local, non-contractor pins shown in the list. The same list object is handed to PinAdapter,
     * so it is cleared and refilled in place rather than replaced.
     */
    List<Pin> visiblePins;
    QrCodeDialog qrDialog;
    /**
     * Pin in use. It is reread from Pins after a tree import and when a server node is inserted,
     * and compared by data with tree zones and list rows.
     */
    Pin currentPin;
    /**
     * The list returned by Pins.getInstance().getPins() in reloadPins. loadTcPins edits it and
     * writes it back, and filterPins rebuilds visiblePins from it.
     */
    private List<Pin> pins;
    private LinearLayout mTcView;
    /**
     * Null until a tree is shown. buildTreeFromList clears it before each search rebuild, and
     * setZonePath and refreshParentNodes skip their tree work while it is null.
     */
    TreeView treeAdapter;
    private TextView selectPinZone;
    private SearchView mSearchView;
    private ContractorClient mTcLoginManager;
    /**
     * Account read from LightPrefs in initLoginState. onResume logs in with it, and message 101
     * compares it with LightPrefs to decide whether cached tree data may be reused.
     */
    private String savedUserName;
    private String savedPassword;
    private String savedDomain;
    /**
     * Account parsed from the last scanned login QR code. When a login fails, the stored account
     * is wiped only if it equals these values.
     */
    private String pendingUserName;
    private String pendingPassword;
    private String pendingDomain;
    /**
     * Tree data version cached from earlier sessions and read in loadData. Message 101 compares it
     * with the server's version.
     */
    private int savedServerVersion;
    private List<TcTreeNode> treeData;
    /**
     * Pins built from the zone leaves of the server tree by collectZones. The tree callbacks look
     * zones up here by tcId.
     */
    private List<Pin> tcPins;
    /** The tree node a new zone was posted under; its reply (msg 203) is inserted there. */
    private long syncParentId = -1;
    /**
     * Set when syncCurrentZone falls back to the first local pin. postDelayFinish then stays on
     * this screen instead of leaving it.
     */
    private boolean zoneChanged = false;
    /**
     * Debounce state for the search box: one handler and runnable are reused, and searchTextValue
     * holds the lowercased query read by the filters.
     */
    private Handler mSearchHandler;
    private Runnable mSearchRunnable;
    private String searchTextValue;
    private Disposable mSearchDisposable;
    /**
     * True when the change came from selecting a zone in the list or the tree; postDelayFinish
     * then returns to MainActivity without the success dialog. showCreateQrDialog clears it.
     */
    boolean isSyncTCData = false;
    /**
     * Taken from the launch intent. When false, the title is hidden and postDelayFinish simply
     * finishes this screen.
     */
    private boolean isAllowCreateQrCode = true;
    /**
     * Gate for the automatic login in onResume. It is set in loadData and by the HOME key, and
     * cleared before the scanner or share chooser opens, so coming back from them does not log in
     * again.
     */
    private boolean isNeedLogin = false;
    /**
     * Collects the Rx subscriptions for search, tree rebuilds and node inserts; onDestroy disposes
     * them all.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Holds the activity through a weak reference so pending messages don't keep a destroyed
     * screen alive. Messages that arrive after the activity is collected are dropped.
     */
    private static class MessageHandler extends Handler{
        WeakReference<QRCodeActivity> activityWeakReference;
        MessageHandler(QRCodeActivity activity){
            activityWeakReference = new WeakReference<>(activity);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            QRCodeActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Sent by exportCsv with the written file path. An empty path skips sharing.
                case 1:
                    String result = String.valueOf(msg.obj);
                    activity.dismissLoadingDialog();
                    if (!result.equals("")) {
                        activity.shareFile(result);
                    }
                    break;
                // Connection to the contractor server failed. The payload is only logged, and the
                // user sees the connection-failed dialog.
                case -1:
                    activity.dismissLoadingDialog();
                    String tcConnectFailedData = msg.obj.toString();
                    LogHelper.logInfo("qrc--tcConnectFailedData=",tcConnectFailedData);
                    activity.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.connect_failed), UiUtils.getAppString(R.string.I_know));
                    break;
                case -2:
                    activity.dismissLoadingDialog();
                    // The payload is a numeric error code: 10001 to 10003 each pick a specific
                    // message, and any other code shows the generic server error.
                    int code = Integer.parseInt(msg.obj.toString());
                    LogHelper.logInfo("qrc--tcLoginFailedData=",""+code);
                    switch (code) {
                        case 10001:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail), UiUtils.getAppString(R.string.user_or_pswd_wrong), UiUtils.getAppString(R.string.I_know));
                            break;
                        case 10002:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail), UiUtils.getAppString(R.string.user_logged_out), UiUtils.getAppString(R.string.I_know));
                            break;
                        case 10003:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail), UiUtils.getAppString(R.string.tc_user_frozen), UiUtils.getAppString(R.string.I_know));
                            break;
                        default:
                            activity.showInfoDialog(UiUtils.getAppString(R.string.tc_login_feail), UiUtils.getAppString(R.string.server_error), UiUtils.getAppString(R.string.I_know));
                            break;
                    }
                    // The stored account and cached tree are wiped and the tree hidden only when
                    // the failed login used the stored credentials. A failed login from a newly
                    // scanned code leaves an existing account in place.
                    if (LightPrefs.getTcUserName().equals(activity.pendingUserName) && LightPrefs.getTcPsw().equals(activity.pendingPassword) && LightPrefs.getTcDomain().equals(activity.pendingDomain)) {
                        LightPrefs.setTcUserName("");
                        LightPrefs.setTcPsw("");
                        LightPrefs.setTcDomain("");
                        LightPrefs.setTcToken("");
                        LightPrefs.setTcData("");
                        LightPrefs.setTcVersion(0);
                        activity.mTcView.setVisibility(View.GONE);
                    }
                    activity.dismissLoadingDialog();
                    break;
                case -3:
                    activity.dismissLoadingDialog();
                    String tcLoginFailedData = msg.obj.toString();
                    // The token message is shown only when the payload is blank; otherwise the
                    // case just closes the loading dialog.
                    if (StringBytesUtils.isBlank(tcLoginFailedData)){
                        activity.showInfoDialog(UiUtils.getAppString(R.string.prompt),"token is null!", UiUtils.getAppString(R.string.I_know));
                    }
                    break;
                case 101:
                    // Login succeeded: arg1 carries the server data version and obj the token used
                    // for fetching.
                    int serverVersion = msg.arg1;
                    String tcToken = msg.obj.toString();
                    String newUserName = LightPrefs.getTcUserName();
                    String newPassword = LightPrefs.getTcPsw();
                    String newDomainName = LightPrefs.getTcDomain();
                    //比较本地储存跟二维码的值。如果一样，拿本地储存和版本号与服务器的比较， 如果不一样，去初始化数据
                    LogHelper.logInfo("qrc--UserMsg=","newUserName="+newUserName+",newDomainName="+newDomainName+",localUserName="+activity.savedUserName
                            +",localDomainName="+ activity.savedDomain);
                    // Same account as when the screen opened: fresh data is fetched only if the
                    // stored version is not newer than the server's. E.g. stored 5 against server
                    // 5 or 6 fetches, while stored 6 against server 5 rebuilds from the cached
                    // JSON. A different account always fetches.
                    if (activity.savedUserName.equals(newUserName) && activity.savedPassword.equals(newPassword) && activity.savedDomain.equals(newDomainName)){
                        LogHelper.logInfo("qrc--serverVersion=",serverVersion+",localVersion="+ activity.savedServerVersion);
                        if (activity.savedServerVersion <= serverVersion){
                            activity.mTcLoginManager.fetchData(tcToken);
                        }else{
                            String tcData = LightPrefs.getTcData();
                            // Blank cached data leaves the tree as it is, and no fetch is made.
                            if (!StringBytesUtils.isBlank(tcData)){
                                activity.treeData = ContractorData.parseList(tcData);
                                activity.refreshTree();
                            }
                        }
                    }else{
                        activity.mTcLoginManager.fetchData(tcToken);
                    }
                    break;
                case 102:
                    // Raw tree JSON from the server. dispatchData parses it and is handed this
                    // same handler, so its results come back as further messages.
                    String serverTCData = msg.obj.toString();
                    LogHelper.logInfo("qrc--QR-serverTCData=",serverTCData);
                    if (!StringBytesUtils.isBlank(serverTCData)) {
                        ContractorData.dispatchData(activity.messageHandler, serverTCData);
                    }
                    break;
                case 202:
                    // Parsed top-level tree entries. treeData is refilled in place, and a new list
                    // is created only on first use.
                    List<TcTreeNode> dataItems = (List<TcTreeNode>) msg.obj;
                    if (activity.treeData == null) {
                        activity.treeData = new ArrayList<>();
                    }else{
                        activity.treeData.clear();
                    }
                    activity.treeData.addAll(dataItems);
                    //如果当前树状图Data有数据，配置tree树状图对象，否则将当前pin中数据显示在界面上
                    if (activity.treeData.size() > 0) {
                        // A non-empty tree is cached as JSON in LightPrefs, so a later login with
                        // an unchanged version (message 101) can rebuild it without fetching.
                        String tcData = ContractorData.toJson(activity.treeData);
                        LogHelper.logInfo("qrc--QR-TCData=",tcData);
                        LightPrefs.setTcData(tcData);
                        LogHelper.logInfo("qrc--dataBeanSize=",activity.treeData.size());
                        activity.refreshTree();
                    } else {
                        // An empty tree hides the tree view and shows only the local pins.
                        activity.mTcView.setVisibility(View.GONE);
                        activity.refreshPinList();
                    }
                    break;
                // The inserted zone is placed under the parent stored by pushZoneUpdate, after
                // which the tree is rebuilt and the success dialog shown.
                case 203:
                    //根据id添加新预置空间，刷新当前界面。
                    activity.fetchAndAddNode((TcEventItem) msg.obj);
                    break;
            }
        }

    }
    /**
     * Writes the path from the top project down to the selected zone leaf into the given view,
     * joined by arrows, e.g. "Proj→Building→Zone". It does nothing when no tree is shown or the
     * selected node is not a level-8 zone leaf.
     */
    public void setZonePath(TextView editText) {
        if (treeAdapter == null){
            return;
        }
        TreeNode selectedNode = treeAdapter.getSelectedNode();
        if (selectedNode == null || selectedNode.getLevel() != 8){
            return;
        }
        StringBuilder zonePath = new StringBuilder();
        zonePath.append("→").append(selectedNode.getValue());
        TreeNode parentNode = selectedNode.getParent();
        int level = parentNode.getLevel();
        // The walk counts down from the parent's level, assuming each parent sits one level above
        // its child as addTreeNodes assigns them. Trace for Zone under Building (1) under Proj
        // (0): "→Zone", then "→Building→Zone", and the loop ends. The level-0 project is then
        // prepended without an arrow.
        while (level > 0){
            zonePath.insert(0, "→" + parentNode.getValue());
            level = parentNode.getLevel() - 1;
            parentNode = parentNode.getParent();
        }
        zonePath.insert(0, parentNode.getValue());
        editText.setText(zonePath.toString());
    }

    /**
     * Setup order: read the intent flag, size the QR codes, switch ApiClient to long mode
     * (onDestroy sets it back to short), load the local pins, create the contractor client on the
     * shared handler and read the cached login.
     */
    @Override
    public void loadData() {
        super.loadData();
        // Set so the first onResume after creation logs in with the stored account.
        isNeedLogin = true;
        isAllowCreateQrCode = getIntent().getBooleanExtra("is_allow_create_qr_code", isAllowCreateQrCode);
        titleTextView.setVisibility(isAllowCreateQrCode ? View.VISIBLE : View.INVISIBLE);
        qrSize = UiUtils.getScreenWidth(this) / 3 * 2;
        ApiClient.getInstance().setMode(ApiClient.Mode.MODE_LONG);
        reloadPins();
        currentPin = Pins.getInstance().getCurrentPin();
        tcPins = new ArrayList<>();
        mTcLoginManager = new ContractorClient(messageHandler);
        savedServerVersion = LightPrefs.getTcVersion();
        initLoginState();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        rlQrCodeScan.setOnClickListener(this);
    }

    /**
     * Closes the current light sessions, clears the data sessions and re-enables auto connect.
     * Each zone change on this screen calls it before switching pins, so the app reconnects for
     * the new zone.
     */
    public void resetLightService() {
        TelinkLightApplication.getInstance().closeSessions();
        TelinkLightApplication.getInstance().resetDataSessions();
        TelinkLightService.getInstance().setAutoConnect(true);
    }

    @Override
    public void initViews() {
        titleTextView.setText(R.string.share);
        backButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(UiUtils.getAppString(R.string.create));
        confirmTextView.setOnClickListener(this);
        mScrollView = findViewById(R.id.page_scrollView);
        rlQrCodeScan = findViewById(R.id.rl_qr_code_scan);
        mTcView = findViewById(R.id.ll_tcView);
        mRvPin = findViewById(R.id.rv_pin);
        selectPinZone = findViewById(R.id.tv_zone_select);
        mSearchView = findViewById(R.id.sv);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint(UiUtils.getAppString(R.string.Search_QR_Code_name));
        // Touching the scroll area or the list hides the keyboard and clears search focus.
        // Returning false lets the touch still scroll.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSearchView.clearFocus();
                return false;
            }
        });
        mRvPin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSearchView.clearFocus();
                return false;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Lowercased so that filterZones and filterPins, which lowercase the names, match
                // regardless of case.
                searchTextValue = newText.toLowerCase();
                // The handler and runnable are created on the first keystroke. Each later
                // keystroke cancels the pending filter and restarts the 500 ms wait, so the filter
                // runs once typing pauses.
                if (mSearchHandler == null) {
                    mSearchHandler = new Handler();
                    mSearchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            applySearchFilter();
                        }
                    };
                } else {
                    mSearchHandler.removeCallbacks(mSearchRunnable);
                }
                mSearchHandler.postDelayed(mSearchRunnable, 500);
                return false;
            }
        });
    }

    /**
     * Shows the loading dialog and reads the stored account. With no cached tree data the local
     * list is built at once, and refreshPinList closes the dialog. Otherwise the list waits for
     * the login reply.
     */
    private void initLoginState() {
        showLoadingDialog();
        savedUserName = LightPrefs.getTcUserName();
        savedPassword = LightPrefs.getTcPsw();
        savedDomain = LightPrefs.getTcDomain();
        if (StringBytesUtils.isBlank(LightPrefs.getTcData())) {
            mTcView.setVisibility(View.GONE);
            refreshPinList();
        }
    }

    /**
     * Checks the pin at position, unchecks the previous one and moves the chosen pin to the top.
     * After add(0), every element shifts by one, so the old copy sits at position + 1: selecting
     * index 2 in [A,B,C] gives [C,A,B,C], and removing index 3 leaves [C,A,B]. Then the pins are
     * saved and the chosen one applied.
     */
    public void selectPin(int position) {
        Pin selectedPin = visiblePins.get(position);
        currentPin.setChecked(false);
        selectedPin.setChecked(true);
        visiblePins.add(0, selectedPin);
        visiblePins.remove(position + 1);
        PinQrCode.savePinsToFile();
        PinQrCode.applyPin(selectedPin);
    }

    /**
     * Runs 500 ms after the last keystroke. The scan row is hidden while a query is active. A tree
     * search still in flight is removed from the composite, which also disposes it, before a new
     * one starts.
     */
    private void applySearchFilter() {
        if (TextUtils.isEmpty(searchTextValue)){
            rlQrCodeScan.setVisibility(View.VISIBLE);
        }else {
            rlQrCodeScan.setVisibility(View.GONE);
        }
        if (mSearchDisposable != null) {
            compositeDisposable.remove(mSearchDisposable);
        }
        // With no tree data only the local list is filtered and the tree stays hidden.
        if (treeData == null || treeData.isEmpty()) {
            mTcView.setVisibility(View.GONE);
            filterPins();
            return;
        }
        // Filtering and tree building run on an io thread, and the result is shown on the main
        // thread.
        mSearchDisposable = Observable.just(treeData)
                .subscribeOn(Schedulers.io())
                .map(this::filterTree)
                .map(this::buildTreeFromList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTreeFiltered);
        compositeDisposable.add(mSearchDisposable);
    }

    /**
     * Ignores its argument and reads treeData directly. An empty query copies the whole tree;
     * otherwise filterZones keeps only the matching zones and their ancestors.
     */
    private List filterTree(List items) throws Exception {
        List<TcTreeNode> source = new ArrayList<>();
        if (TextUtils.isEmpty(searchTextValue)){
            source.addAll(treeData);
        }else {
            source.addAll( filterZones(this.treeData,new ArrayList<>(treeData.size()), searchTextValue));
        }
        return source;
    }

    /**
     * Clears treeAdapter before building, so setZonePath and refreshParentNodes skip their tree
     * work until showTcTree creates a new one.
     */
    private TreeNode buildTreeFromList(List listData) throws Exception {
        treeAdapter = null;
        return buildTree(listData);
    }

    /**
     * A root with no children means nothing matched, so the tree view is hidden. The local list is
     * filtered in both cases.
     */
    private void onTreeFiltered(TreeNode root) throws Exception {
        if (root.hasChildren()) {
            showTcTree(root);
        }else {
            mTcView.setVisibility(View.GONE);
        }
        filterPins();
    }

    private void openScanner() {
        Intent intent = new Intent();
        intent.setClass(QRCodeActivity.this, MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_SCAN_QRCODE);
        // Cleared so returning from the scanner does not trigger the login in onResume.
        isNeedLogin = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN_QRCODE && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_code_result");
            if (scanResult != null) {
                // Text containing the marker is a zone QR code. After confirmation it is imported
                // under the default new-code name and pushed with no server data, so no tree post
                // is made.
                if (scanResult.contains("&%@3&%@")){
                    showOptionDialog(UiUtils.getAppString(R.string.use_new_qrCode), UiUtils.getAppString(R.string.sure_use_new_qrCode),
                            UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), null, new View.OnClickListener() {
                                @SuppressLint("NotifyDataSetChanged")
                                @Override
                                public void onClick(View v) {
                                    resetLightService();
                                    PinQrCode.importPin(false, scanResult, UiUtils.getAppString(R.string.new_qrCode_name), false);
                                    pinAdapter.notifyDataSetChanged();
                                    pushZoneUpdate(true,true,null,null,-1);
                                }
                            });
                }else {
                    // Other text of at least 128 characters is treated as an encrypted login code.
                    // Once decrypted it must split on ^ into at least four fields: fields 1 to 3
                    // are user name, password and domain, and field 0 is not used. Shorter text or
                    // fewer fields shows the old-version message.
                    if (scanResult.length()>= 128){
                        String serverUrlLink = AesCipher.decrypt(scanResult);
                        String[] split = serverUrlLink.split("\\^");
                        if (split.length >= 4){
                            pendingUserName = split[1];
                            pendingPassword = split[2];
                            pendingDomain = split[3];
                            showLoadingDialog();
                            LogHelper.logInfo("qrc--TCLogin","去登录TC");
                            if (isNetworkAvailable()){
                                // The client is recreated if needed, so a login can start even
                                // when it has not been set up.
                                if (mTcLoginManager == null) {
                                    mTcLoginManager = new ContractorClient(messageHandler);
                                }
                                mTcLoginManager.login(pendingUserName,pendingPassword,pendingDomain);
                            }else {
                                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.connect_failed), UiUtils.getAppString(R.string.I_know));
                            }
                        }else {
                            showInfoDialog(UiUtils.getAppString(R.string.prompt),  UiUtils.getAppString(R.string.qr_code_version_1), UiUtils.getAppString(R.string.I_know));
                        }
                    }else {
                        showInfoDialog(UiUtils.getAppString(R.string.prompt),  UiUtils.getAppString(R.string.qr_code_version_1), UiUtils.getAppString(R.string.I_know));
                    }

                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The title create button opens the create dialog without a parent node. The scan row asks
        // for the camera permission, and onPermissionResult opens the scanner only when it is
        // granted.
        int id = v.getId();
        if (id == R.id.title_tv_confirm) {
            showCreateQrDialog(null);
        } else if (id == R.id.rl_qr_code_scan) {
            requestAppPermissions(new String[]{Manifest.permission.CAMERA});
        }
    }

    @Override
    public void onPermissionResult(boolean permissionGranted) {
        if (permissionGranted){
            openScanner();
        }
    }


    @Override
    protected void onDestroy() {
        // Disposes all pending Rx work, returns ApiClient to short mode and closes the open
        // dialogs, including a showing QR dialog.
        super.onDestroy();
        compositeDisposable.dispose();
        ApiClient.getInstance().setMode(ApiClient.Mode.MODE_SHORT);
        dismissAlertDialog();
        if (qrDialog!=null && qrDialog.isShowing()){
            qrDialog.dismiss();
            qrDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs in again with the stored account only when all three values are non-blank and
        // isNeedLogin is set. The results come back to MessageHandler as 101 or as an error case.
        if (!StringBytesUtils.isBlank(savedUserName) && !StringBytesUtils.isBlank(savedPassword) && !StringBytesUtils.isBlank(savedDomain) && isNeedLogin) {
            showLoadingDialog();
            mTcLoginManager.login(savedUserName, savedPassword, savedDomain);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_code;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME sets isNeedLogin, so the next resume logs in again.
        if(KeyEvent.KEYCODE_HOME==keyCode){
            isNeedLogin = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 判断网络是否连接
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;

        // A missing connectivity service counts as offline, and so does a network that exists but
        // is not connected.
        if (manager != null) {
            networkInfo = manager.getActiveNetworkInfo();
        } else {
            networkInfo = null;
        }

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        LogHelper.logInfo("checkNetwork :" + "网络断开");
        return false;
    }

    /**
     * Walks the server tree depth first and turns each childless zone into a Pin in tcPins. Each
     * such pin is marked contractor, checked when its data equals currentPin's, and high
     * permission unless its assign type is "user". Non-zone branches are collapsed and walked with
     * their own assign type; a zone that has children is neither walked nor collected. It appends
     * to tcPins, and loadTcPins empties that list before calling it.
     */
    public void collectZones(String childAssignType,List<TcTreeNode> nodeList) {
        for (int i = 0; i < nodeList.size(); i++) {
            TcTreeNode bean = nodeList.get(i);
            List<TcTreeNode> childList = bean.getChildren();
            if (childList != null && childList.size() > 0) {
                String subAssignType = bean.getAssignType();
                List<TcTreeNode> list = bean.getChildren();
                List newList = new ArrayList(list);
                if (!bean.getDataType().equals("zone")) {
                    bean.setExpand(false);
                    collectZones(subAssignType,newList);
                }
            } else {
                if (bean.getDataType().equals("zone")) {
                    // Both branches give the parent's assign type, e.g. a zone under an
                    // "adminuser" building becomes "adminuser". Zones at the top level get the ""
                    // passed in.
                    String assignType = childAssignType.equals("user")?"user":childAssignType;
                    bean.setAssignType(assignType);
                    // The zone holding the current pin is expanded, and expandMatching brings its
                    // ancestors in line and caches the tree JSON.
                    if (currentPin.getData().equals(bean.getPin())){
                        bean.setExpand(true);
                        expandMatching(treeData, bean);
                    }else {
                        bean.setExpand(false);
                    }
                    Pin pin = new Pin();
                    pin.setData(bean.getPin());
                    pin.setTcId(bean.getId());
                    pin.setDataType(bean.getDataType());
                    pin.setContractorProj(true);
                    pin.setName(bean.getName());
                    pin.setChecked(currentPin.getData().equals(bean.getPin()));
                    pin.setAssignType(bean.getAssignType());
                    pin.setHighPermission(!bean.getAssignType().equals("user"));
                    tcPins.add(pin);
                }
            }
        }
    }
    /**
     * Rebuilding runs on the main thread, where the list adapter reads the same lists; the tree
     * view is created in onTreeLoaded.
     */
    private void refreshTree() {
        // With no tree, only the local pin selection is rechecked.
        if (treeData == null || treeData.isEmpty()) {
            mTcView.setVisibility(View.GONE);
            syncCurrentZone();
        } else {
            // The disposable is kept in the composite, so onDestroy cancels a rebuild that has not
            // been delivered yet.
            Disposable disposable = Observable.just(treeData)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .map(this::loadTreeFromList)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onTreeLoaded);
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Ignores the list and rebuilds from treeData through loadTcPins.
     */
    private TreeNode loadTreeFromList(List listData) throws Exception {
        return loadTcPins();
    }

    /**
     * Order: start a data sync whose reply closes the loading dialog, show the new tree, then
     * check whether a tree or local zone is still selected.
     */
    private void onTreeLoaded(TreeNode root) throws Exception {
        syncNodeData();
        showTcTree(root);
        syncCurrentZone();
    }

    /**
     * Reloads visiblePins and attaches a fresh adapter and layout manager. The old divider is
     * removed first, so repeated calls don't stack dividers. The header then shows the current
     * pin's name, or its full tree path for a contractor zone.
     */
    private void refreshPinList() {
        reloadPins();
        if (mRvPin.getItemDecorationCount() > 0) {
            RecyclerView.ItemDecoration decoration = mRvPin.getItemDecorationAt(0);
            mRvPin.removeItemDecoration(decoration);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        pinAdapter = new PinAdapter(this, visiblePins, new PinItemListener(this));
        mRvPin.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, 1, UiUtils.getTintedColor(this, R.attr.custom_attr_app_content_bg_color), 10);
        mRvPin.addItemDecoration(itemDecoration);
        mRvPin.setAdapter(pinAdapter);
        dismissLoadingDialog();
        LogHelper.logInfo("qrc--setZoneName=","去设置TC选中pin的名称");
        if (!currentPin.isContractorProj()){
            selectPinZone.setText(currentPin.getName());
        }else {
            setZonePath(selectPinZone);
        }
    }

    /**
     * Decides which pin stays active when no tree zone is checked. If currentPin differs from the
     * first local pin and is unchecked or a contractor zone, the first local pin is imported and
     * pushed, and zoneChanged keeps the screen open. Otherwise the current local pin is moved to
     * the top. With a checked tree zone nothing is changed. refreshPinList runs on every path
     * except the import.
     */
    private void syncCurrentZone() {
        boolean isTCSelect = false;
        for (int i = 0; i< tcPins.size(); i++){
            if (tcPins.get(i).isChecked()){
                isTCSelect = true;
                break;
            }
        }
        if (!isTCSelect){
            reloadPins();
            if (!visiblePins.isEmpty() && !currentPin.getData().equals(visiblePins.get(0).getData())){
                // A contractor currentPin with no checked tree zone means its zone is no longer in
                // the tree, so the first local pin takes over.
                if (!currentPin.isChecked() || currentPin.isContractorProj()){
                    visiblePins.get(0).setChecked(true);
                    currentPin = visiblePins.get(0);
                    selectPinZone.setText(currentPin.getName());
                    zoneChanged = true;
                    resetLightService();
                    PinQrCode.importPin(false, currentPin.getData(), currentPin.getName(), false);
                    if (pinAdapter != null) {
                        pinAdapter.notifyDataSetChanged();
                    }
                    pushZoneUpdate(false,true,null,null,-1);
                    return;
                }else {
                    visiblePins.get(0).setChecked(false);
                    // Rows are compared by data; the matching row is replaced by currentPin at
                    // index 0 with the same add-then-remove shift as selectPin.
                    for (int j = 0; j < visiblePins.size(); j++) {
                        if (currentPin.getData().equals(visiblePins.get(j).getData())) {
                            visiblePins.add(0,currentPin);
                            visiblePins.remove(j+1);
                        }
                    }
                }
            }
        }
        refreshPinList();
    }

    /**
     * Shows the completion dialog with only an OK button. OK sets debugMode and, when backToMain
     * is true, returns to MainActivity through ActivityStack; otherwise the dialog just closes.
     */
    private void showSyncSuccessDialog(boolean backToMain) {
        showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.change_qrCode_complete_toast), null,
                UiUtils.getAppString(R.string.scan_text_ok), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TelinkLightApplication.debugMode = true;
                        if (backToMain) {
                            ActivityStack.getInstance().returnTo(MainActivity.class);
                        }
                    }
                });
    }

    /**
     * Starts LampDataSync and then ends in one of two ways. If data or name is empty or dataId is
     * -1, it goes straight to saveAndSync. With all three set, the new zone is posted to the
     * contractor server and syncParentId keeps the parent for the 203 reply, which then shows the
     * success dialog. A failed sync always falls back to saveAndSync.
     */
    public void pushZoneUpdate(boolean isShowSyncDialog,boolean finishQrCodeActivity,String data, String name, long dataId){
        LampDataSync.startSync(QRCodeActivity.this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(data) || TextUtils.isEmpty(name) || dataId == -1){
                    saveAndSync(isShowSyncDialog,finishQrCodeActivity);
                }else {
                    syncParentId = dataId;
                    mTcLoginManager.syncAppData(LightPrefs.getTcUserName(), LightPrefs.getTcPsw(), LightPrefs.getTcDomain(),data,name,"zone",dataId);
                }
            }

            @Override
            public void onError(String code, Exception error) {
                saveAndSync(isShowSyncDialog,finishQrCodeActivity);
            }
        });
    }

    /**
     * When isShowSyncDialog is set, currentPin's QR code is saved first, with finishQrCodeActivity
     * passed through, and postDelayFinish runs from the save callback whether it succeeds or
     * fails. Otherwise postDelayFinish runs at once.
     */
    public void saveAndSync(boolean isShowSyncDialog,boolean finishQrCodeActivity) {
        if (isShowSyncDialog) {
            PinQrCode.saveQrCode(QRCodeActivity.this, currentPin, false, finishQrCodeActivity, new PinQrCode.SaveCallback() {
                @Override
                public void onSucceed() {
                    LogHelper.logInfo("保存", "onSaveSucceed()");
                    postDelayFinish();
                }

                @Override
                public void onFailed(String error) {
                    LogHelper.logInfo("保存", "onSaveFailed:" + error);
                    postDelayFinish();
                }
            });
        } else {
            postDelayFinish();
        }
    }

    /**
     * Waits 1500 ms, then on the main thread closes the loading dialog and stops the light
     * service. Unless zoneChanged is set, it leaves: with creation allowed it shows the success
     * dialog after a create or scan, or returns to MainActivity directly after a zone selection;
     * without it the screen just finishes. Errors from the timer are ignored.
     */
    private void postDelayFinish() {
        Observable.timer(1500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onNext(Long tick) {
                        dismissLoadingDialog();
                        TelinkLightApplication.getInstance().stopLightService(TelinkLightService.class);
                        if (!zoneChanged) {
                            if (isAllowCreateQrCode) {
                                if (!isSyncTCData) {
                                    showSyncSuccessDialog(true);
                                } else {
                                    TelinkLightApplication.debugMode = true;
                                    ActivityStack.getInstance().returnTo(MainActivity.class);
                                }
                            } else {
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Saves the renamed pin at positionId and refreshes the list whether the save succeeds or
     * fails. RenameSaveCallback calls it after the data sync.
     */
    public void savePin(int positionId) {
        PinQrCode.saveQrCode(QRCodeActivity.this, visiblePins.get(positionId), false, true, new PinQrCode.SaveCallback() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSucceed() {
                LogHelper.logInfo("保存", "onSaveSucceed()");
                pinAdapter.notifyDataSetChanged();
                dismissLoadingDialog();
            }
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onFailed(String error) {
                LogHelper.logInfo("保存", "onSaveFailed:" + error);
                pinAdapter.notifyDataSetChanged();
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Refills visiblePins in place with the non-contractor pins from Pins, and points pins at the
     * list Pins currently returns. The adapter sees the change only after a notify or a new
     * adapter.
     */
    private void reloadPins() {
        if (visiblePins == null) {
            visiblePins = new ArrayList<>();
        } else {
            visiblePins.clear();
        }
        pins = Pins.getInstance().getPins();
        for (int i = 0; i < pins.size(); i++) {
            Pin bean = pins.get(i);
            if (!bean.isContractorProj()) {
                visiblePins.add(bean);
            }
        }
    }

    /**
     * Starts a data sync whose only effect here is to close the loading dialog, plus a save-failed
     * toast on error.
     */
    private void syncNodeData(){
        LampDataSync.startSync(QRCodeActivity.this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
            }

            @Override
            public void onError(String code, Exception error) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }
        });;
    }

    /**
     * Inserts the server's new zone into treeData off the main thread, and handles the result back
     * on it. node and item are the same object passed through just().
     */
    private void fetchAndAddNode(TcEventItem node){
        Disposable disposable = Observable.just(node)
                .subscribeOn(Schedulers.io())
                .map(item -> insertScannedNode(node,item))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onInsertResult);
        compositeDisposable.add(disposable);
    }

    private Boolean insertScannedNode(TcEventItem node,TcEventItem item) throws Exception {
        // currentPin is reread so the rebuild in onInsertResult compares against the latest pin.
        currentPin = Pins.getInstance().getCurrentPin();
        TcTreeNode treeNode = ContractorData.convertToItem(item);
        // The event id is the new node's own; it goes under the node it was posted under.
        long parentId = syncParentId;
        return insertNode(treeData, treeNode, parentId);
    }

    /**
     * If the parent was found, the tree is rebuilt and the success dialog shown without leaving.
     * If it was missing, only the loading dialog closes and treeData stays unchanged.
     */
    private void onInsertResult(Boolean aBoolean) throws Exception {
        if (aBoolean){
            refreshTree();
            showSyncSuccessDialog(false);
        }else {
            dismissLoadingDialog();
        }
    }

    /**
     * Searches depth first through every level for parentId. The new node goes first among that
     * parent's children, and the search stops at the first match. It returns false when no node
     * has that id, e.g. parentId 7 missing at every level.
     */
    private boolean insertNode(List<TcTreeNode> list, TcTreeNode newNode, long parentId) {
        for (TcTreeNode node : list) {
            if (node.getId() == parentId) {
                if (node.getChildren() == null) {
                    node.setChildren(new ArrayList<>());
                }
                node.getChildren().add(0, newNode);
                return true;
            } else if (node.getChildren() != null) {
                if (insertNode(node.getChildren(), newNode, parentId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the main thread. Rebuilds tcPins and the tree, then merges the tree zones into the
     * global pin list. Any pin with the same data is removed, and the zone pin is appended at the
     * end; the visible list still leaves them out.
     */
    private TreeNode loadTcPins() {
        // tcPins is emptied in place when it has entries; otherwise it is replaced with a fresh
        // list.
        if (tcPins != null && !tcPins.isEmpty()) {
            tcPins.clear();
        }else {
            tcPins = new ArrayList<>();
        }
        collectZones("",treeData);
        LogHelper.logInfo("qrc--size==",treeData.size());
        TreeNode treeRoot = buildTree(treeData);
        LogHelper.logInfo("qrc--tcPinSize==",tcPins.size());
        // Matches are removed scanning from the back, so removals don't shift indexes still to be
        // visited. E.g. pins [A, Z, B] and a tree zone Z2 with Z's data become [A, B, Z2]. The
        // merge runs only when both lists are non-empty.
        if (pins.size() > 0 && tcPins.size() > 0) {
            for (int i = 0; i < tcPins.size(); i++) {
                Pin pin = tcPins.get(i);
                for (int j = pins.size() -1;j >= 0; j--) {
                    if (pin.getData().equals(pins.get(j).getData())) {
                        pins.remove(j);
                    }
                }
                pins.add(pin);
            }
            Pins.getInstance().setPins(pins);
        }
        reloadPins();
        LogHelper.logInfo("qrc--PinsSize==",pins.size());
        return treeRoot;
    }

    /**
     * Builds the view tree from the server list. Only top-level entries of data type "project"
     * become level-0 nodes, marked when their assign type is "adminuser"; other top-level entries
     * are dropped. Children are added by addTreeNodes from level 1, and expansion follows each
     * entry's expand flag.
     */
    private TreeNode buildTree(List<TcTreeNode> nodes) {
        TreeNode root = TreeNode.createRoot();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getDataType().equals("project")) {
                TreeNode node = new TreeNode(nodes.get(i).getName());
                node.setLevel(0);
                node.setId(nodes.get(i).getId());
                node.setVisible(true);
                String treeNodeType = nodes.get(i).getAssignType();
                boolean mark = "adminuser".equals(treeNodeType);
                node.setMarked(mark);
                List<TcTreeNode> children = nodes.get(i).getChildren();
                if (children != null && children.size() > 0) {
                    addTreeNodes(node, children, 1, nodes.get(i).getAssignType());
                }
                node.setExpanded(nodes.get(i).isExpand());
                root.addChild(node);
            }
        }
        return root;
    }
    /**
     * Walks from a node up to the top. A level-8 zone first sets its parent's expansion from its
     * own selection, another node from its own expansion, but each parent then ends up expanded
     * either way. The view is notified at each step, and the walk continues only while treeAdapter
     * exists.
     */
    public void refreshParentNodes(TreeNode treeNode) {
        if (treeNode.getParent() != null) {
            if (treeNode.getLevel() == 8) {
                treeNode.getParent().setExpanded(treeNode.isSelected());
            }else {
                treeNode.getParent().setExpanded(treeNode.isExpanded());
            }
            TreeNode node = treeNode.getParent();
            node.setExpanded(true);
            if (treeAdapter != null) {
                treeAdapter.notifyDataChanged();
                refreshParentNodes(node);
            }
        }
    }

    /**
     * Recursively adds view nodes for a list of server entries at treeLevel, marking "adminuser"
     * ones. Entries with children become branches one level down. Childless zones become hidden,
     * unmarked level-8 leaves that take the parent's assign type. Other childless entries stay at
     * treeLevel.
     */
    private void addTreeNodes(TreeNode parentTree, List<TcTreeNode> childrenList, int treeLevel, String childAssignType) {
        for (int i = 0; i < childrenList.size(); i++) {
            TreeNode node = new TreeNode(childrenList.get(i).getName());
            node.setId(childrenList.get(i).getId());
            node.setExpanded(childrenList.get(i).isExpand());
            node.setVisible(true);
            node.setSelected(false);
            node.setLevel(treeLevel);
            String nodeType = childrenList.get(i).getAssignType();
            node.setMarked("adminuser".equals(nodeType));
            List<TcTreeNode> newChildren = childrenList.get(i).getChildren();
            if (newChildren != null && newChildren.size() > 0) {
                parentTree.addChild(node);
                addTreeNodes(node, newChildren, treeLevel + 1, childrenList.get(i).getAssignType());
            } else {
                if (childrenList.get(i).getDataType().equals("zone")) {
                    childrenList.get(i).setAssignType(childAssignType.equals("user") ? "user" : childAssignType);
                    String childPinData = childrenList.get(i).getPin();
                    node.setLevel(8);
                    node.setVisible(false);
                    node.setMarked(false);
                    Pin pin = Pins.getInstance().getCurrentPin();
                    String currentPinData = pin.getData();
                    // The leaf holding the current pin is selected. If the pin's permission
                    // disagrees with the parent's assign type, the pin is re-imported with "1" for
                    // "user" or "0" for "adminuser" and its permission updated, e.g. a
                    // high-permission pin under a "user" parent becomes low. A parent type that is
                    // neither gets no prefix and keeps the permission.
                    if (currentPinData.equals(childPinData)) {
                        node.setExpanded(true);
                        node.setSelected(true);
                        String assignType = pin.isHighPermission() ? "adminuser" : "user";
                        if (!assignType.equals(childAssignType)) {
                            String pinContent = "&%@3&%@" + currentPinData;
                            if (childrenList.get(i).getAssignType().equals("user")) {
                                pinContent = "1" + pinContent;
                                pin.setHighPermission(false);
                            } else if (childrenList.get(i).getAssignType().equals("adminuser")) {
                                pinContent = "0" + pinContent;
                                pin.setHighPermission(true);
                            }
                            resetLightService();
                            PinQrCode.importPin(true, pinContent, pin.getName(), false);
                        }
                    }
                } else {
                    node.setLevel(treeLevel);
                }
                parentTree.addChild(node);
            }
        }
    }

    /**
     * Replaces the tree container's content with a new TreeView over root and wires three
     * callbacks. Clicking a node's view shows or hides it by the sync tip flag of the matching
     * tcPin. Selecting a level-8 leaf switches zones, and a node click opens the create dialog
     * with that node as the future parent.
     */
    private void showTcTree(TreeNode root) {
        mTcView.setVisibility(View.VISIBLE);
        mTcView.removeAllViews();
        treeAdapter = new TreeView(root, this, new NodeViewFactory(), new TreeView.OnNodeClickListener() {

            @Override
            public void onNodeViewClick(TreeNode node, View nodeViewRootView) {
                if (nodeViewRootView == null)
                    return;
                Pin selectPin = new Pin();
                // Nodes are matched to tcPins by tcId. With no match a blank Pin is used, and with
                // several the last one wins.
                for (int i = 0; i < tcPins.size(); i++) {
                    if (tcPins.get(i).getTcId() == node.getId()) {
                        selectPin = tcPins.get(i);
                    }
                }

                if (selectPin.isShowSyncTip()){
                    nodeViewRootView.setVisibility(View.VISIBLE);
                }else {
                    nodeViewRootView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNodeSelected(TreeNode node) {
                // The loading dialog is shown only for a different zone leaf, which goes on to the
                // import below.
                if (node.getLevel() == 8) {
                    Pin selectPin = new Pin();
                    for (int i = 0;i < tcPins.size();i ++){
                        if (tcPins.get(i).getTcId() == node.getId()){
                            selectPin = tcPins.get(i);
                        }
                    }
                    if (selectPin.getDataType().equals("zone")){
                        Log.d("qrc", currentPin.getData()+","+selectPin.getData());
                        // Re-selecting the active zone does nothing. For a different zone,
                        // "adminuser" gets the "0" prefix and any other assign type "1", and the
                        // pin's permission is set to match.
                        if (!currentPin.getData().equals(selectPin.getData())){
                            showLoadingDialog();
                            isSyncTCData = true;
                            String data = "&%@3&%@" + selectPin.getData();
                            if (selectPin.getAssignType().equals("adminuser")) {
                                data = "0" + data;
                                selectPin.setHighPermission(true);
                            } else {
                                data = "1" + data;
                                selectPin.setHighPermission(false);
                            }
                            selectPin.setContractorProj(true);
                            selectPin.setChecked(true);
                            resetLightService();
                            PinQrCode.importPin(true, data, selectPin.getName(), false);
                            if (pinAdapter != null) {
                                pinAdapter.notifyDataSetChanged();
                            }
                            // After the import, the leaf is selected and the tree expanded with
                            // its ancestors refreshed. Then currentPin is reread, collectZones
                            // reruns so the flags follow the new pin, and the tree is cached
                            // before the header path is written and the update pushed with
                            // finishing requested.
                            node.setSelected(true);
                            treeAdapter.expandAll();
                            refreshParentNodes(node);
                            currentPin = Pins.getInstance().getCurrentPin();
                            collectZones("",treeData);
                            LightPrefs.setTcData(ContractorData.toJson(treeData));
                            setZonePath(selectPinZone);
                            pushZoneUpdate(false,true,null,null,-1);
                        }
                    }
                }
            }

            @Override
            public void onNodeClick(TreeNode treeNode) {
                showCreateQrDialog(treeNode);
            }
        });
        View treeView = treeAdapter.getRecyclerView();
        treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
        mTcView.addView(treeView);
    }

    /**
     * Sets expand flags against the target zone's flag and caches the tree JSON in LightPrefs at
     * the end of every call, recursive ones included. Only entries whose flag differs from the
     * target's are touched. A branch takes the target's flag when a direct child already has it,
     * then restarts from the whole tree. Childless zones expand only when they hold currentPin's
     * data, and other childless entries collapse.
     */
    private void expandMatching(List<TcTreeNode> dataBeans,TcTreeNode resultBean) {
        for (int i = 0; i < dataBeans.size(); i++) {
            TcTreeNode dataBean = dataBeans.get(i);
            List<TcTreeNode> childList = dataBean.getChildren();
            if (dataBean.isExpand() != resultBean.isExpand()) {
                if (childList != null && childList.size() > 0) {
                    for (int j = 0;j < childList.size(); j++) {
                        TcTreeNode bean = childList.get(j);
                        if (bean.isExpand() == resultBean.isExpand()) {
                            dataBean.setExpand(resultBean.isExpand());
                            expandMatching(treeData, resultBean);
                        }
                        expandMatching(childList, resultBean);
                    }
                } else {
                    if (dataBean.getDataType().equals("zone")) {
                        if (currentPin.getData().equals(dataBean.getPin())){
                            dataBean.setExpand(true);
                        }else {
                            dataBean.setExpand(false);
                        }
                    }else {
                        dataBean.setExpand(false);
                    }
                }
            }
        }
        LightPrefs.setTcData(ContractorData.toJson(treeData));
    }

    /**
     * Copies the matching parts of the tree into filterData. A branch is cloned with only its
     * matching descendants and kept if any remain, so the original tree is left unchanged. A leaf
     * is kept when it is a zone whose lowercased name contains the query, e.g. "hall" keeps
     * Proj→Floor→Main Hall and drops a branch holding only Office. A non-null but empty children
     * list counts as a branch and is dropped.
     */
    private List<TcTreeNode> filterZones(List<TcTreeNode> original, List<TcTreeNode> filterData, String searchText) throws CloneNotSupportedException {
        for (TcTreeNode item : original) {
            // 递归筛选子节点
            if (item.getChildren() != null) {
                List<TcTreeNode> filteredChildren = filterZones(item.getChildren(),new ArrayList<>(item.getChildren().size()), searchText);
                if (!filteredChildren.isEmpty()) {
                    TcTreeNode newParent = item.clone();
                    newParent.setChildren(filteredChildren);
                    filterData.add(newParent);
                }
            } else if (item.getDataType().equals("zone") && item.getName().toLowerCase().contains(searchText)) {
                filterData.add(item);
            }
        }
        return filterData;
    }
    /**
     * Refills visiblePins from pins with local entries only, narrowed to names containing the
     * lowercased query when one is set.
     */
    private void filterPins() {
        visiblePins.clear();
        if (TextUtils.isEmpty(searchTextValue)){
            for (int i = 0;i < pins.size(); i++) {
                if (!pins.get(i).isContractorProj()){
                    visiblePins.add(pins.get(i));
                }
            }
        }else {
            for (int i = 0;i < pins.size(); i++) {
                if (!pins.get(i).isContractorProj() && pins.get(i).getName().toLowerCase().contains(searchTextValue)){
                    visiblePins.add(pins.get(i));
                }
            }
        }
        if (pinAdapter != null) {
            pinAdapter.notifyDataSetChanged();
        }
    }

    private void showCreateQrDialog(TreeNode node){
        // Nothing starts without a network. isSyncTCData is cleared, so a finished create ends in
        // the success dialog instead of going straight back to the main screen.
        if (!isNetworkAvailable()){
            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.connect_failed), UiUtils.getAppString(R.string.I_know));
            return;
        }
        String tip = UiUtils.getAppString(R.string.sure_create_new_qrCode);
        isSyncTCData = false;

        showOptionDialog(UiUtils.getAppString(R.string.create_new_qrCode), tip, UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.done), null,new CreateNameClickListener(this,node));
    }
    /**
     * Writes the zone as a GBK-encoded CSV in sections: a zone line, then lights, groups, scenes,
     * switches and schedules, each with a total line and a header row. One package name gets
     * shorter light and group rows. On success, message 1 with the path goes to the handler, which
     * shares the file. An IOException closes the loading dialog and shows a save-failed toast. The
     * writing runs on the calling thread.
     */
    final void exportCsv(File file,Pin pin) {
        Message msg = new Message();
        boolean isKeystoneApp = getApplicationInfo().packageName.equals("com.keystone.smartloop.light3");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            OutputStreamWriter outWriter = new OutputStreamWriter(out, "GBK");
            BufferedWriter writer = new BufferedWriter(outWriter);
            writer.write("Zone" + "," + pin.getName());
            writer.newLine();
            List<Light> lights = Lights.getLights(); //光灯
            StringBuilder lightBuilder = new StringBuilder();
            int count = 0;
            StringBuilder lgtId = new StringBuilder();
            for (int i = 0; i < lights.size(); i++) { //将光灯组成拼接一个字符串
                Light light = lights.get(i);
                // Lights of type "163", switches and outside devices are left out of both the
                // light rows and the count.
                if (!light.getType().equals("163") && !light.isSwitch(light.getType()) && !light.isOutSideDevice(light.getType())) {
                    count += 1;
                    // lgtId collects each exported light id followed by "+", e.g. "1+2+5+"; the
                    // first group row reuses it.
                    lgtId.append(light.getLgtID());
                    lgtId.append("+");
                    if (isKeystoneApp){
                        lightBuilder.append(light.getLgtID()).append(",").append(light.getLgtName()).append(",")
                                .append(light.getMac())
                                .append(",").append(light.getRatedPower())
                                .append(",").append(light.getMaxBrightness());
                    }else {
                        lightBuilder.append(light.getLgtID()).append(",").append(light.getLgtName()).append(",")
                                .append(light.getMac())
                                .append(",").append(light.getRatedPower())
                                .append(",").append(light.getMaxBrightness())
                                .append(",").append(light.isAutoEnable() ? "YES" : "NO")
                                .append(",").append(light.isInfraredEnable() ? "YES" : "NO")
                                .append(",").append(light.getLightOnHoldingTime())
                                .append(",").append(light.getLightOffRemindTime())
                                .append(",").append(light.getRemindLumRate())
                                .append(",").append(LightPrefs.getSensorOccupancyType()?"O":"V")
                                .append(",").append(light.getMinPwmBrightness())
                                .append(",").append(light.getMinAutoBrightness())
                                .append(",").append(light.getAutoBrightness())
                                .append(",").append(light.getSensitivity());
                    }
                    lightBuilder.append("\n");
                }
            }
            writer.write("Total lights" + "," + count);

            writer.newLine();
            if (isKeystoneApp){
                writer.write("LIGHT ID" + "," + "NAME" + "," + "MAC" + "," + "RATED POWER" + "," + "HIGH TRIM");
            }else {
                writer.write("LIGHT ID" + "," + "NAME" + "," + "MAC" + "," + "RATED POWER" + "," + "HIGH TRIM" + "," + "Photo Sensor" + "," + "Motion Sensor" + "," + "T1" + "," + "T2" + "," + "DimLevel" + "," + "Occupancy/Vacancy" + "," + "Low-end Trim" + "," + "Daylight min dim" + "," + "Auto Brightness" + "," + "sensitivity");
            }
            writer.newLine();
            writer.write(lightBuilder.toString());
            List<Group> groupList = Groups.getGroups();//组
            writer.write("Total groups" + "," + groupList.size());
            writer.newLine();

            if (isKeystoneApp){
                writer.write("GROUP ID" + "," + "GROUP NAME" + "," + "LIGHTS NUMBER" + "," + "LIGHTS ID");
            }else {
                writer.write("GROUP ID" + "," + "GROUP NAME" + "," + "LIGHTS NUMBER" + "," + "LIGHTS ID" + "," + "Link" + "," + "Linkage");
            }
            writer.newLine();
            for (int i = 0; i < groupList.size(); i++) { //将组添加到文档中
                Group group = groupList.get(i);
                // Group ids are written with 0x8000 added, e.g. "3" becomes 32771. The first group
                // is the exception: it keeps its raw id and lists all exported lights with the
                // final "+" trimmed (e.g. "1+2+5"), and count still holds the light total.
                String grpId = String.valueOf(Integer.parseInt(group.getGrpID()) + 0x8000);
                if (i != 0) {
                    List<Light> lightList = group.getLights();
                    // Each other group lists its own lights joined by "+", and lgtId is emptied
                    // after each row.
                    count = lightList.size();
                    for (int j = 0; j < lightList.size(); j++) {  //添加组内的光灯
                        String id = lightList.get(j).getLgtID();
                        if (j == lightList.size() - 1) {
                            lgtId.append(id);
                        } else lgtId.append(id).append("+");
                    }
                } else {
                    grpId = group.getGrpID();
                    if (lgtId.length() > 0) {
                        lgtId = lgtId.delete(lgtId.length() - 1, lgtId.length());
                    }
                }
                if (isKeystoneApp){
                    writer.write((grpId + "," + group.getGrpName() + "," + count + "," + lgtId));
                }else {
                    writer.write((grpId + "," + group.getGrpName() + "," + count + "," + lgtId + "," + (group.isLinkage() ? "YES" : "NO") + "," + group.getMinBrightness()));
                }
                writer.newLine();;
                lgtId.setLength(0);
            }

            List<Scene> scenes = Scenes.getScenes();//Scene
            List<Scene> noDefultSceneList = new ArrayList<>();
            for (int m = 0; m < scenes.size(); m++){
                Scene scene = scenes.get(m);
                // Scenes with ids "1", "2" and "65535" are skipped and left out of the total.
                if (!scene.getScnID().equals("1") && !scene.getScnID().equals("2") && !scene.getScnID().equals("65535")){
                    noDefultSceneList.add(scene);
                }
            }
            writer.write("Total scenes" + "," + noDefultSceneList.size());
            writer.newLine();
            writer.write("SCENE ID" + "," + "SCENE NAME" + "," + "LIGHTS IN SCENE");
            writer.newLine();
            for (int j = 0; j < noDefultSceneList.size(); j++) { //将Scene添加到文档中
                Scene scene = noDefultSceneList.get(j);
                List<Light> lightList = scene.getLights();   //获取场景内的光灯
                for (int k = 0; k < lightList.size(); k++) {             //遍历场景内的光灯
                    String id = lightList.get(k).getLgtID();
                    if (k == lightList.size() - 1) lgtId.append(id);
                    else lgtId.append(id).append("+");
                }
                writer.write((scene.getScnID() + "," + scene.getScnName() + "," + lgtId));
                writer.newLine();
                lgtId.setLength(0);
            }
            // 将开关添加到文档中
            List<Switche> switchList = Switches.getSwitches();
            writer.write("Total switches" + "," + switchList.size());
            writer.newLine();
            writer.write("SWITCH ID" + "," + "SWITCH NAME" + "," + "GROUP/LIGHT ID" + "," + "SCENE ID");
            writer.newLine();
            for (int j = 0; j < switchList.size(); j++) {
                Switche switche = switchList.get(j);
                String swId = "";
                String grpOrLgtId = "";
                // Each non-empty key adds by its type. "1" sets the id column to its first value,
                // and "2" to that group id plus 0x8000, skipping "" and "0". "3" gathers target
                // ids joined by "+". A later key of type 1 or 2 overwrites an earlier one.
                for (int k = 0; k < switche.getKeySet().size(); k++) {
                    String keyId = switche.getKeySet().get(k).getType();
                    List<SwitchValue> values = switche.getKeySet().get(k).getValues();
                    if (!values.isEmpty()){
                        switch (keyId) {
                            case "1":
                                String singleType = switche.getKeySet().get(k).getValues().get(0).getValue();
                                if (!singleType.equals("")) {
                                    swId = singleType;
                                }
                                break;
                            case "2":
                                String group = switche.getKeySet().get(k).getValues().get(0).getValue();
                                if (!group.equals("") && !group.equals("0")) {
                                    swId = String.valueOf(Integer.parseInt(group) + 0x8000);
                                }
                                break;
                            case "3":
                                if (values.size() == 1) {
                                    grpOrLgtId += values.get(0).getValue() + "+";
                                } else {
                                    for (int m = 0; m < values.size(); m++) {
                                        String id = values.get(m).getValue();
                                        if (!id.equals("")) {
                                            if (m == values.size() - 1) grpOrLgtId += id;
                                            else grpOrLgtId += id + "+";
                                        }
                                    }
                                }
                                break;
                        }
                    }

                }
                if (!grpOrLgtId.isEmpty()){
                    String joinedIds = grpOrLgtId;
                    // The final "+" is removed, e.g. "4+7+" becomes "4+7". The check compares the
                    // whole suffix with "+", so the loop stops after one character.
                    for (int h = joinedIds.length() - 1; h >= 0 && joinedIds.substring(h).equals("+"); h--){
                        grpOrLgtId = joinedIds.substring(0, h);
                    }
                }

                writer.write((switche.getSwitchID() + "," + switche.getSwitchName() + "," + swId + "," + grpOrLgtId));
                writer.newLine();
                grpOrLgtId = "";
            }
            //将定时器添加到文档中
            List<Timer> timerList = Timers.getTimers();
            writer.write("Total schedules" + "," + timerList.size());
            writer.newLine();
            writer.write("SCHEDULE ID" + "," + "SCHEDULE NAME" + "," + "GROUP/LIGHT ID" + "," + "SCENE ID" + "," + "ACTION" + "," + "ENABLE" + "," + "REPEAT" + "," + "DATE" + "," + "TIME" + "," + "ACTION_TYPE");
            writer.newLine();
            for (int j = 0; j < timerList.size(); j++) {
                Timer timer = timerList.get(j);
                String active = TimerUtils.isTimerEnabled(timer) ? "YES" : "NO";
                // ACTION comes from TimerUtils.isTimerEnabled. ENABLE maps "1" to YES and "0" to
                // NO, and any other value to an empty cell.
                String enable = timer.getEnable().equals("1") ? "YES" : timer.getEnable().equals("0") ? "NO" : "";
                String grpId = "";
                String targetId = "";
                // Action type "1" puts the value in the group/light column and "2" puts it there
                // plus 0x8000. Type "3" fills grpId, which is written in the scene column.
                if (timer.getAction().getType().equals("3")) {
                    grpId = timer.getAction().getValue();
                } else if (timer.getAction().getType().equals("1")) {
                    targetId = timer.getAction().getValue();
                } else if (timer.getAction().getType().equals("2")) {
                    targetId = String.valueOf(Integer.parseInt(timer.getAction().getValue()) + 0x8000);
                }
                String timeString = "";
                String monthDay = "";
                String repeat = "";
                // For repeating timers, describeDate's text is split on the app's blank string
                // resource. Every part but the last is joined with "+" as the date cell, and the
                // last part is the time, e.g. parts [Mon, Wed, 08:00] give "Mon+Wed" and "08:00".
                if (timer.getType().equals("1")) {
                    repeat = "YES";
                    timeString = TimerUtils.describeDate(timer);
                    String[] timeArray = timeString.split(UiUtils.getAppString(R.string.blank));
                    StringBuilder monthDayBuilder = new StringBuilder();
                    for (int i1 = 0; i1 < timeArray.length - 1; i1++) {
                        if (i1 >= timeArray.length - 2){
                            monthDayBuilder.append(timeArray[i1]);
                        }else {
                            monthDayBuilder.append(timeArray[i1]).append("+");
                        }
                    }
                    timeString = timeArray[timeArray.length - 1];
                    monthDay = monthDayBuilder.toString();
                } else if (timer.getType().equals("2")) {
                    repeat = "NO";
                    // For one-shot timers, getTime falls back to getSetingDate, and a timer with
                    // both empty gets no row. The formatted text is cut into characters 0 to 9 for
                    // the date and from 11 on for the time with its marker.
                    String setDataTime = timer.getTime();
                    if (setDataTime.equals("")) {
                        setDataTime = timer.getSetingDate();
                        if (setDataTime.equals("")) {
                            continue;
                        }
                    }
                    try {
                        long setTime = PinFileImporter.parseDateMillis(setDataTime, 3);
                        String dateTime = TimerUtils.formatDate("yyyy-MM-dd HH:mm a", setTime);
                        monthDay = dateTime.substring(0, 10);
                        timeString = dateTime.substring(11, dateTime.length());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                String type = timer.getAction().getState();
                LogHelper.logInfo("qrc--actionType",type);
                writer.write((timer.getIndex() + "," + timer.getName() + "," + targetId + "," +
                        grpId + "," + active + "," + enable + "," + repeat + "," + monthDay + "," + timeString + "," + type));
                writer.newLine();
            }
            writer.flush();
            writer.close();
            outWriter.close();
            out.close();
            //通知分享导出的文件
            msg.what = 1;
            msg.obj = file.getPath();
            messageHandler.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            dismissLoadingDialog();
            showToastResId(R.string.save_failed);
        } finally {
            // Closes the stream again when writing threw before the normal close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Shares the CSV through a FileProvider URI under the app's ".fileProvider" authority with a
     * chooser. isNeedLogin is cleared so coming back from the share target does not log in again.
     */
    private void shareFile(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        Uri uri = FileProvider.getUriForFile(this,TelinkLightApplication.getInstance().getPackageName()+".fileProvider",new File(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "File Sharing"));
        isNeedLogin = false;
    }

    /**
     * Starts this screen; the flag becomes isAllowCreateQrCode in loadData and decides how
     * postDelayFinish leaves.
     */
    public static void launch(Activity activity,boolean isAllowCreateQrCode) {
        Intent intent = new Intent(activity, QRCodeActivity.class);
        intent.putExtra("is_allow_create_qr_code", isAllowCreateQrCode);
        activity.startActivity(intent);
    }
}
