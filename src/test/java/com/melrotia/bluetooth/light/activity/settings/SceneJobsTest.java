/*
 * Drives the scenes tab of MainActivity, including its scene, quick-add and sequence screens, and
 * checks the Scene model against what the NearbyMesh devices store. start opens on the scenes tab.
 * Tests make scenes with Screens.addScene or groups with Screens.addGroup, then tap presets or
 * grid items and idle the looper so the commands reach the devices. lampsWithScene and allLamps
 * read the shared device list, so their results include every earlier step of the same test. The
 * asserted ids, 3 for the first scene and 71 for a sequence, are the ones the app hands out from
 * this starting state.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static com.melrotia.bluetooth.light.activity.settings.Screens.addGroup;
import static com.melrotia.bluetooth.light.activity.settings.Screens.addScene;
import static com.melrotia.bluetooth.light.activity.settings.Screens.answerInput;
import static com.melrotia.bluetooth.light.activity.settings.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import app.devicelist.ui.SceneListFragment;
import app.util.AddressAllocator;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/** The scenes tab's jobs and the sequence editor, run against the stand-in mesh. */
@RunWith(AppTestRunner.class)
public class SceneJobsTest {

    /**
     * Set again by start before each test.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Each test begins with the scenes tab shown.
        main = AppRun.startOn(AppRun.SCENES);
    }

    /**
     * The view is looked up again on each call, and Screens.tab drains the started activities, so
     * a later AppRun.next sees only the activity that the next tap opens.
     */
    private View scenesTab() {
        return Screens.tab(main, SceneListFragment.class);
    }

    /**
     * Holds only the scenes that a user makes; the preset tiles such as rl_scene1 sit outside it.
     */
    private GridView sceneGrid() {
        return scenesTab().findViewById(R.id.scene_newadd_gridview);
    }

