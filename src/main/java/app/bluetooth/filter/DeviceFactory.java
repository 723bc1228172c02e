package app.bluetooth.filter;

import android.bluetooth.BluetoothDevice;

import bluetooth.DeviceInfo2;

/**
 * 蓝牙设备过滤接口
 *
 * @param <E> 创建的设备类型
 */
public interface DeviceFactory<E extends DeviceInfo2> {

    /**
     * @param device {@link BluetoothDevice}
     * @return 创建的设备
     */
    E create(BluetoothDevice device, int rssi, byte[] scanRecord);
}
