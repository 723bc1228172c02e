/*
 * Drives the mesh layer the way the screens do: the application starts and stops the light
 * service, commands go through the service or LightCommands, and results arrive as events on the
 * application. One listener collects every event of three kinds into a shared list that each test
 * then searches: scan results, login status changes, and online status records. NearbyMesh is
 * reloaded before each test so changes to the lamps, such as a new mesh name, do not leak into the
 * next test. Time moves by idling the main looper.
 */
package com.melrotia.bluetooth.light.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.model.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ble.decode.DeviceStatusDecoder;
import app.util.LightCommands;
import command.CommandFactory;
import command.ConfigCommandBuilder;
import dispatch.DeviceInfoRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.Listener;
import dispatch.OnlineStatusRequest;
import dispatch.Request;
import mesh.NearbyMesh;
import status.LightStatus;

/**
 * The mesh layer as the screens use it: the application starts the service, the screens send
 * through TelinkLightService and listen on the application; the lamps are the stand-in mesh of
 * stubs/mesh/nearby.properties (four devices in the factory mesh DemoMesh / CHANGE_ME).
 */
@RunWith(RobolectricTestRunner.class)
public class TelinkLightServiceTest {

    /**
     * Event names the application delivers to listeners; the test registers one listener for all
     * three.
     */
    private static final String LE_SCAN = "com.telink.bluetooth.light.EVENT_LE_SCAN";
    private static final String STATUS_CHANGED = "com.telink.bluetooth.light.EVENT_STATUS_CHANGED";
    private static final String ONLINE_STATUS = "com.telink.bluetooth.light.EVENT_ONLINE_STATUS";

    private TelinkLightApplication app;
    private final List<Request<String>> events = new ArrayList<>();
    /**
     * The same listener instance that is added in setUp must be passed to removeEventListener in
     * tearDown, hence the final field.
     */
    private final Listener<String> listener = events::add;

    @Before
    public void setUp() {
        NearbyMesh.reload();
        app = (TelinkLightApplication) RuntimeEnvironment.getApplication();
        app.addEventListener(LE_SCAN, listener);
        app.addEventListener(STATUS_CHANGED, listener);
        app.addEventListener(ONLINE_STATUS, listener);
        app.startLightService(TelinkLightService.class);
    }

    @After
    public void tearDown() {
        app.removeEventListener(listener);
        app.stopLightService(TelinkLightService.class);
    }

    /**
     * Runs the main looper's queued and delayed work for the given span of simulated time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Two seconds of looper time let the connection and login finish before the statuses are read.
     */
    private void login(String meshName, String password) {
        TelinkLightService.getInstance().autoConnect(CommandFactory.createLoginParams()
                .setMeshName(meshName).setPassword(password).setNotifyEnabled(true), 0);
        idle(2000);
    }

    /**
     * Collects the status of every DeviceInfoRequest in the order received. The login tests read 3
     * as a successful login and 4 as a failed one.
     */
    private List<Integer> statuses() {
        List<Integer> found = new ArrayList<>();
        for (Request<String> e : events) {
            if (e instanceof DeviceInfoRequest) {
                found.add(((DeviceInfoRequest) e).getExtra().status);
            }
        }
        return found;
    }

    /** The last status record of each lamp address in the ONLINE_STATUS events. */
    private DeviceStatusDecoder.DeviceInfo2 lastStatus(int address) {
        // Only infoType 0 records are taken as status here, and later events overwrite earlier
        // ones, so the result reflects the newest report. It is null if the lamp never reported.
        DeviceStatusDecoder.DeviceInfo2 last = null;
        for (Request<String> e : events) {
            if (e instanceof OnlineStatusRequest) {
                for (Object o : ((OnlineStatusRequest) e).getExtra()) {
                    DeviceStatusDecoder.DeviceInfo2 info = (DeviceStatusDecoder.DeviceInfo2) o;
                    if (info.infoType == 0 && info.meshAddress == address) {
                        last = info;
                    }
                }
            }
        }
        return last;
    }

    @Test
    public void scanListsTheNearbyFactoryLamps() {
        TelinkLightService.getInstance().startScan(ConfigCommandBuilder.create().setFactoryName("DemoMesh"));
        idle(1000);

        List<String> macs = new ArrayList<>();
        for (Request<String> e : events) {
            // Scan results arrive as DeviceInfoRequestB events; every lamp found must still be
            // outside a mesh, and the test expects four.
            if (e instanceof DeviceInfoRequestB) {
                DeviceInfo d = ((DeviceInfoRequestB) e).getExtra();
                assertFalse(d.inMesh);
                macs.add(d.macAddress);
            }
        }
        assertEquals(4, macs.size());
        assertTrue(macs.contains("A4:C1:38:10:00:01"));
    }

