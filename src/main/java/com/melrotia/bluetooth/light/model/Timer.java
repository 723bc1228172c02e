/*
 * Describes one timer as a value that both Gson and Parcel can carry: its schedule (time string,
 * weekday list, setting date, sun time), the TimerAction it fires, the fade time and the target
 * device fields. Gson uses only the @Expose fields, under the JSON names set by @SerializedName.
 * writeToParcel and the Parcel constructor copy the same fields by hand in one fixed order, so any
 * change to one must be made to the other too.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class Timer implements Parcelable {

    @Expose
    private String type = "";
    /**
     * Serialized under the JSON key "value", not "time".
     */
    @Expose
    @SerializedName("value")
    private String time = "";
    @Expose
    private String setingDate = "";
    @Expose
    @SerializedName("weekdays")
    private List<Integer> weekdays = new ArrayList<>();
    @Expose
    @SerializedName("action")
    private TimerAction action = new TimerAction();
    @Expose
    private String enable = "";
    /**
     * Starts at 5 for timers built by either public constructor; a Parcel read overwrites it.
     */
    @Expose
    private int fadeTime = 5;
    @Expose
    private int index;
    @Expose
    private String name;

    @Expose
    private boolean isNLCDongleDevice = false;
    @Expose
    private int timerDevicesID;
    @Expose
    private int pickerType;
    @Expose
    private String SunTime = "0";

    public Timer() {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index goes first, then the strings, the list, the nested action and the remaining
        // values; Timer(Parcel) reads in exactly this order, and any mismatch shifts every later
        // value.
        dest.writeInt(this.index);
        dest.writeString(this.type);
        dest.writeString(this.time);
        dest.writeString(this.setingDate);
        dest.writeString(this.name);
        dest.writeList(this.weekdays);
        // Written together with its class name, so readParcelable can locate TimerAction.CREATOR
        // when reading.
        dest.writeParcelable(this.action, flags);
        dest.writeString(this.enable);
        dest.writeInt(this.fadeTime);
        // The flag is written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(this.isNLCDongleDevice ? (byte) 1 : (byte) 0);
        dest.writeInt(this.timerDevicesID);
        dest.writeInt(this.pickerType);
        dest.writeString(this.SunTime);
    }


    /**
     * Every other field keeps its declared default, for example fadeTime 5, SunTime "0" and an
     * empty weekday list.
     */
    public Timer(int index, String name) {
        this.index = index;
        this.name = name;
    }


    protected Timer(Parcel in) {
        this.index = in.readInt();
        this.type = in.readString();
        this.time = in.readString();
        this.setingDate = in.readString();
        this.name = in.readString();
        // readList appends into an existing list, so a fresh one is made first; the Integer class
        // loader is passed for rebuilding the boxed values.
        this.weekdays = new ArrayList<>();
        in.readList(this.weekdays, Integer.class.getClassLoader());
        this.action = in.readParcelable(TimerAction.class.getClassLoader());
        this.enable = in.readString();
        this.fadeTime = in.readInt();
        this.isNLCDongleDevice = in.readByte() != 0;
        this.timerDevicesID = in.readInt();
        this.pickerType = in.readInt();
        this.SunTime = in.readString();
    }

    public static final Creator<Timer> CREATOR = new Creator<Timer>() {
        @Override
        public Timer createFromParcel(Parcel source) {
            return new Timer(source);
        }

        @Override
        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public TimerAction getAction() {
        return action;
    }

    public String getEnable() {
        return enable;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getPickerType() {
        return pickerType;
    }

    public String getSetingDate() {
        return setingDate;
    }

    public String getSunTime() {
        return SunTime;
    }

    public String getTime() {
        return time;
    }

    public int getTimerDevicesID() {
        return timerDevicesID;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored list itself, so edits made by the caller change this timer.
     */
    public List<Integer> getWeekdays() {
        return weekdays;
    }

    public boolean isNLCDongleDevice() {
        return isNLCDongleDevice;
    }

    public void setAction(TimerAction action) {
        this.action = action;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNLCDongleDevice(boolean NLCDongleDevice) {
        isNLCDongleDevice = NLCDongleDevice;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPickerType(int pickerType) {
        this.pickerType = pickerType;
    }

    public void setSetingDate(String setingDate) {
        this.setingDate = setingDate;
    }

    public void setSunTime(String sunTime) {
        SunTime = sunTime;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimerDevicesID(int timerDevicesID) {
        this.timerDevicesID = timerDevicesID;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Stores the given reference as is; later changes to that list show up in this timer.
     */
    public void setWeekdays(List<Integer> weekdays) {
        this.weekdays = weekdays;
    }
}
