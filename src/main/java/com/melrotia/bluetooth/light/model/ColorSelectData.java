/*
 * Holds display data for one selectable entry: a label, a percent, a text color, and normal and
 * pressed background colors, with the colors stored as packed int values. Each constructor fills a
 * different subset of fields and leaves the rest at their defaults. makeList gathers instances
 * into a list.
 */
package com.melrotia.bluetooth.light.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ColorSelectData {

    private String text;
    private int textColor;
    private int percent;
    private int normalBgColor;
    private int pressBgColor;

    public ColorSelectData() {
    }

    /**
     * Copies the varargs into a new ArrayList sized to their count. With no arguments it returns
     * an empty list, and each element, null included, is added as given.
     */
    public static List<ColorSelectData> makeList(ColorSelectData... array){
        ArrayList<ColorSelectData> list = new ArrayList<>(array.length);
        Collections.addAll(list, array);
        return list;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
     * "#12". textColor and pressBgColor stay 0.
     */
    public ColorSelectData(String text, int percent, String normalBgColor) {
        this.text = text;
        this.percent = percent;
        this.normalBgColor = Color.parseColor(normalBgColor);
    }

    public ColorSelectData(String text, int percent, int normalBgColor) {
        this.text = text;
        this.percent = percent;
        this.normalBgColor = normalBgColor;
    }

    /**
     * percent is not set here and stays 0.
     */
    public ColorSelectData(String text, int textColor, int normalBgColor, int pressBgColor) {
        this.text = text;
        this.textColor = textColor;
        this.normalBgColor = normalBgColor;
        this.pressBgColor = pressBgColor;
    }

    /**
     * This is the only constructor that sets all five fields.
     */
    public ColorSelectData(String text, int percent, int textColor, int normalBgColor, int pressBgColor) {
        this.text = text;
        this.percent = percent;
        this.textColor = textColor;
        this.normalBgColor = normalBgColor;
        this.pressBgColor = pressBgColor;
    }

    public int getNormalBgColor() {
        return normalBgColor;
    }

    public int getPercent() {
        return percent;
    }

    public int getPressBgColor() {
        return pressBgColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setNormalBgColor(int normalBgColor) {
        this.normalBgColor = normalBgColor;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPressBgColor(int pressBgColor) {
        this.pressBgColor = pressBgColor;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
