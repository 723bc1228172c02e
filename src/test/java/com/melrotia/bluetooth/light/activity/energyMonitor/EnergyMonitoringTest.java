package com.melrotia.bluetooth.light.activity.energyMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TimePicker;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.util.LampDataSync;
import app.util.PinFileImporter;
import mesh.NearbyMesh;

/**
 * Energy monitoring from the system tab, shown because the zone holds the card reader (address 8
 * of stubs/mesh/site.properties): working hours, a card record file imported.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyMonitoringTest {

    private Activity energy;

    @Before
    public void openEnergyMonitoring() throws Exception {
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "stubs/mesh/site.properties");
        MainActivity main = AppRun.start();
        LampDataSync.sync(); // the zone is stored with its devices, as the scan screen leaves it
        LampRun.run(1500);
        AppRun.tab(main, AppRun.SYSTEM);
        main.findViewById(R.id.rl_energy_monitoring).performClick();
        energy = AppRun.next(main);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 300 && !ok; i++) {
            Thread.sleep(50);
            AppRun.idle(100);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    private static long records() {
        return TelinkLightApplication.getInstance().getPinLampSession().getCardPinDataDao().count();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        AppRun.idle(300);
    }

    @Test
    public void workingHoursAndCardRecordImport() throws Exception {
        // working hours 08:00-18:00
        energy.findViewById(R.id.rl_workingTime).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(energy).getNextStartedActivityForResult();
        Activity hours = Robolectric.buildActivity(classOf(asked.intent), asked.intent).setup().get();
        ((TimePicker) hours.findViewById(R.id.timer_start)).setHour(8);
        ((TimePicker) hours.findViewById(R.id.timer_start)).setMinute(0);
        ((TimePicker) hours.findViewById(R.id.timer_end)).setHour(18);
        ((TimePicker) hours.findViewById(R.id.timer_end)).setMinute(0);
        hours.findViewById(R.id.title_tv_confirm).performClick();
        shadowOf(energy).receiveResult(asked.intent, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());
        Pin zone = Pins.getInstance().getCurrentPin();
        assertEquals("18:0", zone.getEndWorkTime());

        // the card reader's record file: two days, the zone's code on every line
        String code = PinFileImporter.derivePinCode(zone.getData());
        File file = new File(Environment.getExternalStorageDirectory(), "Download/door.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("[2024-03-04 08:00:00]\n"
                + "SST," + code + ",1,0,0,0,0,0,80;\n"
                + "SST," + code + ",2,0,0,0,0,0,0;\n"
                + "[2024-03-05 09:30:00]\n"
                + "SST," + code + ",1,0,0,0,0,0,60;\n").getBytes(Charset.forName("GB2312")));
        energy.findViewById(R.id.rl_importFile).performClick();
        asked = shadowOf(energy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(energy).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> records() == 3);
        await(() -> AppRun.clickText(energy, energy.getString(R.string.I_know))); // "import finished"

    }
}
