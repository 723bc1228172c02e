/*
 * Each test opens lamp 1's dimming screen through dimLampOne, answers a dialog through Screens,
 * and checks the local Lights store. For name and power, it also checks the zone the sync server
 * returns. zoneOnTheServer polls that server, since the upload may land after the local change.
 * The calibration test swaps the mesh settings file through a system property, which defaultMesh
 * clears after every test.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import mesh.NearbyMesh;
import server.StandInServers;

/**
 * The lamp's own settings on its dimming screen (a long press on the devices tab): its name and
 * rated power, kept in the zone and synced, and the one-touch auto-calibration sent to the lamp.
 */
@RunWith(AppTestRunner.class)
public class DimmingSettingsTest {

    @After
    public void defaultMesh() {
        // Without this, the sensor-lamp settings file would carry into later tests, because system
        // properties live as long as the JVM.
        System.clearProperty(NearbyMesh.SETTINGS_PROPERTY);
    }

    /** The devices tab's lamp at mesh address 1, long-pressed: its dimming screen. */
    private static LightDimmingActivity dimLampOne() throws Exception {
        MainActivity main = LampRun.devicesTab();
        LampRun.row((RecyclerView) main.findViewById(R.id.rv_lamps), 1).performLongClick();
        return AppRun.next(main);
    }

    /** The zone as the stand-in sync server holds it once the uploads this job started are in. */
    private static String zoneOnTheServer(Predicate<String> done) throws Exception {
        // The current pin's data identifies the zone in the getdata.php query.
        String pin = Pins.getInstance().getCurrentPin().getData();
        String zone = "";
        // There are at most 50 polls 100 ms apart, about 5000 ms in all, and the loop stops as
        // soon as done accepts the body. zone starts empty, so the first test sees no data.
        for (int i = 0; i < 50 && !done.test(zone); i++) {
            LampRun.run(100);
            try (InputStream in = new URL(StandInServers.sync().url() + "getdata.php?pin=" + pin).openStream()) {
                zone = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return zone;
    }

    @Test
    public void renameKeepsTheNewNameInTheZone() throws Exception {
        LightDimmingActivity dimming = dimLampOne();
        dimming.findViewById(R.id.light_name).performClick();
        Screens.answerInput("Desk");

        assertEquals("Desk", Lights.getByMeshAddress(1).getLgtName());
        String zone = zoneOnTheServer(z -> z.contains("\"Desk\""));
        // The body is passed as the failure message, so a mismatch shows the whole zone.
        assertTrue(zone, zone.contains("\"Desk\""));
    }

    @Test
    public void ratedPowerIsKeptInTheZone() throws Exception {
        LightDimmingActivity dimming = dimLampOne();
        dimming.findViewById(R.id.light_ratedPower).performClick();
        Screens.answerInput("36");

        assertEquals(36, Lights.getByMeshAddress(1).getRatedPower());
        // (?s) lets .* span line breaks. The 36 may be a number or a quoted string and must be
        // followed by a comma or a brace, so 360 does not match.
        Predicate<String> stored = zone -> zone.matches("(?s).*\"ratedPower\":\"?36\"?[,}].*");
        String zone = zoneOnTheServer(stored);
        assertTrue(zone, stored.test(zone));
    }

    @Test
    public void doneOnTheResetRatedPowerAsksAgain() throws Exception {
        LightDimmingActivity dimming = dimLampOne();
        dimming.findViewById(R.id.light_ratedPower).performClick();
        Screens.answerInput("0");
        // Confirming the reset 0 does not close the editor. It asks again, and the second answer
        // is the one kept.
        Screens.confirm(); // the field now reads "0W"
        Screens.answerInput("36");

        assertEquals(36, Lights.getByMeshAddress(1).getRatedPower());
    }

    @Test
    public void autoCalibrationReachesTheSensorLamp() throws Exception {
        // a floor lamp with a light sensor (type 6): its screen offers the calibration
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "src/test/resources/mesh/sensor-and-motor-lamps.properties");
        LightDimmingActivity dimming = dimLampOne();
        View calibrate = dimming.findViewById(R.id.btn_calibrate);
        // isShown requires the button and every parent to be visible, so the sensor type did
        // change the screen.
        assertTrue(calibrate.isShown());
        calibrate.performClick();
        String sent = dimming.getString(R.string.calibrate_user_finish_tip);
        // The test waits for the finish toast before reading what lamp 1 received.
        Screens.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        // Lamp 1 got the bytes under key 0x10a, while lamp 2 has nothing there, so the calibration
        // went to one lamp.
        assertArrayEquals(new byte[]{1, 0x0a, 1, 0}, LampRun.lamp(1).settings.get(0x10a));
        assertNull(LampRun.lamp(2).settings.get(0x10a));
    }
}
