/*
 * Delivers queued requests to listeners registered under the request's key, one request per run in
 * FIFO order. enqueue adds a request and calls dispatchNext, which posts a single drain task to a
 * thread chosen by the head request's priority. The drain takes one request, notifies a snapshot
 * of that key's listeners, and schedules itself again while the queue is not empty. The
 * drainScheduled flag, guarded by the queue monitor, keeps at most one drain pending, so requests
 * are never delivered concurrently by this dispatcher.
 */
package dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Dispatcher<T> {
    /**
     * Shared by all dispatchers; Background requests are drained on its threads.
     */
    private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(new DispatchThreadFactory());
    /**
     * Bound to the constructing thread's looper; Default requests enqueued off the main thread are
     * drained there.
     */
    protected final Handler callerHandler;
    /**
     * Maps each key to its listener list; list edits are made while holding this map's monitor.
     */
    protected final Map<T, List<Listener<T>>> listeners;
    protected boolean paused;
    protected final Handler mainHandler;
    /**
     * Requests wait here in arrival order until a drain takes them.
     */
    protected final Queue<Request<T>> queue;
    private final Object lock;
    private final Runnable drainTask;
    /**
     * Set when a drain is posted and cleared by the drain itself, both under the queue monitor.
     */
    private boolean drainScheduled;

    /**
     * Creates threads named pool-N-thread-M, where N counts factories and M counts threads per
     * factory.
     */
    private static class DispatchThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private static final AtomicInteger POOL_SEQUENCE;
        private final String namePrefix;
        private final AtomicInteger threadNumber;

        static {
            POOL_SEQUENCE = new AtomicInteger(1);
        }

        DispatchThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            this.threadNumber = new AtomicInteger(1);
            this.group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // For example, the second factory created in the process produces pool-2-thread-1,
            // pool-2-thread-2 and so on.
            this.namePrefix = "pool-" + DispatchThreadFactory.POOL_SEQUENCE.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable runnable) {
            // Run the task at background priority on the Android scheduler
            Runnable wrapped = new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }
            };
            // Threads are forced non-daemon with normal Java priority; the Android background
            // priority is applied by the wrapper when the thread starts running.
            Thread thread = new Thread(this.group, (Runnable) wrapped, this.namePrefix + this.threadNumber.getAndIncrement(), 0);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }

    public Dispatcher() {
        this.listeners = new ConcurrentHashMap();
        this.queue = new ConcurrentLinkedQueue();
        this.lock = new Object();
        this.paused = false;
        this.drainTask = new Runnable() {
            public void run() {
                Dispatcher.this.drainQueue();
            }
        };
        // Both handlers are created once here, so the caller looper is the one current at
        // construction, not at enqueue.
        this.callerHandler = new Handler(Looper.myLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The flag is cleared in the same locked step as the poll, so an enqueue racing with this run
     * can schedule the next drain.
     */
    private void drainQueue() {
        Request<T> requestQ;
        synchronized (this.queue) {
            requestQ = this.queue.poll();
            this.drainScheduled = false;
        }
        // At most one run is pending at a time; a run that finds nothing just returns.
        if (requestQ == null) {
            return;
        }
        T key = requestQ.getKey();

        List<Listener<T>> aList;
        synchronized (this.listeners) {
            // Listeners get a copy, so a callback can add or remove listeners without disturbing
            // this loop.
            aList = this.listeners.containsKey(key) ? new ArrayList<Listener<T>>(this.listeners.get(key)) : null;
        }
        if (aList != null && !aList.isEmpty()) {
            for (Listener<T> listener : aList) {
                if (listener != null) {
                    listener.onRequestFinished(requestQ);
                }
            }
        }
        // Each run handles exactly one request; for example, three queued requests take three
        // posted runs.
        if (!this.queue.isEmpty()) {
            dispatchNext();
        }
    }

    /**
     * The head is only peeked; the drain task removes it later, and the flag stops any other
     * caller from scheduling in between.
     */
    private void dispatchNext() {
        Request<T> request;
        synchronized (this.queue) {
            if (this.drainScheduled || this.queue.isEmpty()) {
                return;
            }
            request = this.queue.peek();
            this.drainScheduled = request != null;
        }
        if (request != null) {
            // The head request's priority picks the thread for its delivery: Background uses the
            // shared pool, Main the main looper, Default the main looper only when called from the
            // main thread.
            switch (request.getPriority()) {
                case Background:
                    backgroundExecutor.execute(this.drainTask);
                    break;
                case Main:
                    this.mainHandler.post(this.drainTask);
                    break;
                case Default:
                    // Stay on the main thread when called from it, otherwise use the creating thread's looper
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        this.mainHandler.post(this.drainTask);
                    } else {
                        this.callerHandler.post(this.drainTask);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A listener already in the key's list, by equals, is not added twice.
     */
    public void addListener(T key, Listener<T> listener) {
        synchronized (this.listeners) {
            List list = this.listeners.containsKey(key) ? this.listeners.get(key) : new ArrayList();

            if (!list.contains(listener)) {
                list.add(listener);
            }

            // Stores the list back, which is needed when a new list was created for this key.
            this.listeners.put(key, list);
        }
    }

    public void enqueue(Request<T> request) {
        synchronized (this.queue) {
            this.queue.add(request);
        }
        dispatchNext();
    }

    /**
     * The key is kept even when its list becomes empty.
     */
    public void removeListener(T key, Listener<T> listener) {
        synchronized (this.listeners) {
            if (this.listeners.containsKey(key)) {
                this.listeners.get(key).remove(listener);
            }
        }
    }

    /**
     * removeListener locks the same monitor again, which Java monitors allow from the holding
     * thread.
     */
    public void removeListenerFromAllKeys(Listener<T> listener) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.keySet().iterator();
            while (it.hasNext()) {
                removeListener((T) it.next(), listener);
            }
        }
    }

    public void clearListeners() {
        synchronized (this.listeners) {
            Iterator it = this.listeners.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                // Empties the list before dropping the key.
                this.listeners.get(key).clear();
                // The concurrent map's iterator tolerates removal during iteration, so keys can be
                // dropped inside this loop.
                this.listeners.remove(key);
            }
        }
    }
}
