package com.melrotia.bluetooth.light.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.devicelist.ui.GroupListFragment;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/** The groups tab's jobs, run from the main screen against the stand-in mesh. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    private MainActivity main;
    /** The GroupEditActivity that saved last. */
    private GroupEditActivity last;

    @Before
    public void start() throws Exception {
        main = AppRun.start();
        AppRun.tab(main, AppRun.GROUPS);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppRun.idle(100);
        }
    }

    /** Forgets what the main screen started before (so AppRun.next finds what the next tap opens). */
    static void drain(android.app.Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private View groupsTab() {
        drain(main);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupListFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no groups tab");
    }

    /** Types {@code text} into the shown input dialog and confirms it. */
    static void answerInput(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        dialog.findViewById(R.id.dialog_btnOK).performClick();
        AppRun.idle(300);
    }

    /** Ticks the lamp tiles at these positions of GroupEditActivity's grid. */
    static void tick(GroupEditActivity edit, int... positions) {
        RecyclerView lamps = edit.findViewById(R.id.rv_lamps);
        for (int p : positions) {
            lamps.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.check_isSelect).performClick();
            AppRun.idle(100);
        }
    }

    private Group addGroup(String name, int... tiles) throws Exception {
        groupsTab().findViewById(R.id.title_iv_back).performClick();
        answerInput(name);
        GroupEditActivity edit = AppRun.next(main);
        assertNotNull(edit);
        tick(edit, tiles);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> edit.getAlertDialog() != null && edit.getAlertDialog().isShowing());
        last = edit;
        for (Group g : Groups.getGroups()) {
            if (name.equals(g.getGrpName())) {
                return g;
            }
        }
        throw new AssertionError("no group " + name);
    }

    @Test
    public void addingAGroupPutsTheTickedLampsInItOnTheMesh() throws Exception {
        Group kitchen = addGroup("Kitchen", 0, 1);

        assertEquals(2, kitchen.getLights().size());
        int members = 0;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(kitchen.getGroupAddress())) {
                members++;
            }
        }
        assertEquals(2, members);
        assertTrue(kitchen.getGroupAddress() >= 0x8001);
    }

    /** Leaves GroupEditActivity through its closing prompt and comes back to the groups tab. */
    private void backToGroups() {
        AppRun.clickText(last, last.getString(R.string.I_know));
        AppRun.tab(main, AppRun.SCENES);
        AppRun.tab(main, AppRun.GROUPS);
    }

    private View row(int position) {
        RecyclerView list = groupsTab().findViewById(R.id.rv_swipe_group);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int membersOnTheMesh(Group group) {
        int members = 0;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(group.getGroupAddress())) {
                members++;
            }
        }
        return members;
    }

    @Test
    public void aLampInTwentyGroupsIsRefusedAndLeftOut() throws Exception {
        // a zone made earlier: the all-lamps group, then 20 groups holding every lamp
        Group all = new Group();
        all.setGroupAddress(0xFFFF);
        all.setGrpID("32767");
        Groups.getGroups().add(all);
        for (int i = 1; i <= 20; i++) {
            Group g = new Group();
            g.setGrpName("G" + i);
            g.setGrpID(String.valueOf(i));
            g.setGroupAddress(0x8000 + i);
            g.getLights().addAll(Lights.getLights());
            Groups.getGroups().add(g);
        }
        groupsTab().findViewById(R.id.title_iv_back).performClick();
        answerInput("Full");
        GroupEditActivity edit = AppRun.next(main);
        tick(edit, 0);

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.add_group_over_tips),
                ((TextView) prompt.findViewById(R.id.dialog_msg)).getText().toString());
        prompt.findViewById(R.id.dialog_btnOK).performClick();
        RecyclerView lamps = edit.findViewById(R.id.rv_lamps);
        assertFalse(((CheckBox) lamps.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.check_isSelect)).isChecked());
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> Groups.getGroupById("21") != null);
        assertEquals(0, Groups.getGroupById("21").getLights().size());
    }

    @Test
    public void editingAGroupTakesAnUntickedLampOutOfItOnTheMesh() throws Exception {
        Group group = addGroup("Hall", 0, 1);
        backToGroups();
        row(1).findViewById(R.id.line_editGroup).performClick();
        GroupEditActivity edit = AppRun.next(main);
        tick(edit, 0);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> edit.getAlertDialog() != null && edit.getAlertDialog().isShowing());

        assertEquals(1, group.getLights().size());
        assertEquals(1, membersOnTheMesh(group));
    }

    @Test
    public void renamingAGroupShowsTheNewName() throws Exception {
        Group group = addGroup("Hall", 0);
        backToGroups();
        row(1).findViewById(R.id.tv_groupName).performClick();
        answerInput("Porch");
        waitFor(() -> "Porch".equals(group.getGrpName()));

        AppRun.idle(500);
        assertEquals("Porch", ((TextView) row(1).findViewById(R.id.tv_groupName)).getText().toString());
    }

    @Test
    public void deletingAGroupTakesItOffTheLamps() throws Exception {
        Group group = addGroup("Hall", 0, 1);
        backToGroups();
        row(1).findViewById(R.id.right_menu_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnOK).performClick();
        waitFor(() -> Groups.getGroupByAddress(group.getGroupAddress()) == null);

        assertNull(Groups.getGroupByAddress(group.getGroupAddress()));
        assertEquals(0, membersOnTheMesh(group));
    }

    @Test
    public void linkageSwitchMakesTheMembersFollowTheGroup() throws Exception {
        Group group = addGroup("Hall", 0, 1);
        backToGroups();
        row(1).findViewById(R.id.toggle_link).performClick();
        waitFor(() -> group.isLinkage() && linkedOnTheMesh(group) == 2);
        assertEquals(2, linkedOnTheMesh(group));

        row(1).findViewById(R.id.toggle_link).performClick();
        waitFor(() -> linkedOnTheMesh(group) == 0);
        assertFalse(group.isLinkage());
        assertEquals(0, linkedOnTheMesh(group));
    }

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
        Group group = addGroup("Hall", 0);
        MeshDevice member = null, other = null;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(group.getGroupAddress())) member = d; else if (!d.isSwitch) other = d;
        }
        backToGroups();
        row(1).findViewById(R.id.btn_sensorAuto).performClick();
        AppRun.idle(300);
        assertEquals(1, member.flags);
        assertEquals(0, other.flags);

        row(1).findViewById(R.id.btn_sensorOff).performClick();
        AppRun.idle(300);
        assertFalse(member.on);
        assertTrue(other.on);
    }

    @Test
    public void linkageLevelIsSavedToTheGroupsLamps() throws Exception {
        Group group = addGroup("Hall", 0, 1);
        backToGroups();
        row(1).findViewById(R.id.line_linkGroup).performClick();
        LinkageSettingActivity linkage = AppRun.next(main);
        ((NumberPickerView) linkage.findViewById(R.id.picker_minlevel)).setValue(40);
        linkage.findViewById(R.id.btn_save).performClick();
        waitFor(linkage::isFinishing);

        assertEquals(40, group.getMinBrightness());
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(group.getGroupAddress())) {
                assertEquals(40, d.settings.get(1)[4]);
            }
        }
    }
}
