/*
 * Decodes a device status notification into a list of DeviceInfo2 records. decode copies payload
 * bytes 10 to 19 into a ten-byte record and picks a parsing branch from the record's last byte and
 * from payload byte 7. It fills one DeviceInfo2 and returns it in a new list, or returns null when
 * a range check fails. toBinaryString supplies the bit string that is used to read the status flag
 * byte. Instances come only from create(), and getOpCode gives the key under which
 * Decoder.register files this decoder.
 */
package app.ble.decode;

import android.util.Log;
import android.util.SparseIntArray;

import com.melrotia.model.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

import app.protocol.GattOpCode;
import status.LightStatus;

public final class DeviceStatusDecoder extends Decoder<List<DeviceStatusDecoder.DeviceInfo2>> {


    /**
     * Four-bit binary strings indexed by nibble value, so index 5 is "0101".
     */
    private static final String[] hexDigits = {
            "0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111"};


    /**
     * Builds the eight-character binary form of a byte, most significant bit first. (byte) 0x83
     * gives "10000011", so charAt(0) is bit 7 and charAt(7) is bit 0.
     */
    public static String toBinaryString(byte b) {
        StringBuilder result = new StringBuilder();
        result.append(hexDigits[(b & 0xf0) >> 4]);
        result.append(hexDigits[b & 0x0f]);
        return result.toString();
    }

