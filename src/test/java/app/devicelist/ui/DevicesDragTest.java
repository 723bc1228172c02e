package app.devicelist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.melrotia.bluetooth.light.LampRun.lamp;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import app.dimming2.DimmingDialogFragment;

/** Devices tab: a sideways drag on a lamp's cell opens the drag dimming overlay and dims the lamp; an upward one warms a temperature lamp. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's 1080 x 1920 screen: one dimming step per 2 px
public class DevicesDragTest {

    @Test
    public void dragLeftOnALampDimsIt() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);
        View cell = LampRun.row(grid, 1);
        float x = cell.getLeft() + cell.getWidth() * 0.8f, y = cell.getTop() + cell.getHeight() / 2f;

        // the finger goes down on the cell and slides left: 70 px pick brightness, 60 px more take 28 steps of 2 px
        long t = SystemClock.uptimeMillis();
        touch(grid, t, MotionEvent.ACTION_DOWN, x, y);
        float[] path = {40, 70, 85, 100, 115, 130};
        for (int i = 0; i < path.length; i++) {
            touch(grid, t + 50 * (i + 1), MotionEvent.ACTION_MOVE, x - path[i], y);
            LampRun.run(100);
        }
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(DimmingDialogFragment.TAG));
        LampRun.run(400);
        touch(grid, t + 800, MotionEvent.ACTION_UP, x - 130, y);
        LampRun.run(1000);

        assertEquals(72, lamp(1).brightness);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DimmingDialogFragment.TAG));
    }

    @Test
    public void dragUpOnATemperatureLampWarmsIt() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);
        View cell = LampRun.row(grid, 2);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() * 0.8f;

        // the finger slides up in small moves, past the list's scroll slop: 70 px pick the temperature, 60 px more take 28 steps of 2 px
        long t = SystemClock.uptimeMillis();
        touch(grid, t, MotionEvent.ACTION_DOWN, x, y);
        float[] path = {10, 30, 60, 70, 85, 100, 115, 130};
        for (int i = 0; i < path.length; i++) {
            touch(grid, t + 50 * (i + 1), MotionEvent.ACTION_MOVE, x, y - path[i]);
            LampRun.run(100);
        }
        LampRun.run(400);
        touch(grid, t + 800, MotionEvent.ACTION_UP, x, y - 130);
        LampRun.run(1000);

        assertEquals(50 + 28, lamp(2).colour[0]);
    }

    /** One finger event in the list's coordinates, handed to the list as its window does. */
    private static void touch(RecyclerView grid, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        grid.dispatchTouchEvent(e);
        e.recycle();
    }
}
