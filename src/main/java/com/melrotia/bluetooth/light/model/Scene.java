/*
 * Describes a lighting scene: its identity and icon, fade and duration times, group brightness and
 * temperature, per-device statuses, lights, and sequence settings that chain child scenes with
 * hold and fade times. Gson carries the annotated fields as JSON. As an Android Parcel,
 * writeToParcel and the Parcel constructor must handle the same fifteen values in the same order.
 * Child scenes are parceled recursively through CREATOR, so a sequence scene carries its whole
 * tree of children.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Scene implements Parcelable {

    @Expose
    private String scnID;
    @Expose
    private String scnName;
    @Expose
    private String icon;
    @Expose
    private int index;
    @Expose
    private long fadeTime;
    @Expose
    private long durationTime;
    @Expose
    private int groupBrightness;
    @Expose
    private int groupTemperature;
    /**
     * Gson maps this list to the JSON key "deviceStatus" (singular), not to the field name.
     */
    @Expose
    @SerializedName(value = "deviceStatus")
    private List<DeviceStatus> deviceStatuses = new ArrayList<>();
    private List<Light> lights = new ArrayList<>();
    private boolean isSelect;
    /**
     * Held as an int rather than a boolean; nothing in this class interprets its value.
     */
    @Expose
    private int isSequence;
    /**
     * With Gson's default naming, these capitalized field names are themselves the JSON keys, so
     * renaming a field changes the format.
     */
    @Expose
    private int SequenceHoldTime;
    @Expose
    private int SequenceFadeTime;
    @Expose
    private List<Scene> SequenceScenes = new ArrayList<>();

    public Scene() {
    }

    /**
     * A null lights list is replaced by an empty one, so getLights does not return null right
     * after this constructor.
     */
    public Scene(String scnID, String scnName, String icon, List<Light> lights, boolean isSelect) {
        this.scnID = scnID;
        this.scnName = scnName;
        this.icon = icon;
        this.lights = lights == null ? new ArrayList<Light>() : lights;
        this.isSelect = isSelect;
    }

    /**
     * deviceStatuses is stored as passed, including null, which replaces the empty list from the
     * field initializer.
     */
    public Scene(String icon, String scnID, String scnName, List<DeviceStatus> deviceStatuses) {
        this.icon = icon;
        this.scnID = scnID;
        this.scnName = scnName;
        this.deviceStatuses = deviceStatuses;
    }


    /**
     * Builds a sequence scene. A null child list is replaced by an empty one, while lights and
     * deviceStatuses keep their empty initial lists.
     */
    public Scene(String scnID, String scnName, String icon, List<Scene> SequenceScenes
            , int SequenceHoldTime, int SequenceFadeTime, int isSequence) {
        this.scnID = scnID;
        this.scnName = scnName;
        this.icon = icon;
        this.SequenceScenes = SequenceScenes == null ? new ArrayList<Scene>() : SequenceScenes;
        this.SequenceHoldTime = SequenceHoldTime;
        this.SequenceFadeTime = SequenceFadeTime;
        this.isSequence = isSequence;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.scnID);
        dest.writeString(this.scnName);
        dest.writeString(this.icon);
        dest.writeInt(this.index);
        dest.writeLong(this.fadeTime);
        dest.writeLong(this.durationTime);
        dest.writeInt(this.groupBrightness);
        dest.writeInt(this.groupTemperature);
        // writeTypedList writes the element count and then calls each element's own writeToParcel.
        // A null list is written as -1 and read back as null.
        dest.writeTypedList(this.deviceStatuses);
        dest.writeTypedList(this.lights);
        // isSelect travels as one byte, 1 or 0.
        dest.writeByte(this.isSelect ? (byte) 0x01 : (byte) 0x00);
        dest.writeInt(this.isSequence);
        dest.writeInt(this.SequenceHoldTime);
        dest.writeInt(this.SequenceFadeTime);
        // Each child scene is written through this same method, so nesting follows the sequence
        // tree. For a sequence with two children, the count 2 is written, followed by each child's
        // fifteen values.
        dest.writeTypedList(this.SequenceScenes);
    }

    protected Scene(Parcel in) {
        this.scnID = in.readString();
        this.scnName = in.readString();
        this.icon = in.readString();
        this.index = in.readInt();
        this.fadeTime = in.readLong();
        this.durationTime = in.readLong();
        this.groupBrightness = in.readInt();
        this.groupTemperature = in.readInt();
        // createTypedArrayList reads the count and builds each element with the given creator,
        // matching the writeTypedList calls above one for one.
        this.deviceStatuses = in.createTypedArrayList(DeviceStatus.CREATOR);
        this.lights = in.createTypedArrayList(Light.CREATOR);
        this.isSelect = in.readByte() != 0;
        this.isSequence = in.readInt();
        this.SequenceHoldTime = in.readInt();
        this.SequenceFadeTime = in.readInt();
        // Reading child scenes reuses Scene.CREATOR, so the Parcel constructor recurses once per
        // nested child.
        this.SequenceScenes = in.createTypedArrayList(Scene.CREATOR);
    }

    public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel source) {
            return new Scene(source);
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    /**
     * Returns 0 because nothing here writes file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getScnID() {
        return scnID;
    }

    public void setScnID(String scnID) {
        this.scnID = scnID;
    }

    public String getScnName() {
        return scnName;
    }

    public void setScnName(String scnName) {
        this.scnName = scnName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<Scene> getSequenceScenes() {
        return SequenceScenes;
    }

    public void setSequenceScenes(List<Scene> sequenceScenes) {
        SequenceScenes = sequenceScenes;
    }

    public int getIsSequence() {
        return isSequence;
    }

    public void setIsSequence(int isSequence) {
        this.isSequence = isSequence;
    }

    public int getSequenceHoldTime() {
        return SequenceHoldTime;
    }

    public void setSequenceHoldTime(int sequenceHoldTime) {
        SequenceHoldTime = sequenceHoldTime;
    }

    public int getSequenceFadeTime() {
        return SequenceFadeTime;
    }

    public void setSequenceFadeTime(int sequenceFadeTime) {
        SequenceFadeTime = sequenceFadeTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getFadeTime() {
        return fadeTime;
    }

    public void setFadeTime(long fadeTime) {
        this.fadeTime = fadeTime;
    }

    public long getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public int getGroupBrightness() {
        return groupBrightness;
    }

    public void setGroupBrightness(int groupBrightness) {
        this.groupBrightness = groupBrightness;
    }

    public int getGroupTemperature() {
        return groupTemperature;
    }

    public void setGroupTemperature(int groupTemperature) {
        this.groupTemperature = groupTemperature;
    }

    public List<Light> getLights() {
        return lights;
    }

    public void setLights(List<Light> lights) {
        this.lights = lights;
    }


    public List<DeviceStatus> getDeviceStatuses() {
        return deviceStatuses;
    }

    public void setDeviceStatuses(List<DeviceStatus> deviceStatuses) {
        this.deviceStatuses = deviceStatuses;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
