/*
 * Shows a five-key wall switch as one list row and turns taps on its key rows into commands for
 * the light service. The constructor looks up the five tappable rows and their five labels once.
 * bind fills the labels and attaches fresh click listeners that capture the bound Switche, so a
 * recycled holder always sends for the item it was last bound to. Each listener passes its key
 * index, zero to four, to handleKeyClick, which either cycles the fifth key's value or sends a
 * five-byte payload built from the switch's mesh address.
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

public class FiveButtonSwitchHolder extends SwitchViewHolder<Switche> {

    private TextView sceneButton1;
    private TextView sceneButton2;
    private TextView sceneButton3;
    private TextView sceneButton4;
    private TextView sceneButton5;
    /**
     * Tappable containers; the number in each name is one more than the key index its listener
     * passes on.
     */
    private LinearLayout lineKey1;
    private LinearLayout lineKey2;
    private LinearLayout lineKey3;
    private LinearLayout lineKey4;
    private LinearLayout lineKey5;

    public FiveButtonSwitchHolder(View itemView) {
        super(itemView);

        lineKey1 = (LinearLayout) itemView.findViewById(R.id.line_five_key_1);
        lineKey2 = (LinearLayout) itemView.findViewById(R.id.line_five_key_2);
        lineKey3 = (LinearLayout) itemView.findViewById(R.id.line_five_key_3);
        lineKey4 = (LinearLayout) itemView.findViewById(R.id.line_five_key_4);
        lineKey5 = (LinearLayout) itemView.findViewById(R.id.line_five_key_5);

        sceneButton1 = (TextView) itemView.findViewById(R.id.btnSwitchScene1);
        sceneButton2 = (TextView) itemView.findViewById(R.id.btnSwitchScene2);
        sceneButton3 = (TextView) itemView.findViewById(R.id.btnSwitchScene3);
        sceneButton4 = (TextView) itemView.findViewById(R.id.btnSwitchScene4);
        sceneButton5 = (TextView) itemView.findViewById(R.id.btnSwitchScene5);
    }

    @Override
    void bind(int position, Switche switche, SparseBooleanArray selectedItems) {

        // Every label is filled from the fifth key set entry, so the key set must hold at least
        // five entries or List.get throws.
        setKeyText(sceneButton1, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton2, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton3, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton4, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton5, switche.getRealKeySet().get(4), false);

        lineKey1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeyClick(0, switche);
            }
        });

        lineKey2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeyClick(1, switche);
            }
        });

        lineKey3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeyClick(2, switche);
            }
        });

        lineKey4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeyClick(3, switche);
            }
        });

        lineKey5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeyClick(4, switche);
            }
        });
    }

    /**
     * Index four advances the fifth key's value through cycleKey. Indices zero and one send
     * command 0xF3, and two and three send 0xF0; in each pair the first index writes 0x01 into the
     * third payload byte and the second writes 0x00. Nothing is sent when the switch is null or
     * its fifth key entry is null.
     */
    private void handleKeyClick(int extras, Switche switche) {
        if (switche == null) {
            return;
        }

        SwitchKey key5 = switche.getRealKeySet().get(4);
        if (key5 != null) {
            if (extras == 4) {
                cycleKey(key5);
            } else if (extras == 0 || extras == 1) {
                // The mesh address goes out low byte first: 0x1234 becomes 0x34 then 0x12.
                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xF3,
                        0xFFFF,
                        new byte[]{(byte) (switche.getMeshAddress() & 0xFF), (byte) ((switche.getMeshAddress()>>8) & 0xFF), (byte) (extras == 0 ? 0x01 : 0x00), 0x00, 0x0C}
                );
            } else if (extras == 2 || extras == 3) {
                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xF0,
                        0xFFFF,
                        new byte[]{(byte) (switche.getMeshAddress() & 0xFF), (byte) ((switche.getMeshAddress()>>8) & 0xFF), (byte) (extras == 2 ? 0x01 : 0x00), 0x00, 0x0C}
                );
            }
        }
    }


}
