/*
 * Wraps android.util.Log under the fixed tag "BleLog". Each method logs and returns Log's result
 * only when debugEnabled is set; otherwise it logs nothing and returns 0. Nothing in this class
 * sets the flag to true.
 */
package app.util2;

import android.util.Log;

public class BleLog
{
    private static boolean debugEnabled = false;

    public static int debug(final String logStr)
    {
        if (debugEnabled) {
            return Log.d("BleLog", logStr);
        }
        return 0;
    }

    public static int debugFlow(final String tag, final String logStr)
    {
        if (debugEnabled) {
            // The Log tag is fixed, so the caller's tag goes into the message as "tag-->message".
            return Log.d("BleLog", tag + "-->" + logStr);
        }
        return 0;
    }

    public static int debugThrowable(final String logStr, final Throwable tr)
    {
        if (debugEnabled) {
            return Log.d("BleLog", logStr, tr);
        }
        return 0;
    }

    public static int warn(final String logStr)
    {
        if (debugEnabled) {
            return Log.w("BleLog", logStr);
        }
        return 0;
    }

    public static int errorFlow(final String tag, final String logStr)
    {
        if (debugEnabled) {
            return Log.e("BleLog", tag + "-->" + logStr);
        }
        return 0;
    }
}
