/*
 * Throws AssertionError when a condition fails, with the given message, or with none when it is
 * null.
 */
package app.check;

/**
 校验工具类
 */
public class Assert {

    public static void fail(String message) {
        // A null message uses the no-argument constructor, so the error does not carry the text
        // "null".
        if(message == null) {
            throw new AssertionError();
        }
        throw new AssertionError(message);
    }

    public static void checkTrueWithMessage(String message, boolean value) throws AssertionError {
        if (!value) {
            fail(message);
        }
    }

    public static void checkTrue(boolean value) throws AssertionError {
        checkTrueWithMessage(null, value);
    }

}
