/*
 * Drives an NLC device's settings screen and checks the raw frames the mesh device receives: first
 * its name, location and time zone, then its timers. The setup chooses nlc.properties through a
 * system property before the app starts, opens system tab, external devices, then a long press,
 * and builds NLCListSetActivity from the started intent by hand. Child screens opened for a result
 * are answered with answer, which clicks a view on the child and passes the child's result code
 * and intent to the parent.
 */
package com.melrotia.bluetooth.light.activity.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.timer.TimerActionActivity;
import com.melrotia.bluetooth.light.activity.timer.TimerDateActivity;
import com.melrotia.bluetooth.light.activity.timer.TimerEditActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import mesh.MeshDevice;
import mesh.NearbyMesh;

/** An NLC device (type 162 of stubs/mesh/nlc.properties), opened from the external devices. */
@RunWith(AppTestRunner.class)
public class NLCJobsTest {

    private MeshDevice nlc;
    private ActivityController<NLCListSetActivity> screen;

    /** Logged in, the NLC added to the zone earlier; system tab → external devices → long press on the NLC. */
    @Before
    public void openTheNlc() throws Exception {
        // Set before AppRun.start so that the mesh comes up with the NLC site rather than the
        // default one.
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "stubs/mesh/nlc.properties");
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        nlc = NearbyMesh.get().byMac("A4:C1:38:40:00:02");
        AppRun.tab(main, AppRun.SYSTEM);
        main.findViewById(R.id.rl_device_info).performClick();
        ExternalDeviceActivity devices = AppRun.next(main);
        RecyclerView list = devices.findViewById(R.id.external_device_list);
        // The site holds exactly one external device, so row 0 below is the NLC.
        assertEquals(1, list.getAdapter().getItemCount());
        LampRun.row(list, 0).performLongClick();
        Intent started = shadowOf(devices).getNextStartedActivity();
        // Kept as a controller and not only the activity, so the timer test can pause and resume
        // the screen later.
        screen = Robolectric.buildActivity(NLCListSetActivity.class, started).setup();
        AppRun.idle(300);
    }

    private static void answer(Activity parent, Activity child, int viewId) {
        child.findViewById(viewId).performClick();
        // The child's own intent is passed as the request to answer, as it was started with it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppRun.idle(300);
    }

    private static void typeIntoDialog(Activity activity, String text) {
        ((EditText) AppRun.rootViews(activity).get(0).findViewById(R.id.dialog_input)).setText(text);
        assertTrue(AppRun.clickText(activity, activity.getString(R.string.done)));
    }

    @Test
    public void nameLocationAndTimeZoneGoToTheNlcAsOneFrame() throws Exception {
        NLCListSetActivity set = screen.get();
        set.findViewById(R.id.tv_nlcName).performClick();
        typeIntoDialog(set, "Hall");
        set.findViewById(R.id.rb_north).performClick();
        set.findViewById(R.id.rb_east).performClick();
        ((EditText) set.findViewById(R.id.et_nlcLat)).setText("31.23");
        ((EditText) set.findViewById(R.id.et_nlcLon)).setText("121.47");

        set.findViewById(R.id.tv_timeZone).performClick();
        NLCTimeZoneListActivity zones = AppRun.next(set);
        RecyclerView zoneList = zones.findViewById(R.id.rv_timeZone);
        // Scrolls first so row 22 is bound before it is fetched and clicked.
        zoneList.scrollToPosition(22);
        LampRun.row(zoneList, 22).performClick();                                  // UTC+05:30
        shadowOf(set).receiveResult(zones.getIntent(), shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        AppRun.idle(300);

        set.findViewById(R.id.btn_set).performClick();
        LampRun.run(2000);

        // [02, 01, east 0, 12147 lo, hi, north 0, 3123 lo, hi, zone + 0, 530 lo, hi]
        assertEquals(Arrays.toString(new byte[]{2, 1, 0, (byte) 0x73, 0x2F, 0, (byte) 0x33, 0x0C, 0, 0x12, 0x02}),
                Arrays.toString(nlc.frames.get(0x0201)));
        // The stored light is looked up by the device's mesh address written as text.
        Light stored = Lights.getByLgtId(String.valueOf(nlc.address));
        assertEquals("Hall", stored.getLgtName());
        assertEquals("UTC+05:30", stored.getTimeZoneName());
    }

    @Test
    public void setWithTheLatitudeClearedSendsNothing() throws Exception {
        NLCListSetActivity set = screen.get();
        ((EditText) set.findViewById(R.id.et_nlcLat)).setText("");
        set.findViewById(R.id.btn_set).performClick();
        LampRun.run(2000);

        // No frame under key 0x0201 means the cleared latitude stopped the send before anything
        // reached the device.
        assertNull(nlc.frames.get(0x0201));
        // A single root view left means only the activity window remains and the loading dialog
        // was closed.
        assertEquals(1, AppRun.rootViews(set).size());                            // the loading dialog gone
    }

    @Test
    public void nlcTimersAreAddedSwitchedAndDeletedOnTheNlc() throws Exception {
        NLCListSetActivity set = screen.get();
        set.findViewById(R.id.btn_addNLC).performClick();
        typeIntoDialog(set, "Dusk");
        TimerEditActivity edit = AppRun.next(set);

        edit.findViewById(R.id.rl_action).performClick();                          // lamp 1 on
        TimerActionActivity action = AppRun.next(edit);
        LampRun.row(action.findViewById(R.id.rv_lamps), 0).performClick();
        action.findViewById(R.id.rb_on).performClick();
        answer(edit, action, R.id.title_tv_confirm);

        edit.findViewById(R.id.rl_time).performClick();                            // Mondays, sunset + 30 min
        TimerDateActivity date = AppRun.next(edit);
        date.findViewById(R.id.repeat_toggle).performClick();
        date.findViewById(R.id.monday).performClick();
        date.findViewById(R.id.rb_sunset).performClick();
        ((NumberPickerView) date.findViewById(R.id.np_nlc_time)).setValue(150);
        answer(edit, date, R.id.title_tv_confirm);

        edit.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.run(3000);
        screen.pause().resume();                                                   // back on the NLC screen
        LampRun.run(500);

        assertEquals(1, nlc.nlcTimers.size());
        // The timer index is chosen by the app, so it is read back from the device and used in the
        // expected frame.
        int index = nlc.nlcTimers.keySet().iterator().next();
        byte[] frame = nlc.nlcTimers.get(index);
        // [02, 02, add, index, on, weekly|Monday, sunset, year lo, year hi, month, day, +, 30 min, lamp 1, 0, fade m, s]
        assertEquals(Arrays.toString(new byte[]{2, 2, 0, (byte) index, 1, (byte) 0x82, 3}),
                Arrays.toString(Arrays.copyOf(frame, 7)));
        // Bytes 11 to 16: the + sign, 30 minutes, lamp 1, 0, then a fade of 0 minutes and 5
        // seconds.
        assertEquals(Arrays.toString(new byte[]{1, 30, 1, 0, 0, 5}), Arrays.toString(Arrays.copyOfRange(frame, 11, 17)));

        RecyclerView rows = set.findViewById(R.id.rv_NLCAction);
        ToggleButton toggle = LampRun.row(rows, 0).findViewById(R.id.nlc_state_toggle);
        toggle.performClick();
        LampRun.run(1500);
        // frame is the array the device keeps, and it changes after the toggle, so the device
        // rewrites byte 2 of it in place: 4 after the first click, 3 after the second.
        assertEquals(4, frame[2]);
        toggle.performClick();
        LampRun.run(1500);
        assertEquals(3, frame[2]);

        LampRun.row(rows, 0).findViewById(R.id.nlc_delete).performClick();
        assertTrue(AppRun.clickText(set, set.getString(R.string.delete)));
        LampRun.run(3000);
        // Once the delete is confirmed, both the device's timer map and the screen's list must be
        // empty.
        assertTrue(nlc.nlcTimers.isEmpty());
        assertEquals(0, rows.getAdapter().getItemCount());
    }
}
