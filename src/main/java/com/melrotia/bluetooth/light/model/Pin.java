/*
 * Describes one selectable entry: a name, a data string, a permission flag and a checked flag,
 * plus an owner name, work-time strings and project-related values. Pins keeps a list of these and
 * treats the first checked entry as current, reading its name and its high-permission flag. The
 * nine annotated fields take part in annotation-gated Gson serialization, and tcId, assignType and
 * dataType are left out of it.
 */
package com.melrotia.bluetooth.light.model;

import com.google.gson.annotations.Expose;

public class Pin {
    @Expose
    private String name;
    @Expose
    private String data;
    @Expose
    private boolean highPermission;
    /**
     * Pins.getCurrentPin and getTitle stop at the first pin whose flag is true. If several pins
     * are checked, the later ones are ignored.
     */
    @Expose
    private boolean isChecked;
    @Expose
    private String oUserName;
    @Expose
    private String startWorkTime;
    @Expose
    private String endWorkTime;
    /**
     * Starts as false explicitly. A Gson pass that finds no value for this field leaves the
     * initializer's value in place, because the implicit no-arg constructor runs first.
     */
    @Expose
    private boolean showSyncTip = false;
    @Expose
    private boolean isContractorProj;
    private long tcId;
    private String assignType;
    private String dataType;


    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }


    public long getTcId() {
        return tcId;
    }

    public void setTcId(long tcId) {
        this.tcId = tcId;
    }

    public boolean isContractorProj() {
        return isContractorProj;
    }

    public void setContractorProj(boolean contractorProj) {
        isContractorProj = contractorProj;
    }


    public boolean isShowSyncTip() {
        return showSyncTip;
    }

    public void setShowSyncTip(boolean showSyncTip) {
        this.showSyncTip = showSyncTip;
    }


    public String getStartWorkTime() {
        return startWorkTime;
    }

    public void setStartWorkTime(String startWorkTime) {
        this.startWorkTime = startWorkTime;
    }

    public String getEndWorkTime() {
        return endWorkTime;
    }

    public void setEndWorkTime(String endWorkTime) {
        this.endWorkTime = endWorkTime;
    }

    public String getoUserName() {
        return oUserName;
    }

    public void setoUserName(String oUserName) {
        this.oUserName = oUserName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isHighPermission() {
        return highPermission;
    }

    public void setHighPermission(boolean highPermission) {
        this.highPermission = highPermission;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Lists every field, exposed or not, and prints null values as "null".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Pin{");
        sb.append(", name='").append(name).append('\'');
        sb.append(", data='").append(data).append('\'');
        sb.append(", highPermission=").append(highPermission);
        sb.append(", isChecked=").append(isChecked);
        sb.append(", oUserName=").append(oUserName);
        sb.append(", startWorkTime=").append(startWorkTime);
        sb.append(", endWorkTime=").append(endWorkTime);
        sb.append(", showSyncTip=").append(showSyncTip);
        sb.append(", isContractorProj=").append(isContractorProj);
        sb.append(", tcId=").append(tcId);
        sb.append(", assignType=").append(assignType);
        sb.append(", dataType=").append(dataType);
        sb.append('}');
        return sb.toString();
    }
}
