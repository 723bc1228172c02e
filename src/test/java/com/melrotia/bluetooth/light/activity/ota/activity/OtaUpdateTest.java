package com.melrotia.bluetooth.light.activity.ota.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import firmware.FirmwareCatalog;

/**
 * Firmware update, from the system tab's OTA home: the lamp chosen gets the catalogue's image for
 * its type from the firmware server, through the mesh, with progress and success.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theChosenLampGetsTheServersFirmwareForItsType() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        String name = FirmwareCatalog.findFirmware("1", 10203, 0).contentStr;
        Files.write(new File(folder.getRoot(), name + ".bin").toPath(), image);
        System.setProperty("firmware.dir", folder.getRoot().getPath());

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
        LampRun.run(8000);

        assertArrayEquals(image, LampRun.lamp(1).firmware);
        assertTrue(ShadowToast.showedToast(ota.getString(R.string.ota_success)));
    }
}
