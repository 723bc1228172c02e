/*
 * Holds what a timer does when it fires: a type, a state, an action id, a brightness and a colour
 * temperature. Gson sees the @Expose fields, with value named "actionId" in JSON. Parcel transport
 * writes and reads the same five fields in one fixed order. clone yields an independent copy
 * because every field is a String or an int.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class TimerAction implements Parcelable, Cloneable {

    @Expose
    private String type = "";
    @Expose
    private String state = "";
    @Expose
    @SerializedName("actionId")
    private String value = "";
    @Expose
    private int brightness;
    @Expose
    private int ColorTemperature;

    public TimerAction() {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match TimerAction(Parcel): the three strings first, then brightness, then
        // ColorTemperature.
        dest.writeString(this.type);
        dest.writeString(this.state);
        dest.writeString(this.value);
        dest.writeInt(this.brightness);
        dest.writeInt(this.ColorTemperature);
    }


    protected TimerAction(Parcel in) {
        this.type = in.readString();
        this.state = in.readString();
        this.value = in.readString();
        this.brightness = in.readInt();
        this.ColorTemperature = in.readInt();
    }


    public static final Creator<TimerAction> CREATOR = new Creator<TimerAction>() {
        @Override
        public TimerAction createFromParcel(Parcel source) {
            return new TimerAction(source);
        }

        @Override
        public TimerAction[] newArray(int size) {
            return new TimerAction[size];
        }
    };

    /**
     * Uses Object.clone for a field-by-field copy. Because the class implements Cloneable the call
     * succeeds; if it threw, the result would stay null.
     */
    @Override
    public Object clone() {
        TimerAction o = null;
        try {
            o = (TimerAction) super.clone();
        } catch (Exception e) {
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getColorTemperature() {
        return ColorTemperature;
    }

    public String getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setColorTemperature(int ColorTemperature) {
        this.ColorTemperature = ColorTemperature;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
