package rx.operators;

import streams.Publisher;

/**
 * Holds the source unchanged; it adds no fields of its own.
 */
public final class IdentityObservable<T> extends SourceObservable<T, T> {
    public IdentityObservable(Publisher<T> source) {
        super(source);
    }
}
