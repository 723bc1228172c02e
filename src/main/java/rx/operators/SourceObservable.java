package rx.operators;

import checks.ParameterChecker;

import reactive.Flowable;

import streams.Publisher;

/**
 * Base for operators that wrap an upstream publisher; a null source fails at construction.
 */
abstract class SourceObservable<T, R> extends Flowable<R> {
    protected final Publisher<T> source;

    SourceObservable(Publisher<T> source) {
        this.source = ParameterChecker.requireNonNull(source, "source is null");
    }
}