    /**
     * Counts the devices whose scenes map has an entry for this id, which is how many lamps store
     * the scene.
     */
    private static int lampsWithScene(int id) {
        int n = 0;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.scenes.containsKey(id)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Switches are skipped, so true means every lamp matches on; an empty device list also gives
     * true.
     */
    private static boolean allLamps(boolean on) {
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (!d.isSwitch && d.on != on) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void allOffAndAllOnPresetsSwitchEveryLamp() {
        // rl_scene2 is expected to switch every lamp off, and rl_scene1 to switch them back on.
        scenesTab().findViewById(R.id.rl_scene2).performClick();
        AppRun.idle(300);
        assertTrue(allLamps(false));

        scenesTab().findViewById(R.id.rl_scene1).performClick();
        AppRun.idle(300);
        assertTrue(allLamps(true));
        // The presets must neither add nor drop lamps in the model, so three remain.
        assertEquals(3, Lights.getLights().size());
    }

    @Test
    public void theSceneListShowsNoSequenceRowInThisBuild() {
        assertFalse(scenesTab().findViewById(R.id.rb_sequences).isShown());
    }

    @Test
    public void aNewSceneIsStoredInTheTickedLamps() throws Exception {
        // Ticks lamp tiles 0 and 1, so two lamps should store the scene.
        Scene dinner = addScene(main, "Dinner", 0, 1);

        int id = Integer.parseInt(dinner.getScnID());
        // In this starting state the first scene made gets id 3.
        assertEquals(3, id);
        assertEquals(2, lampsWithScene(id));
        // the single-colour lamp keeps its level and its colour's 0-255 parts
        int colour = Lights.getByMeshAddress(1).getColor();
        // Lamp mesh address 1 is read as device 0, and only the first four stored values are
        // compared.
        assertArrayEquals(new int[]{100, Color.red(colour), Color.green(colour), Color.blue(colour)},
                Arrays.copyOf(NearbyMesh.get().getDevices().get(0).scenes.get(id), 4));
        // The new scene is the only item in the user grid.
        assertEquals(1, sceneGrid().getCount());
    }

    @Test
    public void tappingASceneRecallsItInTheLamps() throws Exception {
        addScene(main, "Bright", 0, 1, 2);
        // All lamps are switched off first, so the recall has a visible effect.
        scenesTab().findViewById(R.id.rl_scene2).performClick();
        AppRun.idle(300);
        assertTrue(allLamps(false));

        GridView grid = sceneGrid();
        // Tapping grid item 0 recalls Bright, which turns every lamp back on.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRun.idle(300);
        assertTrue(allLamps(true));
    }

    @Test
    public void editingASceneChangesItsIconAndName() throws Exception {
        Scene scene = addScene(main, "Dinner", 0);
        GridView grid = sceneGrid();
        // The long-press listener is called directly, and it opens the scene editor.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        SceneEditActivity edit = AppRun.next(main);

        edit.findViewById(R.id.img_scene_icon).performClick();
        // The request intent is kept so the result can be handed back by hand with receiveResult,
        // because Robolectric does not deliver activity results on its own.
        Intent asked = shadowOf(edit).peekNextStartedActivityForResult().intent;
        EditSceneMsgActivity icons = AppRun.next(edit);
        GridView iconGrid = icons.findViewById(R.id.edit_scene_icon);
        // Picks the icon at position 5, which the assert below maps to SceneIconTable index 5.
        iconGrid.performItemClick(iconGrid.getChildAt(5), 5, 5);
        icons.findViewById(R.id.title_tv_confirm).performClick();
        assertTrue(icons.isFinishing());
        shadowOf(edit).receiveResult(asked, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        edit.findViewById(R.id.tv_scene_name).performClick();
        answerInput("Supper");
        // The rename and the icon change are saved before the model is read.
        AppRun.settle();

        assertEquals(SceneIconTable.values()[5].getKey(), Scenes.findSceneById(scene.getScnID()).getIcon());
        assertEquals("Supper", Scenes.findSceneById(scene.getScnID()).getScnName());
    }

    /** Scenes tab's quick add: the first group ticked, one of its pickers set, saved. */
    private void quickAddForTheFirstGroup(int picker, int value) throws InterruptedException {
        // Switches to the scenes tab first, because a caller may have left the groups tab shown
        // after addGroup.
        AppRun.tab(main, AppRun.SCENES);
        scenesTab().findViewById(R.id.btn_addScene).performClick();
        FastAddSceneActivity fast = AppRun.next(main);
        // Row 1 is taken as the first group the test made.
        Screens.row(fast.findViewById(R.id.rv_choose_groups), 1).findViewById(R.id.cb_addGroups).performClick();
        ((NumberPickerView) fast.findViewById(picker)).setValue(value);
        fast.findViewById(R.id.btn_fastAddSave).performClick();
        // The screen finishes once the quick scene has been saved.
        waitFor(fast::isFinishing);
    }

    @Test
    public void fastAddMakesOneSceneForTheGroupAtThePickedLevel() throws Exception {
        Group hall = addGroup(main, "Hall", 0, 1);
        quickAddForTheFirstGroup(R.id.picker_group_brightness, 30);

        Scene scene = Scenes.findSceneById("3");
        // The name joins the picked level and the group name, so 30 and Hall give "30-Hall".
        assertEquals("30-Hall", scene.getScnName());
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            // Exactly the group's members store scene 3, and each of them stores 30 at index 0.
            assertEquals(d.groups.contains(hall.getGroupAddress()), d.scenes.containsKey(3));
            if (d.scenes.containsKey(3)) {
                assertEquals(30, d.scenes.get(3)[0]);
            }
        }
    }

    @Test
    public void aQuickSceneRecallsItsTemperatureInTheTemperatureLamp() throws Exception {
        // The group holds only tile 1.
        addGroup(main, "Warm", 1);
        quickAddForTheFirstGroup(R.id.picker_group_temperature, 20);
        // Leaving the scenes tab and coming back makes its grid show the quick-added scene.
        AppRun.tab(main, AppRun.GROUPS);
        AppRun.tab(main, AppRun.SCENES);

        MeshDevice warm = NearbyMesh.get().byMac("A4:C1:38:10:00:02"); // lamp 2, a temperature lamp (type 2)
        // The lamp's colour[0] is 50 before the recall and must be 20 after it.
        assertEquals(50, warm.colour[0]);
        GridView grid = sceneGrid();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRun.idle(300);
        assertEquals(20, warm.colour[0]);
    }

    @Test
    public void deletingASceneTakesItOutOfTheLamps() throws Exception {
        Scene scene = addScene(main, "Dinner", 0, 1);
        int id = Integer.parseInt(scene.getScnID());
        // The title button is tapped before and after grid item 0 is picked, and the dialog it
        // raises is confirmed; the wait also needs the cancel button gone, which shows the list
        // has left that picking state.
        scenesTab().findViewById(R.id.title_tv_confirm).performClick();
        GridView grid = sceneGrid();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        scenesTab().findViewById(R.id.title_tv_confirm).performClick();
        Screens.confirm();
        View cancel = scenesTab().findViewById(R.id.title_tv_cancel);
        waitFor(() -> lampsWithScene(id) == 0 && cancel.getVisibility() == View.GONE);

        assertNull(Scenes.findSceneById(scene.getScnID()));
        assertEquals(0, lampsWithScene(id));
        // Deleting the only scene leaves the user grid empty.
        assertEquals(0, sceneGrid().getCount());
    }

    @Test
    public void aSequenceOfTwoScenesIsStoredWithItsTimes() throws Exception {
        Scene first = addScene(main, "Dawn", 0);
        Scene second = addScene(main, "Noon", 1);
        // the scenes tab's "new sequence" (shown in one brand's layout) opens the editor like this
        SequencesEditActivity.start(main, String.valueOf(AddressAllocator.nextSceneId(true)), "Day");
        SequencesEditActivity edit = AppRun.next(main);
        RecyclerView pages = edit.findViewById(R.id.pr_sequence);
        // Picks the two scenes in order, page 0 (Dawn) and then page 1 (Noon).
        Screens.row(pages, 0).performClick();
        Screens.row(pages, 1).performClick();
        edit.findViewById(R.id.btn_nextSet).performClick();
        SequencesSetTimeActivity times = AppRun.next(edit);
        ((NumberPickerView) times.findViewById(R.id.np_hold_sec)).setValue(10);
        ((NumberPickerView) times.findViewById(R.id.np_fade_sec)).setValue(3);
        times.findViewById(R.id.btn_seq_done).performClick();
        // Device 0 holding key 71 shows that the save has reached the mesh.
        waitFor(() -> NearbyMesh.get().getDevices().get(0).sequences.containsKey(71));

        Scene day = Scenes.findSceneById("71");
        assertNotNull(day);
        assertEquals(10, day.getSequenceHoldTime());
        assertEquals(3, day.getSequenceFadeTime());
        byte[] stored = NearbyMesh.get().getDevices().get(0).sequences.get(71);
        // The stored bytes are fade 3, hold 10, then the two scene ids in the order picked, padded
        // with zeros to eight.
        assertArrayEquals(new byte[]{3, 10, (byte) Integer.parseInt(first.getScnID()),
                (byte) Integer.parseInt(second.getScnID()), 0, 0, 0, 0}, stored);
    }
}
