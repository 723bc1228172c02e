/*
 * Maps scene icon keys, stored as decimal strings, to Android drawable resource ids. Each of the
 * 48 constants pairs a zero-based key with the drawable numbered one higher. getSceneIcon turns a
 * stored key back into the drawable to show by walking the constants in order with string
 * equality, and any key with no match falls back to Icon47's drawable.
 */
package com.melrotia.bluetooth.light.model;

import com.Xone.bluetooth.light.R;

/**
 * description: 图标与id的对应表
 */
public enum SceneIconTable {
    /**
     * Keys run from "0" to "47" with no gaps while drawable names run from 1 to 48, so key n
     * yields icon_scene_(n+1); for example Icon10 has key "9" and drawable icon_scene_10. Keys are
     * compared as exact strings, so "09" or " 9" match nothing.
     */
    Icon1("0", R.drawable.icon_scene_1), Icon2("1", R.drawable.icon_scene_2), Icon3("2", R.drawable.icon_scene_3),
    Icon4("3", R.drawable.icon_scene_4), Icon5("4", R.drawable.icon_scene_5), Icon6("5", R.drawable.icon_scene_6),
    Icon7("6", R.drawable.icon_scene_7), Icon8("7", R.drawable.icon_scene_8), Icon9("8", R.drawable.icon_scene_9),
    Icon10("9", R.drawable.icon_scene_10), Icon11("10", R.drawable.icon_scene_11), Icon12("11", R.drawable.icon_scene_12),
    Icon13("12", R.drawable.icon_scene_13), Icon14("13", R.drawable.icon_scene_14), Icon15("14", R.drawable.icon_scene_15),
    Icon16("15", R.drawable.icon_scene_16), Icon17("16", R.drawable.icon_scene_17), Icon18("17", R.drawable.icon_scene_18),
    Icon19("18", R.drawable.icon_scene_19), Icon20("19", R.drawable.icon_scene_20), Icon21("20", R.drawable.icon_scene_21),
    Icon22("21", R.drawable.icon_scene_22), Icon23("22", R.drawable.icon_scene_23), Icon24("23", R.drawable.icon_scene_24),
    Icon25("24", R.drawable.icon_scene_25), Icon26("25", R.drawable.icon_scene_26), Icon27("26", R.drawable.icon_scene_27),
    Icon28("27", R.drawable.icon_scene_28), Icon29("28", R.drawable.icon_scene_29), Icon30("29", R.drawable.icon_scene_30),
    Icon31("30", R.drawable.icon_scene_31), Icon32("31", R.drawable.icon_scene_32), Icon33("32", R.drawable.icon_scene_33),
    Icon34("33", R.drawable.icon_scene_34), Icon35("34", R.drawable.icon_scene_35), Icon36("35", R.drawable.icon_scene_36),
    Icon37("36", R.drawable.icon_scene_37), Icon38("37", R.drawable.icon_scene_38), Icon39("38", R.drawable.icon_scene_39),
    Icon40("39", R.drawable.icon_scene_40), Icon41("40", R.drawable.icon_scene_41), Icon42("41", R.drawable.icon_scene_42),
    Icon43("42", R.drawable.icon_scene_43), Icon44("43", R.drawable.icon_scene_44), Icon45("44", R.drawable.icon_scene_45),
    Icon46("45", R.drawable.icon_scene_46), Icon47("46", R.drawable.icon_scene_47), Icon48("47", R.drawable.icon_scene_48),;

    /**
     * Runs once per constant when the enum loads; key and resource id are fixed from then on,
     * since the enum has no setters.
     */
    SceneIconTable(String key, int value){
        this.key = key;
        this.value = value;
    }

    /**
     * Key as stored with a scene; every constant has a different key, and getSceneIcon returns on
     * the first match it finds.
     */
    private String key;
    /**
     * An R.drawable resource id, not a position in this table.
     */
    private int value;

    public String getKey(){
        return key;
    }

    public int getValue(){
        return value;
    }