    @Override
    public List<DeviceInfo2> decode(NotificationInfo notificationInfo) {
        List<DeviceInfo2> deviceStatuses = null;
        byte[] data = notificationInfo.data;

        int aps = data[7] & 0xFF;
        int count = 0;

        byte[] bytes = new byte[10];
        // The record is payload bytes 10 to 19, so the payload needs at least 20 bytes or this
        // copy throws.
        System.arraycopy(data, 10, bytes, 0, 10);

        // count starts at 0 and is at least 10 after the first pass, so the body runs exactly once
        // and the list holds a single record.
        while (count + 10 <= 10) {
            DeviceInfo2 status = new DeviceInfo2();
            int infoType = bytes[count + 9] & 0xFF;
            status.infoType = infoType;
            // Type 4 is parsed as a status report and is stored as 0.
            if(infoType==4){
                infoType=0;
                status.infoType =0;
            }
            // with aps 0xEA every report other than a status report is read as type 0x01
            int branch = (infoType != 0 && aps == 0xEA) ? 0x01 : infoType;
            switch (branch) {
                case 0:

                    // A status report holds these in bytes 0 to 7: mesh address, online flag,
                    // brightness, type, an unused byte, temperature, and two more values.
                    int meshAddress = (bytes[count++] & 0xFF);
                    int connectStatus = (bytes[count++] & 0xFF);
                    int brightness = (bytes[count++] & 0xFF);
                    // Brightness must be a percentage; anything above 100 rejects the whole
                    // notification with null.
                    if (brightness < 0 || brightness > 100) {
                        return null;
                    }
                    int type = bytes[count++] & 0xFF;
                    int reserved = bytes[count++];
                    int temperature = (bytes[count++] & 0xFF);


                    if (temperature < 0 || temperature > 0xFF) {
                        return null;
                    }
                    status.temperature = temperature;
                    status.red = temperature;
                    // Byte 5 fills temperature and red. Byte 6 fills temperatureTop, powerValue
                    // and green. Byte 7 fills temperatureBottom and blue.
                    int t = (bytes[count++] & 0xFF);
                    status.temperatureTop = t;
                    int y = (bytes[count++] & 0xFF);
                    status.temperatureBottom = y;
                    status.powerValue = t;//power
                    status.green = t;
                    status.blue = y;
                    // The offline flag takes priority over brightness. An online device reads as
                    // OFF at brightness 0 and as ON otherwise.
                    if (connectStatus == 0) {
                        status.connectStatus = LightStatus.OFFLINE;
                    } else if (brightness == 0) {
                        status.connectStatus = LightStatus.OFF;
                    } else {
                        status.connectStatus = LightStatus.ON;
                    }
                    status.meshAddress = meshAddress;
                    status.brightness = brightness;
                    status.type = type;
                    if (t < 0 || t > 0xFF || y < 0 || y > 0xFF) {
                        return null;
                    }
                    // With bit 6 of flag byte 8 set, bit 1 gives autoEnable and bit 0 gives
                    // infraredEnable. isAuto is false when bit 7 is set or both low bits are
                    // clear. For example, 0x42 gives autoEnable 1, infraredEnable 0 and isAuto
                    // true.
                    String s = toBinaryString(bytes[8]);
                    if (s.charAt(1) == '1') {
                        if (s.charAt(0) == '1') {
                            status.isAuto = false;
                        } else {
                            status.isAuto = s.charAt(6) == '1' || s.charAt(7) == '1';
                        }

                        if (s.charAt(7) == '0' && s.charAt(6) == '0') {
                            status.setAutoEnable(0);
                            status.setInfraredEnable(0);
                            status.isAuto = false;
                        } else if (s.charAt(7) == '1' && s.charAt(6) == '1') {
                            status.setAutoEnable(1);
                            status.setInfraredEnable(1);
                        } else if (s.charAt(7) == '0' && s.charAt(6) == '1') {
                            status.setAutoEnable(1);
                            status.setInfraredEnable(0);
                        } else if (s.charAt(7) == '1' && s.charAt(6) == '0') {
                            status.setAutoEnable(0);
                            status.setInfraredEnable(1);
                        }
                    } else {
                        // count is 8 here, so without bit 6 the whole of byte 8 is read as a
                        // boolean, and autoEnable and infraredEnable keep their default of 2.
                        status.isAuto = (bytes[count++] & 0xFF) != 0;
                    }
                    break;
                case 8:
                case 7:
                    // 应急灯自检信息
                    int address = bytes[count++] & 0xFF;
                    int status2 = bytes[count++] & 0xFF;
                    int index = bytes[count++] & 0xFF;
                    int total = bytes[count++] & 0xFF;
                    int timestamp = (bytes[count++] & 0xFF) | ((bytes[count++] & 0xFF) << 8) | ((bytes[count++] & 0xFF) << 16);

                    // count is 7 after the reads above, so the test result comes from byte 8 and
                    // byte 7 is skipped.
                    int testResult = bytes[count + 1] & 0xFF;
                    status.meshAddress = address;

                    // These records never report ON; an online lamp is marked OFF.
                    if(status2==0){//不在线
                        status.connectStatus = LightStatus.OFFLINE;
                    }else{
                        status.connectStatus = LightStatus.OFF;
                    }
                    status.emergencyLampTimeStamp = timestamp;
                    status.emergencyLampTestResult = testResult;
                    status.emergencyLampRecordTotalCount = total;
                    status.emergencyLampRecordIndex = index;
                    break;

                case 0x01:
                    // Payload bytes 11 and 12 are record bytes 1 and 2, read as a little-endian
                    // 16-bit address. infoType is overwritten with 0xEA whatever the last byte
                    // held.
                    if (aps == 0xEA) {
                        int deviceMeshAddress = data[11] & 0xFF;
                        int i = data[12] & 0xFF;
                        deviceMeshAddress = deviceMeshAddress | (i << 8);
                        status.meshAddress = deviceMeshAddress;
                        status.infoType = 0xEA;
                    } else {
                        // Other type 1 records carry a little-endian address in bytes 7 and 8, so
                        // 0x34, 0x12 gives 0x1234.
                        status.meshAddress = (bytes[count + 7] & 0xFF) | ((bytes[count + 8] & 0xFF) << 8);
                    }
                    break;
                case 0x05:
                    Log.d("notify", "motor data");
                    // Motor values are read only when byte 8 equals 1. Otherwise the record keeps
                    // address 0 and all four motors at 0.
                    if (bytes[count + 8] == 1) {
                        // The address is split across byte 0 (low) and byte 4 (high). Motors 1 to
                        // 4 come from bytes 2, 5, 6 and 7, and the type comes from byte 3.
                        int meshAddress3 = ((bytes[count] & 0xFF) | (bytes[count + 4] & 0xFF) << 8);
                        int type2 = (bytes[count + 3] & 0xFF);
                        int moto1 = (bytes[count + 2] & 0xFF);
                        int moto2 = (bytes[count + 5] & 0xFF);
                        int moto3 = (bytes[count + 6] & 0xFF);
                        int moto4 = (bytes[count + 7] & 0xFF);
                        count += 7;
                        status.meshAddress = meshAddress3;
                        status.setType(type2);
                        status.motorValues.put(1, moto1);
                        status.motorValues.put(2, moto2);
                        status.motorValues.put(3, moto3);
                        status.motorValues.put(4, moto4);
                    }
                    break;
                case 0x02:
                    status.meshAddress = (bytes[count++] & 0xFF);
                    // The post-increment above leaves count at 1, so the version comes from bytes
                    // 6, 7 and 8; for example, 1, 2, 3 gives "1.2.3".
                    status.version = (bytes[count + 5] & 0xFF) + "." + (bytes[count + 6] & 0xFF) + "." + (bytes[count + 7] & 0xFF);
                    break;
                case 0x06:

                    // The four octets are read from bytes 5 to 8 before count moves, so the
                    // increment does not shift them.
                    int ip1 = (bytes[count + 5] & 0xFF);
                    int ip2 = (bytes[count + 6] & 0xFF);
                    int ip3 = (bytes[count + 7] & 0xFF);
                    int ip4 = (bytes[count + 8] & 0xFF);
                    status.meshAddress = (bytes[count++] & 0xFF);
                    status.ipAddress = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
                    break;
            }

            // Type 249 has no case above, so count is still 0 and the settings come straight from
            // bytes 0 and 2 to 7. With aps 0xEA this block overrides the address set by case 0x01.
            if (infoType == 249) {
                int d = count;
                int defaultMeshAddress = (bytes[d] & 0xFF);
                int maxBrightness = (bytes[d + 2] & 0xFF);
                int minBrightness = (bytes[d + 3] & 0xFF);
                int highAddress = (bytes[d + 4] & 0xFF);
                int minAutoBrightness = (bytes[d + 5] & 0xFF);
                int fadeTime = (bytes[d + 6] & 0xFF);
                int pwmFrequency = (bytes[d + 7] & 0xFF);
                status.meshAddress = defaultMeshAddress | (highAddress << 8);
                status.maxBrightness = maxBrightness;
                status.minPwmBrightness = minBrightness;
                status.minAutoBrightness = minAutoBrightness;
                status.fadeTime = fadeTime;
                status.pwmFrequency = pwmFrequency;
            }
            count += 10;
            // The list is created just before the first add, so a decode that gets past the checks
            // never returns null.
            if (deviceStatuses == null) {
                deviceStatuses = new ArrayList<>();
            }

            deviceStatuses.add(status);

        }

        return deviceStatuses;
    }


