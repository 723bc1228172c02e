/*
 * Marks device ids as offline when they stay silent through a cycle of 10-second ticks. A single
 * scheduled thread moves a five-state machine one step per tick. addId files an id into the first
 * or second set depending on the current state, and removeId drops it from every set. In the two
 * check states the matching set is merged into resultSet and each id gets a version request, 300
 * ms apart. On the STATE_OFF tick resultSet is passed to the callback. schedule4 must run before
 * ids are accepted, and cancelTimer4 stops the thread and drops all sets. The public methods and
 * the tick share this instance's lock.
 */
package app.util;

import android.annotation.SuppressLint;

import java.util.Iterator;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;

/**
 * 注意：监测最多两个周期(20s)，只要这两个周期中的其中一个周期没有ack反馈，则该id属于离线。
 */
public class OfflineCheckTimer {
    /**
     * One step per tick: STATE_1, STATE_2, CHECK_1, CHECK_2, OFF, then back to STATE_1, so a full
     * cycle takes 50 s.
     */
    enum TimerState {
        STATE_1,    //时间状态1，初始状态（重置状态）
        STATE_2,    //时间状态2
        STATE_CHECK_1,  //检测时间状态1
        STATE_CHECK_2,  //检测时间状态2
        STATE_OFF   //关闭时间状态1
    }

    private TimerState state = TimerState.STATE_1;

    /**
     * Holds ids added in STATE_1, STATE_CHECK_1 or STATE_OFF; it is checked at STATE_CHECK_1.
     */
    private TreeSet<Integer> firstSet;

    /**
     * Holds ids added in STATE_2 or STATE_CHECK_2; it is checked at STATE_CHECK_2.
     */
    private TreeSet<Integer> secondSet;

    /** 状态CHECK_1或者CHECK_2 时的发射的集合状态 */
    private TreeSet<Integer> resultSet;

    /**
     * Single thread; cancelTimer4 shuts it down and sets it to null, so schedule4 creates a new
     * one.
     */
    private ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
    /**
     * volatile so the double-checked lock in getInstance sees a fully built instance.
     */
    private static volatile OfflineCheckTimer offlineInstance;
    private CheckTask task;

    /**
     * Blocks addId and removeId while stopped and stops schedule4 from scheduling a second task.
     */
    private boolean running;

    private OfflineCheckTimer() {
    }

    public static OfflineCheckTimer getInstance() {
        if (offlineInstance == null) {
            synchronized (OfflineCheckTimer.class) {
                if (offlineInstance == null)
                    offlineInstance = new OfflineCheckTimer();
            }
        }
        return offlineInstance;
    }

    /**
     * Every call resets the state and replaces the callback. The task is only scheduled when not
     * already running, with its first tick 10 s later.
     */
    public synchronized void schedule4(OfflineCallback callback) {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
        }
        if (task == null) {
            task = new CheckTask();
        }

        if (firstSet == null) {
            firstSet = new TreeSet<>();
        }

        if (secondSet == null) {
            secondSet = new TreeSet<>();
        }

        if (resultSet == null) {
            resultSet = new TreeSet<>();
        }

