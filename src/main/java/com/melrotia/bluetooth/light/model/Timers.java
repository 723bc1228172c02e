/*
 * Keeps one process-wide list of Timer objects, created on the first getTimers call, and finds a
 * timer in it by its index.
 */
package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

public class Timers {

    private static volatile List<Timer> sTimers;

    /**
     * Returns null when the list was never created or no timer has this index; if several match,
     * the first in list order is returned.
     */
    public static synchronized Timer getByIndex(int index) {
        if (sTimers == null) {
            return null;
        }

        for (Timer timer : sTimers) {
            if (timer.getIndex() == index) {
                return timer;
            }
        }

        return null;
    }

    public static List<Timer> getTimers() {
        if (sTimers == null) {
            synchronized (Timers.class) {
                if (sTimers == null) {
                    sTimers = new ArrayList<>();
                }
            }
        }

        return sTimers;
    }

    private Timers() {

    }

}
