package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A mesh found nearby or known from a zone's pin, as listed by the nearby-devices check: its
 * sort index, mesh name, pin and zone name, the devices seen in it and the zone's lights.
 */
public class MeshQRCode implements Comparable<MeshQRCode> {

    private int index;
    private String meshName;
    private String pinData;
    private String pinName;
    private boolean highPermission;
    private boolean connected;
    private List<BlueToothDevice> devices = new ArrayList<>();
    private List<Light> lights = new ArrayList<>();

    public MeshQRCode(int index, String meshName, String pinData, String pinName) {
        this.index = index;
        this.meshName = meshName;
        this.pinData = pinData;
        this.pinName = pinName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getPinData() {
        return pinData;
    }

    public String getPinName() {
        return pinName;
    }

    public boolean isHighPermission() {
        return highPermission;
    }

    public void setHighPermission(boolean highPermission) {
        this.highPermission = highPermission;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public List<BlueToothDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<BlueToothDevice> devices) {
        this.devices = devices;
    }

    public List<Light> getLights() {
        return lights;
    }

    public void setLights(List<Light> lights) {
        this.lights = lights;
    }

    /** Lists sort by index: the factory mesh (0) first, unknown meshes (100) and others late. */
    @Override
    public int compareTo(MeshQRCode other) {
        return Integer.compare(index, other.index);
    }

    @Override
    public String toString() {
        return "MeshQRCode{index=" + index + ", meshName=" + meshName + ", pinName=" + pinName
                + ", devices=" + devices.size() + ", lights=" + (lights == null ? 0 : lights.size()) + "}";
    }
}
