// Stand-in for the mesh SDK's scan callback: what bluetooth.BluetoothScanner reports while it scans.
package scan;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {

    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onStartedScan();

    void onStoppedScan();

    void onScanFail(int errorCode);
}
