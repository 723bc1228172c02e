package com.melrotia.bluetooth.light.activity.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import mesh.MeshDevice;
import mesh.NearbyMesh;

/** Scan and add: a lamp from the factory is found by the devices tab's scan and joined into the zone's mesh. */
@RunWith(AppTestRunner.class)
public class NearbyLampJoinTest {

    @Test
    public void aFactoryLampIsJoinedIntoTheMeshAtAFreeAddress() throws Exception {
        MainActivity main = AppRun.start();
        MeshDevice lamp = LampRun.newFromTheFactory("A4:C1:38:10:00:03");
        scanAndJoin(main, 22000);

        assertNotEquals(1, lamp.address);
        assertNotEquals(2, lamp.address);
        assertTrue(lamp.address > 0 && lamp.address <= 250);
        assertJoinedAndStored(lamp);
    }

    /** A chosen lamp at a group-range address (0x8000 and up) is joined through the mesh update instead. */
    @Test
    public void aFactoryLampAtAHighAddressIsJoinedByTheMeshUpdate() throws Exception {
        MainActivity main = AppRun.start();
        MeshDevice lamp = LampRun.newFromTheFactory("A4:C1:38:10:00:03");
        lamp.address = 0x8003;
        scanAndJoin(main, 5000);

        assertTrue(lamp.address > 2 && lamp.address <= 250);
        assertJoinedAndStored(lamp);
    }

    /** A new zone (17-character password): two factory lamps added from the scan screen, then the main screen switches one. */
    @Test
    public void lampsAddedInANewZoneAreSwitchedFromTheMainScreen() throws Exception {
        MainActivity main = AppRun.mainScreen();
        AppRun.connect(main);
        LampRun.devicesView(main).findViewById(R.id.title_iv_back).performClick();
        NearbyLampActivity scan = AppRun.next(main);
        LampRun.run(3000);
        RecyclerView list = scan.findViewById(R.id.rv_lamps);
        ((CheckBox) LampRun.row(list, 0).findViewById(R.id.check_isSelect)).performClick();
        ((CheckBox) LampRun.row(list, 1).findViewById(R.id.check_isSelect)).performClick();
        scan.findViewById(R.id.btn_join).performClick();
        assertTrue(AppRun.clickText(scan, scan.getString(R.string.join)));
        AppRun.await(() -> Lights.getLights().size() == 2);
        AppRun.back(scan, main);
        AppRun.await(() -> TelinkLightApplication.getInstance().getConnectDevice() != null);

        MeshDevice nearest = NearbyMesh.get().byMac("A4:C1:38:10:00:01"), second = NearbyMesh.get().byMac("A4:C1:38:10:00:02");
        LampRun.row(main.findViewById(R.id.rv_lamps), 1).performClick(); // the first lamp tile: the nearest, at the lower address
        AppRun.await(() -> !nearest.on);
        assertTrue(second.on);
    }

    /** The zone's lamps added earlier; the devices tab's scan, the lamp found chosen and joined; the join given this long. */
    private static void scanAndJoin(MainActivity main, int millis) throws InterruptedException {
        LampRun.lampsAddedEarlier();
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.DEVICES);
        LampRun.devicesView(main).findViewById(R.id.title_iv_back).performClick();
        NearbyLampActivity scan = AppRun.next(main);
        LampRun.run(3000);
        RecyclerView list = scan.findViewById(R.id.rv_lamps);
        ((CheckBox) LampRun.row(list, 0).findViewById(R.id.check_isSelect)).performClick();
        scan.findViewById(R.id.btn_join).performClick();
        assertTrue(AppRun.clickText(scan, scan.getString(R.string.join)));
        LampRun.run(millis);
    }

    /** The lamp is in the zone's mesh and the zone lists it once, at its new address. */
    private static void assertJoinedAndStored(MeshDevice lamp) {
        assertEquals(Mesh.getInstance().name, lamp.meshName);
        List<Light> stored = Lights.getByMacAddress(lamp.mac);
        assertEquals(1, stored.size());
        assertEquals(lamp.address, stored.get(0).getMeshAddress());
    }
}