        state = TimerState.STATE_1;
        this.callback = callback;
        if (!running) {
            LogHelper.logInfo("CheckOfflineTimer", "schedule()");
            executor.scheduleAtFixedRate(task,
                    10000L,
                    10000L,
                    TimeUnit.MILLISECONDS);
            running = true;
        }
    }

    public synchronized void cancelTimer4() {
        LogHelper.logInfo("CheckOfflineTimer", "cancelTimer()");
        running = false;
        state = TimerState.STATE_1;

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (task != null) {
            // Stopping comes from the executor shutdown above; clearing task makes the next
            // schedule4 create a fresh one.
            task.cancel();
            task = null;
        }

        if (firstSet != null) {
            firstSet.clear();
            firstSet = null;
        }

        if (secondSet != null) {
            secondSet.clear();
            secondSet = null;
        }

        if (resultSet != null) {
            resultSet.clear();
            resultSet = null;
        }
    }

    public synchronized void addId(int id) {
        if (!running) {
            return;
        }
        // Example: an id added during STATE_2 goes to secondSet and is checked two ticks later, at
        // STATE_CHECK_2.
        if (firstSet != null
                && (state == TimerState.STATE_1 || state == TimerState.STATE_CHECK_1 || state == TimerState.STATE_OFF)) {
            firstSet.add(id);
            LogHelper.logInfo("CheckOfflineTimer", state + " add   mSetFirst:" + firstSet);
        } else if (secondSet != null &&
                (state == TimerState.STATE_2 || state == TimerState.STATE_CHECK_2)
        ) {
            secondSet.add(id);
            LogHelper.logInfo("CheckOfflineTimer", state + " add   mSetSecond:" + secondSet);
        }
    }

    public synchronized void removeId(int id) {
        if (!running) {
            return;
        }
        // Removing from resultSet as well keeps an id that answers during the check out of the
        // offline report.
        if (resultSet != null) resultSet.remove(id);
        if (firstSet != null && secondSet != null) {
            firstSet.remove(id);
            secondSet.remove(id);
            LogHelper.logInfo("CheckOfflineTimer", state + "  remove   mSetFirst:" + firstSet + "\n  remove   mSetSecond:" + secondSet);
        }
    }

    /** 状态CHECK_1或者CHECK_2时收集各状态的集合 */
    private synchronized TreeSet<Integer> collectOfflineIds() {
        // After cancelTimer4 this is null, so an empty set is returned.
        if (resultSet == null) return new TreeSet<>();

        // resultSet is cleared only by cancelTimer4, so ids stay in it across cycles until
        // removeId drops them.
        if (firstSet != null && (state == TimerState.STATE_CHECK_1)) {
            resultSet.addAll(firstSet);
        } else if (secondSet != null && (state == TimerState.STATE_CHECK_2)) {
            resultSet.addAll(secondSet);
        }

        return resultSet;
    }

    /**
     * 按 300ms 间隔逐个遍历需要重发的离线id
     */
    @SuppressLint("CheckResult")
    private void dispatchOfflineIds() {
        // A copy is iterated so that removeId changing resultSet during the 300 ms steps does not
        // affect the iterator.
        TreeSet<Integer> offlineIds = new TreeSet<>();
        offlineIds.addAll(collectOfflineIds());
        if (offlineIds.size() > 0) {
            Iterator<Integer> iterator = offlineIds.iterator();
            // One emission per id; each emission sends a version request for the next id in
            // ascending order.
            RxTimers.periodicSequence(offlineIds.size(), 300L)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (iterator.hasNext()) {
                                int i = iterator.next();
                                // A version reply takes the id out of the offline check.
                                LightCommands.requestVersion(i);
                            }
                        }
                    });
        }
    }

    private class CheckTask extends TimerTask {

        @Override
        public void run() {
            // Same lock as the public methods; collectOfflineIds re-enters it on the same thread.
            synchronized (OfflineCheckTimer.this) {
            switch (state) {
                case STATE_1:
                    state = TimerState.STATE_2;
                    break;

                case STATE_2:
                    state = TimerState.STATE_CHECK_1;
                    break;

                case STATE_CHECK_1:
                    dispatchOfflineIds();
                    state = TimerState.STATE_CHECK_2;
                    break;

                case STATE_CHECK_2:
                    dispatchOfflineIds();
                    state = TimerState.STATE_OFF;
                    break;

                case STATE_OFF:
                    if (callback != null) {
                        // The live resultSet is passed, not a copy.
                        callback.onOfflineIds(resultSet);
                    }
                    state = TimerState.STATE_1;
                    break;
            }
            }
        }
    }

    private OfflineCallback callback;

    public interface OfflineCallback {
        void onOfflineIds(TreeSet<Integer> ids);
    }
}
