/*
 * Holds one row of the local lamp-data table as a mutable bean that LocalPinLampDataDao fills and
 * reads: the row id, the zone's pin and name, its data version and the lamp data as one string.
 */
package com.melrotia.bluetooth.light.model;

/**
 * A row of the local lamp-data table (greenDAO entity, LocalPinLampDataDao): the lamp data JSON
 * of one zone, keyed by the zone's pin.
 */
public class LocalPinLampData {

    /**
     * Null until the row is inserted; the DAO then sets the new row id here.
     */
    private Long id;
    private String pin;
    private String pinName;
    private int dataVersion;
    private String lampData;

    public LocalPinLampData() {
    }

    /**
     * The argument order follows the columns that LocalPinLampDataDao.readEntity passes: id, pin,
     * pinName, dataVersion, lampData.
     */
    public LocalPinLampData(Long id, String pin, String pinName, int dataVersion, String lampData) {
        this.id = id;
        this.pin = pin;
        this.pinName = pinName;
        this.dataVersion = dataVersion;
        this.lampData = lampData;
    }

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

    public String getPinName() {
        return pinName;
    }

    public void setPinName(String pinName) {
        this.pinName = pinName;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public String getLampData() {
        return lampData;
    }

    public void setLampData(String lampData) {
        this.lampData = lampData;
    }
}
