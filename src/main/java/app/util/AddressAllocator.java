/*
 * Computes numeric identifiers for a Bluetooth mesh: node addresses 1 to 250 for scanned lights or
 * a single device, group addresses from 32769 upward, scene ids and timer indexes. The
 * node-address paths read and update a caller-supplied table of Mac2Address entries, which acts as
 * the mac-to-address record. Each pick is written into that table before the next lookup, so later
 * free-address searches in the same run see the addresses already chosen. The id helpers collect
 * existing values from the Groups, Scenes or Timers stores and sort them. They then return the
 * start value, the first gap or one past the maximum, with -1 once their range or limit is
 * exceeded.
 */
package app.util;

import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mac2Address;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 给设备分配地址与扫描广播使用
 */
public class AddressAllocator {

    /**
     * 扫描分配地址
     */
    public static Map<String, Integer> allocateAddresses(
            List<Mac2Address> mac2Addresses, List<Light> meshOutLights) {
        // Projected light count: every light in the Lights store plus each scanned light whose
        // getMac matches no table entry; a scanned light with a null mac always counts as new.
        // Example: 240 stored lights and 12 unmatched scanned lights give 252.
        int allLightsCount = Lights.getLights().size();
        boolean inconsistent;
        for (int i = 0; i < meshOutLights.size(); i++) {
            Light outLight = meshOutLights.get(i);
            inconsistent = true;
            for (int j = 0; j < mac2Addresses.size(); j++) {
                if (mac2Addresses.get(j).getMac() != null && outLight.getMac() != null) {
                    if (mac2Addresses.get(j).getMac().equals(outLight.getMac())) {
                        inconsistent = false;
                        break;
                    }
                }

            }
            //配置表里面没有的灯
            if (inconsistent) {
                allLightsCount++;
            }
        }
        // This check runs before anything is pruned, sorted or changed, so a null return leaves
        // both lists untouched; the 252 from the example above returns null here.
        if (allLightsCount >= 250) {
            LogHelper.logDebugTagged("AllocAddressUtils", "--------------灯太多了-----------" + allLightsCount);
            return null;
        }
        /**mac2Addresses地址总数太多需要处理*/
        if (mac2Addresses.size() >= 250) {
            // A table of 250 or more entries loses the entries matched by neither the Lights store
            // nor this scan before any free address is searched for.
            removeStaleEntries(mac2Addresses, meshOutLights);
        }

        LogHelper.logDebugTagged("AllocAddressUtils", "--------------分配开始-----------");


        // Result: each scanned light's getMacAddress mapped to the address it should take.
        Map<String, Integer> map = new HashMap<>();
        /** 对meshOutLights排序*/
        Collections.sort(meshOutLights, new Comparator<Light>() {
            // Ascending mesh-address order; the caller's list is reordered in place, and lights
            // above 250 are visited last.
            @Override
            public int compare(Light lightA, Light lightB) {
                if (lightA.getMeshAddress() > lightB.getMeshAddress()) {
                    return 1;
                } else if (lightA.getMeshAddress() < lightB.getMeshAddress()) {
                    return -1;
                }
                return 0;
            }
        });

        /** 对mac2Addresses排序*/
        Collections.sort(mac2Addresses);

        /** 拷贝值*/
        List<Mac2Address> mac2AddressesCopy = new ArrayList<>();
        // Snapshot of the table before any reassignment, holding only non-null macs; it is read
        // only by the map log further down, to show each light's previous stored address.
        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null)
                mac2AddressesCopy.add(new Mac2Address(mac2Addresses.get(i).getMac(), mac2Addresses.get(i).getAddress()));
        }
        LogHelper.logDebugTagged("AllocAddressUtils", "------------mac2Addresses前-------------");
        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null) {
                LogHelper.logDebugTagged("AllocAddressUtils", mac2Addresses.get(i).getMac() + "\t" + mac2Addresses.get(i).getAddress());
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空1");
            }

        }
        LogHelper.logDebugTagged("AllocAddressUtils", "------------meshOutLights-------------");
        for (int i = 0; i < meshOutLights.size(); i++) {
            LogHelper.logDebugTagged("AllocAddressUtils", meshOutLights.get(i).getMacAddress() + "\t" + meshOutLights.get(i).getMeshAddress());
        }
        // Each branch records its address in the map and, when it allocates, in the table, so
        // later findFreeAddress calls skip it. Example: table {B:3}, scanned B at 3 and A at 255;
        // B keeps 3, and A, not in the table, gets 1 because neither a scanned light nor the table
        // holds 1.
        for (int i = 0; i < meshOutLights.size(); i++) {
            Light outLight = meshOutLights.get(i);
            // A mesh address above 250 is outside the node range, so the light never keeps it; it
            // can only keep a valid stored address or get a free one.
            if (outLight.getMeshAddress() > 250) {
                int index = indexOfMac(mac2Addresses, outLight.getMacAddress());
                if (index != -1) {
                    /**说明配置表已经存在本次扫描的灯*/
                    /**地址不在1~250之间，应重新分配*/
                    if (mac2Addresses.get(index).getAddress() > 250
                            || mac2Addresses.get(index).getAddress() <= 0) {
                        // The stored address is outside 1 to 250, so a free one replaces it in
                        // both the table entry and the map.
                        int freeAddress = findFreeAddress(mac2Addresses, meshOutLights);
                        mac2Addresses.get(index).setAddress(freeAddress);
                        map.put(outLight.getMacAddress(), freeAddress);
                    } else {
                        /**查看外部灯是否占用配置表中的地址*/
                        if (containsMeshAddress(meshOutLights, mac2Addresses.get(index).getAddress())) {
                            /**包含mesh地址，需要重新分配地址*/
                            int freeAddress = findFreeAddress(mac2Addresses, meshOutLights);
                            // Another scanned light currently sits on the stored address, so
                            // keeping it would give two lights the same address; the entry takes
                            // the free one instead.
                            mac2Addresses.get(index).setAddress(freeAddress);

                            map.put(outLight.getMacAddress(), freeAddress);
                        } else {
                            /**不包含mesh地址，还用原来的地址*/
                            map.put(outLight.getMacAddress(), mac2Addresses.get(index).getAddress());
                        }
                    }
                } else {
                    /**说明配置表不包含本次扫描的灯，需要新分配地址*/
                    int freeAddress = findFreeAddress(mac2Addresses, meshOutLights);
                    // New table entry keyed by getMacAddress, so indexOfMac finds it for any later
                    // light with the same mac.
                    mac2Addresses.add(new Mac2Address(outLight.getMacAddress(), freeAddress));
                    map.put(outLight.getMacAddress(), freeAddress);
                }
            } else {
                // Mesh address of 250 or less: the light keeps it only when the table already
                // records exactly that address for its mac.
                int index = indexOfMac(mac2Addresses, outLight.getMacAddress());
                if (index != -1) {
                    /**说明配置表中存在*/
                    if (mac2Addresses.get(index).getAddress() == outLight.getMeshAddress()) {
                        /**分配地址与当前地址一样*/
                        map.put(outLight.getMacAddress(), outLight.getMeshAddress());

                    } else {
                        /**分配地址与当前地址不一样*/
                        int freeAddress = findFreeAddress(mac2Addresses, meshOutLights);
                        // The free search excludes every scanned light's current mesh address,
                        // this light's own included, and every table address, this entry's old one
                        // included, so the pick is neither of the two.
                        mac2Addresses.get(index).setAddress(freeAddress);
                        map.put(outLight.getMacAddress(), freeAddress);
                    }
                } else {
                    /**不存在*/
                    int freeAddress = findFreeAddress(mac2Addresses, meshOutLights);
                    // Unknown mac: a fresh address is picked and a table entry is added.
                    mac2Addresses.add(new Mac2Address(outLight.getMacAddress(), freeAddress));
                    map.put(outLight.getMacAddress(), freeAddress);
                }
            }

        }

        LogHelper.logDebugTagged("AllocAddressUtils", "------------map对照表-------------");
        // Debug dump of mac, previous stored address (blank when the mac was not in the snapshot),
        // scanned mesh address and assigned address; light_ is found by getMacAddress, the same
        // key as the map.
        for (String key : map.keySet()) {
            String mac = key;

            Light light_ = null;
            for (int i = 0; i < meshOutLights.size(); i++) {
                if (meshOutLights.get(i).getMacAddress().equals(mac)) {
                    light_ = meshOutLights.get(i);
                }
            }

            Mac2Address mac2Address = null;
            for (int i = 0; i < mac2AddressesCopy.size(); i++) {
                if (mac2AddressesCopy.get(i).getMac() != null) {
                    if (mac2AddressesCopy.get(i).getMac().equals(mac)) {
                        mac2Address = mac2AddressesCopy.get(i);
                    }
                } else {
                    LogHelper.logDebugTagged("AllocAddressUtils", "空空2");
                }

            }

            LogHelper.logDebugTagged("AllocAddressUtils", mac + "\t"
                    + ((mac2Address != null) ? mac2Address.getAddress() : "")
                    + "\t"
                    + light_.getMeshAddress()
                    + "\t"
                    + map.get(mac));
        }
        LogHelper.logDebugTagged("AllocAddressUtils", "--------------mac2Addresses后-----------");

        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null) {
                LogHelper.logDebugTagged("AllocAddressUtils", mac2Addresses.get(i).getMac() + "\t" + mac2Addresses.get(i).getAddress());
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空3");
            }

        }

        LogHelper.logDebugTagged("AllocAddressUtils", "--------------分配结束-----------");

        // The table has been changed in place (sorted, possibly pruned, entries added or
        // re-addressed), so the caller's list is the updated record; the map covers only this
        // scan's lights.
        return map;
    }

    /**
     * Returns 32769 when there are no groups or when 32769 is not the lowest existing address.
     * Otherwise it returns the first gap after it, else one past the highest, and -1 once that
     * exceeds 0xFFFE.
     */
    public static int nextGroupAddress() {
        List<Integer> addressList = new ArrayList<>();
        for (Group group : Groups.getGroups()) {
            // grpID is parsed as a decimal number and offset by 32768; a non-numeric id throws
            // NumberFormatException.
            addressList.add(Integer.parseInt(group.getGrpID()) + 32768);
        }

        Collections.sort(addressList);

        int result = -1;
        if (addressList.size() == 0) {
            return 32769;
        }

        int origin = addressList.get(0);
        if (origin != 32769) {
            return 32769;
        }

        origin = addressList.get(addressList.size() - 1) + 1;
        // Example: ids 1, 2 and 4 give 32769, 32770 and 32772; the gap after 32770 yields 32771.
        // With no gap, origin stays at max plus one. Equal neighbours differ by 0 and are not
        // gaps.
        for (int i = 1; i < addressList.size(); i++) {
            int value = addressList.get(i);
            if ((value - addressList.get(i - 1)) > 1) {
                origin = addressList.get(i - 1) + 1;
                break;
            }
        }
        result = origin;
        // 0xFFFF and above are never returned.
        if (result > 0xFFFE) {
            return -1;
        }

        return result;
    }

    /**
     * Single-device variant of allocateAddresses: the count comes from the table alone, no stale
     * entries are pruned, and the free search avoids only table addresses and the device's current
     * mesh address.
     */
    public static Map<String, Integer> allocateForDevice(List<Mac2Address> mac2Addresses, DeviceInfo deviceInfo) {
        int allLightsCount = mac2Addresses.size();
        boolean inconsistent = true;
        for (int j = 0; j < mac2Addresses.size(); j++) {
            if (mac2Addresses.get(j).getMac() != null) {
                if (mac2Addresses.get(j).getMac().equals(deviceInfo.macAddress)) {
                    inconsistent = false;
                    break;
                }
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空4");
            }

        }
        //配置表里面没有的设备
        if (inconsistent) {
            allLightsCount++;
        }
        // A null return happens before the table is sorted, leaving it unchanged.
        if (allLightsCount >= 250) {
            LogHelper.logDebugTagged("AllocAddressUtils", "--------------灯太多了-----------" + allLightsCount);
            return null;
        }

        LogHelper.logDebugTagged("AllocAddressUtils", "--------------分配开始-----------");

        Map<String, Integer> map = new HashMap<>();

        /** 对mac2Addresses排序*/
        Collections.sort(mac2Addresses);

        /** 拷贝值*/
        List<Mac2Address> mac2AddressesCopy = new ArrayList<>();
        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null) {
                mac2AddressesCopy.add(new Mac2Address(mac2Addresses.get(i).getMac(), mac2Addresses.get(i).getAddress()));
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空5");
            }

        }

        LogHelper.logDebugTagged("AllocAddressUtils", "------------mac2Addresses前-------------");
        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null) {
                LogHelper.logDebugTagged("AllocAddressUtils", mac2Addresses.get(i).getMac() + "\t" + mac2Addresses.get(i).getAddress());
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空6");
            }

        }
        LogHelper.logDebugTagged("AllocAddressUtils", "------------deviceInfo-------------");
        LogHelper.logDebugTagged("AllocAddressUtils", deviceInfo.macAddress + "\t" + deviceInfo.meshAddress);

        int index = indexOfMac(mac2Addresses, deviceInfo.macAddress);
        if (index != -1) {
            /**说明配置表已经存在本次扫描的设备*/
            /**地址大于250，应重新分配*/
            if (mac2Addresses.get(index).getAddress() > 250) {
                // Only a stored address above 250 is replaced; the branch below returns any stored
                // address of 250 or less as it is.
                int freeAddress = findFreeAddressForDevice(mac2Addresses, deviceInfo);
                mac2Addresses.get(index).setAddress(freeAddress);
                map.put(deviceInfo.macAddress, freeAddress);
            } else {
                /**还用原来的地址*/
                map.put(deviceInfo.macAddress, mac2Addresses.get(index).getAddress());
            }
        } else {
            /**说明配置表不包含本次扫描的设备，需要新分配地址*/
            int freeAddress = findFreeAddressForDevice(mac2Addresses, deviceInfo);
            // New table entry so the device's mac resolves to this address on later calls.
            mac2Addresses.add(new Mac2Address(deviceInfo.macAddress, freeAddress));
            map.put(deviceInfo.macAddress, freeAddress);
        }

        LogHelper.logDebugTagged("AllocAddressUtils", "------------map对照表-------------");
        for (String key : map.keySet()) {
            String mac = key;

            Mac2Address mac2Address = null;
            for (int i = 0; i < mac2AddressesCopy.size(); i++) {

                if (mac2AddressesCopy.get(i).getMac() != null) {
                    if (mac2AddressesCopy.get(i).getMac().equals(mac)) {
                        mac2Address = mac2AddressesCopy.get(i);
                    }
                } else {
                    LogHelper.logDebugTagged("AllocAddressUtils", "空空7");
                }

            }

            LogHelper.logDebugTagged("AllocAddressUtils", mac + "\t"
                    + ((mac2Address != null) ? mac2Address.getAddress() : "")
                    + "\t"
                    + deviceInfo.meshAddress
                    + "\t"
                    + map.get(mac));
        }
        LogHelper.logDebugTagged("AllocAddressUtils", "--------------mac2Addresses后-----------");

        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null) {
                LogHelper.logDebugTagged("AllocAddressUtils", mac2Addresses.get(i).getMac() + "\t" + mac2Addresses.get(i).getAddress());
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空8");
            }

        }

        LogHelper.logDebugTagged("AllocAddressUtils", "--------------分配结束-----------");

        return map;
    }

    /**
     * Reads both the scanned lights and the table, so the result depends on picks already written
     * into the table earlier in the same run.
     */
    private static int findFreeAddress(List<Mac2Address> mac2Addresses, List<Light> meshOutLights) {
        /**配置表满时先删除废灯配置信息，再找外部灯和配置表都没有占用的地址*/
        if (mac2Addresses.size() >= 250) {
            removeStaleEntries(mac2Addresses, meshOutLights);
        }

        // Example: scanned lights at 1 and 2, table holding 2 and 3; 1 and 2 are skipped for the
        // lights, 3 for the table, so 4 is returned, and -1 when every value is taken.
        for (int i = 1; i <= 250; i++) {
            if (!containsMeshAddress(meshOutLights, i) && !containsAddress(mac2Addresses, i))
                return i;
        }
        return -1;
    }

    /**
     * small selects the 71 to 100 range, otherwise 3 to 70; ids 1, 2 and 65535 are left out of
     * both lists and of the count.
     */
    public static int nextSceneId(boolean small) {
        List<Integer> ids = new ArrayList<>();
        List<Integer> slids = new ArrayList<>();
        for (Scene scene : Scenes.getScenes()) {
            int id = Integer.parseInt(scene.getScnID());
            // 跳过场景1、2和65535
            if (id == 2 || id == 1 || id == 65535)
                continue;
            // In small mode ids 71 to 100 go to ids and all others to slids; otherwise every id
            // goes to slids, including any above 70.
            if (small) {
                if (id > 70 && id <= 100) {
                    ids.add(id);
                } else {
                    slids.add(id);
                }
            } else {
                slids.add(id);
            }
        }

        Collections.sort(slids);
        Collections.sort(ids);

        int size = slids.size() + ids.size();
        // More than 126 scenes across both lists returns -1 in either mode.
        if (size > 126) {
            return -1;
        }

        int result = -1;
        if (small) {
            // 小场景编号范围71~100
            if (ids.size() == 0) {
                return 71;
            }

            int origin = ids.get(0);
            if (origin != 71) {
                return 71;
            }

            origin = ids.get(ids.size() - 1);
            // Default is one past the highest small id while that stays within 100; the gap scan
            // then overrides it. Example: ids 71, 72 and 74 start with 75, and the gap after 72
            // gives 73.
            result = (origin > 70 && origin < 100) ? origin + 1 : -1;
            for (int i = 1; i < ids.size(); i++) {
                int value = ids.get(i);
                if ((value - ids.get(i - 1)) > 1) {
                    result = ids.get(i - 1) + 1;
                    break;
                }
            }
            return result > 100 ? -1 : result;
        } else {
            // 普通场景编号范围3~70
            if (slids.size() == 0) {
                return 3;
            }

            int origin = slids.get(0);
            if (origin != 3) {
                return 3;
            }

            origin = slids.get(slids.size() - 1);
            // slids can hold ids above 70 here, and a highest id of 70 or more leaves -1 unless a
            // gap is found. Example: 3, 4, 5 and 80 return 6 through the gap after 5.
            result = (origin >= 3 && origin < 70) ? origin + 1 : -1;
            for (int i = 1; i < slids.size(); i++) {
                int value = slids.get(i);
                if ((value - slids.get(i - 1)) > 1) {
                    result = slids.get(i - 1) + 1;
                    break;
                }
            }

            return result > 70 ? -1 : result;
        }
    }

    /**
     * Returns 1 when there are no timers or 1 is not the lowest index. Otherwise it returns the
     * first gap, else one past the highest, and -1 above 32767. Example: indexes 1, 2 and 3 give
     * 4; 1 and 3 give 2.
     */
    public static int nextTimerIndex() {
        List<Integer> ids = new ArrayList<>();
        for (com.melrotia.bluetooth.light.model.Timer timer : Timers.getTimers()) {
            ids.add((int) timer.getIndex());
        }

        Collections.sort(ids);

        int result = -1;
        if (ids.size() == 0) {
            return 1;
        }

        int origin = ids.get(0);
        if (origin != 1) {
            return 1;
        }
        origin = ids.get(ids.size() - 1);
        result = origin + 1;

        for (int i = 1; i < ids.size(); i++) {
            int value = ids.get(i);
            if ((value - ids.get(i - 1)) > 1) {
                result = ids.get(i - 1) + 1;
                break;
            }
        }

        return result > 32767 ? -1 : result;
    }

    /**清除废灯：既不在数据库也不在外部灯里的配置项*/
    private static void removeStaleEntries(
            List<Mac2Address> mac2Addresses,
            List<Light> meshOutLights) {

        // An entry is kept when its non-null mac equals the getMac of a light in the Lights store
        // or in this scan; an entry with a null mac is never matched.
        boolean filter;
        Mac2Address tmpEntry;
        // The removal list starts as a full copy of the table, so an entry survives only by being
        // taken back out of it.
        List<Mac2Address> addressList = new ArrayList<>(mac2Addresses);

        for (int i = 0; i < mac2Addresses.size(); i++) {
            tmpEntry = mac2Addresses.get(i);
            filter = true;

            for (Light light : Lights.getLights()) {
                if (tmpEntry.getMac() != null && light.getMac() != null) {
                    if (tmpEntry.getMac().equals(light.getMac())) {
                        filter = false;
                        break;
                    }

                }

            }
            if (filter) {
                for (int j = 0; j < meshOutLights.size(); j++) {
                    Light outLight = meshOutLights.get(j);
                    if (tmpEntry.getMac() != null && outLight.getMac() != null) {
                        if (tmpEntry.getMac().equals(outLight.getMac())) {
                            filter = false;
                            break;
                        }

                    }

                }
            }
            // An unmatched entry stays in the list (now twice); a matched one has one equal
            // element taken out by List.remove below.
            if (filter) {
                addressList.add(tmpEntry);
            }
            if (!filter) {
                addressList.remove(tmpEntry);
            }
        }
        // removeAll drops every table element equal to something still in the list; both removals
        // compare through Mac2Address.equals.
        mac2Addresses.removeAll(addressList);
    }

    /**找出重复的mesh地址*/
    public static Set<Integer> findDuplicateMeshAddresses(List<Light> entries) {
        // Collects the mesh addresses shared by two or more lights, each once; fewer than two
        // lights give an empty set. Example: meshes 5, 7, 5, 5 give {5}, though the pair loop logs
        // the match three times.
        Set<Integer> duplicateNum = new HashSet<>();
        for (int i = 0; i < entries.size() - 1; i++) {
            Light entry = entries.get(i);
            for (int j = entries.size() - 1; j > i; j--) {
                /**相同*/
                if (entries.get(j).getMeshAddress() == entry.getMeshAddress()) {
                    LogHelper.logDebugTagged("AllocAddressUtils", "getSameMeshAddress重复的地址", entries.get(j).getMeshAddress());
                    duplicateNum.add(entries.get(j).getMeshAddress());
                }
            }
        }
        return duplicateNum;
    }

    /**
     * True when any scanned light's mesh address equals address; an empty list gives false.
     */
    private static boolean containsMeshAddress(List<Light> meshOutLights, int address) {
        boolean contain = false;
        for (int i = 0; i < meshOutLights.size(); i++) {
            Light outLight = meshOutLights.get(i);
            if (outLight.getMeshAddress() == address) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**这里用的是mac地址*/
    private static int indexOfMac(
            List<Mac2Address> mac2Addresses,
            String mac) {
        // First index whose non-null mac equals mac, or -1; entries with a null mac are logged and
        // skipped.
        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getMac() != null) {
                if (mac2Addresses.get(i).getMac().equals(mac)) {
                    return i;
                }
            } else {
                LogHelper.logDebugTagged("AllocAddressUtils", "空空9");
            }

        }
        return -1;
    }

    /**
     * True when any table entry already holds address, whatever its mac, null-mac entries
     * included.
     */
    private static boolean containsAddress(List<Mac2Address> mac2Addresses, int address) {
        boolean filter = false;

        for (int i = 0; i < mac2Addresses.size(); i++) {
            if (mac2Addresses.get(i).getAddress() == address) {
                filter = true;
                break;
            }
        }
        return filter;
    }

    /**
     * Lowest address in 1 to 250 that is neither the device's current mesh address nor in the
     * table, or -1; other scanned lights are not consulted.
     */
    private static int findFreeAddressForDevice(List<Mac2Address> mac2Addresses, DeviceInfo deviceInfo) {
        for (int i = 1; i <= 250; i++) {
            if (deviceInfo.meshAddress == i || containsAddress(mac2Addresses, i)) {
                continue;
            }
            return i;
        }
        return -1;
    }

}
