/*
 * Keeps the app-wide list of Pin entries in one lazily created instance. It answers questions
 * about the checked entry: the entry itself, its name and its high-permission flag. Lookups scan
 * the list in order, stop at the first checked pin, and return null or false when no pin is
 * checked.
 */
package com.melrotia.bluetooth.light.model;

import android.widget.TextView;

import com.melrotia.bluetooth.light.TelinkLightApplication;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;

public class Pins {

    @Expose
    private List<Pin> mPins;
    /**
     * Marked volatile so that the double-checked lock in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile Pins sPins;

    public static Pins getInstance() {
        if (sPins == null) {
            synchronized (Pins.class) {
                if (sPins == null) {
                    sPins = new Pins();
                }
            }
        }
        return sPins;
    }

    private Pins() {
        mPins = new ArrayList<>();
    }

    public synchronized Pin getCurrentPin() {
        if (Pins.getInstance().mPins.size() > 0) {
            for (Pin pin : Pins.getInstance().mPins) {
                if (pin.isChecked())
                    return pin;
            }
        }
        return null;
    }



    public String getTitle() {
        if (Pins.getInstance().mPins.size() > 0) {
            for (Pin pin : Pins.getInstance().mPins) {
                if (pin.isChecked()) {
                    return pin.getName();
                }
            }
        }
        return null;
    }


    public synchronized boolean isHighPermission() {
        if (Pins.getInstance().mPins.size() > 0) {
            Pin currentPin = Pins.getInstance().getCurrentPin();
            return currentPin != null && currentPin.isHighPermission();
        }
        return false;
    }


    public List<Pin> getPins() {
        return mPins;
    }



    /**
     * The list must not be null, because every lookup calls size() on it.
     */
    public void setPins(List<Pin> mPins) {
        this.mPins = mPins;
    }


    public void setTitle(TextView mActionTitle) {
        mActionTitle.setText(this.getTitle());
    }

    /**
     * Computed once, when the single instance is built, by comparing the app's package name with a
     * fixed package id. The application object must already exist when getInstance is first
     * called.
     */
    public boolean isCmax = TelinkLightApplication.getInstance().getApplicationContext().getPackageName()
            .equals("com.melrotia.smartlight.light3.cmax");
}
