/*
 * Shows a single-key switch as a row whose tap flips the key's selected position and sends command
 * 0xd0 with the key's code. bind fills the label from the first key and installs a listener that
 * captures the bound Switche, so the flip happens on that item's own key object.
 */
package app.ui.switches;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.util.List;

import app.util.UiUtils;

public class SingleToggleSwitchHolder extends SwitchViewHolder<Switche> {

    public TextView sceneButton;
    public LinearLayout lineBtn;

    public SingleToggleSwitchHolder(View itemView) {
        super(itemView);

        lineBtn = itemView.findViewById(R.id.line_btn);
        sceneButton = itemView.findViewById(R.id.btnSwitchScene);
    }

    /**
     * Does nothing when the switch is null, the first key is null or its first value is empty. The
     * key set and the value list must each hold at least one entry, and the value must parse as an
     * integer.
     */
    private void handleToggleClick(Switche switche) {
        if (switche == null)
            return;

        List<SwitchKey> keys = switche.getRealKeySet();
        SwitchKey key = keys.get(0);

        if (key != null && !UiUtils.isEmpty(key.getValues().get(0).getValue())) {
            List<SwitchValue> values = key.getValues();
            boolean shouldOn = false;
            int keyCode = Integer.parseInt(values.get(0).getValue());
            // Type "2" keys add 32768, so a value of "7" becomes 32775.
            if (key.getType().equals("2")) {
                keyCode += 32768;
            }

            // Position zero becomes one with shouldOn false; any other position becomes zero with
            // shouldOn true.
            if (key.getSelectValuePos() == 0) {
                key.setSelectValuePos(1);

            } else {
                shouldOn = true;
                key.setSelectValuePos(0);
            }

            if (shouldOn) {
                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xd0,
                        keyCode,
                        new byte[]{}
                );

            } else {
                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xd0,
                        keyCode,
                        new byte[]{}
                );
            }
        }
    }

    @Override
    void bind(int position, Switche switche, SparseBooleanArray selectedItems) {
        setKeyText(sceneButton, switche.getRealKeySet().get(0), false);

        lineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleToggleClick(switche);
            }
        });
    }

}
