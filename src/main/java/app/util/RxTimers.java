package app.util;

import java.util.concurrent.TimeUnit;

public class RxTimers {
    /**
     * The numeric arguments are in milliseconds: a 100 ms initial delay and a 180 ms period.
     */
    public static x8.h_2<Long> defaultSequence() {
        long initialDelay = 100L;
        long period = 180L;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        return x8.h_2.h(0L, 2L, initialDelay, period, timeUnit)
                .l(z8.a_2.a())
                .u(i9.a_2.a());
    }

    // Emits the sequence, then repeats it after the whole run plus an extra delay.
    private static x8.h_2<Long> delayedRetry(int attempts, long initialDelay, long step, long maxDelay, long retries) {
        return x8.h_2.h(0L, attempts, initialDelay, step, TimeUnit.MILLISECONDS)
                .u(i9.a_2.a())
                .l(z8.a_2.a())
                .o(new a9.e_2<x8.h_2<Object>, x8.k_2<?>>() {
                    @Override
                    public x8.k_2<?> apply(x8.h_2<Object> flowable) throws Exception {
                        // With retryWithDefaults(3) this is 100 + 3 * 180 + 600 = 1240 ms.
                        // attempts * step is computed as long, so a large step does not overflow
                        // int.
                        return x8.h_2.v(initialDelay + attempts * step + maxDelay, TimeUnit.MILLISECONDS);
                    }
                })
                .n(retries)
                .l(z8.a_2.a());
    }

    public static x8.h_2<Long> countedSequence(int count) {
        return x8.h_2.h(0L, count, 100L, 180L, TimeUnit.MILLISECONDS)
                .u(i9.a_2.a())
                .l(z8.a_2.a());
    }

    public static x8.h_2<Long> periodicSequence(int times, long delay) {
        return x8.h_2.h(0L, times, 100L, delay, TimeUnit.MILLISECONDS)
                .u(i9.a_2.a())
                .l(z8.a_2.a());
    }

    /**
     * interval is passed in the slot defaultSequence fills with initialDelay, and delay in the
     * period slot.
     */
    public static x8.h_2<Long> rangedSequence(int start, long delay, long interval) {
        return x8.h_2.h(0L, start, interval, delay, TimeUnit.MILLISECONDS)
                .u(i9.a_2.a())
                .l(z8.a_2.a());
    }

    public static x8.h_2<Long> repeatedSequence(int times, long delay, int repeats) {
        // delay fills both the initial-delay and the period slots.
        return x8.h_2.h(0L, times, delay, delay, TimeUnit.MILLISECONDS)
                .u(i9.a_2.a())
                .n(repeats)
                .l(z8.a_2.a());
    }

    public static x8.h_2<Long> retryWithDefaults(int times) {
        return delayedRetry(times, 100L, 180L, 600L, 2L);
    }
}
