// Stand-in for the mesh SDK's light service: scans, logs in to, provisions and updates the devices of mesh.NearbyMesh in place of the radio.
package com.melrotia.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrotia.model.DeviceInfo;
import com.melrotia.model.NotificationInfo;
import com.melrotia.model.OtaDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import command.CommandBuilder;
import command.ConfigCommandBuilder;
import command.ConnectionConfig;
import command.JoinConfig;
import command.LoginParams;
import command.OtaUpdateRequest;
import core.BaseApplication;
import mesh.MeshDevice;
import mesh.NearbyMesh;

public class LightService {

    public static final int MODE_IDLE = 1;
    public static final int MODE_SCAN_MESH = 2;
    public static final int MODE_UPDATE_MESH = 4;
    public static final int MODE_AUTO_CONNECT_MESH = 8;
    public static final int MODE_OTA = 16;

    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_LOGIN = 3;
    public static final int STATUS_LOGOUT = 4;
    public static final int STATUS_ERROR_N = 5;
    public static final int STATUS_UPDATE_MESH_COMPLETED = 10;
    public static final int STATUS_UPDATE_MESH_FAILURE = 12;
    public static final int STATUS_OTA_COMPLETED = 50;
    public static final int STATUS_OTA_FAILURE = 51;
    public static final int STATUS_OTA_PROGRESS = 52;

    /** Radio timings of the stand-in, in milliseconds. */
    static final long SCAN_STEP = 100;
    static final long LOGIN_DELAY = 300;
    static final long COMMAND_DELAY = 20;
    static final long UPDATE_STEP = 300;
    static final long OTA_STEP = 100;

    protected BaseApplication app;
    protected NearbyMesh mesh;
    private Handler handler;
    private final Object scanToken = new Object();
    private final Object loginToken = new Object();
    private final Object refreshToken = new Object();
    private final Object jobToken = new Object();

    private int mode = MODE_IDLE;
    /** The device logged in to, and the credentials it was logged in with. */
    private MeshDevice connected;
    private String loginName;
    private String loginPassword;
    /** Set while in auto-connect mode; a lost login is tried again with it. */
    private LoginParams loginParams;
    private CommandBuilder refreshParams;
    private boolean notifyOn;
    private boolean autoConnect = true;
    private boolean meshMode = true;
    private boolean meshUpdating;
    private boolean scanning;
    private boolean scanEnabled = true;
    private final Controller controller = new Controller();
    private boolean destroyed;
    /** EVENT_OFFLINE was sent for the mesh looked for, and no login came since. */
    private boolean offlineReported;

    public class Controller {
        /** Switches status notifications on, so the lamp's answer to the next command comes back. */
        public void prepare() {
            notifyOn = true;
        }
    }

