/*
 * Builds the Hall group by hand from the stored lights at mesh addresses 1 and 2, syncs it, and
 * gives both lamps its address. It then opens the group's dimming screen from the groups tab and
 * picks a type row. The test checks that exactly one fragment is visible, that it is the
 * temperature page and that the single-lamp page is hidden. Finally it touches the arc and reads
 * both lamps.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;

import app.dimming2.SingleLampDimmingFragment;
import app.util.LampDataSync;
import dimming.TemperatureFragment;

/**
 * Dimming screen of a group of a single-colour and a colour-temperature lamp, from the groups
 * tab: the type picker shows the temperature page alone, whose arc sets the group's temperature.
 */
@RunWith(AppTestRunner.class)
public class DimmingGroupTest {

    @Test
    public void theTypePickerShowsOneTypesPageWhichDimsTheGroup() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        Group hall = new Group();
        hall.setGrpID("1");
        hall.setGrpName("Hall");
        hall.setGroupAddress(0x8001);
        hall.setLights(new ArrayList<>(Arrays.asList(Lights.getByMeshAddress(1), Lights.getByMeshAddress(2))));
        Groups.getGroups().add(hall);
        LampDataSync.sync(); // stored as the group editor stores it
        // The 1500 ms wait lets the sync finish before the lamps get the group address.
        LampRun.run(1500);
        // Lamps 1 and 2 list 0x8001 among their groups, the address Hall was stored with.
        LampRun.lamp(1).groups.add(0x8001);
        LampRun.lamp(2).groups.add(0x8001);
        AppRun.tab(main, AppRun.GROUPS);

        // The groups list is in the fragment tagged "1".
        RecyclerView groups = main.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.rv_swipe_group);
        // There is no break, so every row named Hall is clicked, and AppRun.next then takes the
        // screen that opened.
        for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
            TextView name = LampRun.row(groups, i).findViewById(R.id.tv_groupName);
            if (name != null && "Hall".contentEquals(name.getText())) {
                LampRun.row(groups, i).findViewById(R.id.line_dimmingGroup).performClick();
            }
        }
        LightDimmingActivity dimming = AppRun.next(main);
        // all lamps, then the types "1" and "2"
        LampRun.row((RecyclerView) dimming.findViewById(R.id.rv_dimmingType), 2).performClick();
        // The 300 ms idle lets the page switch settle before visibility is read.
        AppRun.idle(300);

        Fragment shown = null;
        for (Fragment f : dimming.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                // This fails on a second visible fragment. If none is visible, shown stays null
                // and the instanceof check below fails.
                assertTrue(shown == null);
                shown = f;
            }
            if (f instanceof SingleLampDimmingFragment) {
                assertTrue(f.isHidden());
            }
        }
        assertTrue(shown instanceof TemperatureFragment);
        View arc = shown.getView().findViewById(R.id.seekArc);
        LampRun.touchArcRight(arc);
        LampRun.run(600);
        // Both members read 83, the same value a right-side arc touch gives a single temperature
        // lamp.
        assertEquals(83, LampRun.lamp(2).colour[0]);
        assertEquals(83, LampRun.lamp(1).colour[0]);
    }
}
