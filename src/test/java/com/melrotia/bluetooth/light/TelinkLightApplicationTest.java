package com.melrotia.bluetooth.light;

import static com.melrotia.bluetooth.light.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melrotia.bluetooth.light.model.LocalPinLampData;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.util.AppFiles;
import app.util.EncryptUtils;

/** The application as the manifest starts it, and its first run (doInit2, as MainActivity calls it). */
@RunWith(AppTestRunner.class)
public class TelinkLightApplicationTest {

    private TelinkLightApplication app;

    @Before
    public void setUp() {
        // Pins lives as long as the test JVM; a run starts with no zone, as a fresh install does.
        Pins.getInstance().getPins().clear();
        app = (TelinkLightApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstRunLeavesOneZoneWhoseMeshNameComesFromItsPin() {
        assertNotNull(app.getPinLampSession());
        assertNotNull(app.getLocalDataSession());

        app.doInit2();

        List<Pin> pins = Pins.getInstance().getPins();
        assertEquals(1, pins.size());
        Pin zone = Pins.getInstance().getCurrentPin();
        assertEquals(17, zone.getData().length());
        assertTrue(zone.isHighPermission());
        assertEquals("GJ" + EncryptUtils.encrypt("MESH_SALT_PLACEHOLDER" + zone.getData()).substring(0, 10),
                Mesh.getInstance().name);
        assertEquals(zone.getData(), Mesh.getInstance().password);
        assertEquals("DemoMesh", Mesh.getInstance().factoryName);

        // The zone's lamp data row and the pins file are written in the background.
        await(() -> app.getPinLampSession().getLocalPinLampDataDao().count() == 1
                && AppFiles.readFile("pinData", null).contains(zone.getData()));
        LocalPinLampData row = app.getPinLampSession().getLocalPinLampDataDao().loadAll().get(0);
        assertEquals(zone.getData(), row.getPin());
        assertTrue(row.getLampData().contains("\"pin\":\"" + zone.getData() + "\""));
    }

    @Test
    public void aLaterStartKeepsTheSavedZone() {
        app.doInit2();
        String pin = Pins.getInstance().getCurrentPin().getData();
        await(() -> AppFiles.readFile("pinData", null).contains(pin));

        // A new process: no zone in memory, the files and preferences stay.
        Pins.getInstance().getPins().clear();
        app.doInit2();
        await(() -> Pins.getInstance().getCurrentPin() != null);

        assertEquals(1, Pins.getInstance().getPins().size());
        assertEquals(pin, Pins.getInstance().getCurrentPin().getData());
    }
}
