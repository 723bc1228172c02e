/*
 * Shows a five-key scene switch as a list row and turns taps into scene commands or local key
 * cycling. bind sets the fifth label's bottom icon for type "25", fills the labels and installs
 * one listener per key row that passes its index to handleSceneClick. That method either sends
 * command 0xF2 keyed by the first key's parsed value, or cycles one of keys two to four with
 * cycleKey and redraws its label. The listeners capture the bound Switche and its key objects are
 * changed in place, so repeated taps keep advancing the same keys.
 */
package app.ui.switches;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.util.UiUtils;

public class FiveKeySwitchHolder extends SwitchViewHolder<Switche> {

    private TextView sceneButton1;
    private TextView sceneButton2;
    private TextView sceneButton3;
    private TextView sceneButton4;
    private TextView sceneButton5;
    private LinearLayout lineKey1;
    private LinearLayout lineKey2;
    private LinearLayout lineKey3;
    private LinearLayout lineKey4;
    private LinearLayout lineKey5;

    public FiveKeySwitchHolder(View itemView) {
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
        // setCompoundDrawables draws with the drawable's current bounds, so setBounds to its
        // minimum size must come first or the icon may not show.
        if (switche.getType().equals("25")) {
            Context ctx = TelinkLightApplication.getInstance();
            Drawable drawable = UiUtils.getDrawable(ctx, R.drawable.selector_ic_switch_5_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            sceneButton5.setCompoundDrawables(null, null, null, drawable);
        }

        // Labels three and four track keys two and three, while the other three labels are filled
        // from the fifth entry, so at least five entries are needed.
        setKeyText(sceneButton1, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton2, switche.getRealKeySet().get(4), false);
        setKeyText(sceneButton3, switche.getRealKeySet().get(2), false);
        setKeyText(sceneButton4, switche.getRealKeySet().get(3), false);
        setKeyText(sceneButton5, switche.getRealKeySet().get(4), false);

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
    }

    /**
     * Only one of key2, key3 and key4 is set in any call, so the tail below cycles and redraws at
     * most one key. Cases zero and four send a command instead and leave all three null.
     */
    private void handleSceneClick(int extras, Switche switche) {
        if (switche == null)
            return;

        // The device type picks the last payload byte: "24" gives 0x18, which is 24, and any other
        // type gives 0x19, which is 25.
        byte type = (byte) (switche.getType().equals("24") ? 0x18 : 0x19);
        SwitchKey key1 = null;
        SwitchKey key2 = null;
        SwitchKey key3 = null;
        SwitchKey key4 = null;
        TextView selectedBtn = null;

        switch (extras) {
            case 0:
                key1 = switche.getRealKeySet().get(0);
                selectedBtn = sceneButton1;
                // The first value must be a decimal integer string or parseInt throws. A null key
                // or an empty value skips the send, but the label is still refreshed below.
                if (key1 != null && !UiUtils.isEmpty(key1.getValues().get(0).getValue())) {
                    int keyCode = Integer.parseInt(key1.getValues().get(0).getValue());
                    if (key1.getType().equals("2")) {
                        // Type "2" keys get 32768 added, which sets bit 15: a value of "5" becomes
                        // 32773.
                        keyCode += 32768;
                    }

                    // The payload holds the low then the high byte of the mesh address, then 0x01
                    // and the type byte; case four sends the same with 0x05 in the third byte.
                    byte[] reserved = new byte[]{(byte) (switche.getMeshAddress() & 0xFF), (byte) ((switche.getMeshAddress()>>8) & 0xFF), 0x01, 0x01, type};

                    TelinkLightService.getInstance().sendCommand(
                            (byte) 0xF2,
                            keyCode,
                            reserved
                    );
                }

                setKeyText(selectedBtn, key1, true);
                break;

            case 1:
                key2 = switche.getRealKeySet().get(1);
                selectedBtn = sceneButton2;
                break;

            case 2:
                key3 = switche.getRealKeySet().get(2);
                selectedBtn = sceneButton3;
                break;

            case 3:
                key4 = switche.getRealKeySet().get(3);
                selectedBtn = sceneButton4;
                break;

            // The fifth row sends the first key's code again with a different third byte;
            // selectedBtn stays null here, so no label changes.
            case 4:
                key1 = switche.getRealKeySet().get(0);

                if (key1 != null && !UiUtils.isEmpty(key1.getValues().get(0).getValue())) {
                    int keyCode = Integer.parseInt(key1.getValues().get(0).getValue());
                    if (key1.getType().equals("2")) {
                        keyCode += 32768;
                    }

                    byte[] reserved = new byte[]{(byte) (switche.getMeshAddress() & 0xFF), (byte) ((switche.getMeshAddress()>>8) & 0xFF), 0x05, 0x01, type};

                    TelinkLightService.getInstance().sendCommand(
                            (byte) 0xF2,
                            keyCode,
                            reserved
                    );
                }
                break;

            default:
                break;
        }

        // Cycling comes before the redraw so the label shows the key's new value.
        if (key2 != null) {
            cycleKey(key2);
        }

        if (key3 != null) {
            cycleKey(key3);
        }

        if (key4 != null) {
            cycleKey(key4);
        }

        if (key2 != null && selectedBtn != null) {
            setKeyText(selectedBtn, key2, true);
        }

        if (key3 != null && selectedBtn != null) {
            setKeyText(selectedBtn, key3, true);
        }

        if (key4 != null && selectedBtn != null) {
            setKeyText(selectedBtn, key4, true);
        }
    }


}
