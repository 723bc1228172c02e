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
    /** Its product type; a test may set another before the lamps are added. */
    public int productType;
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

    // lamp state (on: also a sensor's power, the first byte of the last 0xD0 it got)
    public boolean on = true;
    public int brightness = 100;
    /** Record bytes 5..7 of a status: temperature or red, top/power or green, bottom or blue. */
    public final int[] colour = {50, 0, 0};
    /** The app's RGB lamp types: red in colour[0]; every other lamp keeps its temperature there. */
    public static final java.util.Set<Integer> RGB_TYPES = java.util.Set.of(3, 4, 128, 129, 130, 136, 137, 138);
    /** The floor lamp types: their status reports the top and bottom temperature (0xE2 [07, 02]) in record bytes 6 and 7. */
    public static final java.util.Set<Integer> FLOOR_TYPES = java.util.Set.of(6, 106, 107);
    public final int[] floorTemperature = {0, 0};
    public int flags;
    public int maxBrightness = 100;
    public int minPwmBrightness = 1;
    public int minAutoBrightness = 10;
    public int fadeTime = 2;
    public int pwmFrequency = 4;
    /** Circadian rhythm mode (0xF8 02 07), as the app's lamps start: on. */
    public boolean circadian = true;
    public final int[] motors = new int[4];
    public final TreeSet<Integer> groups = new TreeSet<>();
    /** The groups it follows in linkage (the 0xD7 add's last byte). */
    public final TreeSet<Integer> linkedGroups = new TreeSet<>();
    /** Scene id to the stored {brightness, r, g, b, temperature} (0xEE [1, id, ...]). */
    public final Map<Integer, int[]> scenes = new LinkedHashMap<>();
    /** Sequence id to its stored {fade, hold, scene 1..6} (0xEE [3, ...]). */
    public final Map<Integer, byte[]> sequences = new LinkedHashMap<>();
    /** Timer index to its 0xE5 payload; the enabled flag is kept in the payload's first byte. */
    public final Map<Integer, byte[]> timers = new LinkedHashMap<>();
    /** Last 0xF8 payload per sub-operation the stand-in does not model further; sub-operation 1 also by its key (0x100 + key). */
    public final Map<Integer, byte[]> settings = new LinkedHashMap<>();
    /** A switch's key bindings (0xF5): the packet's six key bytes by its slot 1..3 (keys 0-1, 2-3, 4). */
    public final Map<Integer, byte[]> keys = new LinkedHashMap<>();
    public byte[] time;
    /** The last firmware image an update (OTA) put on the device. */
    public byte[] firmware;
    /** Emergency self-tests run, oldest first: {5-minute steps since 2023-01-01, result: 0x40 function / 0x80 duration test, plus the fault bits}. */
    public final List<int[]> selfTests = new ArrayList<>();
    /** Emergency fault bits 0x01..0x20 the next tests find (settings file: emergency.faults); a reset clears them. */
    public int emergencyFaults;
    /** The emergency self-test under way: 0 none, 1 function, 2 duration test; logged when it ends, not when stopped. */
    public int runningTest;
    /** How long a duration test runs, in ms (settings file: emergency.duration, seconds); 0: it ends at once. */
    public long durationTestMillis;
    /** When the running test ends (System.currentTimeMillis()). */
    long testEnds;
    /** Emergency test schedule: {week of month, weekday mask, hour, minute} and {month, day, hour, minute}. */
    public int[] functionTestSchedule;
    public int[] durationTestSchedule;
    /** The joined multi-packet (0xFD) frames received, by their first two bytes. */
    public final Map<Integer, byte[]> frames = new LinkedHashMap<>();
    /** NLC timer index to its 0xFD frame (02 02 ...); enable (3) or disable (4) is kept in the frame's third byte. */
    public final Map<Integer, byte[]> nlcTimers = new LinkedHashMap<>();
    final Map<Integer, byte[][]> frameParts = new LinkedHashMap<>();
    /** BLE-Wi-Fi bridge: the texts received by field (2 SSID, 3 password, 4 client id, 5 token, 20 time zone). */
    public final Map<Integer, String> wifi = new LinkedHashMap<>();
    /** Static IPv4 address, gateway, mask and DNS set by the app; null: DHCP. */
    public String staticIp, gateway, mask, dns;
    /** The address the Wi-Fi network's DHCP gives it (settings file: wifi.dhcp). */
    public String dhcpIp = "0.0.0.0";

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
        return sameField(factoryName, meshName) && sameField(factoryPassword, password);
    }

    public boolean sameMesh(MeshDevice other) {
        return sameField(meshName, other.meshName) && sameField(password, other.password);
    }

    /** A mesh name or password is a 16-byte field on the lamp: only the first 16 characters count. */
    public static boolean sameField(String a, String b) {
        return a != null && b != null && a.substring(0, Math.min(a.length(), 16)).equals(b.substring(0, Math.min(b.length(), 16)));
    }

    /** Back to the factory mesh and address, forgetting groups, scenes and timers (0xE3). */
    void kickOut() {
        meshName = factoryName;
        password = factoryPassword;
        address = factoryAddress;
        groups.clear();
        linkedGroups.clear();
        scenes.clear();
        sequences.clear();
        timers.clear();
        keys.clear();
        nlcTimers.clear();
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
