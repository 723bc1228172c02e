/*
 * Imports a zone with PinQrCode.importPin and checks that it becomes the current pin. The last
 * part of the QR text must become both the pin's data and the mesh password. The given name
 * becomes the pin's name, and the pin must not have high permission.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneImportTest {

    @Test
    public void zoneImportedFromItsQrTextIsTheCurrentZoneWithItsPermission() {
        PinQrCode.importPin(false, "1&%@3&%@Pz2EbV5aUu4BaD9zL", "Offices", false);

        Pin current = Pins.getInstance().getCurrentPin();
        assertEquals("Pz2EbV5aUu4BaD9zL", current.getData());
        assertEquals("Offices", current.getName());
        assertFalse(current.isHighPermission());
        // The Mesh singleton takes the same pin text as its password.
        assertEquals("Pz2EbV5aUu4BaD9zL", Mesh.getInstance().password);
    }
}
