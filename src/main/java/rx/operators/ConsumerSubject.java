package rx.operators;

import functions.Consumer2;

import streams.Publisher;

/**
 * self refers to this instance as a Consumer2, and accept ignores its value.
 */
public final class ConsumerSubject<T> extends SourceObservable<T, T> implements Consumer2<T> {

    final Consumer2<? super T> self;

    public ConsumerSubject(Publisher<T> source) {
        super(source);
        self = this;
    }

    @Override
    public void accept(T t) {

    }

}
