/*
 * Checks the factory parameter screens opened from the system tab against simulated lamps. The
 * list screen asks the lamps for their parameters and shows a row per lamp, here with lamp 1's
 * maximum brightness set to 70 beforehand. Clicking a row opens the edit screen, where one value
 * is chosen on a picker and saved. After that, the lamp's own field must hold the new value.
 */
package com.melrotia.bluetooth.light.activity.settings.paramsSetting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Factory parameters, from the system tab: the lamps report their parameters (0xF8 02 FF), the
 * list shows them; the edit screen sets one (0xF8 02 type lo hi).
 */
@RunWith(AppTestRunner.class)
public class ParamsSettingTest {

    @Test
    public void theListShowsTheLampsParametersAndTheEditScreenSetsOne() throws Exception {
        MainActivity main = AppRun.start();
        // The lamps are in the zone before the screen opens, so its request for parameters has
        // lamps to answer it.
        LampRun.lampsAddedEarlier();
        LampRun.lamp(1).maxBrightness = 70;
        LampRun.systemView(main).findViewById(R.id.rl_paramsSetting).performClick();
        ParamsSettingActivity params = AppRun.next(main);
        // Two seconds for the request to go out and the reports to fill the list.
        LampRun.run(2000);

        RecyclerView lamps = params.findViewById(R.id.params_table_data);
        View lamp1 = LampRun.row(lamps, 0);
        // Row 0 is the lamp at address 1, shown as ID001.
        assertEquals("ID001", ((TextView) lamp1.findViewById(R.id.tv_light_list_name)).getText().toString());
        assertTrue(((TextView) lamp1.findViewById(R.id.tv_light_list_max_bri)).getText().toString().contains("70"));

        lamp1.performClick();
        ParamsEditActivity edit = AppRun.next(params);
        RecyclerView rows = edit.findViewById(R.id.rv_params_edit);
        // The row is clicked open before its picker and save button are fetched, and it is looked
        // up again each time instead of being kept.
        LampRun.row(rows, 2).performClick(); // minimum auto brightness, 1..50 %
        NumberPicker picker = LampRun.row(rows, 2).findViewById(R.id.np_params_value);
        // NumberPicker.setValue does not call the change listener, so the listener is called
        // directly. The picker value 19 is expected to reach the lamp as 20, one more, since this
        // row's range starts at 1.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), 19);
        LampRun.row(rows, 2).findViewById(R.id.btn_params_save).performClick();
        LampRun.run(2000);

        assertEquals(20, LampRun.lamp(1).minAutoBrightness);
    }
}
