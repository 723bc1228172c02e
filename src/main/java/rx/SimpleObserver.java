package rx;

import io.reactivex.Observer;

/** The observer the app subscribes with: every use overrides the four Observer methods. */
public interface SimpleObserver<T> extends Observer<T> {
}
