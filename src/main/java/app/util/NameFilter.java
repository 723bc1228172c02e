/*
 * Strips characters from each edit that Android passes to filter, returning either null to keep
 * the edit as typed or a copy without the dropped characters.
 */
package app.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for names: drops emoji and other symbol characters as they are typed.
 */
public class NameFilter implements InputFilter {

    public NameFilter(Context context) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; ) {
            int codePoint = Character.codePointAt(source, i);
            int type = Character.getType(codePoint);
            // Every code point above U+FFFF is dropped, along with other-symbol characters and
            // lone surrogates; stepping by charCount keeps a surrogate pair together as one code
            // point.
            if (Character.isSupplementaryCodePoint(codePoint) || type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                changed = true;
            } else {
                kept.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        // Null tells the framework to accept the source unchanged, keeping its spans; otherwise
        // the stripped plain text replaces the typed range.
        return changed ? kept.toString() : null;
    }
}
