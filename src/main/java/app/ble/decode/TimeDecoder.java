package app.ble.decode;

import com.melrotia.model.NotificationInfo;

import java.util.Calendar;

import app.protocol.GattOpCode;

public final class TimeDecoder extends Decoder<Calendar> {

    @Override
    public Calendar decode(NotificationInfo notificationInfo) {
        byte[] data = notificationInfo.data;
        // Bytes 0-1 hold a big-endian year, followed by one byte each for month, day, hour, minute
        // and second.
        int year = (((data[0] & 0xFF) << 8) + (data[1] & 0xFF));
        int month = data[2] & 0xFF;
        int day = data[3] & 0xFF;
        int hour = data[4] & 0xFF;
        int minute = data[5] & 0xFF;
        int second = data[6] & 0xFF;
        Calendar calendar = Calendar.getInstance();
        Calendar instance = calendar;
        // The month byte counts January as 1, so it is shifted down for a field that counts January
        // as 0. Milliseconds keep the current time's value.
        instance.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    private TimeDecoder() {
    }

    public static TimeDecoder create() {
        return new TimeDecoder();
    }

    @Override
    public byte getOpCode() {
        return GattOpCode.BLE_GATT_OP_CTRL_E9.getValue();
    }

}
