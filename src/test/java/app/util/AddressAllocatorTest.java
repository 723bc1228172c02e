/*
 * Checks AddressAllocator.allocateForDevice when the table already holds the device's MAC with
 * address 300. The entry must be rewritten in place to the new address 2 rather than a second
 * entry being added. The returned map must give the same address under the MAC.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import com.melrotia.bluetooth.light.model.Mac2Address;
import com.melrotia.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddressAllocatorTest {

    @Test
    public void storedAddressAbove250IsReplacedInItsOwnEntry() {
        List<Mac2Address> table = new ArrayList<>();
        table.add(new Mac2Address("A4:C1:38:10:00:04", 300));
        DeviceInfo device = new DeviceInfo();
        device.macAddress = "A4:C1:38:10:00:04";
        device.meshAddress = 1;

        Map<String, Integer> allocated = AddressAllocator.allocateForDevice(table, device);

        // Still one entry: the MAC's old row is reused, not duplicated.
        assertEquals(1, table.size());
        assertEquals(2, (int) allocated.get(device.macAddress));
        assertEquals(2, table.get(0).getAddress());
    }
}
