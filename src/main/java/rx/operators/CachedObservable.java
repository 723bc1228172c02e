/*
 * Flowable that relays its source but, when the downstream falls behind, keeps only the latest
 * unrequested item and discards older ones.
 */
package rx.operators;

import io.reactivex.Flowable;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public final class CachedObservable<T> extends SourceObservable<T, T> {
    public CachedObservable(Publisher<T> source) {
        super(source);

    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        Flowable.fromPublisher(source).onBackpressureLatest().subscribe(s);
    }
}
