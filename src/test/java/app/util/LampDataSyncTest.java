/*
 * Checks that LampDataSync pushes a zone's lamps to the sync server and restores them on a fresh
 * install with the same pin. The test imports the pin, adds one lamp, syncs, and waits until the
 * server holds a version above 0 for that pin. It then deletes the local rows and reimports the
 * pin, which leaves Lights empty. After a second sync the lamp must be back and the local data
 * version must equal the server's.
 */
package app.util;

import static com.melrotia.bluetooth.light.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.callback.ResultCallback;
import server.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LampDataSyncTest {

    @Test
    public void zoneDataPutToTheServerComesBackOnAFreshInstallOfTheSamePin() throws Exception {
        StandInServers.start();
        String pin = "Hx4TqW8nLc2VbR6mZ";
        PinQrCode.importPin(false, "0&%@3&%@" + pin, "Zone", false);
        Light lamp = new Light();
        lamp.setLgtID("5");
        lamp.setMeshAddress(5);
        lamp.setLgtName("Hall lamp");
        lamp.setType("6");
        Lights.getLights().add(lamp);

        sync();
        // Waits until the server records a version above zero for the pin.
        await(() -> StandInServers.sync().version(pin) > 0);

        // a fresh install: no local data for the zone, which is imported again from its QR text
        TelinkLightApplication.getInstance().getPinLampSession().getLocalPinLampDataDao().deleteAll();
        PinQrCode.importPin(false, "0&%@3&%@" + pin, "Zone", false);
        // With no local rows, Lights is empty, so a lamp seen later can only come from the server.
        assertTrue(Lights.getLights().isEmpty());

        sync();

        assertEquals(1, Lights.getLights().size());
        assertEquals("Hall lamp", Lights.getLights().get(0).getLgtName());
        assertEquals(StandInServers.sync().version(pin), LightPrefs.getLocalDataVersion());
    }

    private static void sync() throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        // Either outcome sets done, so await ends on failure too, and the assertion then shows the
        // error message.
        LampDataSync.startSync(null, new ResultCallback<String>() {
            @Override
            public void onSuccess(String info) {
                done.set("ok");
            }

            @Override
            public void onError(String msg, Exception e) {
                done.set(msg);
            }
        });
        await(() -> done.get() != null);
        assertEquals("ok", done.get());
    }
}
