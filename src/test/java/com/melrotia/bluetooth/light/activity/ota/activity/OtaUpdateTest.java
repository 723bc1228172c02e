/*
 * Tests firmware updates started from the OTA home. image() writes a 1000-byte image under the
 * catalogue name for type "1", build 10203, into a temporary folder and points the firmware.dir
 * property at it, so it runs before the update is started. updateTheNearestLamp() then goes from
 * the main screen through the OTA home to the update screen, ticks row 0 and taps Update. One test
 * expects lamp 1 to end with exactly that image and a success toast. The other takes lamp 1
 * offline once progress is between 0 and 100 and expects its old firmware kept and the failure
 * toast.
 */
package com.melrotia.bluetooth.light.activity.ota.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import firmware.FirmwareCatalog;
import mesh.MeshDevice;
import ota.OtaDialog;

/**
 * Firmware update, from the system tab's OTA home: the lamp chosen gets the catalogue's image for
 * its type from the firmware server, through the mesh, with progress and success.
 */
@RunWith(AppTestRunner.class)
public class OtaUpdateTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so each test serves its
     * own image.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theChosenLampGetsTheServersFirmwareForItsType() throws Exception {
        byte[] image = image();
        OtaActivity ota = updateTheNearestLamp();
        // 8000 ms of run time for the transfer and the success toast.
        LampRun.run(8000);

        assertArrayEquals(image, LampRun.lamp(1).firmware);
        assertTrue(ShadowToast.showedToast(ota.getString(R.string.ota_success)));
    }

    @Test
    public void aLampThatGoesOutOfReachMidUpdateKeepsItsFirmwareAndTheFailureIsShown() throws Exception {
        image();
        OtaActivity ota = updateTheNearestLamp();
        MeshDevice lamp = LampRun.lamp(1);
        // A marker set after Update is tapped; the update must not replace it once the lamp drops
        // out.
        byte[] old = {1, 2, 3};
        lamp.firmware = old;
        // Steps of 100 ms, at most 80, until the dialog shows progress, so the lamp is cut off
        // mid-transfer and not before it starts.
        for (int i = 0; i < 80 && progress() == 0; i++) {
            LampRun.run(100);
        }
        assertTrue(progress() > 0 && progress() < 100);
        lamp.online = false;
        // 25 s for the app to notice the lost lamp and give up.
        LampRun.run(25000);

        assertArrayEquals(old, lamp.firmware);
        assertFalse(ShadowToast.showedToast(ota.getString(R.string.ota_success)));
        assertTrue(ShadowToast.showedToast(ota.getString(R.string.ota_detected_Fail_Lights)));
    }

    /** An image for a single-colour lamp at build 10203 (lamp 1), served by the firmware server. */
    private byte[] image() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // i * 7 cast to a byte wraps, giving a varied pattern, so a partial or shifted copy
            // fails assertArrayEquals.
            image[i] = (byte) (i * 7);
        }
        // The file name is the catalogue entry's contentStr for the lamp's type and build, with
        // .bin appended.
        String name = FirmwareCatalog.findFirmware("1", 10203, 0).contentStr;
        Files.write(new File(folder.getRoot(), name + ".bin").toPath(), image);
        // Set before the update screen fetches the image.
        System.setProperty("firmware.dir", folder.getRoot().getPath());
        return image;
    }

    /** System tab -> OTA home -> firmware update: the nearest lamp (lamp 1) ticked, Update tapped. */
    private static OtaActivity updateTheNearestLamp() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        LampRun.systemView(main).findViewById(R.id.rl_ota_update).performClick();
        HomeActivity home = AppRun.next(main);
        LampRun.run(3000);
        home.findViewById(R.id.rl_otaUpdate).performClick();
        OtaActivity ota = AppRun.next(home);
        LampRun.run(3000);

        RecyclerView lamps = ota.findViewById(R.id.rv_lamps);
        // nearest first: lamp 1, a single-colour lamp at build 10203
        LampRun.row(lamps, 0).findViewById(R.id.check_isSelect).performClick();
        ota.findViewById(R.id.btn_Update).performClick();
        return ota;
    }

    /** The update dialog's progress bar, 0 while none shows. */
    private static int progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked: if it is not an OtaDialog or is closed, 0 is
        // returned, which the wait loop reads as not started yet.
        return dialog instanceof OtaDialog && dialog.isShowing()
                ? ((ProgressBar) dialog.findViewById(R.id.progressBar_update)).getProgress() : 0;
    }
}
