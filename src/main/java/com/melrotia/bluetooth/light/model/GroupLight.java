/*
 * Wraps a single device ID that travels through Parcel as one string and, being @Expose, through a
 * Gson instance that honours that annotation.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class GroupLight implements Parcelable {
    @Expose
    private String deviceID;

    /**
     * Leaves deviceID null until setDeviceID is called; writeToParcel then writes a null string,
     * which the Parcel constructor reads back as null.
     */
    public GroupLight() {
    }

    public GroupLight(String deviceID) {
        this.deviceID = deviceID;
    }

    protected GroupLight(Parcel in) {
        deviceID = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceID);
    }

    public static final Creator<GroupLight> CREATOR = new Creator<GroupLight>() {
        @Override
        public GroupLight createFromParcel(Parcel in) {
            return new GroupLight(in);
        }

        @Override
        public GroupLight[] newArray(int size) {
            return new GroupLight[size];
        }
    };

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
}
