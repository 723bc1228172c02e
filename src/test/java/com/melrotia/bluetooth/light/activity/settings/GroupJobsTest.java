/*
 * Drives the groups tab of MainActivity through its screens and checks both the app's Group model
 * and the devices that NearbyMesh reports. Each test starts on the groups tab. Most tests first
 * make a group with Screens.addGroup, then act on that group's row 1, and poll with waitFor until
 * the devices show the effect before asserting. Groups, Lights and NearbyMesh.get() are shared
 * statics read by the helpers. The expected ids and addresses, such as id 1 and address 0x8001 for
 * the first group made, assume each test starts from the same empty state.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static com.melrotia.bluetooth.light.activity.settings.Screens.addGroup;
import static com.melrotia.bluetooth.light.activity.settings.Screens.answerInput;
import static com.melrotia.bluetooth.light.activity.settings.Screens.membersOnTheMesh;
import static com.melrotia.bluetooth.light.activity.settings.Screens.tick;
import static com.melrotia.bluetooth.light.activity.settings.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import app.devicelist.ui.GroupListFragment;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/** The groups tab's jobs, run from the main screen against the stand-in mesh. */
@RunWith(AppTestRunner.class)
public class GroupJobsTest {

    /**
     * Set again by start before each test; every helper finds the tab fragments through it.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Each test begins with the groups tab shown, so row1 can be read without a tab switch.
        main = AppRun.startOn(AppRun.GROUPS);
    }

    /** Row 1 of the groups list (row 0 is the all-lamps group). */
    private View row1() {
        // Index 1 is the first group a test makes, because the all-lamps group holds row 0;
        // Screens.row idles first so the RecyclerView has laid out the row.
        return Screens.row(Screens.tab(main, GroupListFragment.class).findViewById(R.id.rv_swipe_group), 1);
    }

    @Test
    public void addingAGroupPutsTheTickedLampsInItOnTheMesh() throws Exception {
        // Ticks lamp tiles 0 and 1, so two members are expected.
        Group kitchen = addGroup(main, "Kitchen", 0, 1);
        // Membership reaches the devices asynchronously, so this polls for up to 10 s before the
        // asserts run.
        waitFor(() -> membersOnTheMesh(kitchen) == 2);

        assertEquals(2, kitchen.getLights().size());
        assertEquals(2, membersOnTheMesh(kitchen));
        // The first group made gets 0x8001, which fits the 0x8000 + id pattern the next test uses
        // when it builds groups by hand.
        assertEquals(0x8001, kitchen.getGroupAddress());
    }

