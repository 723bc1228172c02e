/*
 * Flowable that, on each subscription, relays its source through RxJava's onBackpressureBuffer,
 * holding items the downstream has not yet requested.
 */
package rx.operators;

import io.reactivex.Flowable;
import io.reactivex.functions.Action;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public final class BufferedObservable<T> extends SourceObservable<T, T> {
    final int bufferSize;
    final boolean delayError;
    final Action scheduler;
    final boolean eager;

    public BufferedObservable(Publisher<T> source, int bufferSize, boolean delayError, boolean eager, Action scheduler) {
        super(source);
        this.bufferSize = bufferSize;
        this.delayError = delayError;
        this.eager = eager;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        // The flag stored as eager is the unbounded argument, so true lets the buffer grow past
        // bufferSize; otherwise overflow runs the scheduler Action and signals
        // MissingBackpressureException, after buffered items when delayError is set.
        Flowable.fromPublisher(source).onBackpressureBuffer(bufferSize, delayError, eager, scheduler).subscribe(s);
    }
}
