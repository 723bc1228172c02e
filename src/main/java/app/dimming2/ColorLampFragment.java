/*
 * Drives an HSV colour-lamp screen for one lamp or a lamp group. A hue arc, a saturation bar and a
 * brightness bar each write their 0..100 progress into the lamp or group model and into the hue,
 * saturation and brightness fractions kept on the fragment. Each change goes through
 * sendAndRefresh, which sends a command and then redraws the colour circle, the saturation
 * gradient and the power icon from those shared fractions. Drags send unsaved commands, and the
 * release sends one more with the save flag set. refreshView pulls the model back into the
 * controls, and the toggle icon switches power while restoring a remembered brightness.
 */
package app.dimming2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.widget.CircleView;
import com.melrotia.bluetooth.light.widget.HorizontalStratifySeekBar;
import com.melrotia.bluetooth.light.widget.SeekArc;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import app.util.LightCommands;
import app.util.SendCommandTimer;
import app.util.UiUtils;
import status.LightStatus;

public class ColorLampFragment extends LightDimmingFragment implements
		StratifySeekBar.OnStratifySeekBarChangeListener {

	private SeekArc hueArc;
	private TextView briText;
	private TextView satText;
	private HorizontalStratifySeekBar saturationBar;
	private HorizontalStratifySeekBar brightnessBar;
	private TextView hueText;
	private CircleView colorCircle;
	private ImageView toggleIcon;

	/**
	 * Fractions in 0..1. Hue is multiplied by 360 for Color.HSVToColor, so arc progress 50 gives
	 * 0.5, which is 180 degrees.
	 */
	private float hue = 0f;
	private float saturation = 1f;
	private float brightness = 1f;
	float[] positions;

	/**
	 * Saturation bar gradient: index 0 is white and index 1 is the fully saturated colour at the
	 * current hue and brightness. updateColorPreview and onClick rewrite index 1 in place and then
	 * invalidate the bar.
	 */
	int[] gradientColors = new int[] { Color.WHITE, Color.BLACK };

	private int pendingMode = 0;

	/**
	 * True until refreshView has run once. Only that first run sets the hue arc, the saturation
	 * bar, their labels and the brightness gradient.
	 */
	private boolean initialBind = true;

	/**
	 * Stores the lamp address, the group, sensor and calibrate flags and the dimming flag in the
	 * argument bundle, which Android keeps across fragment recreation.
	 */
	public static ColorLampFragment newInstance(int lampAddress,
			boolean isGroup, boolean showSensor, boolean showCalibrate,
			int dimmingFlag) {
		ColorLampFragment fragment = new ColorLampFragment();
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
		return R.layout.fragment_lamp_colour;
	}

	@Override
	public void onPause() {
		super.onPause();
		SendCommandTimer.getInstance().cancelTimer3();
	}

	@Override
	public void bindListeners() {
		super.bindListeners();
		toggleIcon.setOnClickListener(this);
		hueArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {
				sendAndRefresh(1, true);
			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {
			}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress,
					boolean fromUser) {
				// The label shows degrees: progress 50 gives (int)(50 * 3.6) = 180.
				hueText.setText(String.format(
						UiUtils.getAppString(R.string.color_light_hue),
						(int) (progress * 3.6)));

				// Programmatic changes, such as refreshView setting the arc, only update the label
				// and send nothing.
				if (!fromUser) {
					return;
				}

				hue = progress / 100f;
				// Activity type index 0 selects the group's shared settings and any other index
				// its RGB settings; the same split recurs throughout this fragment.
				if (isGroup) {
					int type = ((LightDimmingActivity) activity).getSelectedTypeIndex();
					if (type == 0) {
						group.setAllHue(progress);
					} else {
						group.setRgbHue(progress);
					}
				} else {
					light.setHue(progress);
				}
				sendAndRefresh(1, false);
			}
		});
		saturationBar.setOnSeekBarChangeListener(this);
		brightnessBar.setOnSeekBarChangeListener(this);

	}

	@Override
	public void initViews(View view) {
		super.initViews(view);
		colorCircle = (CircleView) view.findViewById(R.id.light_selected_color);
		toggleIcon = (ImageView) view.findViewById(R.id.light_type_iv_front);
		hueArc = (SeekArc) view.findViewById(R.id.seekArc);
		brightnessBar = (HorizontalStratifySeekBar) view
				.findViewById(R.id.lamp_seekbar_brightness);
		saturationBar = (HorizontalStratifySeekBar) view
				.findViewById(R.id.lamp_seekbar_saturation);
		briText = (TextView) view.findViewById(R.id.color_light_bri);
		satText = (TextView) view.findViewById(R.id.color_light_sat);
		hueText = (TextView) view.findViewById(R.id.color_light_hue);

	}

	/**
	 * Mode 2 is saturation and mode 3 is brightness; both bars report 0..100 percent.
	 */
	@Override
	public void onProgressChanged(StratifySeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == saturationBar) {
			satText.setText(String.format("%d%%", progress));

			if (!fromUser) {
				return;
			}

			saturation = progress / 100f;
			if (isGroup) {
				int type = ((LightDimmingActivity) activity)
						.getSelectedTypeIndex();
				if (type == 0) {
					group.setAllSat(progress);
				} else {
					group.setRgbSat(progress);
				}
			} else {
				light.setSaturation(progress);
			}
			sendAndRefresh(2, false);

		} else if (seekBar == brightnessBar) {

			briText.setText(String.format("%d%%", progress));

			// The model brightness is written before the fromUser check, so programmatic bar
			// changes also reach the lamp or group. The remembered brightness and the command
			// below happen only for user drags.
			if (isGroup) {
				int type = ((LightDimmingActivity) activity)
						.getSelectedTypeIndex();
				if (type == 0) {
					group.setAllBri(progress);
				} else {
					group.setRgbBri(progress);
				}
			} else {
				light.setBrightness(progress);
			}
			if (!fromUser) {
				return;
			}

			brightness = progress / 100f;
			if (isGroup) {
				int type = ((LightDimmingActivity) activity)
						.getSelectedTypeIndex();
				if (type == 0) {
					// The remembered brightness is what the toggle restores and what
					// updateColorPreview tests to decide between on and off.
					group.setPreAllBri(progress);
				} else {
					group.setPreRgbBri(progress);
				}
			} else {
				light.setLastBrightness(progress);
			}
			sendAndRefresh(3, false);
		}
	}

	@Override
	public void onStartTrackingTouch(StratifySeekBar seekBar, int progress) {
	}

	@Override
	public void onStopTrackingTouch(StratifySeekBar seekBar, int progress) {
		if (seekBar == saturationBar) {
			sendAndRefresh(2, true);
		} else if (seekBar == brightnessBar) {
			sendAndRefresh(3, true);
		}
	}

	/**
	 * Mode 3 sends the brightness percent, with lamp type 0 for the group's shared settings or 3
	 * otherwise. Other modes send the colour at full value, so brightness is not carried in the
	 * colour command. The optional save flag defaults to false.
	 */
	private void sendCommand(int mode, boolean... save) {

		int address;

		if (isGroup) {
			address = group.getGroupAddress();
		} else {
			address = light.getMeshAddress();
		}

		int type = ((LightDimmingActivity) activity).getSelectedTypeIndex();
		int lampType = (type == 0 ? 0 : 3);

		int lampColor = Color.HSVToColor(new float[] { hue * 360, saturation, 1 });

		boolean local = false;
		if (save != null && save.length > 0) {
			local = save[0];
		}

		if (mode == 3) {
			// Converts the fraction back to a percent: 0.5 becomes Math.round(50.0) = 50.
			int value = (int) Math.round(brightness * 100.0);
			LightCommands.sendRawParams(address, value, lampType, dimmingFlag, local);
		} else {
			LightCommands.sendColor(address, lampColor, dimmingFlag, local);
		}
	}

	private void sendAndRefresh(int mode, boolean... save) {
		sendCommand(mode, save);
		updateColorPreview(mode);
	}

	/**
	 * Unlike the command, the preview includes brightness. Hue 0.5, saturation 1 and brightness
	 * 0.5 draw a half-bright cyan.
	 */
	private void updateColorPreview(int mode) {
		int lampColor = Color.HSVToColor(new float[] { hue * 360, saturation, brightness });

		if (isGroup == false && light != null) {
			light.setColor(lampColor);
		}
		colorCircle.setCircleColor(lampColor);

		// A saturation change leaves the gradient end alone, because that end is drawn at full
		// saturation and depends only on hue and brightness.
		if (mode != 2) {
			gradientColors[1] = Color.HSVToColor(new float[] { hue * 360, 1, brightness });
			saturationBar.invalidate();
		}

		// After a brightness change, power follows the remembered brightness: above 0 means on.
		// For the group's shared settings, the group's selection follows as well.
		if (mode == 3) {
			boolean state = false;
			if (isGroup) {
				int type = ((LightDimmingActivity) activity)
						.getSelectedTypeIndex();
				if (type == 0) {
					state = group.getPreAllBri() > 0;
					group.setAllOn(state);
					group.setSelected(state);
				} else {
					state = group.getPreRgbBri() > 0;
					group.setRgbOn(state);
				}
			} else {
				state = light.getLastBrightness() > 0;
				light.setStatus(state ? LightStatus.ON : LightStatus.OFF);
			}
			toggleIcon.setSelected(state);
		}
	}

	@Override
	public void refreshView() {

		boolean active = false;
		int hue = 0;
		int brightness;
		int saturation;

		if (isGroup) {
			if (group == null) {
				return;
			}
			int type = ((LightDimmingActivity) activity)
					.getSelectedTypeIndex();

			if (type == 0) {
				active = group.isAllOn();
				// -1 marks an unset group value. Brightness then defaults to 100 when on and 0
				// when off, saturation to 100 and hue to 0. The defaults are written back, so
				// later reads see real values.
				brightness = group.getAllBri() == -1 ? (active ? 100 : 0)
						: group.getAllBri();
				saturation = group.getAllSat() != -1 ? group.getAllSat() : 100;
				hue = group.getAllHue() == -1 ? 0 : group.getAllHue();

				group.setAllBri(brightness);
				group.setAllSat(saturation);
				group.setAllHue(hue);

			} else {
				active = group.isRgbOn();
				brightness = group.getRgbBri() == -1 ? (active ? 100 : 0)
						: group.getRgbBri();
				saturation = group.getRgbSat() != -1 ? group.getRgbSat() : 100;
				hue = group.getRgbHue() == -1 ? 0 : group.getRgbHue();

				group.setRgbBri(brightness);
				group.setRgbSat(saturation);
				group.setRgbHue(hue);
			}

		} else {
			if (light == null) {
				return;
			}
			active = light.getStatus() == LightStatus.ON ? true : false;
			hue = light.getHue();
			saturation = light.getSaturation();
			brightness = light.getBrightness();
		}

		// A stored hue of 0 leaves this.hue at its previous value.
		if (hue != 0) {
			this.hue = hue / 100f;
		}
		this.saturation = (float) saturation / 100f;
		this.brightness = (float) brightness / 100f;

		toggleIcon.setSelected(active);

		// Later refreshes redraw only the brightness bar, the circle and the saturation gradient,
		// leaving the arc and saturation positions as they are.
		if (initialBind) {
			brightnessBar.setProgress(brightness);
			briText.setText(String.format("%d%%", brightness));

			int color = Color.HSVToColor(new float[] { this.hue * 360, this.saturation,
					this.brightness });
			colorCircle.setCircleColor(color);
			gradientColors = new int[] { Color.WHITE,
					Color.HSVToColor(new float[] { this.hue * 360, 1, this.brightness }) };
			positions = new float[] { 0f, 1f };
			saturationBar.setGradientColors(gradientColors, positions);

			brightnessBar.setGradientColors(new int[] { Color.BLACK, Color.WHITE }, positions);
			hueArc.setProgress(hue);
			saturationBar.setProgress(saturation);
			satText.setText(String.format("%d%%", saturation));
			hueText.setText(String.format(UiUtils.getAppString(R.string.color_light_hue),
					(int) (hue * 3.6)));

			initialBind = false;
		} else {
			brightnessBar.setProgress(brightness);
			briText.setText(String.format("%d%%", brightness));

			int color = Color.HSVToColor(new float[] { this.hue * 360, this.saturation,
					this.brightness });
			colorCircle.setCircleColor(color);
			// As in the first bind, this gradient end is at full saturation.
			gradientColors = new int[] { Color.WHITE,
					Color.HSVToColor(new float[] { this.hue * 360, 1,
							this.brightness }) };
			positions = new float[] { 0f, 1f };
			saturationBar.setGradientColors(gradientColors, positions);

			initialBind = false;
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view.getId() == R.id.light_type_iv_front) {

			// status holds whether the lamp or group was on before the click. mode is 0 for the
			// group's shared settings and 3 otherwise, and is passed to the power commands.
			int id;
			boolean status;
			int mode;
			if (isGroup) {
				 id = group.getGroupAddress();
				int type = ((LightDimmingActivity) activity).getSelectedTypeIndex();

				if (type == 0) {
					status = group.isAllOn();
					group.setAllOn(!status);
					group.setSelected(!status);
					if (status) {
						// The current brightness is saved before switching off, so the next
						// switch-on restores it.
						group.setPreAllBri(group.getAllBri());
					}
					mode = 0;
				} else {
					status = group.isRgbOn();
					group.setRgbOn(!status);
					if (status) {
						group.setPreRgbBri(group.getRgbBri());
					}
					mode = 3;
				}

			} else {
				
				if (light.getStatus() == LightStatus.OFFLINE) {
					showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
					return;
				}
				 id = light.getMeshAddress();
				  mode = 3;
				LightStatus lampStatus = light.getStatus();
				if (lampStatus == LightStatus.OFF) {
					light.setStatus(LightStatus.ON);
					status = false;
				} else if (light.getStatus() == LightStatus.ON) {
					light.setLastBrightness(light.getBrightness());
					light.setStatus(LightStatus.OFF);
					status = true;
				} else {
					status = false;
				}
			}
			toggleIcon.setSelected(!status);

			int brightness;
			// Switching off drops the bar to 0 and calls sendPowerMode. Switching on calls
			// sendPowerModeAlt and restores the remembered brightness, or 100 when nothing above 0
			// is stored; for example, a saved 40 sets the bar to 40.
			if (status) {
				brightnessBar.setProgress(0);
				LightCommands.sendPowerMode(id, mode, dimmingFlag);
				brightness = 0;
			} else {
				if (isGroup) {
					int type = ((LightDimmingActivity) activity).getSelectedTypeIndex();
					if (type == 0) {
						brightness = group.getPreAllBri() > 0 ? group
								.getPreAllBri() : 100;
					} else {
						brightness = group.getPreRgbBri() > 0 ? group
								.getPreRgbBri() : 100;
					}
				} else {
					// A single lamp restores its last brightness, or 100 when none is saved.
					brightness = light.getLastBrightness() > 0 ? light
							.getLastBrightness() : 100;
				}
				brightnessBar.setProgress(brightness);
				LightCommands.sendPowerModeAlt(id, mode, dimmingFlag);
			}

			// The preview is rebuilt from the new brightness in the same way as
			// updateColorPreview, but without sending a colour command.
			this.brightness = brightness / 100f;
			int lampColor = Color.HSVToColor(new float[] { this.hue * 360, this.saturation,
					this.brightness });
			if (isGroup == false && light != null) {
				light.setColor(lampColor);
			}
			colorCircle.setCircleColor(lampColor);
			gradientColors[1] = Color.HSVToColor(new float[] { this.hue * 360, 1,
					this.brightness });
			saturationBar.invalidate();
		}
	}

	@Override
	public void loadArguments() {
		super.loadArguments();
	}

}
