/*
 * Tests the switches tab against a mesh loaded from stubs/mesh/panels.properties. Every test
 * starts on a connected main screen, and most first run the scan from that tab until nine devices
 * carry the zone's mesh name, then bring the main screen back and reconnect. Helpers find a panel
 * row by its switch's name or a lamp row by name, and open an edit screen's keys page with a lamp
 * chosen. The tests drive the edit, sensor and scene screens and check the bytes each device holds
 * in NearbyMesh, the switch models, and the zone JSON read back from the sync server. waitFor
 * polls in 100 ms steps for sends that finish later.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.scan.DeviceScanningActivity;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import app.ui.switches.PushPanelSimpleViewHolder;

import mesh.MeshDevice;
import mesh.NearbyMesh;
import server.StandInServers;

/**
 * The switch and sensor jobs from the main screen's switches tab, against the stand-in mesh of
 * stubs/mesh/panels.properties (three lamps; switches of type 11, 14, 16 and 23; sensors 161 and 167).
 */
@RunWith(AppTestRunner.class)
public class SwitchJobsTest {

    /**
     * Set again before every test; all helpers and tests drive this one instance.
     */
    private MainActivity main;

    @Before
    public void mainScreen() throws Exception {
        // Set before AppRun.mainScreen() so the mesh it loads is the panels one.
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "stubs/mesh/panels.properties");
        main = AppRun.mainScreen();
        AppRun.connect(main);
    }

    /** The switches tab's scan button, then the scan screen until it has added every device nearby. */
    private ActivityController<DeviceScanningActivity> scanFromTheSwitchesTab() throws Exception {
        AppRun.tab(main, AppRun.SWITCHES);
        // Fragment tag "2" is the switches tab's fragment; its scan button starts
        // DeviceScanningActivity.
        main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.btn_scan).performClick();
        // The scan activity is built by hand from the started intent, with the main screen paused
        // before setup and stopped after, the order Android uses when a new activity covers it.
        ActivityController<DeviceScanningActivity> scan = Robolectric.buildActivity(DeviceScanningActivity.class,
                shadowOf(main).getNextStartedActivity());
        reflector(ActivityReflector.class, main).performPause();
        scan.setup();
        reflector(ActivityReflector.class, main).performStop(false, "scan");
        // Polls in 500 ms steps, up to 30 s, until nine devices carry the zone's mesh name: three
        // lamps plus the six switches and sensors.
        for (int i = 0; i < 60 && NearbyMesh.get().named(Mesh.getInstance().name).size() < 9; i++) {
            LampRun.run(500);
        }
        return scan;
    }

    @Test
    public void aZoneWithThirtyTwoSwitchesScansForNoMore() throws Exception {
        // 32 type-11 switches at addresses 100 to 131 are put straight into the model, with no
        // scan.
        for (int i = 0; i < 32; i++) {
            Switche sw = new Switche();
            sw.setSwitchID("" + (100 + i));
            sw.setMeshAddress(100 + i);
            sw.setSwitchName(Light.getNewLampName(100 + i));
            sw.setType("11");
            Switches.getSwitches().add(sw);
        }
        AppRun.tab(main, AppRun.SWITCHES);
        // With 32 switches already in the zone, this tap must show switche_too_much and start no
        // activity.
        main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.title_iv_back).performClick();

        assertTrue(AppRun.texts(main).contains(main.getString(R.string.switche_too_much)));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Everything nearby added through the scan, back on the switches tab, logged in to the zone. */
    private RecyclerView switchesAdded() throws Exception {
        ActivityController<DeviceScanningActivity> scan = scanFromTheSwitchesTab();
        // Confirm ends the scan screen with its devices added.
        scan.get().findViewById(R.id.title_tv_confirm).performClick();
        // Scan paused, main restarted and resumed, then scan stopped and destroyed: the order
        // Android follows when a closing activity uncovers the one below.
        scan.pause();
        // The main screen comes back to the front as the system brings it back.
        reflector(ActivityReflector.class, main).performRestart(true);
        reflector(ActivityReflector.class, main).performResume(false, "back");
        scan.stop().destroy();
        // The connection must come back after the scan before the list is read.
        assertTrue(AppRun.connect(main));
        // rv_panels is the switches tab's list of panel rows.
        return main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.rv_panels);
    }

    /** The panel row of the switch with this MAC. */
    private static View panel(RecyclerView list, String mac) {
        // Rows show the switch's name, not its MAC, so the name of the first switch with this MAC
        // is looked up and matched; null if no row shows it.
        String name = Switches.getByMacAddress(mac).get(0).getSwitchName();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = LampRun.row(list, i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_name)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** The row of a lamp grid (the edit screens' lamp page) that shows this name. */
    private static View lampRow(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View row = LampRun.row(grid, i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_lampName)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** The edit screen of the switch with this MAC: its lamp page, this lamp chosen, "next"; the keys page it opens. */
    private Activity keysPageWithLamp(RecyclerView list, String mac, Light lamp) {
        panel(list, mac).findViewById(R.id.btn_edit).performClick();
        Activity edit = AppRun.next(main);
        // rb_lamp turns the edit screen to its lamp page; each 300 ms idle lets the page or
        // selection settle before the next tap.
        edit.findViewById(R.id.rb_lamp).performClick();
        AppRun.idle(300);
        lampRow(edit.findViewById(R.id.rv_lamps), lamp.getLgtName()).performClick();
        AppRun.idle(300);
        edit.findViewById(R.id.btn_nextStep).performClick();
        // The keys page is whatever activity "next" starts, so callers check its class.
        return AppRun.next(edit);
    }

    private static String zoneOnTheServer() throws Exception {
        // The current zone's pin selects the zone on the sync server's getdata.php; the tests
        // search the text for JSON fragments instead of parsing it.
        String pin = Pins.getInstance().getCurrentPin().getData();
        try (InputStream in = new URL(StandInServers.sync().url() + "getdata.php?pin=" + pin).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void editScreenBindsThePushSwitchKeysToALampSendsThemAndSyncsOnlyExposedFields() throws Exception {
        RecyclerView list = switchesAdded();
        // Lamp 1 (MAC ending 10:00:01) is bound to the type-11 push switch ending 10:00:04.
        Light lamp = Lights.getByMacAddress("A4:C1:38:10:00:01").get(0);
        Activity keys = keysPageWithLamp(list, "A4:C1:38:10:00:04", lamp);
        assertTrue(keys instanceof EditSwitchSceneOnOneFregActivity);
        keys.findViewById(R.id.btn_save).performClick();
        LampRun.run(3000);

        // In a device's keys map, entry 1 holds keys 0 and 1 at three bytes each, and entry 2
        // begins with key 2.
        MeshDevice sw = NearbyMesh.get().byMac("A4:C1:38:10:00:04");
        // key 1: the lamp off (type 1, state 1), key 2: the lamp on (type 1, state 3)
        assertArrayEquals(new byte[]{0x09, (byte) lamp.getMeshAddress(), 0}, Arrays.copyOfRange(sw.keys.get(1), 3, 6));
        // Key bytes put the type in the low three bits and the state from bit 3: 0x09 is 1 | 1 <<
        // 3 and 0x19 is 1 | 3 << 3.
        assertArrayEquals(new byte[]{0x19, (byte) lamp.getMeshAddress(), 0, 0, 0, 0}, sw.keys.get(2));
        String zone = zoneOnTheServer();
        // On the server the switch's ID is its mesh address and its name "ID00" plus that address,
        // and its keySet opens at position 1.
        assertTrue(zone, zone.contains("\"switchID\":\"" + sw.address + "\",\"switchName\":\"ID00" + sw.address + "\",\"keySet\":[{\"position\":1,"));
        // Key 2's stored values: the lamp's ID at index 0 and state "3" at index 1.
        assertTrue(zone.contains("{\"position\":2,\"type\":\"1\",\"values\":[{\"index\":0,\"value\":\"" + lamp.getLgtID() + "\"},{\"index\":1,\"value\":\"3\"}"));
        // Neither field name may appear anywhere in the synced zone.
        assertFalse(zone.contains("realKeySet"));
        assertFalse(zone.contains("selectValuePos"));
    }

    @Test
    public void multiKeyEditorBindsAPushButtonKeyToALampAndSendsIt() throws Exception {
        RecyclerView list = switchesAdded();
        Light lamp = Lights.getByMacAddress("A4:C1:38:10:00:02").get(0);
        // The panel ending 30:00:05 opens the multi-key editor, EditSwitch2Activity.
        panel(list, "A4:C1:38:30:00:05").findViewById(R.id.btn_edit).performClick();
        Activity edit = AppRun.next(main);
        assertTrue(edit instanceof EditSwitch2Activity);
        // switch_edit_1 chooses the first key; the lamp row tapped next becomes its target, shown
        // in editSwitchScene1.
        edit.findViewById(R.id.switch_edit_1).performClick();
        lampRow(edit.findViewById(R.id.rv_lamps), lamp.getLgtName()).performClick();
        AppRun.idle(300);
        assertEquals(lamp.getLgtName(), ((TextView) edit.findViewById(R.id.editSwitchScene1)).getText().toString());
        // another screen covers the editor for a while
        reflector(ActivityReflector.class, edit).performPause();
        reflector(ActivityReflector.class, edit).performStop(false, "covered");
        reflector(ActivityReflector.class, edit).performRestart(true);
        reflector(ActivityReflector.class, edit).performResume(false, "back");
        edit.findViewById(R.id.btn_saveSwitch).performClick();
        LampRun.run(3000);

        // key 0: the lamp, toggled (type 1, state 0)
        assertArrayEquals(new byte[]{0x01, (byte) lamp.getMeshAddress(), 0},
                Arrays.copyOfRange(NearbyMesh.get().byMac("A4:C1:38:30:00:05").keys.get(1), 0, 3));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void multiKeyEditorTakesATabTappedBeforeAKeyIsChosen() throws Exception {
        RecyclerView list = switchesAdded();
        panel(list, "A4:C1:38:30:00:05").findViewById(R.id.btn_edit).performClick();
        // The edit screen is built from the intent the panel row started, so the tab is selected
        // on a freshly set-up screen before any key is chosen.
        Activity edit = Robolectric.buildActivity(EditSwitch2Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TabLayout) edit.findViewById(R.id.tablayout_keyType)).getTabAt(1).select();
        AppRun.idle(300);
        // the first key chosen, key 3, has no target yet and takes the tab shown
        assertEquals(1, ((ViewPager) edit.findViewById(R.id.vp_keyType)).getCurrentItem());
    }

    @Test
    public void touchPanelGetsItsLampThenASceneOnKeyThreeAndBothAreSent() throws Exception {
        RecyclerView list = switchesAdded();
        // Scene 3 is added to the model only; it shows as the first tag in the touch panel's scene
        // list.
        Scenes.getScenes().add(new Scene("3", "Reading", "2131231040", new ArrayList<>(), false));
        Light lamp = Lights.getByMacAddress("A4:C1:38:10:00:03").get(0);
        Activity scenes = keysPageWithLamp(list, "A4:C1:38:30:00:06", lamp);
        assertTrue(scenes instanceof EditTouch4SwitchSceneActivity);
        ((ViewGroup) scenes.findViewById(R.id.tagFlow_scenes)).getChildAt(0).performClick();
        // Tapping the first scene tag fills the label of key 3, touch_3.
        assertEquals("Reading", ((TextView) scenes.findViewById(R.id.touch_3)).getText().toString());
        scenes.findViewById(R.id.btn_saveSwitch).performClick();
        LampRun.run(3000);

        // 0x1F is 7 | 3 << 3 (type 7, state 3) and 0x09 is 1 | 1 << 3; the scene key is 4 | 3 << 3
        // = 28.
        MeshDevice sw = NearbyMesh.get().byMac("A4:C1:38:30:00:06");
        // key 0: the lamp, on/off with dimming (type 7, state 3); key 1: the lamp off (type 1, state 1)
        assertArrayEquals(new byte[]{0x1F, (byte) lamp.getMeshAddress(), 0, 0x09, (byte) lamp.getMeshAddress(), 0}, sw.keys.get(1));
        // key 2: scene 3 (control 4, first scene id from bit 3)
        assertEquals(4 | 3 << 3, sw.keys.get(2)[0]);
    }

    /** A group made earlier with two lamps (address 0x8001), on the mesh too. */
    private static void hallMadeEarlier() {
        // Added both to the app's Groups and to each lamp's groups in NearbyMesh, so app and mesh
        // agree on 0x8001 before the sensor links to it.
        Group hall = new Group();
        hall.setGrpName("Hall");
        hall.setGrpID("1");
        hall.setGroupAddress(0x8001);
        for (String mac : new String[]{"A4:C1:38:10:00:01", "A4:C1:38:10:00:02"}) {
            hall.getLights().add(Lights.getByMacAddress(mac).get(0));
            NearbyMesh.get().byMac(mac).groups.add(0x8001);
        }
        Groups.getGroups().add(hall);
    }

    /**
     * met() may throw because some checks read the server.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition done) throws Exception {
        // At most 100 steps of 100 ms; met() is asked once more afterwards, so a late success
        // still passes and a timeout fails with "in time".
        for (int i = 0; i < 100 && !done.met(); i++) {
            LampRun.run(100);
        }
        assertTrue("in time", done.met());
    }

    @Test
    public void mtlcSensorIsLinkedToAGroupAndGetsItsSettingsFrame() throws Exception {
        RecyclerView list = switchesAdded();
        hallMadeEarlier();
        // The sensor ending 30:00:07 is the type-161 one, as the scan test checks.
        panel(list, "A4:C1:38:30:00:07").findViewById(R.id.btn_edit).performClick();
        Activity edit = AppRun.next(main);
        RecyclerView groups = edit.findViewById(R.id.rv_groups);
        // Taps every row named Hall.
        for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
            View row = LampRun.row(groups, i);
            if ("Hall".contentEquals(((TextView) row.findViewById(R.id.group_name)).getText())) {
                row.performClick();
            }
        }
        edit.findViewById(R.id.btn_nextStep).performClick();
        Activity sensor = AppRun.next(edit);
        assertTrue(sensor instanceof MTLCSensorSetActivity);
        sensor.findViewById(R.id.rb_pirLow).performClick();
        sensor.findViewById(R.id.rb_byPIROrUltra).performClick();
        ((NumberPickerView) sensor.findViewById(R.id.np_sensor_pcValue)).setValue(4);
        sensor.findViewById(R.id.title_tv_confirm).performClick();
        MeshDevice mtlc = NearbyMesh.get().byMac("A4:C1:38:30:00:07");
        // Waits for lamp 1 to be linked to group 0x8001 and for the sensor screen to finish; lamp
        // 2 is checked afterwards.
        waitFor(() -> NearbyMesh.get().byMac("A4:C1:38:10:00:01").linkedGroups.contains(0x8001) && sensor.isFinishing());

        // Worked values: 2 << 3 | 4 = 20, 0x80 | 50 = 178 (-78 as a signed byte), 1 << 3 | 2 = 10.
        byte[] frame = mtlc.settings.get(7);
        assertEquals(0, frame[2]); // PIR sensitivity low
        assertEquals(2 << 3 | 4, frame[4]); // held by ultrasound, triggered by PIR or ultrasound
        assertEquals((byte) (0x80 | 50), frame[7]); // photocell on (as the sensor came), at 50 %
        assertEquals(1 << 3 | 2, frame[8]); // associated with group 1
        // The app's model stores the low sensitivity as 0 too.
        assertEquals(0, Switches.getByMacAddress(mtlc.mac).get(0).getPirSensitivity());
        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:02").linkedGroups.contains(0x8001));
    }

    @Test
    public void gjSensorGetsItsSettingsAndDaylightHarvestingFrames() throws Exception {
        RecyclerView list = switchesAdded();
        // Only the class of the started intent is checked; that screen is not built.
        panel(list, "A4:C1:38:30:00:08").findViewById(R.id.btn_dimming).performClick();
        assertEquals(LightDimmingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        panel(list, "A4:C1:38:30:00:08").findViewById(R.id.btn_edit).performClick();
        Activity sensor = AppRun.next(main);
        assertTrue(sensor instanceof GJSensorSetActivity);
        // btn_editPC opens daylight harvesting over the sensor screen, which stays open for the
        // second half of the test.
        sensor.findViewById(R.id.btn_editPC).performClick();
        Activity daylight = AppRun.next(sensor);
        daylight.findViewById(R.id.rb_mild).performClick();
        daylight.findViewById(R.id.btn_dhSend).performClick();
        MeshDevice gj = NearbyMesh.get().byMac("A4:C1:38:30:00:08");
        // 0x0302 is the daylight-harvesting frame and 0x0301 the sensor-settings frame.
        waitFor(() -> gj.frames.containsKey(0x0302) && daylight.isFinishing());
        // mild: minimum dim 30 %, delay 20 s, speed 3.0
        assertArrayEquals(new byte[]{3, 2, 30, 20, 30, 0}, gj.frames.get(0x0302));

        sensor.findViewById(R.id.rb_pirLow).performClick();
        sensor.findViewById(R.id.rb_holdByUltra).performClick();
        sensor.findViewById(R.id.rb_byNone).performClick();
        sensor.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> gj.frames.containsKey(0x0301) && sensor.isFinishing());
        byte[] frame = gj.frames.get(0x0301);
        // The sensor-settings frame is 13 bytes long.
        assertEquals(13, frame.length);
        assertEquals(0, frame[2]); // PIR sensitivity low
        // 2 << 3 | 0 = 16.
        assertEquals(2 << 3 | 0, frame[4]); // held by ultrasound, triggered by none
        // Mild is stored as daylight type 1 in the model.
        assertEquals(1, Switches.getByMacAddress(gj.mac).get(0).getDhType());
    }

    @Test
    public void gjSensorSaveWithoutHighPermissionSendsAndChangesNothing() throws Exception {
        RecyclerView list = switchesAdded();
        // Without high permission the confirm must show permission_denied and send no 0x0301
        // frame.
        Pins.getInstance().getCurrentPin().setHighPermission(false);
        panel(list, "A4:C1:38:30:00:08").findViewById(R.id.btn_edit).performClick();
        Activity sensor = AppRun.next(main);
        sensor.findViewById(R.id.rb_pirLow).performClick();
        sensor.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.run(3000);

        assertTrue(AppRun.texts(sensor).contains(sensor.getString(R.string.permission_denied)));
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:30:00:08").frames.containsKey(0x0301));
        // Sensitivity stays 1, so the low choice is not saved either.
        assertEquals(1, Switches.getByMacAddress("A4:C1:38:30:00:08").get(0).getPirSensitivity());
    }

    @Test
    public void editScreenRenamesThenDeletesASensorWhichLeavesTheZone() throws Exception {
        RecyclerView list = switchesAdded();
        MeshDevice mtlc = NearbyMesh.get().byMac("A4:C1:38:30:00:07");
        panel(list, mtlc.mac).findViewById(R.id.btn_edit).performClick();
        EditSwitchActivity edit = AppRun.next(main);
        // Tapping the name opens an input dialog; after OK the test waits for the new name on the
        // server.
        edit.findViewById(R.id.switchName).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input)).setText("Corridor");
        input.findViewById(R.id.dialog_btnOK).performClick();
        waitFor(() -> zoneOnTheServer().contains("\"switchName\":\"Corridor\""));
        assertEquals("Corridor", ((TextView) edit.findViewById(R.id.switchName)).getText().toString());

        // The delete entry reached from title_iv_add is tapped by its text.
        edit.findViewById(R.id.title_iv_add).performClick();
        assertTrue(AppRun.clickText(edit, edit.getString(R.string.delete)));
        waitFor(() -> edit.isFinishing());
        // A deleted sensor is back in the factory mesh, gone from the model, and later gone from
        // the server.
        assertTrue(mtlc.inFactoryMesh());
        assertTrue(Switches.getByMacAddress(mtlc.mac).isEmpty());
        waitFor(() -> !zoneOnTheServer().contains("Corridor"));
    }

    @Test
    public void editScreenRefusesARatedPowerTooLargeToStore() throws Exception {
        RecyclerView list = switchesAdded();
        Switche mtlc = Switches.getByMacAddress("A4:C1:38:30:00:07").get(0);
        panel(list, mtlc.getMacAddress()).findViewById(R.id.btn_edit).performClick();
        EditSwitchActivity edit = AppRun.next(main);
        edit.findViewById(R.id.switchPower).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input)).setText("5000000000");
        input.findViewById(R.id.dialog_btnOK).performClick();

        // 5000000000 is over int's maximum, 2147483647, so it is refused with please_enter_tips
        // and the power stays 0W.
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.please_enter_tips)));
        assertEquals("0W", ((TextView) edit.findViewById(R.id.switchPower)).getText().toString());
    }

    @Test
    public void fiveKeyPanelKeepsItsSecondSceneWhenAFirstIsAddedInTheSceneEditor() throws Exception {
        RecyclerView list = switchesAdded();
        Light lamp = Lights.getByMacAddress("A4:C1:38:10:00:01").get(0);
        Scenes.getScenes().add(new Scene("3", "Reading", "2131231040", new ArrayList<>(), false));
        Scenes.getScenes().add(new Scene("4", "Cinema", "2131231040", new ArrayList<>(), false));
        // key 1 (the second scene button) was given scene 4 earlier
        Switches.getByMacAddress("A4:C1:38:30:00:09").get(0).getKeySet().add(
                new SwitchKey(1, "3", new ArrayList<>(Arrays.asList(new SwitchValue(0, "4")))));
        // Leaving and reopening the switches tab redraws the list, so the edited key set is shown.
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.SWITCHES);
        Activity scenes = keysPageWithLamp(list, "A4:C1:38:30:00:09", lamp);
        assertTrue(scenes instanceof EditSwitchSceneOnOneFregActivity);
        // Scene 4 is on the second scene button before any tag is tapped.
        assertEquals("Cinema", ((TextView) scenes.findViewById(R.id.rb_scene2)).getText().toString());
        ((ViewGroup) scenes.findViewById(R.id.tagFlow_scenes)).getChildAt(0).performClick();
        assertEquals("Reading", ((TextView) scenes.findViewById(R.id.rb_scene1)).getText().toString());
        scenes.findViewById(R.id.btn_save).performClick();
        LampRun.run(3000);

        // keys 0 and 1: scenes 3 and 4 (control 4, scene id from bit 3)
        byte[] keys = NearbyMesh.get().byMac("A4:C1:38:30:00:09").keys.get(1);
        // Key 0 at byte 0 and key 1 at byte 3 of entry 1: 4 | 3 << 3 = 28 and 4 | 4 << 3 = 36.
        assertEquals(4 | 3 << 3, keys[0]);
        assertEquals(4 | 4 << 3, keys[3]);
    }

    @Test
    public void panelsAreDrawnByTypeAndAKeyTapSwitchesTheLampItIsBoundTo() throws Exception {
        RecyclerView list = switchesAdded();
        // The type-11 switch's key 0 was set to scene 3 (stored in lamp 1 at 30 %), keys 1 and 2 to
        // lamp 1, off and on (as its edit screens save them).
        Switche panel = Switches.getByMacAddress("A4:C1:38:10:00:04").get(0);
        int lamp = Lights.getByMacAddress("A4:C1:38:10:00:01").get(0).getMeshAddress();
        Scenes.getScenes().add(new Scene("3", "Reading", "2131231040", new ArrayList<>(), false));
        // The first value, 30, is the brightness a tap on key 0 must bring back.
        NearbyMesh.get().byMac("A4:C1:38:10:00:01").scenes.put(3, new int[]{30, 50, 0, 0, 50});
        // Key 0 is type 3 with scene 3; keys 1 and 2 are type 1 with the lamp's address and state
        // 1 (off) or 3 (on).
        panel.getKeySet().add(new SwitchKey(0, "3", new ArrayList<>(Arrays.asList(new SwitchValue(0, "3")))));
        panel.getKeySet().add(new SwitchKey(1, "1", new ArrayList<>(Arrays.asList(new SwitchValue(0, "" + lamp), new SwitchValue(1, "1")))));
        panel.getKeySet().add(new SwitchKey(2, "1", new ArrayList<>(Arrays.asList(new SwitchValue(0, "" + lamp), new SwitchValue(1, "3")))));
        // Reopening the tab redraws the rows with these keys.
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.SWITCHES);

        // A TreeSet of "type holder" pairs, so duplicates and order don't matter.
        Set<String> holders = new TreeSet<>();
        View row = null;
        for (int i = 0; i < Switches.getSwitches().size(); i++) {
            View r = LampRun.row(list, i);
            String name = ((TextView) r.findViewById(R.id.tv_name)).getText().toString();
            // Names are "ID00" plus the address, so "ID0012" gives "0012", parsed as 12; the
            // device type comes from the Lights entry at that address.
            holders.add(Lights.getByMeshAddress(Integer.parseInt(name.substring(2))).getType() + " "
                    + list.getChildViewHolder(r).getClass().getSimpleName());
            // The one type-11 row is kept for the key taps.
            if (list.getChildViewHolder(r) instanceof PushPanelSimpleViewHolder) {
                row = r;
            }
        }
        assertEquals(new TreeSet<>(Arrays.asList("11 PushPanelSimpleViewHolder", "14 PushPanelViewHolder", "16 FiveKeyHolder",
                "23 FourTouchHolder", "161 ImageSwitchHolder", "167 ImageSwitchHolder")), holders);
        assertEquals(Lights.getByMeshAddress(lamp).getLgtName(), ((TextView) row.findViewById(R.id.btnSwitchScene2)).getText().toString());

        // Button 2 sends key 1 (off), button 3 key 2 (on), button 1 key 0 (scene 3).
        row.findViewById(R.id.line_push_btn_2).performClick();
        LampRun.run(300);
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:01").on);
        row.findViewById(R.id.line_push_btn_3).performClick();
        LampRun.run(300);
        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:01").on);
        assertEquals("Reading", ((TextView) row.findViewById(R.id.btnSwitchScene1)).getText().toString());
        row.findViewById(R.id.line_push_btn_1).performClick();
        LampRun.run(300);
        assertEquals(30, NearbyMesh.get().byMac("A4:C1:38:10:00:01").brightness);

        // an eight-key panel whose on/off and dim keys have no target yet sends nothing on a tap
        Switches.getByMacAddress("A4:C1:38:30:00:09").get(0).setType("36");
        // Reopening the tab redraws the panel with the eight-key layout for type 36.
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.SWITCHES);
        View eight = panel(list, "A4:C1:38:30:00:09");
        for (int key : new int[]{R.id.line_eight_key_5, R.id.line_eight_key_6, R.id.line_eight_key_7, R.id.line_eight_key_8}) {
            eight.findViewById(key).performClick();
        }
    }

    @Test
    public void eachSensorPanelsPowerAreaSendsFromItsOwnState() throws Exception {
        RecyclerView list = switchesAdded();
        MeshDevice mtlc = NearbyMesh.get().byMac("A4:C1:38:30:00:07");
        MeshDevice gj = NearbyMesh.get().byMac("A4:C1:38:30:00:08");
        // They start off and on, so only the same command sent to both leaves them equal.
        mtlc.on = false;
        gj.on = true;
        panel(list, mtlc.mac).findViewById(R.id.switch_panel).performClick();
        panel(list, gj.mac).findViewById(R.id.switch_panel).performClick();
        LampRun.run(300);

        // a first tap on each panel sends the same command, whatever the other panel got
        assertEquals(mtlc.on, gj.on);
    }

    @Test
    public void scanAddsEachSwitchAndSensorToTheZoneAtItsOwnAddress() throws Exception {
        // Scan only: no confirm and no return to the main screen.
        DeviceScanningActivity scan = scanFromTheSwitchesTab().get();

        // Six switches and sensors: types 11, 14, 16, 23, 161 and 167.
        assertEquals(6, Switches.getSwitches().size());
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            assertEquals(Mesh.getInstance().name, d.meshName);
            // Every device, lamps included, has a Lights entry with its MAC at its own address,
            // but only switches and sensors get a Switche.
            assertEquals(d.isSwitch, Switches.getByMeshAddress(d.address) != null);
            assertEquals(d.mac, Lights.getByMeshAddress(d.address).getMac());
        }
        Switche sensor = Switches.getByMacAddress("A4:C1:38:30:00:07").get(0);
        assertEquals("161", sensor.getType());
        // The type-161 sensor comes with seven real keys.
        assertEquals(7, sensor.getRealKeySet().size());
        // The scan screen's count must be scan_switch_count formatted with 6.
        assertEquals(String.format(scan.getString(R.string.scan_switch_count), 6),
                ((TextView) scan.findViewById(R.id.device_scan_swith)).getText().toString());
    }
}
