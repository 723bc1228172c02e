package com.melrotia.bluetooth.light.model;

/**
 * A zone QR image saved in the gallery: the pin it holds, whether it is the high-permission
 * code, the zone name printed under it and the image file.
 */
public class ImageQR {

    private String pinData;
    private String pinName;
    private boolean highPermission;
    private String filePath;

    public ImageQR(String pinData, String pinName, boolean highPermission, String filePath) {
        this.pinData = pinData;
        this.pinName = pinName;
        this.highPermission = highPermission;
        this.filePath = filePath;
    }

    public String getPinData() {
        return pinData;
    }

    public String getPinName() {
        return pinName;
    }

    public boolean isHighPermission() {
        return highPermission;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        return "ImageQR{pinName=" + pinName + ", highPermission=" + highPermission + ", filePath=" + filePath + "}";
    }
}
