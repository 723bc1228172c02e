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

import app.dimming2.ColorLampFragment;
import mesh.MeshDevice;

/** Dimming screen of an RGB lamp (type 3), opened by a long press on the devices tab: the hue arc sets its colour (0xE2 04). */
@RunWith(AppTestRunner.class)
public class DimmingColourLampTest {

    @Test
    public void theHueArcSetsTheLampsColour() throws Exception {
        MainActivity main = LampRun.devicesTab();
        LampRun.row((RecyclerView) main.findViewById(R.id.rv_lamps), 3).performLongClick();
        LightDimmingActivity dimming = AppRun.next(main);
        assertTrue(dimming.getSupportFragmentManager().findFragmentById(R.id.content_light_dimming) instanceof ColorLampFragment);

        LampRun.touchArcRight(dimming.findViewById(R.id.seekArc));
        LampRun.run(600);
        MeshDevice lamp = LampRun.lamp(3);
        // hue 83 of 100 = 299 degrees: magenta at full saturation and value
        assertTrue(lamp.colour[0] > 240);
        assertEquals(0, lamp.colour[1]);
        assertEquals(255, lamp.colour[2]);
        assertTrue(lamp.on);
    }
}
