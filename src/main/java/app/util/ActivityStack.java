package app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, oldest first. BaseActivity registers each in onCreate and unregisters it in
 * onDestroy.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes the activities opened after the newest one of the given class, so that one is
     * shown again. When no activity of that class is open, all are finished.
     */
    public void returnTo(Class<? extends Activity> activityClass) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() == activityClass) {
                return;
            }
            activity.finish();
        }
    }

    /**
     * Finishes every open activity, the caller included.
     */
    public void exitApp(Activity caller) {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        caller.finish();
    }
}