    /**
     * Holds one decoded record. Which fields are filled depends on the branch taken; the rest keep
     * the defaults below.
     */
    public final class DeviceInfo2 {
        public int infoType;
        public int type;
        public int meshAddress;

        public int brightness;
        public int temperature;

        public int temperatureTop;
        public int temperatureBottom;

        public int powerValue;


        public int red;
        public int green;
        public int blue;

        public LightStatus connectStatus = LightStatus.OFFLINE;
        public String version = "";
        public Boolean isAuto = false;
        /**
         * 2 marks a flag that was not decoded; the flag-byte path stores only 0 or 1 here.
         */
        private int autoEnable = 2;
        private int infraredEnable = 2;
        private int emergencyLampTimeStamp = 0;
        private int emergencyLampTestResult = 0;
        private int emergencyLampRecordTotalCount = 0;
        private int emergencyLampRecordIndex = 0;
        /**
         * The constructor pre-fills keys 1 to 4 with 0, so every motor has an entry even when no
         * motor data arrives.
         */
        public SparseIntArray motorValues = new SparseIntArray();

        DeviceInfo2() {
            for (int i = 1; i < 5; i++) {
                motorValues.put(i, 0);
            }
        }

        public int getAutoEnable() {
            return autoEnable;
        }

        public int getEmergencyLampRecordIndex() {
            return emergencyLampRecordIndex;
        }

        public int getEmergencyLampRecordTotalCount() {
            return emergencyLampRecordTotalCount;
        }

        public int getEmergencyLampTestResult() {
            return emergencyLampTestResult;
        }

        public int getEmergencyLampTimeStamp() {
            return emergencyLampTimeStamp;
        }

        public int getInfraredEnable() {
            return infraredEnable;
        }

        public int getType() {
            return type;
        }


        public void setAutoEnable(int autoEnable) {
            this.autoEnable = autoEnable;
        }

        public void setInfraredEnable(int infraredEnable) {
            this.infraredEnable = infraredEnable;
        }

        public void setType(int type) {
            this.type = type;
        }


        public int maxBrightness;

        public int pwmFrequency;
        public int minAutoBrightness;
        public int fadeTime;
        public int minPwmBrightness;
        public String ipAddress;

        @Override
        public String toString() {
            return "DeviceNotificationInfo{" +
                    "infoType=" + infoType +
                    ", type=" + type +
                    ", meshAddress=" + meshAddress +
                    ", brightness=" + brightness +
                    ", temperature=" + temperature +
                    ", temperatureTop=" + temperatureTop +
                    ", temperatureBottom=" + temperatureBottom +
                    ", powerValue=" + powerValue +

                    ", R=" + red +
                    ", G=" + green +
                    ", B=" + blue +
                    ", connectStatus=" + connectStatus +
                    ", version='" + version + '\'' +
                    ", isAuto=" + isAuto +
                    ", autoEnable=" + autoEnable +
                    ", infraredEnable=" + infraredEnable +
                    ", motorValues=" + motorValues +
                    ", maxBrightness=" + maxBrightness +
                    ", pwmFrequency=" + pwmFrequency +
                    ", minAutoBrightness=" + minAutoBrightness +
                    ", fadeTime=" + fadeTime +
                    ", minPwmBrightness=" + minPwmBrightness +
                    ", ipAddress=" + ipAddress +
                    ", emergencyLampTimeStamp=" + emergencyLampTimeStamp +
                    ", emergencyLampTestResult=" + emergencyLampTestResult +
                    ", emergencyLampRecordTotalCount=" + emergencyLampRecordTotalCount +
                    ", emergencyLampRecordIndex=" + emergencyLampRecordIndex +
                    '}';
        }

    }

    private DeviceStatusDecoder() {
    }

    public static DeviceStatusDecoder create() {
        return new DeviceStatusDecoder();
    }

    @Override
    public byte getOpCode() {
        return GattOpCode.BLE_GATT_OP_CTRL_DC.getValue();
    }

}
