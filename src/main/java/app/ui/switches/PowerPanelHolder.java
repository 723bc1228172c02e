/*
 * Shows a touch panel with four rows and a power button, each tied to the key at the same index (0
 * to 4) of the item's real key set. bind labels all five views, wires row n and the power button
 * to handleTouch with indexes 0 to 4, and clears their selected state. It also gives the power
 * label a tinted icon. A touch cycles its key; rows 0 to 3 are then relabelled in gold, while the
 * power label is redrawn only on the next bind.
 */
package app.ui.switches;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;

import app.util.UiUtils;

/**
 * 触摸开关面板
 */
public class PowerPanelHolder extends SwitchViewHolder<Switche> {

    private LinearLayout lineTouch1, lineTouch2, lineTouch3, lineTouch4;
    /**
     * The power button container is a RelativeLayout while the rows are LinearLayouts; here both
     * only take clicks and a reset of their selected state.
     */
    private RelativeLayout powerButtonLine;
    public TextView touchText1, touchText2, touchText3, touchText4, powerButtonText;

    public PowerPanelHolder(View rootView) {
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
        powerButtonText = rootView.findViewById(R.id.power_button);
    }

    /**
     * A null item ignores the touch, and an index outside 0 to 4 leaves key null so nothing
     * happens.
     */
    private void handleTouch(int touchId, Switche item) {
        if (item == null) return;

        SwitchKey key = null;
        TextView textView = null;
        switch (touchId) {
            case 0:
                key = item.getRealKeySet().get(0);
                textView = touchText1;
                break;
            case 1:
                key = item.getRealKeySet().get(1);
                textView = touchText2;
                break;
            case 2:
                key = item.getRealKeySet().get(2);
                textView = touchText3;
                break;
            case 3:
                key = item.getRealKeySet().get(3);
                textView = touchText4;
                break;
            case 4:
                // The power key is cycled, but textView stays null, so the power label is not
                // refreshed here.
                key = item.getRealKeySet().get(4);
                textView = null;
                break;
        }
        if (key != null) {
            cycleKey(key);
        }

        if (key != null && textView != null) {
            // Gold marks the row just touched; bind draws labels with the flag off and no colour
            // argument.
            setKeyTextColored(textView, key, true, R.color.gold);
        }
    }

    @Override
    void bind(int position, final Switche item, SparseBooleanArray selected) {
        setKeyText(touchText1, item.getRealKeySet().get(0), false);
        setKeyText(touchText2, item.getRealKeySet().get(1), false);
        setKeyText(touchText3, item.getRealKeySet().get(2), false);
        setKeyText(touchText4, item.getRealKeySet().get(3), false);
        setKeyText(powerButtonText, item.getRealKeySet().get(4), false);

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

        // Listeners capture this item and replace those from any earlier bind.
        powerButtonLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(4, item);
            }
        });

        // Reset so a view bound to another switch shows every row unselected.
        lineTouch1.setSelected(false);
        lineTouch2.setSelected(false);
        lineTouch3.setSelected(false);
        lineTouch4.setSelected(false);
        powerButtonLine.setSelected(false);

        // The power icon is scaled by 0.6 before tinting.
        Drawable powerDrawable = UiUtils.getScaledDrawable(itemView.getContext(), R.drawable.selector_ic_switch_mobile_on, 0.6);

        // Builds a colour state list from two theme attributes, the normal and the highlight image
        // tint, and applies it to the icon.
        final ColorStateList openBtnTextColor = UiUtils.createColorStateList(UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_image_tint_color),
                UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_image_highlight_tint_color));
        powerDrawable = UiUtils.tintDrawable(itemView.getContext(), powerDrawable, openBtnTextColor);
        // Only the bottom drawable is set; the left, top and right drawables are cleared.
        powerButtonText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, powerDrawable);

    }
}
