/*
 * Shows a seven-key switch as a list row and turns each key tap into a local value change or a
 * command to the light service. The constructor looks up seven tappable rows and seven labels, and
 * bind fills the labels and installs listeners that capture the bound Switche. Rows one to six
 * pass their index to handleSceneClick, which either cycles a key in place and redraws its label,
 * or, for indices four and five, sends command 0xF3 built from the fifth key's code and the mesh
 * address. Row seven toggles the sixth key's selected position itself and sends command 0xd0.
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

public class SevenKeySwitchHolder extends SwitchViewHolder<Switche> {

    /**
     * These fields are public, so other classes can reach the labels and rows directly; label n
     * sits inside lineKeyn.
     */
    public TextView sceneButton1;
    public TextView sceneButton2;
    public TextView sceneButton3;
    public TextView sceneButton4;
    public TextView sceneButton5;
    public TextView sceneButton6;
    public TextView sceneButton7;
    public LinearLayout lineKey1;
    public LinearLayout lineKey2;
    public LinearLayout lineKey3;
    public LinearLayout lineKey4;
    public LinearLayout lineKey5;
    public LinearLayout lineKey6;
    public LinearLayout lineKey7;

    public SevenKeySwitchHolder(View itemView) {
        super(itemView);

        lineKey1 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_1);
        lineKey2 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_2);
        lineKey3 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_3);
        lineKey4 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_4);
        lineKey5 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_5);
        lineKey6 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_6);
        lineKey7 = (LinearLayout) itemView.findViewById(R.id.line_seven_key_7);

        sceneButton1 = (TextView) itemView.findViewById(R.id.btnSwitchScene1);
        sceneButton2 = (TextView) itemView.findViewById(R.id.btnSwitchScene2);
        sceneButton3 = (TextView) itemView.findViewById(R.id.btnSwitchScene3);
        sceneButton4 = (TextView) itemView.findViewById(R.id.btnSwitchScene4);
        sceneButton5 = (TextView) itemView.findViewById(R.id.btnSwitchScene5);
        sceneButton6 = (TextView) itemView.findViewById(R.id.btnSwitchScene6);
        sceneButton7 = (TextView) itemView.findViewById(R.id.btnSwitchScene7);
    }

    @Override
    void bind(int position, Switche switche, SparseBooleanArray selectedItems) {

        // Labels five and six both show the fifth entry and label seven shows the sixth, so the
        // key set needs at least six entries or List.get throws.
        setKeyText(sceneButton1, switche.getRealKeySet().get(0), false);
        setKeyText(sceneButton2, switche.getRealKeySet().get(1), false);
        setKeyText(sceneButton3, switche.getRealKeySet().get(2), false);
        setKeyText(sceneButton4, switche.getRealKeySet().get(3), false);
        setKeyText(sceneButton5, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton6, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton7, switche.getRealKeySet().get(5), false);

        lineKey1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSceneClick(0, switche);
            }
        });

        lineKey2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSceneClick(1, switche);
            }
        });

        lineKey3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSceneClick(2, switche);
            }
        });

        lineKey4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSceneClick(3, switche);
            }
        });

        lineKey5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSceneClick(4, switche);
            }
        });


        lineKey6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSceneClick(5, switche);
            }
        });

        // The seventh row handles its click here rather than through handleSceneClick, so the
        // index-six case there is not reached from this row.
        lineKey7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchKey key6 = switche.getRealKeySet().get(5);
                List<SwitchValue> values = key6.getValues();
                boolean shouldOn = false;
                // No null or empty check guards this row: the sixth key and its first value must
                // exist, and the value must parse as an integer.
                int keyCode = Integer.parseInt(values.get(0).getValue());
                if (key6.getType().equals("2")) {
                    keyCode += 32768;
                }

                // The selected position flips between zero and one. From zero it becomes one with
                // shouldOn false; from any other value it becomes zero with shouldOn true.
                if (key6.getSelectValuePos() == 0) {
                    key6.setSelectValuePos(1);

                } else {
                    shouldOn = true;
                    key6.setSelectValuePos(0);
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
        });
    }

    /**
     * Indices zero to three and six pick a key and a label to cycle and redraw, and a null key in
     * that slot just does nothing. Indices four and five send a command instead and set key to
     * null so the tail is skipped; for these the fifth key must exist and have a numeric first
     * value.
     */
    private void handleSceneClick(int extras, Switche switche) {
        if (switche == null) {
            return;
        }
        SwitchKey key;
        TextView selectedBtn = null;

        switch (extras) {
            case 0:
                key = switche.getRealKeySet().get(0);
                selectedBtn = sceneButton1;
                break;

            case 1:
                key = switche.getRealKeySet().get(1);
                selectedBtn = sceneButton2;
                break;

            case 2:
                key = switche.getRealKeySet().get(2);
                selectedBtn = sceneButton3;
                break;

            case 3:
                key = switche.getRealKeySet().get(3);
                selectedBtn = sceneButton4;
                break;

            case 4: {
                SwitchKey key5 = switche.getRealKeySet().get(4);
                List<SwitchValue> values = key5.getValues();
                // Type "2" keys add 32768: a value of "12" becomes 32780.
                int keyCode = Integer.parseInt(values.get(0).getValue());
                if (key5.getType().equals("2")) {
                    keyCode += 32768;
                }

                // Indices four and five send the same code; only the third payload byte differs,
                // 0x01 for four and 0x00 for five. A mesh address of 0x0203 is sent as 0x03, 0x02.
                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xF3,
                        keyCode,
                        new byte[]{(byte) (switche.getMeshAddress() & 0xFF), (byte) ((switche.getMeshAddress()>>8) & 0xFF), 0x01, 0x00, 0x22}
                );

                key = null;
                break;
            }

            case 5: {
                SwitchKey key5 = switche.getRealKeySet().get(4);
                List<SwitchValue> values = key5.getValues();
                int keyCode = Integer.parseInt(values.get(0).getValue());
                if (key5.getType().equals("2")) {
                    keyCode += 32768;
                }

                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xF3,
                        keyCode,
                        new byte[]{(byte) (switche.getMeshAddress() & 0xFF), (byte) ((switche.getMeshAddress()>>8) & 0xFF), 0x00, 0x00, 0x22}
                );
                key = null;
                break;
            }

            case 6:
                key = switche.getRealKeySet().get(5);
                selectedBtn = sceneButton7;
                break;

            default:
                key = null;
                break;
        }

        // Cycle first, then redraw, so the label reflects the new selection.
        if (key != null) {
            cycleKey(key);
        }

        if (key != null && selectedBtn != null) {
            setKeyText(selectedBtn, key, true);
        }
    }
}
