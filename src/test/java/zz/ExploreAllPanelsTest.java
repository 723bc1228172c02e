package zz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExploreAllPanelsTest {
    static final String[] TYPES = {"11","12","13","14","15","16","17","18","20","21","22","23","24","25","26","28","29","30","32","33","34","35","36","37","161","164","166","167","168","169","170"};

    @Test
    public void all() throws Exception {
        MainActivity main = AppRun.start();
        LampRun.lampsAddedEarlier();
        String lamp = "" + Lights.getLights().get(0).getMeshAddress();
        com.melrotia.bluetooth.light.model.Scenes.getScenes().add(new com.melrotia.bluetooth.light.model.Scene("3", "Reading", "2131231040", new ArrayList<>(), false));
        com.melrotia.bluetooth.light.model.Group hall = new com.melrotia.bluetooth.light.model.Group();
        hall.setGrpName("Hall"); hall.setGrpID("1"); hall.setGroupAddress(0x8001); hall.getLights().add(Lights.getLights().get(0));
        com.melrotia.bluetooth.light.model.Groups.getGroups().add(hall);
        for (int i = 0; i < TYPES.length; i++) {
            Switche sw = new Switche();
            sw.setSwitchID("" + (100 + i));
            sw.setMeshAddress(100 + i);
            sw.setSwitchName(TYPES[i]);
            sw.setType(TYPES[i]);
            boolean sensor = TYPES[i].length() == 3 || TYPES[i].equals("37");
            for (int k = 0; k < 7; k++) {
                if (sensor) { if (k == 0) sw.getKeySet().add(new SwitchKey(k, "2", new ArrayList<>(Arrays.asList(new SwitchValue(0, "1"), new SwitchValue(1, "0"))))); continue; }
                if (k < 4) sw.getKeySet().add(new SwitchKey(k, "3", new ArrayList<>(Arrays.asList(new SwitchValue(0, "3")))));
                else sw.getKeySet().add(new SwitchKey(k, "2", new ArrayList<>(Arrays.asList(new SwitchValue(0, "1"), new SwitchValue(1, "0")))));
            }
            Switches.getSwitches().add(sw);
            Light l = new Light(); l.setLgtID("" + (100 + i)); l.setMeshAddress(100 + i); l.setType(TYPES[i]); l.setLgtName("S" + TYPES[i]);
            Lights.getLights().add(l);
        }
        AppRun.tab(main, AppRun.SWITCHES);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.rv_panels);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row;
            try {
                row = row(list, i);
            } catch (Throwable t) {
                System.out.println("EXPLORE bind " + i + " " + t);
                t.printStackTrace(System.out);
                continue;
            }
            String name = ((android.widget.TextView) row.findViewById(R.id.tv_name)).getText().toString();
            View panel = row.findViewById(R.id.switch_panel);
            clickAll(name, panel);
            LampRun.run(300);
            for (int id : new int[]{R.id.btn_edit, R.id.btn_action, R.id.btn_dimming}) {
                row = row(list, i);
                View b;
                if (row == null) { System.out.println("EXPLORE norow " + name); continue; } View bb = row.findViewById(id); b = bb; if (b == null || !b.hasOnClickListeners()) continue;
                try {
                    b.performClick();
                    Intent it = shadowOf(main).getNextStartedActivity();
                    if (it == null) { System.out.println("EXPLORE " + name + " no start from " + id); continue; }
                    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
                    Activity a = Robolectric.buildActivity(c, it).setup().get();
                    LampRun.run(500);
                    System.out.println("EXPLORE " + name + " opened " + c.getSimpleName());
                    if (!(a instanceof com.melrotia.bluetooth.light.activity.pannel.EditSwitchActivity)) save(name, a);
                    View next = a.findViewById(R.id.btn_nextStep);
                    if (next != null && next.getVisibility() == View.VISIBLE) {
                        next.performClick();
                        Intent it2 = shadowOf(a).getNextStartedActivity();
                        if (it2 != null) {
                            Class<? extends Activity> c2 = (Class<? extends Activity>) Class.forName(it2.getComponent().getClassName());
                            Activity a2 = Robolectric.buildActivity(c2, it2).setup().get();
                            LampRun.run(500);
                            System.out.println("EXPLORE " + name + " next opened " + c2.getSimpleName());
                            save(name, a2);
                        }
                    }
                } catch (Throwable t) {
                    System.out.println("EXPLORE " + name + " open " + id + " " + t);
                    t.printStackTrace(System.out);
                }
            }
        }
    }

    static void save(String name, Activity a) {
        try {
            View tags = a.findViewById(R.id.tagFlow_scenes);
            if (tags instanceof ViewGroup && ((ViewGroup) tags).getChildCount() > 0) { ((ViewGroup) tags).getChildAt(0).performClick(); System.out.println("EXPLORE " + name + " tag clicked"); }
            for (int id : new int[]{R.id.btn_save, R.id.btn_saveSwitch, R.id.title_tv_confirm}) {
                View b = a.findViewById(id);
                if (b != null && b.isShown() && b.hasOnClickListeners()) { b.performClick(); System.out.println("EXPLORE " + name + " saved " + a.getClass().getSimpleName()); LampRun.run(3000); break; }
            }
        } catch (Throwable t) {
            System.out.println("EXPLORE " + name + " save " + t);
            t.printStackTrace(System.out);
        }
    }

    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        LampRun.row(list, i);
        list.scrollToPosition(i);
        return LampRun.row(list, i);
    }

    static void clickAll(String name, View v) {
        if (v == null) return;
        if (v.hasOnClickListeners()) {
            try { v.performClick(); } catch (Throwable t) { System.out.println("EXPLORE click " + name + " " + v + " " + t); t.printStackTrace(System.out); }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickAll(name, ((ViewGroup) v).getChildAt(i));
        }
    }
}
