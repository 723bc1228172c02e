package com.melrotia.bluetooth.light;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import mesh.MeshDevice;
import mesh.NearbyMesh;
import status.LightStatus;

/** The lamp jobs' shared steps on top of {@link AppRun}. */
public final class LampRun {

    private LampRun() {
    }

    /**
     * The zone holds the stand-in mesh's lamps as the scan screen stores them once added (MAC,
     * address, type), in place of the placeholders the main screen keeps for unknown addresses.
     */
    public static void lampsAddedEarlier() {
        Lights.getLights().clear();
        for (MeshDevice d : NearbyMesh.get().getDevices()) {
            if (!d.isSwitch) {
                Light l = new Light();
                l.setLgtID(String.valueOf(d.address));
                l.setLgtName(Light.getNewLampName(d.address));
                l.setMeshAddress(d.address);
                l.setType(String.valueOf(d.productType));
                l.setMac(d.mac);
                l.setMacAddress(d.mac);
                l.setStatus(LightStatus.ON);
                l.setBrightness(d.brightness);
                Lights.getLights().add(l);
            }
        }
    }

    /** The main screen logged in, the zone's lamps added earlier, the devices tab shown. */
    public static com.melrotia.bluetooth.light.activity.MainActivity devicesTab() throws Exception {
        com.melrotia.bluetooth.light.activity.MainActivity main = AppRun.start();
        lampsAddedEarlier();
        AppRun.tab(main, AppRun.SYSTEM);
        AppRun.tab(main, AppRun.DEVICES);
        return main;
    }

    /** The devices tab's own views (the main screen has a title bar of its own). */
    public static View devicesView(com.melrotia.bluetooth.light.activity.MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("0").getView();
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

    /** Lays a list out on a phone-sized area so its rows exist, and returns the row at a position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
