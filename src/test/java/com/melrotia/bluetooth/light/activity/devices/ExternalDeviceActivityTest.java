/*
 * Works the external devices list opened from the System tab of the LampRun.site app: shown states
 * and a delete, the UL924 settings, the BLE-Wi-Fi network setup, and a scan for new devices.
 * openTheList stores the list in a field that later steps read, so it must run before any row is
 * touched. device looks up a mesh device by its factory address. Each action is followed by
 * LampRun.run so the mesh replies arrive before the asserts.
 */
package com.melrotia.bluetooth.light.activity.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import mesh.MeshDevice;
import mesh.NearbyMesh;

/**
 * The external devices screen from the system tab, against the UL924 (6), BLE-Wi-Fi bridge (7) and
 * card reader (8) of stubs/mesh/site.properties, which the zone holds.
 */
@RunWith(AppTestRunner.class)
public class ExternalDeviceActivityTest {

    private MainActivity main;
    private RecyclerView list;

    @Before
    public void startWithTheDevicesInTheZone() throws Exception {
        main = LampRun.site();
    }

    private Activity openTheList() {
        AppRun.tab(main, AppRun.SYSTEM);
        main.findViewById(R.id.rl_device_info).performClick();
        Activity screen = AppRun.next(main);
        list = screen.findViewById(R.id.external_device_list);
        return screen;
    }


    /**
     * A linear search in which the first match wins; it returns null when no device has that
     * factory address, and a caller's field access would then throw.
     */
    private static MeshDevice device(int address) {
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.factoryAddress == address) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void listShowsTheOutsideDevicesWithTheirStateAndDeletesOne() throws Exception {
        Activity screen = openTheList();
        device(8).online = false; // the card reader loses power; the next status round reports it
        LampRun.run(2500);
        // Three rows follow addresses 6, 7 and 8: row 0 selected means the UL924 is shown online,
        // and row 2 unselected is the card reader just taken offline.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(LampRun.row(list, 0).findViewById(R.id.check_device).isSelected());
        assertFalse(LampRun.row(list, 2).findViewById(R.id.check_device).isSelected());

        // The first confirm click starts selecting, the row click picks the UL924, and the second
        // confirm asks to delete it; the Delete button must then be found in the dialog.
        screen.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.row(list, 0).performClick();
        screen.findViewById(R.id.title_tv_confirm).performClick();
        assertTrue(AppRun.clickText(screen, screen.getString(R.string.delete)));
        LampRun.run(3000);

        // After the delete, the light record for address 6 is gone and the list has two rows,
        // while the device itself is back in its factory mesh, not just forgotten by the app.
        assertNull(Lights.getByMeshAddress(6));
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(device(6).inFactoryMesh());
    }

    @Test
    public void ul924KeepsItsPowerLossAndResumeActions() throws Exception {
        openTheList();
        LampRun.row(list, 0).performLongClick();
        // The list's context is the list screen, because the screen returned by openTheList is not
        // kept in this test.
        Activity ul924 = AppRun.next((Activity) list.getContext());
        ((NumberPickerView) ul924.findViewById(R.id.np_sendInterval)).setValue(10);
        ((NumberPickerView) ul924.findViewById(R.id.np_onSetBrightness)).setValue(11);
        ul924.findViewById(R.id.rb_ulGroup_resume).performClick();
        ul924.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.run(3000);

        // off: the all-lamps group (id 32767, cut to a byte) at 0 %, every 10 s; resume: group 0 at 100 %
        assertArrayEquals(new byte[]{8, 1, (byte) 0xFA, (byte) 0xFF, 0, 10, 2, 0, 100}, device(6).settings.get(8));
        Light light = Lights.getByMeshAddress(6);
        // The stored light keeps the same interval, 10, and resume object, 2, that the frame above
        // carries.
        assertEquals(10, light.getRepeat());
        assertEquals(2, light.getOnObject());
        assertTrue(ul924.isFinishing());
    }

    @Test
    public void bleWifiGetsTheNetworkAndReadsItsAddressBack() throws Exception {
        Activity screen = openTheList();
        LampRun.row(list, 1).performLongClick();
        Activity wifi = AppRun.next(screen);
        ((EditText) wifi.findViewById(R.id.et_bwSSId)).setText("SiteNet");
        ((EditText) wifi.findViewById(R.id.et_bwPassword)).setText("site-pass-1");
        wifi.findViewById(R.id.tb_DHCP).performClick();
        wifi.findViewById(R.id.btn_bwSend).performClick();
        LampRun.run(2000);
        // Entries 2 and 3 of the device's wifi map hold the network name and password exactly as
        // typed.
        assertEquals("SiteNet", device(7).wifi.get(2));
        assertEquals("site-pass-1", device(7).wifi.get(3));
        assertTrue(wifi.isFinishing());

        LampRun.row(list, 1).performLongClick();
        Activity again = AppRun.next(screen);
        again.findViewById(R.id.tv_getIp).performClick();
        // 6000 ms covers the screen's 5 s wait with a second to spare.
        LampRun.run(6000); // the screen shows the answer after 5 s
        // The address the mesh device answers with is written into the IPv4 field of the reopened
        // screen.
        assertEquals("10.0.8.57", ((EditText) again.findViewById(R.id.et_ipV4Address)).getText().toString());
    }

    @Test
    public void scanFindsANewOutsideDeviceButNotTheLamps() throws Exception {
        LampRun.newFromTheFactory("A4:C1:38:20:00:08"); // a card reader and a lamp fresh from the factory
        LampRun.newFromTheFactory("A4:C1:38:10:00:02");
        Activity screen = openTheList();
        screen.findViewById(R.id.btn_scan_bottom).performClick();
        Activity scan = AppRun.next(screen);
        LampRun.run(3000);
        RecyclerView found = scan.findViewById(R.id.rv_lamps);
        // Two devices come fresh from the factory, yet only one row is found, so the scan lists
        // the outside device and not the lamp.
        assertEquals(1, found.getAdapter().getItemCount());
    }
}
