/*
 * Long-presses the lamp in grid row 3 and builds the activity it started through AppRun.next. The
 * first test expects LightDimmingActivity with the lamp's address 3 in its intent. The second goes
 * back through AppRun.back, which stops and then restarts and resumes the main screen. It then
 * checks that the grid holds exactly one item decoration, so returning to the screen does not
 * stack another spacing.
 */
package app.devicelist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melrotia.bluetooth.light.LampRun.lamp;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Devices tab: a long press opens the lamp's dimming screen; back from it, the grid keeps one spacing. */
@RunWith(AppTestRunner.class)
public class DevicesLongPressTest {

    @Test
    public void longPressOpensTheLampsDimmingScreen() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        LampRun.row(grid, 3).performLongClick();
        Activity dimming = AppRun.next(main);
        assertTrue(dimming instanceof LightDimmingActivity);
        // The default 0 never equals 3, so a missing extra fails.
        assertEquals(3, dimming.getIntent().getIntExtra("dimming_lamp_address", 0));
    }

    @Test
    public void backFromTheDimmingScreenTheGridKeepsOneSpacing() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        LampRun.row(grid, 3).performLongClick();
        AppRun.back(AppRun.next(main), main);

        // The grid is looked up again after the return, in case the screen rebuilt its views.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_lamps)).getItemDecorationCount());
    }
}
