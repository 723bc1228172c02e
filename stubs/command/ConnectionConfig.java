// Stand-in for the mesh SDK's update-mesh parameters: factory lamps to move into the mesh, each at its new address.
package command;

import com.melrotia.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionConfig {
    String factoryName;
    String factoryPassword;
    String meshName;
    String meshPassword;
    int timeout = 5;
    List<DeviceInfo> devices = new ArrayList<>();

    public ConnectionConfig setFactoryName(String factoryName) {
        this.factoryName = factoryName;
        return this;
    }

    public ConnectionConfig setFactoryPassword(String factoryPassword) {
        this.factoryPassword = factoryPassword;
        return this;
    }

    public ConnectionConfig setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public ConnectionConfig setMeshPassword(String meshPassword) {
        this.meshPassword = meshPassword;
        return this;
    }

    /** Seconds to reach each device before it is reported failed (status 12). */
    public ConnectionConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /** Each device: its MAC and the mesh address it gets. */
    public ConnectionConfig setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
        return this;
    }

    public ConnectionConfig setDeviceInfo(DeviceInfo deviceInfo) {
        this.devices = Collections.singletonList(deviceInfo);
        return this;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public String getFactoryPassword() {
        return factoryPassword;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getMeshPassword() {
        return meshPassword;
    }

    public int getTimeout() {
        return timeout;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }
}
