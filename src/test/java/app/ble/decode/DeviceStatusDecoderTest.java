/*
 * Checks that DeviceStatusDecoder turns a 20-byte 0xDC notification into status records. packet()
 * builds the notification: it puts the opcode at byte 7 and on the info object, and copies one
 * record of up to ten values from byte 10 on. Each test decodes with a fresh decoder from
 * create(). The tests cover how each record field maps to the result, the connect status derived
 * from the online byte and the brightness, and a whole packet rejected as null.
 */
package app.ble.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrotia.model.NotificationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import status.LightStatus;

/** The 0xDC status notification as a lamp sends it: bytes 10..19 hold one status record. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusDecoderTest {

    /**
     * Each value is cast to byte, and the slots the record leaves out stay zero, so short records
     * are padded with zeros.
     */
    private static NotificationInfo packet(int... record) {
        byte[] data = new byte[20];
        data[7] = (byte) 0xDC;
        for (int i = 0; i < record.length; i++) {
            data[10 + i] = (byte) record[i];
        }
        NotificationInfo info = new NotificationInfo();
        info.opcode = 0xDC;
        info.data = data;
        return info;
    }

    @Test
    public void readsAStatusRecordIntoTheLampsValues() {
        // address 5, online, brightness 60, type 2, reserved, temperature 30, 40/50, flags
        // 0x42 (auto on, infrared off), record type 0
        List<DeviceStatusDecoder.DeviceInfo2> list = DeviceStatusDecoder.create()
                .decode(packet(5, 1, 60, 2, 0, 30, 40, 50, 0x42, 0));

        // One record in the packet gives exactly one list entry.
        assertEquals(1, list.size());
        DeviceStatusDecoder.DeviceInfo2 status = list.get(0);
        assertEquals(5, status.meshAddress);
        assertEquals(LightStatus.ON, status.connectStatus);
        assertEquals(60, status.brightness);
        assertEquals(2, status.getType());
        assertEquals(30, status.temperature);
        assertEquals(40, status.powerValue);
        assertEquals(50, status.blue);
        assertTrue(status.isAuto);
        assertEquals(1, status.getAutoEnable());
        assertEquals(0, status.getInfraredEnable());
    }

    @Test
    public void anOnlineLampAtBrightnessZeroIsOffAndAnOfflineOneOffline() {
        // Online byte 1 with brightness 0 reads as OFF, while online byte 0 reads as OFFLINE even
        // at brightness 50.
        assertEquals(LightStatus.OFF, DeviceStatusDecoder.create()
                .decode(packet(7, 1, 0, 1, 0, 0, 0, 0, 0, 0)).get(0).connectStatus);
        assertEquals(LightStatus.OFFLINE, DeviceStatusDecoder.create()
                .decode(packet(7, 0, 50, 1, 0, 0, 0, 0, 0, 0)).get(0).connectStatus);
    }

    @Test
    public void aBrightnessAbove100RejectsThePacket() {
        // 101 is the first value past the limit, and the result is null rather than an empty list.
        assertNull(DeviceStatusDecoder.create().decode(packet(5, 1, 101, 2, 0, 30, 0, 0, 0, 0)));
    }
}
