package app.util;

import com.melrotia.bluetooth.light.base.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * Hides the loading dialog that a request put up (RetrofitObserver shows it on the screen that
 * started the request) once its answer is in.
 */
public class LoadingDialog {

    private static WeakReference<BaseActivity> shownOn = new WeakReference<>(null);

    public static void shownOn(BaseActivity activity) {
        shownOn = new WeakReference<>(activity);
    }

    public static void dismiss() {
        BaseActivity activity = shownOn.get();
        if (activity != null) {
            activity.dismissLoadingDialog();
        }
    }
}