    @Test
    public void loginWithNameAndPasswordConnectsToTheNearestLamp() {
        login("DemoMesh", "CHANGE_ME");

        assertTrue(statuses().contains(3));
        // The connected device is checked by MAC address against the nearest lamp.
        assertEquals("A4:C1:38:10:00:01", app.getConnectDevice().macAddress);
    }

    @Test
    public void loginWithWrongPasswordDoesNotConnect() {
        login("DemoMesh", "wrong");

        // A wrong password leaves no connected device and must report status 4, never 3.
        assertNull(app.getConnectDevice());
        assertTrue(statuses().contains(4));
        assertFalse(statuses().contains(3));
    }

    @Test
    public void offToOneLampIsReportedOffWhileTheOthersStayOn() {
        login("DemoMesh", "CHANGE_ME");

        // Switches lamp 2 off. The status refresh that follows produces the ONLINE_STATUS records
        // that lastStatus reads.
        LightCommands.sendPowerMode(2, 0, 0);
        idle(200);
        TelinkLightService.getInstance().refreshStatus();
        idle(200);

        assertEquals(LightStatus.OFF, lastStatus(2).connectStatus);
        assertEquals(LightStatus.ON, lastStatus(1).connectStatus);
        assertEquals(LightStatus.ON, lastStatus(3).connectStatus);
    }

    @Test
    public void versionRequestBringsTheLampsVersion() throws InterruptedException {
        login("DemoMesh", "CHANGE_ME");

        LightCommands.requestVersion(3);
        String version = null;
        // Polls up to 40 rounds. Each round sleeps 50 ms of real time and idles the looper 100 ms,
        // then scans all events again for an infoType 2 record from lamp 3. It stops as soon as a
        // version is found.
        for (int i = 0; i < 40 && version == null; i++) {
            Thread.sleep(50);
            idle(100);
            for (Request<String> e : events) {
                if (e instanceof OnlineStatusRequest) {
                    for (Object o : ((OnlineStatusRequest) e).getExtra()) {
                        DeviceStatusDecoder.DeviceInfo2 info = (DeviceStatusDecoder.DeviceInfo2) o;
                        if (info.infoType == 2 && info.meshAddress == 3) {
                            version = info.version;
                        }
                    }
                }
            }
        }
        assertEquals("1.1.0", version);
    }

    @Test
    public void credentialsAndNewAddressJoinTheLampToTheMesh() {
        login("DemoMesh", "CHANGE_ME");
        TelinkLightService service = TelinkLightService.getInstance();
        // name "Home", password "secret": [length, up to 8 bytes, sequence 1..4], broadcast
        service.sendCommand((byte) 0xF1, 0xFFFF, packet("Home", 1));
        service.sendCommand((byte) 0xF1, 0xFFFF, packet("", 2));
        service.sendCommand((byte) 0xF1, 0xFFFF, packet("secret", 3));
        service.sendCommand((byte) 0xF1, 0xFFFF, packet("", 4));
        // Gives the lamp at address 3 the new address 42, written low byte first as {42, 0}.
        service.sendCommandExtended((byte) 0xE0, 3, new byte[]{42, 0}, 0x69, false);
        byte[] commit = new byte[10];
        commit[9] = (byte) 0xFA;
        idle(500);
        // The closing packet, marked by 0xFA in its last byte, is addressed to the new address 42.
        service.sendCommand((byte) 0xF1, 42, commit);
        idle(500);

        // Clearing the events keeps statuses from the first login out of what the second one
        // finds.
        events.clear();
        login("Home", "secret");
        DeviceInfo joined = app.getConnectDevice();
        assertNotNull(joined);
        // Logging in to the new mesh must reach the lamp that had address 3, now at 42 and in a
        // mesh.
        assertEquals("A4:C1:38:10:00:03", joined.macAddress);
        assertEquals(42, joined.meshAddress);
        assertTrue(joined.inMesh);
    }

    /**
     * Builds a 10-byte packet with the text's length at index 0, the ASCII bytes from index 1 and
     * the sequence number at index 9. "Home" with sequence 1 gives [4, 'H', 'o', 'm', 'e', 0, 0,
     * 0, 0, 1]. The text must fit in 8 bytes to leave index 9 for the sequence number.
     */
    private static byte[] packet(String text, int sequence) {
        byte[] p = new byte[10];
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        p[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, p, 1, bytes.length);
        p[9] = (byte) sequence;
        return p;
    }
}
