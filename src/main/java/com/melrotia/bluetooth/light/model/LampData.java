/*
 * Holds one zone's complete lamp data as a plain object that Gson turns into JSON and back; every
 * field carries @Expose, so all of them are kept when Gson is set to handle only exposed fields.
 * Next to the pin, pin name and data version, which LocalPinLampData also keeps as columns, it
 * carries the zone's lights, devices, groups, scenes, switches, timers and MAC-to-address entries,
 * plus zone-wide settings. The getters hand out the stored lists themselves, so callers edit this
 * object directly.
 */
package com.melrotia.bluetooth.light.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A zone's whole lamp data as it is stored (JSON, local database) and synced: its lights and
 * outside devices, groups, scenes, switches, timers, the MAC-to-address table, the pin it belongs
 * to and the zone-wide settings.
 */
public class LampData {

    @Expose
    private String pin;
    @Expose
    private String pinName;
    @Expose
    private int dataVersion;
    @Expose
    private int maxLgtAdd;
    /**
     * Each list starts empty, so a new LampData, or one Gson fills through the implicit
     * no-argument constructor from JSON that lacks the key, has an empty list rather than null; a
     * JSON null or a setter call can still leave it null.
     */
    @Expose
    private List<Light> lights = new ArrayList<>();
    @Expose
    private List<Device> devices = new ArrayList<>();
    @Expose
    private List<Group> groups = new ArrayList<>();
    @Expose
    private List<Scene> scenes = new ArrayList<>();
    @Expose
    private List<Switche> switches = new ArrayList<>();
    @Expose
    private List<Timer> timers = new ArrayList<>();
    /**
     * Mac2Addresses.resetMac2Address copies this list into the shared address table, and empties
     * that table when this list is null.
     */
    @Expose
    private List<Mac2Address> addresses = new ArrayList<>();
    @Expose
    private boolean allSameTime;
    @Expose
    private long sameFadeTime;
    @Expose
    private long sameDurationTime;
    @Expose
    private int maxRotateSceneCount;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPinName() {
        return pinName;
    }

    public void setPinName(String pinName) {
        this.pinName = pinName;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public int getMaxLgtAdd() {
        return maxLgtAdd;
    }

    public void setMaxLgtAdd(int maxLgtAdd) {
        this.maxLgtAdd = maxLgtAdd;
    }

    public List<Light> getLights() {
        return lights;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list show up here.
     */
    public void setLights(List<Light> lights) {
        this.lights = lights;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public List<Switche> getSwitches() {
        return switches;
    }

    public void setSwitches(List<Switche> switches) {
        this.switches = switches;
    }

    public List<Timer> getTimers() {
        return timers;
    }

    public void setTimers(List<Timer> timers) {
        this.timers = timers;
    }

    public List<Mac2Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Mac2Address> addresses) {
        this.addresses = addresses;
    }

    public boolean isAllSameTime() {
        return allSameTime;
    }

    public void setAllSameTime(boolean allSameTime) {
        this.allSameTime = allSameTime;
    }

    public long getSameFadeTime() {
        return sameFadeTime;
    }

    public void setSameFadeTime(long sameFadeTime) {
        this.sameFadeTime = sameFadeTime;
    }

    public long getSameDurationTime() {
        return sameDurationTime;
    }

    public void setSameDurationTime(long sameDurationTime) {
        this.sameDurationTime = sameDurationTime;
    }

    public int getMaxRotateSceneCount() {
        return maxRotateSceneCount;
    }

    public void setMaxRotateSceneCount(int maxRotateSceneCount) {
        this.maxRotateSceneCount = maxRotateSceneCount;
    }
}
