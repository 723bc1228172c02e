package rx.operators;

import functions.Action;

import streams.Publisher;

/**
 * Stores buffer size, error delay, eagerness and an Action; the fields are package-private for use
 * within this package.
 */
public final class BufferedObservable<T> extends SourceObservable<T, T> {
    final int bufferSize;
    final boolean delayError;
    final Action scheduler;
    final boolean eager;

    public BufferedObservable(Publisher<T> source, int bufferSize, boolean delayError, boolean eager, Action scheduler) {
        super(source);
        this.bufferSize = bufferSize;
        this.delayError = delayError;
        this.eager = eager;
        this.scheduler = scheduler;
    }
}
