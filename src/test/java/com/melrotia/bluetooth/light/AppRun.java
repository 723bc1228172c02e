package com.melrotia.bluetooth.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mac2Addresses;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Switches;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.util.FragmentFactory;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import mesh.MeshDevice;
import mesh.NearbyMesh;
import server.StandInServers;
import status.LightStatus;

/**
 * Boots the app in Robolectric as a phone does: the stand-in servers, the manifest's launcher
 * (the splash), the permission request answered, then MainActivity driven through its connect
 * cycle until it is logged in to the stand-in mesh.
 * <p>
 * In a test: {@code MainActivity main = AppRun.start();} (logged in; the stand-in lamps 1..3 are
 * in the zone and listed as ID001..ID003), {@code AppRun.tab(main, AppRun.SYSTEM)},
 * {@code AppRun.clickText(main, "text")} (clicks the nearest clickable parent of a shown text,
 * dialogs first), {@code Activity screen = AppRun.next(main)} (builds the activity started last),
 * {@code AppRun.texts(screen)}, {@code AppRun.idle(ms)}. Each {@code launch()} resets the app's
 * static lists and the FragmentFactory cache, so several tests per class work.
 */
public final class AppRun {

    /** Tab positions of the main screen's RadioGroup, as MainActivity's listener maps them. */
    public static final int DEVICES = 0, GROUPS = 1, SWITCHES = 2, SCENES = 3, SYSTEM = 4;

    private AppRun() {
    }

    /** Runs the main looper's clock forward. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the stand-in servers and builds the manifest's launcher activity, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(AppRun::counted);
        RxJavaPlugins.setComputationSchedulerHandler(AppRun::counted);
        StandInServers.start();
        NearbyMesh.reload();
        newProcess();
        // a phone's shared storage is mounted (Robolectric's default is "removed")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        ComponentName launcher = new ComponentName(context, found.get(0).activityInfo.name);
        intent.setComponent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * A second launch in the same JVM (a second test of a class) starts like a new process: the
     * app's in-memory lists and cached tab fragments are dropped (files and preferences are new
     * per test already).
     */
    private static void newProcess() throws Exception {
        Class<?>[] holders = {Lights.class, Groups.class, Scenes.class, Switches.class, Pins.class,
                Mesh.class, Mac2Addresses.class};
        for (Class<?> holder : holders) {
            for (Field f : holder.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field cache = FragmentFactory.class.getDeclaredField("fragments");
        cache.setAccessible(true);
        ((SparseArray<?>) cache.get(null)).clear();
    }

    /** Runs the splash's animations until it asks for its permissions (or shows its "I know" dialog first). */
    public static void playSplash(Activity splash) {
        String explained = splash.getString(com.Xone.bluetooth.light.R.string.I_know);
        for (int i = 0; i < 100 && shadowOf(splash).getLastRequestedPermission() == null
                && !texts(splash).contains(explained); i++) {
            idle(100);
        }
    }

    /**
     * The app's Rx tasks (its HTTP calls, database reads and timed command sends) scheduled and
     * not yet run, with the worker each waits on: a disposed worker runs none of its tasks.
     */
    private static final Map<Runnable, Scheduler.Worker> tasks = new ConcurrentHashMap<>();

    /** An Rx scheduler (io, computation) with its tasks recorded in tasks until they end. */
    private static Scheduler counted(Scheduler scheduler) {
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = scheduler.createWorker();
                return new Worker() {
                    @Override
                    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    run.run();
                                } finally {
                                    tasks.remove(this);
                                }
                            }
                        };
                        tasks.put(task, worker);
                        return worker.schedule(task, delay, unit);
                    }

