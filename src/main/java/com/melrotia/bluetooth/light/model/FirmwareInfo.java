package com.melrotia.bluetooth.light.model;

public class FirmwareInfo {
    public int srcId = -1;
    public String type = "-1";
    public int buildNumber = 10203;
    public int buildLevel = -1;
    public String company = "";
    public String version = "";

    public String contentStr;

    /**
     * For example, "abc_t2_h3_v1.0_b10500" gives company "abc", type "2", buildLevel 3, version
     * "1.0" and buildNumber 10500. srcId passes through unchanged.
     */
    public FirmwareInfo(String binName, int srcId) {
        this.contentStr = binName;
        String[] strings = binName.split("_");

        String type = "-1";
        int value = 10203;
        int buildLevel = 0;
        String company = "";
        String version = "";
        // Each "_"-separated part is keyed by its first letter; anything unkeyed is the company
        for (String str : strings) {
            // A company part starting with t, h, v or b is taken as that key instead. A later part
            // with the same key overwrites an earlier one.
            // If a number fails to parse, or the part is empty, that part is skipped and the
            // value keeps its default: buildNumber 10203, buildLevel 0.
            try {
                String key = str.substring(0, 1);
                if (key.equalsIgnoreCase("t")) {
                    type = str.substring(1);
                } else if (key.equalsIgnoreCase("h")) {
                    buildLevel = Integer.parseInt(str.substring(1));
                } else if (key.equalsIgnoreCase("v")) {
                    version = str.substring(1);
                } else if (key.equalsIgnoreCase("b")) {
                    value = Integer.parseInt(str.substring(1));
                } else {
                    company = str;
                }
            } catch (Exception e) {
            }
        }
        setFirmwareInfo(srcId, type, value, buildLevel, company, version);
    }

    public String getStringBuildNum() {
        // Pads to width six with leading spaces, so 10203 becomes " 10203". Longer numbers are not
        // cut.
        return String.format("%6d", buildNumber);
    }

    public void setFirmwareInfo(int src_id, String _type, int build_number, int buildLevel, String company, String version) {
        srcId = src_id;
        type = _type;
        buildNumber = build_number;
        this.company = company;
        this.version = version;
        this.buildLevel = buildLevel;
    }

}
