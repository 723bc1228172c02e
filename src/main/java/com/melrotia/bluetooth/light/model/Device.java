/*
 * Holds one light's identity (id, name, MAC, type), its network settings, two on/off action groups
 * of int values, and a location with a time zone, and moves all of them between Android components
 * through Parcel. The Parcel constructor and writeToParcel must walk the fields in the same order.
 * That order is neither the order of the long constructor's parameters nor the order the fields
 * are declared in. Only the four identity fields carry @Expose, so a Gson instance built to honour
 * @Expose reads and writes just those four.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Device implements Parcelable {
  @Expose private String deviceID;

  @Expose private String deviceName;

  @Expose private String mac;

  @Expose private String type;

  /**
   * Arguments are positional and many share a type, so swapping two int or two String arguments
   * still compiles but stores values in the wrong fields; the gateway parameter lands in the
   * capitalised Gateway field.
   */
  public Device(String deviceID, String deviceName, String mac, String type,
      int offObject, int offId, int offBrightness, int repeat, int onObject, int onId,
      int onBrightness, int offType, int onType, String WIFISsid, String WIFIPassword,
      String ACCESS_TOKEN, String DEVICE_ID, String IPV4_Address, String gateway,
      String subnetMask, String dns, boolean isDHCP, boolean isEast, String longitude,
      boolean isNorth, String latitude, String timeZone, String timeZoneName) {
    this.deviceID = deviceID;
    this.deviceName = deviceName;
    this.mac = mac;
    this.type = type;
    this.offObject = offObject;
    this.offId = offId;
    this.offBrightness = offBrightness;
    this.repeat = repeat;
    this.onObject = onObject;
    this.onId = onId;
    this.onBrightness = onBrightness;
    this.offType = offType;
    this.onType = onType;
    this.WIFISsid = WIFISsid;
    this.WIFIPassword = WIFIPassword;
    this.ACCESS_TOKEN = ACCESS_TOKEN;
    this.DEVICE_ID = DEVICE_ID;
    this.IPV4_Address = IPV4_Address;
    this.Gateway = gateway;
    this.subnetMask = subnetMask;
    this.dns = dns;
    this.isDHCP = isDHCP;
    this.isEast = isEast;
    this.longitude = longitude;
    this.isNorth = isNorth;
    this.latitude = latitude;
    this.timeZone = timeZone;
    this.timeZoneName = timeZoneName;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: twelve strings, the DHCP byte,
   * nine ints, two direction bytes, then four strings. Adding or moving a field on only one side
   * shifts every later value.
   */
  protected Device(Parcel in) {
    deviceID = in.readString();
    deviceName = in.readString();
    mac = in.readString();
    type = in.readString();
    WIFISsid = in.readString();
    WIFIPassword = in.readString();
    ACCESS_TOKEN = in.readString();
    DEVICE_ID = in.readString();
    IPV4_Address = in.readString();
    Gateway = in.readString();
    subnetMask = in.readString();
    dns = in.readString();
    // Any non-zero byte reads as true, matching the 1 or 0 byte written for each boolean.
    isDHCP = in.readByte() != 0;
    offObject = in.readInt();
    offId = in.readInt();
    offBrightness = in.readInt();
    repeat = in.readInt();
    onObject = in.readInt();
    onId = in.readInt();
    onBrightness = in.readInt();
    offType = in.readInt();
    onType = in.readInt();
    // North comes before East and latitude before longitude here, the reverse of the long
    // constructor, which takes isEast and longitude first.
    isNorth = in.readByte() != 0;
    isEast = in.readByte() != 0;
    latitude = in.readString();
    longitude = in.readString();
    timeZone = in.readString();
    timeZoneName = in.readString();
  }

  /**
   * Leaves every String null, every int 0 and every boolean false until the setters fill them in.
   */
  public Device() {
  }

  @Override
  public int describeContents() {
    // Zero says the parcelled contents hold no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(deviceID);
    dest.writeString(deviceName);
    dest.writeString(mac);
    dest.writeString(type);
    dest.writeString(this.WIFISsid);
    dest.writeString(this.WIFIPassword);
    dest.writeString(this.ACCESS_TOKEN);
    dest.writeString(this.DEVICE_ID);
    dest.writeString(this.IPV4_Address);
    dest.writeString(this.Gateway);
    dest.writeString(this.subnetMask);
    dest.writeString(this.dns);
    // Each flag goes out as a single byte, 1 for true and 0 for false.
    dest.writeByte((byte) (this.isDHCP ? 1 : 0));
    dest.writeInt(this.offObject);
    dest.writeInt(this.offId);
    dest.writeInt(this.offBrightness);
    dest.writeInt(this.repeat);
    dest.writeInt(this.onObject);
    dest.writeInt(this.onId);
    dest.writeInt(this.onBrightness);
    dest.writeInt(this.offType);
    dest.writeInt(this.onType);
    dest.writeByte((byte) (this.isNorth ? 1 : 0));
    dest.writeByte((byte) (this.isEast ? 1 : 0));
    dest.writeString(this.latitude);
    dest.writeString(this.longitude);
    dest.writeString(this.timeZone);
    dest.writeString(this.timeZoneName);
  }

  /**
   * Android looks this field up by name when unparcelling; createFromParcel hands the Parcel to
   * the protected constructor, and newArray only allocates an array of nulls.
   */
  public static final Creator<Device> CREATOR = new Creator<Device>() {
    @Override public Device createFromParcel(Parcel in) {
      return new Device(in);
    }

    @Override public Device[] newArray(int size) {
      return new Device[size];
    }
  };

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setWIFISsid(String WIFISsid) {
    this.WIFISsid = WIFISsid;
  }

  public void setWIFIPassword(String WIFIPassword) {
    this.WIFIPassword = WIFIPassword;
  }

  public void setACCESS_TOKEN(String ACCESS_TOKEN) {
    this.ACCESS_TOKEN = ACCESS_TOKEN;
  }

  public void setDEVICE_ID(String DEVICE_ID) {
    this.DEVICE_ID = DEVICE_ID;
  }

  public void setIPV4_Address(String IPV4_Address) {
    this.IPV4_Address = IPV4_Address;
  }

  /**
   * Prints only the four identity fields, so network, action and location values never appear in
   * the output.
   */
  @Override public String toString() {
    return "Device{" +
        "deviceID='" + deviceID + '\'' +
        ", deviceName='" + deviceName + '\'' +
        ", mac='" + mac + '\'' +
        ", type='" + type +
        '}';
  }

  private String WIFISsid;
  private String WIFIPassword;
  private String ACCESS_TOKEN;
  private String DEVICE_ID;
  private String IPV4_Address;
  private String Gateway;
  private String subnetMask;
  private String dns;
  private boolean isDHCP;

  /**
   * The nine int fields below are written and read in declaration order, offObject through onType,
   * between the DHCP byte and the direction bytes.
   */
  private int offObject;
  private int offId;
  private int offBrightness;
  private int repeat;
  private int onObject;
  private int onId;
  private int onBrightness;
  private int offType;
  private int onType;

  private boolean isNorth;
  private boolean isEast;
  private String latitude;
  private String longitude;
  private String timeZone;
  private String timeZoneName;

  public String getDeviceID() {
    return deviceID;
  }

  public String getWIFISsid() {
    return WIFISsid;
  }

  public String getWIFIPassword() {
    return WIFIPassword;
  }

  public String getACCESS_TOKEN() {
    return ACCESS_TOKEN;
  }

  public String getDEVICE_ID() {
    return DEVICE_ID;
  }

  public String getIPV4_Address() {
    return IPV4_Address;
  }

  public String getGateway() {
    return Gateway;
  }

  public String getSubnetMask() {
    return subnetMask;
  }

  public String getDns() {
    return dns;
  }

  /**
   * Returns the same field as isDHCP; both getter names exist, just as both setIsDHCP and setDHCP
   * write it.
   */
  public boolean getIsDHCP() {
    return isDHCP;
  }

  public int getOffObject() {
    return offObject;
  }

  public int getOffId() {
    return offId;
  }

  public int getOffBrightness() {
    return offBrightness;
  }

  public int getRepeat() {
    return repeat;
  }

  public int getOnObject() {
    return onObject;
  }

  public int getOnId() {
    return onId;
  }

  public int getOnBrightness() {
    return onBrightness;
  }

  public int getOffType() {
    return offType;
  }

  public int getOnType() {
    return onType;
  }

  /**
   * getIsNorth and isNorth read the same field, as do getIsEast and isEast.
   */
  public boolean getIsNorth() {
    return isNorth;
  }

  public boolean getIsEast() {
    return isEast;
  }

  public String getLatitude() {
    return latitude;
  }

  public String getLongitude() {
    return longitude;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public String getTimeZoneName() {
    return timeZoneName;
  }

  public void setSubnetMask(String subnetMask) {
    this.subnetMask = subnetMask;
  }

  public void setDns(String dns) {
    this.dns = dns;
  }

  public void setIsDHCP(boolean DHCP) {
    isDHCP = DHCP;
  }

  /**
   * Same effect as setIsDHCP; either name may be called.
   */
  public void setDHCP(boolean DHCP) {
    isDHCP = DHCP;
  }

  public void setOffObject(int offObject) {
    this.offObject = offObject;
  }

  public void setOffId(int offId) {
    this.offId = offId;
  }

  public void setOffBrightness(int offBrightness) {
    this.offBrightness = offBrightness;
  }

  public void setRepeat(int repeat) {
    this.repeat = repeat;
  }

  public void setOnObject(int onObject) {
    this.onObject = onObject;
  }

  public void setOnId(int onId) {
    this.onId = onId;
  }

  public void setOnBrightness(int onBrightness) {
    this.onBrightness = onBrightness;
  }

  public void setOffType(int offType) {
    this.offType = offType;
  }

  public void setOnType(int onType) {
    this.onType = onType;
  }

  public void setIsNorth(boolean north) {
    isNorth = north;
  }

  /**
   * setNorth and setIsNorth, like setEast and setIsEast, write the same field.
   */
  public void setNorth(boolean north) {
    isNorth = north;
  }

  public void setIsEast(boolean east) {
    isEast = east;
  }

  public void setEast(boolean east) {
    isEast = east;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public void setTimeZoneName(String timeZoneName) {
    this.timeZoneName = timeZoneName;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getMac() {
    return mac;
  }

  public boolean isNorth() {
    return isNorth;
  }

  public boolean isEast() {
    return isEast;
  }

  public boolean isDHCP() {
    return isDHCP;
  }

  public String getType() {
    return type;
  }

  /**
   * Writes the capitalised Gateway field that getGateway returns and that the parcel carries right
   * after IPV4_Address.
   */
  public void setGateway(String gateway) {
    this.Gateway = gateway;
  }
}
