// Stand-in for the mesh SDK's application base: event listeners by key, the light service it starts, the logged-in device.
package core;

import android.app.Application;
import android.os.Binder;

import com.melrotia.bluetooth.LightService;
import com.melrotia.model.DeviceInfo;
import com.melrotia.model.NotificationInfo;

import java.util.List;

import app.ble.decode.Decoder;
import app.protocol.GattOpCode;
import dispatch.BinderRequest;
import dispatch.DeviceInfoRequest;
import dispatch.DeviceInfoRequestB;
import dispatch.Dispatcher;
import dispatch.IntegerRequest;
import dispatch.Listener;
import dispatch.OnlineStatusRequest;
import dispatch.Request;

public class BaseApplication extends Application {

    public static final String EVENT_LE_SCAN = "com.telink.bluetooth.light.EVENT_LE_SCAN";
    public static final String EVENT_LE_SCAN_CHECK = "com.telink.bluetooth.light.EVENT_LE_SCAN_CHECK";
    public static final String EVENT_LE_SCAN_TIMEOUT = "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT";
    public static final String EVENT_LE_SCAN_COMPLETED = "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED";
    public static final String EVENT_STATUS_CHANGED = "com.telink.bluetooth.light.EVENT_STATUS_CHANGED";
    public static final String EVENT_ONLINE_STATUS = "com.telink.bluetooth.light.EVENT_ONLINE_STATUS";
    public static final String EVENT_UPDATE_COMPLETED = "com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED";
    public static final String EVENT_ERROR = "com.telink.bluetooth.light.EVENT_ERROR";
    public static final String EVENT_OFFLINE = "com.telink.bluetooth.light.EVENT_OFFLINE";
    public static final String EVENT_SERVICE_CONNECTED = "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED";
    public static final String EVENT_SERVICE_DISCONNECTED = "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED";

    private Dispatcher<String> dispatcher;
    private DeviceInfo connectDevice;
    private LightService lightService;

    @Override
    public void onCreate() {
        super.onCreate();
        getDispatcher();
    }

    /**
     * Built on first use, on the thread that asks first (normally the main thread).
     */
    protected synchronized Dispatcher<String> getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new Dispatcher<>();
        }
        return dispatcher;
    }

    public void doInit2() {
        connectDevice = null;
    }

    public void doDestroy2() {
        if (lightService != null) {
            stopLightService(lightService.getClass());
        }
        connectDevice = null;
        getDispatcher().clearListeners();
    }

    public void addEventListener(String eventType, Listener<String> listener) {
        getDispatcher().addListener(eventType, listener);
    }

    public void removeEventListener(String eventType, Listener<String> listener) {
        getDispatcher().removeListener(eventType, listener);
    }

    public void removeEventListener(Listener<String> listener) {
        getDispatcher().removeListenerFromAllKeys(listener);
    }

    public void dispatchEvent(Request<String> event) {
        getDispatcher().enqueue(event);
    }

    /**
     * Creates the service once; later calls find it running and only report it connected again.
     * A service destroyed directly (onDestroy) is created anew.
     */
    public void startLightService(Class<? extends LightService> serviceClass) {
        if (lightService == null || !serviceClass.isInstance(lightService) || lightService.isDestroyed()) {
            try {
                lightService = serviceClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start " + serviceClass, e);
            }
            lightService.onCreate(this);
        }
        dispatchEvent(BinderRequest.obtain(this, EVENT_SERVICE_CONNECTED, new Binder()));
    }

    public void stopLightService(Class<? extends LightService> serviceClass) {
        if (lightService != null && serviceClass.isInstance(lightService)) {
            LightService service = lightService;
            lightService = null;
            service.onDestroy();
            connectDevice = null;
            dispatchEvent(BinderRequest.obtain(this, EVENT_SERVICE_DISCONNECTED, null));
        }
    }

    public DeviceInfo getConnectDevice() {
        return connectDevice;
    }

    public void setConnectDevice(DeviceInfo deviceInfo) {
        connectDevice = deviceInfo;
    }

    // Called by the light service as the mesh answers.

    public void onLeScan(DeviceInfo deviceInfo, boolean check) {
        dispatchEvent(DeviceInfoRequestB.obtain(this, check ? EVENT_LE_SCAN_CHECK : EVENT_LE_SCAN, deviceInfo));
    }

    public void onLeScanEnd(boolean timeout) {
        dispatchEvent(DeviceInfoRequestB.obtain(this, timeout ? EVENT_LE_SCAN_TIMEOUT : EVENT_LE_SCAN_COMPLETED, null));
    }

    /**
     * Status 3 (logged in) makes the device the connected one, status 4 (logged out) clears it.
     */
    public void onStatusChanged(DeviceInfo deviceInfo) {
        if (deviceInfo.status == LightService.STATUS_LOGIN) {
            connectDevice = deviceInfo;
        } else if (deviceInfo.status == LightService.STATUS_LOGOUT) {
            connectDevice = null;
        }
        dispatchEvent(DeviceInfoRequest.obtain(this, EVENT_STATUS_CHANGED, deviceInfo));
    }

    /**
     * A notification is handed to the decoder registered for its opcode; a 0xDC status list
     * becomes an ONLINE_STATUS event. Notifications nobody decodes are dropped.
     */
    public void onNotify(NotificationInfo notificationInfo) {
        Decoder decoder = Decoder.getDecoder(notificationInfo.opcode);
        if (decoder == null) {
            return;
        }
        Object decoded = decoder.decode(notificationInfo);
        if (decoded != null && (notificationInfo.opcode & 0xFF) == (GattOpCode.BLE_GATT_OP_CTRL_DC.getValue() & 0xFF)) {
            dispatchEvent(OnlineStatusRequest.obtain(this, EVENT_ONLINE_STATUS, (List<?>) decoded));
        }
    }

    public void onUpdateCompleted(int count) {
        dispatchEvent(IntegerRequest.obtain(this, EVENT_UPDATE_COMPLETED, count));
    }

    public void onError(int errorCode) {
        dispatchEvent(IntegerRequest.obtain(this, EVENT_ERROR, errorCode));
    }

    public void onOffline(int meshAddress) {
        dispatchEvent(IntegerRequest.obtain(this, EVENT_OFFLINE, meshAddress));
    }
}
