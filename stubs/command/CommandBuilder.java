// Stand-in for the mesh SDK's refresh-notify parameters: how often to ask the connected lamp for status notifications.
package command;

public class CommandBuilder {
    int retryCount = 3;
    int timeout = 2000;

    /** How many times the status request is repeated. */
    public CommandBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /** Milliseconds between two status requests. */
    public CommandBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeout() {
        return timeout;
    }
}
