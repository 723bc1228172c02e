/*
 * Starts the app through AppRun and checks the result against NearbyMesh, the device list the app
 * logs in to. The first two tests begin with AppRun.start and inspect the main screen and the
 * mesh. The third stops at the splash screen, refuses the permissions, and checks that no further
 * screen is started.
 */
package com.melrotia.bluetooth.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;

import mesh.NearbyMesh;

/** The start as a phone runs it: splash, permissions, main screen logged in to the stand-in mesh. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void theStartReachesTheMainScreenLoggedInWithItsLampsShown() throws Exception {
        MainActivity main = AppRun.start();

        assertNotNull(TelinkLightApplication.getInstance().getConnectDevice());
        // Looks for the third lamp's generated name among the texts shown on the main screen, so
        // the lamp must be drawn in the list and not only loaded.
        assertTrue(AppRun.texts(main).contains(Light.getNewLampName(3)));
        // the stand-in mesh's three lamps; its wall switch is no lamp
        assertEquals(3, Lights.getLights().size());
    }

    @Test
    public void aTapOnALampSwitchesItInTheMesh() throws Exception {
        MainActivity main = AppRun.start();
        // Checking that the lamp is on before the tap means the later false can only come from the
        // tap.
        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:02").on);

        AppRun.clickText(main, Light.getNewLampName(2));
        // Gives the app 1500 ms to run the switch command through the mesh before the device's
        // state is read.
        AppRun.idle(1500);

        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:02").on);
        // The lamp with the neighbouring MAC stays on, so the tap reached one device and not the
        // whole mesh.
        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:01").on);
    }

    @Test
    public void refusedPermissionsCloseTheSplashWithoutTheMainScreen() throws Exception {
        Activity splash = AppRun.launch().get();
        AppRun.playSplash(splash);
        AppRun.clickText(splash, splash.getString(R.string.I_know));
        AppRun.answerPermissions(splash, false);
        String refused = String.join(" ", AppRun.texts(splash));
        assertTrue(refused.contains(splash.getString(R.string.bluetooth_scan)));
        // Two enumeration commas side by side would mean an empty permission name was joined into
        // the refusal message.
        assertFalse(refused.contains("、、"));
        AppRun.clickText(splash, splash.getString(R.string.I_know));

        // A finishing splash with no next started activity shows that the refusal closes the app
        // instead of opening the main screen.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
