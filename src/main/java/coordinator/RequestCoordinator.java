/*
 * Callbacks a request reports its outcome to, and gates a request consults before notifying,
 * setting an image or checking resources.
 */
package coordinator;

public interface RequestCoordinator {
    boolean canNotifyCompletion(CoordinatedRequest request);

    boolean canNotifyStatusChanged(CoordinatedRequest request);

    boolean canSetImage(CoordinatedRequest request);

    boolean isAnyResourceSet();

    void onRequestFailed(CoordinatedRequest request);

    void onRequestSuccess(CoordinatedRequest request);
}
