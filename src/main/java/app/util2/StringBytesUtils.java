package app.util2;

import java.nio.charset.Charset;

/**
 * 字符串工具类
 */
public final class StringBytesUtils
{
    /**
     * 将字符串转成指定长度的字节数组，不足位自动填充0x00
     *
     * @param value     转换的原字符串
     * @param bytesSize 转成的字节数组大小
     * @return 转换后的字节数组
     */
    public static byte[] toPaddedBytes(String value, int bytesSize) {
        if (bytesSize <= 0) {
            // A non-positive size returns the encoded bytes with no padding or truncation.
            return value.getBytes(Charset.defaultCharset());
        }
        byte[] targetBytes = new byte[bytesSize];
        byte[] sourceBytes = value.getBytes(Charset.defaultCharset());
        if (sourceBytes.length <= bytesSize) {
            System.arraycopy(sourceBytes, 0, targetBytes, 0, sourceBytes.length);
        }
        else {// 超出最大长度，直接截取
            // Truncation counts bytes in the default charset, so it can split a multi-byte
            // character.
            System.arraycopy(sourceBytes, 0, targetBytes, 0, bytesSize);
        }
        return targetBytes;
    }


    /**
     * 将字节数据转成字符串，并去掉首尾的空白及填充的0x00字节
     *
     * @param value 转换的字节数据
     * @return 转换后的字符串
     */
    public static String toTrimmedString(byte[] value) {
        // trim() also drops 0x00 padding, because it removes every char up to U+0020. A null or
        // empty input returns null, not "".
        return null != value && value.length > 0 ? new String(value, Charset.defaultCharset()).trim() : null;
    }

    /**
     * 判断是否是空白字符串:
     * <p>
     * 1.字符串为null
     * 2.字符串长度为0
     * 3.字符串包含空格或无意义的字符
     *
     * @param str
     * @return boolean
     */
    public static boolean isBlank(String str) {
        // Null, empty and whitespace-only strings all count as blank.
        if (null == str || str.trim().isEmpty()) {
            return true;
        }

        return false;
    }
}
