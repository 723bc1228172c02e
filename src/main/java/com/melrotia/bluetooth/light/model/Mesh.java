package com.melrotia.bluetooth.light.model;

/**
 * The mesh network the app logs into: its name and password (from the current zone's pin) and
 * the factory name and password that new lamps carry. Saved as JSON in the preferences.
 */
public class Mesh {

    private static volatile Mesh sMesh;

    public String name;
    public String password;
    public String factoryName;
    public String factoryPassword;

    public static Mesh getInstance() {
        if (sMesh == null) {
            synchronized (Mesh.class) {
                if (sMesh == null) {
                    sMesh = new Mesh();
                }
            }
        }
        return sMesh;
    }
}
