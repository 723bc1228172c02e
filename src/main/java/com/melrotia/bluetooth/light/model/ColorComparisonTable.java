/*
 * Maps each number string from "1" to "101" to a "#RRGGBB" color string through a fixed set of 101
 * enum constants. Each constant stores its color as key and its number as value; the constructor
 * sets both once and the two getters read them. getColor walks the constants in number order and
 * returns the color of the one whose value equals the argument, falling back to K01's color for
 * anything else.
 */
package com.melrotia.bluetooth.light.model;

/**
 * Declaration order follows the numeric values, so K01 carries "1" and K101 carries "101". No two
 * constants share a value, but many share a color.
 */
public enum ColorComparisonTable {

    /**
     * K01 through K19 all use the same color, so any number from 1 to 19 gives "#eba960".
     */
    K01("#eba960", "1"),
    K02("#eba960", "2"),
    K03("#eba960", "3"),
    K04("#eba960", "4"),
    K05("#eba960", "5"),
    K06("#eba960", "6"),
    K07("#eba960", "7"),
    K08("#eba960", "8"),
    K09("#eba960", "9"),
    K10("#eba960", "10"),
    K11("#eba960", "11"),
    K12("#eba960", "12"),
    K13("#eba960", "13"),
    K14("#eba960", "14"),
    K15("#eba960", "15"),
    K16("#eba960", "16"),
    K17("#eba960", "17"),
    K18("#eba960", "18"),
    K19("#eba960", "19"),
    /**
     * From K20 the color shifts slightly with nearly every step, so neighbouring numbers give
     * different but close colors.
     */
    K20("#ebaa62", "20"),
    K21("#ebac64", "21"),
    K22("#ebad65", "22"),
    K23("#ebae66", "23"),
    K24("#ebaf67", "24"),
    K25("#ebb068", "25"),
    K26("#ebb169", "26"),
    K27("#ebb26a", "27"),
    K28("#ebb36c", "28"),
    K29("#ebb46e", "29"),
    K30("#edb969", "30"),
    K31("#efbd6f", "31"),
    K32("#f2c076", "32"),
    K33("#f5c37c", "33"),
    K34("#f7c682", "34"),
    K35("#f9c987", "35"),
    K36("#fccb8d", "36"),
    K37("#fece92", "37"),
    K38("#ffd097", "38"),
    K39("#ffd39c", "39"),
    K40("#ffd5a1", "40"),
    /**
     * K41 jumps from "#ffd5a1" to "#ffe8d0", a much larger step than the entries around it.
     */
    K41("#ffe8d0", "41"),
    K42("#ffebdc", "42"),
    K43("#ffece0", "43"),
    K44("#ffeee3", "44"),
    K45("#ffefe6", "45"),
    K46("#fff0e9", "46"),
    K47("#fff2ec", "47"),
    K48("#fff3ef", "48"),
    K49("#fff4f2", "49"),
    K50("#fff5f5", "50"),
    K51("#fff6f8", "51"),
    K52("#fff8f8", "52"),
    K53("#fff8fb", "53"),
    K54("#fff9fb", "54"),
    K55("#fff9fd", "55"),
    K56("#fef9ff", "56"),
    K57("#fefaff", "57"),
    K58("#fcf7ff", "58"),
    K59("#f9f6ff", "59"),
    K60("#faf7ff", "60"),
    K61("#f7f5ff", "61"),
    K62("#f5f4ff", "62"),
    K63("#f3f3ff", "63"),
    K64("#f1f1ff", "64"),
    K65("#eff0ff", "65"),
    K66("#eeefff", "66"),
    K67("#eceeff", "67"),
    K68("#eaedff", "68"),
    /**
     * From K69 the hex digits are upper case, while earlier keys are lower case. Any string
     * comparison of keys is case-sensitive, so "#9EF4FF" would not equal "#9ef4ff".
     */
    K69("#9EF4FF", "69"),
    K70("#91F0FD", "70"),
    K71("#8AE9FA", "71"),
    K72("#7DE1F7", "72"),
    K73("#6CC4F5", "73"),
    K74("#67BEF0", "74"),
    K75("#64BAE9", "75"),
    /**
     * K76–K80 share "#5AB3E4" and K81–K85 share "#60BAE4". K88–K101 return to "#5AB3E4", so colors
     * barely change across the upper range.
     */
    K76("#5AB3E4", "76"),
    K77("#5AB3E4", "77"),
    K78("#5AB3E4", "78"),
    K79("#5AB3E4", "79"),
    K80("#5AB3E4", "80"),
    K81("#60BAE4", "81"),
    K82("#60BAE4", "82"),
    K83("#60BAE4", "83"),
    K84("#60BAE4", "84"),
    K85("#60BAE4", "85"),
    K86("#60BAE5", "86"),
    K87("#5EB6E5", "87"),
    K88("#5AB3E4", "88"),
    K89("#5AB3E4", "89"),
    K90("#5AB3E4", "90"),
    K91("#5AB3E4", "91"),
    K92("#5AB3E4", "92"),
    K93("#5AB3E4", "93"),
    K94("#5AB3E4", "94"),
    K95("#5AB3E4", "95"),
    K96("#5AB3E4", "96"),
    K97("#5AB3E4", "97"),
    K98("#5AB3E4", "98"),
    K99("#5AB3E4", "99"),
    K100("#5AB3E4", "100"),
    /**
     * This is the last constant. A constant added after it also needs its own branch in getColor,
     * or its value will fall back to K01's color.
     */
    K101("#5AB3E4", "101");

