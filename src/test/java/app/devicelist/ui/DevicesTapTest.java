/*
 * Taps row 2 to switch lamp 2 off while lamp 1 stays on. Then taps row 0, the "all" cell, which
 * must switch lamps 1 and 3 off. After each tap the main looper runs for 1 s so the command is
 * sent before the lamp states are read through LampRun.lamp.
 */
package app.devicelist.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melrotia.bluetooth.light.LampRun.lamp;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Devices tab, stand-in lamps at addresses 1, 2, 3: one tap switches a lamp, the "all" cell every lamp (0xD0). */
@RunWith(AppTestRunner.class)
public class DevicesTapTest {

    @Test
    public void oneTapSwitchesALampAndTheAllCellSwitchesEveryLamp() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        LampRun.row(grid, 2).performClick();
        AppRun.idle(1000);
        assertFalse(lamp(2).on);
        // Lamp 1 still on shows that a single tap reaches only its own lamp.
        assertTrue(lamp(1).on);

        LampRun.row(grid, 0).performClick();
        AppRun.idle(1000);
        assertFalse(lamp(1).on);
        assertFalse(lamp(3).on);
    }
}
