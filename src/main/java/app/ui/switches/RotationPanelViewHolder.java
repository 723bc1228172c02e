/*
 * Shows a rotary-style panel of four numbered buttons plus an off button, each tied to a key of
 * the bound item. The constructor styles the views once through UiUtils, placing a scaled, tinted
 * icon under the off button and giving each numbered button a tinted background, all built from
 * theme attributes. bind labels buttons 1 to 4 from keys 0 to 3 and routes every click, with the
 * off button as index 4, to onKeyClicked. That method cycles the matching key and redraws the
 * label of a numbered button.
 */
package app.ui.switches;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;

import app.util.UiUtils;

/**
 * 预览：旋转面板
 */
public class RotationPanelViewHolder extends SwitchViewHolder<Switche> {

    /**
     * Unlike the numbered buttons, offButton never gets key text. Its look comes from the icon set
     * in the constructor and from its selected state, which is flipped on click.
     */
    public Button offButton;
    public Button button1;
    public Button button2;
    public Button button3;
    public Button button4;


    public RotationPanelViewHolder(View itemView) {
        super(itemView);
        offButton = (Button) itemView.findViewById(R.id.rotation_off);
        button1 = (Button) itemView.findViewById(R.id.rotation_1);
        button2 = (Button) itemView.findViewById(R.id.rotation_2);
        button3 = (Button) itemView.findViewById(R.id.rotation_3);
        button4 = (Button) itemView.findViewById(R.id.rotation_4);

        // The icon is scaled by a factor of 0.6 and tinted with a state list built from the
        // theme's normal and highlight image tint colours.
        Drawable drawable = UiUtils.getScaledDrawable(itemView.getContext(), R.drawable.selector_ic_switch_mobile_on, 0.6);
        ColorStateList colorStateList = UiUtils.createColorStateList(UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_image_tint_color),
                UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_image_highlight_tint_color));
        Drawable drawable1 = UiUtils.tintDrawable(itemView.getContext(), drawable, colorStateList);

        // Compound drawable padding is given in pixels, so the gap between the off button's text
        // and its icon is a fixed 100 px on every screen density.
        offButton.setCompoundDrawablePadding(100);
        // The fourth argument is the bottom slot, so the icon sits below the off button's text at
        // its own intrinsic size.
        offButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable1);

        setButtonBackground(itemView, R.drawable.rotation_1_normal, button1);
        setButtonBackground(itemView, R.drawable.rotation_2_normal, button2);
        setButtonBackground(itemView, R.drawable.rotation_3_normal, button3);
        setButtonBackground(itemView, R.drawable.rotation_4_normal, button4);
    }

    /**
     * Binds keys 0 to 3 only. Key 4 is read later, and only when the off button is clicked.
     */
    @Override
    void bind(int position, final Switche item, final SparseBooleanArray selectedStates) {
        setKeyText(button1, item.getRealKeySet().get(0), false);
        setKeyText(button2, item.getRealKeySet().get(1), false);
        setKeyText(button3, item.getRealKeySet().get(2), false);
        setKeyText(button4, item.getRealKeySet().get(3), false);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(0, item);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(1, item);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(2, item);
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(3, item);
            }
        });

        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(4, item);
            }
        });
    }

    /**
     * Index 4 flips the off button's selected state and takes key 4 but leaves lightName null, so
     * that key is cycled without any label being rewritten. Any index outside 0 to 4 leaves both
     * locals null and does nothing.
     */
    private void onKeyClicked(int index, Switche item) {
        if (item == null)
            return;

        SwitchKey switcheKey = null;
        Button lightName = null;

        switch (index) {
            case 0:
                switcheKey = item.getRealKeySet().get(0);
                lightName = button1;
                break;
            case 1:
                switcheKey = item.getRealKeySet().get(1);
                lightName = button2;
                break;
            case 2:
                switcheKey = item.getRealKeySet().get(2);
                lightName = button3;
                break;
            case 3:
                switcheKey = item.getRealKeySet().get(3);
                lightName = button4;
                break;
            case 4:
                // The selected state is flipped before the key is fetched, so it changes even when
                // key 4 turns out to be null.
                offButton.setSelected(!offButton.isSelected());
                switcheKey = item.getRealKeySet().get(4);

                break;
        }


        // A key is cycled before its button text is rewritten, so setKeyText sees the key as
        // cycleKey left it.
        if (switcheKey != null)
            cycleKey(switcheKey);

        if (switcheKey != null && lightName != null)
            setKeyText(lightName, switcheKey, true);
    }

    /**
     * Builds a fresh tinted background for one button from the given drawable and the theme's
     * normal and highlight background colours. The constructor calls it once for each numbered
     * button.
     */
    void setButtonBackground(View itemView, int drawableId, Button button) {
        Drawable bg1 = UiUtils.getDrawable(itemView.getContext(), drawableId);
        ColorStateList colorStateList = UiUtils.createColorStateList(UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_bg_color),
                UiUtils.getTintedColor(itemView.getContext(), R.attr.custom_attr_app_switch_comment_btn_hightlight_bg_color));
        Drawable drawable = UiUtils.tintDrawable(itemView.getContext(), bg1, colorStateList);
        button.setBackground(drawable);
    }

}
