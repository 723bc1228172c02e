/*
 * Fills one LampHolder row for a Light. The package name selects app variants, and the light's
 * kind sets which icons and brightness bars show. Then status, dimming type and device type pick
 * the icon images and bar colours, and the bars are animated from the last brightness to the
 * current one. Later steps overwrite visibility and images set by earlier ones, so the order of
 * the blocks decides the final look. The current brightness is then kept as the last brightness,
 * so the next call animates from it, and flag false finally hides every bar.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.Light;

import java.lang.ref.SoftReference;

import app.adapter.LampHolder;
import status.LightStatus;

/**
 * 各配置界面灯状态工具类
 *
 */
public class LightViewUpdater {

    /**
     * index is passed to ProgressAnimateManager, negated for the top bar so it differs from the
     * value given to the bottom or single bar. context supplies the package name and the themed
     * colours. flag false hides all bars at the end.
     */
    public static void updateLightView(Light light, int index, LampHolder lampHolder, Context context, boolean flag) {
        String packageName = context.getApplicationInfo().packageName;
        // Two package-name checks choose variants: one uses the single-lamp type icon and its own
        // stateIcon rules, the other sets plain lamp images instead of tinted ones.
        boolean usesSingleLampIcon = packageName.equals("com.melrotia.elite.bluetooth.light3");
        boolean usesUntintedIcons = packageName.equals("com.melrotia.nicor.bluetooth.light3");

        // This first pass sets base visibility by device class only; the autoIcon block below and
        // each status branch may change it again.
        if (usesSingleLampIcon) {
            lampHolder.stateIcon.setVisibility(View.GONE);
            lampHolder.autoIcon.setVisibility(View.VISIBLE);
            lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_single);
            lampHolder.topBrightness.setVisibility(View.VISIBLE);
            lampHolder.brightness.setVisibility(View.VISIBLE);
        } else if (light.isSmartSocket()) {
            lampHolder.stateIcon.setVisibility(View.VISIBLE);
            lampHolder.autoIcon.setVisibility(View.GONE);
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.GONE);
        } else if (light.isEmergencyLamp()) {
            lampHolder.stateIcon.setVisibility(View.GONE);
            lampHolder.autoIcon.setVisibility(View.GONE);
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.GONE);
        } else {
            lampHolder.stateIcon.setVisibility(View.VISIBLE);
            lampHolder.autoIcon.setVisibility(View.VISIBLE);
            lampHolder.topBrightness.setVisibility(View.VISIBLE);
            lampHolder.brightness.setVisibility(View.VISIBLE);
        }
        // typeIcon is shown and its background cleared for every light before the type switches
        // pick its image.
        lampHolder.typeIcon.setVisibility(View.VISIBLE);
        lampHolder.typeIcon.setBackgroundColor(UiUtils.getAppColor(R.color.transparent));
        //light是否为马达灯，若是，则设置显示马达灯的autoIcon图标
        if (light.isMotorLight()) {
            lampHolder.autoIcon.setVisibility(View.VISIBLE);
            lampHolder.autoIcon.setImageResource(R.drawable.lamp_motor_m);
        } else if (light.isAutoLight()) {
            if (light.isAuto()) {
                lampHolder.autoIcon.setVisibility(View.VISIBLE);
                lampHolder.autoIcon.setImageResource(R.drawable.icon_lamp_auto);
            } else {
                lampHolder.autoIcon.setVisibility(View.GONE);
            }
        } else {
            lampHolder.autoIcon.setVisibility(View.GONE);
        }

        // Only OFF, ON and OFFLINE change stateIcon here; any other status leaves it as the first
        // pass set it.
        if (light.getStatus() == LightStatus.OFF) {
            //灯关闭状态
            if (light.isSmartSocket()) {
                lampHolder.stateIcon.setVisibility(View.VISIBLE);
                lampHolder.stateIcon.setImageResource(R.mipmap.ic_samrt_socket_out);
            } else if (light.isEmergencyLamp()) {
                // Emergency lamps pass isOnline true for both OFF and ON, so only OFFLINE reaches
                // the offline icon.
                updateEmergencyLampIcon(light, true, lampHolder);
            } else if (usesSingleLampIcon) {
                // In the single-lamp variant an OFF light shows no state icon at all.
                lampHolder.stateIcon.setVisibility(View.GONE);
            } else {
                // The untinted variant sets the plain image, while other apps tint it with the
                // theme's lamp icon colour.
                if (usesUntintedIcons) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_off);
                } else {
                    UiUtils.setTintedImage(context, lampHolder.stateIcon, R.mipmap.ic_lamp_off, R.attr.custom_attr_app_lamp_icon_tintcolor);
                }
            }
        } else if (light.getStatus() == LightStatus.ON) {
            if (light.isSmartSocket()) {
                lampHolder.stateIcon.setVisibility(View.VISIBLE);
                lampHolder.stateIcon.setImageResource(R.mipmap.ic_samrt_socket_on);
            } else if (light.isEmergencyLamp()) {
                updateEmergencyLampIcon(light, true, lampHolder);
            } else {
                if (usesUntintedIcons) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_on);
                } else {
                    //灯开启状态
                    if (usesSingleLampIcon) {
                        lampHolder.stateIcon.setVisibility(View.VISIBLE);
                    }
                    UiUtils.setTintedImage(context, lampHolder.stateIcon, R.mipmap.ic_lamp_on, R.attr.custom_attr_app_lamp_icon_tintcolor);
                }
            }
        } else if (light.getStatus() == LightStatus.OFFLINE) {
            //灯离线状态
            if (light.isEmergencyLamp()) {
                updateEmergencyLampIcon(light, false, lampHolder);
            } else {
                // Offline lights hide autoIcon whatever the auto block above decided.
                lampHolder.stateIcon.setVisibility(View.VISIBLE);
                lampHolder.stateIcon.setImageResource(R.drawable.lamp_offline_orange);
                lampHolder.autoIcon.setVisibility(View.GONE);
            }
        }

        // Both bar colours start from the theme's bar colour; only some dimming and device types
        // below replace them.
        int topProgressColor = UiUtils.getTintedColor(context, R.attr.custom_attr_app_light_bri_bar_color);
        int bottomProgressColor = UiUtils.getTintedColor(context, R.attr.custom_attr_app_light_bri_bar_color);
        String dimmingType = light.getDimmingType();
        switch (dimmingType) {
            case "1":
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_single);
                break;
            case "2":
                // The temperature plus one is the lookup key, so a temperature of 4 looks up "5"
                // in ColorComparisonTable.
                topProgressColor = Color.parseColor(ColorComparisonTable.getColor(light.getTemperature() + 1 + ""));
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_temperature);
                break;
            case "3":
                // The light's colour is passed with a factor of 1.0f and becomes the top bar
                // colour.
                topProgressColor = UiUtils.adjustColorBrightness(light.getColor(), 1.0f);
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_color);
                break;
            case "5":
                if (usesSingleLampIcon) {
                    lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_single);
                } else {
                    lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_mono);
                }
                break;
            case "6":
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_floor);
                break;
            case "106":
                // Temperature packs both halves. The top key is the high byte, and the bottom key
                // the low byte. For example, 1280 (0x0500) gives "5" and "0".
                topProgressColor = Color.parseColor(ColorComparisonTable.getColor((light.getTemperature() >> 8) + ""));
                bottomProgressColor = Color.parseColor(ColorComparisonTable.getColor((light.getTemperature() & 255) + ""));
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_floor_temp);
                break;
            // Type 108 replaces the state image with up-down images for OFF and ON, overriding the
            // one set in the status chain.
            case "108":
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_temperature);
                if (light.getStatus() == LightStatus.OFF) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_updown_normal);
                } else if (light.getStatus() == LightStatus.ON) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_updown_on);
                }
                break;
            case "147":
            case "148":
                //人感雷达
                lampHolder.autoIcon.setVisibility(View.GONE);
                break;
            case "149":
                //灯管
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_mono);
                lampHolder.autoIcon.setVisibility(View.GONE);
                break;
            // Types 7, 9, 160, 162, 163 and 165 hide both the state and auto icons and show their
            // status only through typeIcon, with one image for offline and another for any other
            // status.
            case "7":
                lampHolder.autoIcon.setVisibility(View.GONE);
                lampHolder.stateIcon.setVisibility(View.GONE);
                if (light.getStatus() == LightStatus.OFFLINE) {
                    lampHolder.typeIcon.setImageResource(R.drawable.ic_485device_normal);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.ic_485device_selected);
                }
                break;

            case "9":
                lampHolder.autoIcon.setVisibility(View.GONE);
                lampHolder.stateIcon.setVisibility(View.GONE);
                if (light.getStatus() == LightStatus.OFFLINE) {
                    lampHolder.typeIcon.setImageResource(R.drawable.ic_card_reader_normal);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.ic_card_reader_selector);
                }
                break;
            case "160":
                lampHolder.autoIcon.setVisibility(View.GONE);
                lampHolder.stateIcon.setVisibility(View.GONE);
                if (light.getStatus() == LightStatus.OFFLINE) {
                    lampHolder.typeIcon.setImageResource(R.drawable.standby_setting_button_norml);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.standby_setting_button);
                }
                break;
            case "162":
                lampHolder.autoIcon.setVisibility(View.GONE);
                lampHolder.stateIcon.setVisibility(View.GONE);
                if (light.getStatus() == LightStatus.OFFLINE) {
                    lampHolder.typeIcon.setImageResource(R.drawable.elevator_lose);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.elevator_connect);
                }
                break;
            case "163":
                lampHolder.autoIcon.setVisibility(View.GONE);
                lampHolder.stateIcon.setVisibility(View.GONE);
                if (light.getStatus() == LightStatus.OFFLINE) {
                    lampHolder.typeIcon.setImageResource(R.drawable.ic_relay_lose);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.ic_relay_connect);
                }
                break;
            case "165":
                lampHolder.autoIcon.setVisibility(View.GONE);
                lampHolder.stateIcon.setVisibility(View.GONE);
                if (light.getStatus() == LightStatus.OFFLINE) {
                    lampHolder.typeIcon.setImageResource(R.drawable.carbon_monoxide_normal);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.carbon_monoxide);
                }
                break;
            // Any dimming type not listed gets the single-lamp type icon.
            default:
                //灯 方形
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_single);
                break;
        }
        // This switch on device type runs after the dimming switch, so for types 83, 84, 86, 87
        // and 88 it overrides the type icon, state image and top colour set above.
        switch (light.getType()) {
            case "83":
            case "84":
            case "86":
                topProgressColor = Color.parseColor(ColorComparisonTable.getColor(light.getTemperature() + 1 + ""));
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_temperature);
                if (light.getStatus() == LightStatus.OFF) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_barshaped_off);
                } else if (light.getStatus() == LightStatus.ON) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_barshaped_on);
                }
                break;
            case "87":
            case "88":
                topProgressColor = Color.parseColor(ColorComparisonTable.getColor(light.getTemperature() + 1 + ""));
                lampHolder.typeIcon.setImageResource(R.mipmap.ic_lamp_temperature);
                if (light.getStatus() == LightStatus.OFF) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_down_off);
                } else if (light.getStatus() == LightStatus.ON) {
                    lampHolder.stateIcon.setImageResource(R.mipmap.ic_lamp_down_on);
                }
                // In auto mode the auto image is swapped and its colour filter cleared; its
                // visibility is left as earlier steps set it.
                if (light.isAuto()) {
                    lampHolder.autoIcon.setImageResource(R.drawable.lamp_down_light_auto);
                    lampHolder.autoIcon.setColorFilter(0);
                }
                break;
        }
        // The bar layout is chosen here: floor-type lights get two bars, outside devices, sockets
        // and emergency lamps get none, and all others get the single bar.
        if (light.getType() != null && (light.isFloorLight() || light.isFloorTempLight() || light.isUDFloorTempLight())) {
            lampHolder.topBrightness.setVisibility(View.VISIBLE);
            lampHolder.bottomBrightness.setVisibility(View.VISIBLE);
            lampHolder.brightness.setVisibility(View.GONE);
            // Here both bars use the top colour. When ON, touchModeDown is lastBrightness *
            // preUpBri / 100, else 0. Example: last 80, preUpBri 50 gives 40, so the top bar
            // starts at 40 and the bottom at 80 - 40 = 40. Brightness 60 with powerValue 25 sends
            // the top bar to 15 and the bottom to 45. Integer division drops fractions.
            if (light.isUDFloorTempLight()) {
                lampHolder.topBrightness.setProgressColor(topProgressColor);
                lampHolder.bottomBrightness.setProgressColor(topProgressColor);
                int touchModeDown = 0;
                if (light.getStatus() == LightStatus.ON) {//如果是关闭状态，下降程度为0；
                    touchModeDown = light.getLastBrightness() * light.getPreUpBri() / 100;

                }
                ProgressAnimateManager.getInstance().showProgress(touchModeDown, (light.getBrightness() * light.getPowerValue()) / 100, 500, new SoftReference<>(lampHolder.topBrightness), (-1) * index);
                ProgressAnimateManager.getInstance().showProgress(light.getLastBrightness() - touchModeDown, light.getBrightness() - (light.getBrightness() * light.getPowerValue()) / 100, 500, new SoftReference<>(lampHolder.bottomBrightness), index);
            } else {
                lampHolder.topBrightness.setProgressColor(topProgressColor);
                lampHolder.bottomBrightness.setProgressColor(bottomProgressColor);
                // Other floor lights pack two levels into one int, with the bits above the low
                // byte for the top bar and the low byte for the bottom. For example, 12880
                // (0x3250) gives top 50 and bottom 80.
                ProgressAnimateManager.getInstance().showProgress(light.getLastBrightness() >> 8, light.getBrightness() >> 8, 500, new SoftReference<>(lampHolder.topBrightness), (-1) * index);
                ProgressAnimateManager.getInstance().showProgress(light.getLastBrightness() & (255), light.getBrightness() & (255), 500, new SoftReference<>(lampHolder.bottomBrightness), index);
            }
        } else if (light.getType() != null && light.isOutSideDevice()) {
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.bottomBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.GONE);
        } else if (light.getType() != null && light.isSmartSocket()) { //插座进度不显示
            lampHolder.autoIcon.setVisibility(View.GONE);
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.bottomBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.GONE);
        } else if (light.getType() != null && light.isEmergencyLamp()) { //紧急照明灯进度不显示
            lampHolder.autoIcon.setVisibility(View.GONE);
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.bottomBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.GONE);
        } else {
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.bottomBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.VISIBLE);
            // For this package only single lights switch to light blue, and the single-lamp
            // variant always uses the theme colour; everyone else keeps the colour chosen by the
            // type switches.
            if (context.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")
            ) {
                if (light.isSingleLight())
                    topProgressColor = UiUtils.getAppColor(R.color.light_blue);

            } else if (usesSingleLampIcon) {

                topProgressColor = UiUtils.getAppColor(R.color.theme_color);

            }
            lampHolder.brightness.setProgressColor(topProgressColor);
            // All bars pass the same value of 500 to showProgress, and each animates from the
            // stored last brightness.
            ProgressAnimateManager.getInstance().showProgress(light.getLastBrightness(), light.getBrightness(), 500, new SoftReference<>(lampHolder.brightness), index);
        }

        //保存上次的亮度
        light.setLastBrightness(light.getBrightness());

        //是否显示亮度进度条
        if (!flag) {

            // This hiding runs after the animations were started and the last brightness saved, so
            // with flag false the bars are hidden but the next call still animates from the new
            // value.
            lampHolder.topBrightness.setVisibility(View.GONE);
            lampHolder.bottomBrightness.setVisibility(View.GONE);
            lampHolder.brightness.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an emergency lamp's state in typeIcon and hides stateIcon. When online, a missing
     * emergency record counts as -1 and shows charging. A result of 0, 64 or 128 shows charge
     * complete, and any other value shows discharging. When offline it shows the offline icon.
     */
    private static void updateEmergencyLampIcon(Light light, boolean isOnline, LampHolder lampHolder) {
        lampHolder.stateIcon.setVisibility(View.GONE);
        lampHolder.typeIcon.setVisibility(View.VISIBLE);
        if (isOnline) {
            //灯在线
            int result = light.getEmergencyLamp() == null ? -1 : light.getEmergencyLamp().getResult();
            if (result != 128 && result != 64 && result != 0) {
                if (result == -1) {
                    lampHolder.typeIcon.setImageResource(R.drawable.icon_cd_charging);
                } else {
                    lampHolder.typeIcon.setImageResource(R.drawable.icon_cd_discharging);
                }
            } else {
                lampHolder.typeIcon.setImageResource(R.drawable.icon_cd_charge_complete);
            }
        } else {
            lampHolder.typeIcon.setImageResource(R.drawable.icon_cd_offline);
        }
    }
}
