package com.melrotia.bluetooth.light.activity.ota.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import mesh.MeshDevice;

/**
 * Lamp info, from the system tab's OTA home: a table of the zone's lamps (type, name, version,
 * id, MAC) with a switch per lamp that turns the lamp on or off.
 */
@RunWith(AppTestRunner.class)
public class LampInfoTest {

    @Test
    public void aLampsSwitchInTheTableTurnsThatLampOff() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        LampRun.systemView(main).findViewById(R.id.rl_ota_update).performClick();
        HomeActivity home = AppRun.next(main);
        LampRun.run(3000);
        home.findViewById(R.id.rl_lampInfo).performClick();
        LampInfoActivity info = AppRun.next(home);
        LampRun.run(1000);

        MeshDevice lamp = LampRun.lamp(2);
        View row = rowOf(info.findViewById(R.id.rec_show_table_data), lamp.mac);
        assertNotNull(row);
        ToggleButton toggle = row.findViewById(R.id.toggle);
        assertTrue(lamp.on && toggle.isChecked());
        toggle.performClick();
        LampRun.run(500);

        assertFalse(lamp.on);
        assertTrue(LampRun.lamp(1).on);
    }

    /** The table's row that shows this MAC (row 0 is the header). */
    private static View rowOf(RecyclerView table, String mac) {
        for (int i = 1; i < table.getAdapter().getItemCount(); i++) {
            View row = LampRun.row(table, i);
            if (row != null && mac.contentEquals(((TextView) row.findViewById(R.id.content4)).getText())) {
                return row;
            }
        }
        return null;
    }
}
