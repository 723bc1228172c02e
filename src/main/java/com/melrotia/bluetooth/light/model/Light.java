/*
 * Holds everything known about one device as a mutable bean and works out its capabilities from
 * the string type code in the type field. The is/has predicates test that code against fixed sets
 * with String.equals, and getDimmingType chains them into a single code. Most predicates accept an
 * optional first argument that replaces the stored type for that one test. Instances cross Android
 * component boundaries through Parcel, so writeToParcel and the Parcel constructor must keep the
 * same field order. Gson sees only the @Expose fields when its builder excludes unannotated ones,
 * and compareTo sorts by name with a locale-aware Collator.
 */
package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import status.LightStatus;

import com.google.gson.annotations.Expose;

import com.google.gson.annotations.SerializedName;

/**
 * Ordering looks only at lgtName, while equality stays Object identity because equals is not
 * overridden, so two lights with the same name compare as 0 yet are not equal.
 */
public class Light implements Parcelable, Comparable<Light> {

    @Expose
    private String lgtID;
    @Expose
    private String lgtName;
    /**
     * The numeric device type code is kept as text. Every capability predicate compares it with
     * String.equals, so "06" or " 6" match nothing, and a null value makes the predicates that
     * read it throw NullPointerException.
     */
    @Expose
    private String type;
    @Expose
    private String mac;
    private int brightness;
    /**
     * May be null; the Parcel encodes null as -1.
     */
    private Date date;
    @Expose
    private int delayLevel;
    /**
     * These defaults hold for the no-argument constructor. The Parcel constructor overwrites each
     * of them with the value it reads, and the long constructor overwrites the ones it takes as
     * parameters.
     */
    @Expose
    private int lightOnHoldingTime = 20;
    @Expose
    private int lightOffRemindTime = 0;
    @Expose
    private int remindLumRate = 50;
    @Expose
    private int sensitivity = 100;
    @Expose
    private int calibrateBrightness;
    @Expose
    private int calibrateTemperature;
    /**
     * This is separate from mac. Both are written to the Parcel, but the long constructor sets
     * only mac and leaves macAddress null.
     */
    private String macAddress;
    private int meshAddress;
    private int lastBrightness;
    private int lastBrightness2;
    private int color = 1;
    /**
     * hue and saturation start at -1 and color at 1 until they are set; all three go into the
     * Parcel.
     */
    private int hue = -1;
    private int saturation = -1;
    private int temperature = 0;
    @Expose
    private int powerValue = 0;
    /**
     * Sent through the Parcel as its enum ordinal, or -1 for null, so the LightStatus constants
     * must keep the same order on the writing and reading sides.
     */
    private LightStatus status;
    /**
     * selected, isConnected and checked are written to the Parcel as one byte each, 1 or 0.
     */
    private boolean selected;
    private boolean isConnected;
    private boolean checked;
    private String version = "";
    private boolean isUnKnownLamp = false;
    private int rssi;
    private boolean isAuto;
    @Expose
    @SerializedName("autoBrightnessEnable")
    private boolean autoEnable;
    @Expose
    @SerializedName("autoInfraredEnable")
    private boolean infraredEnable;
    private int preBri;
    private int preUpBri;
    private int preDownBri;

    @Expose
    private int pwmFrequency = 4;
    @Expose
    private int minAutoBrightness = 1;
    @Expose
    private int fadeTime = 5;
    @Expose
    private int minPwmBrightness = 1;
    /**
     * Starts empty rather than null. getGroupAddrs hands out this same list, so a caller that adds
     * to it changes the light directly.
     */
    private List<Integer> groupAddrs = new ArrayList<Integer>();
    /**
     * Stored flag read by getIsMotorLight and set by setMotorLight or setIsMotorLight. The
     * isMotorLight() method does not read it; it tests the type code instead.
     */
    private boolean isMotorLight;
    /**
     * Not a parameter of the long constructor, so it stays 100 there; the Parcel does carry it.
     */
    @Expose
    private int maxBrightness = 100;
    @Expose
    private String currentBuildNumber;
    @Expose
    private int typeHardware = 0;
    /**
     * Exposed to Gson but not written to the Parcel, so a parcelled copy has it null.
     */
    @Expose
    private EmergencyLamp emergencyLamp;
    @Expose
    private int ratedPower = 0;
    @Expose
    private int situation = 1;
    @Expose
    private int ManualOffOverrideTime;
    /**
     * The off/on fields below are set only by the long constructor and their setters. The Parcel
     * does not carry them, so they arrive as 0 on the receiving side.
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
    /**
     * The no-argument constructor seeds keys 1 to 4 with 0; the other two constructors do not. In
     * those cases the array starts empty, and get(key) returns SparseIntArray's default of 0 for
     * any key.
     */
    private SparseIntArray motorValues = new SparseIntArray();
    private String WIFISsid;//WI-FI名称
    private String WIFIPassword;//WI-FI密码
    private String ACCESS_TOKEN;//访问令牌
    private String DEVICE_ID;//设备ID
    private String IPV4_Address;//IPV4地址
    private String Gateway;//网关地址
    private String subnetMask;//子网掩码
    private String dns;//DNS地址
    private boolean isDHCP;//是否DHCP
    @Expose
    private int isCircadian = 1;
    @Expose
    private int threshold = 1;
    @Expose
    private int dhType = 2;
    @Expose
    private int dhMinDim;//最小调光几级
    @Expose
    private int dhDelayTime;//结束后几级调光
    @Expose
    private int dhSpeed;//调光速度
    /**
     * Location fields are not parcelled, not exposed to Gson and not printed by toString.
     */
    private boolean isNorth;//是否北纬
    private boolean isEast;//是否东经
    private String latitude;
    private String longitude;
    private String timeZone;
    private String timeZoneName;
    /**
     * Parcelled as numberLL then numberLH, the reverse of the declaration order here, and read
     * back in that same order.
     */
    @Expose
    private int numberLH;
    @Expose
    private int numberLL;
    @Expose
    private int disMotion;//自动调光灵敏度
    @Expose
    private int autoBrightness;//自动调光亮度

