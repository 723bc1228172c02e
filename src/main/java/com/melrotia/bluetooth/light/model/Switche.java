/*
 * Models one device record: identity, name, type code, MAC string, a list of keys and a set of
 * integer settings, plus runtime-only data such as a mesh address, a selection flag and a second
 * key list. Fields marked @Expose are what Gson reads and writes when it honors that annotation.
 * Parcelable writes every field in one fixed order, and the Parcel constructor reads them back in
 * that same order. The three type checks test a type string against fixed sets of codes.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

/**
 * description: 设备信息
 */
public class Switche implements Parcelable,Cloneable{
    @Expose
    private String switchID;
    @Expose
    private String switchName;

    @Expose @SerializedName("keySet")
    private List<SwitchKey> keySet = new ArrayList<>();
    @Expose
    private String type;
    /**
     * Starts as an empty string rather than null, unlike the other string fields.
     */
    @Expose
    private String mac = "";
    @Expose
    private int pirSensitivity;
    @Expose
    private int ultraSensitivity;
    @Expose
    private int triggeredBy;
    @Expose
    private int holdBy;
    @Expose
    private int holdTime;
    @Expose
    private int pcOff;
    @Expose
    private int pcValue;
    @Expose
    private int offLightTime;
    @Expose
    private int holdTimeTwo;
    @Expose
    private int ratedPower;
    /**
     * Defaults to 2; since a public no-argument constructor exists, Gson uses it, so JSON without
     * dhType leaves 2 in place.
     */
    @Expose
    private int dhType = 2;
    @Expose
    private int dhMinDim;
    @Expose
    private int dhDelayTime;
    @Expose
    private int dhSpeed;

    private String macAddress;
    private int meshAddress;

    private boolean selected;
    /**
     * A second key list, separate from keySet; nothing in this class copies between the two.
     */
    private List<SwitchKey> realKeySet = new ArrayList<>();

    public Switche() {
    }

    /**
     * Checks the type passed in, not this object's field; it is true only for "167" to "170". A
     * null argument throws NullPointerException.
     */
    public boolean isGjCS107(String type) {
        boolean ret = false;
        if (type.equals("167") || type.equals("168") || type.equals("169") || type.equals("170")) {
            ret = true;
        }

        return ret;
    }

    /**
     * True for "37", "160", "161", "164" and "166" to "170", a superset of the isGjCS107 codes;
     * like that method it reads the argument and throws on null.
     */
    public boolean isLightCount(String type) {
        boolean ret = false;
        if (type.equals("37") || type.equals("160") || type.equals("161") || type.equals("164") || type.equals("166") || type.equals("167") || type.equals("168") || type.equals("169") || type.equals("170")) {
            ret = true;
        }

        return ret;
    }

    /**
     * Unlike the two checks above, this one reads the type field, so type must be set first. It
     * returns false only for the listed codes ("11" to "18", "20" to "26", "28" to "30", "32" to
     * "37", "161", "164", "166" to "170"). "160" is not listed, so that code counts as unknown
     * here while isLightCount("160") is true.
     */
    public boolean isUnknownType() {
        boolean ret = true;
        if (type.equals("11") || type.equals("14") || type.equals("12") || type.equals("13") || type.equals("15") || type.equals("16") || type.equals("17") || type.equals("18") || type.equals("20") || type.equals("22") || type.equals("23") || type.equals("21") || type.equals("24") || type.equals("26") || type.equals("25") || type.equals("28") || type.equals("29") || type.equals("30") || type.equals("34") || type.equals("32") || type.equals("33") || type.equals("35") || type.equals("161") || type.equals("164") || type.equals("166") || type.equals("167") || type.equals("168") || type.equals("169") || type.equals("170") || type.equals("36") || type.equals("37")) {
            ret = false;
        }

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor below: 23 values in the same order
        // and types, with no names to realign them if the two drift apart.
        dest.writeString(this.switchID);
        dest.writeString(this.switchName);
        dest.writeTypedList(this.keySet);
        dest.writeString(this.type);
        dest.writeString(this.mac);
        dest.writeInt(this.pirSensitivity);
        dest.writeInt(this.ultraSensitivity);
        dest.writeInt(this.triggeredBy);
        dest.writeInt(this.holdBy);
        dest.writeInt(this.holdTime);
        dest.writeInt(this.pcOff);
        dest.writeInt(this.pcValue);
        dest.writeInt(this.offLightTime);
        dest.writeInt(this.holdTimeTwo);
        dest.writeInt(this.ratedPower);
        dest.writeInt(this.dhType);
        dest.writeInt(this.dhMinDim);
        dest.writeInt(this.dhDelayTime);
        dest.writeInt(this.dhSpeed);
        dest.writeString(this.macAddress);
        dest.writeInt(this.meshAddress);
        // selected goes out as a byte, 1 for true and 0 for false, and is read back as true for
        // any non-zero byte.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.realKeySet);
    }

