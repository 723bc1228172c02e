package app.lamp.list;

import com.melrotia.bluetooth.light.model.Light;

import java.util.List;

import status.LightStatus;

/** The lamps of the max-brightness screen: the switch is on while the lamp is ON. */
public class LightAdapter extends MaxBrightnessAdapter<Light> {

    public interface LightActionListener extends ActionListener {
    }

    public LightAdapter(List<Light> lights, LightActionListener listener) {
        super(lights, listener);
    }

    @Override
    String name(Light light) {
        return light.getLgtName();
    }

    @Override
    int maxBrightness(Light light) {
        return light.getMaxBrightness();
    }

    @Override
    boolean isOn(Light light) {
        return light.getStatus() == LightStatus.ON;
    }
}
