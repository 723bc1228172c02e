/*
 * Extends Device with nine integer settings and carries them through Gson and Parcel: object, id,
 * brightness and type for both an on action and an off action, plus a repeat value. writeToParcel
 * sends the four base Device strings and then the nine ints. The Parcel constructor restores them
 * in that same order through the Device setters, and CREATOR links the two. The overridden base
 * getters and setters only delegate to Device, while the on/off getters and setters, also declared
 * by Device, read and write this class's own fields.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class UL924 extends Device {

    /**
     * All nine settings are plain ints exposed to Gson under their field names; each is 0 until
     * set.
     */
    @Expose
    private int offObject;
    @Expose
    private int offId;
    @Expose
    private int offBrightness;
    @Expose
    private int repeat;
    @Expose
    private int onObject;
    @Expose
    private int onId;
    @Expose
    private int onBrightness;
    @Expose
    private int offType;
    @Expose
    private int onType;

    /**
     * Required by the Parcelable contract; createFromParcel expects a Parcel filled by
     * writeToParcel.
     */
    public static final Parcelable.Creator<UL924> CREATOR = new Parcelable.Creator<UL924>() {
        @Override
        public UL924 createFromParcel(Parcel source) {
            return new UL924(source);
        }

        @Override
        public UL924[] newArray(int size) {
            return new UL924[size];
        }
    };

    protected UL924(Parcel in) {
        // the base device strings are written first by writeToParcel
        setDeviceID(in.readString());
        setDeviceName(in.readString());
        setMac(in.readString());
        setType(in.readString());

        // After the four strings come the nine ints in write order; offType and onType are the
        // last two, after onBrightness, rather than beside their other on/off fields.
        this.offObject = in.readInt();
        this.offId = in.readInt();
        this.offBrightness = in.readInt();
        this.repeat = in.readInt();
        this.onObject = in.readInt();
        this.onId = in.readInt();
        this.onBrightness = in.readInt();
        this.offType = in.readInt();
        this.onType = in.readInt();
    }

    /**
     * Builds a one-line debug string from the base fields and most of the on/off settings by plain
     * concatenation; a null base field prints as "null".
     */
    @Override
    public String toString() {
        return "Device{" +
                "deviceID='" + getDeviceID() + "\', " +
                "deviceName='" + getDeviceName() + "\', " +
                "mac='" + getMac() + "\', " +
                "type='" + getType() + ", " +
                "offObject='" + offObject + ", " +
                "offId=" + offId + ", " +
                "offBrightness=" + offBrightness + ", " +
                "repeat=" + repeat + ", " +
                "onObject=" + onObject + ", " +
                "onId=" + onId + "," +
                " onBrightness=" + onBrightness + ", " +
                "onType=" + onType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these four base values are written, so any Device field not named here does not
        // survive a parcel round trip.
        dest.writeString(this.getDeviceID());
        dest.writeString(this.getDeviceName());
        dest.writeString(this.getMac());
        dest.writeString(this.getType());

        dest.writeInt(this.offObject);
        dest.writeInt(this.offId);
        dest.writeInt(this.offBrightness);
        dest.writeInt(this.repeat);
        dest.writeInt(this.onObject);
        dest.writeInt(this.onId);
        dest.writeInt(this.onBrightness);
        dest.writeInt(this.offType);
        dest.writeInt(this.onType);
    }


    /**
     * Sets only the nine settings; device ID, name, MAC and type stay as the implicit Device
     * constructor leaves them.
     */
    public UL924(int offObject, int offId, int offBrightness, int repeat, int onObject, int onId, int onBrightness, int offType, int onType) {
        this.offObject = offObject;
        this.offId = offId;
        this.offBrightness = offBrightness;
        this.repeat = repeat;
        this.onObject = onObject;
        this.onId = onId;
        this.onBrightness = onBrightness;
        this.offType = offType;
        this.onType = onType;
    }

    /**
     * Leaves every setting at 0 and the base fields as Device sets them, ready to be filled
     * through the setters.
     */
    public UL924() {
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates to Device unchanged, as do the other base-field overrides below for name, MAC and
     * type.
     */
    @Override
    public String getDeviceID() {
        return super.getDeviceID();
    }

    @Override
    public String getDeviceName() {
        return super.getDeviceName();
    }

    @Override
    public String getMac() {
        return super.getMac();
    }

    /**
     * Returns this class's own field in place of Device's version of the getter; the other on/off
     * and repeat getters below do the same.
     */
    @Override
    public int getOffBrightness() {
        return offBrightness;
    }

    @Override
    public int getOffId() {
        return offId;
    }

    @Override
    public int getOffObject() {
        return offObject;
    }

    @Override
    public int getOffType() {
        return offType;
    }

    @Override
    public int getOnBrightness() {
        return onBrightness;
    }

    @Override
    public int getOnId() {
        return onId;
    }

    @Override
    public int getOnObject() {
        return onObject;
    }

    @Override
    public int getOnType() {
        return onType;
    }

    @Override
    public int getRepeat() {
        return repeat;
    }

    @Override
    public String getType() {
        return super.getType();
    }

    @Override
    public void setDeviceID(String deviceID) {
        super.setDeviceID(deviceID);
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
    }

    @Override
    public void setMac(String mac) {
        super.setMac(mac);
    }

    /**
     * Writes this class's field, not Device's; the other on/off and repeat setters follow the same
     * pattern.
     */
    @Override
    public void setOffBrightness(int offBrightness) {
        this.offBrightness = offBrightness;
    }

    @Override
    public void setOffId(int offId) {
        this.offId = offId;
    }

    @Override
    public void setOffObject(int offObject) {
        this.offObject = offObject;
    }

    @Override
    public void setOffType(int offType) {
        this.offType = offType;
    }

    @Override
    public void setOnBrightness(int onBrightness) {
        this.onBrightness = onBrightness;
    }

    @Override
    public void setOnId(int onId) {
        this.onId = onId;
    }

    @Override
    public void setOnObject(int onObject) {
        this.onObject = onObject;
    }

    @Override
    public void setOnType(int onType) {
        this.onType = onType;
    }

    @Override
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * Passes straight to Device, so type is stored in the base object like the other three
     * parcelled strings.
     */
    @Override
    public void setType(String type) {
        super.setType(type);
    }
}
