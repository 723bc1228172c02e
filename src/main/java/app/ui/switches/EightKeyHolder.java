/*
 * Shows an eight-key switch as a list row and turns taps on its eight rows into local key toggles
 * or Bluetooth mesh commands. The constructor looks up the eight tappable rows and eight labels
 * once. bind fills the labels from the switch's real key set and gives each row a listener that
 * captures the bound switch. Rows one to four go through handleKeyClick, which toggles the
 * matching key and redraws its label. Rows five and six send an addressed five-byte command built
 * from key 4, while rows seven and eight send a command with an empty payload, all through the
 * shared TelinkLightService instance.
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

import app.util.TextFormatter;
import app.util.UiUtils;

public class EightKeyHolder extends SwitchViewHolder<Switche> {

    /**
     * Labels for the first four keys, filled from key set entries 0 to 3 and passed through
     * TextFormatter with their zero-based index.
     */
    public TextView sceneText1, sceneText2, sceneText3, sceneText4;
    /**
     * All four of these labels take their text from key set entry 4.
     */
    public TextView dimUpText, dimDownText, switchOnText, switchOffText;
    /**
     * Rows one to four map to handleKeyClick indices 0 to 3.
     */
    public LinearLayout keyLine1, keyLine2, keyLine3, keyLine4;
    /**
     * Rows five and six map to handleKeyClick indices 4 and 5; rows seven and eight send directly
     * from their own listeners.
     */
    public LinearLayout keyLine5, keyLine6, keyLine7, keyLine8;

    /**
     * Views are looked up once here, so bind, which runs each time the row is reused, does no
     * lookups; an id missing from the row layout leaves its field null, and bind then fails when
     * it uses that field.
     */
    public EightKeyHolder(View itemView) {
        super(itemView);
        keyLine1 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_1);
        keyLine2 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_2);
        keyLine3 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_3);
        keyLine4 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_4);
        keyLine5 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_5);
        keyLine6 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_6);
        keyLine7 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_7);
        keyLine8 = (LinearLayout) itemView.findViewById(R.id.line_eight_key_8);

        sceneText1 = (TextView) itemView.findViewById(R.id.btnScene1);
        sceneText2 = (TextView) itemView.findViewById(R.id.btnScene2);
        sceneText3 = (TextView) itemView.findViewById(R.id.btnScene3);
        sceneText4 = (TextView) itemView.findViewById(R.id.btnScene4);

        dimUpText = (TextView) itemView.findViewById(R.id.btnDimUp);
        dimDownText = (TextView) itemView.findViewById(R.id.btnDimDown);
        switchOnText = (TextView) itemView.findViewById(R.id.btnSwitchOn);
        switchOffText = (TextView) itemView.findViewById(R.id.btnSwitchOff);
    }

    /**
     * Reads key set entries 0 to 4, so the bound switch must hold at least five real keys.
     * Listeners are replaced on every call and capture the switch passed in, so a reused row acts
     * on the switch it was last bound to.
     */
    @Override
    void bind(int position, Switche switche, SparseBooleanArray checkedArray) {
        setKeyText(sceneText1, switche.getRealKeySet().get(0), false);
        setKeyText(sceneText2, switche.getRealKeySet().get(1), false);
        setKeyText(sceneText3, switche.getRealKeySet().get(2), false);
        setKeyText(sceneText4, switche.getRealKeySet().get(3), false);

        setKeyText(dimUpText, switche.getRealKeySet().get(4), false);
        setKeyText(dimDownText, switche.getRealKeySet().get(4), false);
        setKeyText(switchOnText, switche.getRealKeySet().get(4), false);
        setKeyText(switchOffText, switche.getRealKeySet().get(4), false);

        // Each label is rewritten after setKeyText using its own index, 0 to 3, the same index
        // handleKeyClick passes after a tap, so the format stays the same before and after a
        // toggle.
        sceneText1.setText(TextFormatter.formatText(sceneText1.getText().toString(), 0));
        sceneText2.setText(TextFormatter.formatText(sceneText2.getText().toString(), 1));
        sceneText3.setText(TextFormatter.formatText(sceneText3.getText().toString(), 2));
        sceneText4.setText(TextFormatter.formatText(sceneText4.getText().toString(), 3));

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

        keyLine6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyClick(5, switche);
            }
        });

        keyLine7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first value of key 4 is parsed as a decimal key code; the label text plays
                // no part in the command.
                SwitchKey dimUpKey = switche.getRealKeySet().get(4);
                // A key 4 without a target sends nothing.
                if (UiUtils.isEmpty(dimUpKey.getValues().get(0).getValue())) return;
                // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                // nothing here catches it.
                int keyCode = Integer.parseInt(dimUpKey.getValues().get(0).getValue());
                // Type "2" adds 32768, which sets bit 15 of a 16-bit code: value "7" with type "2"
                // sends 32775 (0x8007), while any other type sends 7.
                if (dimUpKey.getType().equals("2")) {
                    keyCode += 32768;
                }

                // Sent with an empty payload, unlike rows five and six, which attach the switch's
                // address and action bytes.
                TelinkLightService.getInstance().sendCommand((byte) 0xD0, keyCode, new byte[]{});
            }
        });

        keyLine8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds its code from key 4 in the same steps as row seven: skip on an empty
                // value, parse it, add 32768 for type "2".
                SwitchKey dimUpKey = switche.getRealKeySet().get(4);
                // A key 4 without a target sends nothing.
                if (UiUtils.isEmpty(dimUpKey.getValues().get(0).getValue())) return;
                int keyCode = Integer.parseInt(dimUpKey.getValues().get(0).getValue());
                if (dimUpKey.getType().equals("2")) {
                    keyCode += 32768;
                }

                // The command byte, key code and empty payload match row seven's.
                TelinkLightService.getInstance().sendCommand((byte) 0xD0, keyCode, new byte[]{});
            }
        });
    }

    /**
     * Indices 0 to 3 toggle a key locally and redraw its label. Indices 4 and 5 send a command
     * built from key 4 and return before the toggle, so those taps change no shown state. An index
     * outside 0 to 5 leaves switchKey null, and the tap does nothing.
     */
    private void handleKeyClick(int id, Switche switche) {
        if (switche == null) return;

        SwitchKey switchKey = null;
        TextView textView = null;

        switch (id) {
            case 0:
                switchKey = switche.getRealKeySet().get(0);
                textView = sceneText1;
                break;
            case 1:
                switchKey = switche.getRealKeySet().get(1);
                textView = sceneText2;
                break;
            case 2:
                switchKey = switche.getRealKeySet().get(2);
                textView = sceneText3;
                break;
            case 3:
                switchKey = switche.getRealKeySet().get(3);
                textView = sceneText4;
                break;
            // The braces scope keyCode and params to this case, so case 5 can declare variables
            // with the same names in the same switch block.
            case 4: {
                switchKey = switche.getRealKeySet().get(4);
                if (UiUtils.isEmpty(switchKey.getValues().get(0).getValue())) return;
                int keyCode = Integer.parseInt(switchKey.getValues().get(0).getValue());
                if (switchKey.getType().equals("2")) {
                    keyCode += 32768;
                }

                byte[] params = new byte[5];
                // The mesh address is written low byte first: address 0x1234 gives params[0] =
                // 0x34 and params[1] = 0x12.
                params[0] = (byte) (switche.getMeshAddress() & 0xFF);//两个字节的设备地址
                params[1] = (byte) (switche.getMeshAddress() >> 8 & 0xFF);//两个字节的设备地址
                // This byte is the only difference between indices 4 and 5: 0x01 here for row
                // five, 0x00 in case 5 for row six.
                params[2] = (byte) 0x01;
                params[3] = 0x00;
                params[4] = 0x22;
                TelinkLightService.getInstance().sendCommand((byte) 0xF3, keyCode, params);
                return;
            }
            case 5:
                // Row six also reads key 4, so rows five and six send to the same target code.
                switchKey = switche.getRealKeySet().get(4);
                if (UiUtils.isEmpty(switchKey.getValues().get(0).getValue())) return;
                int keyCode = Integer.parseInt(switchKey.getValues().get(0).getValue());
                if (switchKey.getType().equals("2")) {
                    keyCode += 32768;
                }

                byte[] params = new byte[5];
                params[0] = (byte) (switche.getMeshAddress() & 0xFF);//两个字节的设备地址
                params[1] = (byte) (switche.getMeshAddress() >> 8 & 0xFF);//两个字节的设备地址
                params[2] = (byte) 0x00;
                params[3] = 0x00;
                params[4] = 0x22;
                TelinkLightService.getInstance().sendCommand((byte) 0xF3, keyCode, params);

                return;
        }

        // Reached only for indices 0 to 3, because cases 4 and 5 return and any other index leaves
        // switchKey null.
        if (switchKey != null) {
            toggleKey(switchKey);
        }

        // Redraws with true as the last argument, where bind passes false, then reapplies
        // TextFormatter with the click index so the label matches how bind formatted it.
        if (switchKey != null && textView != null) {
            setKeyText(textView, switchKey, true);
            textView.setText(TextFormatter.formatText(textView.getText().toString(), id));
        }
    }
}