                    @Override
                    public void dispose() {
                        worker.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return worker.isDisposed();
                    }
                };
            }
        };
    }

    /**
     * Runs what the main thread has due while the app's Rx tasks end (a sync's calls one after
     * another, a command sent several times), until none is left and nothing is due; 20 s at
     * most. The main thread's clock stays: what the app put off on it is not run. AppTestRunner
     * calls it after each test, so nothing one test started reaches the next.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            tasks.values().removeIf(Scheduler.Worker::isDisposed);
            quiet = !tasks.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Answers the permissions the activity asked for last, as the system dialog does: granted or
     * refused. Returns false when nothing was asked.
     */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(100);
        return true;
    }

    /** Clicks the shown view whose text is {@code text}: in the newest dialog first, then on the screen. */
    public static boolean clickText(Activity activity, String text) {
        for (View root : rootViews(activity)) {
            View v = findText(root, text);
            while (v != null && !v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            if (v != null) {
                v.performClick();
                idle(100);
                return true;
            }
        }
        return false;
    }

    /** The shown dialogs' views, newest first, then the activity's window. */
    public static List<View> rootViews(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The texts of the shown TextViews (buttons too) of the screen and its dialogs, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> found = new ArrayList<>();
        List<View> roots = rootViews(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            collectTexts(roots.get(i), found);
        }
        return found;
    }

    private static void collectTexts(View v, List<String> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            found.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), found);
            }
        }
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The controllers of the activities next() built. */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /**
     * The back key on {@code screen}, both built by next(): the screen goes away
     * and {@code under}, hidden (stopped) while it showed, comes back to the front.
     */
    public static void back(Activity screen, Activity under) {
        screen.onBackPressed();
        controllers.get(under).pause().stop();
        controllers.get(screen).pause();
        controllers.get(under).restart().resume();
        controllers.get(screen).stop().destroy();
        idle(300);
    }

    /** Builds the activity that {@code from} started last (resumed), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (started == null || started.getComponent() == null) {
            return null;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(started.getComponent().getClassName());
            ActivityController<T> built = Robolectric.buildActivity(type, started).setup();
            controllers.put(built.get(), built);
            idle(300);
            return built.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the tab button of position {@code tab} (DEVICES .. SYSTEM) on the main screen. */
    public static void tab(MainActivity main, int tab) {
        int[] ids = {com.Xone.bluetooth.light.R.id.tab_devices, com.Xone.bluetooth.light.R.id.tab_groups,
                com.Xone.bluetooth.light.R.id.tab_switches, com.Xone.bluetooth.light.R.id.tab_scenes,
                com.Xone.bluetooth.light.R.id.tab_system};
        ((RadioButton) main.findViewById(ids[tab])).performClick();
        idle(500);
    }

    /**
     * The zone as a user left it after adding the stand-in lamps: they are in the zone's mesh
     * (name and password of the zone the app opened) and the app lists them as the scan screen
     * records an in-mesh lamp (NearbyLampActivity.onLeScan). Switches join the mesh only.
     */
    public static void lampsJoinTheZone() {
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (!d.inFactoryMesh()) {
                continue;
            }
            d.meshName = Mesh.getInstance().name;
            d.password = Mesh.getInstance().password;
            if (d.isSwitch || !Lights.getByMacAddress(d.mac).isEmpty()) {
                continue;
            }
            Light lamp = listed(d);
            lamp.setUnKnownLamp(false);
            lamp.setStatus(LightStatus.OFFLINE);
            Lights.getLights().add(lamp);
        }
    }

    /** Splash, permissions granted, then the main screen as the splash opens it (not yet connected). */
    public static MainActivity mainScreen() throws Exception {
        Activity splash = launch().get();
        playSplash(splash);
        if (!answerPermissions(splash, true)) {
            // SDK 33+ first explains why: "I know" asks for the whole set.
            clickText(splash, splash.getString(com.Xone.bluetooth.light.R.string.I_know));
            answerPermissions(splash, true);
        }
        MainActivity main = next(splash);
        if (main == null) {
            throw new IllegalStateException("the splash opened no main screen");
        }
        return main;
    }

    /** Runs the main screen's connect cycle for up to 20 s, accepting the Bluetooth request. */
    public static boolean connect(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 40 && TelinkLightApplication.getInstance().getConnectDevice() == null; i++) {
            Intent asked = shadowOf(main).peekNextStartedActivity();
            if (asked != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction())) {
                // The user accepts: the adapter comes on and the request returns OK.
                shadowOf(main).getNextStartedActivity();
                BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                shadowOf(adapter).setEnabled(true);
                shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
            }
            idle(500);
            Thread.sleep(20);
        }
        idle(1000);
        return TelinkLightApplication.getInstance().getConnectDevice() != null;
    }

    /**
     * The whole start, the stand-in lamps in the zone (lampsJoinTheZone): splash, permissions,
     * main screen, Bluetooth on, logged in to the stand-in mesh. Returns the main screen.
     */
    public static MainActivity start() throws Exception {
        MainActivity main = mainScreen();
        lampsJoinTheZone();
        if (!connect(main)) {
            throw new IllegalStateException("the main screen did not log in to the stand-in mesh");
        }
        return main;
    }

    /** The whole start (start()), then the tab of position {@code tab} (DEVICES .. SYSTEM) shown. */
    public static MainActivity startOn(int tab) throws Exception {
        MainActivity main = start();
        tab(main, tab);
        return main;
    }

    /** Runs the main looper while the app's threads and the stand-in servers answer, until done; fails after 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            idle(50);
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A stand-in device as the app lists a lamp: its address as id and name, its type and MAC. */
    static Light listed(MeshDevice d) {
        Light lamp = new Light();
        lamp.setLgtID(String.valueOf(d.address));
        lamp.setLgtName(Light.getNewLampName(d.address));
        lamp.setMeshAddress(d.address);
        lamp.setType(String.valueOf(d.productType));
        lamp.setMac(d.mac);
        lamp.setMacAddress(d.mac);
        return lamp;
    }
}
