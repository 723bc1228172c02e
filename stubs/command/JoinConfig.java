// Stand-in for the mesh SDK's scan-and-connect parameters: lamps in or out of the mesh, and the login that follows.
package command;

public class JoinConfig {
    boolean inMesh;
    boolean fastScan;
    boolean autoConnect;
    String meshName;
    String password;
    String factoryName;
    int retryCount = 3;

    /** true: lists the lamps of meshName; false: the lamps still in the factory mesh. */
    public JoinConfig setInMesh(boolean inMesh) {
        this.inMesh = inMesh;
        return this;
    }

    /** true: each lamp is reported as soon as it is seen, not after the scan window. */
    public JoinConfig setFastScan(boolean fastScan) {
        this.fastScan = fastScan;
        return this;
    }

    /** true: logs in to the nearest listed lamp with the password. */
    public JoinConfig setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    public JoinConfig setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public JoinConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public JoinConfig setFactoryName(String factoryName) {
        this.factoryName = factoryName;
        return this;
    }

    /** Login attempts before status 5 (failed) is reported. */
    public JoinConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public boolean isInMesh() {
        return inMesh;
    }

    public boolean isFastScan() {
        return fastScan;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getPassword() {
        return password;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
