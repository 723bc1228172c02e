package com.melrotia.bluetooth.light.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import app.util.LampDataStore;
import app.util.LightSorter;

import status.LightStatus;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class Group implements Parcelable {
    @Expose
    private String grpID;
    @Expose
    private String grpName;
    /**
     * Stored in JSON under the key "linkage". isLinkage() returns this stored flag, while
     * hasLinkage() ignores it and asks the member lights instead.
     */
    @Expose
    @SerializedName("linkage")
    private boolean isLinkage;
    @Expose
    private int minBrightness;
    private boolean autoEnable;
    private boolean infraredEnable;
    private int sensitivity;
    private int situation;
    private int lightOnHoldingTime;
    private int lightOffRemindTime;
    private int remindLumRate;
    @Expose
    private int groupRatedPower;
    @Expose
    private int maxBrightness = 100;
    @Expose
    private List<GroupLight> deviceSet = new ArrayList<>();
    @Expose
    private int calibrateBrightness;
    @Expose
    private int calibrateTemperature;
    private int groupAddress;
    private List<Light> lights = new ArrayList<>();
    /**
     * Latched to true by isSelected once any light reports ON. Only setSelected can bring it back
     * to false.
     */
    private boolean selected;
    private boolean isLampAdd;
    private boolean hasAuto;

    /**
     * The no-arg constructor sets isAllOn to true; every other flag in this block starts false.
     * All ten flags are written to the parcel and read back.
     */
    private boolean isAllOn;
    private boolean isAllUpOn;
    private boolean isAllDownOn;
    private boolean isMonoOn;
    private boolean isSingleOn;
    private boolean isTempOn;
    private boolean isRgbOn;
    private boolean isFloorOn;
    private boolean isFloorUpOn;
    private boolean isFloorDownOn;


    /**
     * Each brightness slot has a matching pre* slot with its own setter, and nothing in this class
     * copies one into the other. The no-arg constructor starts both at -1, which separates an
     * untouched slot from one set to 0.
     */
    private int allUpBri;
    private int preAllUpBri;

    private int allDownBri;
    private int preAllDownBri;

    private int allBri;
    private int preAllBri;

    /**
     * The temperature, saturation and hue slots below also start at -1 in the no-arg constructor.
     * The parcel constructor instead restores whatever values were written.
     */
    private int allFloorTemp;

    private int allTemp;
    private int allSat;
    private int allHue;

    private int singleBri;
    private int preSingleBri;

    private int tempBri;
    private int preTempBri;
    private int tempTemp;

    private int rgbBri;
    private int preRgbBri;
    private int rgbSat;
    private int rgbHue;

    private int floorUpBri;
    private int preFloorUpBri;

    private int floorDownBri;
    private int preFloorDownBri;

    private int floorTemp;
    /**
     * powerValue is left at 0 by both constructors unless the parcel carries another value. It is
     * written just before floorTemp.
     */
    private int powerValue;

    private int manualOffOverrideTime;

    /**
     * Exposed, with a default of 4. The no-arg constructor keeps this default, and the parcel
     * constructor replaces it with the value that was written.
     */
    @Expose
    private int pwmFrequency = 4;

    @Expose
    private int minAutoBrightness = 1;

    @Expose
    private int fadeTime = 5;//相当于过渡时间

    @Expose
    private int minPwmBrightness = 1;

    /**
     * The no-arg constructor assigns these four defaults again (2, 1, 3, 3). Changing a default
     * therefore means changing it both here and there.
     */
    @Expose
    private int dhGroupType = 2;
    @Expose
    private int dhGroupMinDim = 1;
    @Expose
    private int dhGroupDelayTime = 3;
    @Expose
    private int dhGroupSpeed = 3;
    /**
     * Not exposed and not parcelled. The no-arg constructor fills it and the parcel constructor
     * leaves it empty.
     */
    private SparseIntArray motorValues;

    /**
     * Builds a new, empty group. All brightness, temperature, saturation and hue slots become -1,
     * isAllOn becomes true and motorValues receives four entries. Members still have to be
     * supplied through setDeviceSet and setLights.
     */
    public Group() {
        allUpBri = -1;
        preAllUpBri = -1;

        allDownBri = -1;
        preAllDownBri = -1;

        allBri = -1;
        preAllBri = -1;

        allFloorTemp = -1;

        allTemp = -1;
        allSat = -1;
        allHue = -1;

        singleBri = -1;
        preSingleBri = -1;

        tempBri = -1;
        preTempBri = -1;
        tempTemp = -1;

        rgbBri = -1;
        preRgbBri = -1;
        rgbSat = -1;
        rgbHue = -1;

        floorUpBri = -1;
        preFloorUpBri = -1;

        floorDownBri = -1;
        preFloorDownBri = -1;

        floorTemp = -1;
        isAllOn = true;
        dhGroupType = 2;
        dhGroupMinDim = 1;
        dhGroupDelayTime = 3;
        dhGroupSpeed = 3;
        motorValues = new SparseIntArray();
        // The bound i < 5 creates keys 1, 2, 3 and 4, each set to 0; no key 0 is created.
        for (int i = 1; i < 5; i++) {
            motorValues.put(i, 0);
        }
    }

    /**
     * Reports a member light's getDisMotion value without caching it. The result is 0 when lights
     * is empty or when the lookup by smallest id returns null.
     */
    public int getDisMotion() {
        List<Light> tempLights = lights;
        int ans = 0;
        if (tempLights.size() > 0) {
            // With one light its own value is used directly. With several, every light's ID is
            // parsed and only the light resolved from the chosen id counts.
            if (tempLights.size() > 1) {

                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    // Integer.parseInt throws NumberFormatException if any member's getLgtID() is
                    // not a decimal integer, so one bad ID fails the whole call rather than
                    // skipping that light.
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                // The parsed light ID is passed to getByMeshAddress, so the result depends on
                // Lights resolving that number as a mesh address. On null, ans stays 0.
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null){
                    ans = lightName.getDisMotion();
                }
            } else {
                ans = tempLights.get(0).getDisMotion();
            }
        }
        return ans;
    }

    /**
     * Derives the value from the members and stores it in lightOffRemindTime as a side effect.
     * When lights is empty, or the lookup returns null, it returns whatever the field already
     * held.
     */
    public int getLightOffRemindTime() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() > 1) {

                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                // On a null lookup the field is left unchanged, so a value from an earlier call or
                // from setLightOffRemindTime is returned.
                if (lightName != null)
                    lightOffRemindTime = lightName.getLightOffRemindTime();
            } else {
                lightOffRemindTime = tempLights.get(0).getLightOffRemindTime();
            }
        }
        return lightOffRemindTime;
    }

    /**
     * Follows the same rule as getLightOffRemindTime with the branches in reverse order. One
     * member gives its value directly, several go through the smallest-id lookup, and the result
     * is cached in lightOnHoldingTime.
     */
    public int getLightOnHoldingTime() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() == 1)
                lightOnHoldingTime = tempLights.get(0).getLightOnHoldingTime();
            else {
                List<Integer> lightIds = new ArrayList<>();
                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                    lightOnHoldingTime = lightName.getLightOnHoldingTime();
            }
        }
        return lightOnHoldingTime;
    }

    /**
     * Unlike the neighbouring getters, this one works on a local copy, so manualOffOverrideTime
     * itself is never overwritten. A later setManualOffOverrideTime value still shows whenever no
     * member value applies.
     */
    public int getManualOffOverrideTime() {
        List<Light> tempLights = getLights();
        int time = manualOffOverrideTime;
        if (tempLights.size() > 0) {
            if (tempLights.size() == 1) {
                time= tempLights.get(0).getManualOffOverrideTime();
            } else {
                List<Integer> lightIds = new ArrayList<>();
                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                  time = lightName.getManualOffOverrideTime();
            }
        }
        return time;
    }


    /**
     * Returns the maxBrightness of the first light after LightSorter.sortLights(lights, 4). It
     * falls back to the field, 100 by default, only when the group has no lights.
     */
    public int getMaxBrightness() {
        List<Light> tempLights = getLights();
        int brightness = maxBrightness;
        if (tempLights.size() > 0) {
            // getLights returns the group's own list rather than a copy. Any reordering done by
            // sortLights therefore persists in this group and changes the order seen by later
            // callers of getLights.
            LightSorter.sortLights(tempLights, 4);
            brightness = tempLights.get(0).getMaxBrightness();
        }
        return brightness;
    }

    /**
     * Same sort-then-first rule as getMaxBrightness. An empty group returns the stored field, 1 by
     * default, and the member value is not cached.
     */
    public int getMinAutoBrightness() {
        List<Light> tempLights = getLights();
        int minAutoBrightness1 = minAutoBrightness;
        if (tempLights.size() > 0) {
            LightSorter.sortLights(tempLights, 4);
            minAutoBrightness1 = tempLights.get(0).getMinAutoBrightness();
        }
        return minAutoBrightness1;
    }


    /**
     * Same sort-then-first rule, with the stored minPwmBrightness (default 1) as the fallback. The
     * local variable shadows the field name, so this.minPwmBrightness is needed to read the field.
     */
    public int getMinPwmBrightness() {
        List<Light> tempLights = getLights();
        int minPwmBrightness = this.minPwmBrightness;
        if (tempLights.size() > 0) {
            LightSorter.sortLights(tempLights, 4);
            minPwmBrightness = tempLights.get(0).getMinPwmBrightness();
        }
        return minPwmBrightness;
    }


    /**
     * Like the other derived getters, but with several lights it considers only those whose
     * remindLumRate is non-zero. The chosen value is cached in remindLumRate.
     */
    public int getRemindLumRate() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() == 1) {
                remindLumRate = tempLights.get(0).getRemindLumRate();
            } else {
                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    // Lights whose rate is 0 are left out of the id list. For ids 3 (rate 0), 5
                    // and 7 the list is [5, 7], so light 3 is never the source even though its id
                    // is lowest.
                    if (lgtName.getRemindLumRate() != 0)
                        lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                    remindLumRate = lightName.getRemindLumRate();
            }
        }
        return remindLumRate;
    }

    /**
     * With one light its sensitivity is used; with several, the light resolved from the
     * smallest-id lookup is used. The result is cached in sensitivity and kept unchanged when that
     * lookup returns null.
     */
    public int getSensitivity() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() > 1) {

                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                    sensitivity = lightName.getSensitivity();
            } else {
                sensitivity = tempLights.get(0).getSensitivity();
            }
        }
        return sensitivity;
    }

    /**
     * Same derivation as getSensitivity, cached in situation. situation is not written to the
     * parcel, so after unparcelling it is 0 until this getter runs on a non-empty light list.
     */
    public int getSituation() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() == 1) {
                situation = tempLights.get(0).getSituation();
            } else {
                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                    situation = lightName.getSituation();
            }
        }
        return situation;
    }

    /**
     * True as soon as any resolved member's own hasLinkage() is true. An empty deviceSet, or one
     * whose IDs all resolve to null, gives false.
     */
    public boolean hasLinkage() {
        boolean hasLinkage = false;
        for (int j = 0; j < deviceSet.size(); j++) {
            boolean linkageIsBoolean;
            // Unknown device IDs are skipped silently, so they neither set nor block the result.
            Light currLgt = Lights.getByLgtId(deviceSet.get(j).getDeviceID());
            if (currLgt != null) {
                linkageIsBoolean = currLgt.hasLinkage();
                if (linkageIsBoolean) {
                    hasLinkage = true;
                    break;
                }
            }

        }
        return hasLinkage;

    }

    /**
     * Stops at the first resolved member whose isMotorLight() is true. Returns false for an empty
     * or fully unresolved deviceSet.
     */
    public boolean hasMotorLight() {
        boolean hasMotorLight = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isMotorLight()) {
                    hasMotorLight = true;
                    break;
                }
            }
        }
        return hasMotorLight;
    }

    /**
     * Runs the same scan as hasMotorLight and returns the same answer for the same members.
     */
    public boolean hasMotroLight() {
        boolean hasMotorLight = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isMotorLight()) {
                    hasMotorLight = true;
                    break;
                }
            }
        }
        return hasMotorLight;
    }

    /**
     * Derives autoEnable from the single light, or from the light resolved by the smallest-id
     * lookup, and caches it. An empty list or a null lookup returns the stored flag.
     */
    public boolean isAutoEnable() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() == 1) {
                autoEnable = tempLights.get(0).isAutoEnable();
            } else {
                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }
                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                    autoEnable = lightName.isAutoEnable();
            }
        }
        return autoEnable;
    }

    /**
     * Returns true as soon as any known member reports isEnableIrSensor() false. An empty set, or
     * one whose IDs match no light, returns false.
     */
    public boolean isDisableIRSensor() {
        // onlyOff starts true and becomes false at the first resolved member whose IR sensor is
        // disabled. The method returns its negation.
        boolean onlyOff = true;
        for (int j = 0; j < deviceSet.size(); j++) {

            Light currLgt = Lights.getByLgtId(deviceSet.get(j).getDeviceID());

            if (currLgt != null) {
                if (!currLgt.isEnableIrSensor()) {
                    onlyOff = false;
                    break;
                }
            }

        }
        return !onlyOff;
    }

    /**
     * Computed each time from the members' isAutoLight(). The hasAuto field written by setHasAuto
     * is never read here, so the two can disagree.
     */
    public boolean isHasAuto() {
        boolean hasAuto = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isAutoLight()) {
                    hasAuto = true;
                    break;
                }
            }
        }
        return hasAuto;
    }

    /**
     * Despite the name, this tests each resolved member's isTempLight() and stops at the first
     * match. An empty or fully unresolved set gives false.
     */
    public boolean isHasAutoTemp() {
        boolean hasAutoTemp = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isTempLight()) {
                    hasAutoTemp = true;
                    break;
                }
            }
        }
        return hasAutoTemp;
    }

    /**
     * True at the first resolved member that reports sensing and is neither a floor light nor a
     * floor-temperature light. A group made only of such floor lights returns false even if they
     * report sensing.
     */
    public boolean isHasIRSensor() {
        boolean isIrSensor = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                //判断是否为地灯
                if (currLgt.isHasSensing() && !currLgt.isFloorLight()&&!currLgt.isFloorTempLight()) {
                    isIrSensor = true;
                    break;
                }
            }
        }
        return isIrSensor;
    }


    /**
     * True at the first resolved member whose isPcLight() is true, otherwise false.
     */
    public boolean isHasPC() {
        boolean hasPCLight = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isPcLight()) {
                    hasPCLight = true;
                    break;
                }
            }
        }
        return hasPCLight;
    }

    /**
     * Tests each member's isHasAutoEnable(), not a sensor-specific flag, and returns true at the
     * first match.
     */
    public boolean isHasPS() {
        boolean hasPhotoSenor = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isHasAutoEnable()) {
                    hasPhotoSenor = true;
                    break;
                }
            }
        }
        return hasPhotoSenor;
    }

    /**
     * True at the first resolved member whose isHasSensitivity() is true. Unresolved IDs are
     * ignored.
     */
    public boolean isHasSensitivity() {
        boolean hasSensitivity = false;
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (currLgt.isHasSensitivity()) {
                    hasSensitivity = true;
                    break;
                }
            }
        }
        return hasSensitivity;
    }

    /**
     * Derives infraredEnable from the single light, or from the smallest-id lookup, and caches it
     * in the field. An empty list or a null lookup returns the stored flag.
     */
    public boolean isInfraredEnable() {
        List<Light> tempLights = lights;
        if (tempLights.size() > 0) {
            if (tempLights.size() > 1) {

                List<Integer> lightIds = new ArrayList<>();

                for (Light lgtName : tempLights) {
                    lightIds.add(Integer.parseInt(lgtName.getLgtID()));
                }

                int smallId = LampDataStore.smallestId(lightIds);
                Light lightName = Lights.getByMeshAddress(smallId);
                if (lightName != null)
                    infraredEnable = lightName.getInfraredEnable();
            } else {
                infraredEnable = tempLights.get(0).getInfraredEnable();
            }
        }
        return infraredEnable;
    }


    /**
     * Returns false at the first resolved member whose getType() is not the string "82". Because
     * unresolved entries are skipped, an empty deviceSet or one with no known lights returns true.
     */
    public boolean isOnly0x52() {
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (!currLgt.getType().equals("82")) {

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks each resolved member whether it is an emergency lamp by passing its own type back to
     * isEmergencyLamp. Like the other isOnly* checks, an empty or fully unresolved set returns
     * true.
     */
    public boolean isOnlyEmergencyLight() {
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (!currLgt.isEmergencyLamp(currLgt.getType())) {

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false at the first resolved member that is not a PC light, and true for an empty or
     * fully unresolved set.
     */
    public boolean isOnlyPC() {
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (!currLgt.isPcLight()) {

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A member passes only if its type string equals "82" or "89". Any other type returns false at
     * once, and no resolved members at all gives true.
     */
    public boolean isOnlyWeiboLight() {
        for (int i = 0; i < deviceSet.size(); i++) {
            Light currLgt = Lights.getByLgtId(deviceSet.get(i).getDeviceID());
            if (null != currLgt) {
                if (!currLgt.getType().equals("82") && !currLgt.getType().equals("89")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Once selected is true it is returned without rescanning. Otherwise the first light with
     * status ON latches it to true. An empty light list returns the current flag.
     */
    public boolean isSelected() {
        if (!selected) {
            for (Light light : lights) {
                if (light.getStatus() == LightStatus.ON) {
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.grpID);
        dest.writeString(this.grpName);
        // Booleans are written as one byte each, 1 or 0. The reader treats any non-zero byte as
        // true.
        dest.writeByte(this.isLinkage ? (byte) 1 : (byte) 0);
        dest.writeInt(this.minBrightness);
        dest.writeByte(this.autoEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.infraredEnable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sensitivity);
        dest.writeInt(this.lightOnHoldingTime);
        dest.writeInt(this.lightOffRemindTime);
        dest.writeInt(this.remindLumRate);
        dest.writeInt(this.groupRatedPower);
        dest.writeInt(this.maxBrightness);
        // The GroupLight elements are written through their own writeToParcel and rebuilt with
        // GroupLight.CREATOR. Both lists depend on those classes keeping their formats symmetric.
        dest.writeTypedList(this.deviceSet);
        dest.writeInt(this.calibrateBrightness);
        dest.writeInt(this.calibrateTemperature);
        dest.writeInt(this.groupAddress);
        dest.writeTypedList(this.lights);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLampAdd ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasAuto ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAllOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAllUpOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.allUpBri);
        dest.writeInt(this.preAllUpBri);
        dest.writeByte(this.isAllDownOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.allDownBri);
        dest.writeInt(this.preAllDownBri);
        dest.writeInt(this.allBri);
        dest.writeInt(this.preAllBri);
        dest.writeInt(this.allFloorTemp);
        dest.writeInt(this.allTemp);
        dest.writeInt(this.allSat);
        dest.writeInt(this.allHue);
        dest.writeByte(this.isMonoOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSingleOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.singleBri);
        dest.writeInt(this.preSingleBri);
        dest.writeByte(this.isTempOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.tempBri);
        dest.writeInt(this.preTempBri);
        dest.writeInt(this.tempTemp);
        dest.writeByte(this.isRgbOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rgbBri);
        dest.writeInt(this.preRgbBri);
        dest.writeInt(this.rgbSat);
        dest.writeInt(this.rgbHue);
        dest.writeByte(this.isFloorOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFloorUpOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.floorUpBri);
        dest.writeInt(this.preFloorUpBri);
        dest.writeByte(this.isFloorDownOn ? (byte) 1 : (byte) 0);
        dest.writeInt(this.floorDownBri);
        dest.writeInt(this.preFloorDownBri);
        // powerValue comes before floorTemp here even though the fields are declared the other way
        // round. The reader follows this order, not the declaration order.
        dest.writeInt(this.powerValue);
        dest.writeInt(this.floorTemp);
        dest.writeInt(this.minAutoBrightness);
        dest.writeInt(this.pwmFrequency);
        dest.writeInt(this.fadeTime);
        dest.writeInt(this.minPwmBrightness);
        dest.writeInt(this.dhGroupType);
        dest.writeInt(this.dhGroupMinDim);
        dest.writeInt(this.dhGroupDelayTime);
        dest.writeInt(this.dhGroupSpeed);
    }

    /**
     * Rebuilds a group in writeToParcel order. Unlike the no-arg constructor, it leaves
     * motorValues empty with no keys 1 to 4, and it leaves situation and manualOffOverrideTime at
     * 0.
     */
    protected Group(Parcel in) {
        motorValues = new SparseIntArray();
        grpID = in.readString();
        grpName = in.readString();
        isLinkage = in.readByte() != 0;
        minBrightness = in.readInt();
        autoEnable = in.readByte() != 0;
        infraredEnable = in.readByte() != 0;
        sensitivity = in.readInt();
        lightOnHoldingTime = in.readInt();
        lightOffRemindTime = in.readInt();
        remindLumRate = in.readInt();
        groupRatedPower = in.readInt();
        maxBrightness = in.readInt();
        // createTypedArrayList returns a fresh ArrayList, replacing the field initializer's list.
        // deviceSet and lights therefore stay non-null for the scans and derived getters.
        deviceSet = in.createTypedArrayList(GroupLight.CREATOR);
        calibrateBrightness = in.readInt();
        calibrateTemperature = in.readInt();
        groupAddress = in.readInt();
        lights = in.createTypedArrayList(Light.CREATOR);
        selected = in.readByte() != 0;
        isLampAdd = in.readByte() != 0;
        hasAuto = in.readByte() != 0;
        isAllOn = in.readByte() != 0;
        isAllUpOn = in.readByte() != 0;
        allUpBri = in.readInt();
        preAllUpBri = in.readInt();
        isAllDownOn = in.readByte() != 0;
        allDownBri = in.readInt();
        preAllDownBri = in.readInt();
        allBri = in.readInt();
        preAllBri = in.readInt();
        allFloorTemp = in.readInt();
        allTemp = in.readInt();
        allSat = in.readInt();
        allHue = in.readInt();
        isMonoOn = in.readByte() != 0;
        isSingleOn = in.readByte() != 0;
        singleBri = in.readInt();
        preSingleBri = in.readInt();
        isTempOn = in.readByte() != 0;
        tempBri = in.readInt();
        preTempBri = in.readInt();
        tempTemp = in.readInt();
        isRgbOn = in.readByte() != 0;
        rgbBri = in.readInt();
        preRgbBri = in.readInt();
        rgbSat = in.readInt();
        rgbHue = in.readInt();
        isFloorOn = in.readByte() != 0;
        isFloorUpOn = in.readByte() != 0;
        floorUpBri = in.readInt();
        preFloorUpBri = in.readInt();
        isFloorDownOn = in.readByte() != 0;
        floorDownBri = in.readInt();
        preFloorDownBri = in.readInt();
        powerValue = in.readInt();
        floorTemp = in.readInt();
        minAutoBrightness = in.readInt();
        pwmFrequency = in.readInt();
        fadeTime = in.readInt();
        minPwmBrightness = in.readInt();
        dhGroupType = in.readInt();
        dhGroupMinDim = in.readInt();
        dhGroupDelayTime = in.readInt();
        dhGroupSpeed = in.readInt();
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the protected Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public int getAllBri() {
        return allBri;
    }

    public int getAllDownBri() {
        return allDownBri;
    }

    public int getAllFloorTemp() {
        return allFloorTemp;
    }

    public int getAllHue() {
        return allHue;
    }

    public int getAllSat() {
        return allSat;
    }

    public int getAllTemp() {
        return allTemp;
    }

    public int getAllUpBri() {
        return allUpBri;
    }

    public int getCalibrateBrightness() {
        return calibrateBrightness;
    }

    public int getCalibrateTemperature() {
        return calibrateTemperature;
    }

    public List<GroupLight> getDeviceSet() {
        return deviceSet;
    }

    public int getDhGroupDelayTime() {
        return dhGroupDelayTime;
    }

    public int getDhGroupMinDim() {
        return dhGroupMinDim;
    }

    public int getDhGroupSpeed() {
        return dhGroupSpeed;
    }

    public int getDhGroupType() {
        return dhGroupType;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public int getFloorDownBri() {
        return floorDownBri;
    }

    public int getFloorTemp() {
        return floorTemp;
    }

    public int getFloorUpBri() {
        return floorUpBri;
    }

    public int getGroupAddress() {
        return groupAddress;
    }

    public int getGroupRatedPower() {
        return groupRatedPower;
    }

    public String getGrpID() {
        return grpID;
    }

    public String getGrpName() {
        return grpName;
    }

    /**
     * Returns the field itself. The sort-based getters use this reference, so reordering by
     * LightSorter shows up in this list.
     */
    public List<Light> getLights() {
        return lights;
    }

    public int getMinBrightness() {
        return minBrightness;
    }

    /**
     * Returns the live array. After unparcelling it has no entries, unlike a group built with the
     * no-arg constructor.
     */
    public SparseIntArray getMotorValues() {
        return motorValues;
    }

    public int getPowerValue() {
        return powerValue;
    }

    public int getPreAllBri() {
        return preAllBri;
    }

    public int getPreAllDownBri() {
        return preAllDownBri;
    }

    public int getPreAllUpBri() {
        return preAllUpBri;
    }

    public int getPreFloorDownBri() {
        return preFloorDownBri;
    }

    public int getPreFloorUpBri() {
        return preFloorUpBri;
    }

    public int getPreRgbBri() {
        return preRgbBri;
    }

    public int getPreSingleBri() {
        return preSingleBri;
    }

    public int getPreTempBri() {
        return preTempBri;
    }

    public int getPwmFrequency() {
        return pwmFrequency;
    }

    public int getRgbBri() {
        return rgbBri;
    }

    public int getRgbHue() {
        return rgbHue;
    }

    public int getRgbSat() {
        return rgbSat;
    }

    public int getSingleBri() {
        return singleBri;
    }

    public int getTempBri() {
        return tempBri;
    }

    public int getTempTemp() {
        return tempTemp;
    }

    public boolean isAllDownOn() {
        return isAllDownOn;
    }

    public boolean isAllOn() {
        return isAllOn;
    }

    public boolean isAllUpOn() {
        return isAllUpOn;
    }

    public boolean isFloorDownOn() {
        return isFloorDownOn;
    }

    public boolean isFloorOn() {
        return isFloorOn;
    }

    public boolean isFloorUpOn() {
        return isFloorUpOn;
    }

    public boolean isLampAdd() {
        return isLampAdd;
    }

    public boolean isLinkage() {
        return isLinkage;
    }

    public boolean isMonoOn() {
        return isMonoOn;
    }

    public boolean isRgbOn() {
        return isRgbOn;
    }

    public boolean isSingleOn() {
        return isSingleOn;
    }

    public boolean isTempOn() {
        return isTempOn;
    }

    public void setAllBri(int allBri) {
        this.allBri = allBri;
    }

    public void setAllDownBri(int allDownBri) {
        this.allDownBri = allDownBri;
    }

    public void setAllDownOn(boolean allDownOn) {
        isAllDownOn = allDownOn;
    }

    public void setAllFloorTemp(int allFloorTemp) {
        this.allFloorTemp = allFloorTemp;
    }

    public void setAllHue(int allHue) {
        this.allHue = allHue;
    }

    public void setAllOn(boolean allOn) {
        isAllOn = allOn;
    }

    public void setAllSat(int allSat) {
        this.allSat = allSat;
    }

    public void setAllTemp(int allTemp) {
        this.allTemp = allTemp;
    }

    public void setAllUpBri(int allUpBri) {
        this.allUpBri = allUpBri;
    }

    public void setAllUpOn(boolean allUpOn) {
        isAllUpOn = allUpOn;
    }

    public void setAutoEnable(boolean autoEnable) {
        this.autoEnable = autoEnable;
    }

    public void setCalibrateBrightness(int calibrateBrightness) {
        this.calibrateBrightness = calibrateBrightness;
    }

    public void setCalibrateTemperature(int calibrateTemperature) {
        this.calibrateTemperature = calibrateTemperature;
    }

    public void setDeviceSet(List<GroupLight> deviceSet) {
        this.deviceSet = deviceSet;
    }

    public void setDhGroupDelayTime(int dhGroupDelayTime) {
        this.dhGroupDelayTime = dhGroupDelayTime;
    }

    public void setDhGroupMinDim(int dhGroupMinDim) {
        this.dhGroupMinDim = dhGroupMinDim;
    }

    public void setDhGroupSpeed(int dhGroupSpeed) {
        this.dhGroupSpeed = dhGroupSpeed;
    }

    public void setDhGroupType(int dhGroupType) {
        this.dhGroupType = dhGroupType;
    }

    public void setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
    }

    public void setFloorDownBri(int floorDownBri) {
        this.floorDownBri = floorDownBri;
    }

    public void setFloorDownOn(boolean floorDownOn) {
        isFloorDownOn = floorDownOn;
    }

    public void setFloorOn(boolean floorOn) {
        isFloorOn = floorOn;
    }

    public void setFloorTemp(int floorTemp) {
        this.floorTemp = floorTemp;
    }

    public void setFloorUpBri(int floorUpBri) {
        this.floorUpBri = floorUpBri;
    }

    public void setFloorUpOn(boolean floorUpOn) {
        isFloorUpOn = floorUpOn;
    }

    public void setGroupAddress(int groupAddress) {
        this.groupAddress = groupAddress;
    }

    public void setGroupRatedPower(int groupRatedPower) {
        this.groupRatedPower = groupRatedPower;
    }

    public void setGrpID(String grpID) {
        this.grpID = grpID;
    }

    public void setGrpName(String grpName) {
        this.grpName = grpName;
    }

    public void setHasAuto(boolean hasAuto) {
        this.hasAuto = hasAuto;
    }

    public void setInfraredEnable(boolean infraredEnable) {
        this.infraredEnable = infraredEnable;
    }

    public void setLampAdd(boolean lampAdd) {
        isLampAdd = lampAdd;
    }

    public void setLightOffRemindTime(int lightOffRemindTime) {
        this.lightOffRemindTime = lightOffRemindTime;
    }

    public void setLightOnHoldingTime(int lightOnHoldingTime) {
        this.lightOnHoldingTime = lightOnHoldingTime;
    }

    /**
     * Stored by reference. A null value would make the derived getters and isSelected throw when
     * they access the list.
     */
    public void setLights(List<Light> lights) {
        this.lights = lights;
    }

    public void setLinkage(boolean linkage) {
        isLinkage = linkage;
    }

    /**
     * The value set here is returned only when lights is empty or the smallest-id lookup returns
     * null, since member values take precedence.
     */
    public void setManualOffOverrideTime(int manualOffOverrideTime) {
        this.manualOffOverrideTime = manualOffOverrideTime;
    }

    /**
     * Visible through getMaxBrightness only while the group has no lights. It is written to the
     * parcel and to exposed JSON either way.
     */
    public void setMaxBrightness(int maxBrightness) {
        this.maxBrightness = maxBrightness;
    }

    public void setMinAutoBrightness(int minAutoBrightness) {
        this.minAutoBrightness = minAutoBrightness;
    }

    public void setMinBrightness(int minBrightness) {
        this.minBrightness = minBrightness;
    }

    public void setMinPwmBrightness(int minPwmBrightness) {
        this.minPwmBrightness = minPwmBrightness;
    }

    public void setMonoOn(boolean monoOn) {
        isMonoOn = monoOn;
    }

    /**
     * Replaces the array by reference. It is not parcelled, so the value is lost when the group
     * passes through a Parcel.
     */
    public void setMotorValues(SparseIntArray motorValues) {
        this.motorValues = motorValues;
    }

    public void setPowerValue(int powerValue) {
        this.powerValue = powerValue;
    }

    public void setPreAllBri(int preAllBri) {
        this.preAllBri = preAllBri;
    }

    public void setPreAllDownBri(int preAllDownBri) {
        this.preAllDownBri = preAllDownBri;
    }

    public void setPreAllUpBri(int preAllUpBri) {
        this.preAllUpBri = preAllUpBri;
    }

    public void setPreFloorDownBri(int preFloorDownBri) {
        this.preFloorDownBri = preFloorDownBri;
    }

    public void setPreFloorUpBri(int preFloorUpBri) {
        this.preFloorUpBri = preFloorUpBri;
    }

    public void setPreRgbBri(int preRgbBri) {
        this.preRgbBri = preRgbBri;
    }

    public void setPreSingleBri(int preSingleBri) {
        this.preSingleBri = preSingleBri;
    }

    public void setPreTempBri(int preTempBri) {
        this.preTempBri = preTempBri;
    }

    public void setPwmFrequency(int pwmFrequency) {
        this.pwmFrequency = pwmFrequency;
    }

    public void setRemindLumRate(int remindLumRate) {
        this.remindLumRate = remindLumRate;
    }

    public void setRgbBri(int rgbBri) {
        this.rgbBri = rgbBri;
    }

    public void setRgbHue(int rgbHue) {
        this.rgbHue = rgbHue;
    }

    public void setRgbOn(boolean rgbOn) {
        isRgbOn = rgbOn;
    }

    public void setRgbSat(int rgbSat) {
        this.rgbSat = rgbSat;
    }

    /**
     * The only way to clear the latch that isSelected sets once a light reports ON.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A value set here is overwritten on the next getSensitivity call whenever lights is non-empty
     * and the member lookup succeeds.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setSingleBri(int singleBri) {
        this.singleBri = singleBri;
    }

    public void setSingleOn(boolean singleOn) {
        isSingleOn = singleOn;
    }

    /**
     * Like setSensitivity, a later getSituation call on a group with lights replaces this value
     * with a member's.
     */
    public void setSituation(int situation) {
        this.situation = situation;
    }

    public void setTempBri(int tempBri) {
        this.tempBri = tempBri;
    }

    public void setTempOn(boolean tempOn) {
        isTempOn = tempOn;
    }

    public void setTempTemp(int tempTemp) {
        this.tempTemp = tempTemp;
    }

    /**
     * Lists every parcelled field, including both member lists through their own toString.
     * situation, manualOffOverrideTime and motorValues are left out.
     */
    @Override
    public String
    toString() {
        return "Group{" +
                "grpID='" + grpID + '\'' +
                ", grpName='" + grpName + '\'' +
                ", isLinkage=" + isLinkage +
                ", minBrightness=" + minBrightness +
                ", autoEnable=" + autoEnable +
                ", infraredEnable=" + infraredEnable +
                ", sensitivity=" + sensitivity +
                ", lightOnHoldingTime=" + lightOnHoldingTime +
                ", lightOffRemindTime=" + lightOffRemindTime +
                ", remindLumRate=" + remindLumRate +
                ", groupRatedPower=" + groupRatedPower +
                ", maxBrightness=" + maxBrightness +
                ", deviceSet=" + deviceSet +
                ", calibrateBrightness=" + calibrateBrightness +
                ", calibrateTemperature=" + calibrateTemperature +
                ", groupAddress=" + groupAddress +
                ", lights=" + lights +
                ", selected=" + selected +
                ", isLampAdd=" + isLampAdd +
                ", hasAuto=" + hasAuto +
                ", isAllOn=" + isAllOn +
                ", isAllUpOn=" + isAllUpOn +
                ", allUpBri=" + allUpBri +
                ", preAllUpBri=" + preAllUpBri +
                ", isAllDownOn=" + isAllDownOn +
                ", allDownBri=" + allDownBri +
                ", preAllDownBri=" + preAllDownBri +
                ", allBri=" + allBri +
                ", preAllBri=" + preAllBri +
                ", allFloorTemp=" + allFloorTemp +
                ", allTemp=" + allTemp +
                ", allSat=" + allSat +
                ", allHue=" + allHue +
                ", isMonoOn=" + isMonoOn +
                ", isSingleOn=" + isSingleOn +
                ", singleBri=" + singleBri +
                ", preSingleBri=" + preSingleBri +
                ", isTempOn=" + isTempOn +
                ", tempBri=" + tempBri +
                ", preTempBri=" + preTempBri +
                ", tempTemp=" + tempTemp +
                ", isRgbOn=" + isRgbOn +
                ", rgbBri=" + rgbBri +
                ", preRgbBri=" + preRgbBri +
                ", rgbSat=" + rgbSat +
                ", rgbHue=" + rgbHue +
                ", isFloorOn=" + isFloorOn +
                ", isFloorUpOn=" + isFloorUpOn +
                ", floorUpBri=" + floorUpBri +
                ", preFloorUpBri=" + preFloorUpBri +
                ", isFloorDownOn=" + isFloorDownOn +
                ", floorDownBri=" + floorDownBri +
                ", preFloorDownBri=" + preFloorDownBri +
                ", powerValue=" + powerValue +
                ", floorTemp=" + floorTemp +
                ", pwmFrequency=" + pwmFrequency +
                ", minAutoBrightness=" + minAutoBrightness +
                ", fadeTime=" + fadeTime +
                ", minPwmBrightness=" + minPwmBrightness +
                ", dhGroupType=" + dhGroupType +
                ", dhGroupMinDim=" + dhGroupMinDim +
                ", dhGroupDelayTime=" + dhGroupDelayTime +
                ", dhGroupSpeed=" + dhGroupSpeed +
                '}';
    }
}
