/*
 * Keeps one process-wide list of Switche objects, created on the first call to getSwitches, and
 * finds entries in it by MAC string, by mesh address or by selection flag. The lookup methods walk
 * that same list under the class lock, so getSwitches must have run before any of them is called.
 */
package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

public class Switches {

    /**
     * Volatile so that the unlocked null check in getSwitches sees a list published by another
     * thread.
     */
    private static volatile List<Switche> sSwitches;

    /**
     * Returns every entry whose MAC equals data, so duplicates all come back; null entries and
     * null MACs are skipped, and no match gives an empty list.
     */
    public static synchronized List<Switche> getByMacAddress(String data) {
        List<Switche> lights = new ArrayList<>();

        for (Switche light : sSwitches) {
            if (light != null && light.getMac() != null)
                if (light.getMac().equals(data)) {
                    lights.add(light);
                }
        }

        return lights;
    }


    public static synchronized Switche getByMeshAddress(int meshAddress) {

        for (Switche light : sSwitches) {
            if (light.getMeshAddress() == meshAddress) {
                return light;
            }
        }

        return null;
    }

    public static Switche getSelectedSwitche() {

        synchronized (Switches.class) {
            for (Switche light : sSwitches) {
                if (light.isSelected()) {
                    return light;
                }
            }
        }

        return null;
    }

    public static List<Switche> getSwitches() {
        if (sSwitches == null) {
            synchronized (Switches.class) {
                if (sSwitches == null) {
                    sSwitches = new ArrayList<>();
                }
            }
        }

        return sSwitches;
    }

    public static boolean isNull() {

        return sSwitches == null;
    }


    private Switches() {
    }
}
