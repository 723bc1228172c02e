/*
 * Holds one emergency lamp's outcome record: a nullable Long id, the lamp's pin, an md5 string and
 * a result string, passed between components through Parcel. None of its fields carry @Expose.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EmergencyLampResultData implements Parcelable {
    /**
     * Boxed Long, so an unset id stays null instead of becoming 0.
     */
    private Long id;
    private String pin;//emergency lamp的pin
    private String md5;//bin檔的md5使否匹配
    private String result;

    public EmergencyLampResultData() {
    }

    public EmergencyLampResultData(Long id, String pin, String md5, String result) {
        this.id = id;
        this.pin = pin;
        this.md5 = md5;
        this.result = result;
    }

    protected EmergencyLampResultData(Parcel in) {
        // id is read as a nullable value, so a read-back object keeps a null id as null.
        id = (Long) in.readValue(Long.class.getClassLoader());
        pin = in.readString();
        md5 = in.readString();
        result = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // writeValue tags the value with its type, so the reader must use readValue for this first
        // slot; the three strings then follow in the same order.
        dest.writeValue(id);

        dest.writeString(pin);
        dest.writeString(md5);
        dest.writeString(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmergencyLampResultData> CREATOR = new Creator<EmergencyLampResultData>() {
        @Override
        public EmergencyLampResultData createFromParcel(Parcel in) {
            return new EmergencyLampResultData(in);
        }

        @Override
        public EmergencyLampResultData[] newArray(int size) {
            return new EmergencyLampResultData[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // result is printed under the label data, so log lines show "data =" rather than "result
        // =".
        return "emergencyLampData{" +
                "id = " + id +
                ",pin = " + pin +
                ",md5 = " + md5 +
                ",data = " + result +
                '}';
    }
}
