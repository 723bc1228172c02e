/*
 * Holds one global static switch, false until some code sets it.
 */
package app.util;

public class FeatureFlags {

    public static boolean enabled;
}
