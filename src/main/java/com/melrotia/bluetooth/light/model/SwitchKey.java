/*
 * Describes one key of a device: its position, a type string and the list of selectable
 * SwitchValue entries, plus a selected-value index used at runtime. The three @Expose fields are
 * what @Expose-aware Gson reads and writes, while parceling also carries the selection. clone
 * gives each copy its own list of cloned values.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

/**
 * description: 设备的按键信息
 */
public class SwitchKey implements Parcelable,Cloneable {
    @Expose
    private int position;
    @Expose
    private String type;
    @Expose @SerializedName("values")
    private List<SwitchValue> values = new ArrayList<>();

    private int selectValuePos = -1;

    public SwitchKey(int position, String type, List<SwitchValue> values) {
        this.position = position;
        this.type = type;
        this.values = values;
    }

    @Override
    public Object clone() {
        SwitchKey o = null;
        try {
            o = (SwitchKey) super.clone();
            // A fresh list is built so that adding to or removing from the clone's values leaves
            // the original untouched; super.clone alone would share the list.
            o.values = new ArrayList<>();
            for(SwitchValue switchValue: values) {
                o.values.add((SwitchValue)switchValue.clone());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since Parcel data has no
        // field names.
        dest.writeInt(this.position);
        dest.writeString(this.type);
        dest.writeTypedList(this.values);
        dest.writeInt(this.selectValuePos);
    }

    public SwitchKey() {
    }

    protected SwitchKey(Parcel in) {
        this.position = in.readInt();
        this.type = in.readString();
        this.values = in.createTypedArrayList(SwitchValue.CREATOR);
        this.selectValuePos = in.readInt();
    }

    public static final Creator<SwitchKey> CREATOR = new Creator<SwitchKey>() {
        @Override
        public SwitchKey createFromParcel(Parcel source) {
            return new SwitchKey(source);
        }

        @Override
        public SwitchKey[] newArray(int size) {
            return new SwitchKey[size];
        }
    };

    public int getPosition() {
        return position;
    }

    public int getSelectValuePos() {
        return selectValuePos;
    }

    public String getType() {
        return type;
    }

    public List<SwitchValue> getValues() {
        return values;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelectValuePos(int selectValuePos) {
        this.selectValuePos = selectValuePos;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValues(List<SwitchValue> values) {
        this.values = values;
    }
}
