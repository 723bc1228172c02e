/*
 * Wraps a context in the overlay theme named by the materialThemeOverlay attribute, then reapplies
 * any theme the view sets itself so that theme wins over the overlay. When no overlay is set, or
 * the context is already a ContextThemeWrapper for that same theme, the context is returned
 * unchanged.
 */
package themeoverlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS = {R.attr.materialThemeOverlay};

    private static int getThemeAttrResourceId(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);

        int theme1 = typedArray.getResourceId(0, 0);
        int theme2 = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme takes precedence over the library theme attribute; 0 means neither is set.
        return theme1 != 0 ? theme1 : theme2;
    }

    private static int getOverlayResourceId(Context context, AttributeSet attributeSet,
                                            int defStyleAttr, int defStyleRes) {

        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int resId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resId;
    }

    public static Context wrapContext(Context context,
                                      AttributeSet attributeSet,
                                      int defStyleAttr, int defStyleRes) {
        int resId = getOverlayResourceId(context, attributeSet, defStyleAttr, defStyleRes);
        // Prevents a second wrapper with the same overlay when the context is already wrapped in
        // it.
        boolean orIdSet = (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == resId);
        if (resId != 0 && !orIdSet) {
            Context wrapper = new ContextThemeWrapper(context, resId);
            // A theme set on the view itself is applied on top of the overlay
            int themeAttrId = getThemeAttrResourceId(context, attributeSet);
            if (themeAttrId != 0) {
                // With force set to true, the view theme's values replace the overlay's for any
                // attribute both define.
                wrapper.getTheme().applyStyle(themeAttrId, true);
            }
            return wrapper;
        } else {
            return context;
        }
    }
}
