// Stand-in for the mesh SDK's firmware-update parameters: the lamp, its firmware, and the login to reach it.
package command;

import com.melrotia.model.OtaDeviceInfo;

public class OtaUpdateRequest {
    boolean meshIn;
    String meshName;
    String meshPassword;
    int maxRetry = 3;
    int timeout = 30;
    OtaDeviceInfo deviceInfo;

    public static OtaUpdateRequest create() {
        return new OtaUpdateRequest();
    }

    public OtaUpdateRequest setMeshIn(boolean meshIn) {
        this.meshIn = meshIn;
        return this;
    }

    public OtaUpdateRequest setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public OtaUpdateRequest setMeshPassword(String meshPassword) {
        this.meshPassword = meshPassword;
        return this;
    }

    /** Login attempts on the lamp before the update fails (status 51). */
    public OtaUpdateRequest setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
        return this;
    }

    /** Seconds the whole transfer may take before it fails (status 51). */
    public OtaUpdateRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public OtaUpdateRequest setDeviceInfo(OtaDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public boolean isMeshIn() {
        return meshIn;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getMeshPassword() {
        return meshPassword;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public int getTimeout() {
        return timeout;
    }

    public OtaDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
