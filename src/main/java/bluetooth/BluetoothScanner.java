/*
 * Runs Bluetooth low-energy scans through one shared adapter and forwards results and state
 * changes to a single ScanListener. getAdapter or hasAdapter must run with a Context first,
 * because isEnabled is false while the adapter is null. setListener with a non-null listener must
 * run before start, because it builds the callback objects that the scans use. When
 * OsVersionUtils.supportsFeature() is true, scans go through BluetoothLeScanner and a
 * ScanCallback; otherwise they go through adapter.startLeScan and a LeScanCallback. The pending
 * and scanning flags stop repeated start calls from starting a second scan.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.UUID;

import scan.ScanListener;
import app.util2.BleLog;
import app.util2.OsVersionUtils;

public final class BluetoothScanner {

    // Singleton Class
    private static BluetoothScanner instance = null;

    /**
     * Set only by getAdapter and then kept for later calls.
     */
    private BluetoothAdapter adapter;

    private ScanSettings scanSettings;

    private BluetoothLeScanner leScanner;

    /**
     * Built by setListener only on the branch where supportsFeature() is false.
     */
    private BluetoothAdapter.LeScanCallback leCallback;

    private BluetoothScanner() {
    }

    /**
     * The lock on the class object makes concurrent first calls create a single instance.
     */
    public static BluetoothScanner getInstance() {
        synchronized (BluetoothScanner.class) {
            if (instance == null) {
                instance = new BluetoothScanner();
            }
            return instance;
        }
    }

    private ScanListener listener;
    private ScanCallback scanCallback;
    /**
     * Set by start before startScan runs, and still true while a scan is running, so start returns
     * early until a failure or stop clears it.
     */
    private volatile boolean pending = false;

    @SuppressLint("MissingPermission")
    private void startScan(UUID[] uuids) {
        if (OsVersionUtils.supportsFeature()) {

            if (leScanner == null) {
                // The result is cached; a null result means scanning cannot start and is reported
                // through onScanFail(0).
                leScanner = adapter.getBluetoothLeScanner();
            }

            // Even on this path start has already returned true to its caller, so the failure is
            // known only through onScanFail.
            if (leScanner == null) {
                scanning = false;
                pending = false;
                if (listener != null) {
                    listener.onScanFail(0);
                }
                return;
            }

            try {
                // Settings are rebuilt on every start; a report delay of 0 delivers each result as
                // it arrives rather than in batches.
                ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                settingsBuilder.setReportDelay(0);
                scanSettings = settingsBuilder.build();

                // The filter list is null, so uuids play no part here; they are used only on the
                // startLeScan path.
                leScanner.startScan(null, scanSettings, scanCallback);
            } catch (Exception ex) {
                BleLog.debug("startScan exception");
                pending = false;
                if (listener != null) {
                    listener.onScanFail(0);
                }
                return;
            }

            // scanning becomes true only after startScan returned without an exception.
            scanning = true;
            if (listener != null) {
                listener.onStartedScan();
            }

        } else {
            // A false return from startLeScan means the scan did not start, and it is reported
            // like the other start failures.
            if (!adapter.startLeScan(uuids, leCallback)) {
                scanning = false;
                pending = false;
                if (listener != null) {
                    listener.onScanFail(0);
                }
                return;
            }

            scanning = true;
            if (listener != null) {
                listener.onStartedScan();
            }
        }
    }


    /**
     * When BLUETOOTH_SERVICE yields no manager, or NoClassDefFoundError is thrown, null is
     * returned and nothing is cached, so a later call tries again.
     */
    public BluetoothAdapter getAdapter(Context context) {
        try {
            if (adapter == null) {

                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                // No Bluetooth manager on this device.
                if (manager == null) {
                    return null;
                }

                adapter = manager.getAdapter();
            }

            return adapter;
        } catch (NoClassDefFoundError ex) {
            return null;
        }
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean hasAdapter(Context context) {
        // Short-circuits on a cached adapter, so the Context is used only while none is cached.
        return adapter != null || getAdapter(context) != null;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;

        // A null listener only clears the field and leaves the callbacks built earlier in place.
        if (listener == null) {
            return;
        }

        if (OsVersionUtils.supportsFeature()) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    // A scan that is already started is not reported as a failure.
                    if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                        scanning = false;
                        pending = false;
                    }
                    // The listener gets the raw errorCode, unlike the start failures, which always
                    // report 0.
                    if (errorCode != SCAN_FAILED_ALREADY_STARTED && BluetoothScanner.this.listener != null) {
                        BluetoothScanner.this.listener.onScanFail(errorCode);
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The same version check runs again inside the callback before the ScanRecord
                    // is read.
                    if (OsVersionUtils.supportsFeature()) {

                        byte[] bytes = null;
                        // The record bytes stay null when the result carries no ScanRecord.
                        if (result.getScanRecord() != null) {
                            bytes = result.getScanRecord().getBytes();
                        }

                        if (BluetoothScanner.this.listener != null) {
                            BluetoothScanner.this.listener.onLeScan(result.getDevice(), result.getRssi(), bytes);
                        }
                    }
                }
            };
        } else {
            leCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (BluetoothScanner.this.listener != null) {
                        BluetoothScanner.this.listener.onLeScan(device, rssi, scanRecord);
                    }
                }
            };
        }
    }

    /**
     * Volatile because the callbacks can clear it from another thread and isScanning reads it
     * without the lock.
     */
    private volatile boolean scanning = false;

    /**
     * Synchronized together with stop, so a start and a stop never interleave.
     */
    public synchronized boolean start(UUID[] uuids) {
        // Repeat calls return true without starting a second scan. Start returns false only when
        // the adapter is missing or disabled. pending is cleared by a failed start or by a stop
        // that finds scanning true.
        if (scanning || pending) {
            return true;
        }
        if (!isEnabled()) {
            return false;
        }
        pending = true;
        startScan(uuids);
        return true;
    }

    @SuppressLint("MissingPermission")
    public synchronized void stop() {

        // Without an active scan stop returns at once. Once Bluetooth is off, stop clears the flags
        // without notifying the listener.
        if (!scanning) {
            return;
        }
        if (!isEnabled()) {
            pending = false;
            scanning = false;
            return;
        }
        // The stop call uses the same branch and callback object that startScan used.
        if (OsVersionUtils.supportsFeature()) {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } else {
            if (adapter != null) {
                adapter.stopLeScan(leCallback);
            }
        }
        // The flags are cleared even when the scanner or adapter is null, so start can begin a new
        // scan afterwards.
        pending = false;
        scanning = false;

        if (listener != null) {
            listener.onStoppedScan();
        }
    }


    public boolean isScanning() {
        return scanning;
    }


}
