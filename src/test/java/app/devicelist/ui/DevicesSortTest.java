/*
 * Opens the sort list from the devices tab's title and picks its entry 2 twice. After the first
 * pick, row 1 must show the lamp at address 1. After the second, it must show the lamp at address
 * 3, so choosing the same rule again reverses the order. Expected names are read from Lights, so
 * the test does not depend on how lamps are named.
 */
package app.devicelist.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Devices tab: the title's sort list; the same rule chosen again turns the order round. */
@RunWith(AppTestRunner.class)
public class DevicesSortTest {

    @Test
    public void sortingByIdTwiceListsTheHighestIdFirst() throws Exception {
        MainActivity main = LampRun.devicesTab();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        sortBy(main, 2);
        assertEquals(name(1), shownName(grid, 1));
        sortBy(main, 2);
        assertEquals(name(3), shownName(grid, 1));
    }

    private static void sortBy(MainActivity main, int entry) {
        LampRun.devicesView(main).findViewById(R.id.title_tv_head).performClick();
        // The application shadow keeps the popup opened last, which is the one the title click
        // just showed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LampRun.row((RecyclerView) popup.getContentView(), entry).findViewById(R.id.rule_name).performClick();
        // Gives the list time to re-sort and rebind before its rows are read.
        AppRun.idle(300);
    }

    private static String name(int address) {
        return Lights.getByMeshAddress(address).getLgtName();
    }

    /**
     * Position counts the grid's row 0, the "all" cell, so position 1 is the first lamp.
     */
    private static String shownName(RecyclerView grid, int position) {
        return ((TextView) LampRun.row(grid, position).findViewById(R.id.tv_lampName)).getText().toString();
    }
}
