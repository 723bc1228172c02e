/*
 * Drives a colour-temperature screen for one lamp or a lamp group: preset buttons set a
 * temperature value and a vertical bar sets brightness, and both go through applyChange.
 * applyChange writes the value into the lamp or group model and redraws the colour circle from a
 * table lookup keyed by temperature plus one, scaled by the brightness fraction. It sends a
 * command only while the active flag, set in onResume, is true. refreshView reads the model, fills
 * defaults for unset group values and hides presets by lamp type. It then redraws through
 * refreshCircle, which keeps the shared brightness fraction current for later preset clicks.
 */
package app.dimming2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.widget.CircleView;
import com.melrotia.bluetooth.light.widget.VerticalColorSeekBar;

import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;
import status.LightStatus;

public class ColorTemperatureFragment extends LightDimmingFragment {

	private VerticalColorSeekBar brightnessSeekBar;
	private TextView briText;
	private TextView satText;
	private CircleView colorCircle;
	private View rootView;

	/**
	 * Latest brightness as a 0..1 fraction, set by refreshCircle and by brightness changes. Preset
	 * clicks reuse it to shade the circle.
	 */
	private float brightnessFraction = 1f;
	/**
	 * Set in onResume; applyChange sends commands only while it is true.
	 */
	private boolean active = false;

	/**
	 * Scales the colour by brightness for the circle and, for a single lamp, stores the scaled
	 * colour on the lamp. For a group, only the circle changes.
	 */
	private void applyCircleColor(int lampColor, float brightness) {
		int mixedColor = UiUtils.adjustColorBrightness(lampColor, brightness);
		colorCircle.setCircleColor(mixedColor);
		if (!isGroup) {
			light.setColor(mixedColor);
		}
	}

