/*
 * Two edit-mode tests on the devices grid. Row 0 is the "all" cell and rows 1 to 3 are the three
 * lamps. The first ticks the lamps one at a time and expects the select-all box to turn checked
 * only with the third. The second checks select-all, then unticks lamp 2. It expects select-all
 * cleared, the count text to read 2 of 3, and rows 1 and 3 still ticked.
 */
package app.devicelist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Devices tab, edit mode: the "select all" box follows the lamps chosen one by one (the "all" cell
 * not counted), and a lamp unchecked after "select all" leaves the others chosen.
 */
@RunWith(AppTestRunner.class)
public class DevicesSelectAllTest {

    @Test
    public void choosingEveryLampOneByOneChecksSelectAll() throws Exception {
        MainActivity main = LampRun.devicesEditMode();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);
        CheckBox all = LampRun.devicesView(main).findViewById(R.id.cb_allChoose);

        ((CheckBox) LampRun.row(grid, 1).findViewById(R.id.check_isSelect)).performClick();
        ((CheckBox) LampRun.row(grid, 2).findViewById(R.id.check_isSelect)).performClick();
        // Two of the three lamps are ticked, so select-all must stay unchecked.
        assertFalse(all.isChecked());
        ((CheckBox) LampRun.row(grid, 3).findViewById(R.id.check_isSelect)).performClick();
        // The third lamp completes the set even though the "all" cell was never ticked.
        assertTrue(all.isChecked());
    }

    @Test
    public void uncheckingOneLampAfterSelectAllKeepsTheOthersChosen() throws Exception {
        MainActivity main = LampRun.devicesEditMode();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);
        CheckBox all = LampRun.devicesView(main).findViewById(R.id.cb_allChoose);

        all.performClick();
        ((CheckBox) LampRun.row(grid, 2).findViewById(R.id.check_isSelect)).performClick();

        assertFalse(all.isChecked());
        // The expected text comes from the same string resource filled with 2 chosen of 3, so the
        // check holds in any locale.
        assertEquals(main.getString(R.string.check_lamp_count, 2, 3),
                ((TextView) LampRun.devicesView(main).findViewById(R.id.tv_checkCount)).getText().toString());
        assertTrue(((CheckBox) LampRun.row(grid, 1).findViewById(R.id.check_isSelect)).isChecked());
        assertFalse(((CheckBox) LampRun.row(grid, 2).findViewById(R.id.check_isSelect)).isChecked());
        assertTrue(((CheckBox) LampRun.row(grid, 3).findViewById(R.id.check_isSelect)).isChecked());
    }
}
