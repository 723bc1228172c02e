package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.ImageQR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * The app's files: small text files in its private storage, crash and export logs, and the zone
 * QR images it saves to the pictures folder.
 */
public class AppFiles {

    /** The separator between the permission flag and the pin in a zone QR code. */
    private static final String QR_SEPARATOR = "&%@3&%@";

    private static File dir(File dir) {
        return dir != null ? dir : TelinkLightApplication.getInstance().getFilesDir();
    }

    /** The text of the named file in dir (the app's files folder when null), or "" when absent. */
    public static String readFile(String name, File dir) {
        File file = new File(dir(dir), name);
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogHelper.logError(e, "readFile", name);
            return "";
        }
    }

    /** Replaces the named file in dir (the app's files folder when null) with the text. */
    public static boolean writeFile(String name, String content, File dir) {
        File folder = dir(dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LogHelper.logError(e, "writeFile", name);
            return false;
        }
    }

    /** Folder for logs, crash reports, exports and downloads. */
    public static File getLogDirectory() {
        File dir = new File(TelinkLightApplication.getInstance().getExternalFilesDir(null), "log");
        dir.mkdirs();
        return dir;
    }

    /** Folder of the pictures folder where zone QR images are saved. */
    public static File getQrCodeDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QRCode");
        dir.mkdirs();
        return dir;
    }

    /** Writes the throwable's stack trace to crash_<time>.log in the log folder. */
    public static void saveCrashLog(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        writeFile("crash_" + ApkInstaller.getTimestamp() + ".log", trace.toString(), getLogDirectory());
    }

    /**
     * The zone QR images in the QR folder: each file named QR_name_time_High|_Low.jpg whose code
     * reads as flag + separator + pin. Files that do not read as such are left out.
     */
    public static Observable<List<ImageQR>> loadImageQrList(Context context) {
        return Observable.fromCallable(() -> {
            List<ImageQR> list = new ArrayList<>();
            File[] files = getQrCodeDirectory().listFiles();
            if (files == null) {
                return list;
            }
            for (File file : files) {
                String fileName = file.getName();
                if (!fileName.startsWith("QR_") || !fileName.endsWith(".jpg")) {
                    continue;
                }
                String text = readQrCode(file);
                if (text == null || !text.contains(QR_SEPARATOR)) {
                    continue;
                }
                String[] parts = text.split(QR_SEPARATOR);
                if (parts.length < 2) {
                    continue;
                }
                // QR_<name>_<time>_High.jpg: the name is what lies between the first and the
                // second-to-last underscore.
                String base = fileName.substring(3, fileName.length() - 4);
                int last = base.lastIndexOf('_');
                int time = last > 0 ? base.lastIndexOf('_', last - 1) : -1;
                String name = time > 0 ? base.substring(0, time) : base;
                list.add(new ImageQR(parts[1], name, parts[0].equals("0"), file.getAbsolutePath()));
            }
            return list;
        });
    }

    private static String readQrCode(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
