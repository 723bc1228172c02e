/*
 * Turns one notification payload into a Ctrl1Info, or returns null when byte 8 is zero. Instances
 * come only from create(), and getOpCode supplies the key under which Decoder.register files this
 * decoder.
 */
package app.ble.decode;

import com.melrotia.model.NotificationInfo;

import app.protocol.GattOpCode;

public final class Ctrl1Decoder extends Decoder<Ctrl1Decoder.Ctrl1Info> {

    @Override
    public Ctrl1Info decode(NotificationInfo notificationInfo) {
        byte[] data = notificationInfo.data;
        int infoType = data[0] & 0xFF;
        // Byte 8 is read signed, so 0x80 is stored as -128; only zero makes decode return null.
        int type = data[8];
        if (type == 0) {
            return null;
        }

        int meshAddress = data[1] & 0xFF;

        // Bytes 2 to 4 form a big-endian 24-bit value, so 0x00, 0x01, 0x02 gives 258.
        int brightness = ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);

        final Ctrl1Decoder.Ctrl1Info ctrl1Info = new Ctrl1Decoder.Ctrl1Info();
        ctrl1Info.infoType = infoType;
        ctrl1Info.type = type;
        ctrl1Info.meshAddress = meshAddress;
        ctrl1Info.brightness = brightness;
        return ctrl1Info;
    }

    private Ctrl1Decoder() {
    }

    public static Ctrl1Decoder create() {
        return new Ctrl1Decoder();
    }

    @Override
    public byte getOpCode() {
        return GattOpCode.BLE_GATT_OP_CTRL_C1.getValue();
    }

    public final class Ctrl1Info {
        public int infoType;
        public int type;
        public int meshAddress;
        public int brightness;
    }
}
