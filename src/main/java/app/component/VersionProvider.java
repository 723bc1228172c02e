package app.component;

import app.lazy.LazyHolder;

public final class VersionProvider {
    public static String getSdkVersion() {
        try {
            // Returns null instead of throwing when the holder class cannot be loaded.
            return LazyHolder.instance.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