    /**
     * Shallow copy: the clone shares the keySet and realKeySet lists and their SwitchKey objects
     * with the original, so editing keys through either object changes both, unlike
     * SwitchKey.clone, which copies its value list.
     */
    @Override
    public Switche clone() throws CloneNotSupportedException {
        return (Switche) super.clone();
    }

    protected Switche(Parcel in) {
        this.switchID = in.readString();
        this.switchName = in.readString();
        // createTypedArrayList rebuilds each key through SwitchKey.CREATOR, so the keys come back
        // as new objects with their selectValuePos included.
        this.keySet = in.createTypedArrayList(SwitchKey.CREATOR);
        this.type = in.readString();
        this.mac = in.readString();
        this.pirSensitivity = in.readInt();
        this.ultraSensitivity = in.readInt();
        this.triggeredBy = in.readInt();
        this.holdBy = in.readInt();
        this.holdTime = in.readInt();
        this.pcOff = in.readInt();
        this.pcValue = in.readInt();
        this.offLightTime = in.readInt();
        this.holdTimeTwo = in.readInt();
        this.ratedPower = in.readInt();
        this.dhType = in.readInt();
        this.dhMinDim = in.readInt();
        this.dhDelayTime = in.readInt();
        this.dhSpeed = in.readInt();
        this.macAddress = in.readString();
        this.meshAddress = in.readInt();
        this.selected = in.readByte() != 0;
        this.realKeySet = in.createTypedArrayList(SwitchKey.CREATOR);
    }

    public static final Creator<Switche> CREATOR = new Creator<Switche>() {
        @Override
        public Switche createFromParcel(Parcel source) {
            return new Switche(source);
        }

        @Override
        public Switche[] newArray(int size) {
            return new Switche[size];
        }
    };

    public int getDhDelayTime() {
        return dhDelayTime;
    }

    public int getDhMinDim() {
        return dhMinDim;
    }

    public int getDhSpeed() {
        return dhSpeed;
    }

    public int getDhType() {
        return dhType;
    }

    public int getHoldBy() {
        return holdBy;
    }

    public int getHoldTime() {
        return holdTime;
    }

    public int getHoldTimeTwo() {
        return holdTimeTwo;
    }

    public List<SwitchKey> getKeySet() {
        return keySet;
    }

    public String getMac() {
        return mac;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getOffLightTime() {
        return offLightTime;
    }

    public int getPcOff() {
        return pcOff;
    }

    public int getPcValue() {
        return pcValue;
    }

    public int getPirSensitivity() {
        return pirSensitivity;
    }

    public int getRatedPower() {
        return ratedPower;
    }

    public List<SwitchKey> getRealKeySet() {
        return realKeySet;
    }

    public String getSwitchID() {
        return switchID;
    }

    public String getSwitchName() {
        return switchName;
    }

    public int getTriggeredBy() {
        return triggeredBy;
    }

    public String getType() {
        return type;
    }

    public int getUltraSensitivity() {
        return ultraSensitivity;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDhDelayTime(int dhDelayTime) {
        this.dhDelayTime = dhDelayTime;
    }

    public void setDhMinDim(int dhMinDim) {
        this.dhMinDim = dhMinDim;
    }

    public void setDhSpeed(int dhSpeed) {
        this.dhSpeed = dhSpeed;
    }

    public void setDhType(int dhType) {
        this.dhType = dhType;
    }

    public void setHoldBy(int holdBy) {
        this.holdBy = holdBy;
    }

    public void setHoldTime(int holdTime) {
        this.holdTime = holdTime;
    }

    public void setHoldTimeTwo(int holdTimeTwo) {
        this.holdTimeTwo = holdTimeTwo;
    }

    public void setKeySet(List<SwitchKey> keySet) {
        this.keySet = keySet;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public void setOffLightTime(int offLightTime) {
        this.offLightTime = offLightTime;
    }

    public void setPcOff(int pcOff) {
        this.pcOff = pcOff;
    }

    public void setPcValue(int pcValue) {
        this.pcValue = pcValue;
    }

    public void setPirSensitivity(int pirSensitivity) {
        this.pirSensitivity = pirSensitivity;
    }

    public void setRatedPower(int ratedPower) {
        this.ratedPower = ratedPower;
    }

    public void setRealKeySet(List<SwitchKey> realKeySet) {
        this.realKeySet = realKeySet;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSwitchID(String switchID) {
        this.switchID = switchID;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public void setTriggeredBy(int triggeredBy) {
        this.triggeredBy = triggeredBy;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUltraSensitivity(int ultraSensitivity) {
        this.ultraSensitivity = ultraSensitivity;
    }
}
