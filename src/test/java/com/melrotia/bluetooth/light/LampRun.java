package com.melrotia.bluetooth.light;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mac2Address;
import com.melrotia.bluetooth.light.model.Mac2Addresses;

import app.util.LampDataSync;
import mesh.MeshDevice;
import mesh.NearbyMesh;
import status.LightStatus;

/** The lamp jobs' shared steps on top of {@link AppRun}. */
public final class LampRun {

    private LampRun() {
    }

    /**
     * The zone holds the stand-in mesh's lamps that are in its mesh as the scan screen stores
     * them once added (MAC, address, type, and the zone's address table), in place of the
     * placeholders the main screen keeps for unknown addresses; then it is stored and uploaded.
     */
    public static void lampsAddedEarlier() throws InterruptedException {
        Lights.getLights().clear();
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (!d.isSwitch && !d.inFactoryMesh()) {
                Light l = AppRun.listed(d);
                l.setStatus(LightStatus.ON);
                l.setBrightness(d.brightness);
                Lights.getLights().add(l);
                Mac2Addresses.getMac2Addresses().add(new Mac2Address(d.mac, d.address));
            }
        }
        LampDataSync.sync();
        run(1500);
    }

    /** A lamp of the stand-in mesh back from the factory: factory mesh, factory address. */
    public static MeshDevice newFromTheFactory(String mac) {
        MeshDevice d = NearbyMesh.get().byMac(mac);
        d.meshName = d.factoryName;
        d.password = d.factoryPassword;
        d.address = d.factoryAddress;
        return d;
    }

    /** The main screen logged in, the zone's lamps added earlier, the devices tab shown. */
    public static MainActivity devicesTab() throws Exception {
        MainActivity main = AppRun.start();
        lampsAddedEarlier();
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.DEVICES);
        return main;
    }

    /** The devices tab's own views (the main screen has a title bar of its own). */
    public static View devicesView(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("0").getView();
    }

    /** The system tab's own views, the tab shown. */
    public static View systemView(MainActivity main) {
        AppRun.tab(main, AppRun.SYSTEM);
        return main.getSupportFragmentManager().findFragmentByTag("4").getView();
    }

    /** The stand-in lamp at a mesh address. */
    public static MeshDevice lamp(int address) {
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (d.address == address) {
                return d;
            }
        }
        return null;
    }

    /** Runs the clock in step with real time, as the app's Rx and java.util timers tick on their own threads. */
    public static void run(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            AppRun.idle(100);
        }
    }

    /** A finger put on and lifted from a round slider at its three o'clock point (83 of 0..100). */
    public static void touchArcRight(View arc) {
        float x = arc.getWidth() / 2f + Math.min(arc.getWidth(), arc.getHeight()) * 0.4f;
        float y = arc.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lays a list out on a phone-sized area so its rows exist, and returns the row at a position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * The main screen logged in to the stand-in mesh of stubs/mesh/site.properties (its emergency
     * lamp and outside devices in the zone), the zone stored as the scan screen leaves it once
     * devices are added: the all-lamps group appears.
     */
    public static MainActivity site() throws Exception {
        System.setProperty(NearbyMesh.SETTINGS_PROPERTY, "stubs/mesh/site.properties");
        MainActivity main = AppRun.start();
        LampDataSync.sync();
        run(1500);
        return main;
    }

    /** The devices tab in edit mode (its title's edit button): each lamp tile shows its box. */
    public static MainActivity devicesEditMode() throws Exception {
        MainActivity main = devicesTab();
        devicesView(main).findViewById(com.Xone.bluetooth.light.R.id.title_tv_confirm).performClick();
        AppRun.idle(300);
        return main;
    }
}
