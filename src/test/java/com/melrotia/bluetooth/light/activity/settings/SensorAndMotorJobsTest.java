/*
 * Runs the app against a mesh read from a properties file whose device 0 is a sensor lamp and
 * device 1 a motor lamp. It checks what the group dimming screen's sensor, daylight-harvesting and
 * motor screens write into those devices, and what the scenes tab's auto preset does. start sets
 * the property before AppRun.start so NearbyMesh picks up that file, and defaultMesh clears it
 * after each test so later tests get the default mesh. The helpers chain screens in order: a group
 * is made, its dimming screen is opened from row 1, then the sensor screen, then daylight
 * harvesting from there.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static com.melrotia.bluetooth.light.activity.settings.Screens.addGroup;
import static com.melrotia.bluetooth.light.activity.settings.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import app.devicelist.ui.GroupListFragment;
import app.devicelist.ui.SceneListFragment;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/**
 * Sensor, daylight-harvesting and motor settings of a group, opened from its dimming screen, and the
 * scenes tab's auto preset, with a sensor lamp and a shade motor in the mesh.
 */
@RunWith(AppTestRunner.class)
public class SensorAndMotorJobsTest {

    private MainActivity main;
    /**
     * Devices 0 and 1 of that file; the tests read their settings, flags and motors directly.
     */
    private MeshDevice sensorLamp;
    private MeshDevice motorLamp;

    @Before
    public void start() throws Exception {
        // Must run before AppRun.start so that the mesh is built from this file.
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "src/test/resources/mesh/sensor-and-motor-lamps.properties");
        main = AppRun.start();
        sensorLamp = NearbyMesh.get().getDevices().get(0);
        motorLamp = NearbyMesh.get().getDevices().get(1);
    }

    @After
    public void defaultMesh() {
        // Clears the property even when a test fails, so other test classes see the default mesh.
        System.clearProperty(NearbyMesh.SETTINGS_PROPERTY);
    }

    /** Groups tab: the dimming screen of the group in row 1. */
    private LightDimmingActivity dimGroup() {
        // Row 1 holds the group the test made, because the all-lamps group takes row 0.
        View row = Screens.row(Screens.tab(main, GroupListFragment.class).findViewById(R.id.rv_swipe_group), 1);
        row.findViewById(R.id.line_dimmingGroup).performClick();
        return AppRun.next(main);
    }

    private SensorSettingsActivity sensorSettings() throws Exception {
        // A group of tile 0 only, whose single member must be the sensor lamp, since its settings
        // are read later.
        Group hall = addGroup(main, "Hall", 0);
        assertEquals(1, Screens.membersOnTheMesh(hall));
        LightDimmingActivity dimming = dimGroup();
        dimming.findViewById(R.id.btn_sensorDelay).performClick();
        return AppRun.next(dimming);
    }

    private DaylightHarvestingSettingActivity daylight() throws Exception {
        SensorSettingsActivity sensor = sensorSettings();
        sensor.findViewById(R.id.ib_dhSetting).performClick();
        return AppRun.next(sensor);
    }

    @Test
    public void sensorHoldTimeIsSavedToTheGroupsSensorLamp() throws Exception {
        SensorSettingsActivity sensor = sensorSettings();
        ((NumberPickerView) sensor.findViewById(R.id.picker_holdTime)).setValue(20);
        sensor.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(sensor::isFinishing);

        // The hold time of 20 lands at index 2 of the sensor lamp's settings entry 0x101.
        assertArrayEquals(new byte[]{1, 1, 20, 0}, sensorLamp.settings.get(0x101));
    }

    @Test
    public void savingTheSensorLampsOwnSettingsKeepsItsColour() throws Exception {
        LampRun.lampsAddedEarlier();
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.DEVICES);
        // Leaving the devices tab and coming back refreshes the lamp list, and a long press on row
        // 1 opens that lamp's own dimming screen.
        LampRun.row(main.findViewById(R.id.rv_lamps), 1).performLongClick();
        LightDimmingActivity dimming = AppRun.next(main);
        // Saturation is read before saving, so the check below can show it was left unchanged.
        int saturation = Lights.getByMeshAddress(1).getSaturation();
        dimming.findViewById(R.id.btn_sensorDelay).performClick();
        SensorSettingsActivity sensor = AppRun.next(dimming);
        ((NumberPickerView) sensor.findViewById(R.id.picker_holdTime)).setValue(20);
        sensor.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(sensor::isFinishing);

        assertArrayEquals(new byte[]{1, 1, 20, 0}, sensorLamp.settings.get(0x101));
        // Saving the sensor settings must leave situation at 1 and saturation as it was.
        assertEquals(1, Lights.getByMeshAddress(1).getSituation());
        assertEquals(saturation, Lights.getByMeshAddress(1).getSaturation());
    }

    @Test
    public void daylightHarvestingPresetIsSavedToTheGroupsSensorLamp() throws Exception {
        DaylightHarvestingSettingActivity daylight = daylight();
        // Picks the Mild preset before sending.
        daylight.findViewById(R.id.rb_mild).performClick();
        daylight.findViewById(R.id.btn_dhSend).performClick();
        waitFor(daylight::isFinishing);

        // The preset is written to the sensor lamp's settings entry under key 2.
        assertArrayEquals(new byte[]{2, 5, 30, 20, 30}, sensorLamp.settings.get(2));
    }

    @Test
    public void daylightHarvestingPresetShowsItsValues() throws Exception {
        DaylightHarvestingSettingActivity daylight = daylight();
        daylight.findViewById(R.id.rb_soft).performClick();

        // With Soft picked, the screen shows 50, 60 and 6.0 among its labels.
        assertTrue(AppRun.texts(daylight).containsAll(Arrays.asList(
                "Soft", "Mild", "Aggressive", "Custom", "Minimum dim level", "50", "Delay time", "60", "Speed", "6.0", "Send")));
    }

    @Test
    public void motorButtonMovesTheGroupsShade() throws Exception {
        Group blinds = addGroup(main, "Blinds", 1);
        assertEquals(1, Screens.membersOnTheMesh(blinds));
        LightDimmingActivity dimming = dimGroup();
        dimming.findViewById(R.id.btn_motorset).performClick();
        MotorSettingActivity motor = AppRun.next(dimming);
        // Three taps on the right arrow should move shade 0 three steps.
        for (int i = 0; i < 3; i++) {
            motor.findViewById(R.id.image_1_right).performClick();
            AppRun.idle(300);
        }
        // The motor counter reaches 3 only after the commands arrive.
        waitFor(() -> motorLamp.motors[0] == 3);

        assertEquals(3, motorLamp.motors[0]);
        // The sensor lamp is not in the Blinds group, so its motor must not move.
        assertEquals(0, sensorLamp.motors[0]);
    }

    @Test
    public void autoPresetHandsEveryLampToItsSensor() {
        AppRun.tab(main, AppRun.SCENES);
        View auto = Screens.tab(main, SceneListFragment.class).findViewById(R.id.rl_scene3);
        // The auto tile must be visible with this mesh.
        assertEquals(View.VISIBLE, auto.getVisibility());
        auto.performClick();
        AppRun.idle(300);

        // Auto sets flags to 1 in both the sensor lamp and the motor lamp.
        assertEquals(1, sensorLamp.flags);
        assertEquals(1, motorLamp.flags);
    }
}
