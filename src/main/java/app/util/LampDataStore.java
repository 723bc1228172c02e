/*
 * Moves the lamp configuration of the current pin between a JSON string, the in-memory Lights,
 * Groups, Scenes, Switches and Timers collections, LightPrefs, and two greenDAO tables.
 * loadLampData reads the stored string on an io thread and hands it to a callback. parseLampData
 * clears those collections and refills them from a string, merging with lights already held when a
 * device is connected. buildLampData walks the same collections the other way to fill a LampData,
 * and saveLampData writes a string back to the row keyed by the current pin. Both directions
 * rebuild the all-lamps group at address 65535 when eligible lights exist, and both add the
 * default scenes; emergency results follow a parallel load and save path in their own table.
 */
package app.util;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.greendao.EmergencyLampResultDataDao;
import com.melrotia.bluetooth.light.greendao.LocalPinLampDataDao;
import com.melrotia.bluetooth.light.model.BLE_WIFI;
import com.melrotia.bluetooth.light.model.Device;
import com.melrotia.bluetooth.light.model.DeviceStatus;
import com.melrotia.bluetooth.light.model.EmergencyLampResultData;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.GroupLight;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.LampData;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.LocalPinLampData;
import com.melrotia.bluetooth.light.model.Mac2Addresses;
import com.melrotia.bluetooth.light.model.NLC;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.bluetooth.light.model.UL924;
import com.melrotia.model.DeviceInfo;
import com.Xone.bluetooth.light.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import status.LightStatus;
import app.util2.StringBytesUtils;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Load, merge, and persist lamp data between JSON and the local database.
 */
@SuppressLint("CheckResult")
public class LampDataStore {

    /**
     * Runs the query on an io scheduler with no observeOn, so the consumer is called on that
     * background thread with the stored JSON for the current pin. Every row is loaded and then
     * filtered in memory by comparing its pin with the current pin's data.
     */
    public static void loadLampData(Consumer<String> consumer) {
        Observable.just("").subscribeOn(Schedulers.io()).map(s -> {
            String lmpData = "";
            LocalPinLampData localPinLampData = null;
            List<LocalPinLampData> localPinLampDatas = TelinkLightApplication.getInstance().getPinLampSession().getLocalPinLampDataDao().queryBuilder()
                    .orderDesc(LocalPinLampDataDao.Properties.Pin).build().list();
            // If several rows share the current pin, the last one in the list wins. With no match,
            // "" is returned. A matched row with no stored data also yields "".
            for (LocalPinLampData pinData : localPinLampDatas) {
                if (pinData.getPin().equals(Pins.getInstance().getCurrentPin().getData())){
                    localPinLampData = pinData;
                }
            }
            if (localPinLampData != null) {
                lmpData = localPinLampData.getLampData() != null ? localPinLampData.getLampData() : "";
                LogHelper.logInfo("从数据库读取的LampData数据", "length=" + (lmpData == null ? 0 : lmpData.length()));
            }
            return lmpData;
        }).subscribe(consumer);
    }

