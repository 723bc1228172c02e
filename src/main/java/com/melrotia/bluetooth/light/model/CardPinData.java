/*
 * A Parcelable record holding a pinCode string with a numeric id, a date stored as a long, a time
 * kept as text, an lgtId string and a brightness value. writeToParcel and the Parcel constructor
 * use the same field order: id, date, time, pinCode, lgtId, brightness. That order differs from
 * the public constructor's argument order, so the two parcel methods must be changed together.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardPinData implements Parcelable {
    /**
     * Parcelable entry point: createFromParcel defers to the protected constructor, and newArray
     * returns an array of null slots.
     */
    public static final Creator<CardPinData> CREATOR = new Creator<CardPinData>() {
        @Override
        public CardPinData createFromParcel(Parcel in) {
            return new CardPinData(in);
        }

        @Override
        public CardPinData[] newArray(int size) {
            return new CardPinData[size];
        }
    };
    private int brightness;
    private long date;
    /**
     * Boxed, so it can be null after the no-argument constructor or a null argument, yet
     * writeToParcel needs it set.
     */
    private Long id;
    private String lgtId;
    private String pinCode;
    private String time;

    protected CardPinData(Parcel in) {
        // The parcel holds a primitive long, so reading always yields a non-null id.
        this.id = Long.valueOf(in.readLong());
        this.date = in.readLong();
        this.time = in.readString();
        this.pinCode = in.readString();
        this.lgtId = in.readString();
        this.brightness = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxing throws NullPointerException when id is null, so an id must be assigned before
        // the object is parceled.
        dest.writeLong(this.id.longValue());
        dest.writeLong(this.date);
        dest.writeString(this.time);
        dest.writeString(this.pinCode);
        dest.writeString(this.lgtId);
        dest.writeInt(this.brightness);
    }

    /**
     * The arguments come in a different order from the parcel layout, with pinCode second here but
     * fourth in the parcel.
     */
    public CardPinData(Long id, String pinCode, long date, String time, String lgtId, int brightness) {
        this.id = id;
        this.pinCode = pinCode;
        this.date = date;
        this.time = time;
        this.lgtId = lgtId;
        this.brightness = brightness;
    }

    /**
     * Leaves id, time, pinCode and lgtId null, and date and brightness 0.
     */
    public CardPinData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBrightness() {
        return this.brightness;
    }

    public long getDate() {
        return this.date;
    }

    public Long getId() {
        return this.id;
    }

    public String getLgtId() {
        return this.lgtId;
    }

    public String getPinCode() {
        return this.pinCode;
    }

    public String getTime() {
        return this.time;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLgtId(String lgtId) {
        this.lgtId = lgtId;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
