package support;

import android.content.Context;

/**
 * The multidex install step the application runs from attachBaseContext. On the Android versions
 * this app supports (5.0 and later) the runtime loads every dex file of the APK itself, so there
 * is nothing left to install.
 */
public final class AppContextUtils {

    private AppContextUtils() {
    }

    public static void install(Context context) {
    }
}
