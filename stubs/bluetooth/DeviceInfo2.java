// Stand-in for the mesh SDK's scanned peripheral: one advertising lamp, as a device filter makes it from a scan record.
package bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo2 {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;
    public final String meshName;
    public final int vendorId;
    public final int meshAddress;

    public DeviceInfo2(BluetoothDevice device, int rssi, byte[] scanRecord, String meshName, int vendorId, int meshAddress) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.meshName = meshName;
        this.vendorId = vendorId;
        this.meshAddress = meshAddress;
    }
}
