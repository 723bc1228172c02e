package app.util;

/**
 * Bluetooth failures the application's crash handler recognises by the exception's message.
 */
public enum BleExceptionType {
    /** The adapter is off (the message Android's BLE scanner throws). */
    BLE_NO_ON("BT Adapter is not turned ON");

    private final String message;

    BleExceptionType(String message) {
        this.message = message;
    }

    /** The type whose message the given one contains, or null. */
    public static BleExceptionType findExceptionType(String message) {
        if (message == null) {
            return null;
        }
        for (BleExceptionType type : values()) {
            if (message.contains(type.message)) {
                return type;
            }
        }
        return null;
    }
}
