/*
 * Request with a String key carrying a DeviceInfo value; obtain builds a new instance with the
 * same arguments.
 */
package dispatch;

import com.melrotia.model.DeviceInfo;

public class DeviceInfoRequest
        extends ValueRequest<DeviceInfo> {

    public DeviceInfoRequest(Object requester, String key, DeviceInfo value) {
        super(requester, key, value);
    }

    public static DeviceInfoRequest obtain(Object requester, String key, DeviceInfo value) {
        return new DeviceInfoRequest(requester, key, value);
    }
}
