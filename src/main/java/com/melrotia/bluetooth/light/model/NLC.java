/*
 * Holds a Device's identity plus a location setting (latitude and longitude as strings, with north
 * and east hemisphere flags) and a time zone value and name, and carries it through Android
 * Parcels and Gson. writeToParcel and the Parcel constructor must visit the same ten values in the
 * same order, because a Parcel carries no field names. CREATOR is how the platform reaches that
 * constructor. The identity fields (ID, name, MAC, type) live in Device and are reached through
 * its getters and setters, while the location fields are stored here.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class NLC extends Device {

    @Expose
    private boolean isEast;
    @Expose
    private boolean isNorth;
    /**
     * The hemisphere is held separately in isNorth and isEast, so each coordinate string has to be
     * read together with its flag.
     */
    @Expose
    private String latitude;
    @Expose
    private String longitude;
    @Expose
    private String timeZone;
    @Expose
    private String timeZoneName;

    /**
     * Builds a one-line debug string from the inherited identity getters followed by the six
     * location fields; StringBuilder.append prints null fields as "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Device{")
                .append("deviceID='").append(getDeviceID()).append('\'')
                .append(", deviceName='").append(getDeviceName()).append('\'')
                .append(", mac='").append(getMac()).append('\'')
                .append(", type='").append(getType()).append(", isEast=").append(isEast)
                .append(", isNorth=").append(isNorth)
                .append(", latitude=").append(latitude)
                .append(", longitude=").append(longitude)
                .append(", timeZone=").append(timeZone)
                .append(", timeZoneName=").append(timeZoneName)
                .append('}');
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Identity values are written first and are read through the getters, so the values held
        // by Device are the ones written.
        dest.writeString(this.getDeviceID());
        dest.writeString(this.getDeviceName());
        dest.writeString(this.getMac());
        dest.writeString(this.getType());
        // Each boolean is packed as one byte, 1 for true and 0 for false. Each flag is written
        // just before the coordinate it qualifies: isNorth then latitude, isEast then longitude.
        dest.writeByte(this.isNorth ? (byte) 0x01 : (byte) 0x00);
        dest.writeString(this.latitude);
        dest.writeByte(this.isEast ? (byte) 0x01 : (byte) 0x00);
        dest.writeString(this.longitude);
        dest.writeString(this.timeZone);
        dest.writeString(this.timeZoneName);
    }

    public NLC() {
    }

    /**
     * Sets only the location fields and leaves the identity fields untouched. The parameters start
     * with east and longitude, which is not the order used in the Parcel.
     */
    public NLC(boolean isEast, String longitude, boolean isNorth, String latitude, String timeZone,String timeZoneName) {
        this.isEast = isEast;
        this.longitude = longitude;
        this.isNorth = isNorth;
        this.latitude = latitude;
        this.timeZone =timeZone;
        this.timeZoneName =timeZoneName;
    }

    // Reads in the same order as writeToParcel writes
    protected NLC(Parcel in) {
        this.setDeviceID(in.readString());
        this.setDeviceName(in.readString());
        this.setMac(in.readString());
        this.setType(in.readString());
        // Any nonzero byte reads back as true, so a written 0x01 gives true and 0x00 gives false.
        this.isNorth = in.readByte() != 0;
        this.latitude = in.readString();
        this.isEast = in.readByte() != 0;
        this.longitude = in.readString();
        this.timeZone = in.readString();
        this.timeZoneName = in.readString();
    }

    /**
     * The Parcelable contract requires a static field named CREATOR, which the platform uses to
     * rebuild single NLC objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<NLC> CREATOR = new Parcelable.Creator<NLC>() {
        @Override
        public NLC createFromParcel(Parcel source) {
            return new NLC(source);
        }

        @Override
        public NLC[] newArray(int size) {
            return new NLC[size];
        }
    };

    /**
     * The identity overrides only delegate to Device, so that state stays in the superclass.
     */
    @Override
    public String getMac() {
        return super.getMac();
    }

    @Override
    public void setMac(String mac) {
        super.setMac(mac);
    }

    @Override
    public String getDeviceName() {
        return super.getDeviceName();
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
    }

    @Override
    public String getDeviceID() {
        return super.getDeviceID();
    }

    @Override
    public void setDeviceID(String deviceID) {
        super.setDeviceID(deviceID);
    }

    @Override
    public String getType() {
        return super.getType();
    }

    @Override
    public void setType(String type) {
        super.setType(type);
    }

    /**
     * isNorth/setNorth and getIsNorth/setIsNorth both work on the same field, so a change made
     * through either pair is seen by the other. The east pairs behave the same way.
     */
    @Override
    public boolean isNorth() {
        return isNorth;
    }

    @Override
    public void setNorth(boolean north) {
        isNorth = north;
    }

    @Override
    public boolean isEast() {
        return isEast;
    }

    @Override
    public void setEast(boolean east) {
        isEast = east;
    }

    @Override
    public String getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public String getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean getIsNorth() {
        return isNorth;
    }

    @Override
    public void setIsNorth(boolean north) {
        isNorth = north;
    }

    @Override
    public boolean getIsEast() {
        return isEast;
    }

    @Override
    public void setIsEast(boolean east) {
        isEast = east;
    }

    @Override
    public String getTimeZone() {
        return timeZone;
    }

    @Override
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String getTimeZoneName() {
        return timeZoneName;
    }

    @Override
    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
