/*
 * Records one numbered test run with its result code and time, plus a hasUpload flag, and passes
 * it through Parcel; sorting a list of them puts the highest index first. hasUpload has no
 * @Expose, so a Gson instance that honours @Expose sends only index, result and timeStamp.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ELTestResult implements Parcelable, Comparable<ELTestResult> {
    private boolean hasUpload;

    @Expose
    private int index;  //第n次

    @Expose
    private int result; //测试结果

    @Expose
    private long timeStamp;

    public ELTestResult() {

    }

    public ELTestResult(boolean hasUpload, int index, int result, long timeStamp) {
        this.hasUpload = hasUpload;
        this.index = index;
        this.result = result;
        this.timeStamp = timeStamp;
    }

    protected ELTestResult(Parcel in) {
        hasUpload = in.readByte() != 0;
        index = in.readInt();
        result = in.readInt();
        timeStamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (hasUpload ? 1 : 0));
        dest.writeInt(index);
        dest.writeInt(result);
        // A zero timeStamp is written as -1 and the reading constructor keeps the -1, so a result
        // made with time 0 comes back with -1 after a Parcel round trip.
        dest.writeLong(timeStamp == 0 ? -1 : timeStamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ELTestResult> CREATOR = new Creator<ELTestResult>() {
        @Override
        public ELTestResult createFromParcel(Parcel in) {
            return new ELTestResult(in);
        }

        @Override
        public ELTestResult[] newArray(int size) {
            return new ELTestResult[size];
        }
    };

    public boolean getHasUpload() {
        return hasUpload;
    }

    public boolean isHasUpload() {
        return hasUpload;
    }

    public void setHasUpload(boolean hasUpload) {
        this.hasUpload = hasUpload;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Returns the other index minus this one, which gives descending order: with this at 3 and the
     * other at 5 it returns 2, so 3 sorts after 5.
     */
    @Override
    public int compareTo(ELTestResult elTestResult) {
        int a = this.getIndex();
        int b = elTestResult.getIndex();
        return b - a;
    }
}