    /**
     * Seeds motorValues with keys 1, 2, 3 and 4, all set to 0. Every other field keeps its
     * declared default, including type, which stays null until set.
     */
    public Light() {
        for (int i = 1; i < 5; i++) {
            motorValues.put(i, 0);
        }
    }


    /**
     * Pads num to at least three digits after the prefix: 7 gives "ID007", 42 gives "ID042", 123
     * gives "ID123", and 1234 stays unpadded as "ID1234". A negative such as -5 is under 10, so it
     * becomes "ID00-5".
     */
    public static String getNewLampName(int num) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID");
        if (num < 10) {
            sb.append("00");
        } else if (num < 100) {
            sb.append("0");
        }
        sb.append(num);
        return sb.toString();
    }

    /**
     * 判断灯光调光类型
     */
    public String getDimmingType(String... params) {
        // An optional first argument overrides the stored type, and any further arguments are
        // ignored. An empty or null array falls back to this.type. The chosen code is then passed
        // on to each helper, so they test it and not the field.
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        // Branches are tried top to bottom and the first match wins. The six codes tested first
        // (7, 9, 160, 162, 163 and 165) each come back as themselves; they are the same codes
        // isOutSideDevice accepts.
        if (is485Light(tempType)) {
            return "7";
        } else if (isReadCard(tempType)) {
            return "9";
        } else if (isSeton(tempType)) {
            return "160";
        } else if (isUsb(tempType)) {
            return "162";
        } else if (isUL924(tempType)) {
            return "163";
        } else if (isBleWifi(tempType)) {
            return "165";
        } else if (isMonoLight(tempType)) {
            return "5";
        } else if (isSingleLight(tempType) || tempType.equals("167") || tempType.equals("169")) {
            return "1";
        } else if (isTempLight(tempType) || tempType.equals("168") || tempType.equals("170")) {
            return "2";
        } else if (isRGBLight(tempType)) {
            return "3";
        } else if (isFloorLight(tempType)) {
            return "6";
        } else if (isFloorTempLight(tempType)) {
            return "106";
        } else if (isUDFloorTempLight(tempType)) {
            return "108";
        } else if (isSmartSocket(tempType)) {
            return "149";
        } else if (isEmergencyLamp(tempType)) {
            if (tempType.equals("147")) {
                return "147";
            } else {
                return "148";
            }
        }

        // Any code that no branch recognises, for example the switch code "11" or "200", falls
        // back to "1", the same value single lights get.
        return "1";
    }

    /**
     * True for 6, 8, 82 to 89, 97 to 108, 115, 117 to 119 and 149; isHasSensing accepts exactly
     * the same codes. Reads only the stored type and throws NullPointerException if it is null.
     */
    public boolean hasIRSensor() {
        return type.equals("6")
                || type.equals("8") || type.equals("82") || type.equals("83") || type.equals("84") || type.equals("85")
                || type.equals("86") || type.equals("87") || type.equals("88") || type.equals("89") || type.equals("97") || type.equals("98") || type.equals("99")
                || type.equals("100") || type.equals("101") || type.equals("102") || type.equals("103") || type.equals("104") || type.equals("105") || type.equals("106") || type.equals("107")
                || type.equals("108") || type.equals("115")
                || type.equals("117") || type.equals("118") || type.equals("119") || type.equals("149");
    }

    /**
     * 灯是否支持联动
     */
    public boolean hasLinkage() {
        // Net effect: true for "6", "8" or any code that parses to an integer from 80 to 111
        // inclusive. "6" and "8" match before any parsing. Any other code that is not a decimal
        // integer, such as "abc", makes Integer.parseInt throw NumberFormatException, while "5"
        // parses and returns false.
        return type.equals("8") || type.equals("6")
                || type.equals("82") || type.equals("89")
                || type.equals("106") || type.equals("108")
                || type.equals("100")
                || (Integer.parseInt(type) >= 80 && Integer.parseInt(type) <= 95)
                || (Integer.parseInt(type) >= 96 && Integer.parseInt(type) <= 111);
    }

    /**
     * 是否是RS485
     */
    public boolean is485Light(String... params) {
        // Same override rule as getDimmingType: a first argument replaces the stored type for this
        // test.
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("7");
    }

    /**
     * 是否是自动小夜灯
     */
    public boolean isAutoLight() {
        // Covers the hasIRSensor codes except 149: 6, 8, 82 to 89, 97 to 108, 115 and 117 to 119.
        return type.equals("6")
                || type.equals("8") || type.equals("82") || type.equals("89") || type.equals("97") || type.equals("98") || type.equals("99")
                || type.equals("100") || type.equals("101") || type.equals("102") || type.equals("103") || type.equals("104") || type.equals("105") || type.equals("106") || type.equals("107")
                || type.equals("108") || type.equals("115")
                || type.equals("117") || type.equals("118") || type.equals("119") || type.equals("83")
                || type.equals("84") || type.equals("85") || type.equals("87") || type.equals("88") || type.equals("86");
    }

    public boolean isAutoTemp() {
        // Accepts codes 2, 82 to 88, 104 to 108, 120 to 123 and 146. It differs from isTempLight:
        // 106, 107 and 108 pass here but not there, while 115 and 117 to 119 pass there but not
        // here.
        return type.equals("106") || type.equals("107") || type.equals("108") || type.equals("104") || type.equals("105")
                || type.equals("2") || type.equals("120") || type.equals("121")
                || type.equals("122") || type.equals("123") || type.equals("82") || type.equals("83") || type.equals("84")
                || type.equals("85") || type.equals("86") || type.equals("87")
                || type.equals("88") || type.equals("146");
    }

    /**
     * 是否是BLE_WIFI灯
     */
    public boolean isBleWifi(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("165");
    }

    /**
     * 是否是消防指示灯
     */
    public boolean isEmergencyLamp(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        // Only 147 and 148; getDimmingType returns the matching code for each.
        return tempType.equals("148") || tempType.equals("147");
    }

    /**
     * 是否启用红外传感器
     */
    public boolean isEnableIrSensor() {
        // Accepts 82 to 89 plus 99, 103, 115 and 119. isEnablePhotoSensor uses the same set
        // without 82 and 89.
        return type.equals("119") || type.equals("115") || type.equals("103") || type.equals("99") || type.equals("83")
                || type.equals("84") || type.equals("85") || type.equals("86") || type.equals("87") || type.equals("88")
                || type.equals("82") || type.equals("89");
    }

    /**
     * 是否启用光照传感器
     */
    public boolean isEnablePhotoSensor() {
        return type.equals("119") || type.equals("115") || type.equals("103") || type.equals("99") || type.equals("83")
                || type.equals("84") || type.equals("85") || type.equals("87") || type.equals("88") || type.equals("86");
    }

    /**
     * Only "6"; the floor colour-temperature codes are handled by isFloorTempLight and
     * isUDFloorTempLight.
     */
    public boolean isFloorLight(String... typeParam) {
        String tmpType = this.type;
        if (typeParam != null && typeParam.length > 0) {
            tmpType = typeParam[0];
        }
        return tmpType.equals("6");
    }

    public boolean isFloorTempLight(String... typeParam) {
        String tmpType = this.type;
        if (typeParam != null && typeParam.length > 0) {
            tmpType = typeParam[0];
        }
        return tmpType.equals("106") || tmpType.equals("107");
    }

    /**
     * Takes the code directly with no fallback to the stored type, so a null argument throws
     * NullPointerException. Its four codes, 167 to 170, also count as switches under isSwitch. In
     * getDimmingType they map to "1" (167, 169) or "2" (168, 170).
     */
    public boolean isGjCS107(String tmpType) {
        return tmpType.equals("167") || tmpType.equals("168") || tmpType.equals("169") || tmpType.equals("170");
    }

    public boolean isHasAutoEnable() {
        // Like isAutoLight but without 82 and 89: 6, 8, 83 to 88, 97 to 108, 115 and 117 to 119.
        return type.equals("6")
                || type.equals("8") || type.equals("83") || type.equals("84") || type.equals("85") || type.equals("86") || type.equals("87") || type.equals("88") || type.equals("97") || type.equals("98") || type.equals("99") || type.equals("100") || type.equals("101") || type.equals("102") || type.equals("103") || type.equals("104") || type.equals("105")
                || type.equals("106") || type.equals("107") || type.equals("108") || type.equals("115") || type.equals("117") || type.equals("118") || type.equals("119");
    }

    public boolean isHasSensing() {
        // A separate method with the same code set as hasIRSensor, so editing one list leaves the
        // other unchanged.
        return type.equals("6") || type.equals("8") || type.equals("82") || type.equals("89") || type.equals("83") || type.equals("84") || type.equals("85")
                || type.equals("86") || type.equals("87") || type.equals("88") || type.equals("97") || type.equals("98") || type.equals("99") || type.equals("100") || type.equals("101") || type.equals("102") || type.equals("103") || type.equals("104") || type.equals("105")
                || type.equals("106") || type.equals("107") || type.equals("108") || type.equals("115") || type.equals("117") || type.equals("118") || type.equals("119") || type.equals("149");
    }

    public boolean isHasSensitivity() {
        return type.equals("82") || type.equals("89") || type.equals("98") || type.equals("102") || type.equals("105") || type.equals("118");
    }

    /**
     * 已知灯类型
     */
    public boolean isKnownType() {
        // Calls each predicate without arguments, so it tests the stored type. Codes accepted by
        // isOutSideDevice, such as "7", count as unknown here even though getDimmingType maps
        // them. The same holds for 167 to 170 and for switch codes.
        return isMonoLight() || isSingleLight() || isTempLight() || isRGBLight() || isFloorLight() || isFloorTempLight() || isUDFloorTempLight() || isSmartSocket() || isEmergencyLamp();

    }

    /**
     * 是否是单灯
     */
    public boolean isMonoLight(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("5");
    }


    public boolean isMotorLight() {
        // Derived from the type code alone and independent of the isMotorLight field; isShowM
        // tests the same two codes.
        return type.equals("145") || type.equals("146");
    }

    /**
     * With no arguments this tests the stored type. A call with exactly one String resolves to the
     * fixed-arity overload further down instead, because Java prefers a non-varargs match.
     */
    public boolean isOutSideDevice(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("7") || tempType.equals("9") || tempType.equals("160") || tempType.equals("162")|| tempType.equals("163")|| tempType.equals("165");
    }

    public boolean isPcLight() {
        // True for 99, 101, 102, 115, 117 and 118.
        return type.equals("117") || type.equals("118") || type.equals("115") || type.equals("101") || type.equals("102") || type.equals("99");
    }

    /**
     * 是否是RGB灯
     */
    public boolean isRGBLight(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("3") || tempType.equals("128") || tempType.equals("129") || tempType.equals("130")
                || tempType.equals("4") || tempType.equals("136") || tempType.equals("137") || tempType.equals("138");
    }

    public boolean isReadCard(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("9");
    }

    public boolean isSeton(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("160");
    }

    public boolean isShowM() {
        return type.equals("145") || type.equals("146");
    }

    /**
     * 是否为单灯
     */
    public boolean isSingleLight(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        // Includes 8, 89 and 97 to 103, which hasIRSensor also reports as having sensors, so
        // getDimmingType gives them "1". 145 also lands here.
        return tempType.equals("1") || tempType.equals("8") || tempType.equals("64") || tempType.equals("65")
                || tempType.equals("96") || tempType.equals("89") || tempType.equals("97") || tempType.equals("98")
                || tempType.equals("99") || tempType.equals("100") || tempType.equals("101") || tempType.equals("102")
                || tempType.equals("103") || tempType.equals("112") || tempType.equals("113") || tempType.equals("114")
                || tempType.equals("145");
    }

    /**
     * 是否是智能插座
     */
    public boolean isSmartSocket(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("149");
    }

    /**
     * 是否是开关
     */
    public boolean isSwitch(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        // Accepts 11 to 18, 20 to 26, 28 to 30, 32 to 37, 161, 164 and 166 to 170; 19, 27 and 31
        // are not switches.
        return tempType.equals("11")
                || tempType.equals("14") || tempType.equals("12") || tempType.equals("13") || tempType.equals("15") || tempType.equals("21") || tempType.equals("22") || tempType.equals("23")
                || tempType.equals("16") || tempType.equals("17") || tempType.equals("18") || tempType.equals("20") || tempType.equals("24") || tempType.equals("25") || tempType.equals("26")
                || tempType.equals("28") || tempType.equals("29") || tempType.equals("30") || tempType.equals("32") || tempType.equals("33") || tempType.equals("35") || tempType.equals("34")
                || tempType.equals("161") || tempType.equals("164") || tempType.equals("166")
                || tempType.equals("167") || tempType.equals("168") || tempType.equals("169") || tempType.equals("170")
                || tempType.equals("36") || tempType.equals("37");
    }

    /**
     * 是否是色温灯
     */
    public boolean isTempLight(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("2") || tempType.equals("82") || tempType.equals("104")
                || tempType.equals("105") || tempType.equals("115") || tempType.equals("117")
                || tempType.equals("118") || tempType.equals("119") || tempType.equals("120")
                || tempType.equals("121") || tempType.equals("122") || tempType.equals("123")
                || tempType.equals("146") || tempType.equals("83") || tempType.equals("84")
                || tempType.equals("85") || tempType.equals("86") || tempType.equals("87")
                || tempType.equals("88");
    }

    public boolean isTemperatureLightWithCCT(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        // A subset of isTempLight: 83 to 88 only, leaving out 82.
        return tempType.equals("83") || tempType.equals("84") || tempType.equals("85")
                || tempType.equals("86") || tempType.equals("87") || tempType.equals("88");
    }

    public boolean isUDFloorTempLight(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("108");
    }

    public boolean isUL924(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("163");
    }

    public boolean isUsb(String... params) {
        String tempType = this.type;
        if (params != null && params.length > 0) {
            tempType = params[0];
        }
        return tempType.equals("162");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here is the wire format. The Parcel constructor reads the same values in the
        // same positions, so adding, removing or moving a field must change both places together.
        // Otherwise every later value is read into the wrong field.
        parcel.writeString(lgtID);
        parcel.writeString(lgtName);
        parcel.writeInt(ratedPower);
        parcel.writeString(type);
        parcel.writeString(mac);
        parcel.writeInt(brightness);
        // A null date goes out as -1 and is turned back into null on read.
        parcel.writeLong(date != null ? date.getTime() : -1);
        parcel.writeInt(delayLevel);
        parcel.writeInt(lightOnHoldingTime);
        parcel.writeInt(lightOffRemindTime);
        parcel.writeInt(remindLumRate);
        parcel.writeInt(sensitivity);
        parcel.writeInt(calibrateBrightness);
        parcel.writeInt(calibrateTemperature);
        parcel.writeString(macAddress);
        parcel.writeInt(meshAddress);
        parcel.writeInt(lastBrightness);
        parcel.writeInt(lastBrightness2);
        parcel.writeInt(color);
        parcel.writeInt(hue);
        parcel.writeInt(saturation);
        parcel.writeInt(temperature);
        parcel.writeInt(powerValue);
        // The enum is sent as its ordinal, with -1 marking null.
        parcel.writeInt(status == null ? -1 : status.ordinal());
        // Booleans go out as single bytes, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeByte((byte) (isConnected ? 1 : 0));
        parcel.writeByte((byte) (checked ? 1 : 0));
        parcel.writeString(version);
        parcel.writeByte((byte) (isUnKnownLamp ? 1 : 0));
        // writeList tags each Integer with its type, and the reader rebuilds them into a new
        // ArrayList.
        parcel.writeList(groupAddrs);
        parcel.writeInt(maxBrightness);
        parcel.writeInt(rssi);
        parcel.writeByte((byte) (isAuto ? 1 : 0));
        parcel.writeByte((byte) (autoEnable ? 1 : 0));
        parcel.writeByte((byte) (infraredEnable ? 1 : 0));
        parcel.writeByte((byte) (isMotorLight ? 1 : 0));
        parcel.writeInt(preBri);
        parcel.writeInt(preUpBri);
        parcel.writeInt(preDownBri);
        parcel.writeInt(typeHardware);
        parcel.writeString(currentBuildNumber);
        parcel.writeInt(pwmFrequency);
        parcel.writeInt(minAutoBrightness);
        parcel.writeInt(fadeTime);
        parcel.writeInt(situation);
        parcel.writeInt(ManualOffOverrideTime);
        parcel.writeInt(isCircadian);
        parcel.writeInt(threshold);
        parcel.writeInt(dhType);
        parcel.writeInt(dhMinDim);
        parcel.writeInt(dhDelayTime);
        parcel.writeInt(dhSpeed);
        // numberLL goes before numberLH, and the reader keeps that order.
        parcel.writeInt(numberLL);
        parcel.writeInt(numberLH);
        parcel.writeInt(disMotion);
        parcel.writeInt(autoBrightness);
    }

    @Override
    public int compareTo(Light l) {
        // A Collator is fetched for the current default locale on every call, so the order follows
        // whichever locale is active at sort time.
        Locale locale;
        locale = Locale.getDefault();
        Collator collator = Collator.getInstance(locale);
        // Collation keys compare by locale rules rather than raw char codes. Under an English
        // locale "apple" sorts before "Banana", whereas String.compareTo would put "Banana" first
        // because 'B' is below 'a'. Equal names return 0.
        return collator.getCollationKey(lgtName).compareTo(collator.getCollationKey(l.lgtName));
    }


    /**
     * Android looks up a Parcelable's static CREATOR field to rebuild instances; createFromParcel
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<Light> CREATOR = new Creator<Light>() {
        @Override
        public Light createFromParcel(Parcel in) {
            return new Light(in);
        }

        @Override
        public Light[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator expects.
            return new Light[size];
        }
    };


    /**
     * Fixed-arity twin of the varargs version, with the same six codes. A one-argument call such
     * as isOutSideDevice(t) binds here, so a null t throws NullPointerException instead of falling
     * back to the stored type.
     */
    public boolean isOutSideDevice(String params) {
        String tempType = params;
        return tempType.equals("7") || tempType.equals("9") || tempType.equals("160") || tempType.equals("162") || tempType.equals("163") || tempType.equals("165");
    }

    /**
     * Values are taken from the parcel strictly by position, in the order writeToParcel writes
     * them. Fields it never writes (emergencyLamp, motorValues, minPwmBrightness, the UL924,
     * Wi-Fi and location fields) keep their defaults.
     */
    protected Light(Parcel in) {
        lgtID = in.readString();
        lgtName = in.readString();
        ratedPower = in.readInt();
        type = in.readString();
        mac = in.readString();
        brightness = in.readInt();
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        delayLevel = in.readInt();
        lightOnHoldingTime = in.readInt();
        lightOffRemindTime = in.readInt();
        remindLumRate = in.readInt();
        sensitivity = in.readInt();
        calibrateBrightness = in.readInt();
        calibrateTemperature = in.readInt();
        macAddress = in.readString();
        meshAddress = in.readInt();
        lastBrightness = in.readInt();
        lastBrightness2 = in.readInt();
        color = in.readInt();
        hue = in.readInt();
        saturation = in.readInt();
        temperature = in.readInt();
        powerValue = in.readInt();
        int tmpStatus = in.readInt();
        // values()[ordinal] throws ArrayIndexOutOfBoundsException if the number is neither -1 nor
        // a valid index into the receiving side's LightStatus constants.
        status = tmpStatus == -1 ? null : LightStatus.values()[tmpStatus];
        selected = in.readByte() != 0;
        isConnected = in.readByte() != 0;
        checked = in.readByte() != 0;
        version = in.readString();
        isUnKnownLamp = in.readByte() != 0;
        // A fresh list is created because readList appends to whatever list it is given.
        groupAddrs = new ArrayList<>();
        in.readList(groupAddrs, Integer.class.getClassLoader());
        maxBrightness = in.readInt();
        rssi = in.readInt();
        isAuto = in.readByte() != 0;
        autoEnable = in.readByte() != 0;
        infraredEnable = in.readByte() != 0;
        isMotorLight = in.readByte() != 0;
        preBri = in.readInt();
        preUpBri = in.readInt();
        preDownBri = in.readInt();
        typeHardware = in.readInt();
        currentBuildNumber = in.readString();
        pwmFrequency = in.readInt();
        minAutoBrightness = in.readInt();
        fadeTime = in.readInt();
        situation = in.readInt();
        ManualOffOverrideTime = in.readInt();
        isCircadian = in.readInt();
        threshold = in.readInt();
        dhType = in.readInt();
        dhMinDim = in.readInt();
        dhDelayTime = in.readInt();
        dhSpeed = in.readInt();
        numberLL = in.readInt();
        numberLH = in.readInt();
        disMotion = in.readInt();
        autoBrightness = in.readInt();
    }

    /**
     * Fixed-arity twin of the varargs isSwitch, with the same codes. A one-argument call binds
     * here and does not fall back to the stored type.
     */
    public boolean isSwitch(String params) {
        String tempType = params;
        return tempType.equals("11")
                || tempType.equals("14") || tempType.equals("12") || tempType.equals("13") || tempType.equals("15") || tempType.equals("21") || tempType.equals("22") || tempType.equals("23")
                || tempType.equals("16") || tempType.equals("17") || tempType.equals("18") || tempType.equals("20") || tempType.equals("24") || tempType.equals("25") || tempType.equals("26")
                || tempType.equals("28") || tempType.equals("29") || tempType.equals("30") || tempType.equals("32") || tempType.equals("33") || tempType.equals("35") || tempType.equals("34")
                || tempType.equals("161") || tempType.equals("164") || tempType.equals("166")
                || tempType.equals("167") || tempType.equals("168") || tempType.equals("169") || tempType.equals("170")
                || tempType.equals("36") || tempType.equals("37");
    }

    /**
     * Copies each parameter into its field by position. The order isEast, longitude, isNorth,
     * latitude differs from the field order, so callers must follow the parameter list. It does
     * not set macAddress, meshAddress, lastBrightness, lastBrightness2, selected, isConnected,
     * checked, isAuto, rssi, maxBrightness, groupAddrs or emergencyLamp, and it does not seed
     * motorValues. Those keep their field defaults: maxBrightness 100, an empty groupAddrs list
     * and an empty motorValues array.
     */
    public Light(String lgtID, String lgtName, String type, String mac, int brightness, Date date, int delayLevel, int lightOnHoldingTime, int lightOffRemindTime, int remindLumRate, int sensitivity, int calibrateBrightness, int calibrateTemperature, int color, int hue, int saturation, int temperature, int powerValue, LightStatus status, String version, boolean isUnKnownLamp, String currentBuildNumber, int typeHardware, int ratedPower, boolean autoEnable, boolean infraredEnable, boolean isMotorLight, int preBri, int preUpBri, int preDownBri, int pwmFrequency, int minAutoBrightness, int fadeTime, int minPwmBrightness, int situation, int isCircadian, int threshold, int dhType, int dhMinDim, int dhDelayTime, int dhSpeed, int offObject, int offId, int offBrightness, int repeat, int onObject, int onId, int onBrightness, int offType, int onType, String WIFISsid, String WIFIPassword, String ACCESS_TOKEN, String DEVICE_ID, String IPV4_Address, String Gateway, String subnetMask, String dns, boolean isDHCP, boolean isEast, String longitude, boolean isNorth, String latitude, String timeZone, String timeZoneName, int ManualOffOverrideTime, int numberLH, int numberLL, int disMotion, int autoBrightness) {
        this.lgtID = lgtID;
        this.lgtName = lgtName;
        this.type = type;
        this.mac = mac;
        this.brightness = brightness;
        this.date = date;
        this.delayLevel = delayLevel;
        this.lightOnHoldingTime = lightOnHoldingTime;
        this.lightOffRemindTime = lightOffRemindTime;
        this.remindLumRate = remindLumRate;
        this.sensitivity = sensitivity;
        this.calibrateBrightness = calibrateBrightness;
        this.calibrateTemperature = calibrateTemperature;
        this.color = color;
        this.hue = hue;
        this.saturation = saturation;
        this.temperature = temperature;
        this.powerValue = powerValue;
        this.status = status;
        this.version = version;
        this.isUnKnownLamp = isUnKnownLamp;
        this.currentBuildNumber = currentBuildNumber;
        this.typeHardware = typeHardware;
        this.ratedPower = ratedPower;
        this.autoEnable = autoEnable;
        this.infraredEnable = infraredEnable;
        this.isMotorLight = isMotorLight;
        this.preBri = preBri;
        this.preUpBri = preUpBri;
        this.preDownBri = preDownBri;
        this.pwmFrequency = pwmFrequency;
        this.minAutoBrightness = minAutoBrightness;
        this.fadeTime = fadeTime;
        this.minPwmBrightness = minPwmBrightness;
        this.situation = situation;
        this.isCircadian = isCircadian;
        this.threshold = threshold;
        this.dhType = dhType;
        this.dhMinDim = dhMinDim;
        this.dhDelayTime = dhDelayTime;
        this.dhSpeed = dhSpeed;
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
        this.Gateway = Gateway;
        this.subnetMask = subnetMask;
        this.dns = dns;
        this.isDHCP = isDHCP;
        this.isEast = isEast;
        this.longitude = longitude;
        this.isNorth = isNorth;
        this.latitude = latitude;
        this.timeZone = timeZone;
        this.timeZoneName = timeZoneName;
        this.ManualOffOverrideTime = ManualOffOverrideTime;
        this.numberLH = numberLH;
        this.numberLL = numberLL;
        this.disMotion = disMotion;
        this.autoBrightness = autoBrightness;
    }

    /**
     * Returns the same static CREATOR instance that Parcel uses.
     */
    public static Parcelable.Creator<Light> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors, which matches writeToParcel writing only
        // strings, numbers, bytes and an Integer list.
        return 0;
    }

    public String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }

    public int getAutoBrightness() {
        return autoBrightness;
    }

    public boolean getAutoEnable() {
        return autoEnable;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Alias for typeHardware, the same field getTypeHardware returns; setBuildLevel and
     * setTypeHardware both write it.
     */
    public int getBuildLevel() {
        return typeHardware;
    }

    /**
     * Same field as getCurrentBuildNumber; setBuildNumber and setCurrentBuildNumber both write
     * currentBuildNumber.
     */
    public String getBuildNumber() {
        return currentBuildNumber;
    }

    public int getCalibrateBrightness() {
        return calibrateBrightness;
    }

    public int getCalibrateTemperature() {
        return calibrateTemperature;
    }

    public int getColor() {
        return color;
    }

    public String getCurrentBuildNumber() {
        return currentBuildNumber;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    public Date getDate() {
        return date;
    }

    public int getDelayLevel() {
        return delayLevel;
    }

    public int getDhDelayTime() {
        return dhDelayTime;
    }

    public int getDhMinDim() {
        return dhMinDim;
    }

    public int getDhSpeed() {
        return dhSpeed;
    }

    public int getDhType() {
        return dhType;
    }

    public int getDisMotion() {
        return disMotion;
    }

    public String getDns() {
        return dns;
    }

    public EmergencyLamp getEmergencyLamp() {
        return emergencyLamp;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public String getGateway() {
        return Gateway;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's edits show up in this light and in
     * the next writeToParcel.
     */
    public List<Integer> getGroupAddrs() {
        return groupAddrs;
    }

    public int getHue() {
        return hue;
    }

    public String getIPV4_Address() {
        return IPV4_Address;
    }

    public boolean getInfraredEnable() {
        return infraredEnable;
    }

    public int getIsCircadian() {
        return isCircadian;
    }

    public boolean getIsDHCP() {
        return isDHCP;
    }

    public boolean getIsEast() {
        return isEast;
    }

    /**
     * Reads the stored flag, which can differ from isMotorLight(): for example,
     * setMotorLight(true) on a light of type "1" gives true here and false there.
     */
    public boolean getIsMotorLight() {
        return isMotorLight;
    }

    public boolean getIsNorth() {
        return isNorth;
    }

    public boolean getIsUnKnownLamp() {
        return isUnKnownLamp;
    }

    public int getLastBrightness() {
        return lastBrightness;
    }

    public int getLastBrightness2() {
        return lastBrightness2;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLgtID() {
        return lgtID;
    }

    public String getLgtName() {
        return lgtName;
    }

    public int getLightOffRemindTime() {
        return lightOffRemindTime;
    }

    public int getLightOnHoldingTime() {
        return lightOnHoldingTime;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMac() {
        return mac;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getManualOffOverrideTime() {
        return ManualOffOverrideTime;
    }

    public int getMaxBrightness() {
        return maxBrightness;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getMinAutoBrightness() {
        return minAutoBrightness;
    }

    public int getMinPwmBrightness() {
        return minPwmBrightness;
    }

    /**
     * Returns the live SparseIntArray, not a copy.
     */
    public SparseIntArray getMotorValues() {
        return motorValues;
    }

    public int getNumberLH() {
        return numberLH;
    }

    public int getNumberLL() {
        return numberLL;
    }

    public int getOffBrightness() {
        return offBrightness;
    }

    public int getOffId() {
        return offId;
    }

    public int getOffObject() {
        return offObject;
    }

    public int getOffType() {
        return offType;
    }

    public int getOnBrightness() {
        return onBrightness;
    }

    public int getOnId() {
        return onId;
    }

    public int getOnObject() {
        return onObject;
    }

    public int getOnType() {
        return onType;
    }

    public int getPowerValue() {
        return powerValue;
    }

    public int getPreBri() {
        return preBri;
    }

    public int getPreDownBri() {
        return preDownBri;
    }

    public int getPreUpBri() {
        return preUpBri;
    }

    public int getPwmFrequency() {
        return pwmFrequency;
    }

    public int getRatedPower() {
        return ratedPower;
    }

    public int getRemindLumRate() {
        return remindLumRate;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getRssi() {
        return rssi;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public int getSituation() {
        return situation;
    }

    public LightStatus getStatus() {
        return status;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public String getType() {
        return type;
    }

    public int getTypeHardware() {
        return typeHardware;
    }

    public String getVersion() {
        return version;
    }

    public String getWIFIPassword() {
        return WIFIPassword;
    }

    public String getWIFISsid() {
        return WIFISsid;
    }

    /**
     * Stored flag set through setAuto; it is unrelated to isAutoLight, which is derived from the
     * type code.
     */
    public boolean isAuto() {
        return isAuto;
    }

    /**
     * Returns the same field as getAutoEnable.
     */
    public boolean isAutoEnable() {
        return autoEnable;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Same field as getIsDHCP; setDHCP and setIsDHCP both write it.
     */
    public boolean isDHCP() {
        return isDHCP;
    }

    public boolean isInfraredEnable() {
        return infraredEnable;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Same field as getIsUnKnownLamp; setUnKnownLamp and setIsUnKnownLamp both write it. It is a
     * stored flag and is not derived from isKnownType.
     */
    public boolean isUnKnownLamp() {
        return isUnKnownLamp;
    }

    public void setACCESS_TOKEN(String ACCESS_TOKEN) {
        this.ACCESS_TOKEN = ACCESS_TOKEN;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    public void setAutoBrightness(int autoBrightness) {
        this.autoBrightness = autoBrightness;
    }

    public void setAutoEnable(boolean autoEnable) {
        this.autoEnable = autoEnable;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setBuildLevel(int typeHardware) {
        this.typeHardware = typeHardware;
    }

    public void setBuildNumber(String buildNumber) {
        this.currentBuildNumber = buildNumber;
    }

    public void setCalibrateBrightness(int calibrateBrightness) {
        this.calibrateBrightness = calibrateBrightness;
    }

    public void setCalibrateTemperature(int calibrateTemperature) {
        this.calibrateTemperature = calibrateTemperature;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setCurrentBuildNumber(String currentBuildNumber) {
        this.currentBuildNumber = currentBuildNumber;
    }

    public void setDEVICE_ID(String DEVICE_ID) {
        this.DEVICE_ID = DEVICE_ID;
    }

    public void setDHCP(boolean DHCP) {
        isDHCP = DHCP;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDelayLevel(int delayLevel) {
        this.delayLevel = delayLevel;
    }

    public void setDhDelayTime(int dhDelayTime) {
        this.dhDelayTime = dhDelayTime;
    }

    public void setDhMinDim(int dhMinDim) {
        this.dhMinDim = dhMinDim;
    }

    public void setDhSpeed(int dhSpeed) {
        this.dhSpeed = dhSpeed;
    }

    public void setDhType(int dhType) {
        this.dhType = dhType;
    }

    public void setDisMotion(int disMotion) {
        this.disMotion = disMotion;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setEmergencyLamp(EmergencyLamp emergencyLamp) {
        this.emergencyLamp = emergencyLamp;
    }

    public void setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
    }

    public void setGateway(String gateway) {
        Gateway = gateway;
    }

    /**
     * Stores the reference as given, so later changes to the caller's list change this light.
     * Passing null leaves getGroupAddrs returning null.
     */
    public void setGroupAddrs(List<Integer> groupAddrs) {
        this.groupAddrs = groupAddrs;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public void setIPV4_Address(String IPV4_Address) {
        this.IPV4_Address = IPV4_Address;
    }

    public void setInfraredEnable(boolean infraredEnable) {
        this.infraredEnable = infraredEnable;
    }

    public void setIsCircadian(int isCircadian) {
        this.isCircadian = isCircadian;
    }

    public void setIsDHCP(boolean isDHCP) {
        this.isDHCP = isDHCP;
    }

    public void setIsEast(boolean east) {
        isEast = east;
    }

    public void setIsMotorLight(boolean motorLight) {
        isMotorLight = motorLight;
    }

    public void setIsNorth(boolean north) {
        isNorth = north;
    }

    public void setIsUnKnownLamp(boolean unKnownLamp) {
        isUnKnownLamp = unKnownLamp;
    }

    public void setLastBrightness(int lastBrightness) {
        this.lastBrightness = lastBrightness;
    }

    public void setLastBrightness2(int lastBrightness2) {
        this.lastBrightness2 = lastBrightness2;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLgtID(String lgtID) {
        this.lgtID = lgtID;
    }

    /**
     * compareTo reads this name, so renaming a light moves it within any list sorted by natural
     * order.
     */
    public void setLgtName(String lgtName) {
        this.lgtName = lgtName;
    }

    public void setLightOffRemindTime(int lightOffRemindTime) {
        this.lightOffRemindTime = lightOffRemindTime;
    }

    public void setLightOnHoldingTime(int lightOnHoldingTime) {
        this.lightOnHoldingTime = lightOnHoldingTime;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setManualOffOverrideTime(int manualOffOverrideTime) {
        ManualOffOverrideTime = manualOffOverrideTime;
    }

    public void setMaxBrightness(int maxBrightness) {
        this.maxBrightness = maxBrightness;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public void setMinAutoBrightness(int minAutoBrightness) {
        this.minAutoBrightness = minAutoBrightness;
    }

    public void setMinPwmBrightness(int minPwmBrightness) {
        this.minPwmBrightness = minPwmBrightness;
    }

    /**
     * Writes the same field as setIsMotorLight. It leaves the type code alone, so isMotorLight()
     * is unaffected.
     */
    public void setMotorLight(boolean motorLight) {
        isMotorLight = motorLight;
    }

    /**
     * Replaces the array wholesale. The keys 1 to 4 seeded by the no-argument constructor are gone
     * unless the new array has them.
     */
    public void setMotorValues(SparseIntArray motorValues) {
        this.motorValues = motorValues;
    }

    public void setNumberLH(int numberLH) {
        this.numberLH = numberLH;
    }

    public void setNumberLL(int numberLL) {
        this.numberLL = numberLL;
    }

    public void setOffBrightness(int offBrightness) {
        this.offBrightness = offBrightness;
    }

    public void setOffId(int offId) {
        this.offId = offId;
    }

    public void setOffObject(int offObject) {
        this.offObject = offObject;
    }

    public void setOffType(int offType) {
        this.offType = offType;
    }

    public void setOnBrightness(int onBrightness) {
        this.onBrightness = onBrightness;
    }

    public void setOnId(int onId) {
        this.onId = onId;
    }

    public void setOnObject(int onObject) {
        this.onObject = onObject;
    }

    public void setOnType(int onType) {
        this.onType = onType;
    }

    public void setPowerValue(int powerValue) {
        this.powerValue = powerValue;
    }

    public void setPreBri(int preBri) {
        this.preBri = preBri;
    }

    public void setPreDownBri(int preDownBri) {
        this.preDownBri = preDownBri;
    }

    public void setPreUpBri(int preUpBri) {
        this.preUpBri = preUpBri;
    }

    public void setPwmFrequency(int pwmFrequency) {
        this.pwmFrequency = pwmFrequency;
    }

    public void setRatedPower(int ratedPower) {
        this.ratedPower = ratedPower;
    }

    public void setRemindLumRate(int remindLumRate) {
        this.remindLumRate = remindLumRate;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setSituation(int situation) {
        this.situation = situation;
    }

    /**
     * Accepts any LightStatus value or null; null survives a Parcel round trip as -1.
     */
    public void setStatus(LightStatus status) {
        this.status = status;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    /**
     * Changing the code changes the result of every capability predicate and of getDimmingType at
     * once, since none of them caches a result.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setTypeHardware(int typeHardware) {
        this.typeHardware = typeHardware;
    }

    public void setUnKnownLamp(boolean unKnownLamp) {
        isUnKnownLamp = unKnownLamp;
    }

    /**
     * version starts as an empty string rather than null. A null set here is written to the Parcel
     * as a null string and read back as null.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setWIFIPassword(String WIFIPassword) {
        this.WIFIPassword = WIFIPassword;
    }

    public void setWIFISsid(String WIFISsid) {
        this.WIFISsid = WIFISsid;
    }

    @Override
    public String toString() {
        // Lists most fields for logging but leaves out the network, token, location, emergencyLamp
        // and on/off fields. date prints through Date.toString in the default time zone.
        return "Light{" +
                "lgtID='" + lgtID + '\'' +
                ", lgtName='" + lgtName + '\'' +
                ", type='" + type + '\'' +
                ", mac='" + mac + '\'' +
                ", brightness=" + brightness +
                ", date=" + date +
                ", delayLevel=" + delayLevel +
                ", lightOnHoldingTime=" + lightOnHoldingTime +
                ", lightOffRemindTime=" + lightOffRemindTime +
                ", remindLumRate=" + remindLumRate +
                ", sensitivity=" + sensitivity +
                ", calibrateBrightness=" + calibrateBrightness +
                ", calibrateTemperature=" + calibrateTemperature +
                ", macAddress='" + macAddress + '\'' +
                ", meshAddress=" + meshAddress +
                ", lastBrightness=" + lastBrightness +
                ", lastBrightness2=" + lastBrightness2 +
                ", color=" + color +
                ", hue=" + hue +
                ", saturation=" + saturation +
                ", temperature=" + temperature +
                ", powerValue=" + powerValue +
                ", status=" + status +
                ", selected=" + selected +
                ", isConnected=" + isConnected +
                ", checked=" + checked +
                ", version='" + version + '\'' +
                ", isUnKnownLamp=" + isUnKnownLamp +
                ", groupAddrs=" + groupAddrs +
                ", maxBrightness=" + maxBrightness +
                ", rssi=" + rssi +
                ", isAuto=" + isAuto +
                ", autoEnable=" + autoEnable +
                ", infraredEnable=" + infraredEnable +
                ", preBri=" + preBri +
                ", preUpBri=" + preUpBri +
                ", preDownBri=" + preDownBri +
                ", pwmFrequency=" + pwmFrequency +
                ", minAutoBrightness=" + minAutoBrightness +
                ", fadeTime=" + fadeTime +
                ", minPwmBrightness=" + minPwmBrightness +
                "，situation=" + situation +
                "，manualOffOverrideTime=" + ManualOffOverrideTime +
                ", motorValues=" + motorValues +
                ", isCircadian=" + isCircadian +
                ", threshold=" + threshold +
                ", ratedPower=" + ratedPower +
                ", dhType=" + dhType +
                ", dhMinDim=" + dhMinDim +
                ", dhDelayTime=" + dhDelayTime +
                ", dhSpeed=" + dhSpeed +
                ", numberLL=" + numberLL +
                ", numberLH=" + numberLH +
                ", disMotion=" + disMotion +
                ", autoBrightness=" + autoBrightness +
                '}';
    }
}
