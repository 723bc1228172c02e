/*
 * Base for these operators: holds the upstream Publisher and rejects null at construction with a
 * NullPointerException.
 */
package rx.operators;

import io.reactivex.Flowable;
import io.reactivex.internal.functions.ObjectHelper;

import org.reactivestreams.Publisher;

abstract class SourceObservable<T, R> extends Flowable<R> {
    protected final Publisher<T> source;

    SourceObservable(Publisher<T> source) {
        this.source = ObjectHelper.requireNonNull(source, "source is null");
    }
}
