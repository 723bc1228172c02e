/*
 * Returns the given text unchanged, whatever length limit is passed.
 */
package app.util;

public class TextFormatter {

    public static String formatText(String text, int maxLength) {
        return text;
    }
}
