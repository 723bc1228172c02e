package app.util;

import com.melrotia.bluetooth.light.TelinkLightApplication;

/**
 * What the sync server is told about this app: which app it is (its package) and its version.
 */
public class AppInfo {

    public static String getFlag() {
        return TelinkLightApplication.getInstance().getPackageName();
    }

    public static String getAppVersion() {
        return ApkInstaller.getVersionName(TelinkLightApplication.getInstance());
    }
}
