/*
 * Turns off the radio of one lamp and then of the all-lamps group from the disable-BLE screen, and
 * checks each step against the devices' online flags in NearbyMesh. The screen holds one fragment
 * per tab, lamps first and groups second. page picks a fragment's table by index, so that index
 * has to follow the tab order.
 */
package com.melrotia.bluetooth.light.activity.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.google.android.material.tabs.TabLayout;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import app.util.LampDataSync;
import mesh.NearbyMesh;

/** Disable BLE from the system tab: a lamp from the lamp tab, then the all-lamps group from the group tab. */
@RunWith(AppTestRunner.class)
public class DisableBLEActivityTest {


    /**
     * Uses the order of getFragments as the page order; a fragment without a view yet would make
     * getView null and throw, which is why the group tab is selected and idled before page 1 is
     * read.
     */
    private static RecyclerView page(AppCompatActivity screen, int index) {
        List<Fragment> pages = screen.getSupportFragmentManager().getFragments();
        return pages.get(index).getView().findViewById(R.id.params_table_data);
    }

    @Test
    public void aLampThenAGroupTurnTheirRadioOff() throws Exception {
        MainActivity main = AppRun.start();
        LampDataSync.sync(); // as the scan screen does once lamps are added: the all-lamps group appears
        LampRun.run(1500);
        AppRun.tab(main, AppRun.SYSTEM);
        main.findViewById(R.id.rl_disable_ble).performClick();
        // clickText reports whether it found the text, so the assertion fails if the confirm
        // dialog never showed.
        assertTrue(AppRun.clickText(main, main.getString(R.string.confirm)));
        AppCompatActivity screen = AppRun.next(main);

        // Row 1 is the second lamp; the asserts tie it to the device ending in 00:02, and the
        // device ending in 00:03 staying online shows that only that lamp went off.
        View lamp2 = LampRun.row(page(screen, 0), 1);
        lamp2.findViewById(R.id.btn_light_list_action).performClick();
        LampRun.run(1500);
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:02").online);
        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:03").online);

        ((TabLayout) screen.findViewById(R.id.tablayout_id_show)).getTabAt(1).select();
        AppRun.idle(500);
        LampRun.row(page(screen, 1), 0).findViewById(R.id.btn_light_list_action).performClick();
        LampRun.run(1500);
        // The group row turns off the remaining lamps too, including the one ending in 00:01 that
        // was never clicked on its own.
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:03").online);
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:01").online);
    }
}
