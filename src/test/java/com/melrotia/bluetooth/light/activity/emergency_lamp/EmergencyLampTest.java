/*
 * Works the emergency lamp at address 5 of the site: fetching the self-test log, stopping a test,
 * resetting faults, test schedules, power-loss control, and a group schedule. openTheDashboard
 * finds the lamp's row by name in the devices tab and long-presses it; the dashboard's buttons
 * open sub screens through fromTheDashboard. Checks read the MeshDevice for the lamp's MAC in
 * NearbyMesh, whose fields record what the app sent. Some tests set those fields before opening
 * the dashboard, so the app finds them already in place.
 */
package com.melrotia.bluetooth.light.activity.emergency_lamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.GroupLight;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import mesh.MeshDevice;
import mesh.NearbyMesh;

/** The emergency lamp jobs, from a long press on the emergency lamp (address 5 of stubs/mesh/site.properties). */
@RunWith(AppTestRunner.class)
public class EmergencyLampTest {

    private static final String MAC = "A4:C1:38:20:00:05";
    private MainActivity main;
    private Activity dashboard;

    @Before
    public void start() throws Exception {
        main = LampRun.site();
    }

    /** A long press on the emergency lamp in the devices tab. */
    private void openTheDashboard() {
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.DEVICES);
        rowNamed(main.findViewById(R.id.rv_lamps), R.id.tv_lampName, Lights.getByMeshAddress(5).getLgtName()).performLongClick();
        dashboard = AppRun.next(main);
    }

    /** The row of a list whose name view shows this name. */
    private static View rowNamed(RecyclerView list, int nameId, String name) {
        // Has no upper bound: it returns the first row whose name view shows the name and skips
        // rows without that view, so with no match it ends only through whatever LampRun.row does
        // past the last row.
        for (int i = 0; ; i++) {
            View row = LampRun.row(list, i);
            TextView shown = row.findViewById(nameId);
            if (shown != null && name.contentEquals(shown.getText())) {
                return row;
            }
        }
    }

    /** A button of the dashboard; the screen it opens. */
    private Activity fromTheDashboard(int button) {
        dashboard.findViewById(button).performClick();
        return AppRun.next(dashboard);
    }

    @Test
    public void testsAreFetchedKeptForTheLampAndSharedAsCsv() throws Exception {
        openTheDashboard();
        // A long press on this lamp opens the dimming activity as its dashboard.
        assertTrue(dashboard instanceof EmergencyLampDimmingActivity);
        dashboard.findViewById(R.id.btn_function).performClick();
        LampRun.run(500);
        MeshDevice lamp = NearbyMesh.get().byMac(MAC);
        // After the function test button, the device's log holds one self-test, and the counter
        // shows 1 of 1 read.
        assertEquals(1, lamp.selfTests.size());
        assertEquals(dashboard.getString(R.string.emergency_loading_progress, "1", "1"),
                ((TextView) dashboard.findViewById(R.id.tv_count)).getText().toString());
        // a duration test, then the log fetched again from record 1
        dashboard.findViewById(R.id.btn_discharge).performClick();
        LampRun.run(500);
        dashboard.findViewById(R.id.btn_retrieve).performClick();
        // Retrieve asks for confirmation first; the counter at 2 of 2 then shows both tests read
        // again from the first record.
        assertTrue(AppRun.clickText(dashboard, dashboard.getString(R.string.confirm)));
        LampRun.run(1000);
        assertEquals(dashboard.getString(R.string.emergency_loading_progress, "2", "2"),
                ((TextView) dashboard.findViewById(R.id.tv_count)).getText().toString());

        // The export writes into Download, so the folder is created beforehand.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        dashboard.findViewById(R.id.btn_elExport).performClick();
        LampRun.run(300);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT, and the file's URI is the
        // EXTRA_STREAM of that inner intent.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.Xone.bluetooth.light.fileProvider", shared.getAuthority());
        File csv = new File(new File(Environment.getExternalStorageDirectory(), "Download"), shared.getLastPathSegment());
        // The file is found by the URI's last path segment in Download and decoded as GBK before
        // the light's ID, name and test labels are looked for.
        String text = new String(Files.readAllBytes(csv.toPath()), Charset.forName("GBK"));
        Light light = Lights.getByMeshAddress(5);
        assertTrue(text, text.contains(light.getLgtID() + "," + light.getLgtName() + ","));
        assertTrue(text, text.contains("," + dashboard.getString(R.string.emergency_function_test) + ","
                + dashboard.getString(R.string.emergency_test_result_normal)));
        assertTrue(text, text.contains("," + dashboard.getString(R.string.emergency_discharge_test) + ","
                + dashboard.getString(R.string.emergency_test_result_normal)));

        dashboard.findViewById(R.id.title_iv_back).performClick();
        LampRun.run(300);
        assertTrue(dashboard.isFinishing());
        // After going back, the two records stay in the app cache under the lamp's MAC, so they
        // outlive the dashboard.
        assertNotNull(TelinkLightApplication.getInstance().getCache().get(light.getMacAddress()));
        assertEquals(2, TelinkLightApplication.getInstance().getCache().get(light.getMacAddress()).size());
    }

    @Test
    public void stopEndsTheRunningDurationTestUnlogged() throws Exception {
        MeshDevice lamp = NearbyMesh.get().byMac(MAC);
        lamp.durationTestMillis = 3_600_000L; // as a real lamp's battery test, it runs for an hour
        openTheDashboard();
        dashboard.findViewById(R.id.btn_discharge).performClick();
        LampRun.run(500);
        // 2 is the running-test value the discharge button leaves on the device while the
        // hour-long test runs.
        assertEquals(2, lamp.runningTest);
        dashboard.findViewById(R.id.btn_stop).performClick();
        LampRun.run(500);
        assertEquals(0, lamp.runningTest);
        // The stopped test leaves nothing in the device's log.
        assertTrue(lamp.selfTests.isEmpty());
    }

    @Test
    public void resetClearsTheLampsFaultsOnceConfirmed() throws Exception {
        MeshDevice lamp = NearbyMesh.get().byMac(MAC);
        lamp.emergencyFaults = 0x04; // a battery failure the last test found
        openTheDashboard();
        dashboard.findViewById(R.id.btn_elReset).performClick();
        LampRun.run(500);
        // The first tap only asks; the faults stay until I_know is clicked.
        assertEquals(0x04, lamp.emergencyFaults);
        assertTrue(AppRun.clickText(dashboard, dashboard.getString(R.string.I_know)));
        LampRun.run(500);
        assertEquals(0, lamp.emergencyFaults);
    }

    @Test
    public void scheduleGoesToTheLampAsTwoFramesAndIsKeptOnTheLight() throws Exception {
        openTheDashboard();
        Activity schedule = fromTheDashboard(R.id.btn_elSet);
        schedule.findViewById(R.id.el_wednesday).performClick();
        schedule.findViewById(R.id.rb_two).performClick();
        schedule.findViewById(R.id.btn_saveSetting).performClick();
        LampRun.run(3000);

        MeshDevice lamp = NearbyMesh.get().byMac(MAC);
        // Two frames reach the device, one per schedule; the chosen Wednesday shows as 0x08 in the
        // function-test schedule and as 3 in the stored light's getFtWeek.
        assertArrayEquals(new int[]{2, 0x08, 0, 0}, lamp.functionTestSchedule);
        assertArrayEquals(new int[]{1, 1, 0, 0}, lamp.durationTestSchedule);
        assertEquals(3, Lights.getByMeshAddress(5).getEmergencyLamp().getFtWeek());
        assertTrue(schedule.isFinishing());
    }

    @Test
    public void controlSendsThePowerLossActionChosenInTheChooser() throws Exception {
        openTheDashboard();
        Activity control = fromTheDashboard(R.id.btn_elControl);
        control.findViewById(R.id.rb_elLight).performClick();
        control.findViewById(R.id.tv_elOffLightName).performClick();
        // The request intent is kept, the chooser is built from it by hand, and its result is
        // handed back to the control screen with that same intent.
        Intent asked = shadowOf(control).getNextStartedActivityForResult().intent;
        Activity chooser = org.robolectric.Robolectric.buildActivity(
                com.melrotia.bluetooth.light.activity.devices.OperationChooseActivity.class, asked).setup().get();
        AppRun.idle(300);
        RecyclerView lamps = chooser.findViewById(R.id.rv_lamps);
        LampRun.row(lamps, 0).performClick();
        chooser.findViewById(R.id.btn_ok).performClick();
        shadowOf(control).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppRun.idle(300);
        control.findViewById(R.id.title_tv_confirm).performClick();
        LampRun.run(3000);

        byte[] frame = NearbyMesh.get().byMac(MAC).frames.get(0x0401);
        assertNotNull(frame);
        // power loss: light 1 at level 25, sent every 3 s; resume: a group (the default kept)
        assertArrayEquals(new byte[]{4, 1, 1, 1, 0, 25, 3, 2}, java.util.Arrays.copyOf(frame, 8));
        // The stored off ID 1 matches the light picked as row 0 in the chooser.
        assertEquals(1, Lights.getByMeshAddress(5).getEmergencyLamp().getOffID());
        assertTrue(control.isFinishing());
    }

    @Test
    public void aGroupsScheduleReachesItsLampsNotTheLampAtTheGroupsLowByte() throws Exception {
        // a group made earlier that holds the emergency lamp, in the zone and on the mesh
        Group exit = new Group();
        exit.setGrpName("Exit");
        exit.setGrpID("1");
        exit.setGroupAddress(0x8001);
        exit.getLights().add(Lights.getByMeshAddress(5));
        // The group's device set names its member by the mesh address 5 written as text.
        exit.setDeviceSet(new ArrayList<>(Collections.singletonList(new GroupLight("5"))));
        Groups.getGroups().add(exit);
        // The mesh device also joins group 0x8001, so a frame sent to that group reaches it.
        NearbyMesh.get().byMac(MAC).groups.add(0x8001);
        AppRun.tab(main, AppRun.GROUPS);
        rowNamed(main.findViewById(R.id.rv_swipe_group), R.id.tv_groupName, "Exit").findViewById(R.id.line_dimmingGroup).performClick();
        dashboard = AppRun.next(main);
        Activity schedule = fromTheDashboard(R.id.btn_elSet);
        schedule.findViewById(R.id.btn_saveSetting).performClick();
        LampRun.run(3000);

        assertNotNull(NearbyMesh.get().byMac(MAC).functionTestSchedule);
        assertNull(NearbyMesh.get().byMac("A4:C1:38:10:00:01").functionTestSchedule);
    }
}
