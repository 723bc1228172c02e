package com.melrotia.bluetooth.light.model;

import com.google.gson.annotations.Expose;

/**
 * One entry of the zone's address table: the mesh address given to the device with this MAC.
 */
public class Mac2Address implements Comparable<Mac2Address> {

    @Expose
    private String mac;
    @Expose
    private int address;

    public Mac2Address() {
    }

    public Mac2Address(String mac, int address) {
        this.mac = mac;
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    /** The table sorts by address. */
    @Override
    public int compareTo(Mac2Address other) {
        return Integer.compare(address, other.address);
    }
}
