/*
 * Compares the device's Build.VERSION.RELEASE with a dotted version string, one numeric part at a
 * time, and returns -1, 0 or 1. supportsFeature always returns true.
 */
package app.util2;

import android.os.Build;

/**
 * 移动操作系统版本 工具类
 */
public final class OsVersionUtils
{

    /**
     * 比较当前系统版本号与指定的版本
     *
     * @param RELEASE 指定的系统版本号
     * @return <0 - 当前系统版本号小于指定版本
     * 0 - 当前系统版本号等于指定版本
     * >0 - 当前系统版本号大于指定版本
     */
    public static int compareRelease(String RELEASE)
    {
        String[] requiredParts = RELEASE.split("\\.");
        String[] systemParts = Build.VERSION.RELEASE.split("\\.");

        // Only the parts both strings have are compared. "8.1" against a system "8.0" returns -1
        // at the second part, while "10" against "10.0.1" returns 0. A non-numeric part throws
        // NumberFormatException.
        int len = requiredParts.length > systemParts.length ? systemParts.length : requiredParts.length;

        for (int i = 0; i < len; i++) {
            int requiredValue = Integer.parseInt(requiredParts[i]);
            int systemValue = Integer.parseInt(systemParts[i]);

            if (systemValue < requiredValue) {
                return -1;
            }
            else if (systemValue > requiredValue) {
                return 1;
            }
        }
        return 0;
    }



    /**
     * @return true - 支持此特征
     */
    public static boolean supportsFeature()
    {
        return true;
    }
}
