package com.melrotia.bluetooth.light.activity.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.dimming2.DimmingFloorFragment;
import app.dimming2.DirectIndirectLampFragment;
import app.dimming2.FloorDimmingFragment;
import app.dimming2.MonoLampFragment;
import app.dimming2.TemperatureLampDimmingFragment;

/**
 * The dimming screen's pages for the other lamp types, each opened by a long press on lamp 1 in
 * the devices tab after it is made that type: mono (5), floor (6), floor with temperature (106),
 * 4CCT (84) and direct/indirect (108). Each page's main control changes the lamp.
 */
@RunWith(AppTestRunner.class)
public class DimmingTypesTest {

    @Test
    public void theMonoLampsIconSwitchesItOff() throws Exception {
        LightDimmingActivity dimming = dimmingOfLamp1As(5, MonoLampFragment.class);

        dimming.findViewById(R.id.light_type_iv_front).performClick();
        LampRun.run(600);
        assertFalse(LampRun.lamp(1).on);
    }

    @Test
    public void theFloorLampsTopArcSetsItsTopLevel() throws Exception {
        LightDimmingActivity dimming = dimmingOfLamp1As(6, DimmingFloorFragment.class);
        assertArrayEquals(new int[] {83, 0}, topAndBottomAfterTouching(dimming, R.id.seekArc_top));
    }

    @Test
    public void theFloorTemperatureLampsBottomArcSetsItsBottomLevel() throws Exception {
        LightDimmingActivity dimming = dimmingOfLamp1As(106, FloorDimmingFragment.class);
        assertArrayEquals(new int[] {0, 83}, topAndBottomAfterTouching(dimming, R.id.seekArc_bottom));
    }

    @Test
    public void theFloorTemperatureLampsBarKeepsItsTemperatureAfterTheLampReports() throws Exception {
        MainActivity main = devicesTabWithLamp1As(106);
        LightDimmingActivity dimming = dimmingOfLamp1(main, FloorDimmingFragment.class);

        StratifySeekBar bar = dimming.findViewById(R.id.lamp_seekbar_temp);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, bar.getHeight() / 2f, 0));
        assertEquals(70, bar.getProgress());
        LampRun.run(600); // the lamp's status report arrives
        assertArrayEquals(new int[] {70, 70}, LampRun.lamp(1).floorTemperature);
        assertEquals("70%", ((TextView) dimming.findViewById(R.id.temperature_light_temp)).getText().toString());

        AppRun.back(dimming, main);
        LightDimmingActivity again = dimmingOfLamp1(main, FloorDimmingFragment.class);
        assertEquals("70%", ((TextView) again.findViewById(R.id.temperature_light_temp)).getText().toString());
    }

    @Test
    public void theFourCctLampsChipSetsItsTemperature() throws Exception {
        LightDimmingActivity dimming = dimmingOfLamp1As(84, TemperatureLampDimmingFragment.class);

        // 5000K, 4000K, 3500K, 3000K: 4000K is at 60 of the temperature range
        LampRun.row((RecyclerView) dimming.findViewById(R.id.psv), 1).performClick();
        LampRun.run(600);
        assertEquals(60, LampRun.lamp(1).colour[0]);
    }

    @Test
    public void theDirectIndirectLampsSplitSetsItsUpShare() throws Exception {
        LightDimmingActivity dimming = dimmingOfLamp1As(108, DirectIndirectLampFragment.class);

        dimming.findViewById(R.id.tv_dilBri_30).performClick();
        LampRun.run(600);
        assertEquals(30, LampRun.lamp(1).colour[1]);
    }

    /**
     * Lamp 1 of the stand-in mesh made the given type, added to the zone, long-pressed in the
     * devices tab: the dimming screen, which shows the page of this type.
     */
    private static LightDimmingActivity dimmingOfLamp1As(int productType, Class<? extends Fragment> page) throws Exception {
        return dimmingOfLamp1(devicesTabWithLamp1As(productType), page);
    }

    /** The main screen's devices tab, lamp 1 of the stand-in mesh made the given type and added to the zone. */
    private static MainActivity devicesTabWithLamp1As(int productType) throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lamp(1).productType = productType;
        LampRun.lampsAddedEarlier();
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.DEVICES);
        return main;
    }

    /** Lamp 1 long-pressed in the devices tab: the dimming screen, which shows the given page. */
    private static LightDimmingActivity dimmingOfLamp1(MainActivity main, Class<? extends Fragment> page) {
        LampRun.row((RecyclerView) main.findViewById(R.id.rv_lamps), 1).performLongClick();
        LightDimmingActivity dimming = AppRun.next(main);
        assertTrue(page.isInstance(dimming.getSupportFragmentManager().findFragmentById(R.id.content_light_dimming)));
        return dimming;
    }

    /** A finger on a floor page's arc at its right; lamp 1's top and bottom levels after. */
    private static int[] topAndBottomAfterTouching(LightDimmingActivity dimming, int arc) throws InterruptedException {
        LampRun.touchArcRight(dimming.findViewById(arc));
        LampRun.run(600);
        return new int[] {LampRun.lamp(1).colour[1], LampRun.lamp(1).colour[2]};
    }
}
