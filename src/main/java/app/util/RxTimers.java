/*
 * Builds RxJava timer streams that emit the counters 0, 1, 2 and so on at set millisecond delays.
 * Each stream is subscribed on the computation scheduler and delivered on the Android main thread.
 * Callers subscribe to the returned Observable and act on each tick, as
 * LightCommands.requestVersion does.
 */
package app.util;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class RxTimers {
    public static Observable<Long> defaultSequence() {
        long initialDelay = 100L;
        long period = 180L;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // Two ticks: 0 after 100 ms and 1 at 280 ms.
        return Observable.intervalRange(0L, 2L, initialDelay, period, timeUnit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation());
    }

    // Emits the sequence, then repeats it after the whole run plus an extra delay.
    private static Observable<Long> delayedRetry(int attempts, long initialDelay, long step, long maxDelay, long retries) {
        // The gap before each repeat is initialDelay + attempts * step + maxDelay. With
        // retryWithDefaults(3) that is 100 + 540 + 600 = 1240 ms.
        return Observable.intervalRange(0L, attempts, initialDelay, step, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Observable<Object> flowable) throws Exception {
                        return Observable.timer(initialDelay + attempts * step + maxDelay, TimeUnit.MILLISECONDS);
                    }
                })
                .repeat(retries)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Long> countedSequence(int count) {
        // Emits count ticks, the first at 100 ms and then one every 180 ms.
        return Observable.intervalRange(0L, count, 100L, 180L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Long> periodicSequence(int times, long delay) {
        return Observable.intervalRange(0L, times, 100L, delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Long> rangedSequence(int start, long delay, long interval) {
        // start is used as the tick count, interval as the first delay and delay as the period. So
        // rangedSequence(1, 100, 300) emits a single 0 after 300 ms.
        return Observable.intervalRange(0L, start, interval, delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Long> repeatedSequence(int times, long delay, int repeats) {
        // repeat(repeats) runs the whole range that many times in total. With times 2, delay 200
        // and repeats 3, it emits 0 and 1 three times over.
        return Observable.intervalRange(0L, times, delay, delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .repeat(repeats)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Long> retryWithDefaults(int times) {
        // Fixed settings: a 100 ms first delay, 180 ms steps, a 600 ms extra pause, and the chain
        // passed through repeat(2).
        return delayedRetry(times, 100L, 180L, 600L, 2L);
    }
}
