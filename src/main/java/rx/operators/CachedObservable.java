package rx.operators;

import streams.Publisher;

/**
 * Holds the source only; no cached state is kept.
 */
public final class CachedObservable<T> extends SourceObservable<T, T> {
    public CachedObservable(Publisher<T> source) {
        super(source);

    }
}
