/*
 * Keeps a process-wide last-in-first-out list of activities: pushActivity appends, currentActivity
 * reads the last entry and popActivity removes and returns it, with both reads returning null when
 * the list is empty.
 */
package app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack2 {
    private static List<Activity> activities = new ArrayList<>();


    /**
     * 当前的activity
     */
    public static Activity currentActivity() {
        Activity activity = null;
        if (activities != null && activities.size() != 0)
            activity = activities.get(activities.size() - 1);
        return activity;
    }

    public static void pushActivity(Activity activity) {
        // Duplicates and null are appended as given, with no check.
        activities.add(activity);
    }

    public static Activity popActivity() {
        Activity activity = null;
        if (activities != null && activities.size() != 0) {
            activity = activities.get(activities.size() - 1);
            activities.remove(activities.size() - 1);
        }
        return activity;
    }

}
