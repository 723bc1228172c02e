package com.melrotia.bluetooth.light.activity.pannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.scan.DeviceScanningActivity;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ActivityReflector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.switches.PushPanelSimpleViewHolder;

import mesh.MeshDevice;
import mesh.NearbyMesh;

/**
 * The switch and sensor jobs from the main screen's switches tab, against the stand-in mesh of
 * stubs/mesh/panels.properties (three lamps; switches of type 11, 14 and 23; sensors 161 and 167).
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchJobsTest {

    private MainActivity main;

    @Before
    public void mainScreen() throws Exception {
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "stubs/mesh/panels.properties");
        main = AppRun.mainScreen();
        AppRun.connect(main);
    }

    /** The switches tab's scan button, then the scan screen until it has added every device nearby. */
    private ActivityController<DeviceScanningActivity> scanFromTheSwitchesTab() throws Exception {
        AppRun.tab(main, AppRun.SWITCHES);
        main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.btn_scan).performClick();
        ActivityController<DeviceScanningActivity> scan = Robolectric.buildActivity(DeviceScanningActivity.class,
                shadowOf(main).getNextStartedActivity());
        reflector(ActivityReflector.class, main).performPause();
        scan.setup();
        reflector(ActivityReflector.class, main).performStop(false, "scan");
        for (int i = 0; i < 60 && NearbyMesh.get().named(Mesh.getInstance().name).size() < 8; i++) {
            LampRun.run(500);
        }
        return scan;
    }

    /** Everything nearby added through the scan, back on the switches tab, logged in to the zone. */
    private RecyclerView switchesAdded() throws Exception {
        ActivityController<DeviceScanningActivity> scan = scanFromTheSwitchesTab();
        scan.get().findViewById(R.id.title_tv_confirm).performClick();
        scan.pause();
        // The main screen comes back to the front as the system brings it back.
        reflector(ActivityReflector.class, main).performRestart(true, "back");
        reflector(ActivityReflector.class, main).performResume(false, "back");
        scan.stop().destroy();
        assertTrue(AppRun.connect(main));
        return main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.rv_panels);
    }

    @Test
    public void panelsAreDrawnByTypeAndAKeyTapSwitchesTheLampItIsBoundTo() throws Exception {
        RecyclerView list = switchesAdded();
        // The type-11 switch's keys 1 and 2 were set to lamp 1, off and on (as its edit screen saves them).
        Switche panel = Switches.getByMacAddress("A4:C1:38:10:00:04").get(0);
        int lamp = Lights.getByMacAddress("A4:C1:38:10:00:01").get(0).getMeshAddress();
        panel.getKeySet().add(new SwitchKey(1, "1", new ArrayList<>(Arrays.asList(new SwitchValue(0, "" + lamp), new SwitchValue(1, "1")))));
        panel.getKeySet().add(new SwitchKey(2, "1", new ArrayList<>(Arrays.asList(new SwitchValue(0, "" + lamp), new SwitchValue(1, "3")))));
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.SWITCHES);

        System.out.println("DBG switches=" + Switches.getSwitches().size() + " items=" + list.getAdapter().getItemCount() + " shown=" + list.isShown() + " mesh=" + NearbyMesh.get().getDevices());
        List<String> holders = new ArrayList<>();
        View row = null;
        for (int i = 0; i < Switches.getSwitches().size(); i++) {
            View r = LampRun.row(list, i);
            holders.add(list.getChildViewHolder(r).getClass().getSimpleName());
            if (list.getChildViewHolder(r) instanceof PushPanelSimpleViewHolder) {
                row = r;
            }
        }
        assertEquals(Arrays.asList("PushPanelSimpleViewHolder", "PushPanelViewHolder", "FourTouchHolder",
                "ImageSwitchHolder", "ImageSwitchHolder"), holders);
        assertEquals(Lights.getByMeshAddress(lamp).getLgtName(), ((TextView) row.findViewById(R.id.btnSwitchScene2)).getText().toString());

        row.findViewById(R.id.line_push_btn_2).performClick();
        LampRun.run(300);
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:01").on);
        row.findViewById(R.id.line_push_btn_3).performClick();
        LampRun.run(300);
        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:01").on);
    }

    @Test
    public void scanAddsEachSwitchAndSensorToTheZoneAtItsOwnAddress() throws Exception {
        DeviceScanningActivity scan = scanFromTheSwitchesTab().get();

        assertEquals(5, Switches.getSwitches().size());
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            assertEquals(Mesh.getInstance().name, d.meshName);
            assertEquals(d.isSwitch, Switches.getByMeshAddress(d.address) != null);
            assertEquals(d.mac, Lights.getByMeshAddress(d.address).getMac());
        }
        Switche sensor = Switches.getByMacAddress("A4:C1:38:30:00:07").get(0);
        assertEquals("161", sensor.getType());
        assertEquals(7, sensor.getRealKeySet().size());
        assertEquals(String.format(scan.getString(R.string.scan_switch_count), 5),
                ((TextView) scan.findViewById(R.id.device_scan_swith)).getText().toString());
    }
}
