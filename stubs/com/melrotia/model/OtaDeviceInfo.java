// Stand-in for the mesh SDK's firmware-update record: the lamp to update, the firmware, the progress in percent.
package com.melrotia.model;

public class OtaDeviceInfo extends DeviceInfo {
    public byte[] firmware;
    public int progress;
}
