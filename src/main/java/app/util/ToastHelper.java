/*
 * Keeps a single Toast and reuses it. The first setter call creates it with that context, and
 * later calls only change its text and duration. Setters return this for chaining. show() needs a
 * setter called first, because the toast is null until then.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private Toast toast;

    public ToastHelper setLongToast(Context context, CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        return this;
    }

    public ToastHelper setShortToast(Context context, CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        return this;
    }

    public ToastHelper show() {
        toast.show();
        return this;
    }
}
