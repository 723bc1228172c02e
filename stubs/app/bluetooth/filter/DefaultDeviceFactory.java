// Stand-in for the mesh SDK's default advertising filter: keeps mesh lamps (manufacturer data of the mesh vendor) and reads name and address.
package app.bluetooth.filter;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

import bluetooth.DeviceInfo2;

public final class DefaultDeviceFactory implements DeviceFactory<DeviceInfo2> {

    /** Vendor id the mesh lamps advertise with (little-endian 0x0211), as in their notifications. */
    public static final int VENDOR_ID = 0x0211;

    private static final DefaultDeviceFactory INSTANCE = new DefaultDeviceFactory();

    private DefaultDeviceFactory() {
    }

    public static DefaultDeviceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Walks the advertising structures [length, type, data]: 0x09 is the mesh name, 0xFF the
     * manufacturer data [vendor lo, vendor hi, ..., address lo at 7, address hi at 8]. Returns
     * null for anything that is not a lamp of the mesh vendor.
     */
    @Override
    public DeviceInfo2 create(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String meshName = null;
        int vendorId = -1;
        int meshAddress = 0;
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            int size = length - 1;
            if (type == 0x09) {
                meshName = new String(scanRecord, start, size, StandardCharsets.UTF_8).trim();
            } else if (type == 0xFF && size >= 2) {
                vendorId = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
                if (size >= 9) {
                    meshAddress = (scanRecord[start + 7] & 0xFF) | ((scanRecord[start + 8] & 0xFF) << 8);
                }
            }
            i += length + 1;
        }
        if (vendorId != VENDOR_ID) {
            return null;
        }
        return new DeviceInfo2(device, rssi, scanRecord, meshName, vendorId, meshAddress);
    }
}
