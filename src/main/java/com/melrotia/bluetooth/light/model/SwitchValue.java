/*
 * Holds one selectable choice for a key, an integer index and a string value, that can move
 * through Gson @Expose serialization and Parcelable, and can be copied with clone.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * description: 按钮选值
 */
public class SwitchValue implements Parcelable,Cloneable {
    @Expose
    private int index;
    @Expose
    private String value;

    public SwitchValue(int index, String value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as index then value; the Parcel constructor reads in the same order and must
        // stay in step with this method.
        dest.writeInt(this.index);
        dest.writeString(this.value);
    }

    public SwitchValue() {
    }

    protected SwitchValue(Parcel in) {
        this.index = in.readInt();
        this.value = in.readString();
    }

    public static final Creator<SwitchValue> CREATOR = new Creator<SwitchValue>() {
        @Override
        public SwitchValue createFromParcel(Parcel source) {
            return new SwitchValue(source);
        }

        @Override
        public SwitchValue[] newArray(int size) {
            return new SwitchValue[size];
        }
    };


    /**
     * A field-by-field copy gives an independent object here because the fields are an int and an
     * immutable String; SwitchKey.clone calls this for each of its entries.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
