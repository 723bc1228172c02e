package com.melrotia.bluetooth.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Lamp info, from the system tab: a row per lamp with its address and MAC; the row's switch switches the lamp (0xD0). */
@RunWith(AppTestRunner.class)
public class IdShowTest {

    @Test
    public void theLampTableShowsEachLampAndSwitchesIt() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        LampRun.systemView(main).findViewById(R.id.rl_lamp_info).performClick();
        IdShowActivity info = AppRun.next(main);

        RecyclerView table = info.findViewById(R.id.rec_show_table_data);
        // row 0 is the header; the lamps follow sorted by name: ID001, ID002, ID003
        assertEquals("2", ((TextView) LampRun.row(table, 2).findViewById(R.id.content3)).getText().toString());
        assertEquals("A4:C1:38:10:00:02", ((TextView) LampRun.row(table, 2).findViewById(R.id.content4)).getText().toString());
        LampRun.row(table, 2).findViewById(R.id.toggle).performClick();
        LampRun.run(500);
        assertFalse(LampRun.lamp(2).on);
    }
}
