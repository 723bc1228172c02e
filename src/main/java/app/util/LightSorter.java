/*
 * Sorts lists of lights in place by a numeric sort code, and sorts firmware entries by build.
 * sortLights and sortLightsAlt map their codes to private comparators over name, type and ID,
 * signal strength or version. A null or empty list, or an unknown code, leaves the list untouched.
 * Collections.sort is stable, so lights that a comparator reports as equal keep their earlier
 * relative order. Type and ID strings are turned into numbers with
 * LightCommandBuilder.parseIntOrDefault, and versions are compared by stripping their dots.
 */
package app.util;

import com.melrotia.bluetooth.light.model.FirmwareInfo;
import com.melrotia.bluetooth.light.model.Light;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LightSorter {
    /**
     * Codes: 0 and 1 sort by name ascending and descending; 2 and 3 by type then ID, ascending and
     * descending; 4 and 5 by ID ascending and descending; 6 and 7 both put the strongest signal
     * first.
     */
    public static void sortLights(List<Light> list, int sortType) {
        if (list == null || list.isEmpty()) {
            return;
        }
        switch (sortType) {
            case 0:
                Collections.sort(list, new NameAscComparator());
                return;
            case 1:
                Collections.sort(list, new NameDescComparator());
                return;
            case 2:
                Collections.sort(list, new TypeIdAscComparator());
                return;
            case 3:
                Collections.sort(list, new TypeIdDescComparator());
                return;
            case 4:
                Collections.sort(list, new IdAscComparator());
                return;
            case 5:
                Collections.sort(list, new IdDescComparator());
                return;
            case 6:
            case 7:
                Collections.sort(list, new RssiDescComparator());
                return;
            default:
                return;
        }
    }

    /**
     * Codes: 0 puts the strongest signal first and 1 the weakest first; 2 and 3 sort by version
     * ascending and descending; 4 and 5 by name ascending and descending.
     */
    public static void sortLightsAlt(List<Light> list, int sortType) {
        if (list == null || list.isEmpty()) {
            return;
        }
        switch (sortType) {
            case 0:
                Collections.sort(list, new RssiDescComparator());
                return;
            case 1:
                Collections.sort(list, new RssiAscComparator());
                return;
            case 2:
                Collections.sort(list, new VersionAscComparator());
                return;
            case 3:
                Collections.sort(list, new VersionDescComparator());
                return;
            case 4:
                Collections.sort(list, new NameAscComparator());
                return;
            case 5:
                Collections.sort(list, new NameDescComparator());
                return;
            default:
                return;
        }
    }

    private static class NameDescComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            // A light with a null name sorts after every named light.
            if (lhs.getLgtName() == null || rhs.getLgtName() == null) {
                return lhs.getLgtName() == null ? (rhs.getLgtName() == null ? 0 : 1) : -1;
            }
            // The arguments are swapped to give a descending order, so "b" sorts before "a".
            return rhs.getLgtName().compareTo(lhs.getLgtName());
        }
    }

    /**
     * Sorts by name ascending with the same null rule as the descending order, so nameless lights
     * go last either way.
     */
    private static class NameAscComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            if (lhs.getLgtName() == null || rhs.getLgtName() == null) {
                return lhs.getLgtName() == null ? (rhs.getLgtName() == null ? 0 : 1) : -1;
            }
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Z" sorts
            // before "a".
            return lhs.getLgtName().compareTo(rhs.getLgtName());
        }
    }

    private static class TypeIdAscComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            // If either light lacks a type or an ID, the pair counts as equal.
            if (lhs.getType() == null
                    || lhs.getLgtID() == null
                    || rhs.getType() == null
                    || rhs.getLgtID() == null) {
                return 0;
            }
            int type = LightCommandBuilder.parseIntOrDefault(lhs.getType()) - LightCommandBuilder.parseIntOrDefault(rhs.getType());
            int id = LightCommandBuilder.parseIntOrDefault(lhs.getLgtID()) - LightCommandBuilder.parseIntOrDefault(rhs.getLgtID());
            // Type decides first and ID breaks ties. For types 2 and 2 with IDs 5 and 9, the type
            // difference is 0 and the ID difference is -4, so the first light goes first.
            return type == 0 ? id : type;
        }
    }

    private static class TypeIdDescComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            if (lhs.getType() == null
                    || lhs.getLgtID() == null
                    || rhs.getType() == null
                    || rhs.getLgtID() == null) {
                return 0;
            }
            // The operands are reversed against the ascending form, so higher types, and then
            // higher IDs, come first.
            int type = LightCommandBuilder.parseIntOrDefault(rhs.getType()) - LightCommandBuilder.parseIntOrDefault(lhs.getType());
            int id = LightCommandBuilder.parseIntOrDefault(rhs.getLgtID()) - LightCommandBuilder.parseIntOrDefault(lhs.getLgtID());
            return type == 0 ? id : type;
        }
    }

    private static class IdAscComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            if (lhs.getType() == null
                    || lhs.getLgtID() == null) {
                return 0;
            }
            // IDs compare as numbers, not strings: "3" against "10" gives 3 - 10 = -7, so 3 sorts
            // before 10.
            return LightCommandBuilder.parseIntOrDefault(lhs.getLgtID()) - LightCommandBuilder.parseIntOrDefault(rhs.getLgtID());
        }
    }

    private static class IdDescComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            if (lhs.getType() == null
                    || lhs.getLgtID() == null) {
                return 0;
            }
            // The reversed operands give descending IDs: "10" against "3" gives 3 - 10 = -7, so 10
            // comes first.
            return LightCommandBuilder.parseIntOrDefault(rhs.getLgtID()) - LightCommandBuilder.parseIntOrDefault(lhs.getLgtID());
        }
    }

    private static class RssiDescComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            // A null entry sorts before any light, and two nulls are equal.
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs == null) {
                return -1;
            }
            if (rhs == null) {
                return 1;
            }
            // A light whose type is "-1" is reported equal to any other light.
            if (lhs.getType().equals("-1")) {
                return 0;
            }
            if (rhs.getType().equals("-1")) {
                return 0;
            }
            // An RSSI of 0 counts as the weakest reading. Against -60 it gives compare(0, -60) =
            // 1, so the zero reading goes after -60.
            if (lhs.getRssi() == 0) {
                return Integer.compare(0, rhs.getRssi());
            }
            if (rhs.getRssi() == 0) {
                return Integer.compare(lhs.getRssi(), 0);
            }
            // Otherwise the stronger reading comes first: -40 against -70 gives compare(-70, -40)
            // = -1, so -40 leads.
            return Integer.compare(rhs.getRssi(), lhs.getRssi());
        }
    }

    private static class RssiAscComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            // Here null entries go after every light, the reverse of RssiDescComparator.
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }
            if (lhs.getType().equals("-1")) {
                return 0;
            }
            if (rhs.getType().equals("-1")) {
                return 0;
            }
            // A zero reading still counts as weakest, so it comes first in this ascending order: 0
            // against -60 gives compare(-60, 0) = -1.
            if (lhs.getRssi() == 0) {
                return Integer.compare(rhs.getRssi(), 0);
            }
            if (rhs.getRssi() == 0) {
                return Integer.compare(0, lhs.getRssi());
            }
            return Integer.compare(lhs.getRssi(), rhs.getRssi());
        }
    }

    private static class VersionAscComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            // Identical version strings are equal, and an empty version goes last in both
            // ascending and descending order.
            if (lhs.getVersion().equals(rhs.getVersion())) {
                return 0;
            }
            if ("".equals(lhs.getVersion())) {
                return 1;
            }
            if ("".equals(rhs.getVersion())) {
                return -1;
            }

            // Dots are removed and the rest is parsed as one number, so "1.2.3" becomes 123 and
            // "1.10" becomes 110.
            int lVer = Integer.parseInt(lhs.getVersion().replace(".", ""));
            int rVer = Integer.parseInt(rhs.getVersion().replace(".", ""));
            // Ascending difference: "1.2" against "1.10" gives 12 - 110 = -98, so 1.2 goes first.
            return lVer - rVer;
        }
    }

    private static class VersionDescComparator implements Comparator<Light> {
        @Override
        public int compare(Light lhs, Light rhs) {
            if (lhs.getVersion().equals(rhs.getVersion())) {
                return 0;
            }
            if ("".equals(lhs.getVersion())) {
                return 1;
            }
            if ("".equals(rhs.getVersion())) {
                return -1;
            }

            int lVer = Integer.parseInt(lhs.getVersion().replace(".", ""));
            int rVer = Integer.parseInt(rhs.getVersion().replace(".", ""));
            // The reversed difference puts the higher number first. Empty versions were already
            // sent last above.
            return rVer - lVer;
        }
    }

    public static void sortFirmwares(List<FirmwareInfo> firmwares, int strategy) {
        if (firmwares == null || firmwares.isEmpty()) {
            return;
        }

        Collections.sort(firmwares, new FirmwareBuildComparator());
    }

    /**
     * This is a raw Comparator: both arguments are cast to FirmwareInfo, so a list holding any
     * other type fails with ClassCastException.
     */
    public static class FirmwareBuildComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            FirmwareInfo lhsInfo = (FirmwareInfo) lhs;
            FirmwareInfo rhsInfo = (FirmwareInfo) rhs;
            // A higher buildLevel comes first, then a higher buildNumber. Levels 3 and 2 give -1,
            // and at equal level, builds 10 and 7 also give -1.
            if (lhsInfo.buildLevel > rhsInfo.buildLevel) {
                return -1;
            } else if (lhsInfo.buildLevel < rhsInfo.buildLevel) {
                return 1;
            } else {
                // When both fields are equal this returns 0.
                return lhsInfo.buildNumber > rhsInfo.buildNumber ? -1 : (lhsInfo.buildNumber < rhsInfo.buildNumber ? 1 : 0);
            }
        }
    }
}
