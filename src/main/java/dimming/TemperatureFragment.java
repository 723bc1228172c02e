package dimming;

import android.view.View;

import com.Xone.bluetooth.light.R;

import app.dimming2.TemperatureLampDimmingFragment;
import status.LightStatus;

/**
 * Dimming screen for colour-temperature lamps and groups (dimming type "2"): the 4-CCT page
 * (power switch, brightness bar, temperature arc 0 warm .. 100 cool, same commands) on a layout
 * without preset chips. The preview is shaded by the brightness as a 0..1 fraction.
 */
public class TemperatureFragment extends TemperatureLampDimmingFragment {

    public static TemperatureFragment newInstance(int lampAddress, boolean isGroup, boolean showSensor, boolean showCalibrate, int dimmingFlag) {
        TemperatureFragment fragment = new TemperatureFragment();
        fragment.setArguments(TemperatureLampDimmingFragment.newInstance(lampAddress, isGroup, showSensor, showCalibrate, dimmingFlag).getArguments());
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_temperature;
    }

    /** No preset chips on this page. */
    @Override
    protected void populateColorList() {
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        shadeByBrightness();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        shadeByBrightness();
    }

    /** Re-shades the preview (and a lamp's colour) from the bar, as a bar move does; no command. */
    private void shadeByBrightness() {
        if (isGroup ? group != null : light != null) {
            applyValue(2, brightnessSeekBar.getProgress(), false);
        }
    }

    @Override
    public void onClick(View view) {
        // A lamp of unknown state switches on as an off one does.
        if (view.getId() == R.id.iv_light_switch && !isGroup && light.getStatus() == null) {
            light.setStatus(LightStatus.OFF);
        }
        super.onClick(view);
    }
}
