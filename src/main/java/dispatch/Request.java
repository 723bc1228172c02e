/*
 * Base request holding a requester, a key for listener lookup and a priority choosing the delivery
 * thread.
 */
package dispatch;

public class Request<T> {

    public enum Priority {
        Background, Main, Default
    }

    ;

    protected Priority priority;
    protected Object source;
    protected T key;

    /**
     * Requests built without an explicit priority use Default.
     */
    public Request(Object requester, T key) {
        this(requester, key, Priority.Default);
    }

    public Request(Object requester, T key, Priority priority) {
        source = requester;
        this.key = key;
        this.priority = priority;
    }

    public Priority getPriority() {
        return this.priority;
    }

    public T getKey() {
        return this.key;
    }

    /**
     * Returns this request so the call can be chained after construction.
     */
    public Request<T> setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }
}
