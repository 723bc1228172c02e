package app.util2;

public final class BitUtils
{
    /**
     * 提取某一位的值
     *
     * @param b        一个字节
     * @param bitLow   低位（右边）
     * @param bitHight 高位（左边）
     * @return 结果
     */
    public static int extractBits(byte b, int bitLow, int bitHight)
    {
        int temp = bitHight - bitLow + 1; // 共移动位数
        int mask = (1 << temp) - 1;
        int value = 0;
        for (int i = bitHight, j = temp - 1; i >= bitLow; j--, i--) {
            value += (b >> i & 1) << j;
        }

        value = value & mask;
        return value;
    }

    /**
     * 将字节序列转成一个长整数。
     *
     * @param data   字节序列
     * @param offset 起始偏移
     * @param len    字节数
     * @return 长整数
     */
    public static long bytesToLong(byte[] data, int offset, int len)
    {
        // The bytes are read big-endian: {0x01, 0x02} with offset 0 and len 2 gives 0x0102 = 258.
        // Up to 8 bytes fit in a long.
        long value = 0;
        int end = offset + len;
        int j = len - 1;
        for (int i = offset; i < end; j--, i++) {
            // The mask keeps negative bytes unsigned, so (byte) 0xFF adds 255, not -1.
            long tmp = data[i] & 0xFF; // 0xFF mask
            value += (tmp << j * 8);
        }

        return value;
    }
}