    @Test
    public void aLampInTwentyGroupsIsRefusedAndLeftOut() throws Exception {
        // a zone made earlier: the all-lamps group, then 20 groups holding every lamp
        Group all = new Group();
        // This state is built straight into the Groups model rather than through the screens, so
        // no mesh traffic is needed to reach it.
        all.setGroupAddress(0xFFFF);
        all.setGrpID("32767");
        Groups.getGroups().add(all);
        // Ids 1 to 20 get addresses 0x8001 to 0x8014, and each group holds every Lights entry, so
        // every lamp is already in 20 groups.
        for (int i = 1; i <= 20; i++) {
            Group g = new Group();
            g.setGrpName("G" + i);
            g.setGrpID(String.valueOf(i));
            g.setGroupAddress(0x8000 + i);
            g.getLights().addAll(Lights.getLights());
            Groups.getGroups().add(g);
        }
        // Ids 1 to 20 are taken, so the group saved from this screen is looked up below as id 21.
        GroupEditActivity edit = Screens.editScreenForNew(main, AppRun.GROUPS, GroupListFragment.class, "Full");
        tick(edit.findViewById(R.id.rv_lamps), 0);

        // The tick does not take effect silently: the refusal appears as the newest dialog, and
        // its message must be the add_group_over_tips string.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.add_group_over_tips),
                ((TextView) prompt.findViewById(R.id.dialog_msg)).getText().toString());
        Screens.confirm();
        RecyclerView lamps = edit.findViewById(R.id.rv_lamps);
        // After the dialog is confirmed, tile 0 must still be unticked.
        assertFalse(((CheckBox) Screens.row(lamps, 0).findViewById(R.id.check_isSelect)).isChecked());
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> Groups.getGroupById("21") != null);
        // The group is still saved, just with no lamps.
        assertEquals(0, Groups.getGroupById("21").getLights().size());
    }

    @Test
    public void editingAGroupTakesAnUntickedLampOutOfItOnTheMesh() throws Exception {
        Group group = addGroup(main, "Hall", 0, 1);
        AppRun.settle(); // the group was made earlier: its sync is over
        // Opens the edit screen of the group made above, which already holds tiles 0 and 1.
        row1().findViewById(R.id.line_editGroup).performClick();
        GroupEditActivity edit = AppRun.next(main);
        // Tile 0 was ticked when the group was made, so this tap unticks it and leaves one member.
        tick(edit.findViewById(R.id.rv_lamps), 0);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        // The save dialog appears once the screen has handled the save; only after that is the
        // mesh polled for the removal.
        waitFor(() -> edit.getAlertDialog() != null && edit.getAlertDialog().isShowing());
        waitFor(() -> membersOnTheMesh(group) == 1);

        assertEquals(1, group.getLights().size());
        assertEquals(1, membersOnTheMesh(group));
    }

    @Test
    public void renamingAGroupShowsTheNewName() throws Exception {
        Group group = addGroup(main, "Hall", 0);
        // Tapping the name raises an input dialog, and answerInput types the new name and confirms
        // it.
        row1().findViewById(R.id.tv_groupName).performClick();
        answerInput("Porch");
        waitFor(() -> "Porch".equals(group.getGrpName()));

        // The model name changes before the list redraws, so the row is read only after the extra
        // idle.
        AppRun.idle(500);
        assertEquals("Porch", ((TextView) row1().findViewById(R.id.tv_groupName)).getText().toString());
    }

    @Test
    public void deletingAGroupTakesItOffTheLamps() throws Exception {
        Group group = addGroup(main, "Hall", 0, 1);
        AppRun.settle(); // the group was made earlier: its sync is over
        row1().findViewById(R.id.right_menu_delete).performClick();
        Screens.confirm();
        // First wait for the model to drop the group, then for the devices; the address comes from
        // the kept object because the model no longer holds it.
        waitFor(() -> Groups.getGroupByAddress(group.getGroupAddress()) == null);
        waitFor(() -> membersOnTheMesh(group) == 0); // 0xD7 00 goes out after the sync

        assertNull(Groups.getGroupByAddress(group.getGroupAddress()));
        assertEquals(0, membersOnTheMesh(group));
    }

    @Test
    public void linkageSwitchMakesTheMembersFollowTheGroup() throws Exception {
        Group group = addGroup(main, "Hall", 0, 1);
        row1().findViewById(R.id.toggle_link).performClick();
        // The first tap turns linkage on, and each of the two members adds the group address to
        // its linkedGroups.
        waitFor(() -> linkedOnTheMesh(group) == 2);
        assertTrue(group.isLinkage());
        assertEquals(2, linkedOnTheMesh(group));

        // A second tap turns it off, and every member drops the address again.
        row1().findViewById(R.id.toggle_link).performClick();
        waitFor(() -> linkedOnTheMesh(group) == 0);
        assertFalse(group.isLinkage());
        assertEquals(0, linkedOnTheMesh(group));
    }

    /**
     * Counts devices whose linkedGroups contain this group's address; it is the linkage
     * counterpart of Screens.membersOnTheMesh.
     */
    private static int linkedOnTheMesh(Group group) {
        int n = 0;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.linkedGroups.contains(group.getGroupAddress())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void sensorButtonsHandTheGroupToItsSensorOrSwitchItOff() throws Exception {
        Group group = addGroup(main, "Hall", 0);
        // With one tile ticked, member ends as the device holding the group address, and other as
        // a non-switch device outside the group.
        MeshDevice member = null, other = null;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(group.getGroupAddress())) {
                member = d;
            } else if (!d.isSwitch) {
                other = d;
            }
        }
        // Auto must set flags to 1 in the member only, so the lamp outside the group stays at 0.
        row1().findViewById(R.id.btn_sensorAuto).performClick();
        AppRun.idle(300);
        assertEquals(1, member.flags);
        assertEquals(0, other.flags);

        // Off must switch off only the member, so the lamp outside the group stays on.
        row1().findViewById(R.id.btn_sensorOff).performClick();
        AppRun.idle(300);
        assertFalse(member.on);
        assertTrue(other.on);
    }

    @Test
    public void linkageLevelIsSavedToTheGroupsLamps() throws Exception {
        Group group = addGroup(main, "Hall", 0, 1);
        // Opens LinkageSettingActivity for the group in row 1.
        row1().findViewById(R.id.line_linkGroup).performClick();
        LinkageSettingActivity linkage = AppRun.next(main);
        ((NumberPickerView) linkage.findViewById(R.id.picker_minlevel)).setValue(40);
        linkage.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen, which marks the point where the values have been sent.
        waitFor(linkage::isFinishing);

        assertEquals(40, group.getMinBrightness());
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(group.getGroupAddress())) {
                // Each member's settings entry under key 0x102 must carry the picked 40 at index
                // 4.
                assertEquals(40, d.settings.get(0x102)[4]);
            }
        }
    }

    @Test
    public void selectAllTicksAndGroupsEveryLamp() throws Exception {
        GroupEditActivity edit = Screens.editScreenForNew(main, AppRun.GROUPS, GroupListFragment.class, "Everything");
        edit.findViewById(R.id.allselect).performClick();
        AppRun.idle(300);
        RecyclerView lamps = edit.findViewById(R.id.rv_lamps);
        // tiles is read from the adapter, so the test does not fix how many lamps the mesh has.
        int tiles = lamps.getAdapter().getItemCount();
        for (int i = 0; i < tiles; i++) {
            assertTrue(((CheckBox) Screens.row(lamps, i).findViewById(R.id.check_isSelect)).isChecked());
        }
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> edit.getAlertDialog() != null && edit.getAlertDialog().isShowing());
        // In an empty list the new group takes id 1, and the wait ends when every tile's lamp is a
        // member.
        waitFor(() -> membersOnTheMesh(Groups.getGroupById("1")) == tiles);

        assertEquals(tiles, Groups.getGroupById("1").getLights().size());
        assertEquals(tiles, membersOnTheMesh(Groups.getGroupById("1")));
    }

    @Test
    public void groupedFilterShowsJustTheTickedMembers() throws Exception {
        addGroup(main, "Hall", 1);
        row1().findViewById(R.id.line_editGroup).performClick();
        GroupEditActivity edit = AppRun.next(main);
        // Switches the lamp list to the grouped filter.
        edit.findViewById(R.id.rb_grouped).performClick();
        AppRun.idle(300);

        RecyclerView lamps = edit.findViewById(R.id.rv_lamps);
        // Only tile 1 was ticked, so the filter leaves exactly one row, and it is already ticked.
        assertEquals(1, lamps.getAdapter().getItemCount());
        assertTrue(((CheckBox) Screens.row(lamps, 0).findViewById(R.id.check_isSelect)).isChecked());
    }
}
