/*
 * Application singleton that opens three greenDAO databases when created, restores the saved mesh
 * name and password, seeds one pin when no local data version is stored, and listens for
 * connectivity changes. onCreate sets instance and installs an uncaught-exception handler that
 * saves a crash log. For a Bluetooth-off runtime error that handler asks the user to turn
 * Bluetooth on; other throwables go on to the handler that was in place before. Other screens
 * reach the shared sessions, cache and emergency result through getInstance. doDestroy2
 * unregisters the receiver that doInit2 registers, so doInit2 must have run first.
 */
package com.melrotia.bluetooth.light;

import core.BaseApplication;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import dao.DaoSession;
import dao.DbMaster;

import com.Xone.bluetooth.light.R;
import com.facebook.stetho.Stetho;
import com.google.gson.Gson;
import com.melrotia.bluetooth.light.model.EmergencyLampResultData;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.receiver.NetWorkReceiver;

import java.util.HashMap;
import java.util.Map;

import app.util.ActivityStack2;
import app.util.AppFiles;
import app.util.ApkInstaller;
import app.util.BleExceptionType;
import app.util.GreenDaoUpgradeHelper;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

import support.AppContextUtils;

import org.greenrobot.greendao.database.Database;

public final class TelinkLightApplication extends BaseApplication {

    /**
     * Built lazily by getCache; if setCache stores null, the next getCache call creates a fresh
     * empty map.
     */
    private Map<String, Map<String, Map<String, Object>>> cache;
    /** Set when a zone was imported or changed, so the main screen reloads when it shows again. */
    public static boolean debugMode = false;
    public int retryCount = 0;
    public int groupCount = 0;
    /**
     * The three sessions are opened in onCreate; resetDataSessions replaces them, and callers
     * holding an older session keep that one.
     */
    private DaoSession pinLampSession;
    private DaoSession localDataSession;
    private DaoSession tcDataSession;
    private EmergencyLampResultData emergencyResult;
    private static TelinkLightApplication instance;
    private NetWorkReceiver netWorkReceiver;
    /**
     * Captured at construction, before onCreate installs exceptionHandler, so passOn forwards to
     * the earlier handler and not back to exceptionHandler itself.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private boolean ready = true;
    private int networkChangeCount = 0;
    private Activity mainActivity;

    /**
     * getWritableDb opens the file for writing; the session built on it is what getPinLampSession
     * returns until resetDataSessions replaces it.
     */
    private void initPinLampDatabase() {
        GreenDaoUpgradeHelper helper = new GreenDaoUpgradeHelper(this, "localpinlamp.db");
        Database db = helper.getWritableDb();
        DbMaster master = new DbMaster(db);
        pinLampSession = master.newSession();
        Stetho.initializeWithDefaults(this);
    }

    /**
     * Same steps on the local data file; getLocalDataSession returns this session.
     */
    private void initLocalDataDatabase() {
        GreenDaoUpgradeHelper helper = new GreenDaoUpgradeHelper(this, "loacleldata.db");
        Database db = helper.getWritableDb();
        DbMaster master = new DbMaster(db);
        localDataSession = master.newSession();
        Stetho.initializeWithDefaults(this);
    }

    /**
     * Same steps on the tc data file; here this session is used only by closeSessions and
     * resetDataSessions.
     */
    private void initTcDatabase() {
        GreenDaoUpgradeHelper helper = new GreenDaoUpgradeHelper(this, "loacltcdata.db");
        Database db = helper.getWritableDb();
        DbMaster master = new DbMaster(db);
        tcDataSession = master.newSession();
        Stetho.initializeWithDefaults(this);
    }

    public Map<String, Map<String, Map<String, Object>>> getCache() {
        if (cache == null) {
            cache = new HashMap<>();
        }
        return cache;
    }

    /**
     * Created on demand, so this never returns null, even after setEmergencyResult(null).
     */
    public EmergencyLampResultData getEmergencyResult() {
        if (emergencyResult == null) {
            emergencyResult = new EmergencyLampResultData();
        }
        return emergencyResult;
    }

