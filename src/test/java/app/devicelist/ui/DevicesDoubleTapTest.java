package app.devicelist.ui;

import static org.junit.Assert.assertEquals;
import static com.melrotia.bluetooth.light.LampRun.lamp;
import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ActivityReflector;

/** Devices tab: a double tap makes the lamp blink its brightness (0xD2 1, then 100) while the app is in front. */
@RunWith(AppTestRunner.class)
public class DevicesDoubleTapTest {

    @Test
    public void doubleTapTogglesTheLampsBrightness() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        LampRun.row(grid, 1).performClick();
        LampRun.row(grid, 1).performClick();
        LampRun.run(1200);
        assertEquals(1, lamp(1).brightness);

        LampRun.run(1800);
        assertEquals(100, lamp(1).brightness);

        // while the app is left the lamp stays as it is; back in it, it blinks on
        reflector(ActivityReflector.class, main).performPause();
        LampRun.run(1800);
        assertEquals(100, lamp(1).brightness);
        reflector(ActivityReflector.class, main).performResume(false, "back");
        LampRun.run(1200);
        assertEquals(1, lamp(1).brightness);
    }
}
