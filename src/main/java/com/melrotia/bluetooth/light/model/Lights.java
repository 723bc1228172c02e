package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The lights of the current zone. Like Scenes and Switches, the list is created by the first
 * getLights call and isNull tells whether that happened.
 */
public class Lights {

    private static volatile List<Light> sLights;

    public static List<Light> getLights() {
        if (sLights == null) {
            synchronized (Lights.class) {
                if (sLights == null) {
                    sLights = new ArrayList<>();
                }
            }
        }
        return sLights;
    }

    public static boolean isNull() {
        return sLights == null;
    }

    /** The first light at this mesh address, or null. */
    public static synchronized Light getByMeshAddress(int meshAddress) {
        for (Light light : getLights()) {
            if (light != null && light.getMeshAddress() == meshAddress) {
                return light;
            }
        }
        return null;
    }

    /** The first light with this id, or null. */
    public static synchronized Light getByLgtId(String lgtId) {
        for (Light light : getLights()) {
            if (light != null && light.getLgtID() != null && light.getLgtID().equals(lgtId)) {
                return light;
            }
        }
        return null;
    }

    /** Every light with this MAC address (a MAC re-used at another address gives several). */
    public static synchronized List<Light> getByMacAddress(String macAddress) {
        List<Light> lights = new ArrayList<>();
        for (Light light : getLights()) {
            if (light != null && light.getMacAddress() != null && light.getMacAddress().equals(macAddress)) {
                lights.add(light);
            }
        }
        return lights;
    }

    /** Lamps only: the entries that are not outside devices (BLE-WiFi, UL924, NLC, ...). */
    public static synchronized int getLightCount() {
        int count = 0;
        for (Light light : getLights()) {
            if (!light.isOutSideDevice()) {
                count++;
            }
        }
        return count;
    }

    /** Outside devices only. */
    public static synchronized int getDeviceCount() {
        int count = 0;
        for (Light light : getLights()) {
            if (light.isOutSideDevice()) {
                count++;
            }
        }
        return count;
    }

    /** Whether some light is an automatic (sensor) lamp. */
    public static synchronized boolean hasAuto() {
        for (Light light : getLights()) {
            if (light.getType() != null && light.isAutoLight()) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean hasMotorLight() {
        for (Light light : getLights()) {
            if (light.getType() != null && light.isMotorLight()) {
                return true;
            }
        }
        return false;
    }

    /** Whether some light is checked (chosen in the edit mode of the lamp list). */
    public static synchronized boolean isCheck() {
        for (Light light : getLights()) {
            if (light.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /** The mesh addresses of the checked lights. */
    public static synchronized List<Integer> getCheckLight() {
        List<Integer> addresses = new ArrayList<>();
        for (Light light : getLights()) {
            if (light.isChecked()) {
                addresses.add(light.getMeshAddress());
            }
        }
        return addresses;
    }

    private Lights() {
    }
}
