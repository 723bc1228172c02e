// Stand-in for the mesh SDK's auto-connect parameters: the mesh to log in to and what the login then does.
package command;

public class LoginParams {
    String meshName;
    String password;
    boolean notifyEnabled = true;
    boolean macCheckEnabled;
    boolean autoReconnect = true;
    int timeoutSeconds = 5;

    public LoginParams setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public LoginParams setPassword(String password) {
        this.password = password;
        return this;
    }

    /** true: status notifications are switched on right after the login. */
    public LoginParams setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
        return this;
    }

    /** Radio-level option of the SDK; the stand-in mesh has no use for it and only keeps it. */
    public LoginParams setMacCheckEnabled(boolean macCheckEnabled) {
        this.macCheckEnabled = macCheckEnabled;
        return this;
    }

    /** true: a lost login is tried again while the service is in auto-connect mode. */
    public LoginParams setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }

    /** Seconds to find a lamp of the mesh before the login is given up (status 4). */
    public LoginParams setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
