/*
 * Flowable that relays its source unchanged while the downstream keeps requesting, and fails with
 * MissingBackpressureException when an item arrives with no outstanding request.
 */
package rx.operators;

import io.reactivex.Flowable;
import io.reactivex.internal.operators.flowable.FlowableOnBackpressureError;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public final class IdentityObservable<T> extends SourceObservable<T, T> {
    public IdentityObservable(Publisher<T> source) {
        super(source);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        new FlowableOnBackpressureError<T>(Flowable.fromPublisher(source)).subscribe(s);
    }
}
