/*
 * Runs the zones screen's QR features under Robolectric with native graphics, so QR bitmaps hold
 * real pixels that ZXing can decode back to text. Setup clears the shared zone list, starts on the
 * system tab and opens the screen. scanPictureOf writes a QR picture to public storage, then walks
 * through the screen, the scanner and the photo picker, handing each result back by hand. The
 * other tests press buttons on the first zone row and decode the dialog image, the saved files or
 * the exported CSV.
 */
package com.melrotia.bluetooth.light.activity.qr;

import static com.melrotia.bluetooth.light.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.contractor.AesCipher;
import app.util.AppFiles;
import app.util.LightPrefs;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import mesh.MeshDevice;
import mesh.NearbyMesh;
import qrcode.QrCodeReader;
import qrcode.QrEncoder;
import server.ContractorServer;
import server.StandInServers;

/** Scanning zone and login QR codes from a picture, and sharing a zone, from the zones screen. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoneQrTest {

    private MainActivity main;
    private QRCodeActivity screen;

    @Before
    public void start() throws Exception {
        // The zone list lives as long as the JVM; each run starts as a fresh install.
        Pins.getInstance().getPins().clear();
        main = AppRun.startOn(AppRun.SYSTEM);
        main.findViewById(R.id.rl_qr_code).performClick();
        screen = AppRun.next(main);
    }

    /** Lets the syncs still on the wire answer within this test (the next one clears the zones). */
    @After
    public void settle() throws InterruptedException {
        // Same settle loop as the other zones test, about 5 seconds for late replies to arrive.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppRun.idle(200);
        }
    }

    private static void click(View view) {
        view.performClick();
        AppRun.idle(300);
    }

    private static String read(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The stride equals the width, so rows are packed end to end in the array before
        // binarisation and decoding.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QrCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    /**
     * Scan → "picture": the camera permission is granted, the scanner opens, the photo picker
     * lists the pictures and the user taps the one holding text as a QR code; the scanner's
     * result returns to the zones screen.
     */
    private void scanPictureOf(String text) throws Exception {
        // Written where the photo picker lists pictures; the test then taps item 0, expected to be
        // this file.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "scan.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 600 px black-on-white code saved as lossless PNG, so the scanner reads back
            // exactly the same text.
            QrEncoder.createQrCode(text, 600, Color.BLACK, Color.WHITE, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(screen.findViewById(R.id.rl_qr_code_scan));
        AppRun.answerPermissions(screen, true);
        // Peeking keeps the intent, so the scanner's result can be routed back to the screen at
        // the end.
        Intent toScanner = shadowOf(screen).peekNextStartedActivity();
        MipcaActivityCapture scanner = AppRun.next(screen);
        click(scanner.findViewById(R.id.line_open_picture));
        Intent toPicker = shadowOf(scanner).peekNextStartedActivity();
        BGAPhotoPickerActivity picker = AppRun.next(scanner);
        ListView photos = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(photos).performItemClick(0);
        // Robolectric does not pass results between activities, so each finished child's result
        // goes to its parent with the intent that started it, picker first and then scanner.
        shadowOf(scanner).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await(scanner::isFinishing);
        shadowOf(screen).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppRun.idle(300);
    }

    @Test
    public void aZoneQrInAPictureImportsTheZone() throws Exception {
        // This prefix matches the low QR that savingAZone writes; after confirming, the zone is
        // imported without high permission.
        scanPictureOf("1&%@3&%@Ta8OdH4wYx3KsG9Db");
        AppRun.clickText(screen, main.getString(R.string.confirm));
        await(() -> AppRun.texts(screen).contains(main.getString(R.string.change_qrCode_complete_toast)));

        Pin zone = Pins.getInstance().getCurrentPin();
        assertEquals("Ta8OdH4wYx3KsG9Db", zone.getData());
        assertEquals(main.getString(R.string.new_qrCode_name), zone.getName());
        assertFalse(zone.isHighPermission());
        assertEquals("Ta8OdH4wYx3KsG9Db", Mesh.getInstance().password);
    }

    @Test
    public void aContractorLoginQrLogsInAndShowsTheTree() throws Exception {
        ContractorServer contractor = StandInServers.contractor();
        // Fields are joined with ^ and AES-encrypted; the result must be at least 128 characters
        // long before it is scanned.
        String login = AesCipher.encrypt("contractor login for this phone^" + contractor.username() + "^" + contractor.password() + "^" + contractor.url());
        assertTrue(login.length() >= 128);

        scanPictureOf(login);
        // Scanning stores the domain and user in LightPrefs, logs in and loads the tree, whose
        // first node then shows on screen.
        await(() -> AppRun.texts(screen).contains("Harbour project"));

        assertEquals(contractor.url(), LightPrefs.getTcDomain());
        assertEquals(contractor.username(), LightPrefs.getTcUserName());
    }

    private View currentZoneRow() {
        RecyclerView zones = screen.findViewById(R.id.rv_pin);
        // After setup only the app's first zone exists, so child 0 is its row.
        return zones.getChildAt(0);
    }

    @Test
    public void theHighQrOfAZoneReadsAsItsAdminCode() throws Exception {
        String pin = Pins.getInstance().getCurrentPin().getData();

        // line_pinHigh shows the high QR in a dialog; decoding that bitmap must give the fixed
        // prefix plus the pin.
        click(currentZoneRow().findViewById(R.id.line_pinHigh));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView qr = dialog.findViewById(R.id.imgQrCode);
        assertEquals("0&%@3&%@" + pin, read(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    @Test
    public void savingAZoneWritesItsLowAndHighQrPictures() throws Exception {
        Pin zone = Pins.getInstance().getCurrentPin();

        click(currentZoneRow().findViewById(R.id.line_pinSave));
        File dir = AppFiles.getQrCodeDirectory();
        // Saving writes the files asynchronously; exactly two are expected, the low and the high
        // code.
        await(() -> dir.list() != null && dir.list().length == 2);

        List<String> codes = new ArrayList<>();
        for (File f : dir.listFiles()) {
            // Every file name begins with QR_, the zone name and an underscore.
            assertTrue(f.getName(), f.getName().startsWith("QR_" + zone.getName() + "_"));
            codes.add(read(BitmapFactory.decodeFile(f.getPath())));
        }
        assertTrue(codes.contains("0&%@3&%@" + zone.getData()));
        assertTrue(codes.contains("1&%@3&%@" + zone.getData()));
    }

    @Test
    public void exportingAZoneWritesItsCsvAndSharesIt() throws Exception {
        Pin zone = Pins.getInstance().getCurrentPin();
        // The phone's shared storage has its Download folder.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();

        click(currentZoneRow().findViewById(R.id.btn_exportZone));
        // The export button opens a menu; choosing export_data writes the CSV and starts a share
        // chooser.
        AppRun.clickText(screen, main.getString(R.string.export_data));

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        File csv = new File(Environment.getExternalStorageDirectory(), "Download/" + zone.getName() + ".csv");
        // Lines are read as GBK; the first must name the zone.
        List<String> lines = Files.readAllLines(csv.toPath(), Charset.forName("GBK"));
        assertEquals("Zone," + zone.getName(), lines.get(0));
        // The zone's lamps as they stand in its mesh; the wall switch is no lamp.
        long lamps = NearbyMesh.get().getDevices().stream().filter(d -> !d.isSwitch && MeshDevice.sameField(d.meshName, Mesh.getInstance().name)).count();
        // Three lamps carry the current mesh name, and the CSV total must match that count.
        assertEquals(3, lamps);
        assertTrue(lines.contains("Total lights," + lamps));
    }
}
