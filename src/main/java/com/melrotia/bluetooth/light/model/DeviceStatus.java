/*
 * Carries one light's reported state, keyed by deviceID: brightness, colour temperature, an
 * underSideBrightness string, and a colour held both as separate R, G, B ints and as an rGB
 * string. It is passed between components through Parcel. All eight fields carry @Expose, and
 * writeToParcel and the Parcel constructor use the same field order.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class DeviceStatus implements Parcelable {
  @Expose private int brightness;
  /**
   * Starts as an empty string rather than null. The Parcel constructor overwrites it with whatever
   * was written, which may be null if the setter stored null.
   */
  @Expose private String underSideBrightness = "";
  @Expose private String deviceID;
  @Expose private String rGB;
  @Expose private int temperature;
  @Expose private int R;
  @Expose private int G;
  @Expose private int B;

  /**
   * Leaves rGB null and underSideBrightness at its empty default; nothing here derives rGB from r,
   * g and b.
   */
  public DeviceStatus(int brightness, int r, int g, int b, String deviceID, int temperature) {
    this.brightness = brightness;
    R = r;
    G = g;
    B = b;
    this.deviceID = deviceID;
    this.temperature = temperature;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.brightness);
    dest.writeString(this.underSideBrightness);
    dest.writeString(this.deviceID);
    dest.writeString(this.rGB);
    dest.writeInt(this.temperature);
    dest.writeInt(this.R);
    dest.writeInt(this.G);
    dest.writeInt(this.B);
  }

  /**
   * Field order must match writeToParcel: one int, three strings, then four ints.
   */
  protected DeviceStatus(Parcel in) {
    this.brightness = in.readInt();
    this.underSideBrightness = in.readString();
    this.deviceID = in.readString();
    this.rGB = in.readString();
    this.temperature = in.readInt();
    this.R = in.readInt();
    this.G = in.readInt();
    this.B = in.readInt();
  }

  @Override public int describeContents() {
    return 0;
  }

  public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {
    @Override public DeviceStatus createFromParcel(Parcel source) {
      return new DeviceStatus(source);
    }

    @Override public DeviceStatus[] newArray(int size) {
      return new DeviceStatus[size];
    }
  };

  public int getB() {
    return B;
  }

  public int getBrightness() {
    return brightness;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public int getG() {
    return G;
  }

  public int getR() {
    return R;
  }

  public String getRGB() {
    return rGB;
  }

  public int getTemperature() {
    return temperature;
  }

  public void setB(int b) {
    B = b;
  }

  public void setBrightness(int brightness) {
    this.brightness = brightness;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public void setG(int g) {
    G = g;
  }

  public void setR(int r) {
    R = r;
  }

  /**
   * Stores the string only; R, G and B are not changed, so the two colour forms can disagree.
   */
  public void setRGB(String RGB) {
    this.rGB = RGB;
  }

  public void setTemperature(int temperature) {
    this.temperature = temperature;
  }

  public String getUnderSideBrightness() {
    return underSideBrightness;
  }

  public void setUnderSideBrightness(String underSideBrightness) {
    this.underSideBrightness = underSideBrightness;
  }
}
