/*
 * Flowable that relays its source and drops items arriving without downstream demand, handing each
 * dropped item to its own empty accept, so drops pass without any effect.
 */
package rx.operators;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public final class ConsumerSubject<T> extends SourceObservable<T, T> implements Consumer<T> {

    final Consumer<? super T> self;

    public ConsumerSubject(Publisher<T> source) {
        super(source);
        self = this;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        Flowable.fromPublisher(source).onBackpressureDrop(self).subscribe(s);
    }

    @Override
    public void accept(T t) {

    }

}
