/*
 * Drives the scan screen's in-mesh page by clicks and checks the lamps that LampRun.lamp returns.
 * Each test opens the page through zoneLampsPage, finds a row by its shown name through row, and
 * acts on it. It then lets LampRun.run pass time before asserting, since lamp state changes only
 * after the app's commands run.
 */
package com.melrotia.bluetooth.light.activity.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.melrotia.bluetooth.light.LampRun.lamp;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;

import org.junit.Test;
import org.junit.runner.RunWith;

import mesh.MeshDevice;

/** Scan screen, lamps of the zone (its "in mesh" page): delete, blink to find one, connect to one. */
@RunWith(AppTestRunner.class)
public class NearbyLampJobsTest {

    @Test
    public void aCheckedLampIsDeletedBackToTheFactoryMesh() throws Exception {
        NearbyLampActivity scan = zoneLampsPage();
        MeshDevice third = lamp(3);

        ((CheckBox) row(scan, "ID003").findViewById(R.id.check_isSelect)).performClick();
        // The assertion on clickText's result fails the test if no view shows the delete text.
        scan.findViewById(R.id.btn_join).performClick();
        assertTrue(AppRun.clickText(scan, scan.getString(R.string.delete)));
        LampRun.run(3000);

        // Lamp 3 is back in its factory mesh at its factory address and is no longer stored. Lamp
        // 1 keeps the zone's mesh name, so only the checked lamp was removed.
        assertTrue(third.inFactoryMesh());
        assertEquals(third.factoryAddress, third.address);
        assertTrue(Lights.getByMacAddress(third.mac).isEmpty());
        assertEquals(Mesh.getInstance().name, lamp(1).meshName);
    }

    @Test
    public void aDoubleTappedLampBlinks() throws Exception {
        NearbyLampActivity scan = zoneLampsPage();

        // Two clicks in a row are the double tap.
        row(scan, "ID002").performClick();
        row(scan, "ID002").performClick();
        // By cumulative time, brightness is 1 at 1200 ms, 100 at 2700 ms and 1 again at 4200 ms, a
        // swap about every 1500 ms.
        LampRun.run(1200);
        assertEquals(1, lamp(2).brightness);
        LampRun.run(1500);
        assertEquals(100, lamp(2).brightness);
        LampRun.run(1500);
        assertEquals(1, lamp(2).brightness);
    }

    @Test
    public void aLongPressedLampIsConnectedTo() throws Exception {
        NearbyLampActivity scan = zoneLampsPage();
        // This line assumes a device is already connected. Compared with lamp 1 at the end, it
        // shows the connection moved from lamp 1 to lamp 3.
        String before = TelinkLightApplication.getInstance().getConnectDevice().macAddress;

        row(scan, "ID003").performLongClick();
        assertTrue(AppRun.clickText(scan, scan.getString(R.string.confirm)));
        LampRun.run(2000);

        assertEquals(lamp(1).mac, before);
        assertNotNull(TelinkLightApplication.getInstance().getConnectDevice());
        assertEquals(lamp(3).mac, TelinkLightApplication.getInstance().getConnectDevice().macAddress);
    }

    /** The devices tab's scan button, then the page of the lamps in the zone's mesh, scanned. */
    private static NearbyLampActivity zoneLampsPage() throws Exception {
        MainActivity main = LampRun.devicesTab();
        LampRun.devicesView(main).findViewById(R.id.title_iv_back).performClick();
        NearbyLampActivity scan = AppRun.next(main);
        LampRun.run(2000);
        // The in-mesh page gets 3000 ms to fill its rows before row looks them up.
        scan.findViewById(R.id.rb_meshIn).performClick();
        LampRun.run(3000);
        return scan;
    }

    /** The row of the scan list that shows a name. */
    private static View row(NearbyLampActivity scan, String name) {
        RecyclerView list = scan.findViewById(R.id.rv_lamps);
        // The loop stops when LampRun.row returns null, and the first row with matching name text
        // wins, so a duplicate name returns the earliest row.
        for (int i = 0; LampRun.row(list, i) != null; i++) {
            if (name.contentEquals(((TextView) LampRun.row(list, i).findViewById(R.id.tv_lampName)).getText())) {
                return LampRun.row(list, i);
            }
        }
        throw new AssertionError("no row shows " + name);
    }
}
