package theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Reads the drawable or colour list a theme attribute of the context's theme points at (null when
 * the theme does not set it).
 */
public class ThemeHelper {

    private final Context context;

    private ThemeHelper(Context context) {
        this.context = context;
    }

    public static ThemeHelper from(Context context) {
        return new ThemeHelper(context);
    }

    public Drawable getDrawable(int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrId});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    public ColorStateList getColorStateList(int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrId});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
