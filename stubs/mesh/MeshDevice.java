// Stand-in for one lamp or switch of the nearby mesh: its settings-file identity and the state the mesh commands change.
package mesh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MeshDevice {
    // identity, from the settings file
    public final String mac;
    public final int productType;
    public final boolean isSwitch;
    public final String factoryName;
    public final String factoryPassword;
    public final int factoryAddress;
    public int rssi;
    public String version;
    public int buildNumber;
    public int buildLevel;
    /** false: in reach of the radio but not answering (a lamp without power). */
    public boolean online = true;

    // mesh membership
    public String meshName;
    public String password;
    public int address;
    /** The four 0xF1 credential packets received, by sequence number 1..4. */
    final byte[][] credentials = new byte[5][];

    // lamp state
    public boolean on = true;
    public int brightness = 100;
    /** Record bytes 5..7 of a status: temperature or red, top/power or green, bottom or blue. */
    public final int[] colour = {50, 0, 0};
    public int flags;
    public int maxBrightness = 100;
    public int minPwmBrightness = 1;
    public int minAutoBrightness = 10;
    public int fadeTime = 2;
    public int pwmFrequency = 4;
    public final int[] motors = new int[4];
    public final TreeSet<Integer> groups = new TreeSet<>();
    /** Scene id to the stored {brightness, byte5, byte6, byte7}. */
    public final Map<Integer, int[]> scenes = new LinkedHashMap<>();
    /** Timer index to its 0xE5 payload; the enabled flag is kept in the payload's first byte. */
    public final Map<Integer, byte[]> timers = new LinkedHashMap<>();
    /** Last 0xF8 payload per sub-operation the stand-in does not model further. */
    public final Map<Integer, byte[]> settings = new LinkedHashMap<>();
    public byte[] time;
    /** Emergency self-tests run, oldest first: {minute stamp, result 0 = passed}. */
    public final List<int[]> selfTests = new ArrayList<>();

    public MeshDevice(String mac, int productType, boolean isSwitch, String factoryName, String factoryPassword, int factoryAddress) {
        this.mac = mac;
        this.productType = productType;
        this.isSwitch = isSwitch;
        this.factoryName = factoryName;
        this.factoryPassword = factoryPassword;
        this.factoryAddress = factoryAddress;
        this.meshName = factoryName;
        this.password = factoryPassword;
        this.address = factoryAddress;
    }

    /** Still in the factory mesh it left the factory with. */
    public boolean inFactoryMesh() {
        return factoryName.equals(meshName) && factoryPassword.equals(password);
    }

    public boolean sameMesh(MeshDevice other) {
        return meshName.equals(other.meshName) && password.equals(other.password);
    }

    /** Back to the factory mesh and address, forgetting groups, scenes and timers (0xE3). */
    void kickOut() {
        meshName = factoryName;
        password = factoryPassword;
        address = factoryAddress;
        groups.clear();
        scenes.clear();
        timers.clear();
        for (int i = 0; i < credentials.length; i++) {
            credentials[i] = null;
        }
    }

    @Override
    public String toString() {
        return "MeshDevice{" + mac + " type=" + productType + " mesh=" + meshName + " address=" + address
                + (on ? " on " : " off ") + brightness + "}";
    }
}
