// Stand-in for the mesh SDK's device record: a lamp or switch seen by a scan or logged in to.
package com.melrotia.model;

public class DeviceInfo {
    public String macAddress;
    public String deviceName;
    public String meshName;
    public int meshAddress;
    public int meshUuid;
    public int productUuid;
    public int productType;
    public int status;
    public int rssi;
    public boolean inMesh;
    public int buildNumber;
    public int buildLevel;
    public String firmwareRevision;

    @Override
    public String toString() {
        return "DeviceInfo{mac=" + macAddress + ", meshName=" + meshName + ", meshAddress=" + meshAddress
                + ", productType=" + productType + ", status=" + status + ", rssi=" + rssi + ", inMesh=" + inMesh
                + ", build=" + buildNumber + "." + buildLevel + "}";
    }
}
