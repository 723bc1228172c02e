/*
 * Runs two requests in sequence as one request: the first starts on begin, and its success starts
 * the second. Status queries delegate to the first until it is complete, then to the second. The
 * pair acts as coordinator for both children and passes notification gates and outcomes up to an
 * optional parent, substituting itself for the child. setRequests must be called before begin or
 * any status query, since those dereference both members.
 */
package coordinator;

public final class RequestPair
        implements RequestCoordinator,
        CoordinatedRequest {

    /**
     * Null until setRequests is called.
     */
    private CoordinatedRequest first;
    /**
     * May be null, in which case the pair acts as the root: every gate allows and no parent
     * resource is reported.
     */
    private final RequestCoordinator parent;
    private CoordinatedRequest second;

    public RequestPair(RequestCoordinator coordinator) {
        this.parent = coordinator;
    }

    /**
     * Only the first request is started here; the second is started from onRequestSuccess.
     */
    public void begin() {
        if (!this.first.isRunning()) {
            this.first.begin();
        }
    }

    /**
     * Both the parent gate and pair membership must hold; for example, the second child is refused
     * while the first is still incomplete.
     */
    public boolean canNotifyCompletion(CoordinatedRequest request) {
        return parentCanNotifyCompletion() && isPairMember(request);
    }

    public boolean canNotifyStatusChanged(CoordinatedRequest request) {
        return parentCanNotifyStatusChanged() && isPairMember(request);
    }

    public boolean canSetImage(CoordinatedRequest request) {
        return parentCanSetImage() && isPairMember(request);
    }

    /**
     * The first is always cleared, the second only if it has started running.
     */
    public void clear() {
        this.first.clear();
        if (this.second.isRunning()) {
            this.second.clear();
        }
    }

    public boolean isAnyResourceSet() {
        return parentHasResource() || hasResource();
    }

    /**
     * For example, with the first complete and the second cancelled, the pair reports cancelled;
     * before that only the first's state counts.
     */
    public boolean isCancelled() {
        if (this.first.isComplete()) {
            return this.second.isCancelled();
        }
        return this.first.isCancelled();
    }

    public boolean isComplete() {
        return this.first.isComplete() && this.second.isComplete();
    }

    /**
     * Equivalent only to another pair whose first and second members are each equivalent, position
     * by position.
     */
    public boolean isEquivalentTo(CoordinatedRequest request) {
        boolean result = false;
        if (!(request instanceof RequestPair)) {
            return false;
        }
        RequestPair other = (RequestPair) request;
        if (this.first.isEquivalentTo(other.first)
                && this.second.isEquivalentTo(other.second)) {
            result = true;
        }
        return result;
    }

    public boolean isFailed() {
        if (this.first.isComplete()) {
            return this.second.isFailed();
        }
        return this.first.isFailed();
    }

    // The second request only counts once the first one has completed
    private boolean isPairMember(CoordinatedRequest request) {
        return request.equals(this.first) || (this.first.isComplete() && request.equals(this.second));
    }

    public boolean isRunning() {
        if (this.first.isComplete()) {
            return this.second.isRunning();
        }
        return this.first.isRunning();
    }

    /**
     * With no parent the gate is open, so a root pair decides on membership alone.
     */
    private boolean parentCanNotifyCompletion() {
        return this.parent == null || this.parent.canNotifyCompletion(this);
    }

    private boolean parentCanNotifyStatusChanged() {
        return this.parent == null || this.parent.canNotifyStatusChanged(this);
    }

    private boolean parentCanSetImage() {
        return this.parent == null || this.parent.canSetImage(this);
    }

    /**
     * Unlike the gates, a missing parent counts as having no resource.
     */
    private boolean parentHasResource() {
        return this.parent != null && this.parent.isAnyResourceSet();
    }

    /**
     * A completed first request is left alone, and the second is paused only once it is running.
     */
    public void pause() {
        if (!this.first.isComplete()) {
            this.first.pause();
        }
        if (this.second.isRunning()) {
            this.second.pause();
        }
    }

    /**
     * Wires both children; the first is the one begin starts.
     */
    public void setRequests(CoordinatedRequest request, CoordinatedRequest request2) {
        this.first = request;
        this.second = request2;
    }

    public boolean hasResource() {
        // Picks the same member as the status queries: the second once the first has completed,
        // else the first.
        return (this.first.isComplete() ? this.second : this.first).hasResource();
    }

    /**
     * Any child failure is reported upward as a failure of the whole pair; the failing child
     * itself is not passed on.
     */
    public void onRequestFailed(CoordinatedRequest request) {
        if (this.parent != null) {
            this.parent.onRequestFailed(this);
        }
    }

    /**
     * Success of the second completes the pair and is reported to the parent; success of any other
     * request starts the second if it is not already running.
     */
    public void onRequestSuccess(CoordinatedRequest request) {
        if (request.equals(this.second)) {
            if (this.parent != null) {
                this.parent.onRequestSuccess(this);
            }
        } else if (!this.second.isRunning()) {
            this.second.begin();
        }
    }

    public void stop() {
        this.first.stop();
        this.second.stop();
    }
}
