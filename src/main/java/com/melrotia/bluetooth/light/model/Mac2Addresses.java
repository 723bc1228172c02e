package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The zone's MAC-to-address table, saved with its lamp data so a device keeps its address.
 */
public class Mac2Addresses {

    private static volatile List<Mac2Address> sMac2Addresses;

    public static List<Mac2Address> getMac2Addresses() {
        if (sMac2Addresses == null) {
            synchronized (Mac2Addresses.class) {
                if (sMac2Addresses == null) {
                    sMac2Addresses = new ArrayList<>();
                }
            }
        }
        return sMac2Addresses;
    }

    /** Replaces the table with the one stored in the lamp data (emptied when it holds none). */
    public static synchronized void resetMac2Address(LampData lampData) {
        getMac2Addresses().clear();
        if (lampData != null && lampData.getAddresses() != null) {
            getMac2Addresses().addAll(lampData.getAddresses());
        }
    }

    private Mac2Addresses() {
    }
}
