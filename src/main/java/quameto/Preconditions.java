package quameto;

import android.text.TextUtils;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;

import com.google.android.gms.common.util.zzb;

/**
 * Static convenience methods that help a method or constructor check whether it was invoked
 * correctly.
 */
public final class Preconditions {

    /**
     * Checks that the String argument is neither null nor the empty String.
     *
     * @param string
     * @return the original string to enable single-line condition-checking-and-extraction.
     * @throws IllegalArgumentException if string is null or the empty String.
     */
    @EnsuresNonNull("#1")
    public static String checkNotEmpty(String string) {
        // TextUtils.isEmpty treats null and "" alike, so one check rejects both.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Given String is empty or null");
        } else {
            return string;
        }
    }


    /**
     * Checks that the String argument is neither null nor the empty String.
     *
     * @param string       String to check.
     * @param errorMessage message for the exception if the check fails.
     * @return the original string to enable single-line condition-checking-and-extraction.
     * @throws IllegalArgumentException if string is null or the empty String.
     */
    @EnsuresNonNull("#1")
    public static String checkNotEmpty(String string, Object errorMessage) {
        if (TextUtils.isEmpty(string)) {
            // String.valueOf accepts any object as the message, and a null message becomes "null".
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return string;
        }
    }

    /**
     * Checks that the method was not called on the main application thread.
     *
     * @throws IllegalStateException if called on the main (UI) application thread.
     */

    public static void checkNotOnMainThread() {
        // Uses a fixed default message. The overload below lets callers give their own.
        checkNotOnMainThread("Must not be called on the main application thread");
    }

    /**
     * Checks that the method was not called on the main application thread.
     *
     * @param errorMessage message for the exception if the check fails.
     * @throws IllegalStateException if called on the main (UI) application thread.
     */

    public static void checkNotOnMainThread(String errorMessage) {
        // Only the main thread fails. Any background thread passes, whether or not it has a
        // looper.
        if (zzb.zza()) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Checks an expression about an argument.
     *
     * @param expression
     * @throws IllegalArgumentException if expression is false.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            // Thrown without a message. Use the overload below when the caller needs context in
            // the error.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks an expression about an argument.
     *
     * @param expression
     * @param errorMessage message for the exception if the check fails.
     * @throws IllegalArgumentException if expression is false.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            // errorMessage is converted only when the check fails, so callers can pass any object
            // without building a string first.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Checks that an argument is not null.
     *
     * @param reference T to check for nullity.
     * @return reference T for nullity.
     * @throws NullPointerException if reference is null.
     */
    @EnsuresNonNull("#1")
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // Returns the same reference, so a caller can check and assign in one expression.
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /**
     * Checks that an argument is not null.
     *
     * @param reference    T to check for nullity.
     * @param errorMessage message for the exception if the check fails.
     * @return reference T for nullity.
     * @throws NullPointerException if reference is null.
     */
    @EnsuresNonNull("#1")
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * For invalid object state rather than bad arguments, so it throws IllegalStateException.
     * There is no overload without a message.
     */
    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
