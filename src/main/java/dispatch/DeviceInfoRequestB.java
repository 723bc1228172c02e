/*
 * Second request type with a String key carrying a DeviceInfo value; obtain builds a new instance
 * each call.
 */
package dispatch;

import com.melrotia.model.DeviceInfo;

public class DeviceInfoRequestB
        extends ValueRequest<DeviceInfo> {

    public DeviceInfoRequestB(Object source, String key, DeviceInfo value) {
        super(source, key, value);
    }

    public static DeviceInfoRequestB obtain(Object source, String key, DeviceInfo value) {
        return new DeviceInfoRequestB(source, key, value);
    }
}
