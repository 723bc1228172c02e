/*
 * Drives the app through one scripted tour inside Robolectric and reports what each screen shows.
 * main runs the class through JUnitCore, prints any failure traces and exits with the result. tour
 * steps through the splash, the permission answer, the login, every main tab, the System tab's
 * sub-screens and actions, then lists the NearbyMesh devices. At each stop, show prints the
 * activity's texts and, once its window has a size, paints the window and its open dialogs into a
 * numbered PNG. The static shot counter is the only state shared between show calls.
 */
package com.melrotia.bluetooth.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.util.AppFiles;
import mesh.MeshDevice;
import mesh.NearbyMesh;

/**
 * The README's start: runs the program in Robolectric from the manifest's launcher with the
 * stand-in mesh and servers, prints what each screen shows and writes PNG screenshots to
 * target/screens (or -Dtour.out=DIR).
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.melrotia.bluetooth.light.AppTour
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {

    /**
     * Count of screenshots written so far; while it is zero no file of this run exists yet, which
     * lets show clear old PNGs exactly once.
     */
    private static int shot;

    public static void main(String[] args) {
        // Set before JUnitCore starts the runner, so the value is already in place when
        // Robolectric builds its sandbox.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppTour.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 1 on any failure lets a calling script or build see that the tour broke.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void tour() throws Exception {
        Activity splash = AppRun.launch().get();
        AppRun.playSplash(splash);
        show("Splash (the manifest's launcher) after its animations: the permission explanation", splash);
        AppRun.clickText(splash, splash.getString(R.string.I_know));
        AppRun.answerPermissions(splash, true);
        System.out.println("Permissions granted.");
        MainActivity main = AppRun.next(splash);
        AppRun.lampsJoinTheZone();
        AppRun.connect(main);
        System.out.println("Logged in to the stand-in mesh through "
                + TelinkLightApplication.getInstance().getConnectDevice());
        String[] tabs = {"Lamps", "Groups", "Switches", "Scenes", "System"};
        // tabs has five names and is indexed with the tab value itself, so the printed names only
        // line up when DEVICES is 0 and SYSTEM is 4.
        for (int tab = AppRun.DEVICES; tab <= AppRun.SYSTEM; tab++) {
            AppRun.tab(main, tab);
            show("Main screen, tab " + tabs[tab], main);
        }
        AppRun.tab(main, AppRun.DEVICES);
        AppRun.clickText(main, Light.getNewLampName(2));
        // Gives the tap's command time to reach the mesh device before its on flag is read below.
        AppRun.idle(1500);
        System.out.println("Lamps tab > a tap on " + Light.getNewLampName(2) + ": the stand-in lamp is now "
                + (NearbyMesh.get().byMac("A4:C1:38:10:00:02").on ? "on" : "off"));
        AppRun.tab(main, AppRun.SYSTEM);
        // the rows of the System tab that open a small screen (Help and Privacy policy are rows this build hides)
        for (int row : new int[]{R.id.rl_share_app, R.id.rl_app_instruction, R.id.rl_help, R.id.privacy_policy_id}) {
            // Each row opens a new activity that AppRun.next returns; finishing it and idling
            // brings main back to the front before the next row is clicked.
            main.findViewById(row).performClick();
            Activity screen = AppRun.next(main);
            AppRun.idle(500);
            show("System tab > " + screen.getClass().getSimpleName(), screen);
            if (screen.findViewById(R.id.wv_instruction) != null) {
                System.out.println("  web page: " + shadowOf((WebView) screen.findViewById(R.id.wv_instruction)).getLastLoadedUrl());
            }
            screen.finish();
            AppRun.idle(300);
        }
        // Clears the previous toast so waitForToast waits for the one this click produces instead
        // of returning at once.
        ShadowToast.reset();
        main.findViewById(R.id.sync_data).performClick();
        waitForToast();
        System.out.println("System tab > Synchronize data: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.rl_lamp_info_count_export).performClick();
        show("System tab > Export lamp info count (a row this build hides)", main);
        AppRun.clickText(main, main.getString(R.string.confirm));
        waitForToast();
        System.out.println("  " + ShadowToast.getTextOfLatestToast() + ": " + new File(AppFiles.getLogDirectory(), "localpinlamp.db"));
        main.findViewById(R.id.toggleBtn_physiological_data).performClick();
        // The toggle's work goes on off the main looper, so 20 rounds of a real sleep plus idling
        // give it about two seconds before the lamps are counted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            AppRun.idle(200);
        }
        // Adds up getIsCircadian over all lamps; the line below prints that sum against the lamp
        // count.
        int circadian = 0;
        for (Light light : Lights.getLights()) {
            circadian += light.getIsCircadian();
        }
        System.out.println("System tab > Circadian rhythm switched "
                + (((CompoundButton) main.findViewById(R.id.toggleBtn_physiological_data)).isChecked() ? "on" : "off")
                + ": " + circadian + " of " + Lights.getLights().size() + " lamps marked circadian");
        System.out.println();
        System.out.println("Stand-in mesh now:");
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            System.out.println("  " + d.mac + (d.isSwitch ? " switch" : " lamp type " + d.productType)
                    + " address " + d.address + " mesh " + d.meshName + (d.on ? " on " : " off ") + d.brightness + "%"
                    + (d.circadian ? ", circadian" : ""));
        }
    }

    private static void waitForToast() throws InterruptedException {
        // At most 50 polls of 100 ms sleep plus 100 ms idle, so it gives up quietly after about
        // five seconds of sleeping; callers read the latest toast either way.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            AppRun.idle(100);
        }
    }

    /**
     * Peels ContextWrapper layers until it reaches the activity or a context that is not a
     * wrapper. It is true only if the activity is somewhere in the chain, for example a dialog
     * built on a theme wrapper around it. This keeps dialogs of other activities out of the
     * screenshot.
     */
    private static boolean ownedBy(Context context, Activity activity) {
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    /** Prints the shown texts of the screen and its dialogs and writes its screenshot. */
    private static void show(String title, Activity activity) throws Exception {
        System.out.println();
        System.out.println("== " + title + " ==");
        for (String text : AppRun.texts(activity)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and Bitmap.createBitmap rejects a zero width or
        // height, so such a screen only gets its texts printed.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            // The shown-dialog list can include dialogs already dismissed, hence the isShowing
            // check next to the ownership check.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View top = dialog.getWindow().getDecorView();
                if (dialog.isShowing() && ownedBy(dialog.getContext(), activity) && top.getWidth() > 0) {
                    canvas.save();
                    // Centres the dialog over the screen: a 900x600 dialog on a 1080x1920 bitmap
                    // is drawn at offset (90, 660).
                    canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
                    top.draw(canvas);
                    canvas.restore();
                }
            }
            // tour.out wins; otherwise build.dir, or "target" if it is unset, followed by
            // /screens.
            File dir = new File(System.getProperty("tour.out", System.getProperty("build.dir", "target") + "/screens"));
            if (shot == 0 && dir.isDirectory()) {
                for (File old : dir.listFiles((d, name) -> name.endsWith(".png"))) {
                    old.delete();
                }
            }
            dir.mkdirs();
            // The pre-increment numbers files from 01 upward, e.g. the third shot of the main
            // screen is 03-MainActivity.png.
            File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getPath());
        }
    }
}
