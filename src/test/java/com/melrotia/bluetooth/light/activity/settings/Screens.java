package com.melrotia.bluetooth.light.activity.settings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.devicelist.ui.GroupListFragment;
import app.devicelist.ui.SceneListFragment;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/** What a user does on the groups and scenes tabs, for the tests of their screens. */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper while the stand-in servers and Rx threads answer, until done (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppRun.idle(100);
        }
    }

    /** Forgets the activities started so far, so AppRun.next finds the one the next tap opens. */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The view of the main screen's tab fragment of this type. */
    static View tab(MainActivity main, Class<? extends Fragment> type) {
        drain(main);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Types {@code text} into the shown input dialog and confirms it. */
    static void answerInput(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        dialog.findViewById(R.id.dialog_btnOK).performClick();
        AppRun.idle(300);
    }

    /** Confirms the newest dialog. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnOK).performClick();
        AppRun.idle(300);
    }

    /** Ticks the lamp tiles at these positions of a lamp grid. */
    static void tick(RecyclerView lamps, int... positions) {
        for (int p : positions) {
            lamps.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.check_isSelect).performClick();
            AppRun.idle(100);
        }
    }

    /** The "+" of the tab at this position (of this fragment type): names the new group or scene; its edit screen. */
    static <T extends Activity> T editScreenForNew(MainActivity main, int position, Class<? extends Fragment> type, String name) {
        AppRun.tab(main, position);
        tab(main, type).findViewById(R.id.title_iv_back).performClick();
        answerInput(name);
        T edit = AppRun.next(main);
        assertNotNull(edit);
        return edit;
    }

    /** Groups tab "+": names the group, ticks these lamps, saves; returns to the groups tab. */
    static Group addGroup(MainActivity main, String name, int... tiles) throws Exception {
        GroupEditActivity edit = editScreenForNew(main, AppRun.GROUPS, GroupListFragment.class, name);
        tick(edit.findViewById(R.id.rv_lamps), tiles);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(() -> edit.getAlertDialog() != null && edit.getAlertDialog().isShowing());
        AppRun.clickText(edit, edit.getString(R.string.I_know));
        AppRun.tab(main, AppRun.SCENES);
        AppRun.tab(main, AppRun.GROUPS);
        for (Group g : Groups.getGroups()) {
            if (name.equals(g.getGrpName())) {
                return g;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** Scenes tab "+": names the scene, ticks these lamps, saves. */
    static Scene addScene(MainActivity main, String name, int... tiles) throws Exception {
        SceneEditActivity edit = editScreenForNew(main, AppRun.SCENES, SceneListFragment.class, name);
        tick(edit.findViewById(R.id.scene_page_recycleview), tiles);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        waitFor(edit::isFinishing);
        AppRun.tab(main, AppRun.GROUPS);
        AppRun.tab(main, AppRun.SCENES);
        for (Scene s : Scenes.getScenes()) {
            if (name.equals(s.getScnName())) {
                return s;
            }
        }
        throw new AssertionError("no scene " + name);
    }

    /** The stand-in devices (lamps, not switches) that are in this group. */
    static int membersOnTheMesh(Group group) {
        int members = 0;
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.groups.contains(group.getGroupAddress())) {
                members++;
            }
        }
        return members;
    }

    /** The row at this position of a list (laid out first). */
    static View row(View list, int position) {
        AppRun.idle(100);
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }
}
