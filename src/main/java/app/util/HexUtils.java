package app.util;

public class HexUtils {


    /**
     * 字节转十六进制
     */
    public static String byteToHex(byte b) {
        // Masking with 0xFF keeps negative bytes to two digits, so (byte) -1 gives "ff". Output is
        // lowercase.
        String hex = Integer.toHexString(b & 0xFF);
        return hex.length() < 2 ? ("0" + hex) : hex;
    }


    /**
     * hex字符串转byte数组
     *
     * @param hexString hex字符串
     * @return byte数组
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes;
        // An odd-length string gets a leading "0", so "abc" becomes {0x0a, 0xbc}. A non-hex
        // character throws NumberFormatException.
        if (hexString.length() % 2 == 1) {
            bytes = new byte[(hexString.length() + 1) / 2];
            hexString = "0" + hexString;
        } else {
            bytes = new byte[hexString.length() / 2];
        }
        int j = 0;
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[j++] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }


    public static byte hexToByte(String value) {
        // Values above 7f wrap negative, so "ff" gives -1.
        return (byte) Integer.parseInt(value, 16);
    }


    public static String intToHex(int value) {
        StringBuilder builder = new StringBuilder(8);
        char[] digits = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

        // 0 returns an empty string, and 255 returns "FF" in uppercase. A negative value is
        // written as its unsigned 32-bit form, so -1 returns "FFFFFFFF".
        while (value != 0) {
            builder.append(digits[(value & 0xF)]);
            value >>>= 4;
        }


        return builder.reverse().toString();
    }

}
