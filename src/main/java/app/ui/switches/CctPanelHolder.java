/*
 * Shows a switch as a CCT touch panel with four touch rows and a power row, each passing a fixed
 * touch index (0 to 4) to handleTouch. bind labels the third row and the power row from keys 2 and
 * 4 of the item's real key set, gives the fourth row a fixed CCT string, and adds tinted icons to
 * four of the labels through setTintedIcon. In handleTouch, touches 0 and 1 send a raw 0xF3
 * command built from the switch's mesh address, touch 3 passes key 4 to stepDimming, and touches 2
 * and 4 cycle keys 2 and 4. Listeners act on the item from the latest bind.
 */
package app.ui.switches;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.util.UiUtils;

/**
 * 触摸开关面板(CCT)
 */
public class CctPanelHolder extends SwitchViewHolder<Switche> {

    /**
     * Row containers that take the clicks; the TextViews below hold the labels and icons drawn for
     * them.
     */
    private LinearLayout lineTouch1, lineTouch2, lineTouch3, lineTouch4, powerButtonLine;
    public TextView touchText1, touchText2, touchText3, touchText4, powerText;

    public CctPanelHolder(View rootView) {
        super(rootView);
        lineTouch1 = rootView.findViewById(R.id.line_touch_1);
        lineTouch2 = rootView.findViewById(R.id.line_touch_2);
        lineTouch3 = rootView.findViewById(R.id.line_touch_3);
        lineTouch4 = rootView.findViewById(R.id.line_touch_4);
        powerButtonLine = rootView.findViewById(R.id.line_power_button);
        touchText1 = rootView.findViewById(R.id.touch_1);
        touchText2 = rootView.findViewById(R.id.touch_2);
        touchText3 = rootView.findViewById(R.id.touch_3);
        touchText4 = rootView.findViewById(R.id.touch_4);
        powerText = rootView.findViewById(R.id.power_tv);
    }

    /**
     * Maps a touch index to a key of the item's real key set, then sends a command, steps dimming
     * or cycles that key. A null item or an index outside 0 to 4 does nothing. Of the five
     * touches, only touch 2 refreshes a label after cycling, coloured gold.
     */
    private void handleTouch(int touchId, Switche item) {
        if (item == null) return;

        SwitchKey key = null;
        TextView textView = null;
        switch (touchId) {
            case 0:
            case 1:
                key = item.getRealKeySet().get(4);
                textView = null;
                if (key != null) {
                    int gw = item.getMeshAddress();
                    // Splits the mesh address into low and high bytes; for address 0x0102, al is
                    // 0x02 and ah is 0x01.
                    byte al = (byte) (gw & 0xff);
                    byte ah = (byte) (gw >> 8 & 0xff);
                    // The third parameter byte is the only thing that tells the two touches apart:
                    // 1 for touch 0, 0 for touch 1.
                    byte cw = 0;
                    if (touchId == 0) cw = 1;
                    byte[] paras = new byte[]{al, ah, cw, 0, 12};
                    TelinkLightService.getInstance().sendCommand((byte) 0xF3, 0xFFFF, paras);
                    // This returns before cycleKey, so key 4 is never applied by these touches,
                    // only checked for presence.
                    return;
                }
                // Reached only when key 4 is null, so key stays null and the checks below skip
                // both cycling and relabelling.
                break;
            case 2:
                key = item.getRealKeySet().get(2);
                textView = touchText3;
                break;
            case 3:
                // 设置开关的CCT
                key = item.getRealKeySet().get(4);
                if (key != null) {
                    stepDimming(key);
                }
                // Returns whether or not key 4 exists, so touch 3 reaches neither cycleKey nor any
                // label refresh.
                return;
            case 4:
                key = item.getRealKeySet().get(4);
                // Key 4 is cycled below, but with textView null the power label changes only on
                // the next bind.
                textView = null;
                break;
        }
        if (key != null) {
            cycleKey(key);
        }

        // Relabelling needs both a key and a target label; touch 2 is the only touch that reaches
        // here with a label set.
        if (key != null && textView != null) {
            setKeyTextColored(textView, key, true, R.color.gold);
        }
    }

    @Override
    void bind(int position, final Switche item, SparseBooleanArray selected) {
        // The first two rows get no text here, only the icons set at the end of this method.
        setKeyText(touchText3, item.getRealKeySet().get(2), false);
        touchText4.setText(UiUtils.getAppString(R.string.switch_CCT));
        setKeyText(powerText, item.getRealKeySet().get(4), false);

        // Each bind installs new listeners that capture this item, replacing the listeners from
        // any earlier bind of this view.
        lineTouch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(0, item);
            }
        });

        lineTouch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(1, item);
            }
        });

        lineTouch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(2, item);
            }
        });

        lineTouch4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(3, item);
            }
        });

        powerButtonLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(4, item);
            }
        });

        // Clears the selected state on every row, so a view bound again starts with no row
        // selected.
        lineTouch1.setSelected(false);
        lineTouch2.setSelected(false);
        lineTouch3.setSelected(false);
        lineTouch4.setSelected(false);
        powerButtonLine.setSelected(false);

        setTintedIcon(touchText1, R.drawable.selector_ic_switch_mobile_bri_up, 283, 200);
        setTintedIcon(touchText2, R.drawable.selector_ic_switch_mobile_bri_down, 283, 200);
        setTintedIcon(touchText4, R.drawable.selector_ic_switch_mobile_cct, 188, 188);
        setTintedIcon(powerText, R.drawable.selector_ic_switch_mobile_on, 165, 188);

    }

    /**
     * Loads the drawable scaled by 0.6 and tints it with a colour state list built from two theme
     * attributes, the normal and the highlight image tint. It then sets the result as the view's
     * bottom compound drawable, clearing the left, top and right drawables.
     */
    void setTintedIcon(TextView view, int resId, int width, int height) {
        Drawable powerDrawable = UiUtils.getScaledDrawable(itemView.getContext(), resId, 0.6);

        final ColorStateList openBtnTextColor = UiUtils.createColorStateList(UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_image_tint_color),
                UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_image_highlight_tint_color));
        powerDrawable = UiUtils.tintDrawable(itemView.getContext(), powerDrawable, openBtnTextColor);
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, powerDrawable );
    }
}
