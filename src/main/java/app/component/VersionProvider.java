package app.component;

import kotlin.KotlinVersion;

public final class VersionProvider {
    public static String getSdkVersion() {
        try {
            // Returns null instead of throwing when the Kotlin runtime cannot be loaded.
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
