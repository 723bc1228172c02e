/*
 * A Parcelable holder for sensor setting values: nineteen fields, each either a boolean or an int.
 * writeToParcel and the Parcel constructor walk the fields in the same fixed order, so the two
 * must be changed together.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorSetting implements Parcelable {

    /**
     * The declaration order matches the order of the parcel writes and reads.
     */
    private boolean flagD;
    private boolean flagE;
    private int valueF;
    private boolean flagG;
    private int valueH;
    private int valueI;
    private int valueJ;
    private boolean flagK;
    private boolean flagL;
    private boolean flagM;
    private boolean flagN;
    private int valueO;
    private boolean flagP;
    private int valueQ;
    private int valueR;
    private int valueS;
    private boolean flagT;
    private boolean flagU;
    private boolean flagV;

    public SensorSetting (){}

    @Override
    public int describeContents() {
        // Returns 0, so no special objects such as file descriptors are flagged in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 for true and 0 for false. Each int is written
        // with writeInt.
        dest.writeByte(this.flagD ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagE ? (byte) 1 : (byte) 0);
        dest.writeInt(this.valueF);
        dest.writeByte(this.flagG ? (byte) 1 : (byte) 0);
        dest.writeInt(this.valueH);
        dest.writeInt(this.valueI);
        dest.writeInt(this.valueJ);
        dest.writeByte(this.flagK ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagL ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagM ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagN ? (byte) 1 : (byte) 0);
        dest.writeInt(this.valueO);
        dest.writeByte(this.flagP ? (byte) 1 : (byte) 0);
        dest.writeInt(this.valueQ);
        dest.writeInt(this.valueR);
        dest.writeInt(this.valueS);
        dest.writeByte(this.flagT ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagU ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagV ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them. If one field shifts, every
     * field after it gets the wrong value.
     */
    protected SensorSetting(Parcel in) {
        // Any nonzero byte reads back as true.
        this.flagD = in.readByte() != 0;
        this.flagE = in.readByte() != 0;
        this.valueF = in.readInt();
        this.flagG = in.readByte() != 0;
        this.valueH = in.readInt();
        this.valueI = in.readInt();
        this.valueJ = in.readInt();
        this.flagK = in.readByte() != 0;
        this.flagL = in.readByte() != 0;
        this.flagM = in.readByte() != 0;
        this.flagN = in.readByte() != 0;
        this.valueO = in.readInt();
        this.flagP = in.readByte() != 0;
        this.valueQ = in.readInt();
        this.valueR = in.readInt();
        this.valueS = in.readInt();
        this.flagT = in.readByte() != 0;
        this.flagU = in.readByte() != 0;
        this.flagV = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<SensorSetting> CREATOR = new Creator<SensorSetting>() {
        @Override
        public SensorSetting createFromParcel(Parcel source) {
            return new SensorSetting(source);
        }

        @Override
        public SensorSetting[] newArray(int size) {
            return new SensorSetting[size];
        }
    };
}
