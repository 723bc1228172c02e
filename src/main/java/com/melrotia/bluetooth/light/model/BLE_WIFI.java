/*
 * Models a device that, on top of the base Device fields, carries Wi-Fi join details (SSID and
 * password), an access token, a second device identifier, and IPv4 settings with a DHCP flag.
 * Instances move between Android components as a Parcel. writeToParcel writes the four base
 * fields, then eight strings, then the flag as one byte, and the Parcel constructor reads them
 * back in exactly that order, so a new field must be added to both at the same position. The
 * @Expose marks matter only to a Gson instance built to serialize exposed fields alone; there they
 * put every one of these fields into the JSON.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class BLE_WIFI extends Device {

    /**
     * Required by the Parcelable contract: createFromParcel hands the Parcel to the protected
     * constructor, and newArray returns an array of the given size with every slot null.
     */
    public static final Creator<BLE_WIFI> CREATOR = new Creator<BLE_WIFI>() {
        @Override
        public BLE_WIFI createFromParcel(Parcel in) {
            return new BLE_WIFI(in);
        }

        @Override
        public BLE_WIFI[] newArray(int size) {
            return new BLE_WIFI[size];
        }
    };

    @Expose
    private String WIFISsid;

    @Expose
    private String WIFIPassword;

    @Expose
    private String ACCESS_TOKEN;

    @Expose
    private String DEVICE_ID;

    @Expose
    private String IPV4_Address;

    @Expose
    private String Gateway;

    @Expose
    private String subnetMask;

    @Expose
    private String dns;

    @Expose
    private boolean isDHCP;


    /**
     * Rebuilds an instance from a Parcel filled by writeToParcel and is reached through CREATOR;
     * the base fields go through the overriding setters, which only pass them on to Device.
     */
    protected BLE_WIFI(Parcel in) {
        // base device fields come first, in the order writeToParcel writes them
        setDeviceID(in.readString());
        setDeviceName(in.readString());
        setMac(in.readString());
        setType(in.readString());
        // The network fields follow in the same order they are written: SSID, password, token,
        // device id, IPv4 address, gateway, mask, DNS.
        WIFISsid = in.readString();
        WIFIPassword = in.readString();
        ACCESS_TOKEN = in.readString();
        DEVICE_ID = in.readString();
        IPV4_Address = in.readString();
        Gateway = in.readString();
        subnetMask = in.readString();
        dns = in.readString();
        // Any nonzero byte reads as true, which matches the 1 written for true and the 0 written
        // for false.
        isDHCP = in.readByte() != 0;
    }

    /**
     * Lists the base fields and then every field of this class in parcel order; the text starts
     * with Device{ rather than with the class name.
     */
    @Override
    public String toString() {
        return "Device{" +
                "deviceID='" + getDeviceID() + '\'' +
                ", deviceName='" + getDeviceName() + '\'' +
                ", mac='" + getMac() + '\'' +
                ", type='" + getType() +
                ", WIFISsid=" + WIFISsid +
                ", WIFIPassword=" + WIFIPassword +
                ", ACCESS_TOKEN=" + ACCESS_TOKEN +
                ", DEVICE_ID=" + DEVICE_ID +
                ", IPV4_Address=" + IPV4_Address +
                ", Gateway=" + Gateway +
                ", subnetMask=" + subnetMask +
                ", dns=" + dns +
                ", isDHCP=" + isDHCP +
                '}';
    }

    /**
     * The flags argument is unused. Parcel.writeString accepts null, so a string that was never
     * set comes back as null after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getDeviceID());
        dest.writeString(getDeviceName());
        dest.writeString(getMac());
        dest.writeString(getType());
        dest.writeString(WIFISsid);
        dest.writeString(WIFIPassword);
        dest.writeString(ACCESS_TOKEN);
        dest.writeString(DEVICE_ID);
        dest.writeString(IPV4_Address);
        dest.writeString(Gateway);
        dest.writeString(subnetMask);
        dest.writeString(dns);
        dest.writeByte((byte) (isDHCP ? 1 : 0));
    }

    /**
     * Leaves every string field null and isDHCP false.
     */
    public BLE_WIFI() {
    }

    /**
     * Sets only the network fields; deviceID, name, MAC and type stay as Device's no-argument
     * constructor leaves them and can be set afterwards through their setters.
     */
    public BLE_WIFI(String WIFISsid, String WIFIPassword, String ACCESS_TOKEN, String DEVICE_ID, String IPV4_Address, String Gateway, String subnetMask, String dns, boolean isDHCP) {
        super();
        this.WIFISsid = WIFISsid;
        this.WIFIPassword = WIFIPassword;
        this.ACCESS_TOKEN = ACCESS_TOKEN;
        this.DEVICE_ID = DEVICE_ID;
        this.IPV4_Address = IPV4_Address;
        this.Gateway = Gateway;
        this.subnetMask = subnetMask;
        this.dns = dns;
        this.isDHCP = isDHCP;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }

    @Override
    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    /**
     * This override and the other base-field getters and setters only forward to Device, so they
     * behave exactly like the inherited methods.
     */
    @Override
    public String getDeviceID() {
        return super.getDeviceID();
    }

    @Override
    public String getDeviceName() {
        return super.getDeviceName();
    }

    @Override
    public String getDns() {
        return dns;
    }

    @Override
    public String getGateway() {
        return Gateway;
    }

    @Override
    public String getIPV4_Address() {
        return IPV4_Address;
    }

    /**
     * getIsDHCP and isDHCP read the same field, and setDHCP and setIsDHCP both write it, so either
     * pair can be used interchangeably.
     */
    @Override
    public boolean getIsDHCP() {
        return isDHCP;
    }

    @Override
    public String getMac() {
        return super.getMac();
    }

    @Override
    public String getSubnetMask() {
        return subnetMask;
    }

    @Override
    public String getType() {
        return super.getType();
    }

    @Override
    public String getWIFIPassword() {
        return WIFIPassword;
    }

    @Override
    public String getWIFISsid() {
        return WIFISsid;
    }

    @Override
    public boolean isDHCP() {
        return isDHCP;
    }

    @Override
    public void setACCESS_TOKEN(String aCCESS_TOKEN) {
        ACCESS_TOKEN = aCCESS_TOKEN;
    }

    @Override
    public void setDEVICE_ID(String dEVICE_ID) {
        DEVICE_ID = dEVICE_ID;
    }

    @Override
    public void setDHCP(boolean isDHCP) {
        this.isDHCP = isDHCP;
    }


    @Override
    public void setDeviceID(String deviceID) {
        super.setDeviceID(deviceID);
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
    }

    @Override
    public void setDns(String dns) {
        this.dns = dns;
    }

    @Override
    public void setGateway(String gateway) {
        Gateway = gateway;
    }

    @Override
    public void setIPV4_Address(String iPV4_Address) {
        IPV4_Address = iPV4_Address;
    }

    @Override
    public void setIsDHCP(boolean isDHCP) {
        this.isDHCP = isDHCP;
    }

    @Override
    public void setMac(String mac) {
        super.setMac(mac);
    }

    @Override
    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    @Override
    public void setType(String type) {
        super.setType(type);
    }

    @Override
    public void setWIFIPassword(String wIFIPassword) {
        WIFIPassword = wIFIPassword;
    }

    @Override
    public void setWIFISsid(String wIFISsid) {
        WIFISsid = wIFISsid;
    }


}
