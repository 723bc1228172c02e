package app.callback;

/**
 * Reports one outcome: the value, or a message with its exception.
 */
public interface ResultCallback<T> {
    public void onSuccess(T info);

    public void onError(String msg, Exception e);
}
