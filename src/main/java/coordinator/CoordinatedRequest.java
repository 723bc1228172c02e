/*
 * Lifecycle and status contract for a request that a coordinator can start, pause, stop, clear and
 * compare.
 */
package coordinator;

public interface CoordinatedRequest {
    void begin();

    void clear();

    boolean isCancelled();

    boolean isComplete();

    boolean isEquivalentTo(CoordinatedRequest request);

    boolean isRunning();

    void pause();

    boolean hasResource();

    boolean isFailed();

    void stop();
}
