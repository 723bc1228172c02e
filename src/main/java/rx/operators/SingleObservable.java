package rx.operators;

import reactive.Flowable;
import reactive.Observable;

/**
 * Unlike SourceObservable subclasses, this one does not null-check its source.
 */
public final class SingleObservable<T> extends Flowable<T> {

    private final Observable<T> source;

    public SingleObservable(Observable<T> source) {
        this.source = source;
    }
}
