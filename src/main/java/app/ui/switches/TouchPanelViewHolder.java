/*
 * Turns taps on a three-row touch panel into mesh commands for the device address stored in the
 * item's first key. bind labels all three rows from key 0 and routes each row to onKeyClicked with
 * its index. The first two rows send opcode 0xF3 carrying the item's own mesh address and a button
 * byte. The third row flips the key's selected value position between 0 and 1 and sends opcode
 * 0xD0 with no parameters. No label is redrawn after a tap.
 */
package app.ui.switches;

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
 * 预览：三个按钮
 */
public class TouchPanelViewHolder extends SwitchViewHolder<Switche> {
    public LinearLayout lineBtn3;
    public LinearLayout lineBtn2;
    public LinearLayout lineBtn1;
    public TextView sceneLabel3;
    public TextView sceneLabel2;
    public TextView sceneLabel1;


    public TouchPanelViewHolder(View itemView) {
        super(itemView);
        this.lineBtn3 = (LinearLayout) itemView.findViewById(R.id.line_btn_3);
        this.lineBtn2 = (LinearLayout) itemView.findViewById(R.id.line_btn_2);
        this.lineBtn1 = (LinearLayout) itemView.findViewById(R.id.line_btn_1);
        this.sceneLabel3 = (TextView) itemView.findViewById(R.id.btnSwitchScene3);
        this.sceneLabel2 = (TextView) itemView.findViewById(R.id.btnSwitchScene2);
        this.sceneLabel1 = (TextView) itemView.findViewById(R.id.btnSwitchScene1);
    }


    @Override
    void bind(int position, final Switche item, final SparseBooleanArray selectedStates) {
        // Every label shows key 0, the only key this holder reads.
        setKeyText(sceneLabel1, item.getRealKeySet().get(0), false);
        setKeyText(sceneLabel2, item.getRealKeySet().get(0), false);
        setKeyText(sceneLabel3, item.getRealKeySet().get(0), false);

        lineBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(0, item);
            }
        });

        lineBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(1, item);
            }
        });

        lineBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked(2, item);
            }
        });
    }

    /**
     * The index only picks the command, and the target always comes from key 0. Nothing is sent
     * when that key is null or when UiUtils.isEmpty reports its first value as empty.
     */
    private void onKeyClicked(int index, Switche item) {
        if (item == null)
            return;

        SwitchKey switcheKey = item.getRealKeySet().get(0);

        if (switcheKey != null && !UiUtils.isEmpty(switcheKey.getValues().get(0).getValue())) {
            // Throws NumberFormatException if the value is not a decimal integer.
            int destAddress = Integer.parseInt(switcheKey.getValues().get(0).getValue());
            // For key type "2" the address is offset by 0x8000. For example, a value of "3"
            // becomes 0x8003, or 32771.
            if (switcheKey.getType().equals("2")) {
                destAddress += 0x8000;
            }

            switch (index) {
                case 0:
                case 1:
                    // Row 1 sends button byte 1 and row 2 sends 0.
                    byte button = (byte) (index == 0 ? 1 : 0);
                    int meshAddress = item.getMeshAddress();
                    byte[] params = new byte[5];
                    // The item's mesh address goes in low byte first. For example, 0x0123 gives
                    // params 0x23 and 0x01, followed by the button, 0 and 0x20.
                    params[0] = (byte) (meshAddress & 0xFF);
                    params[1] = (byte) ((meshAddress >> 8) & 0xFF);
                    params[2] = button;
                    params[3] = (byte) 0;
                    params[4] = (byte) (0x20);
                    // 0xF3 casts to a negative Java byte but keeps the same bit pattern.
                    TelinkLightService.getInstance().sendCommand((byte) 0xF3, destAddress,
                            params);

                    break;
                case 2:
                    // Any position other than 0 becomes 0, so after a tap the value is always 0 or
                    // 1.
                    if (switcheKey.getSelectValuePos() == 0) {
                        switcheKey.setSelectValuePos(1);
                    } else {
                        switcheKey.setSelectValuePos(0);
                    }

                    // Both branches send the same 0xD0 command with empty parameters; only the
                    // stored position differs between taps.
                    if (switcheKey.getSelectValuePos() == 1) {

                        TelinkLightService.getInstance().sendCommand((byte) 0xD0, destAddress,
                                new byte[]{});

                    } else {

                        TelinkLightService.getInstance().sendCommand((byte) 0xD0, destAddress,
                                new byte[]{});

                    }
                    break;
            }
        }
    }
}
