/*
 * Adapts an RxJava Observable to a Flowable with the MISSING strategy: items pass through with no
 * buffering or dropping, so the downstream must handle overflow itself.
 */
package rx.operators;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;

import org.reactivestreams.Subscriber;

public final class SingleObservable<T> extends Flowable<T> {

    private final Observable<T> source;

    public SingleObservable(Observable<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        source.toFlowable(BackpressureStrategy.MISSING).subscribe(s);
    }
}