    /**
     * Filters on the connectivity-change broadcast; the callback only increments
     * networkChangeCount. The receiver is kept in a field so doDestroy2 can unregister it.
     */
    public void registerNetworkReceiver() {
        LogHelper.logInfo("注册广播");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        netWorkReceiver = new NetWorkReceiver(new NetWorkReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(boolean isConnected) {
                int networkChangeCount1 = networkChangeCount;
                networkChangeCount = networkChangeCount + 1;
            }
        });
        registerReceiver(netWorkReceiver, filter);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super attaches the base context, and so before onCreate.
        AppContextUtils.install(this);
    }


    @Override
    public void doDestroy2() {
        super.doDestroy2();
        LogHelper.logInfo("doDestroy()");
        // unregisterReceiver throws IllegalArgumentException if this receiver was never
        // registered.
        unregisterReceiver(netWorkReceiver);
    }

    @Override
    public void doInit2() {
        super.doInit2();
        // Mesh info is stored as JSON; only name and password are copied into the Mesh singleton.
        String meshDate = LightPrefs.getMeshInfo();
        LogHelper.logInfo("doInit()", "meshDate present==" + !TextUtils.isEmpty(meshDate));
        if (!TextUtils.isEmpty(meshDate)) {
            Mesh mesh = new Gson().fromJson(meshDate, Mesh.class);
            Mesh.getInstance().name = mesh.name;
            Mesh.getInstance().password = mesh.password;
            LogHelper.logInfo("doInit", "mesh.name", mesh.name);
        }
        // The factory name and password are set on every start, whether or not mesh info was
        // stored.
        Mesh.getInstance().factoryName = "DemoMesh";
        Mesh.getInstance().factoryPassword = "CHANGE_ME";
        // loadPinsFromFile runs either way. A version of -1 also imports one new pin, named from
        // new_qrCode_name, with the value ApkInstaller.generate(17) returns.
        int localVersion = LightPrefs.getLocalDataVersion();
        LogHelper.logInfo("doInit()", "localVersion==" + localVersion);
        PinQrCode.loadPinsFromFile();
        if (localVersion == -1) {
            LogHelper.logInfo("doInit()", "没有本地数据");
            // Uses the static instance, so onCreate must already have run.
            PinQrCode.importPin(false, ApkInstaller.generate(17), UiUtils.getString2(instance, R.string.new_qrCode_name), true);
        }
        registerNetworkReceiver();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything the later steps call can already use getInstance.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        LogHelper.configureLogger();
        // The databases open in this order: pin lamp, tc, local data. The session fields stay null
        // until these calls return.
        initPinLampDatabase();
        initTcDatabase();
        initLocalDataDatabase();
    }

    Thread.UncaughtExceptionHandler
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
            AppFiles.saveCrashLog(e);
            if (!(e instanceof RuntimeException)||e.getMessage()==null) {
                passOn(t, e);
                return;
            }
            //处理蓝牙打开异常
            if (BleExceptionType.findExceptionType(e.getMessage()) != null) {
                switch (BleExceptionType.findExceptionType(e.getMessage())) {
                    // Asks the user to enable Bluetooth. On Android 12 and later, without
                    // BLUETOOTH_CONNECT granted it passes the throwable on without starting the
                    // activity.
                    case BLE_NO_ON:
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The activity is started from the application rather than an activity, so
                        // it needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && ContextCompat.checkSelfPermission(TelinkLightApplication.this, Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            passOn(t, e);
                            return;
                        }
                        instance.startActivity(intent);
                        break;
                }

            } else {
                passOn(t, e);
            }
        }
    };

    /**
     * To the handler there was before; a JVM (tests) may have none, where the throwable goes on up
     * as it came.
     */
    private void passOn(Thread t, Throwable e) {
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof Error) {
            throw (Error) e;
        } else {
            // A checked throwable cannot be rethrown unchanged without a throws clause, so it is
            // wrapped in IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null until onCreate has run.
     */
    public static TelinkLightApplication getInstance() {
        return instance;
    }

    /** Drops the entities the three database sessions hold in memory (those of the zone left). */
    public void closeSessions() {
        // All three sessions must be non-null, so this may only run after onCreate has opened the
        // databases.
        pinLampSession.clear();
        localDataSession.clear();
        tcDataSession.clear();
    }

    /** New sessions on the three databases, which stay open (PinFileImporter keeps the first session). */
    public void resetDataSessions() {
        // Each new DbMaster wraps the Database the old session used, so the files are not
        // reopened, and later getter calls return the new sessions.
        pinLampSession = new DbMaster(pinLampSession.getDatabase()).newSession();
        tcDataSession = new DbMaster(tcDataSession.getDatabase()).newSession();
        localDataSession = new DbMaster(localDataSession.getDatabase()).newSession();
    }

    /** The activity on top, as the activity stack records it (null when none). */
    public Activity getCurrentActivity() {
        return ActivityStack2.currentActivity();
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** The main screen the system tab handed over before opening the external devices. */
    public Activity getMainActivity() {
        return mainActivity;
    }

    public DaoSession getPinLampSession() {
        return pinLampSession;
    }

    public DaoSession getLocalDataSession() {
        return localDataSession;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setCache(Map<String, Map<String, Map<String, Object>>> cache) {
        this.cache = cache;
    }

    public void setEmergencyResult(EmergencyLampResultData emergencyResult) {
        this.emergencyResult = emergencyResult;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
