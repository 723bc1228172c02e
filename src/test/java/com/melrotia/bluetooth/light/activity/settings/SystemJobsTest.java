/*
 * Drives three jobs reached from the app's system tab through its real screens and checks what
 * they do to the nearby mesh devices: a group's function test, calibrating a group to a chosen
 * brightness, and timed rotation of two scenes. Each test gets a freshly started app from start(),
 * adds its group or scenes, opens the job through systemTab(), and then steps through the
 * activities that AppRun.next returns. Results are read from the MeshDevice objects that
 * NearbyMesh lists, with lampIn picking a lamp inside or outside a group. Time is moved forward
 * with AppRun.idle instead of being waited out.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static com.melrotia.bluetooth.light.activity.settings.Screens.addGroup;
import static com.melrotia.bluetooth.light.activity.settings.Screens.addScene;
import static com.melrotia.bluetooth.light.activity.settings.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.demo.EditSceneRotateTimeActivity;
import com.melrotia.bluetooth.light.activity.demo.RotateService;
import com.melrotia.bluetooth.light.activity.demo.SceneRotateActivity;
import com.melrotia.bluetooth.light.activity.settings.calibrate.select.GroupCalibrateSelectActivity;
import com.melrotia.bluetooth.light.activity.settings.calibrate.setting.GroupCalibrateSettingActivity;
import com.melrotia.bluetooth.light.activity.settings.functionTest.FunctionTestActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.devicelist.ui.SceneListFragment;
import app.devicelist.ui.SystemFragment;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/** The system tab's scene rotation, function test and group calibration, against the stand-in mesh. */
@RunWith(AppTestRunner.class)
public class SystemJobsTest {

    /**
     * Set anew before every test, so no screen state carries from one test to the next.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = AppRun.start();
    }

    /**
     * Switches the main activity to the system tab first, because Screens.tab looks up the
     * SystemFragment's view only after that tab has been selected.
     */
    private View systemTab() {
        AppRun.tab(main, AppRun.SYSTEM);
        return Screens.tab(main, SystemFragment.class);
    }