    /**
     * Mirrors loadLampData for the emergency results table. A matched row is also stored on the
     * application through setEmergencyResult before its result string is passed on; that is the
     * object whose md5 saveEmergencyResult later copies. With no match the consumer receives "".
     */
    public static void loadEmergencyResult(Consumer<String> consumer) {
        Observable.just("").subscribeOn(Schedulers.io()).map(s -> {
            String result = "";
            EmergencyLampResultData lightResult = null;
            List<EmergencyLampResultData> lightResults = TelinkLightApplication.getInstance().getLocalDataSession().getEmergencyLampResultDataDao().queryBuilder()
                    .orderDesc(EmergencyLampResultDataDao.Properties.Pin).build().list();
            // As with the lamp rows, the last matching row in the descending pin order is the one
            // kept.
            for (EmergencyLampResultData r : lightResults) {
                if (r.getPin().equals(Pins.getInstance().getCurrentPin().getData())){
                    lightResult = r;
                }
            }
            if (lightResult != null) {
                LogHelper.logInfo("ldk-从数据库读取的应急灯具数据=", lightResult);
                TelinkLightApplication.getInstance().setEmergencyResult(lightResult);
                result = lightResult.getResult();
            }
            return result;
        }).subscribe(consumer);
    }
    /**
     * Sorts the caller's list in place in ascending order and returns its first element, or -1 for
     * an empty list. Example: [7, 3, 5] becomes [3, 5, 7] and 3 is returned, and the caller sees
     * the reordered list afterwards.
     */
    public static int smallestId(List<Integer> list) {
        int minId = -1;
        if (list.size() > 0) {
            Collections.sort(list, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1 - o2;
                }
            });
            minId = list.get(0);
        }
        return minId;
    }

    /**
     * Replaces the in-memory Lights, Groups, Scenes, Switches and Timers with the content of a
     * LampData JSON string, then copies its scalar settings to LightPrefs and the current pin. A
     * null parse result leaves everything untouched.
     */
    public static void parseLampData(String lampData) {
        String data = lampData;
        // Lenient mode lets Gson accept JSON that strict mode rejects, such as unquoted names or
        // single-quoted strings.
        Gson gson = new GsonBuilder().setLenient().create();
        // These two literal runs of digits are rewritten as -1 everywhere in the raw text before
        // parsing, so the fields holding them reach the model as -1.
        if (data.contains("18446744073709551615")) {
            data = data.replaceAll("18446744073709551615", "-1");
        }
        if (data.contains("4294967295")) {
            data = data.replaceAll("4294967295", "-1");
        }
        LampData ld = gson.fromJson(data, LampData.class);
        if (ld != null) {
            List<Device> devices = ld.getDevices();
            // The device list is swapped in place for one where types "165", "163" and "162"
            // become BLE_WIFI, UL924 and NLC objects. Later reads of ld.getDevices() therefore see
            // the converted entries.
            List<Device> new_devices = convertDevices(devices);
            devices.clear();
            devices.addAll(new_devices);

            // Indexes the lights currently in memory by mesh address before that same list is
            // cleared. This keeps the old objects reachable for the merge below.
            Map<Integer, Light> kvs = new HashMap<>();
            List<Light> kvs_lights = Lights.getLights();
            for (Light l : kvs_lights) {
                kvs.put(l.getMeshAddress(), l);
            }
            kvs_lights.clear();
            List<Light> lights = ld.getLights();
            DeviceInfo mConnectDevice = TelinkLightApplication.getInstance().getConnectDevice();
            // With a connected device, a parsed light whose lgtID matches an existing mesh address
            // keeps the existing object and copies its name, type, mac and settings from the
            // parsed one. For example, lgtID "12" looks up key 12. Unmatched parsed lights enter
            // as new OFFLINE entries.
            if (mConnectDevice != null) {
                LogHelper.logInfo("parseData", "loginstate");
                for (Light light : lights) {
                    Light kvs_light = kvs.get(Integer.valueOf(light.getLgtID()));
                    if (kvs_light == null) {
                        // New lights take their mac as macAddress when it is present and their
                        // mesh address from lgtID, which must parse as an integer. They start
                        // OFFLINE and lose any group addresses, which the group pass below
                        // rebuilds.
                        if (!UiUtils.isEmpty(light.getMac())) {
                            light.setMacAddress(light.getMac());
                        }
                        light.setMeshAddress(Integer.parseInt(light.getLgtID()));
                        light.setStatus(LightStatus.OFFLINE);
                        light.setUnKnownLamp(false);
                        light.getGroupAddrs().clear();
                        kvs_lights.add(light);
                    } else {
                        copyLightState(kvs_light, light);
                        kvs_lights.add(kvs_light);
                    }
                }
            } else {
                // Without a connected device no merge happens: each parsed light is reset the same
                // way and replaces the old ones.
                LogHelper.logInfo("parseData", "unloginstate");
                for (Light light : lights) {
                    if (!UiUtils.isEmpty(light.getMac())) {
                        light.setMacAddress(light.getMac());
                    }
                    light.setMeshAddress(Integer.parseInt(light.getLgtID()));
                    light.setStatus(LightStatus.OFFLINE);
                    light.setUnKnownLamp(false);
                    light.getGroupAddrs().clear();
                    kvs_lights.add(light);
                }
            }

            // Each non-null device with a non-null type is appended as a Light carrying its id,
            // name, mac, a mesh address parsed from deviceID, and the extra fields of its type.
            // Devices with a null type are dropped.
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    Light light_device = new Light();
                    if (device != null) {
                        if (device.getType() != null) {
                            light_device.setLgtName(device.getDeviceName());
                            light_device.setLgtID(device.getDeviceID());
                            light_device.setType(device.getType());
                            light_device.setMac(device.getMac());
                            light_device.setMeshAddress(Integer.parseInt(device.getDeviceID()));
                            light_device.setMacAddress(device.getMac());
                            if (device.getType().equals("165")) {
                                // Type-specific values pass through a temporary model object
                                // before landing on the Light. The values themselves are
                                // unchanged.
                                BLE_WIFI ble_wifi = new BLE_WIFI();
                                ble_wifi.setWIFISsid(device.getWIFISsid());
                                ble_wifi.setWIFIPassword(device.getWIFIPassword());
                                ble_wifi.setACCESS_TOKEN(device.getACCESS_TOKEN());
                                ble_wifi.setDEVICE_ID(device.getDEVICE_ID());
                                ble_wifi.setIPV4_Address(device.getIPV4_Address());
                                ble_wifi.setGateway(device.getGateway());
                                ble_wifi.setSubnetMask(device.getSubnetMask());
                                ble_wifi.setDns(device.getDns());
                                ble_wifi.setDHCP(device.isDHCP());
                                light_device.setWIFISsid(ble_wifi.getWIFISsid());
                                light_device.setWIFIPassword(ble_wifi.getWIFIPassword());
                                light_device.setACCESS_TOKEN(ble_wifi.getACCESS_TOKEN());
                                light_device.setDEVICE_ID(ble_wifi.getDEVICE_ID());
                                light_device.setDHCP(ble_wifi.isDHCP());
                                light_device.setIPV4_Address(ble_wifi.getIPV4_Address());
                                light_device.setGateway(ble_wifi.getGateway());
                                light_device.setSubnetMask(ble_wifi.getSubnetMask());
                                light_device.setDns(ble_wifi.getDns());
                            } else if (device.getType().equals("163")) {
                                UL924 ul924 = new UL924();
                                ul924.setOffObject(device.getOffObject());
                                ul924.setOffId(device.getOffId());
                                ul924.setOffBrightness(device.getOffBrightness());
                                ul924.setRepeat(device.getRepeat());
                                ul924.setOnObject(device.getOnObject());
                                ul924.setOnId(device.getOnId());
                                ul924.setOnBrightness(device.getOnBrightness());
                                ul924.setOffType(device.getOffType());
                                ul924.setOnType(device.getOnType());
                                light_device.setOffObject(ul924.getOffObject());
                                light_device.setOffId(ul924.getOffId());
                                light_device.setOffBrightness(ul924.getOffBrightness());
                                light_device.setRepeat(ul924.getRepeat());
                                light_device.setOnObject(ul924.getOnObject());
                                light_device.setOnId(ul924.getOnId());
                                light_device.setOnBrightness(ul924.getOnBrightness());
                                light_device.setOffType(ul924.getOffType());
                                light_device.setOnType(ul924.getOnType());
                            } else if (device.getType().equals("162")) {
                                NLC nlc = new NLC();
                                nlc.setEast(device.isEast());
                                nlc.setNorth(device.isNorth());
                                nlc.setLatitude(device.getLatitude());
                                nlc.setLongitude(device.getLongitude());
                                nlc.setTimeZone(device.getTimeZone());
                                nlc.setTimeZoneName(device.getTimeZoneName());
                                light_device.setIsEast(nlc.isEast());
                                light_device.setIsNorth(nlc.isNorth());
                                light_device.setLatitude(nlc.getLatitude());
                                light_device.setLongitude(nlc.getLongitude());
                                light_device.setTimeZone(nlc.getTimeZone());
                                light_device.setTimeZoneName(nlc.getTimeZoneName());
                            }
                            kvs_lights.add(light_device);
                        }
                    }
                }
            }
            LogHelper.logInfo("ldk--Lights", "解析完成" + Lights.getLights().size() + "==" + kvs_lights.size());
            // Groups are rebuilt from scratch. A parsed group at address 65535 is not added
            // itself. Instead its settings go to updateAllLampGroup, which updates or creates the
            // all-lamps group from the lights just loaded.
            Groups.getGroups().clear();
            List<Group> groups = ld.getGroups();
            for (Group group : groups) {
                if (group.getGroupAddress() == 65535) {
                    updateAllLampGroup(group.getGroupRatedPower(),group.getCalibrateBrightness(), group.getCalibrateTemperature(),
                            group.isAutoEnable(), group.isInfraredEnable(), group.getSensitivity(),
                            group.getLightOnHoldingTime(), group.getLightOffRemindTime(), group.getRemindLumRate());
                } else {
                    // Other groups get address grpID + 32768, so grpID "5" gives 32773. grpID
                    // "32767" lands on 65535 and is named as the all-lamps group.
                    group.setGroupAddress(Integer.parseInt(group.getGrpID()) + 32768);
                    if (group.getGroupAddress() == 65535) {
                        group.setGrpName(UiUtils.getAppString(R.string.all_lamp_btn));
                    }
                    // Membership is rebuilt from deviceSet: each device id resolved by mesh
                    // address joins the group's lights, and the group address is added to that
                    // light's list once. Ids with no match are skipped.
                    List<GroupLight> deviceSet = group.getDeviceSet();
                    group.getLights().clear();
                    if (deviceSet != null){
                        for (GroupLight gl : deviceSet) {
                            Light light = Lights.getByMeshAddress(Integer.parseInt(gl.getDeviceID()));
                            if (light != null) {
                                group.getLights().add(light);
                                List<Integer> addrs = light.getGroupAddrs();
                                if (addrs != null) {
                                    if (!addrs.contains(group.getGroupAddress())) {
                                        addrs.add(group.getGroupAddress());
                                    }
                                }
                            }
                        }
                    }
                    Groups.getGroups().add(group);
                }
            }

            // Default scenes are added before the parsed ones, so they lead the list. Each parsed
            // scene's lights are rebuilt from its device statuses by mesh address, skipping ids
            // with no light.
            Scenes.getScenes().clear();
            addDefaultScenes();
            List<Scene> scenes = ld.getScenes();
            for (Scene scene : scenes) {
                scene.getLights().clear();
                List<DeviceStatus> stats = scene.getDeviceStatuses();
                for (DeviceStatus stat : stats) {
                    Light l = Lights.getByMeshAddress(Integer.parseInt(stat.getDeviceID()));
                    if (l != null) {
                        scene.getLights().add(l);
                    }
                }
                Scenes.getScenes().add(scene);
            }

            Switches.getSwitches().clear();
            // Counts switches whose type passes isLightCount and stores the total through
            // setRetryCount.
            int switchesLightCount = 0;
            List<Switche> switches = ld.getSwitches();
            for (Switche s : switches) {
                // mac兼容
                s.setMeshAddress(Integer.parseInt(s.getSwitchID()));
                // A switch without a mac borrows mac and macAddress from the light at the same
                // mesh address, if that light has a macAddress. Otherwise the switch's own mac
                // fills macAddress.
                if (UiUtils.isEmpty(s.getMac())) {
                    Light l = Lights.getByMeshAddress(s.getMeshAddress());
                    if (l != null && l.getMacAddress() != null) {
                        s.setMac(l.getMac());
                        s.setMacAddress(l.getMacAddress());
                    }
                } else {
                    s.setMacAddress(s.getMac());
                }
                if (s.isLightCount(s.getType())) {
                    switchesLightCount++;
                }
                Switches.getSwitches().add(s);
            }
            TelinkLightApplication.getInstance().setRetryCount(switchesLightCount);

            Timers.getTimers().clear();
            List<Timer> timers = ld.getTimers();
            for (Timer t : timers) {
                Timers.getTimers().add(t);
            }
            // The remaining scalar settings go to LightPrefs. An empty pin name falls back to a
            // string resource before the pins are saved to file.
            LightPrefs.setMaxLgtAdd(ld.getMaxLgtAdd());
            Pins.getInstance().getCurrentPin().setName(UiUtils.isEmpty(ld.getPinName()) ? UiUtils.getString2(TelinkLightApplication.getInstance(), R.string.new_qrCode_name) : ld.getPinName());
            PinQrCode.savePinsToFile();
            Mac2Addresses.resetMac2Address(ld);
            LightPrefs.setAllSameTime(ld.isAllSameTime());
            LightPrefs.setSameFadeTime(ld.getSameFadeTime());
            LightPrefs.setSameDurationTime(ld.getSameDurationTime());
            LightPrefs.setMaxRotateSceneCount(ld.getMaxRotateSceneCount());
            LightPrefs.setLocalDataVersion(ld.getDataVersion());
        }
    }

    /**
     * Builds the all-lamps set from each light that is neither an outside device nor a switch and
     * whose numeric type is below 10 or within 64..255. It then refreshes the first group at
     * address 65535, or creates one at index 0. Example: types "5" and "64" qualify, while "30"
     * and "300" do not. With no qualifying light nothing changes.
     */
    private static void updateAllLampGroup(int GroupRatedPower,int CalibrateBrightness, int CalibrateTemperature, boolean autoEnable,
                                           boolean infraredEnable, int sensitivity,
                                           int lightOnHoldingTime, int lightOffRemindTime, int remindLumRate) {
        List<GroupLight> all = new ArrayList<>();
        for (int i = 0; i < Lights.getLights().size(); i++) {
            Light l = Lights.getLights().get(i);
            String type = l.getType();
            // Integer.parseInt runs only after the two checks pass, so any light reaching it must
            // have a numeric type or NumberFormatException escapes.
            if (!l.isOutSideDevice(type) && !l.isSwitch(type) && (Integer.parseInt(type) < 10 ||
                    (Integer.parseInt(type) >= 64 && Integer.parseInt(type) <= 255))) {
                all.add(new GroupLight(Lights.getLights().get(i).getLgtID()));
            }
        }
        if (all.size() > 0) {
            // Only the first group with address 65535 is updated, and the return skips creating a
            // second one.
            for (int i = 0; i < Groups.getGroups().size(); i++) {
                if (Groups.getGroups().get(i).getGroupAddress() == 65535) {
                    Groups.getGroups().get(i).setGrpName(UiUtils.getAppString(R.string.all_lamp_btn));
                    Groups.getGroups().get(i).setDeviceSet(all);
                    Groups.getGroups().get(i).getLights().clear();
                    for (GroupLight gl : all) {
                        Light lightDevice = Lights.getByMeshAddress(Integer.parseInt(gl.getDeviceID()));
                        if (lightDevice != null) {
                            Groups.getGroups().get(i).getLights().add(lightDevice);
                            List<Integer> addrs = lightDevice.getGroupAddrs();
                            if (addrs != null) {
                                if (!addrs.contains(Groups.getGroups().get(i).getGroupAddress())) {
                                    addrs.add(Groups.getGroups().get(i).getGroupAddress());
                                }
                            }
                        }
                    }

                    Groups.getGroups().get(i).setCalibrateBrightness(CalibrateBrightness);
                    Groups.getGroups().get(i).setCalibrateTemperature(CalibrateTemperature);
                    Groups.getGroups().get(i).setAutoEnable(autoEnable);
                    Groups.getGroups().get(i).setInfraredEnable(infraredEnable);
                    Groups.getGroups().get(i).setSensitivity(sensitivity);
                    Groups.getGroups().get(i).setLightOnHoldingTime(lightOnHoldingTime);
                    Groups.getGroups().get(i).setLightOffRemindTime(lightOffRemindTime);
                    Groups.getGroups().get(i).setRemindLumRate(remindLumRate);
                    Groups.getGroups().get(i).setGroupRatedPower(GroupRatedPower);
                    return;
                }
            }
            // The new group uses grpID "32767", which maps to 65535 under the grpID + 32768 rule
            // in parseLampData. It is inserted first in the list.
            Group allGroup = new Group();
            allGroup.setGrpName(UiUtils.getAppString(R.string.all_lamp_btn));
            allGroup.setGrpID(String.valueOf(32767));
            allGroup.setGroupAddress(65535);
            allGroup.setLinkage(false);
            allGroup.setDeviceSet(all);
            allGroup.getLights().clear();

            allGroup.setCalibrateBrightness(CalibrateBrightness);
            allGroup.setCalibrateTemperature(CalibrateTemperature);
            allGroup.setAutoEnable(autoEnable);
            allGroup.setInfraredEnable(infraredEnable);
            allGroup.setSensitivity(sensitivity);
            allGroup.setLightOnHoldingTime(lightOnHoldingTime);
            allGroup.setLightOffRemindTime(lightOffRemindTime);
            allGroup.setRemindLumRate(remindLumRate);
            allGroup.setGroupRatedPower(GroupRatedPower);

            for (GroupLight gl : all) {
                Light lightDevice = Lights.getByMeshAddress(Integer.parseInt(gl.getDeviceID()));
                if (lightDevice != null) {
                    allGroup.getLights().add(lightDevice);
                    List<Integer> addrs = lightDevice.getGroupAddrs();
                    if (addrs != null) {
                        if (!addrs.contains(allGroup.getGroupAddress())) {
                            addrs.add(allGroup.getGroupAddress());
                        }
                    }
                }
            }
            Groups.getGroups().add(0, allGroup);
        }
    }

    /**
     * Builds a new list instead of changing the input. Types other than the three listed,
     * including null, keep the original Device object.
     */
    private static List<Device> convertDevices(List<Device> devices) {
        List<Device> devices_new = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            if ("165".equals(device.getType())) {
                BLE_WIFI bleWifi = new BLE_WIFI();
                bleWifi.setDeviceID(device.getDeviceID());
                bleWifi.setDeviceName(device.getDeviceName());
                bleWifi.setMac(device.getMac());
                bleWifi.setType(device.getType());
                bleWifi.setWIFISsid(device.getWIFISsid());
                bleWifi.setWIFIPassword(device.getWIFIPassword());
                bleWifi.setACCESS_TOKEN(device.getACCESS_TOKEN());
                bleWifi.setDEVICE_ID(device.getDEVICE_ID());
                bleWifi.setIPV4_Address(device.getIPV4_Address());
                bleWifi.setGateway(device.getGateway());
                bleWifi.setSubnetMask(device.getSubnetMask());
                bleWifi.setDns(device.getDns());
                bleWifi.setDHCP(device.getIsDHCP());
                devices_new.add(bleWifi);
            } else if ("163".equals(device.getType())) {
                UL924 ul924 = new UL924();
                ul924.setDeviceID(device.getDeviceID());
                ul924.setDeviceName(device.getDeviceName());
                ul924.setMac(device.getMac());
                ul924.setType(device.getType());
                ul924.setOffObject(device.getOffObject());
                ul924.setOffId(device.getOffId());
                ul924.setOffBrightness(device.getOffBrightness());
                ul924.setRepeat(device.getRepeat());
                ul924.setOnObject(device.getOnObject());
                ul924.setOnId(device.getOnId());
                ul924.setOnBrightness(device.getOnBrightness());
                ul924.setOffType(device.getOffType());
                ul924.setOnType(device.getOnType());
                devices_new.add(ul924);
            } else if ("162".equals(device.getType())) {
                NLC nlc = new NLC();
                nlc.setDeviceID(device.getDeviceID());
                nlc.setDeviceName(device.getDeviceName());
                nlc.setMac(device.getMac());
                nlc.setType(device.getType());
                nlc.setEast(device.isEast());
                nlc.setNorth(device.isNorth());
                nlc.setLatitude(device.getLatitude());
                nlc.setLongitude(device.getLongitude());
                nlc.setTimeZone(device.getTimeZone());
                nlc.setTimeZoneName(device.getTimeZoneName());
                devices_new.add(nlc);
            } else {
                devices_new.add(device);
            }
        }
        return devices_new;
    }

    /**
     * Blanks type, value and state so the timer no longer refers to any target.
     */
    private static void clearTimerAction(Timer timer) {
        timer.getAction().setType("");
        timer.getAction().setValue("");
        timer.getAction().setState("");
    }

    /**
     * LONG_OR_DOUBLE makes integral JSON numbers come back as Long and others as Double, so 5
     * gives 5L and 2.5 gives 2.5, instead of Gson's default Double for every number. The result is
     * a HashMap three levels deep with Object leaves.
     */
    public static Map<String, Map<String, Map<String, Object>>> jsonToNestedMap(String json) {
        Gson gson = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create();

        Type type = new TypeToken<HashMap<String, Map<String, Map<String, Object>>>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Adds scenes "1" and "2" when missing, and "65535" only when Lights.hasAuto() is true.
     * Existing scenes with those ids are left as they are, so repeated calls add no duplicates.
     */
    public static void addDefaultScenes() {
        List<Scene> scenes = Scenes.getScenes();
        Scene scene = Scenes.findSceneById("1");
        if (scene == null) {
            Scenes.getScenes().add(new Scene("1", UiUtils.getAppString(R.string.scene_str_all_on), "2131231044", null, false));
        }
        scene = Scenes.findSceneById("2");
        if (scene == null) {
            Scenes.getScenes().add(new Scene("2", UiUtils.getAppString(R.string.scene_str_all_off), "2131231041", null, false));
        }
        if (Lights.hasAuto()) {
            scene = Scenes.findSceneById("65535");
            if (scene == null) {
                Scenes.getScenes().add(new Scene("65535", UiUtils.getAppString(R.string.scene_str_sensor_auto), "2131231040", null, false));
            }
        }
    }


    /**
     * Fills lampData from the in-memory collections and preferences and returns true. It returns
     * false without touching lampData when Lights, Groups, Switches and Scenes all report isNull.
     * It also writes back to shared state: maxLgtAdd to LightPrefs, the all-lamps group, group
     * device sets, scene statuses and indices, and blanked timer actions.
     */
    public static boolean buildLampData(LampData lampData) {
        if (Lights.isNull() && Groups.isNull() && Switches.isNull() && Scenes.isNull()) {
            return false;
        }
        List<Light> lights = new ArrayList<>();
        int maxLgtAdd = 0;

        List<Device> devices = new ArrayList<>();
        List<Light> ll = Lights.getLights();
        for (int i = 0; i < ll.size(); i++) {
            Light l = ll.get(i);

            // maxLgtAdd is the highest mesh address over all lights, including devices and unknown
            // lamps. For example, addresses 3, 12 and 7 give 12, and an empty list leaves 0.
            if (l.getMeshAddress() > maxLgtAdd) {
                maxLgtAdd = l.getMeshAddress();
            }
            // Lights passing isBleWifi, isUL924 or isUsb are written as devices, with the subclass
            // chosen by type string and a plain Device for any other type. The remaining lights go
            // to the light list unless they are flagged unknown.
            if (l.isBleWifi(l.getType()) || l.isUL924(l.getType()) || l.isUsb(l.getType())) {
                Device device;
                switch (l.getType()) {
                    case "165":
                        BLE_WIFI bleWifi = new BLE_WIFI();
                        bleWifi.setDeviceID(l.getLgtID());
                        bleWifi.setDeviceName(l.getLgtName());
                        bleWifi.setMac(l.getMac());
                        bleWifi.setType(l.getType());
                        bleWifi.setWIFISsid(l.getWIFISsid());
                        bleWifi.setWIFIPassword(l.getWIFIPassword());
                        bleWifi.setACCESS_TOKEN(l.getACCESS_TOKEN());
                        bleWifi.setDEVICE_ID(l.getDEVICE_ID());
                        bleWifi.setIPV4_Address(l.getIPV4_Address());
                        bleWifi.setGateway(l.getGateway());
                        bleWifi.setSubnetMask(l.getSubnetMask());
                        bleWifi.setDns(l.getDns());
                        bleWifi.setDHCP(l.isDHCP());
                        device = bleWifi;
                        break;
                    case "163":
                        UL924 ul924 = new UL924();
                        ul924.setDeviceID(l.getLgtID());
                        ul924.setDeviceName(l.getLgtName());
                        ul924.setMac(l.getMac());
                        ul924.setType(l.getType());
                        ul924.setOffObject(l.getOffObject());
                        ul924.setOffId(l.getOffId());
                        ul924.setOffBrightness(l.getOffBrightness());
                        ul924.setRepeat(l.getRepeat());
                        ul924.setOnObject(l.getOnObject());
                        ul924.setOnId(l.getOnId());
                        ul924.setOnBrightness(l.getOnBrightness());
                        ul924.setOffType(l.getOffType());
                        ul924.setOnType(l.getOnType());
                        device = ul924;
                        break;
                    case "162":
                        NLC nlc = new NLC();
                        nlc.setDeviceID(l.getLgtID());
                        nlc.setDeviceName(l.getLgtName());
                        nlc.setMac(l.getMac());
                        nlc.setType(l.getType());
                        nlc.setEast(l.getIsEast());
                        nlc.setNorth(l.getIsNorth());
                        nlc.setLatitude(l.getLatitude());
                        nlc.setLongitude(l.getLongitude());
                        nlc.setTimeZone(l.getTimeZone());
                        nlc.setTimeZoneName(l.getTimeZoneName());
                        device = nlc;
                        break;
                    default:
                        device = new Device();
                        device.setDeviceID(l.getLgtID());
                        device.setDeviceName(l.getLgtName());
                        device.setMac(l.getMac());
                        device.setType(l.getType());
                        break;
                }
                devices.add(device);
            } else {
                if (!l.isUnKnownLamp()) {
                    lights.add(l);
                }
            }
        }
        lampData.setDevices(devices);
        lampData.setLights(lights);

        lampData.setMaxLgtAdd(maxLgtAdd);
        LightPrefs.setMaxLgtAdd(maxLgtAdd);

        // The all-lamps settings are carried over only when that group sits at index 0. Otherwise
        // zeros and false are passed, and updateAllLampGroup applies them to any 65535 group it
        // finds.
        if (Groups.getGroups().size() > 0) {
            if (Groups.getGroups().get(0).getGroupAddress() == 65535) {
                updateAllLampGroup(Groups.getGroups().get(0).getGroupRatedPower(),Groups.getGroups().get(0).getCalibrateBrightness(), Groups.getGroups().get(0).getCalibrateTemperature(),
                        Groups.getGroups().get(0).isAutoEnable(), Groups.getGroups().get(0).isInfraredEnable(), Groups.getGroups().get(0).getSensitivity(),
                        Groups.getGroups().get(0).getLightOnHoldingTime(), Groups.getGroups().get(0).getLightOffRemindTime(),
                        Groups.getGroups().get(0).getRemindLumRate());
            } else {
                updateAllLampGroup(0,0, 0, false, false, 0, 0, 0, 0);
            }
        } else {
            updateAllLampGroup(0,0, 0, false, false, 0, 0, 0, 0);
        }

        // Each group's deviceSet is regenerated from its current lights, so the serialized
        // membership matches memory.
        for (Group group : Groups.getGroups()) {
            group.getDeviceSet().clear();
            for (Light light : group.getLights()) {
                group.getDeviceSet().add(new GroupLight(light.getLgtID()));
            }
        }
        lampData.setGroups(Groups.getGroups());

        // Defaults are ensured first, then scenes "-1", 1, 2 and 65535 are left out of the output
        // list.
        addDefaultScenes();
        List<Scene> scenes = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < Scenes.getScenes().size(); i++) {
            Scene s = Scenes.getScenes().get(i);
            if (!"-1".equals(s.getScnID()) && Integer.parseInt(s.getScnID()) != 1 && Integer.parseInt(s.getScnID()) != 2 && Integer.parseInt(s.getScnID()) != 65535) {
                // index counts the output scenes whose index is 0, and they are renumbered in
                // order only if all of them have 0. Example: three scenes all at 0 give index 3,
                // which equals the size, so they become 0, 1, 2. If any scene already has a
                // nonzero index, none are changed.
                if (s.getIndex() == 0) {
                    index = index + 1;
                }
                s.getDeviceStatuses().clear();
                for (Light l : s.getLights()) {
                    DeviceStatus deviceStatus;
                    // For UD floor temperature lights the green slot carries the power value
                    // instead of the color's green channel.
                    if (l.isUDFloorTempLight()) {
                        deviceStatus = new DeviceStatus(l.getBrightness(), Color.red(l.getColor()), l.getPowerValue(), Color.blue(l.getColor()), "" + l.getMeshAddress(), l.getTemperature());
                    } else {
                        deviceStatus = new DeviceStatus(l.getBrightness(), Color.red(l.getColor()), Color.green(l.getColor()), Color.blue(l.getColor()), "" + l.getMeshAddress(), l.getTemperature());
                    }
                    s.getDeviceStatuses().add(deviceStatus);
                }
                // Sequence members whose id no longer exists in Scenes are removed. The j-- keeps
                // the loop on the element that shifted into the removed slot.
                if (s.getIsSequence() == 1) {
                    List<Scene> sss = s.getSequenceScenes();
                    for (int j = 0; j < sss.size(); j++) {
                        Scene ss = sss.get(j);
                        boolean isMissing = true;
                        for (int k = 0; k < Scenes.getScenes().size(); k++) {
                            if (ss.getScnID().equals(Scenes.getScenes().get(k).getScnID())) {
                                isMissing = false;
                            }
                        }
                        if (isMissing) {
                            sss.remove(ss);
                            j--;
                        }
                    }
                    s.setSequenceScenes(sss);
                }
                scenes.add(s);
            }
        }
        if (index == scenes.size()) {
            for (int i = 0; i < scenes.size(); i++) {
                scenes.get(i).setIndex(i);
            }
        }
        lampData.setScenes(scenes);

        lampData.setSwitches(SwitchSanitizer.cleanAllKeySets());

        // Timer actions of type "1", "2" or "3" are checked against a light by lgtID, a group by
        // id or a scene by id, and are blanked when the target is gone. An empty type is blanked
        // too, and other types are left alone.
        for (Timer timer : Timers.getTimers()) {
            switch (timer.getAction().getType()) {
                case "1":
                    Light l = Lights.getByLgtId(timer.getAction().getValue());
                    if (l == null) {
                        clearTimerAction(timer);
                    }
                    break;
                case "2":
                    Group g = Groups.getGroupById(timer.getAction().getValue());
                    if (g == null) {
                        clearTimerAction(timer);
                    }
                    break;
                case "3":
                    Scene s = Scenes.findSceneById(timer.getAction().getValue());
                    if (s == null) {
                        clearTimerAction(timer);
                    }
                    break;
                case "":
                    clearTimerAction(timer);
                    break;
            }
        }
        lampData.setTimers(Timers.getTimers());
        lampData.setDataVersion(LightPrefs.getLocalDataVersion());
        lampData.setPin(Pins.getInstance().getCurrentPin().getData());
        lampData.setPinName(Pins.getInstance().getCurrentPin().getName());
        lampData.setAddresses(Mac2Addresses.getMac2Addresses());
        lampData.setAllSameTime(LightPrefs.getAllSameTime());
        lampData.setSameFadeTime(LightPrefs.getSameFadeTime());
        lampData.setSameDurationTime(LightPrefs.getSameDurationTime());
        lampData.setMaxRotateSceneCount(LightPrefs.getMaxRotateSceneCount());
        return true;
    }

    /**
     * Writes on an io thread and returns at once. The row for the current pin is updated with the
     * pin name, the local data version and the JSON, or a new row is inserted when none matches.
     */
    public static void saveLampData(String lamp) {
        Observable.just(lamp).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                LogHelper.logInfo("写入应用数据库的LampData数据", "length=" + s.length());
                List<LocalPinLampData> localPinLampDatas = TelinkLightApplication.getInstance().getPinLampSession().getLocalPinLampDataDao().queryBuilder().orderDesc(LocalPinLampDataDao.Properties.Pin).build().list();
                LocalPinLampData localPinLampData = null;
                for (LocalPinLampData pinData : localPinLampDatas) {
                    if (pinData.getPin().equals(Pins.getInstance().getCurrentPin().getData())) {
                        localPinLampData = pinData;
                    }
                }
                if (localPinLampData != null) {
                    localPinLampData.setPinName(Pins.getInstance().getCurrentPin().getName());
                    localPinLampData.setDataVersion(LightPrefs.getLocalDataVersion());
                    localPinLampData.setLampData(lamp);
                    TelinkLightApplication.getInstance().getPinLampSession().getLocalPinLampDataDao().update(localPinLampData);
                } else {
                    localPinLampData = new LocalPinLampData();
                    localPinLampData.setId(null);
                    localPinLampData.setPin(Pins.getInstance().getCurrentPin().getData());
                    localPinLampData.setPinName(Pins.getInstance().getCurrentPin().getName());
                    localPinLampData.setDataVersion(LightPrefs.getLocalDataVersion());
                    localPinLampData.setLampData(lamp);
                    TelinkLightApplication.getInstance().getPinLampSession().getLocalPinLampDataDao().insert(localPinLampData);
                }
            }
        });
    }

    /**
     * Rejects null or blank input with false. Otherwise it logs, schedules the database write on
     * an io thread, and returns true before that write runs.
     */
    public static boolean saveEmergencyResult(String result) {
        if (result == null || StringBytesUtils.isBlank(result)) return false;
        LogHelper.logInfo("ldk-应急灯具数据", result);
        Observable.just(result).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                EmergencyLampResultData lightResult1 = TelinkLightApplication.getInstance().getEmergencyResult();
                LogHelper.logInfo("ldk-写入应用数据库的ELData数据", s);
                EmergencyLampResultData lightResult = null;
                List<EmergencyLampResultData> lightResults = TelinkLightApplication.getInstance().getLocalDataSession().getEmergencyLampResultDataDao().queryBuilder().orderDesc(EmergencyLampResultDataDao.Properties.Pin).build().list();
                for (EmergencyLampResultData r : lightResults) {
                    if (r.getPin().equals(Pins.getInstance().getCurrentPin().getData())) {
                        lightResult = r;
                    }
                }
                if (lightResult != null) {
                    lightResult.setPin(Pins.getInstance().getCurrentPin().getData());
                    lightResult.setResult(result);
                    // The md5 comes from the application's current emergency result, with "0" when
                    // that md5 is null.
                    lightResult.setMd5(lightResult1.getMd5() != null ? lightResult1.getMd5() : "0");
                    TelinkLightApplication.getInstance().getLocalDataSession().getEmergencyLampResultDataDao().update(lightResult);
                } else {
                    lightResult = new EmergencyLampResultData();
                    lightResult.setId(null);
                    lightResult.setPin(Pins.getInstance().getCurrentPin().getData());
                    lightResult.setResult(result);
                    lightResult.setMd5(lightResult1.getMd5() != null ? lightResult1.getMd5() : "0");
                    TelinkLightApplication.getInstance().getLocalDataSession().getEmergencyLampResultDataDao().insert(lightResult);
                }
            }
        });
        return true;
    }

    /**
     * Copies identity and settings fields from the second light onto the first, clears the first
     * light's group addresses and marks it known. Its other fields, such as status, are left as
     * they were. parseLampData passes the existing object first and the parsed one second.
     */
    private static void copyLightState(Light light, Light kvs_light) {
        light.setUnKnownLamp(false);
        light.setLgtName(kvs_light.getLgtName());
        light.setRatedPower(kvs_light.getRatedPower());
        light.setLgtID(kvs_light.getLgtID());
        light.setType(kvs_light.getType());
        light.getGroupAddrs().clear();
        light.setMac(kvs_light.getMac());
        light.setMacAddress(kvs_light.getMac());

        light.setLightOnHoldingTime(kvs_light.getLightOnHoldingTime());
        light.setRemindLumRate(kvs_light.getRemindLumRate());
        light.setLightOffRemindTime(kvs_light.getLightOffRemindTime());
        light.setAutoEnable(kvs_light.isAutoEnable());
        light.setSensitivity(kvs_light.getSensitivity());
        light.setInfraredEnable(kvs_light.isInfraredEnable());

        light.setBuildNumber(kvs_light.getBuildNumber());
        light.setBuildLevel(kvs_light.getBuildLevel());
        light.setDhType(kvs_light.getDhType());
        light.setDhMinDim(kvs_light.getDhMinDim());
        light.setDhDelayTime(kvs_light.getDhDelayTime());
        light.setDhSpeed(kvs_light.getDhSpeed());
        light.setEmergencyLamp(kvs_light.getEmergencyLamp());
        light.setSituation(kvs_light.getSituation());
        light.setManualOffOverrideTime(kvs_light.getManualOffOverrideTime());
        light.setDisMotion(kvs_light.getDisMotion());
        light.setAutoBrightness(kvs_light.getAutoBrightness());
    }

}
