/*
 * Round-trips one zone's data through LampDataStore. setUp installs a single checked pin and
 * empties the static model lists. The test links one lamp, group and scene, builds a LampData,
 * serializes it with Gson and saves it, then waits for the database row. It clears the lists,
 * loads the JSON back through a callback and parses it. The restored objects must be linked by
 * identity, and the all-lamps group and built-in scenes must come back without being stored.
 */
package app.util;

import static com.melrotia.bluetooth.light.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.LampData;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.model.Timers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import com.melrotia.bluetooth.light.TelinkLightApplication;

@RunWith(RobolectricTestRunner.class)
public class LampDataStoreTest {

    @Before
    public void setUp() {
        Pin zone = new Pin();
        zone.setData("zone-pin-0001");
        zone.setName("Office");
        zone.setChecked(true);
        ArrayList<Pin> pins = new ArrayList<>();
        pins.add(zone);
        Pins.getInstance().setPins(pins);
        // The model lists are static and outlive a test, so they are emptied before each one.
        clearStores();
    }

    /**
     * Also used mid-test so that what is checked later can only come from the stored data.
     */
    private static void clearStores() {
        Lights.getLights().clear();
        Groups.getGroups().clear();
        Scenes.getScenes().clear();
        Switches.getSwitches().clear();
        Timers.getTimers().clear();
    }

    @Test
    public void savesAndLoadsAZonesLampsGroupsAndScenes() {
        Light desk = new Light();
        desk.setLgtID("3");
        desk.setLgtName("Desk");
        desk.setType("1");
        desk.setMac("A4:C1:38:00:00:03");
        desk.setMeshAddress(3);
        Lights.getLights().add(desk);
        Group office = new Group();
        office.setGrpID("1");
        office.setGrpName("Office");
        office.setGroupAddress(32769);
        office.getLights().add(desk);
        Groups.getGroups().add(office);
        Scene evening = new Scene("3", "Evening", "1", null, false);
        evening.getLights().add(desk);
        Scenes.getScenes().add(evening);

        LampData data = new LampData();
        // buildLampData fills data from the current lists and must report success for the save to
        // mean anything.
        assertTrue(LampDataStore.buildLampData(data));
        // The Gson instance skips fields without @Expose, so only annotated fields reach the
        // stored JSON.
        LampDataStore.saveLampData(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(data));
        TelinkLightApplication app = (TelinkLightApplication) RuntimeEnvironment.getApplication();
        // The save finishes on another thread, so the looper is pumped until the zone's table
        // holds one row.
        await(() -> app.getPinLampSession().getLocalPinLampDataDao().count() == 1);

        clearStores();
        AtomicReference<String> stored = new AtomicReference<>();
        // The stored JSON arrives through the callback, and the wait below ends once it has been
        // set.
        LampDataStore.loadLampData(stored::set);
        await(() -> stored.get() != null);
        LampDataStore.parseLampData(stored.get());

        Light light = Lights.getByMeshAddress(3);
        assertNotNull(light);
        assertEquals("Desk", light.getLgtName());
        assertEquals("A4:C1:38:00:00:03", light.getMacAddress());
        Group group = Groups.getGroupById("1");
        assertEquals("Office", group.getGrpName());
        assertEquals(32769, group.getGroupAddress());
        // The group's lamp must be the same object found by address: parsing relinks references,
        // not copies.
        assertSame(light, group.getLights().get(0));
        assertTrue(light.getGroupAddrs().contains(32769));
        // the all-lamps group is rebuilt from the lamps
        assertNotNull(Groups.getGroupByAddress(65535));
        Scene scene = Scenes.findSceneById("3");
        assertEquals("Evening", scene.getScnName());
        // The scene is relinked to the same lamp object as the group.
        assertSame(light, scene.getLights().get(0));
        // the built-in scenes are added back, not stored
        assertNotNull(Scenes.findSceneById("1"));
    }
}
