/*
 * Runs the System tab's jobs on a started app: the circadian toggle, data sync, database export
 * and the instruction page. Each test starts on the System tab with toasts cleared, clicks a view,
 * and then polls with await, because the work ends off the main thread. One test swaps the sync
 * client's singleton by reflection so that it points at a closed port, and restores it in finally
 * so later tests sync normally.
 */
package com.melrotia.bluetooth.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import app.callback.ApiClient;
import app.util.AppFiles;
import mesh.MeshDevice;
import mesh.NearbyMesh;
import server.StandInServers;

/** The System tab's own jobs, clicked on the tab of a started app. */
@RunWith(AppTestRunner.class)
public class SystemTabTest {

    private MainActivity main;

    @Before
    public void startOnTheSystemTab() throws Exception {
        main = AppRun.startOn(AppRun.SYSTEM);
        // With the toasts cleared, getLatestToast stays null until this test's own job shows a
        // toast, so a toast left by an earlier test cannot satisfy await.
        ShadowToast.reset();
    }

    /**
     * Polls at most 100 times, each a 50 ms sleep plus AppRun.idle(200), so about 25 s in all. It
     * returns the last check, so the caller's assertTrue fails when the time runs out.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppRun.idle(200);
        }
        return done.getAsBoolean();
    }

    @Test
    public void circadianOffMarksEveryLampAndReachesTheMesh() throws Exception {
        main.findViewById(R.id.toggleBtn_physiological_data).performClick();

        // Waits on a single device first; once that one has flipped, the loops below check every
        // lamp and device.
        assertTrue(await(() -> !NearbyMesh.get().byMac("A4:C1:38:10:00:03").circadian));
        for (Light light : Lights.getLights()) {
            // 0 is what getIsCircadian must hold for every lamp after the toggle turns circadian
            // off.
            assertEquals(0, light.getIsCircadian());
        }
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            assertFalse(d.circadian);
        }
    }

    /** Points the app's sync client at this address (it reads the address once, when it is made). */
    private static void syncServerAt(String url) throws ReflectiveOperationException {
        System.setProperty("sync.server.url", url);
        // Replaces the static instance field of the nested SingletonHolder with a freshly built
        // client, so code that reads the holder next gets a client made after the property was
        // set.
        Constructor<ApiClient> client = ApiClient.class.getDeclaredConstructor();
        client.setAccessible(true);
        Field instance = Class.forName(ApiClient.class.getName() + "$SingletonHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, client.newInstance());
    }

    @Test
    public void circadianOffReachesTheMeshWhenTheDataSyncFails() throws Exception {
        // Port 0 makes the system pick a free port, and closing the socket at once leaves a port
        // where nothing listens, so the sync request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        syncServerAt("http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            main.findViewById(R.id.toggleBtn_physiological_data).performClick();

            assertTrue(await(() -> !NearbyMesh.get().byMac("A4:C1:38:10:00:03").circadian));
        } finally {
            // The restore runs in finally so the swapped client does not reach later tests, even
            // when the assertion above fails.
            syncServerAt(StandInServers.sync().url());
        }
    }

    @Test
    public void dataSyncUploadsTheZoneToTheSyncServer() throws Exception {
        String pin = Pins.getInstance().getCurrentPin().getData();
        // Reads the server's version for the current pin before the click; the later check needs a
        // strict increase, so the upload must really reach the server.
        int before = StandInServers.sync().version(pin);

        main.findViewById(R.id.sync_data).performClick();

        // Waits for any toast first, then compares its text, so a failure toast makes the equals
        // fail with that toast's text.
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(main.getString(R.string.sync_data_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> StandInServers.sync().version(pin) > before));
    }

    @Test
    public void exportCopiesTheDatabaseIntoTheLogFolder() throws Exception {
        // The app's database file is the name returned by getDatabasePath plus ".db"; its length
        // is compared with the copy's.
        File db = new File(TelinkLightApplication.getInstance().getDatabasePath("localpinlamp") + ".db");

        main.findViewById(R.id.rl_lamp_info_count_export).performClick();
        AppRun.clickText(main, main.getString(R.string.confirm));

        // The copy runs off the main thread; the toast tells that it is done.
        String done = main.getString(R.string.lamp_info_count_export_tip2);
        assertTrue(await(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        File copy = new File(AppFiles.getLogDirectory(), "localpinlamp.db");
        assertTrue(copy.exists());
        // Equal lengths show the whole file was copied, not just created.
        assertEquals(db.length(), copy.length());
    }

    @Test
    public void instructionShowsTheBundledGuidePage() throws Exception {
        main.findViewById(R.id.rl_app_instruction).performClick();
        Activity screen = AppRun.next(main);

        String url = shadowOf((WebView) screen.findViewById(R.id.wv_instruction)).getLastLoadedUrl();
        assertTrue(url.startsWith("file:///android_asset/web_index.html?"));
        // Opening and closing the asset proves that web_index.html is bundled; a missing asset
        // throws here.
        screen.getAssets().open("web_index.html").close();
    }
}
