/*
 * Opens the nearby mesh check from the system tab and makes it list every mesh in reach. It then
 * finds a mesh's header row by its label and acts on the lamp row right below it. Login goes
 * through the header's btn_connect_mesh, and switching and reset go through the lamp row after
 * that login, hence the waits between steps. headerOf returns the first header whose label matches
 * and fails the test when none does.
 */
package com.melrotia.bluetooth.light.activity.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.Test;
import org.junit.runner.RunWith;

import mesh.MeshDevice;
import mesh.NearbyMesh;

/** Nearby mesh check, from the system tab: the meshes in reach by name; log in to a mesh, switch or reset its lamp. */
@RunWith(AppTestRunner.class)
public class NearbyMeshCheckTest {

    @Test
    public void theFactoryMeshIsListedAndItsLampSwitchedAfterLogin() throws Exception {
        MainActivity main = AppRun.start();
        MeshDevice lamp = LampRun.newFromTheFactory("A4:C1:38:10:00:03");
        LampRun.lampsAddedEarlier();
        NearByDevicesCheckActivity check = openTheCheck(main);
        // The check gets 1500 ms to start its search for the zone's own mesh before the double
        // refresh.
        LampRun.run(1500);
        listEveryMeshInReach(check);

        RecyclerView list = check.findViewById(R.id.rv_nearby_devices);
        // The factory mesh is found by its label string, and its lamp is checked at the row at
        // factory + 1.
        int factory = headerOf(list, check.getString(R.string.nearby_check_mesh_out_lamp));
        assertEquals(lamp.mac, ((TextView) LampRun.row(list, factory + 1).findViewById(R.id.tv_mac)).getText().toString());
        LampRun.row(list, factory).findViewById(R.id.btn_connect_mesh).performClick();
        LampRun.run(3000);
        // The login is proven by the connected device's MAC, not by the click alone.
        assertEquals(lamp.mac, TelinkLightApplication.getInstance().getConnectDevice().macAddress);

        // Two clicks on the lamp row, and 500 ms later the lamp reports off.
        LampRun.row(list, factory + 1).findViewById(R.id.line_device).performClick();
        LampRun.row(list, factory + 1).findViewById(R.id.line_device).performClick();
        LampRun.run(500);
        assertFalse(lamp.on);
    }

    @Test
    public void aLampOfTheStoredZoneIsResetToItsFactoryMesh() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        NearByDevicesCheckActivity check = openTheCheck(main);
        // the zone's lamps are in the zone's own mesh; the nearest is listed first
        Pin zone = Pins.getInstance().getCurrentPin();
        MeshDevice lamp = NearbyMesh.get().byMac("A4:C1:38:10:00:01");
        LampRun.run(1500);
        listEveryMeshInReach(check);

        RecyclerView list = check.findViewById(R.id.rv_nearby_devices);
        int stored = headerOf(list, zone.getName());
        assertEquals(lamp.mac, ((TextView) LampRun.row(list, stored + 1).findViewById(R.id.tv_mac)).getText().toString());
        LampRun.row(list, stored).findViewById(R.id.btn_connect_mesh).performClick();
        LampRun.run(3000);
        // Reset is reached only after the 3000 ms login wait, through the row's delete menu and
        // then the reset text.
        LampRun.row(list, stored + 1).findViewById(R.id.right_menu_delete).performClick();
        AppRun.clickText(check, check.getString(R.string.nearby_check_lamp_reset));
        LampRun.run(1000);
        // The 1000 ms wait lets the reset reach the lamp before its mesh is checked.
        assertTrue(lamp.inFactoryMesh());
    }

    /** System tab → nearby mesh check. */
    private static NearByDevicesCheckActivity openTheCheck(MainActivity main) {
        LampRun.systemView(main).findViewById(R.id.rl_nearby_check).performClick();
        return AppRun.next(main);
    }

    /** It looks for the zone's own mesh first; refresh stops that, refresh again lists every mesh in reach. */
    private static void listEveryMeshInReach(NearByDevicesCheckActivity check) throws InterruptedException {
        check.findViewById(R.id.title_iv_add).performClick();
        check.findViewById(R.id.title_iv_add).performClick();
        // The listing from the second refresh gets 3000 ms before headers are searched.
        LampRun.run(3000);
    }

    /** The position of the mesh header whose zone label is {@code label}. */
    private static int headerOf(RecyclerView list, String label) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = LampRun.row(list, i);
            // Rows without tv_QRCodeName give null here and are skipped.
            TextView name = row.findViewById(R.id.tv_QRCodeName);
            if (name != null && label.contentEquals(name.getText())) {
                return i;
            }
        }
        throw new AssertionError("no mesh listed as " + label);
    }
}