    /**
     * Returns the first device that is not a switch and whose group list contains or lacks the
     * group's address, as member asks. With member false it finds a lamp outside the group to
     * compare with. If no device fits, it throws AssertionError, which fails the test.
     */
    private static MeshDevice lampIn(Group group, boolean member) {
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (!d.isSwitch && d.groups.contains(group.getGroupAddress()) == member) {
                return d;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void functionTestRowDimsItsGroupToZero() throws Exception {
        Group hall = addGroup(main, "Hall", 0);
        // The function test screen opens from the rl_functiontest row and is picked up as the next
        // started activity.
        systemTab().findViewById(R.id.rl_functiontest).performClick();
        FunctionTestActivity test = AppRun.next(main);
        // row 0 is the all-lamps group, row 1 the new group
        Screens.row(test.findViewById(R.id.rv_functionTestList), 1).findViewById(R.id.ll_test).performClick();
        // Gives the command 300 ms of looper time to reach the devices before their on flags are
        // read.
        AppRun.idle(300);

        // Only the group's lamp must go off; a lamp outside the group staying on shows that the
        // test was sent to the group and not to every lamp.
        assertFalse(lampIn(hall, true).on);
        assertTrue(lampIn(hall, false).on);
    }

    @Test
    public void groupCalibrationBringsTheGroupToTheLevelAndCalibratesIt() throws Exception {
        Group hall = addGroup(main, "Hall", 0);
        systemTab().findViewById(R.id.rl_calibrate).performClick();
        GroupCalibrateSelectActivity select = AppRun.next(main);
        // Row 1 is the added group, just as in the function test list.
        Screens.row(select.findViewById(R.id.rv_calibrate_groups), 1).performClick();
        GroupCalibrateSettingActivity setting = AppRun.next(select);
        ((NumberPicker) setting.findViewById(R.id.picker_bri)).setValue(60);
        setting.findViewById(R.id.btn_calibrate).performClick();
        MeshDevice member = lampIn(hall, true);
        // Waits until the member has something stored under setting key 0x10A, which is what marks
        // it as calibrated. The lamp outside the group must not get that key.
        waitFor(() -> member.settings.containsKey(0x10A));

        assertEquals(60, member.brightness);
        assertEquals(60, hall.getCalibrateBrightness());
        assertFalse(lampIn(hall, false).settings.containsKey(0x10A));
    }

    /**
     * The h800dp qualifier makes the screen 800dp tall for this test only.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void rotationPlaysTheScenesInTheDraggedOrderUntilStopped() throws Exception {
        addScene(main, "First", 0);
        addScene(main, "Second", 1);
        // The assertions treat device 0 as the lamp that the First scene lights and device 1 as
        // the lamp for Second.
        MeshDevice first = NearbyMesh.get().getDevices().get(0), second = NearbyMesh.get().getDevices().get(1);
        systemTab().findViewById(R.id.rl_scene_auto).performClick();
        SceneRotateActivity rotate = AppRun.next(main);

        // one time for all scenes: 5 s each
        rotate.findViewById(R.id.rl_sameTime).performClick();
        EditSceneRotateTimeActivity times = AppRun.next(rotate);
        ((NumberPickerView) times.findViewById(R.id.picker_seconds_durationTime)).setValue(5);
        times.findViewById(R.id.title_tv_confirm).performClick();
        // Waits until the time screen has finished and returned before the rotation screen's
        // toggle is pressed.
        waitFor(times::isFinishing);
        rotate.findViewById(R.id.toggleBtn).performClick();
        AppRun.settle();

        // "Second" is dragged above "First"
        RecyclerView list = rotate.findViewById(R.id.rv_scenes);
        // Pulls the first row's handle down one and a half row heights; with 100 px rows, dy is
        // 150, which carries First past the middle of Second, so Second becomes the first row.
        drag(list, Screens.row(list, 0).findViewById(R.id.iv_drag), Screens.row(list, 1).getHeight() * 3 / 2);

        // the system: the service the screen binds, told when it is bound and unbound
        RotateService service = Robolectric.buildService(RotateService.class).create().get();
        Intent bind = new Intent(rotate, RotateService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(rotate, RotateService.class), service.new LocalBinder());
        // Both lamps are switched off before starting, so any lamp found on afterwards was lit by
        // the rotation.
        allOff();

        rotate.findViewById(R.id.title_tv_confirm).performClick();
        // Second plays first because of the drag, so First must still be off. Then 5000 ms, the
        // per-scene time set above, moves the rotation on to First.
        waitFor(() -> second.on);
        service.onBind(bind);
        assertFalse(first.on);
        AppRun.idle(5000);
        assertTrue(first.on);

        // The same confirm button stops the rotation. After unbinding and switching all lamps off,
        // 12 s is more than two 5 s turns, so a rotation still running would have lit a lamp.
        rotate.findViewById(R.id.title_tv_confirm).performClick();
        service.onUnbind(bind);
        allOff();
        AppRun.idle(12000);
        assertFalse(first.on || second.on);
    }

    /**
     * Presses the rl_scene2 row of the scene list; the rotation test relies on this leaving both
     * lamps off, and 300 ms lets that reach them.
     */
    private void allOff() {
        AppRun.tab(main, AppRun.SCENES);
        Screens.tab(main, SceneListFragment.class).findViewById(R.id.rl_scene2).performClick();
        AppRun.idle(300);
    }

    /** A finger on the row's handle, moved down by dy pixels, then lifted. */
    private static void drag(RecyclerView list, View handle, int dy) {
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Touch coordinates must be in the list's own frame. The handle's window position minus
        // the list's window position, plus half the handle's size, gives the centre of the handle
        // inside the list.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f, y = at[1] - listAt[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, each adding a tenth of dy; with dy 150 the finger reaches 15,
        // 30, … 150 px below the start, and is lifted at 300 ms on the final spot.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        // 500 ms lets the list finish the drop and pass on the new order.
        AppRun.idle(500);
    }
}