    /**
     * Returns the drawable id for a scene key by testing each constant's key in declaration order
     * and returning on the first equal one, so at most 48 string comparisons are made. Unknown
     * keys, the empty string and null all fall through to the default at the end.
     */
    public static int getSceneIcon(String key){
        // The constant's key is the receiver of equals, so a null argument just compares unequal
        // instead of throwing.
        if(Icon1.getKey().equals(key)){
            return Icon1.getValue();
        }else if(Icon2.getKey().equals(key)){
            return Icon2.getValue();
        }else if(Icon3.getKey().equals(key)){
            return Icon3.getValue();
        }else if(Icon4.getKey().equals(key)){
            return Icon4.getValue();
        }else if(Icon5.getKey().equals(key)){
            return Icon5.getValue();
        }else if(Icon6.getKey().equals(key)){
            return Icon6.getValue();
        }else if(Icon7.getKey().equals(key)){
            return Icon7.getValue();
        }else if(Icon8.getKey().equals(key)){
            return Icon8.getValue();
        }else if(Icon9.getKey().equals(key)){
            return Icon9.getValue();
        }else if(Icon10.getKey().equals(key)){
            return Icon10.getValue();
        }else if(Icon11.getKey().equals(key)){
            return Icon11.getValue();
        }else if(Icon12.getKey().equals(key)){
            return Icon12.getValue();
        }else if(Icon13.getKey().equals(key)){
            return Icon13.getValue();
        }else if(Icon14.getKey().equals(key)){
            return Icon14.getValue();
        }else if(Icon15.getKey().equals(key)){
            return Icon15.getValue();
        }else if(Icon16.getKey().equals(key)){
            return Icon16.getValue();
        }else if(Icon17.getKey().equals(key)){
            return Icon17.getValue();
        }else if(Icon18.getKey().equals(key)){
            return Icon18.getValue();
        }else if(Icon19.getKey().equals(key)){
            return Icon19.getValue();
        }else if(Icon20.getKey().equals(key)){
            return Icon20.getValue();
        }else if(Icon21.getKey().equals(key)){
            return Icon21.getValue();
        }else if(Icon22.getKey().equals(key)){
            return Icon22.getValue();
        }else if(Icon23.getKey().equals(key)){
            return Icon23.getValue();
        }else if(Icon24.getKey().equals(key)){
            return Icon24.getValue();
        }else if(Icon25.getKey().equals(key)){
            return Icon25.getValue();
        }else if(Icon26.getKey().equals(key)){
            return Icon26.getValue();
        }else if(Icon27.getKey().equals(key)){
            return Icon27.getValue();
        }else if(Icon28.getKey().equals(key)){
            return Icon28.getValue();
        }else if(Icon29.getKey().equals(key)){
            return Icon29.getValue();
        }else if(Icon30.getKey().equals(key)){
            return Icon30.getValue();
        }else if(Icon31.getKey().equals(key)){
            return Icon31.getValue();
        }else if(Icon32.getKey().equals(key)){
            return Icon32.getValue();
        }else if(Icon33.getKey().equals(key)){
            return Icon33.getValue();
        }else if(Icon34.getKey().equals(key)){
            return Icon34.getValue();
        }else if(Icon35.getKey().equals(key)){
            return Icon35.getValue();
        }else if(Icon36.getKey().equals(key)){
            return Icon36.getValue();
        }else if(Icon37.getKey().equals(key)){
            return Icon37.getValue();
        }else if(Icon38.getKey().equals(key)){
            return Icon38.getValue();
        }else if(Icon39.getKey().equals(key)){
            return Icon39.getValue();
        }else if(Icon40.getKey().equals(key)){
            return Icon40.getValue();
        }else if(Icon41.getKey().equals(key)){
            return Icon41.getValue();
        }else if(Icon42.getKey().equals(key)){
            return Icon42.getValue();
        }else if(Icon43.getKey().equals(key)){
            return Icon43.getValue();
        }else if(Icon44.getKey().equals(key)){
            return Icon44.getValue();
        }else if(Icon45.getKey().equals(key)){
            return Icon45.getValue();
        }else if(Icon46.getKey().equals(key)){
            return Icon46.getValue();
        }else if(Icon47.getKey().equals(key)){
            return Icon47.getValue();
        }else if(Icon48.getKey().equals(key)){
            return Icon48.getValue();
        }
        // The fallback for unmatched keys is Icon47, whose own key is "46", so a stored "46" and
        // an unrecognised key such as "99" both give icon_scene_47; callers cannot tell the two
        // apart from the result.
        return Icon47.getValue();
    }
}
