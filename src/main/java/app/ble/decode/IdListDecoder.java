/*
 * Reads each payload byte as an unsigned id until a 0xFF terminator or the end of the payload, and
 * sets bit 15 on each. A leading 0xFF gives an empty list; the result is never null.
 */
package app.ble.decode;

import com.melrotia.model.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

import app.protocol.GattOpCode;

public final class IdListDecoder extends Decoder<List<Integer>> {

    @Override
    public List<Integer> decode(NotificationInfo notificationInfo) {
        List<Integer> list = new ArrayList<>();
        byte[] data = notificationInfo.data;

        for (byte d : data) {
            int value = d & 0xFF;
            if (value == 0xFF) {
                break;
            }
            // Setting bit 15 adds 0x8000, so byte 0x05 becomes 32773.
            list.add(value | (1 << 15));
        }

        return list;
    }

    private IdListDecoder() {
    }

    public static IdListDecoder create() {
        return new IdListDecoder();
    }

    @Override
    public byte getOpCode() {
        return GattOpCode.BLE_GATT_OP_CTRL_D4.getValue();
    }
}