    /**
     * Despite the name, key holds the color string that getColor returns, not the argument it
     * looks up.
     */
    private String key;
    /**
     * Decimal number string that getColor matches against. It has no leading zeros, so "05" does
     * not match K05.
     */
    private String value;

    /**
     * The fields are assigned only here and have no setters, so each constant's pair never
     * changes.
     */
    ColorComparisonTable(String key, String value){
        this.key = key;
        this.value = value;
    }

    // Unknown values fall back to K01's color.
    public static String getColor(String value){
        // Each check calls equals on the constant's non-null value. A null argument therefore
        // matches nothing and reaches the fallback instead of throwing. Example: "23" fails the
        // first 22 checks and returns "#ebae66".
        if(K01.getValue().equals(value))
            return K01.getKey();
        if(K02.getValue().equals(value))
            return K02.getKey();
        if(K03.getValue().equals(value))
            return K03.getKey();
        if(K04.getValue().equals(value))
            return K04.getKey();
        if(K05.getValue().equals(value))
            return K05.getKey();
        if(K06.getValue().equals(value))
            return K06.getKey();
        if(K07.getValue().equals(value))
            return K07.getKey();
        if(K08.getValue().equals(value))
            return K08.getKey();
        if(K09.getValue().equals(value))
            return K09.getKey();
        if(K10.getValue().equals(value))
            return K10.getKey();
        if(K11.getValue().equals(value))
            return K11.getKey();
        if(K12.getValue().equals(value))
            return K12.getKey();
        if(K13.getValue().equals(value))
            return K13.getKey();
        if(K14.getValue().equals(value))
            return K14.getKey();
        if(K15.getValue().equals(value))
            return K15.getKey();
        if(K16.getValue().equals(value))
            return K16.getKey();
        if(K17.getValue().equals(value))
            return K17.getKey();
        if(K18.getValue().equals(value))
            return K18.getKey();
        if(K19.getValue().equals(value))
            return K19.getKey();

        // Matching is exact string equality, so inputs like " 20" or "20.0" do not match K20 and
        // fall through to the default.
        if(K20.getValue().equals(value))
            return K20.getKey();
        if(K21.getValue().equals(value))
            return K21.getKey();
        if(K22.getValue().equals(value))
            return K22.getKey();
        if(K23.getValue().equals(value))
            return K23.getKey();
        if(K24.getValue().equals(value))
            return K24.getKey();
        if(K25.getValue().equals(value))
            return K25.getKey();
        if(K26.getValue().equals(value))
            return K26.getKey();
        if(K27.getValue().equals(value))
            return K27.getKey();
        if(K28.getValue().equals(value))
            return K28.getKey();
        if(K29.getValue().equals(value))
            return K29.getKey();

        if(K30.getValue().equals(value))
            return K30.getKey();
        if(K31.getValue().equals(value))
            return K31.getKey();
        if(K32.getValue().equals(value))
            return K32.getKey();
        if(K33.getValue().equals(value))
            return K33.getKey();
        if(K34.getValue().equals(value))
            return K34.getKey();
        if(K35.getValue().equals(value))
            return K35.getKey();
        if(K36.getValue().equals(value))
            return K36.getKey();
        if(K37.getValue().equals(value))
            return K37.getKey();
        if(K38.getValue().equals(value))
            return K38.getKey();
        if(K39.getValue().equals(value))
            return K39.getKey();

        if(K40.getValue().equals(value))
            return K40.getKey();
        if(K41.getValue().equals(value))
            return K41.getKey();
        if(K42.getValue().equals(value))
            return K42.getKey();
        if(K43.getValue().equals(value))
            return K43.getKey();
        if(K44.getValue().equals(value))
            return K44.getKey();
        if(K45.getValue().equals(value))
            return K45.getKey();
        if(K46.getValue().equals(value))
            return K46.getKey();
        if(K47.getValue().equals(value))
            return K47.getKey();
        if(K48.getValue().equals(value))
            return K48.getKey();
        if(K49.getValue().equals(value))
            return K49.getKey();

        if(K50.getValue().equals(value))
            return K50.getKey();
        if(K51.getValue().equals(value))
            return K51.getKey();
        if(K52.getValue().equals(value))
            return K52.getKey();
        if(K53.getValue().equals(value))
            return K53.getKey();
        if(K54.getValue().equals(value))
            return K54.getKey();
        if(K55.getValue().equals(value))
            return K55.getKey();
        if(K56.getValue().equals(value))
            return K56.getKey();
        if(K57.getValue().equals(value))
            return K57.getKey();
        if(K58.getValue().equals(value))
            return K58.getKey();
        if(K59.getValue().equals(value))
            return K59.getKey();

        if(K60.getValue().equals(value))
            return K60.getKey();
        if(K61.getValue().equals(value))
            return K61.getKey();
        if(K62.getValue().equals(value))
            return K62.getKey();
        if(K63.getValue().equals(value))
            return K63.getKey();
        if(K64.getValue().equals(value))
            return K64.getKey();
        if(K65.getValue().equals(value))
            return K65.getKey();
        if(K66.getValue().equals(value))
            return K66.getKey();
        if(K67.getValue().equals(value))
            return K67.getKey();
        if(K68.getValue().equals(value))
            return K68.getKey();
        if(K69.getValue().equals(value))
            return K69.getKey();

        if(K70.getValue().equals(value))
            return K70.getKey();
        if(K71.getValue().equals(value))
            return K71.getKey();
        if(K72.getValue().equals(value))
            return K72.getKey();
        if(K73.getValue().equals(value))
            return K73.getKey();
        if(K74.getValue().equals(value))
            return K74.getKey();
        if(K75.getValue().equals(value))
            return K75.getKey();
        if(K76.getValue().equals(value))
            return K76.getKey();
        if(K77.getValue().equals(value))
            return K77.getKey();
        if(K78.getValue().equals(value))
            return K78.getKey();
        if(K79.getValue().equals(value))
            return K79.getKey();

        if(K80.getValue().equals(value))
            return K80.getKey();
        if(K81.getValue().equals(value))
            return K81.getKey();
        if(K82.getValue().equals(value))
            return K82.getKey();
        if(K83.getValue().equals(value))
            return K83.getKey();
        if(K84.getValue().equals(value))
            return K84.getKey();
        if(K85.getValue().equals(value))
            return K85.getKey();
        if(K86.getValue().equals(value))
            return K86.getKey();
        if(K87.getValue().equals(value))
            return K87.getKey();
        if(K88.getValue().equals(value))
            return K88.getKey();
        if(K89.getValue().equals(value))
            return K89.getKey();

        if(K90.getValue().equals(value))
            return K90.getKey();
        if(K91.getValue().equals(value))
            return K91.getKey();
        if(K92.getValue().equals(value))
            return K92.getKey();
        if(K93.getValue().equals(value))
            return K93.getKey();
        if(K94.getValue().equals(value))
            return K94.getKey();
        if(K95.getValue().equals(value))
            return K95.getKey();
        if(K96.getValue().equals(value))
            return K96.getKey();
        if(K97.getValue().equals(value))
            return K97.getKey();
        if(K98.getValue().equals(value))
            return K98.getKey();
        if(K99.getValue().equals(value))
            return K99.getKey();
        // "100" matches only here and never K10, because equals compares whole strings rather than
        // prefixes.
        if(K100.getValue().equals(value))
            return K100.getKey();
        if(K101.getValue().equals(value))
            return K101.getKey();
        // Reached for null, empty, out-of-range or malformed input: "0", "102" and "abc" all
        // return "#eba960". That is the same color as "1"–"19", so a caller cannot tell a fallback
        // from a real match.
        return K01.getKey();
    }

    /**
     * Returns the color string, the same one getColor gives back for this constant's value.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the number string that getColor compares its argument against.
     */
    public String getValue() {
        return value;
    }
}
