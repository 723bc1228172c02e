/*
 * Tests the timer jobs from the system tab: the timer list, its delete action, the editor with its
 * action, date and fade screens, and the limit of 32 timers. zoneTimer seeds both sides of a timer
 * at once: the zone's Timers list, as a sync would fill it, and the matching record in a lamp's
 * timers map. A test then opens TimerListActivity and checks both sides again. Child screens are
 * driven with openForResult and answer, which pass each result back to the editor by hand. Each
 * lamp record is a byte array whose first byte the tests read as the switch state, 3 for on and 4
 * for off, and whose second byte is the timer index.
 */
package com.melrotia.bluetooth.light.activity.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.Timers;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import mesh.MeshDevice;

/** The timer jobs, from the system tab, against the stand-in mesh. */
@RunWith(AppTestRunner.class)
public class TimerJobsTest {

    /** A timer of the zone (as a sync brought it) that the lamp at {@code address} keeps. */
    private static Timer zoneTimer(int index, String type, String date, int address) {
        // Type "1" is weekly, with weekdays 1 and 3; any other type gets no weekdays. The date
        // string must be "yyyy-MM-dd HH:mm:ss" or longer, since the time is cut from its first 16
        // characters.
        Timer t = new Timer(index, "T" + index);
        t.setType(type);
        t.setSetingDate(date);
        // "2024-01-01 07:30:00" becomes "2024:01:01:07:30:00" after both replacements and
        // "2024:01:01:07:30" after the substring.
        t.setTime(date.replace('-', ':').replace(' ', ':').substring(0, 16));
        t.setWeekdays(type.equals("1") ? Arrays.asList(1, 3) : new java.util.ArrayList<>());
        t.setEnable("1");
        t.getAction().setType("1");
        t.getAction().setValue(String.valueOf(address));
        t.getAction().setState("1");
        Timers.getTimers().add(t);
        // The lamp's record starts as [0, index]; later asserts read its first byte after the app
        // has rewritten it.
        LampRun.lamp(address).timers.put(index, new byte[]{0, (byte) index});
        return t;
    }

    /**
     * Opens the timer list from the system tab's rl_timer row and returns it as the next started
     * activity.
     */
    private static TimerListActivity openTimerList(MainActivity main) {
        AppRun.tab(main, AppRun.SYSTEM);
        main.findViewById(R.id.rl_timer).performClick();
        return AppRun.next(main);
    }

