package app.devicelist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melrotia.bluetooth.light.LampRun.lamp;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mesh.NearbyMesh;

/** Devices tab, stand-in lamps at addresses 1, 2, 3: one tap switches a lamp, the "all" cell every lamp (0xD0). */
@RunWith(RobolectricTestRunner.class)
public class DevicesTapTest {

    @Test
    public void oneTapSwitchesALampAndTheAllCellSwitchesEveryLamp() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        LampRun.row(grid, 2).performClick();
        AppRun.idle(1000);
        assertFalse(lamp(2).on);
        assertTrue(lamp(1).on);

        LampRun.row(grid, 0).performClick();
        AppRun.idle(1000);
        assertFalse(lamp(1).on);
        assertFalse(lamp(3).on);
    }
}
