/*
 * Drives the max-brightness screen end to end. The app starts with lamps already added, the system
 * tab's OTA entry opens the OTA home, and its max-brightness entry opens an editor with a slider
 * per lamp. A tap at 60 % of the first row's slider must leave the app's lamp model for mesh
 * address 1 with a maximum between 40 and 80, and the mesh device for lamp 1 must hold the same
 * value.
 */
package com.melrotia.bluetooth.light.activity.ota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Max brightness, from the system tab's OTA home: a lamp's slider previews (0xF8 02 01) and sets (0xF8 02 02) its maximum. */
@RunWith(AppTestRunner.class)
public class MaxLumEditTest {

    @Test
    public void theSliderSetsTheLampsMaximumBrightness() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        LampRun.systemView(main).findViewById(R.id.rl_ota_update).performClick();
        HomeActivity home = AppRun.next(main);
        LampRun.run(3000);
        home.findViewById(R.id.rl_set_max_lum).performClick();
        MaxLumEditActivity maxLum = AppRun.next(home);

        RecyclerView lamps = maxLum.findViewById(R.id.rec_show_table_data);
        View slider = LampRun.row(lamps, 0).findViewById(R.id.sb_maxBri);
        // 0.6 of the width puts the touch past the middle, so the test checks a band around it
        // instead of one exact level.
        float x = slider.getWidth() * 0.6f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a single tap on the slider.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
        // Gives the mesh 3000 ms to deliver the setting before the app's model and the device are
        // compared.
        LampRun.run(3000);

        // Row 0 is lamp 1 here, so the model is read by mesh address 1.
        int level = Lights.getByMeshAddress(1).getMaxBrightness();
        assertTrue(level > 40 && level < 80);
        assertEquals(level, LampRun.lamp(1).maxBrightness);
    }
}
