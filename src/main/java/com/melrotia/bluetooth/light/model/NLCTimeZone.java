/*
 * Describes one time-zone entry as a Serializable bean that Gson can fill from JSON. An entry
 * holds an integer zone value, a minute value, a UTC label, a symbol, English and Chinese names
 * and a position index. It can also carry a list of further entries of the same type, so one
 * object can serve as a container for a whole table.
 */
package com.melrotia.bluetooth.light.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class NLCTimeZone implements Serializable {

    private int minutePoint;
    /**
     * Gson reads and writes this field under the JSON key "UTC" instead of the field name.
     */
    @SerializedName(value = "UTC")
    private String utc;
    private int timeZone;
    private String en;
    private String symbol;
    private String zh;
    private int index;
    /**
     * Neither constructor sets this list, so it stays null until setTimeZoneList is called or Gson
     * fills it.
     */
    private List<NLCTimeZone> timeZoneList;

    public NLCTimeZone() {

    }

    /**
     * The argument order differs from the field order (symbol first, index last), so callers must
     * match positions carefully, especially among the three ints and four strings.
     */
    public NLCTimeZone(String symbol, int timeZone, String zh, int minutePoint, String utc, String en, int index) {

        this.symbol = symbol;
        this.timeZone = timeZone;
        this.minutePoint =minutePoint;
        this.zh = zh;
        this.utc = utc;
        this.en = en;
        this.index = index;
    }

    public int getMinutePoint() {
        return minutePoint;
    }

    public void setMinutePoint(int minutePoint) {
        this.minutePoint = minutePoint;
    }

    public String getUtc() {
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }


    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }





    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<NLCTimeZone> getTimeZoneList() {
        return timeZoneList;
    }

    public void setTimeZoneList(List<NLCTimeZone> timeZoneList) {
        this.timeZoneList = timeZoneList;
    }

}