    @Test
    public void timerListSetsTheClockTurnsExpiredOneOffsOffAndSwitchesTimers() throws Exception {
        MainActivity main = AppRun.start();
        // One one-off timer (type "2") dated 2020, so already past, on lamp 2, and one weekly
        // timer on lamp 1.
        Timer expired = zoneTimer(1, "2", "2020-01-01 08:00:00", 2);
        Timer weekly = zoneTimer(2, "1", "2024-01-01 07:30:00", 1);
        MeshDevice lamp1 = LampRun.lamp(1);
        // With the clock cleared, a non-null time later can only have come from the list screen.
        lamp1.time = null;

        TimerListActivity list = openTimerList(main);
        LampRun.run(1500);

        assertNotNull(lamp1.time);                                 // 0xE4 on resume
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),
                (lamp1.time[0] & 0xFF) | (lamp1.time[1] & 0xFF) << 8);
        assertEquals("0", expired.getEnable());                   // the expired one-off is off
        // The expired timer is switched off both in the zone and on lamp 2, whose record gets
        // first byte 4.
        assertEquals(4, LampRun.lamp(2).timers.get(1)[0]);

        RecyclerView rows = list.findViewById(R.id.rv_timer);
        // Row 1 holds the weekly timer, after the expired one. The same toggle is clicked twice to
        // check both directions.
        ToggleButton toggle = LampRun.row(rows, 1).findViewById(R.id.timer_item_state_toggle);
        toggle.performClick();                                    // weekly off: 0xE5 [4, 2]
        LampRun.run(1500);
        assertEquals("0", weekly.getEnable());
        assertEquals(4, lamp1.timers.get(2)[0]);
        toggle.performClick();                                    // and on again: 0xE5 [3, 2]
        LampRun.run(1500);
        assertEquals(3, lamp1.timers.get(2)[0]);
    }

    @Test
    public void deletingATimerInTheListRemovesItFromTheZoneAndTheLamps() throws Exception {
        MainActivity main = AppRun.start();
        Timer weekly = zoneTimer(2, "1", "2024-01-01 07:30:00", 1);
        TimerListActivity list = openTimerList(main);
        LampRun.run(1000);

        RecyclerView rows = list.findViewById(R.id.rv_timer);
        // The delete item only asks for confirmation; the dialog's delete text must be clicked as
        // well.
        LampRun.row(rows, 0).findViewById(R.id.right_menu_delete).performClick();
        assertTrue(AppRun.clickText(list, list.getString(R.string.delete)));
        LampRun.run(3000);

        assertFalse(Timers.getTimers().contains(weekly));
        // The lamp loses its record under index 2 along with the zone's list entry.
        assertNull(LampRun.lamp(1).timers.get(2));
    }

    /** The screen {@code parent} opened for a result, shown; its answer goes back when it finishes. */
    private static <T extends Activity> T openForResult(Activity parent, int viewId) {
        parent.findViewById(viewId).performClick();
        return AppRun.next(parent);
    }

    /**
     * Clicks the child's button, checks that the child finished, and hands its result code and
     * intent to the parent as an activity result. The 300 ms then let the parent act on it.
     */
    private static void answer(Activity parent, Activity child, int viewId) {
        child.findViewById(viewId).performClick();
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppRun.idle(300);
    }

    /** The zone's lamps added, then Schedule "+", the timer named, its action "lamp 1 on": the editor. */
    private static TimerEditActivity newTimerForLamp1(MainActivity main, String name) throws Exception {
        LampRun.lampsAddedEarlier();
        TimerListActivity list = openTimerList(main);
        list.findViewById(R.id.btn_addTimer).performClick();
        ((EditText) AppRun.rootViews(list).get(0).findViewById(R.id.dialog_input)).setText(name);
        assertTrue(AppRun.clickText(list, list.getString(R.string.done)));
        TimerEditActivity edit = AppRun.next(list);
        TimerActionActivity action = openForResult(edit, R.id.rl_action);
        // Row 0 of the action screen's lamp list is lamp 1.
        LampRun.row(action.findViewById(R.id.rv_lamps), 0).performClick();
        action.findViewById(R.id.rb_on).performClick();
        answer(edit, action, R.id.title_tv_confirm);
        return edit;
    }

    @Test
    public void aTimerMadeInTheEditorIsStoredAndSentToItsLamp() throws Exception {
        TimerEditActivity edit = newTimerForLamp1(AppRun.start(), "Evening");

        TimerDateActivity date = openForResult(edit, R.id.rl_time);             // Mondays 7:30
        // The repeat toggle turns the timer into a weekly one, so the day buttons apply.
        date.findViewById(R.id.repeat_toggle).performClick();
        date.findViewById(R.id.monday).performClick();
        TimePicker clock = date.findViewById(R.id.timer_picker);
        clock.setHour(7);
        clock.setMinute(30);
        answer(edit, date, R.id.title_tv_confirm);

        // The fade screen is confirmed without changes, so its starting value of 5 s is what gets
        // sent.
        FadeinActivity fade = openForResult(edit, R.id.rl_fade_time);           // the 5 s it has
        answer(edit, fade, R.id.title_tv_confirm);

        edit.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.run(3000);

        Timer saved = Timers.getTimers().get(0);
        assertEquals("Evening", saved.getName());
        assertEquals("1", saved.getAction().getValue());
        // 0xE5 [0, index, enabled|weekly|on, month, weekdays (Monday), 7, 30, fade s, 0, fade min]
        assertEquals(Arrays.toString(new byte[]{0, (byte) saved.getIndex(), (byte) 0x91, 0, 2, 7, 30, 5, 0, 0}),
                Arrays.toString(LampRun.lamp(1).timers.get(saved.getIndex())));
    }

    @Test
    public void aOneOffTimerIsSentToItsLampAndListedWithItsDateAndClockTime() throws Exception {
        MainActivity main = AppRun.start();
        TimerEditActivity edit = newTimerForLamp1(main, "Wake");

        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        TimerDateActivity date = openForResult(edit, R.id.rl_time);             // 20 May next year, 6:15
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(year, 4, 20);
        TimePicker clock = date.findViewById(R.id.timer_picker);
        clock.setHour(6);
        clock.setMinute(15);
        answer(edit, date, R.id.title_tv_confirm);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        // Waits until the lamp holds any timer record at all, not for a fixed time.
        AppRun.await(() -> !LampRun.lamp(1).timers.isEmpty());

        Timer saved = Timers.getTimers().get(0);
        // 0xE5 [0, index, enabled|once|on, May, 20, 6, 15, fade s, 0, fade min]
        assertEquals(Arrays.toString(new byte[]{0, (byte) saved.getIndex(), (byte) 0x81, 5, 20, 6, 15, 5, 0, 0}),
                Arrays.toString(LampRun.lamp(1).timers.get(saved.getIndex())));
        TextView when = LampRun.row(openTimerList(main).findViewById(R.id.rv_timer), 0).findViewById(R.id.timer_value1);
        // The list shows the one-off timer's date and time zero-padded.
        assertEquals(year + "-05-20 06:15", when.getText().toString());
    }

    @Test
    public void aOneOffTimerStoredWithASingleDigitMinuteIsListedAndOpensAtItsTime() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        Timer wake = zoneTimer(2, "2", year + "-05-01 07:05:00", 1);
        // The stored date has its minute without a leading zero; the list must still show "07:05",
        // and the editor's clock must open at 7:05.
        wake.setSetingDate(year + "-05-01 07:5");                              // as stored: minute "5"
        TimerListActivity list = openTimerList(main);

        RecyclerView rows = list.findViewById(R.id.rv_timer);
        TextView when = LampRun.row(rows, 0).findViewById(R.id.timer_value1);
        assertEquals(year + "-05-01 07:05", when.getText().toString());
        LampRun.row(rows, 0).performClick();
        TimerEditActivity edit = AppRun.next(list);
        TimerDateActivity date = openForResult(edit, R.id.rl_time);
        TimePicker clock = date.findViewById(R.id.timer_picker);
        assertEquals(7, clock.getHour());
        assertEquals(5, clock.getMinute());
    }

    @Test
    public void aZoneWith32TimersGetsNoMore() throws Exception {
        MainActivity main = AppRun.start();
        // Thirty-two timers fill the zone, so pressing add must show only the limit message and
        // start no editor.
        for (int i = 1; i <= 32; i++) {
            zoneTimer(i, "1", "2024-01-01 07:30:00", 1);
        }
        TimerListActivity list = openTimerList(main);
        list.findViewById(R.id.btn_addTimer).performClick();

        TextView message = AppRun.rootViews(list).get(0).findViewById(R.id.dialog_msg);
        assertEquals(list.getString(R.string.timer_too_much), message.getText().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void editingATimerMovesItToItsNewLamp() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        zoneTimer(2, "1", "2024-01-01 07:30:00", 1);
        TimerListActivity list = openTimerList(main);
        LampRun.row(list.findViewById(R.id.rv_timer), 0).performClick();
        TimerEditActivity edit = AppRun.next(list);

        // Lamp 2 is row 1 of the action list; the action changes both the lamp and its state to
        // off.
        TimerActionActivity action = openForResult(edit, R.id.rl_action);      // lamp 2 off
        LampRun.row(action.findViewById(R.id.rv_lamps), 1).performClick();
        action.findViewById(R.id.rb_off).performClick();
        answer(edit, action, R.id.title_tv_confirm);
        edit.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.run(3000);

        assertNull(LampRun.lamp(1).timers.get(2));
        // The record moves from lamp 1 to lamp 2 under the same index 2. Weekdays 1 and 3 give
        // bits 2 + 8 = 10, and 0x90 differs from the weekly-on 0x91 only in its lowest bit,
        // matching the off action.
        assertEquals(Arrays.toString(new byte[]{0, 2, (byte) 0x90, 0, 10, 7, 30, 5, 0, 0}),
                Arrays.toString(LampRun.lamp(2).timers.get(2)));
    }
}
