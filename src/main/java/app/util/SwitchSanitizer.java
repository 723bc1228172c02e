/*
 * Tidies the keys of every switch. cleanAllKeySets drops keys with a blank type and blanks values
 * that point at lights, groups or scenes that no longer exist. The refresh methods rebuild
 * realKeySet as a fixed grid of 7 key slots, each with 3 value slots, filled from keySet by
 * position and index. Every method is synchronized on the class.
 */
package app.util;

import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;

import app.util2.StringBytesUtils;

import java.util.ArrayList;
import java.util.List;

public class SwitchSanitizer {

    /** 刷新所有开关的按键（仅重建 realKeySet） */
    public static synchronized List<Switche> refreshAllKeySets() {
        // Only realKeySet is replaced; keySet is read and left as it is.
        for (Switche sw : Switches.getSwitches()) {
            sw.setRealKeySet(rebuildKeySet(sw));
        }
        return Switches.getSwitches();
    }

    /** 刷新单个开关的按键（仅重建 realKeySet） */
    public static synchronized void refreshKeySet(Switche sw) {
        sw.setRealKeySet(rebuildKeySet(sw));
    }

    // 过滤无效按键
    private static synchronized List<SwitchKey> filterValidKeys(Switche sw) {
        List<SwitchKey> newKeys = new ArrayList<>();
        // Kept keys stay in their original order, and clearInvalidValues changes their values in
        // place.
        for (SwitchKey key : sw.getKeySet()) {
            if (!StringBytesUtils.isBlank(key.getType())) {
                clearInvalidValues(key);
                newKeys.add(key);
            }
        }
        return newKeys;
    }

    // 重建 7 个按键槽位，位置 7 的按键放入最后一个槽位
    private static synchronized List<SwitchKey> rebuildKeySet(Switche sw) {
        List<SwitchKey> result = new ArrayList<>();

        // 初始化空白槽位
        for (int i = 0; i < 7; i++) {
            // Each blank slot carries its own position and an empty type.
            result.add(i, new SwitchKey(i, "", buildValueList(null)));
        }

        // 写入已有按键
        for (SwitchKey key : sw.getKeySet()) {
            // Cloning lets setValues give the copy a full value grid without replacing the
            // original key's value list.
            SwitchKey k = (SwitchKey) key.clone();
            k.setValues(buildValueList(k));

            // Position 7 goes into slot 6 and overwrites whatever is there, and any other
            // out-of-range position is dropped. Example: positions 0, 3 and 7 fill slots 0, 3 and
            // 6. A later key with the same slot replaces an earlier one.
            if (key.getPosition() >= 0 && key.getPosition() < 7) {
                result.set(key.getPosition(), k);
            } else if (key.getPosition() == 7) {
                result.set(key.getPosition() - 1, k);
            }
        }

        return result;
    }

    // 构造三值槽位
    private static synchronized List<SwitchValue> buildValueList(SwitchKey key) {
        List<SwitchValue> values = new ArrayList<>();

        for (int i = 0; i < 3; i++) {
            values.add(i, new SwitchValue(i, ""));   // 默认空值
        }

        // Values with an index outside 0 to 2 are dropped. Example: indices 0 and 2 leave slot 1
        // as the blank default.
        if (key != null && key.getValues().size() > 0) {
            for (SwitchValue v : key.getValues()) {
                if (v.getIndex() >= 0 && v.getIndex() <= 2) {
                    values.set(v.getIndex(), v);
                }
            }
        }

        return values;
    }

    public static synchronized List<Switche> cleanAllKeySets() {
        for (Switche sw : Switches.getSwitches()) {
            // Switches with no keys are skipped and keep their empty key list.
            if (sw.getKeySet().size() > 0)
                sw.setKeySet(filterValidKeys(sw));
        }
        return Switches.getSwitches();
    }

    // 清除引用了已不存在的灯、组或场景的值
    private static synchronized void clearInvalidValues(SwitchKey key) {
        List<SwitchValue> values = key.getValues();
        String type = key.getType();

        // Reached only for keys whose type is not blank, since filterValidKeys checks that first.
        switch (type) {
            case "1": {
                // Value 0 is looked up as a light id; if no light is found, both it and value 1
                // are cleared. At least two values are needed.
                if (values != null && values.size() > 1) {
                    if (Lights.getByLgtId(values.get(0).getValue()) == null) {
                        values.get(0).setValue("");
                        values.get(1).setValue("");
                    }
                }
                break;
            }

            case "2": {
                if (values != null && values.size() > 1) {
                    // Value 0 is looked up as a group id and cleared together with value 1 when no
                    // group is found.
                    if (Groups.getGroupById(values.get(0).getValue()) == null) {
                        values.get(0).setValue("");
                        values.get(1).setValue("");
                    }
                }
                break;
            }

            case "3": {
                if (values != null && values.size() > 0) {
                    // An empty value is read as 0; text that is not a number makes parseInt throw.
                    // Example: "12000" skips the scene check, while "0" and "65535" go through it.
                    int v = Integer.parseInt(values.get(0).getValue().equals("") ? "0" : values.get(0).getValue());
                    // 只校验小于 10000 或等于 65535 的场景 id
                    if (v < 10000
                            || v == 65535) {
                        // 场景
                        for (int i = 0; i < values.size(); i++) {
                            // Every value, not only the first, is looked up as a scene id and
                            // blanked when no scene is found.
                            if (Scenes.findSceneById(values.get(i).getValue()) == null)
                                values.get(i).setValue("");
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }
}
