package formatter;

import android.content.Context;

import com.Xone.bluetooth.light.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One factory parameter a lamp keeps, by the type code its 0xF8 [2, type, lo, hi] command carries
 * (1 maximum brightness, 3 PWM frequency, 4 minimum PWM brightness, 5 minimum auto brightness,
 * 6 fade time), with the values that can be chosen for it and whether its row is open.
 */
public class ValueFormatter {

    private final int type;
    private final List<Integer> values = new ArrayList<>();
    private boolean expanded;

    private ValueFormatter(int type, int from, int to) {
        this.type = type;
        for (int v = from; v <= to; v++) {
            values.add(v);
        }
    }

    public static ValueFormatter maxBrightnessValues() {
        return new ValueFormatter(1, 10, 100);
    }

    public static ValueFormatter pwmFrequencyValues() {
        return new ValueFormatter(3, 1, 8);
    }

    public static ValueFormatter minPwmBrightnessValues() {
        return new ValueFormatter(4, 1, 50);
    }

    public static ValueFormatter minAutoBrightnessValues() {
        return new ValueFormatter(5, 1, 50);
    }

    public static ValueFormatter fadeTimeValues() {
        return new ValueFormatter(6, 0, 30);
    }

    private static ValueFormatter forType(int type) {
        switch (type) {
            case 1:
                return maxBrightnessValues();
            case 3:
                return pwmFrequencyValues();
            case 4:
                return minPwmBrightnessValues();
            case 5:
                return minAutoBrightnessValues();
            case 6:
                return fadeTimeValues();
            default:
                return null;
        }
    }

    /** The rows of the parameters whose type code is at most maxType, in screen order. */
    public static ArrayList<ValueFormatter> createItems(int maxType) {
        ArrayList<ValueFormatter> items = new ArrayList<>();
        for (int type : new int[]{1, 4, 5, 3, 6}) {
            if (type <= maxType) {
                items.add(forType(type));
            }
        }
        return items;
    }

    /** Position of the value in the type's list; 0 when it is not there. */
    public static int findIndex(int value, int type) {
        ValueFormatter f = forType(type);
        int index = f == null ? -1 : f.values.indexOf(value);
        return Math.max(index, 0);
    }

    /** The value as shown, with its unit. */
    public static String format(Context context, int value, int type) {
        int format;
        switch (type) {
            case 3:
                format = R.string.params_format_khz;
                break;
            case 6:
                format = R.string.params_format_seconds;
                break;
            default:
                format = R.string.params_format_percent;
                break;
        }
        return String.format(context.getString(format), value);
    }

    /** The name of the parameter. */
    public static String name(Context context, int type) {
        switch (type) {
            case 1:
                return context.getString(R.string.Factory_MAXBri_Setting);
            case 3:
                return context.getString(R.string.Factory_PWM_Setting);
            case 4:
                return context.getString(R.string.Factory_MINBri_Setting);
            case 5:
                return context.getString(R.string.Factory_AutoBri_Setting);
            default:
                return context.getString(R.string.Factory_Fadetime_Setting);
        }
    }

    public int getType() {
        return type;
    }

    public List<Integer> getValues() {
        return values;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
