/*
 * Shows a five-key toggle switch row and turns taps into mesh commands or local toggles, routing
 * row n to handleKeyClick index n-1. Indices 0 to 3 behave as in the scene panel holder:
 * fixed-code 0xF3 commands for 0 and 1, a 0xF2 command carrying key 4's code for 2, and a local
 * toggle with label redraw for 3. Index 4 flips a selection position stored on key 4, then sends a
 * 0xF2 command with an action byte taken from the new position. Commands go through the shared
 * TelinkLightService instance.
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

//5路开关
public class FiveKeyToggleHolder extends SwitchViewHolder<Switche> {

    /**
     * Rows one to five map to handleKeyClick indices 0 to 4.
     */
    private LinearLayout keyLine1, keyLine2, keyLine3, keyLine4, keyLine5;
    public TextView sceneText1, sceneText2, sceneText3, sceneText4, sceneText5;

    public FiveKeyToggleHolder(View itemView) {
        super(itemView);
        keyLine1 = (LinearLayout) itemView.findViewById(R.id.line_five_key_1);
        keyLine2 = (LinearLayout) itemView.findViewById(R.id.line_five_key_2);
        keyLine3 = (LinearLayout) itemView.findViewById(R.id.line_five_key_3);
        keyLine4 = (LinearLayout) itemView.findViewById(R.id.line_five_key_4);
        keyLine5 = (LinearLayout) itemView.findViewById(R.id.line_five_key_5);

        sceneText1 = (TextView) itemView.findViewById(R.id.btnSwitchScene1);
        sceneText2 = (TextView) itemView.findViewById(R.id.btnSwitchScene2);
        sceneText3 = (TextView) itemView.findViewById(R.id.btnSwitchScene3);
        sceneText4 = (TextView) itemView.findViewById(R.id.btnSwitchScene4);
        sceneText5 = (TextView) itemView.findViewById(R.id.btnSwitchScene5);
    }

    /**
     * Rows one to three and five show key set entry 4 and row four shows entry 3, so the set must
     * hold at least five keys. Listeners capture the switch passed in and are replaced on each
     * rebind.
     */
    @Override
    void bind(int position, Switche switche, SparseBooleanArray checkedArray) {
        setKeyText(sceneText1, switche.getRealKeySet().get(4), false);
        setKeyText(sceneText2, switche.getRealKeySet().get(4), false);
        setKeyText(sceneText3, switche.getRealKeySet().get(4), false);
        setKeyText(sceneText4, switche.getRealKeySet().get(3), false);
        setKeyText(sceneText5, switche.getRealKeySet().get(4), false);

        keyLine1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyClick(0, switche);
            }
        });

        keyLine2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyClick(1, switche);
            }
        });

        keyLine3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyClick(2, switche);
            }
        });

        keyLine4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyClick(3, switche);
            }
        });

        keyLine5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyClick(4, switche);
            }
        });
    }

    private void handleKeyClick(int keyIndex, Switche switche) {
        if (switche == null) return;

        SwitchKey switchKey = null;
        TextView textView = null;
        // Overwritten by indices 0, 1 and 4 before it is sent; indices 2 and 3 never use it.
        int actionCode = 1;

        switch (keyIndex) {
            case 0:
                switchKey = switche.getRealKeySet().get(4);
                if (switchKey != null) {
                    // With keyIndex 0 this gives 1; the same expression in case 1 gives 0, the
                    // only byte that differs between the two commands.
                    actionCode = keyIndex == 0 ? 1 : 0;
                    byte[] params = new byte[5];
                    // The mesh address is written low byte first: address 0x0A0B gives params[0] =
                    // 0x0B and params[1] = 0x0A.
                    params[0] = (byte) (switche.getMeshAddress() & 0xFF);//两个字节的设备地址
                    params[1] = (byte) (switche.getMeshAddress() >> 8 & 0xFF);//两个字节的设备地址
                    params[2] = (byte) actionCode;
                    params[3] = 0x00;
                    params[4] = 0x0C;

                    // 0xFFFF goes in place of a key code, so key 4's value is not parsed on this
                    // path.
                    TelinkLightService.getInstance().sendCommand((byte) 0xF3, 0xFFFF, params);
                    return;
                }
                break;
            case 1:
                switchKey = switche.getRealKeySet().get(4);
                if (switchKey != null) {
                    actionCode = keyIndex == 0 ? 1 : 0;
                    byte[] params = new byte[5];
                    params[0] = (byte) (switche.getMeshAddress() & 0xFF);//两个字节的设备地址
                    params[1] = (byte) (switche.getMeshAddress() >> 8 & 0xFF);//两个字节的设备地址
                    params[2] = (byte) actionCode;
                    params[3] = 0x00;
                    params[4] = 0x0C;

                    TelinkLightService.getInstance().sendCommand((byte) 0xF3, 0xFFFF, params);
                    return;
                }
                break;
            case 2:
                switchKey = switche.getRealKeySet().get(4);
                // An empty first value sends nothing; the case returns either way, so index 2
                // never toggles.
                if (switchKey != null && !UiUtils.isEmpty(switchKey.getValues().get(0).getValue())) {
                    int keyCode = Integer.parseInt(switchKey.getValues().get(0).getValue());
                    // Type "2" adds 32768, setting bit 15: value "3" becomes 32771 (0x8003).
                    if (switchKey.getType().equals("2")) {
                        keyCode += 32768;
                    }

                    byte[] params = new byte[5];
                    params[0] = (byte) (switche.getMeshAddress() & 0xFF);//两个字节的设备地址
                    params[1] = (byte) (switche.getMeshAddress() >> 8 & 0xFF);//两个字节的设备地址
                    params[2] = (byte) 0x03;
                    params[3] = 0x01;
                    params[4] = 0x12;

                    TelinkLightService.getInstance().sendCommand((byte) 0xF2, keyCode, params);
                }
                return;
            case 3:
                // The only index that redraws a label, through the shared toggle and redraw below.
                switchKey = switche.getRealKeySet().get(3);
                textView = sceneText4;
                break;
            case 4:
                // Key 4 is used with no null check, so it must exist before row five is tapped.
                switchKey = switche.getRealKeySet().get(4);

                // 切换选中位置，并发送切换前的状态
                if (switchKey.getSelectValuePos() == 0) {
                    switchKey.setSelectValuePos(1);
                    actionCode = 0;
                } else {
                    switchKey.setSelectValuePos(0);
                    actionCode = 1;
                }

                // The position flip above runs even when key 4 has no value, so the stored
                // position can change with no command sent.
                if (!UiUtils.isEmpty(switchKey.getValues().get(0).getValue())) {
                    // A non-numeric value makes Integer.parseInt throw after the position has
                    // already flipped.
                    int keyCode = Integer.parseInt(switchKey.getValues().get(0).getValue());
                    if (switchKey.getType().equals("2")) {
                        keyCode += 32768;
                    }

                    byte[] params = new byte[5];
                    params[0] = (byte) (switche.getMeshAddress() & 0xFF);//两个字节的设备地址
                    params[1] = (byte) (switche.getMeshAddress() >> 8 & 0xFF);//两个字节的设备地址
                    params[2] = 0x05;
                    // Unlike indices 0 and 1, the action code goes in byte 3, and byte 2 is fixed
                    // at 0x05.
                    params[3] = (byte) actionCode;
                    params[4] = 0x14;

                    TelinkLightService.getInstance().sendCommand((byte) 0xF2, keyCode, params);
                }
                // Returns before the shared toggle, so on this path key 4 changes only through the
                // position flip above.
                return;
        }

        // Reached only for index 3, for 0 and 1 when key 4 is null, or for an index outside 0 to
        // 4; in every case but index 3 switchKey is null.
        if (switchKey != null) {
            toggleKey(switchKey);
        }

        if (switchKey != null && textView != null) {
            setKeyText(textView, switchKey, true);
        }
    }
}
