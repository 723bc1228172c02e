/*
 * Holds one Bluetooth device's identity (MAC, an integer address, type and hardware type codes,
 * build number, name and signal strength) plus connection state, lamp-open state and a lamp name
 * that are set after construction. The natural ordering reads the sort rule from LightPrefs on
 * every comparison. Sorting a list therefore follows whichever rule is stored at that moment, and
 * the rule should not change while a sort is running.
 */
package com.melrotia.bluetooth.light.model;

import app.util.LightPrefs;

public class BlueToothDevice implements Comparable<BlueToothDevice> {
    private String mac;
    private int address;
    private int type;
    private int typeHardware;
    private int buildNumber;
    private String deviceName;
    private int rssi;
    private boolean isConnected;
    private boolean isLampOpen;
    private String lampName;

    /**
     * Takes the identity fields only; isConnected and isLampOpen start false and lampName starts
     * null until their setters run.
     */
    public BlueToothDevice(String deviceMac, int deviceAddress, int deviceType, int deviceTypeHardware, String deviceName, int rssi, int buildNumber) {
        this.mac = deviceMac;
        this.address = deviceAddress;
        this.type = deviceType;
        this.typeHardware = deviceTypeHardware;
        this.deviceName = deviceName;
        this.rssi = rssi;
        this.buildNumber = buildNumber;
    }

    /**
     * Rule 0 sorts by name ascending and rule 1 descending, and both need non-null names. Rule 2
     * sorts by type, then address, ascending; rule 3 reverses both. Rules 4 and 5 sort by address
     * alone, ascending or descending. Any other rule makes all devices equal, so a stable sort
     * keeps the list order.
     */
    @Override
    public int compareTo(BlueToothDevice o) {
        switch (LightPrefs.getLampSortRule()) {
            case 0:
                return this.getDeviceName().compareTo(o.getDeviceName());
            case 1:
                return o.getDeviceName().compareTo(this.getDeviceName());
            case 2:
                // Under rule 2, a device with type 3 and address 10 against one with type 3 and
                // address 4 gives ruleType 0, so the result is 6 and this device sorts after the
                // other.
                int ruleType = this.getType() - o.getType();
                int ruleAddress = this.getAddress() - o.getAddress();
                return ruleType == 0 ? ruleAddress : ruleType;
            case 3:
                ruleType = o.getType() - this.getType();
                ruleAddress = o.getAddress() - this.getAddress();
                return ruleType == 0 ? ruleAddress : ruleType;
            case 4:
                return this.getAddress() - o.getAddress();
            case 5:
                return o.getAddress() - this.getAddress();
        }
        return 0;
    }

    public int getAddress() {
        return this.address;
    }

    public int getBuildNumber() {
        return this.buildNumber;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getLampName() {
        return this.lampName;
    }

    public String getMac() {
        return this.mac;
    }

    public int getRssi() {
        return this.rssi;
    }

    public int getType() {
        return this.type;
    }

    public int getTypeHardware() {
        return this.typeHardware;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public boolean isLampOpen() {
        return this.isLampOpen;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLampName(String name) {
        this.lampName = name;
    }

    public void setLampOpen(boolean state) {
        this.isLampOpen = state;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeHardware(int typeHardware) {
        this.typeHardware = typeHardware;
    }

    /**
     * Includes all ten fields, the state flags and lampName among them.
     */
    @Override
    public String toString() {
        return "BlueToothDevice{mac='" + this.mac + '\'' + ", address=" + this.address + ", type=" + this.type + ", typeHardware=" + this.typeHardware + ", buildNumber=" + this.buildNumber + ", deviceName='" + this.deviceName + '\'' + ", rssi=" + this.rssi + ", isConnected=" + this.isConnected + ", isLampOpen=" + this.isLampOpen + ", lampName='" + this.lampName + '\'' + '}';
    }
}
