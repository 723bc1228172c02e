/*
 * Helpers for byte arrays: uppercase hex formatting with an optional separator, content equality,
 * a reversed copy, and in-place reversal of an index range.
 */
package app.util2;

import java.util.Formatter;

/**
 * 字节数组工具类
 */
public final class ByteArrayUtils
{
    /**
     * 字节数组转换并联16进制字符串
     *
     * @return 字节数组对应的16进制字符串
     */
    public static String toHexString(final byte[] data, String delimiter) {
        // data[0] is written before the loop, so a null or empty array throws. "%02X" prints each
        // byte as two uppercase hex digits, negative bytes as their unsigned value. For example,
        // {0x0A, (byte) 0xFF} with ":" gives "0A:FF".
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        formatter.format("%02X", data[0]);
        for (int offset = 1; offset < data.length; offset++) {
            // A null, empty or whitespace-only delimiter means the digits are joined with no
            // separator.
            if (!StringBytesUtils.isBlank(delimiter)) {
                sb.append(delimiter);
            }
            formatter.format("%02X", data[offset]);
        }
        formatter.flush(); // 将缓冲数据刷新到字符串生成器 StringBuilder
        formatter.close(); // 关闭 Formatter
        return sb.toString();
    }

    /**
     * 比较两个字节数组是否相等，长度和值都相等时返回true
     *
     * @param bt1 字节数组一
     * @param bt2 字节数组二
     * @return true:两个字节数据相等，false:两个字节数据不相等
     */
    public static boolean arrayEquals(byte[] bt1, byte[] bt2) {
        // 1. 非空判断
        if (bt1 == bt2) {
            // Same reference, including both null, is equal without looking at contents.
            return true;
        } else if (bt1 == null || bt2 == null) {
            return false;
        } else if (bt1.length != bt2.length) {
            return false;
        }
        // 2. 逐进行判断
        for (int i = 0; i < bt1.length; i++) {
            if (bt1[i] != bt2[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * 反转数组(不破坏原数组)
     *
     * @param originArray 被反转的数组
     * @return 反转后, 新的拷贝数组
     */
    public static byte[] reverseCopy(byte[] originArray) {
        if (originArray == null) {
            return null;
        }
        int length = originArray.length;
        byte[] reverseArray = new byte[length];
        // Writes front-to-back input into back-to-front output, e.g. {1,2,3} becomes {3,2,1}; the
        // input is left untouched.
        for (int i = 0, j = length - 1; j >= 0; j--, i++) {
            reverseArray[j] = originArray[i];
        }
        return reverseArray;
    }

    /**
     * 反转部分数组
     *
     * @param originArray 被反转的数组
     * @param fIndex      从哪个索引位置开始
     * @param bIndex      到哪个索引位置结束
     * @return (部分)反转后的数组
     */
    public static byte[] reverseRange(byte[] originArray, int fIndex, int bIndex) {
        // Swaps both ends, then moves them inward; both bounds are inclusive. The array is changed
        // in place and the same array is returned. For example, {1,2,3,4,5} with 1 and 3 becomes
        // {1,4,3,2,5}. If fIndex >= bIndex, nothing changes.
        while (fIndex < bIndex) {
            byte b = originArray[bIndex];
            originArray[bIndex--] = originArray[fIndex];
            originArray[fIndex++] = b;
        }
        return originArray;
    }
}
