/*
 * Delays time synchronisation until touches stop: touch records the time and, if no watcher is
 * running, starts one thread. That thread loops until 3 seconds have passed since the latest
 * touch, calls TimerUtils.syncTime once and resets the flags, so a later touch starts a new
 * watcher.
 */
package app.util;

public class SetTimeUtil {

    private boolean started = false;
    private boolean active = true;
    private static long lastTouchTime;
    private static volatile SetTimeUtil instance;
    private SetTimeUtil() {
    }

    public static SetTimeUtil getInstance() {
        if (instance == null) {
            synchronized (SetTimeUtil.class) {
                if (instance == null) {
                    instance = new SetTimeUtil();
                }
            }
        }
        return instance;
    }

    // 最后一次触发3秒后同步时间
    private void startWatcher() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (active) {
                    // Example: touches at 0 ms and 2000 ms lead to a sync at about 5000 ms.
                    if (lastTouchTime + 3000 <= System.currentTimeMillis()) {
                        LogHelper.logInfo("SetTimeUtil", "刷时间、查版本");
                        TimerUtils.syncTime();
                        active = false;
                        started = false;
                    }
                }
            }
        }).start();
    }


    public void touch() {
        lastTouchTime = System.currentTimeMillis();

        if (!started) {
            started = true;
            active = true;
            startWatcher();
        }
    }


}
