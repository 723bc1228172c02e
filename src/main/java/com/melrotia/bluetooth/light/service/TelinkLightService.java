package com.melrotia.bluetooth.light.service;

import com.melrotia.bluetooth.LightService;

import app.ble.decode.Decoder;
import app.ble.decode.DeviceStatusDecoder;
import core.BaseApplication;

/**
 * The app's light service. The application starts it (startLightService); until then, and after
 * it is stopped, getInstance() is null.
 */
public final class TelinkLightService extends LightService {

    private static TelinkLightService instance;

    public static TelinkLightService getInstance() {
        return instance;
    }

    @Override
    public void onCreate(BaseApplication app) {
        super.onCreate(app);
        // Status notifications (0xDC) arrive at the application, which hands them to this decoder.
        Decoder.register(DeviceStatusDecoder.create());
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
