/*
 * Long-presses row 1 of the devices tab and checks that the dimming screen opened on the
 * single-lamp page. It then touches the arc at its right and, after 600 ms, reads lamp 1's
 * brightness.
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

import app.dimming2.SingleLampDimmingFragment;

/** Dimming screen of a single-colour lamp (type 1), opened by a long press on the devices tab: the arc sets its brightness (0xD2). */
@RunWith(AppTestRunner.class)
public class DimmingSingleLampTest {

    @Test
    public void theArcSetsTheLampsBrightness() throws Exception {
        MainActivity main = LampRun.devicesTab();
        LampRun.row((RecyclerView) main.findViewById(R.id.rv_lamps), 1).performLongClick();
        LightDimmingActivity dimming = AppRun.next(main);
        // The page is checked first, so a wrong page fails here rather than at the brightness
        // check.
        assertTrue(dimming.getSupportFragmentManager().findFragmentById(R.id.content_light_dimming) instanceof SingleLampDimmingFragment);

        LampRun.touchArcRight(dimming.findViewById(R.id.seekArc));
        LampRun.run(600);
        // A right-side touch gives 83, not 100.
        assertEquals(83, LampRun.lamp(1).brightness);
    }
}
