// Stand-in for the mesh SDK's scan parameters: which meshes a scan lists, for how long, and under which event.
package command;

public class ConfigCommandBuilder {
    String meshName;
    String factoryName;
    int timeoutSeconds = 15;
    boolean scanAllMeshes;
    boolean scanMode;
    boolean notifyEnabled = true;
    boolean macCheckEnabled;
    boolean updateEnabled;

    public static ConfigCommandBuilder create() {
        return new ConfigCommandBuilder();
    }

    public ConfigCommandBuilder setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    /** Name of the factory mesh new devices are in; a scan lists them as out of the mesh. */
    public ConfigCommandBuilder setFactoryName(String factoryName) {
        this.factoryName = factoryName;
        return this;
    }

    /** 0 scans until stopped. */
    public ConfigCommandBuilder setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public ConfigCommandBuilder setScanAllMeshes(boolean scanAllMeshes) {
        this.scanAllMeshes = scanAllMeshes;
        return this;
    }

    /** true: the nearby check; results come as EVENT_LE_SCAN_CHECK and the login is kept. */
    public ConfigCommandBuilder setScanMode(boolean scanMode) {
        this.scanMode = scanMode;
        return this;
    }

    /** Radio-level option of the SDK; the stand-in mesh has no use for it and only keeps it. */
    public ConfigCommandBuilder setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
        return this;
    }

    /** Radio-level option of the SDK; the stand-in mesh has no use for it and only keeps it. */
    public ConfigCommandBuilder setMacCheckEnabled(boolean macCheckEnabled) {
        this.macCheckEnabled = macCheckEnabled;
        return this;
    }

    /** true: the scan runs beside the login and does not drop it. */
    public ConfigCommandBuilder setUpdateEnabled(boolean updateEnabled) {
        this.updateEnabled = updateEnabled;
        return this;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isScanAllMeshes() {
        return scanAllMeshes;
    }

    public boolean isScanMode() {
        return scanMode;
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }
}