	public static ColorTemperatureFragment newInstance(int lampAddress,
			boolean isGroup, boolean showSensor, boolean showCalibrate,
			int dimmingFlag) {
		ColorTemperatureFragment fragment = new ColorTemperatureFragment();
		Bundle args = new Bundle();
		args.putInt("dimming_lamp_address", lampAddress);
		args.putBoolean("dimming_is_group", isGroup);
		args.putBoolean("dimming_show_sensor", showSensor);
		args.putBoolean("dimming_show_calibrate", showCalibrate);
		args.putInt("dimming_flag", dimmingFlag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_color_temperature;
	}

	@Override
	public void onPause() {
		super.onPause();
		SendCommandTimer.getInstance().cancelTimer3();
	}

	@Override
	public void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	public void loadArguments() {
		super.loadArguments();
	}

	@Override
	public void bindListeners() {
		super.bindListeners();
		// Both the move and the release callbacks apply brightness with the remember and save
		// flags set, so every movement is stored and sent, not just the release.
		brightnessSeekBar.setOnStateChangeListener(new VerticalColorSeekBar.OnColorChangeListener() {

			@Override
			public void onStateChanged(View view, float progress_progress) {
				System.out.println("progress_progress OnStateChangeListener:"
						+ progress_progress);
				briText.setText(String.format("%d%%",
						(int) progress_progress));
				applyChange(2, (int) progress_progress, true, true);
			}

			@Override
			public void onStopTrackingTouch(View view, float progress_progress) {
				System.out
						.println("progress_progress onStopTrackingTouch:"
								+ progress_progress);
				applyChange(2, (int) progress_progress, true, true);

			}
		});
	}

	@Override
	public void initViews(final View view) {
		super.initViews(view);
		brightnessSeekBar = (VerticalColorSeekBar) view
				.findViewById(R.id.lamp_seekbar_brightness);
		briText = (TextView) view.findViewById(R.id.temperature_light_bri);
		colorCircle = (CircleView) view.findViewById(R.id.light_selected_color);
		satText = (TextView) view.findViewById(R.id.temperature_light_sat);
		// The five preset buttons share onClick.
		view.findViewById(R.id.temperature100).setOnClickListener(this);
		view.findViewById(R.id.temperature45).setOnClickListener(this);
		view.findViewById(R.id.temperature40).setOnClickListener(this);
		view.findViewById(R.id.temperature35).setOnClickListener(this);
		view.findViewById(R.id.temperature30).setOnClickListener(this);

		// Kept so refreshView can hide presets once the view exists.
		rootView = view;
	}

	@Override
	public void refreshView() {
		int seekBarValue = 0;
		boolean lampState = false;
		LightStatus lampStatus = LightStatus.OFF;

		if (isGroup) {
			if (group == null) {
				return;
			}
			int type = ((LightDimmingActivity) activity)
					.getSelectedTypeIndex();
			boolean allLampsOn;
			if (type == 0) {		
				allLampsOn = group.isAllOn();
				// -1 marks an unset group value: brightness becomes 100 when on or 0 when off, and
				// temperature becomes 100. Both are written back to the group.
				seekBarValue = group.getAllBri() == -1 ? (allLampsOn ? 100 : 0)
						: group.getAllBri();
				int hue = group.getAllTemp() != -1 ? group.getAllTemp() : 100;

				group.setAllBri(seekBarValue);
				group.setAllTemp(hue);

			} else {
			
				allLampsOn = group.isTempOn();
				seekBarValue = group.getTempBri() == -1 ? (allLampsOn ? 100 : 0)
						: group.getTempBri();
				int hue = group.getTempTemp() != -1 ? group.getTempTemp() : 100;
				group.setTempBri(seekBarValue);
				group.setTempTemp(hue);
			}
		} else {
			if (light == null) {
				return;
			}
			lampStatus = light.getStatus();
			lampState = lampStatus == LightStatus.OFF ? false
					: true;
			seekBarValue = light.getBrightness();
			int lampHue = light.getTemperature();
		}

		// Presets are adjusted on every refresh. When no single lamp is set, this returns at once.
		hideTemperatureOptions(rootView);

		briText.setText(String.format(UiUtils.getAppString(R.string.percent_bri),
				seekBarValue));

		brightnessSeekBar.setProgress(seekBarValue);

		// Brightness 80 sets the fraction to 0.8 before the circle is shaded.
		refreshCircle(seekBarValue);

	}

	/**
	 * Looks up the colour using the stored temperature plus one as a string, so 75 is looked up as
	 * "76". It parses that colour and scales it by the fraction. Unlike applyChange, it does not
	 * store the colour on the lamp.
	 */
	private void refreshCircle(int brightness) {
		brightnessFraction = brightness / 100f;

		int lampTemp;
		if (isGroup) {
			int type = ((LightDimmingActivity) activity)
					.getSelectedTypeIndex();
			if (type == 0) {
				lampTemp = group.getAllTemp();
				String colourStr = ColorComparisonTable.getColor((lampTemp
						+ 1 + ""));
				int color = Color.parseColor(colourStr);
				int lampColor = UiUtils
						.adjustColorBrightness(color, brightnessFraction);
				colorCircle.setCircleColor(lampColor);
			} else {
				lampTemp = group.getTempTemp();
				String colourStr = ColorComparisonTable.getColor((lampTemp
						+ 1 + ""));
				int color = Color.parseColor(colourStr);
				int lampColor = UiUtils
						.adjustColorBrightness(color, brightnessFraction);
				colorCircle.setCircleColor(lampColor);
			}
		} else {
			lampTemp = light.getTemperature();
			String colourStr = ColorComparisonTable
					.getColor((lampTemp + 1 + ""));
			int color = Color.parseColor(colourStr);
			int lampColor = UiUtils
					.adjustColorBrightness(color, brightnessFraction);
			colorCircle.setCircleColor(lampColor);
		}

	}

	/**
	 * Lamp types "83" and "86" hide the 45, 35 and 30 presets and draw the 40 button as pressed.
	 * Type "84" hides only the 45 preset. Any other type, or no type, shows all five.
	 */
	private void hideTemperatureOptions(View rootView) {
		if (light == null || light.getType() == null) {
			return;
		}
		if (light.getType().equals("83") || light.getType().equals("86")) {
			rootView.findViewById(R.id.temperature40).setBackgroundResource(
					R.drawable.shape_temperature_bg_pressed);

			rootView.findViewById(R.id.temperature45layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.temperature35layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.temperature30layout).setVisibility(View.GONE);
		} else if (light.getType().equals("84")) {
			rootView.findViewById(R.id.temperature45layout).setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		// Each preset sends a fixed value. The 40 button's value depends on lamp type: 67 for
		// "83", 0 for "86" and 60 otherwise.
		case R.id.temperature100:
			applyChange(1, 100, false, true);
			break;
		case R.id.temperature45:
			applyChange(1, 75, false, true);
			break;
		case R.id.temperature40:

			if (light != null && "83".equals(light.getType())) {
				applyChange(1, 67, false, true);
			} else if (light != null && "86".equals(light.getType())) {
				applyChange(1, 0, false, true);
			} else {
				applyChange(1, 60, false, true);
			}

			break;
		case R.id.temperature35:
			applyChange(1, 35, false, true);
			break;
		case R.id.temperature30:
			applyChange(1, 0, false, true);
			break;
		}
	}

	/**
	 * Command 1 sets the temperature to lampStatus; command 2 sets brightness to lampStatus
	 * percent. changeBrightness also stores that brightness as the remembered one and allows its
	 * command to be sent. save defaults to false.
	 */
	private void applyChange(int command, int lampStatus,
			boolean changeBrightness, boolean... save) {
		
		int lampTemp;
		int lampState ;
		String colourStr;
		boolean local = false;
		if (save != null && save.length > 0) {
			local = save[0];
		}

		if (command == 1) {

			
			// The table key is the value plus one as a string: 100 gives "101".
			colourStr = ColorComparisonTable.getColor((lampStatus + 1 + ""));
			int color = Color.parseColor(colourStr);
			applyCircleColor(color, brightnessFraction);
			
			int address = 0;
			if(isGroup){
				int type = ((LightDimmingActivity) activity).getSelectedTypeIndex();
				if (type == 0) {
					group.setAllTemp(lampStatus);
				}else{
					group.setTempTemp(lampStatus);
				}
				address = group.getGroupAddress();
			}else{
				 light.setTemperature(lampStatus);
				 address = light.getMeshAddress();
				 
			}
				// The temperature command goes to the group address or the lamp's mesh address,
				// carrying the save flag.
				if (active) {
					LightCommands.sendOneValue(address, lampStatus, dimmingFlag, local);
				}
				return;
		} else if (command == 2) {

			if (isGroup) {
				int type = ((LightDimmingActivity) activity)
						.getSelectedTypeIndex();
				if (type == 0) {
					group.setAllBri(lampStatus);
					if (changeBrightness) {
						group.setPreAllBri(lampStatus);
					}
				} else {
					group.setTempBri(lampStatus);
					if (changeBrightness) {
						group.setPreTempBri(lampStatus);
					}
				}
			} else {
				light.setBrightness(lampStatus);
				if (changeBrightness) {
					light.setLastBrightness(lampStatus);
				}
			}

			

			if (isGroup) {
				int type = ((LightDimmingActivity) activity)
						.getSelectedTypeIndex();
				if (type == 0) {
					lampTemp = group.getAllTemp();
					colourStr = ColorComparisonTable.getColor((lampTemp + 1 + ""));
					
				}else{
					lampTemp = group.getTempTemp();
					colourStr = ColorComparisonTable.getColor((lampTemp + 1 + ""));
					
				}
			}else{
				lampTemp = light.getTemperature();
				colourStr = ColorComparisonTable.getColor((lampTemp + 1 + ""));
				
			}
			// The fraction is updated so later preset clicks shade with this brightness; for
			// example, 30 gives 0.3.
			brightnessFraction = lampStatus / 100f;
			int color = Color.parseColor(colourStr);
			int lampColor = UiUtils.adjustColorBrightness(color, brightnessFraction);
			colorCircle.setCircleColor(lampColor);
			if (!isGroup) {
				light.setColor(lampColor);
			}

			
			// With changeBrightness, power follows the value: 0 switches the model off and
			// anything above 0 switches it on. The third parameter is 0 for a single lamp or the
			// group's shared settings, and 2 for the group's temperature settings.
			if (active && changeBrightness) {
				int address;
				if (isGroup) {
					int type = ((LightDimmingActivity) activity).getSelectedTypeIndex();
					if (type == 0) {
						 address = group.getGroupAddress();
						group.setAllOn(lampStatus > 0);
						group.setSelected(lampStatus > 0);
						lampState = 0;
					} else {
						 address = group.getGroupAddress();
						group.setTempOn(lampStatus > 0);
						lampState = 2;
					}
					
				} else {
					address = light.getMeshAddress();
					light.setBrightness(lampStatus);
					light.setStatus(lampStatus > 0 ? LightStatus.ON
							: LightStatus.OFF);
					lampState = 0;
				}

				LightCommands.sendRawParams(address, lampStatus, lampState, dimmingFlag, local);
			}
		}

	}

}
