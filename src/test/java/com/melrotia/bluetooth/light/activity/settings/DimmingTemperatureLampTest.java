/*
 * Long-presses row 2 of the devices tab and checks that the dimming screen opened on the
 * temperature page. It then touches its arc at the right and, after 600 ms, reads lamp 2's level.
 */
package com.melrotia.bluetooth.light.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import dimming.TemperatureFragment;

/** Dimming screen of a colour-temperature lamp (type 2), opened by a long press on the devices tab: the arc sets its temperature (0xE2 05). */
@RunWith(AppTestRunner.class)
public class DimmingTemperatureLampTest {

    @Test
    public void theArcSetsTheLampsTemperature() throws Exception {
        MainActivity main = LampRun.devicesTab();
        LampRun.row((RecyclerView) main.findViewById(R.id.rv_lamps), 2).performLongClick();
        LightDimmingActivity dimming = AppRun.next(main);
        // The page check comes first, so a wrong lamp type fails here.
        assertTrue(dimming.getSupportFragmentManager().findFragmentById(R.id.content_light_dimming) instanceof TemperatureFragment);

        LampRun.touchArcRight(dimming.findViewById(R.id.seekArc));
        LampRun.run(600);
        // colour[0] holds the temperature level. A right-side touch gives 83, as it gives
        // brightness on a single-colour lamp.
        assertEquals(83, LampRun.lamp(2).colour[0]);
    }
}
