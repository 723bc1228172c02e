// Stand-in for the lamps and switches in radio reach: loaded from nearby.properties, changed by the mesh commands, answering with 20-byte notifications.
package mesh;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class NearbyMesh {

    /** System property naming the settings file; the default is read relative to the working directory. */
    public static final String SETTINGS_PROPERTY = "mesh.nearby";
    public static final String DEFAULT_SETTINGS = "stubs/mesh/nearby.properties";

    public static final int OPCODE_STATUS = 0xDC;
    /** The opcode a switch reports its key events with. */
    public static final int OPCODE_SWITCH = 0xEA;
    /** The get-version request; the lamp answers with its version and its status. */
    public static final int OPCODE_GET_VERSION = 0xC7;
    /** The lamp commands a wall switch does not take: on/off, brightness, colour, scenes, the sensor hand-over, the version request. */
    private static final java.util.Set<Integer> LAMP_COMMANDS = java.util.Set.of(0xD0, 0xD2, 0xE2, 0xEE, 0xEF, 0xF2, OPCODE_GET_VERSION);

    private static NearbyMesh shared;

    private final List<MeshDevice> devices = new ArrayList<>();
    private int sequence;

    /**
     * The one mesh of this process, read on first use. Tests call {@link #reload()} for a fresh one.
     */
    public static synchronized NearbyMesh get() {
        if (shared == null) {
            shared = load(settingsFile());
        }
        return shared;
    }

    public static synchronized NearbyMesh reload() {
        shared = load(settingsFile());
        return shared;
    }

    static File settingsFile() {
        return new File(System.getProperty(SETTINGS_PROPERTY, DEFAULT_SETTINGS));
    }

    /**
     * Devices are numbered device.1, device.2, ... with no gap; a missing file gives an empty mesh.
     */
    public static NearbyMesh load(File file) {
        Properties p = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        NearbyMesh mesh = new NearbyMesh();
        String factoryName = p.getProperty("factory.name", "");
        String factoryPassword = p.getProperty("factory.password", "");
        for (int i = 1; p.getProperty("device." + i + ".mac") != null; i++) {
            String k = "device." + i + ".";
            MeshDevice d = new MeshDevice(p.getProperty(k + "mac").trim(),
                    Integer.parseInt(p.getProperty(k + "type", "0").trim()),
                    "switch".equals(p.getProperty(k + "kind", "lamp").trim()),
                    p.getProperty(k + "factory.name", factoryName).trim(),
                    p.getProperty(k + "factory.password", factoryPassword).trim(),
                    Integer.parseInt(p.getProperty(k + "factory.address", String.valueOf(i)).trim()));
            d.meshName = p.getProperty(k + "mesh.name", d.meshName).trim();
            d.password = p.getProperty(k + "mesh.password", d.password).trim();
            d.address = Integer.parseInt(p.getProperty(k + "address", String.valueOf(d.address)).trim());
            d.rssi = Integer.parseInt(p.getProperty(k + "rssi", "-60").trim());
            d.version = p.getProperty(k + "version", "1.0.0").trim();
            d.buildNumber = Integer.parseInt(p.getProperty(k + "build", "10203").trim());
            d.buildLevel = Integer.parseInt(p.getProperty(k + "level", "0").trim());
            d.online = Boolean.parseBoolean(p.getProperty(k + "online", "true").trim());
            d.emergencyFaults = Integer.decode(p.getProperty(k + "emergency.faults", "0").trim());
            d.durationTestMillis = 1000L * Integer.parseInt(p.getProperty(k + "emergency.duration", "0").trim());
            d.dhcpIp = p.getProperty(k + "wifi.dhcp", d.dhcpIp).trim();
            mesh.devices.add(d);
        }
        return mesh;
    }

    public synchronized List<MeshDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized MeshDevice byMac(String mac) {
        for (MeshDevice d : devices) {
            if (d.mac.equalsIgnoreCase(mac)) {
                return d;
            }
        }
        return null;
    }

    /** Devices whose mesh has this name, nearest first. */
    public synchronized List<MeshDevice> named(String meshName) {
        List<MeshDevice> found = new ArrayList<>();
        for (MeshDevice d : devices) {
            if (MeshDevice.sameField(d.meshName, meshName)) {
                found.add(d);
            }
        }
        found.sort((a, b) -> b.rssi - a.rssi);
        return found;
    }

    /** The devices a command sent through {@code via} to {@code address} reaches. */
    public synchronized List<MeshDevice> reached(MeshDevice via, int address) {
        address &= 0xFFFF;
        List<MeshDevice> found = new ArrayList<>();
        for (MeshDevice d : devices) {
            if (!d.sameMesh(via) || !d.online) {
                continue;
            }
            if (address == 0xFFFF
                    || ((address & 0x8000) != 0 && d.groups.contains(address))
                    || d.address == address) {
                found.add(d);
            }
        }
        return found;
    }

    /**
     * Applies one command to the devices it reaches and returns the notifications they send back:
     * each changed lamp reports its status, requests get their replies. A switch sends no lamp status.
     */
    public synchronized List<byte[]> command(MeshDevice via, int opcode, int address, byte[] params) {
        List<byte[]> replies = new ArrayList<>();
        opcode &= 0xFF;
        if (params == null) {
            params = new byte[0];
        }
        for (MeshDevice d : reached(via, address)) {
            if (d.isSwitch && LAMP_COMMANDS.contains(opcode)) {
                if (opcode == 0xD0 && params.length > 0) {
                    d.on = params[0] != 0; // a sensor panel's power area, kept in its on flag
                }
                continue;
            }
            int before = replies.size();
            endTest(d, replies);
            switch (opcode) {
                case 0xD0: // on/off: [1 on | 0 off, ...]; empty toggles
                    d.on = params.length == 0 ? !d.on : params[0] != 0;
                    if (d.on && d.brightness == 0) {
                        d.brightness = 100;
                    }
                    replies.add(status(d));
                    break;
                case 0xD2: // brightness: [0..100, 05, 00, p1, p2]
                    if (params.length > 0) {
                        d.brightness = Math.min(params[0] & 0xFF, 100);
                        d.on = d.brightness > 0;
                        replies.add(status(d));
                    }
                    break;
                case 0xE2: // colour / temperature
                    colour(d, params);
                    replies.add(status(d));
                    break;
                case 0xE0: // new address: [lo, hi]
                    if (params.length >= 2) {
                        d.address = (params[0] & 0xFF) | ((params[1] & 0xFF) << 8);
                        replies.add(status(d));
                    }
                    break;
                case 0xE3: // kick out: back to the factory mesh
                    d.kickOut();
                    break;
                case 0xF1: // credentials: [len, up to 8 bytes, seq 1..4]; [00 x9, FA] joins
                    credentials(d, params);
                    break;
                case 0xD7: // group: [1 add | 0 remove, lo, hi(, linkage)]
                    if (params.length >= 3) {
                        int group = (params[1] & 0xFF) | ((params[2] & 0xFF) << 8);
                        if (params[0] == 1) {
                            d.groups.add(group);
                            if (params.length >= 4 && params[3] != 0) {
                                d.linkedGroups.add(group);
                            } else {
                                d.linkedGroups.remove(group);
                            }
                        } else {
                            d.groups.remove(group);
                            d.linkedGroups.remove(group);
                        }
                    }
                    break;
                case 0xEE: // scene: [1, id, brightness, r, g, b, temperature] stores, [0, id] deletes (a sequence too)
                    if (params.length >= 2 && params[0] == 0) {
                        d.scenes.remove(params[1] & 0xFF);
                        d.sequences.remove(params[1] & 0xFF);
                    } else if (params.length >= 10 && params[0] == 3) { // sequence: [3, id, fade, hold, scene 1..6]
                        d.sequences.put(params[1] & 0xFF, java.util.Arrays.copyOfRange(params, 2, 10));
                    } else if (params.length >= 7 && params[0] == 1) {
                        d.scenes.put(params[1] & 0xFF, new int[]{params[2] & 0xFF, params[3] & 0xFF, params[4] & 0xFF, params[5] & 0xFF, params[6] & 0xFF});
                    }
                    break;
                case 0xEF: // load scene: [id, 05, 00]; an RGB lamp takes its r, g, b, another lamp its temperature, g, b
                    int[] scene = params.length > 0 ? d.scenes.get(params[0] & 0xFF) : null;
                    if (scene != null) {
                        d.brightness = Math.min(scene[0], 100);
                        d.on = d.brightness > 0;
                        d.colour[0] = MeshDevice.RGB_TYPES.contains(d.productType) ? scene[1] : scene[4];
                        d.colour[1] = scene[2];
                        d.colour[2] = scene[3];
                        replies.add(status(d));
                    } else if (params.length > 0 && (params[0] == 1 || params[0] == 2)) { // the firmware's presets: 1 all on, 2 all off
                        d.on = params[0] == 1;
                        if (d.on && d.brightness == 0) {
                            d.brightness = 100;
                        }
                        replies.add(status(d));
                    }
                    break;
                case 0xE4: // time: [year lo, year hi, month, day, hour, minute, second]
                    d.time = params.clone();
                    break;
                case 0xE5: // timers: [0, idx, ...] add, [1, idx] delete, [3, idx] enable, [4, idx] disable
                    timer(d, params);
                    break;
                case 0xF2: // a switch key sent by the app: [from lo, from hi, 04, 01, 0D] hands the lamp to its sensor (auto)
                    if (params.length >= 5 && params[2] == 0x04 && params[4] == 0x0D) {
                        d.flags = 1;
                        replies.add(status(d));
                    }
                    break;
                case 0xF5: // switch keys, broadcast: [switch lo, switch hi, 3 key bytes, 3 key bytes, slot 1..3, 0]; that switch keeps them
                    if (d.isSwitch && params.length >= 9 && d.address == ((params[0] & 0xFF) | ((params[1] & 0xFF) << 8))) {
                        d.keys.put(params[8] & 0xFF, java.util.Arrays.copyOfRange(params, 2, 8));
                    }
                    break;
                case 0xF8: // settings
                    settings(d, params, replies);
                    break;
                case 0xFD: // one packet of a longer frame: [serial, total, number from 1, length, up to 6 bytes]
                    framePart(d, params);
                    break;
                case OPCODE_GET_VERSION:
                    replies.add(version(d));
                    replies.add(status(d));
                    break;
                default:
                    break;
            }
            if (d.isSwitch) { // a switch keeps what it was sent but answers with no lamp record
                replies.subList(before, replies.size()).clear();
            }
        }
        return replies;
    }

    private static void colour(MeshDevice d, byte[] p) {
        if (p.length >= 7 && p[0] == 0x04) { // [04, R, G, B, 05, 00, dimming flag]: the colour at full value
            d.colour[0] = p[1] & 0xFF;
            d.colour[1] = p[2] & 0xFF;
            d.colour[2] = p[3] & 0xFF;
        } else if (p.length >= 5 && p[0] == 0x05) { // [05, value, 05, 00, a(, b)]
            d.colour[0] = p[1] & 0xFF;
            d.colour[1] = p[4] & 0xFF;
            if (p.length >= 6) {
                d.colour[2] = p[5] & 0xFF;
            }
        } else if (p.length >= 3 && p[0] == 0x06) { // [06, mode, value, 05, 00(, scene)]: mode 1 top, 2 bottom, 3 up share (power)
            d.colour[p[1] == 2 ? 2 : p[1] == 1 || p[1] == 3 ? 1 : 0] = p[2] & 0xFF;
        } else if (p.length >= 6 && p[0] == 0x07 && p[1] == 0x01) { // [07, 01 levels, top?, top level, bottom?, bottom level, 05, 00, flag]
            if (p[2] != 0) {
                d.colour[1] = p[3] & 0xFF;
            }
            if (p[4] != 0) {
                d.colour[2] = p[5] & 0xFF;
            }
        } else if (p.length >= 6 && p[0] == 0x07 && p[1] == 0x02 && (p[2] != 0 || p[4] != 0)) { // [07, 02 temperature, top?, top value, bottom?, bottom value, 05, 00, flag]: the lamp's one temperature
            d.colour[0] = (p[2] != 0 ? p[3] : p[5]) & 0xFF;
            if (p[2] != 0) {
                d.floorTemperature[0] = p[3] & 0xFF;
            }
            if (p[4] != 0) {
                d.floorTemperature[1] = p[5] & 0xFF;
            }
        }
    }

    private static void credentials(MeshDevice d, byte[] p) {
        if (p.length < 10) {
            return;
        }
        int seq = p[9] & 0xFF;
        if (seq >= 1 && seq <= 4) {
            d.credentials[seq] = p.clone();
        } else if (seq == 0xFA && d.credentials[1] != null && d.credentials[3] != null) {
            d.meshName = text(d.credentials[1]) + text(d.credentials[2]);
            d.password = text(d.credentials[3]) + text(d.credentials[4]);
            for (int i = 0; i < d.credentials.length; i++) {
                d.credentials[i] = null;
            }
        }
    }

    private static String text(byte[] packet) {
        if (packet == null) {
            return "";
        }
        int len = Math.min(packet[0] & 0xFF, 8);
        return new String(packet, 1, len, StandardCharsets.US_ASCII);
    }

    private static void timer(MeshDevice d, byte[] p) {
        if (p.length < 2) {
            return;
        }
        int index = p[1] & 0xFF;
        switch (p[0]) {
            case 0:
                d.timers.put(index, p.clone());
                break;
            case 1:
                d.timers.remove(index);
                break;
            case 3:
            case 4:
                byte[] t = d.timers.get(index);
                if (t != null) {
                    t[0] = p[0];
                }
                break;
            default:
                break;
        }
    }

    private void settings(MeshDevice d, byte[] p, List<byte[]> replies) {
        if (p.length == 0) {
            return;
        }
        int sub = p[0] & 0xFF;
        if (sub == 0x02 && p.length >= 2 && (p[1] & 0xFF) == 0xFF) {
            replies.add(params(d));
        } else if (sub == 0x02 && p.length >= 3 && p[1] == 0x01) { // preview: the lamp shows the level
            d.brightness = Math.min(p[2] & 0xFF, 100);
            d.on = d.brightness > 0;
            replies.add(status(d));
        } else if (sub == 0x02 && p.length >= 3 && p[1] == 0x02) {
            d.maxBrightness = Math.min(p[2] & 0xFF, 100);
        } else if (sub == 0x02 && p.length >= 5 && p[1] == 0x05) { // daylight harvesting [02, 05, min dim, delay, speed(, speed hi)]
            d.settings.put(sub, p.clone());
        } else if (sub == 0x02 && p.length >= 4 && p[1] >= 3 && p[1] <= 6) { // factory parameter [02, type, lo, hi]
            int value = (p[2] & 0xFF) | ((p[3] & 0xFF) << 8);
            if (p[1] == 3) {
                d.pwmFrequency = value;
            } else if (p[1] == 4) {
                d.minPwmBrightness = value;
            } else if (p[1] == 5) {
                d.minAutoBrightness = value;
            } else {
                d.fadeTime = value;
            }
        } else if (sub == 0x03 && p.length >= 3 && p[1] == 0x02 && (p[2] & 0xFF) == 0xFF) {
            replies.add(motors(d));
        } else if (sub == 0x03 && p.length >= 5 && p[1] == 0x03) {
            int motor = p[2] & 0xFF;
            if (motor >= 1 && motor <= 4) {
                d.motors[motor - 1] = Math.min((p[3] & 0xFF) | ((p[4] & 0xFF) << 8), 0xFF);
            }
        } else if (sub == 0x02 && p.length >= 3 && p[1] == 0x07) { // circadian rhythm: 1 on, 0 off
            d.circadian = p[2] != 0;
        } else if (sub == 0x02 && p.length >= 2 && p[1] == 0x09) { // disable BLE: its radio goes off, it answers no more
            d.online = false;
        } else if (sub == 0x0B && p.length >= 2 && (p[1] == 1 || p[1] == 2)) { // emergency self-test: 1 function, 2 duration
            // A function test, or a duration test of no length, ends at once.
            d.runningTest = p[1];
            d.testEnds = System.currentTimeMillis() + (p[1] == 2 ? d.durationTestMillis : 0);
            endTest(d, replies);
        } else if (sub == 0x0B && p.length >= 2 && p[1] == 8) { // emergency stop: the running test ends, not logged
            d.runningTest = 0;
        } else if (sub == 0x0B && p.length >= 2 && p[1] == 3) { // emergency reset: the faults are cleared
            d.emergencyFaults = 0;
        } else if (sub == 0x0B && p.length >= 3 && p[1] == 5) { // emergency record [0B, 05, index from 1]
            replies.add(selfTest(d, p[2] & 0xFF, 7));
        } else if (sub == 0x0B && p.length >= 6 && p[1] == 6) { // monthly function test: week of month, weekday mask, hour, minute
            d.functionTestSchedule = new int[]{p[2] & 0xFF, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF};
        } else if (sub == 0x0B && p.length >= 6 && p[1] == 7) { // yearly duration test: month, day, hour, minute
            d.durationTestSchedule = new int[]{p[2] & 0xFF, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF};
        } else if (sub == 0x0A && p.length >= 10 && (p[1] == 1 || p[1] == 3)) { // static IPv4: 1 address and gateway, 3 mask and DNS
            String first = ip(p, 2), second = ip(p, 6);
            if (p[1] == 1) {
                d.staticIp = first;
                d.gateway = second;
            } else {
                d.mask = first;
                d.dns = second;
            }
        } else if (sub == 0x0A && p.length >= 2 && p[1] == 2) { // IP query: answered with type 6
            replies.add(ipAddress(d));
        } else if (sub == 0x09 && p.length >= 10) { // Wi-Fi text: [09, field, count, number from 1, id, 5 bytes]
            wifiText(d, p);
        } else {
            d.settings.put(sub, p.clone());
            if (sub == 0x01 && p.length >= 2) { // group/sensor settings: also kept by their key, 0x100 + key
                d.settings.put(0x100 | (p[1] & 0xFF), p.clone());
            }
        }
    }

    /**
     * A running self-test whose time is up is logged and its new record reported (type 8). The
     * stand-in has no clock of its own: a duration test that outlasts the command is ended when
     * the lamp next receives one.
     */
    private void endTest(MeshDevice d, List<byte[]> replies) {
        if (d.runningTest != 0 && System.currentTimeMillis() >= d.testEnds) {
            d.selfTests.add(new int[]{fiveMinutesSince2023(), (d.runningTest == 1 ? 0x40 : 0x80) | d.emergencyFaults});
            d.runningTest = 0;
            replies.add(selfTest(d, d.selfTests.size(), 8));
        }
    }

    /** The emergency log's clock: 5-minute steps since 2023-01-01 00:00 local time. */
    private static int fiveMinutesSince2023() {
        long start = java.time.LocalDateTime.of(2023, 1, 1, 0, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        return (int) (((System.currentTimeMillis() - start) / 300000L) & 0xFFFFFF);
    }

    private static String ip(byte[] p, int from) {
        return (p[from] & 0xFF) + "." + (p[from + 1] & 0xFF) + "." + (p[from + 2] & 0xFF) + "." + (p[from + 3] & 0xFF);
    }

    /** Joins a field's 5-byte pieces once all of them are in; pieces of another send (id) start it over. */
    private static void wifiText(MeshDevice d, byte[] p) {
        int field = p[1] & 0xFF, count = p[2] & 0xFF, number = p[3] & 0xFF;
        byte[][] parts = d.frameParts.get(-field);
        if (parts == null || parts.length != count + 1 || parts[0][0] != p[4]) {
            parts = new byte[count + 1][];
            parts[0] = new byte[]{p[4]};
            d.frameParts.put(-field, parts);
        }
        if (number < 1 || number > count) {
            return;
        }
        parts[number] = java.util.Arrays.copyOfRange(p, 5, 10);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            if (parts[i] == null) {
                return;
            }
            for (byte b : parts[i]) {
                if (b != 0) {
                    text.append((char) (b & 0xFF));
                }
            }
        }
        d.frameParts.remove(-field);
        d.wifi.put(field, text.toString());
    }

    /** Keeps the packets of a 0xFD frame by serial; the whole frame is stored under its first two bytes. */
    private static void framePart(MeshDevice d, byte[] p) {
        if (p.length < 4) {
            return;
        }
        int serial = p[0] & 0xFF, total = p[1] & 0xFF, number = p[2] & 0xFF, length = Math.min(p[3] & 0xFF, Math.min(6, p.length - 4));
        if (number < 1 || number > total) {
            return;
        }
        byte[][] parts = d.frameParts.get(serial);
        if (parts == null || parts.length != total) {
            parts = new byte[total][];
            d.frameParts.put(serial, parts);
        }
        parts[number - 1] = java.util.Arrays.copyOfRange(p, 4, 4 + length);
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part == null) {
                return;
            }
            frame.write(part, 0, part.length);
        }
        d.frameParts.remove(serial);
        byte[] whole = frame.toByteArray();
        if (whole.length >= 2) {
            d.frames.put(((whole[0] & 0xFF) << 8) | (whole[1] & 0xFF), whole);
        }
        if (whole.length >= 4 && whole[0] == 2 && whole[1] == 2) { // NLC timer: [02, 02, 0 add | 1 delete | 2 edit | 3 enable | 4 disable, index, ...]
            int index = whole[3] & 0xFF;
            if (whole[2] == 0 || whole[2] == 2) {
                d.nlcTimers.put(index, whole);
            } else if (whole[2] == 1) {
                d.nlcTimers.remove(index);
            } else if ((whole[2] == 3 || whole[2] == 4) && d.nlcTimers.containsKey(index)) {
                d.nlcTimers.get(index)[2] = whole[2];
            }
        }
    }

    // The 20-byte notifications: [0..2] sequence, [3..4] source, [7] opcode, [8..9] vendor, [10..19] record.

    private synchronized byte[] packet(MeshDevice d, int opcode, byte[] record) {
        byte[] data = new byte[20];
        sequence++;
        data[0] = (byte) sequence;
        data[1] = (byte) (sequence >> 8);
        data[2] = (byte) (sequence >> 16);
        data[3] = (byte) d.address;
        data[4] = (byte) (d.address >> 8);
        data[7] = (byte) opcode;
        data[8] = 0x11;
        data[9] = 0x02;
        System.arraycopy(record, 0, data, 10, 10);
        return data;
    }

    /** Type 0: address, online, brightness (0 when off), type, address high, colour (a floor lamp: temperature, top and bottom temperature), flags. */
    public byte[] status(MeshDevice d) {
        byte[] r = new byte[10];
        r[0] = (byte) d.address;
        r[1] = (byte) (d.online ? 1 : 0);
        r[2] = (byte) (d.on ? d.brightness : 0);
        r[3] = (byte) d.productType;
        r[4] = (byte) (d.address >> 8);
        r[5] = (byte) d.colour[0];
        boolean floor = MeshDevice.FLOOR_TYPES.contains(d.productType);
        r[6] = (byte) (floor ? d.floorTemperature[0] : d.colour[1]);
        r[7] = (byte) (floor ? d.floorTemperature[1] : d.colour[2]);
        r[8] = (byte) d.flags;
        r[9] = 0;
        return packet(d, OPCODE_STATUS, r);
    }

    /** Type 7 (a record asked for) or 8 (a test just logged): address, online, record index, total, 24-bit stamp (4..6), result (8). */
    public byte[] selfTest(MeshDevice d, int index, int type) {
        byte[] r = new byte[10];
        r[0] = (byte) d.address;
        r[1] = (byte) (d.online ? 1 : 0);
        r[2] = (byte) index;
        r[3] = (byte) d.selfTests.size();
        if (index >= 1 && index <= d.selfTests.size()) {
            int[] test = d.selfTests.get(index - 1);
            r[4] = (byte) test[0];
            r[5] = (byte) (test[0] >> 8);
            r[6] = (byte) (test[0] >> 16);
            r[8] = (byte) test[1];
        }
        r[9] = (byte) type;
        return packet(d, OPCODE_STATUS, r);
    }

    /** Type 6: address, IPv4 address in bytes 5..8: the static one, or the DHCP one once on Wi-Fi (0.0.0.0 before). */
    public byte[] ipAddress(MeshDevice d) {
        byte[] r = new byte[10];
        r[0] = (byte) d.address;
        String ip = d.staticIp != null ? d.staticIp : d.wifi.containsKey(2) ? d.dhcpIp : "0.0.0.0";
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4 && i < parts.length; i++) {
            r[5 + i] = (byte) Integer.parseInt(parts[i].trim());
        }
        r[9] = 6;
        return packet(d, OPCODE_STATUS, r);
    }

    /** Type 2: address, version "a.b.c" in bytes 6..8. */
    public byte[] version(MeshDevice d) {
        byte[] r = new byte[10];
        r[0] = (byte) d.address;
        String[] parts = d.version.split("\\.");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            r[6 + i] = (byte) Integer.parseInt(parts[i].trim());
        }
        r[9] = 2;
        return packet(d, OPCODE_STATUS, r);
    }

    /** Type 5: address low/high in 0 and 4, type in 3, motors 1-4 in 2, 5, 6, 7, 1 in 8. */
    public byte[] motors(MeshDevice d) {
        byte[] r = new byte[10];
        r[0] = (byte) d.address;
        r[4] = (byte) (d.address >> 8);
        r[3] = (byte) d.productType;
        r[2] = (byte) d.motors[0];
        r[5] = (byte) d.motors[1];
        r[6] = (byte) d.motors[2];
        r[7] = (byte) d.motors[3];
        r[8] = 1;
        r[9] = 5;
        return packet(d, OPCODE_STATUS, r);
    }

    /** Type 249: address low/high in 0 and 4, max 2, min PWM 3, min auto 5, fade 6, PWM frequency 7. */
    public byte[] params(MeshDevice d) {
        byte[] r = new byte[10];
        r[0] = (byte) d.address;
        r[4] = (byte) (d.address >> 8);
        r[2] = (byte) d.maxBrightness;
        r[3] = (byte) d.minPwmBrightness;
        r[5] = (byte) d.minAutoBrightness;
        r[6] = (byte) d.fadeTime;
        r[7] = (byte) d.pwmFrequency;
        r[9] = (byte) 249;
        return packet(d, OPCODE_STATUS, r);
    }
}
