/*
 * Persists app settings as typed SharedPreferences entries, each getter and setter naming a fixed
 * preferences file and key. Every setter goes through writePref, which picks putBoolean, putInt,
 * putFloat, putLong or putString from the runtime type of the value. Every getter goes through
 * readPref, where the type of the default picks the typed getter, and then casts the returned
 * Object back. A setter and getter for one key must therefore use the same boxed type. Files are
 * opened in private mode from the application instance, so that instance must exist before any
 * call.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.melrotia.bluetooth.light.TelinkLightApplication;

public class LightPrefs {

    public static String getMeshInfo() {
        // Yields "" until something is stored; applyPin in PinQrCode writes the Gson JSON of the
        // Mesh singleton here.
        return (String) readPref("mesh_info_sp", "mesh_info_key", "");
    }

    public static void setMeshInfo(String mesh) {
        writePref("mesh_info_sp", "mesh_info_key", mesh);
    }

    public static boolean getSensorOccupancyType() {
        // Defaults to true when the key has never been written.
        return (boolean) readPref("smartloop.sensor_occupance_type", "sensor_occupance_type", true);
    }

    public static void setSensorOccupancyType(boolean b) {
        writePref("smartloop.sensor_occupance_type", "sensor_occupance_type", b);
    }

    public static void setLampSortRule(int rule) {
        writePref("light_data_sp", "light_data_key_lamp_sort_rule", rule);
    }

    public static int getLampSortRule() {
        // Defaults to 0 when unset; the OTA sort rule below uses a separate key in the same file.
        return (int) readPref("light_data_sp", "light_data_key_lamp_sort_rule", 0);
    }

    public static void setOtaLampSortRule(int rule) {
        writePref("light_data_sp", "light_data_key_ota_lamp_sort_rule", rule);
    }

    public static int getOtaLampSortRule() {
        return (int) readPref("light_data_sp", "light_data_key_ota_lamp_sort_rule", 0);
    }

    public static void setMaxRotateSceneCount(int count) {
        writePref("light_data_sp", "light_data_key_max_rotate_scene_count", count);
    }

    public static int getMaxRotateSceneCount() {
        // Defaults to 9 when unset; applyPin also writes 9 explicitly when it creates data for a
        // pin with no stored lamp data.
        return (int) readPref("light_data_sp", "light_data_key_max_rotate_scene_count", 9);
    }

    public static void setMaxLgtAdd(int maxLgtAdd) {
        writePref("light_data_sp", "light_data_key_max_lgt_add", maxLgtAdd);
    }

    public static void setSameDurationTime(long time) {
        // Callers passing an int such as 0 are widened to long by the parameter type, so writePref
        // still stores it with putLong.
        writePref("light_data_sp", "light_data_key_same_duration_time", time);
    }

    public static long getSameDurationTime() {
        // The default must be the long literal 0L: a plain 0 would box to Integer, route readPref
        // to getInt, and SharedPreferences throws ClassCastException for a key stored with
        // putLong.
        return (long) readPref("light_data_sp", "light_data_key_same_duration_time", 0L);
    }

    public static void setSameFadeTime(long time) {
        writePref("light_data_sp", "light_data_key_same_fade_time", time);
    }

    public static long getSameFadeTime() {
        return (long) readPref("light_data_sp", "light_data_key_same_fade_time", 0L);
    }

    public static void setAllSameTime(boolean isAll) {
        writePref("light_data_sp", "light_data_key_is_all_same_time", isAll);
    }

    public static boolean getAllSameTime() {
        // Defaults to false; applyPin resets it to false for a pin with no stored lamp data.
        return (boolean) readPref("light_data_sp", "light_data_key_is_all_same_time", false);
    }

    public static void setPermissionResult(boolean success) {
        writePref("app_version_sp", "permissionResult", success);
    }

    public static boolean getPermissionResult() {
        // Stays false until a result has been written under this key.
        return (boolean) readPref("app_version_sp", "permissionResult", false);
    }

    /**
     * 设置信息
     */
    private static void writePref(String spStr, String keyStr, Object value) {
        // Non-Boolean, non-Integer, non-Float, non-Long values fall to the String branch, so a
        // value must be one of those boxed types or a String; a Double, for example, would fail
        // the String cast.
        SharedPreferences sp = TelinkLightApplication.getInstance().getSharedPreferences(spStr, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(keyStr, (boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(keyStr, (int) value);
        } else if (value instanceof Float) {
            editor.putFloat(keyStr, (float) value);
        } else if (value instanceof Long) {
            editor.putLong(keyStr, (long) value);
        } else {
            editor.putString(keyStr, (String) value);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a readPref right after sees the new value without blocking the caller.
        editor.apply();
    }

    /**
     * 读取信息
     */
    private static Object readPref(String spStr, String keyStr, Object deValue) {
        // The default's type is the only type information, e.g. getAllSameTime passes false, so
        // getBoolean runs and the caller's (boolean) cast unboxes the result.
        SharedPreferences sp = TelinkLightApplication.getInstance().getSharedPreferences(spStr, Activity.MODE_PRIVATE);
        if (sp == null) {
            // With no preferences object the default comes back unchanged, so callers still get a
            // value of the expected type.
            return deValue;
        } else if (deValue instanceof Boolean) {
            return sp.getBoolean(keyStr, (boolean) deValue);
        } else if (deValue instanceof Float) {
            return sp.getFloat(keyStr, (float) deValue);
        } else if (deValue instanceof Integer) {
            return sp.getInt(keyStr, (int) deValue);
        } else if (deValue instanceof Long) {
            return sp.getLong(keyStr, (long) deValue);
        } else if (deValue instanceof String) {
            return sp.getString(keyStr, (String) deValue);
        } else {
            // A default of any other type, or null, is returned without reading the file.
            return deValue;
        }
    }

    public static void setTcUserName(final String userName) {
        // All login values share one file; the user name, password, token, domain and data are
        // strings read back with "" as default, and the version is an int.
        writePref("tc_login_sp", "tc_user_name_key", userName);
    }

    public static void setTcPsw(final String psw) {
        writePref("tc_login_sp", "tc_psw_key", psw);
    }

    public static void setTcToken(final String token) {
        writePref("tc_login_sp", "tc_token_key", token);
    }

    public static void setTcDomain(final String domain) {
        writePref("tc_login_sp", "tc_domain_key", domain);
    }

    public static void setTcData(final String data) {
        writePref("tc_login_sp", "tc_data_key", data);
    }

    public static void setTcVersion(final int version) {
        writePref("tc_login_sp", "tc_version_key", version);
    }

    public static String getTcUserName() {
        return (String) readPref("tc_login_sp", "tc_user_name_key", "");
    }

    public static String getTcPsw() {
        return (String) readPref("tc_login_sp", "tc_psw_key", "");
    }

    public static int getTcVersion() {
        // Returns 0 when no version has been stored.
        return (int) readPref("tc_login_sp", "tc_version_key", 0);
    }

    public static String getTcDomain() {
        return (String) readPref("tc_login_sp", "tc_domain_key", "");
    }

    public static String getTcData() {
        return (String) readPref("tc_login_sp", "tc_data_key", "");
    }

    //设置本地数据库版本
    public static void setLocalDataVersion(final int version) {
        writePref("local_data_version_sp", "local_data_version_key", version);
    }

    //获取本地数据库版本
    public static int getLocalDataVersion() {
        // Defaults to -1, which tells "never set" apart from the 0 that applyPin writes when it
        // starts data for a new pin.
        return (int) readPref("local_data_version_sp", "local_data_version_key", -1);
    }
}
