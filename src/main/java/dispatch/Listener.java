/*
 * Receives each dispatched request whose key it registered for.
 */
package dispatch;

public interface Listener<T> {
    void onRequestFinished(Request<T> request);
}
