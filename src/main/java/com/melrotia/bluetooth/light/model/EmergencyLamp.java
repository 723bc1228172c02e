/*
 * Holds settings for an emergency lamp: month, day, hour and minute fields prefixed dt, and week,
 * week-of-month, hour and minute fields prefixed ft. It also holds an off action and an on action,
 * each with a type, ID and level, a repeat count, and a result code. The class uses Java
 * Serializable rather than Parcel, so serialization covers every field. Only the @Expose fields go
 * through a Gson instance that honours that annotation.
 */
package com.melrotia.bluetooth.light.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;

public class EmergencyLamp implements Serializable {

    private int result = -1;

    /**
     * These date and time fields have no initialiser and start at 0.
     */
    @Expose
    private int ftWeekOfMonth;
    @Expose
    private int dtMonth;
    @Expose
    private int dtDay;
    @Expose
    private int dtHour;
    @Expose
    private int dtMin;
    @Expose
    private int ftWeek;
    @Expose
    private int ftHour;
    @Expose
    private int ftMin;
    /**
     * The off and on actions start with the same type 2 and ID 0x7FFF but different levels, 25 for
     * off and 111 for on. A caller that changes only one side keeps the other side's defaults.
     */
    @Expose
    private int offActionType = 2;
    @Expose
    private int offID = 0x7FFF;
    @Expose
    private int offLevel = 25;
    /**
     * Stays at 3 until setRepeatTime changes it.
     */
    @Expose
    private int repeatTime = 3;
    @Expose
    private int onActionType = 2;
    @Expose
    private int onID = 0x7FFF;
    @Expose
    private int onLevel = 111;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getFtWeekOfMonth() {
        return ftWeekOfMonth;
    }

    public void setFtWeekOfMonth(int ftWeekOfMonth) {
        this.ftWeekOfMonth = ftWeekOfMonth;
    }

    public int getDtMonth() {
        return dtMonth;
    }

    public void setDtMonth(int dtMonth) {
        this.dtMonth = dtMonth;
    }

    public int getDtDay() {
        return dtDay;
    }

    public void setDtDay(int dtDay) {
        this.dtDay = dtDay;
    }

    public int getDtHour() {
        return dtHour;
    }

    public void setDtHour(int dtHour) {
        this.dtHour = dtHour;
    }

    public int getDtMin() {
        return dtMin;
    }

    public void setDtMin(int dtMin) {
        this.dtMin = dtMin;
    }

    public int getFtWeek() {
        return ftWeek;
    }

    public void setFtWeek(int ftWeek) {
        this.ftWeek = ftWeek;
    }

    public int getFtHour() {
        return ftHour;
    }

    public void setFtHour(int ftHour) {
        this.ftHour = ftHour;
    }

    public int getFtMin() {
        return ftMin;
    }

    public void setFtMin(int ftMin) {
        this.ftMin = ftMin;
    }

    public int getOffActionType() {
        return offActionType;
    }

    public void setOffActionType(int offActionType) {
        this.offActionType = offActionType;
    }

    public int getOffID() {
        return offID;
    }

    public void setOffID(int offID) {
        this.offID = offID;
    }

    public int getOffLevel() {
        return offLevel;
    }

    public void setOffLevel(int offLevel) {
        this.offLevel = offLevel;
    }

    public int getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    public int getOnActionType() {
        return onActionType;
    }

    public void setOnActionType(int onActionType) {
        this.onActionType = onActionType;
    }

    public int getOnID() {
        return onID;
    }

    public void setOnID(int onID) {
        this.onID = onID;
    }

    public int getOnLevel() {
        return onLevel;
    }

    public void setOnLevel(int onLevel) {
        this.onLevel = onLevel;
    }
}
