/*
 * In the devices tab's edit mode, ticks the lamp in grid row 2, presses delete, confirms the
 * dialog's delete text, then runs the app for 14 s so the removal reaches the mesh. Afterwards the
 * lamp with MAC ending 02 must be back in its factory mesh and gone from Lights. The lamp ending
 * 01 must still be out of the factory mesh.
 */
package app.devicelist.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melrotia.bluetooth.light.LampRun.lamp;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.Lights;

import org.junit.Test;
import org.junit.runner.RunWith;

import mesh.NearbyMesh;

/** Devices tab, edit mode: the chosen lamp is sent out of the mesh (0xE3) and leaves the zone. */
@RunWith(AppTestRunner.class)
public class DevicesDeleteTest {

    @Test
    public void editModeDeletesTheChosenLampFromTheMeshAndTheZone() throws Exception {
        MainActivity main = LampRun.devicesEditMode();
        RecyclerView grid = main.findViewById(R.id.rv_lamps);

        ((CheckBox) LampRun.row(grid, 2).findViewById(R.id.check_isSelect)).performClick();
        LampRun.devicesView(main).findViewById(R.id.btn_deleteAll).performClick();
        // Gives the confirm dialog time to show before clickText searches the shown views.
        AppRun.idle(300);
        // clickText returns false when no shown view has that text, so this fails if the dialog
        // never opened.
        assertTrue(AppRun.clickText(main, main.getString(R.string.delete)));
        LampRun.run(14000);

        assertTrue(NearbyMesh.get().byMac("A4:C1:38:10:00:02").inFactoryMesh());
        assertNull(Lights.getByMeshAddress(2));
        // The unchosen lamp is checked too, so deleting more than the ticked lamp fails.
        assertFalse(NearbyMesh.get().byMac("A4:C1:38:10:00:01").inFactoryMesh());
    }
}