    public void onCreate(BaseApplication app) {
        this.app = app;
        this.mesh = NearbyMesh.get();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void onDestroy() {
        destroyed = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        connected = null;
        loginParams = null;
        refreshParams = null;
        notifyOn = false;
        mode = MODE_IDLE;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public int getMode() {
        return mode;
    }

    public Controller getController() {
        return controller;
    }

    private void post(Object token, long delay, Runnable r) {
        handler.postAtTime(r, token, SystemClock.uptimeMillis() + delay);
    }

    // ---- scanning

    /** Lists every device in reach under EVENT_LE_SCAN. */
    public void startScan() {
        startScan(ConfigCommandBuilder.create().setScanAllMeshes(true));
    }

    /**
     * Lists the devices of the mesh and factory names given (all meshes with scanAllMeshes), one
     * per step, under EVENT_LE_SCAN or, in scan mode, EVENT_LE_SCAN_CHECK. With a timeout the scan
     * ends with EVENT_LE_SCAN_COMPLETED, or EVENT_LE_SCAN_TIMEOUT when it found nothing. An
     * update scan or a check scan runs beside the login; any other scan ends it.
     */
    public void startScan(final ConfigCommandBuilder params) {
        handler.removeCallbacksAndMessages(scanToken);
        boolean besideLogin = params.isUpdateEnabled() || params.isScanMode();
        if (!besideLogin) {
            leave();
        }
        mode = besideLogin && connected != null ? mode : MODE_SCAN_MESH;
        final List<MeshDevice> found = new ArrayList<>();
        for (MeshDevice d : mesh.getDevices()) {
            if (d.online && (params.isScanAllMeshes() || isEmpty(params.getMeshName()) && isEmpty(params.getFactoryName())
                    || MeshDevice.sameField(d.meshName, params.getMeshName()) || MeshDevice.sameField(d.meshName, params.getFactoryName()))) {
                found.add(d);
            }
        }
        report(found, params.isScanMode());
        if (params.getTimeoutSeconds() > 0) {
            post(scanToken, params.getTimeoutSeconds() * 1000L, () -> {
                if (mode == MODE_SCAN_MESH) {
                    mode = MODE_IDLE;
                }
                app.onLeScanEnd(found.isEmpty());
            });
        }
    }

    /**
     * Lists the lamps of the mesh (inMesh) or of the factory mesh; with autoConnect it then logs
     * in to the nearest of them with the password.
     */
    public void startScan(final JoinConfig params, int scanMode) {
        handler.removeCallbacksAndMessages(scanToken);
        handler.removeCallbacksAndMessages(loginToken);
        leave();
        mode = MODE_SCAN_MESH;
        final String name = params.isInMesh() ? params.getMeshName() : params.getFactoryName();
        final List<MeshDevice> found = mesh.named(name);
        report(found, false);
        if (params.isAutoConnect()) {
            post(scanToken, SCAN_STEP * (found.size() + 1), () -> {
                mode = MODE_AUTO_CONNECT_MESH;
                for (MeshDevice d : mesh.named(name)) {
                    if (d.online) {
                        login(d, name, params.getPassword(), true, STATUS_LOGOUT, params.getRetryCount());
                        break;
                    }
                }
            });
        }
    }

    private void report(List<MeshDevice> found, final boolean check) {
        for (int i = 0; i < found.size(); i++) {
            final MeshDevice d = found.get(i);
            post(scanToken, SCAN_STEP * (i + 1), () -> {
                if (d.online) {
                    app.onLeScan(info(d, STATUS_CONNECTING), check);
                }
            });
        }
    }

    /** Stops scanning, logging in and refreshing; with disconnect the login ends too (status 4). */
    public void idleMode(boolean disconnect) {
        handler.removeCallbacksAndMessages(scanToken);
        handler.removeCallbacksAndMessages(loginToken);
        handler.removeCallbacksAndMessages(refreshToken);
        loginParams = null;
        mode = MODE_IDLE;
        if (disconnect) {
            disconnect();
        }
    }

    /** Ends the login (status 4) and leaves auto-connect mode. */
    public void disconnect() {
        loginParams = null;
        handler.removeCallbacksAndMessages(loginToken);
        if (connected != null) {
            MeshDevice was = connected;
            connected = null;
            notifyOn = false;
            app.onStatusChanged(info(was, STATUS_LOGOUT));
        }
    }

    /** A new scan or login takes the radio: the old login ends without a report. */
    private void leave() {
        loginParams = null;
        if (connected != null) {
            connected = null;
            notifyOn = false;
            app.setConnectDevice(null);
        }
    }

    // ---- login

    /** Logs in to the lamp with this MAC; status 5 when it cannot be reached with the password. */
    public void connect(String mac, final JoinConfig params) {
        handler.removeCallbacksAndMessages(scanToken);
        handler.removeCallbacksAndMessages(loginToken);
        leave();
        mode = MODE_AUTO_CONNECT_MESH;
        MeshDevice target = mesh.byMac(mac);
        String name = params.isInMesh() ? params.getMeshName() : params.getFactoryName();
        login(target, name, params.getPassword(), true, STATUS_ERROR_N, params.getRetryCount());
    }

    /**
     * Auto-connect mode: logs in to the nearest lamp of the mesh. A wrong password gives status 4;
     * with no lamp of that mesh in reach the mesh is reported offline (EVENT_OFFLINE, once) and
     * looked for again every timeoutSeconds.
     */
    public void autoConnect(final LoginParams params, int connectMode) {
        handler.removeCallbacksAndMessages(scanToken);
        handler.removeCallbacksAndMessages(loginToken);
        leave();
        mode = MODE_AUTO_CONNECT_MESH;
        loginParams = params;
        offlineReported = false;
        seek();
    }

    private void seek() {
        final LoginParams params = loginParams;
        if (params == null) {
            return;
        }
        List<MeshDevice> nearest = new ArrayList<>();
        for (MeshDevice d : mesh.named(params.getMeshName())) {
            if (d.online) {
                nearest.add(d);
            }
        }
        if (nearest.isEmpty()) {
            if (!offlineReported) {
                offlineReported = true;
                app.onOffline(0xFFFF);
            }
            post(loginToken, Math.max(1, params.getTimeoutSeconds()) * 1000L, this::seek);
        } else {
            login(nearest.get(0), params.getMeshName(), params.getPassword(), params.isNotifyEnabled(), STATUS_LOGOUT, 1);
        }
    }

    private void login(final MeshDevice target, final String name, final String password, final boolean notify,
                       final int failStatus, final int attempts) {
        post(loginToken, LOGIN_DELAY, () -> {
            if (target != null) {
                app.onStatusChanged(info(target, STATUS_CONNECTING));
            }
        });
        post(loginToken, LOGIN_DELAY * 2, () -> {
            if (target != null && target.online && MeshDevice.sameField(target.meshName, name) && MeshDevice.sameField(target.password, password)) {
                connected = target;
                offlineReported = false;
                loginName = name;
                loginPassword = password;
                notifyOn = notify;
                app.onStatusChanged(info(target, STATUS_LOGIN));
                if (refreshParams != null) {
                    refresh(refreshParams.getRetryCount(), refreshParams.getTimeout());
                } else if (notifyOn) {
                    refresh(1, 0);
                }
            } else if (attempts > 1) {
                login(target, name, password, notify, failStatus, attempts - 1);
            } else {
                DeviceInfo failed = target != null ? info(target, failStatus) : new DeviceInfo();
                failed.status = failStatus;
                app.onStatusChanged(failed);
                if (loginParams != null && autoConnect && loginParams.isAutoReconnect()) {
                    post(loginToken, Math.max(1, loginParams.getTimeoutSeconds()) * 1000L, this::seek);
                }
            }
        });
    }

    /**
     * After a command the login may be gone: the lamp left the mesh (0xE3, 0xF1), went away or
     * changed its address. Reported as status 4; auto-connect mode then looks again.
     */
    private void checkLogin() {
        if (connected != null && !(connected.online && MeshDevice.sameField(connected.meshName, loginName) && MeshDevice.sameField(connected.password, loginPassword))) {
            MeshDevice lost = connected;
            connected = null;
            app.onStatusChanged(info(lost, STATUS_LOGOUT));
            if (loginParams != null && autoConnect && loginParams.isAutoReconnect()) {
                post(loginToken, LOGIN_DELAY, this::seek);
            }
        }
    }

    // ---- status notifications

    /**
     * On: every device of the logged-in mesh reports its status retryCount times, timeout ms apart
     * (started at login when asked for before it). Off: stops the rounds.
     */
    public void autoRefreshNotify(boolean enable, CommandBuilder params) {
        handler.removeCallbacksAndMessages(refreshToken);
        if (!enable) {
            refreshParams = null;
            return;
        }
        refreshParams = params;
        notifyOn = true;
        if (connected != null) {
            refresh(params.getRetryCount(), params.getTimeout());
        }
    }

    /** One round of status reports from every lamp of the logged-in mesh. */
    public void refreshStatus() {
        notifyOn = true;
        refresh(1, 0);
    }

    private void refresh(int rounds, int interval) {
        for (int i = 0; i < rounds; i++) {
            post(refreshToken, COMMAND_DELAY + (long) i * interval, () -> {
                if (connected == null) {
                    return;
                }
                for (MeshDevice d : mesh.getDevices()) {
                    if (d.sameMesh(connected) && !d.isSwitch) {
                        notify(mesh.status(d));
                    }
                }
            });
        }
    }

    private void notify(byte[] packet) {
        if (!notifyOn) {
            return;
        }
        NotificationInfo info = new NotificationInfo();
        info.opcode = packet[7] & 0xFF;
        info.src = (packet[3] & 0xFF) | ((packet[4] & 0xFF) << 8);
        info.data = packet;
        app.onNotify(info);
    }

    // ---- commands

    public void sendCommand(byte opcode, int address, byte[] params) {
        sendCommand(opcode, address, params, false);
    }

    /** immediate: goes out ahead of the commands still queued. */
    public void sendCommand(final byte opcode, final int address, final byte[] params, boolean immediate) {
        final byte[] copy = params == null ? new byte[0] : params.clone();
        Runnable send = () -> deliver(opcode, address, copy);
        if (immediate) {
            handler.postAtFrontOfQueue(send);
        } else {
            post(jobToken, COMMAND_DELAY, send);
        }
    }

    /** delay: milliseconds the command waits before it goes out. */
    public void sendCommandExtended(final byte opcode, final int address, byte[] params, int delay, boolean immediate) {
        final byte[] copy = params == null ? new byte[0] : params.clone();
        post(jobToken, immediate ? 0 : Math.max(delay, 0), () -> deliver(opcode, address, copy));
    }

    /** Sent through the logged-in lamp; without a login the command is lost, as on the air. */
    private void deliver(byte opcode, int address, byte[] params) {
        if (connected == null) {
            return;
        }
        List<byte[]> replies = mesh.command(connected, opcode, address, params);
        for (byte[] reply : replies) {
            notify(reply);
        }
        checkLogin();
    }

    // ---- provisioning and firmware

    /**
     * Moves each listed factory device into the mesh at its address, one per step: status 10 for
     * each moved, 12 for each that is not in reach with the factory credentials, then
     * EVENT_UPDATE_COMPLETED.
     */
    public void updateMesh(final ConnectionConfig params) {
        handler.removeCallbacksAndMessages(scanToken);
        mode = MODE_UPDATE_MESH;
        final List<DeviceInfo> targets = new ArrayList<>(params.getDevices());
        for (int i = 0; i < targets.size(); i++) {
            final DeviceInfo target = targets.get(i);
            post(jobToken, UPDATE_STEP * (i + 1), () -> {
                MeshDevice d = target.macAddress == null ? null : mesh.byMac(target.macAddress);
                if (d != null && d.online && MeshDevice.sameField(d.meshName, params.getFactoryName()) && MeshDevice.sameField(d.password, params.getFactoryPassword())) {
                    d.meshName = params.getMeshName();
                    d.password = params.getMeshPassword();
                    if (target.meshAddress > 0) {
                        d.address = target.meshAddress;
                    }
                    app.onStatusChanged(info(d, STATUS_UPDATE_MESH_COMPLETED));
                } else {
                    DeviceInfo failed = d != null ? info(d, STATUS_UPDATE_MESH_FAILURE) : new DeviceInfo();
                    failed.macAddress = target.macAddress;
                    failed.status = STATUS_UPDATE_MESH_FAILURE;
                    app.onStatusChanged(failed);
                }
                checkLogin();
            });
        }
        post(jobToken, UPDATE_STEP * (targets.size() + 1), () -> {
            meshUpdating = false;
            if (mode == MODE_UPDATE_MESH) {
                mode = MODE_IDLE;
            }
            app.onUpdateCompleted(targets.size());
        });
    }

    /**
     * Sends the firmware to the lamp with the MAC, 16 bytes a packet: status 52 with the progress,
     * then 50; 51 when the lamp is not in reach with the password or there is no firmware, or
     * when it goes out of reach before the last packet (it keeps its old firmware).
     */
    public void startUpdate(final OtaUpdateRequest request) {
        handler.removeCallbacksAndMessages(scanToken);
        mode = MODE_OTA;
        final OtaDeviceInfo target = request.getDeviceInfo();
        final MeshDevice d = target == null ? null : mesh.byMac(target.macAddress);
        final byte[] firmware = target == null ? null : target.firmware;
        if (d == null || !d.online || !MeshDevice.sameField(d.password, request.getMeshPassword()) || firmware == null || firmware.length == 0) {
            post(jobToken, LOGIN_DELAY * 2, () -> {
                mode = MODE_IDLE;
                app.onStatusChanged(ota(d, target, STATUS_OTA_FAILURE, 0));
            });
            return;
        }
        final int packets = (firmware.length + 15) / 16;
        final boolean[] lost = new boolean[1];
        int step = 0;
        for (int sent = 0; sent <= packets; sent += Math.max(1, packets / 10)) {
            final int progress = sent * 100 / packets;
            post(jobToken, LOGIN_DELAY * 2 + OTA_STEP * step++, () -> {
                lost[0] |= !d.online;
                if (!lost[0]) {
                    app.onStatusChanged(ota(d, target, STATUS_OTA_PROGRESS, progress));
                }
            });
        }
        post(jobToken, LOGIN_DELAY * 2 + OTA_STEP * step, () -> {
            mode = MODE_IDLE;
            if (lost[0] || !d.online) {
                app.onStatusChanged(ota(d, target, STATUS_OTA_FAILURE, 0));
                return;
            }
            d.firmware = firmware.clone();
            app.onStatusChanged(ota(d, target, STATUS_OTA_PROGRESS, 100));
            app.onStatusChanged(ota(d, target, STATUS_OTA_COMPLETED, 100));
        });
    }

    private OtaDeviceInfo ota(MeshDevice d, OtaDeviceInfo target, int status, int progress) {
        OtaDeviceInfo info = new OtaDeviceInfo();
        if (d != null) {
            fill(info, d);
        } else if (target != null) {
            info.macAddress = target.macAddress;
        }
        info.status = status;
        info.progress = progress;
        return info;
    }

    // ---- records

    private DeviceInfo info(MeshDevice d, int status) {
        DeviceInfo info = new DeviceInfo();
        fill(info, d);
        info.status = status;
        return info;
    }

    private static void fill(DeviceInfo info, MeshDevice d) {
        info.macAddress = d.mac;
        info.deviceName = d.isSwitch ? "switch" : "light";
        info.meshName = d.meshName;
        info.meshAddress = d.address;
        info.productType = d.productType;
        info.rssi = d.rssi;
        info.inMesh = !d.inFactoryMesh();
        info.buildNumber = d.buildNumber;
        info.buildLevel = d.buildLevel;
        info.firmwareRevision = d.version;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- switches the screens set; the stand-in radio keeps them

    /** false: a lost login is not looked for again. */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setMeshMode(boolean meshMode) {
        this.meshMode = meshMode;
    }

    public void setMeshUpdating(boolean meshUpdating) {
        this.meshUpdating = meshUpdating;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    public boolean isMeshMode() {
        return meshMode;
    }

    public boolean isMeshUpdating() {
        return meshUpdating;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }
}
