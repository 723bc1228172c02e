/*
 * Stateless static helpers: colours and drawables come from resources or theme attributes, tinting
 * wraps a mutated drawable with a colour list, and the view helpers resize text, recolour picker
 * dividers and show toasts. The theme-colour lookup feeds the tinted-drawable and tinted-image
 * helpers. Nothing is cached between calls.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.melrotia.bluetooth.light.TelinkLightApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource, colour, drawable and small view helpers shared by the screens. The one-argument forms
 * read from the application; the others from the given context (its theme for attributes).
 */
public class UiUtils {

    public static String getAppString(int resId) {
        return TelinkLightApplication.getInstance().getString(resId);
    }

    public static String getString2(Context context, int resId) {
        return context.getString(resId);
    }

    public static int getAppColor(int resId) {
        return ContextCompat.getColor(TelinkLightApplication.getInstance(), resId);
    }

    public static int getColor2(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** The colour a theme attribute resolves to in the context's theme (0 when unset). */
    public static int getTintedColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute or resource is
        // followed to its final value; an attribute missing from the theme yields 0.
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour given as a resource reference, such as a colour state list, is read through its
        // resource id, which yields its default colour; other values fall back to the raw data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /** The drawable with its intrinsic size multiplied by scale; states still reach it. */
    public static Drawable getScaledDrawable(Context context, int resId, double scale) {
        Drawable drawable = getDrawable(context, resId);
        // Wrapping in a one-layer LayerDrawable lets the layer have its own size while state
        // changes still pass down to the inner drawable.
        LayerDrawable layer = new LayerDrawable(new Drawable[]{drawable});
        layer.setLayerSize(0, (int) (drawable.getIntrinsicWidth() * scale), (int) (drawable.getIntrinsicHeight() * scale));
        return layer;
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, ColorStateList colors) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    /** The drawable tinted with the colour of a theme attribute. */
    public static Drawable getTintedDrawable(Context context, int resId, int attrId) {
        return tintDrawable(context, getDrawable(context, resId), ColorStateList.valueOf(getTintedColor(context, attrId)));
    }

    public static void setTintedImage(Context context, ImageView imageView, int resId, int attrId) {
        imageView.setImageDrawable(getTintedDrawable(context, resId, attrId));
    }

    /** Highlight colour for checked, selected or pressed; the normal colour otherwise. */
    public static ColorStateList createColorStateList(int normal, int highlight) {
        int[][] states = {{android.R.attr.state_checked}, {android.R.attr.state_selected},
                {android.R.attr.state_pressed}, {}};
        // ColorStateList takes the first entry whose states match, so the empty state set must
        // stay last as the fallback; moving it earlier would make every state normal.
        return new ColorStateList(states, new int[]{highlight, highlight, highlight, normal});
    }

    /** Tints the button's compound drawables (the tab icons) with the colour list. */
    public static void setButtonIconTint(Context context, CompoundButton button, ColorStateList colors) {
        Drawable[] drawables = button.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                drawables[i] = tintDrawable(context, drawables[i], colors);
            }
        }
        // getCompoundDrawables returns left, top, right, bottom, the order this setter expects;
        // untinted null slots stay empty.
        button.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /** Scales the colour's red, green and blue by fraction (0..1); alpha stays. */
    public static int adjustColorBrightness(int color, float fraction) {
        // Example: fraction 0.5 on (200, 100, 50) gives (100, 50, 25); each channel is truncated,
        // not rounded.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * fraction),
                (int) (Color.green(color) * fraction), (int) (Color.blue(color) * fraction));
    }

    /** The grey whose level is percent of white. */
    public static int getGrayColorByPercent(int percent) {
        // Integer math truncates: 50 percent gives 50*255/100 = 127. Values below 0 or above 100
        // are clamped to black or white.
        int level = Math.max(0, Math.min(255, percent * 255 / 100));
        return Color.rgb(level, level, level);
    }

    public static float[] rgbToHsv(int red, int green, int blue) {
        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        return hsv;
    }

    /** Signal level 0..4 for a level-list icon. */
    public static int rssiToLevel(int rssi) {
        // Thresholds are checked from strongest down, so -65 dBm falls through to 3 and anything
        // below -90 gives 0.
        if (rssi >= -60) return 4;
        if (rssi >= -70) return 3;
        if (rssi >= -80) return 2;
        if (rssi >= -90) return 1;
        return 0;
    }

    /** The prefix entries, then min..max as text, each followed by the suffix. */
    public static String[] buildValueArray(String[] prefix, int min, int max, String suffix) {
        return buildScaledValueArray(prefix, min, max, 1, suffix);
    }

    /** As buildValueArray, with each value divided by scale (one decimal when scale is not 1). */
    public static String[] buildScaledValueArray(String[] prefix, int min, int max, int scale, String suffix) {
        List<String> values = new ArrayList<>();
        if (prefix != null) {
            for (String s : prefix) values.add(s);
        }
        for (int i = min; i <= max; i++) {
            // Example: scale 10 and i 25 give "2.5". Locale.US keeps a dot as the decimal mark
            // whatever the device language.
            String text = scale == 1 ? String.valueOf(i) : String.format(java.util.Locale.US, "%.1f", i / (float) scale);
            values.add(suffix == null ? text : text + suffix);
        }
        return values.toArray(new String[0]);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 is 27.5, giving 28
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Shrinks the view's text size until text fits in maxWidthDp. */
    public static void fitTextSize(TextView view, String text, int maxWidthDp) {
        float maxWidth = dpToPx(view.getContext(), maxWidthDp);
        float size = view.getTextSize();
        // The view's paint is copied so measuring at trial sizes does not change how the view
        // draws in the meantime.
        android.text.TextPaint paint = new android.text.TextPaint(view.getPaint());
        paint.setTextSize(size);
        // The size drops one pixel at a time and stops at 1 even if the text still does not fit;
        // text that already fits keeps its size.
        while (size > 1 && paint.measureText(text) > maxWidth) {
            size -= 1;
            paint.setTextSize(size);
        }
        // getTextSize returns pixels, so the size is set back in pixel units to avoid being scaled
        // again.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static void setNumberPickerDividerColor(DatePicker picker, int color) {
        setPickerDividerColor(picker, color);
    }

    public static void setTimePickerDividerColor(TimePicker picker, int color) {
        setPickerDividerColor(picker, color);
    }

    private static void setPickerDividerColor(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof NumberPicker) {
                try {
                    // The divider is a private NumberPicker field reached by reflection; when it
                    // cannot be reached, the warning is logged and the picker keeps its default
                    // divider.
                    Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
                    field.setAccessible(true);
                    field.set(child, new ColorDrawable(color));
                    child.invalidate();
                } catch (Exception e) {
                    LogHelper.logWarn("setPickerDividerColor", e.toString());
                }
            } else if (child instanceof ViewGroup) {
                // Date and time pickers nest their NumberPickers inside inner layouts, so every
                // child group is searched recursively.
                setPickerDividerColor((ViewGroup) child, color);
            }
        }
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static void showToastMessage(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastById(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
