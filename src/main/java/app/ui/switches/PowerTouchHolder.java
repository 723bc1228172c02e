/*
 * Shows a touch switch with four rows: the first three are labelled from keys 0 to 2 and the
 * fourth gets no label at bind. Row n calls handleTouch(n). Touches 1 and 2 cycle keys 1 and 2 and
 * relabel their rows. Touches 0 and 3 both send a 0xF2 command whose id comes from key 0,
 * differing only in their last three parameter bytes, and only touch 0 relabels afterwards.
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

import app.util.LogHelper;
import app.util.UiUtils;

/**
 * 触摸开关
 */
public class PowerTouchHolder extends SwitchViewHolder<Switche> {

    public LinearLayout lineTouch1, lineTouch2, lineTouch3, lineTouch4;
    public TextView touchText1, touchText2, touchText3, touchText4;

    public PowerTouchHolder(View rootView) {
        super(rootView);
        lineTouch1 = rootView.findViewById(R.id.line_touch_1);
        lineTouch2 = rootView.findViewById(R.id.line_touch_2);
        lineTouch3 = rootView.findViewById(R.id.line_touch_3);
        lineTouch4 = rootView.findViewById(R.id.line_touch_4);
        touchText1 = rootView.findViewById(R.id.touch_1);
        touchText2 = rootView.findViewById(R.id.touch_2);
        touchText3 = rootView.findViewById(R.id.touch_3);
        touchText4 = rootView.findViewById(R.id.touch_4);
    }

    /**
     * Each case returns on its own, so no code follows the switch; a null switche or an unknown
     * index does nothing.
     */
    private void handleTouch(int touchId, Switche switche) {
        if (switche == null) return;
        switch (touchId) {
            case 0: {

                SwitchKey key = switche.getRealKeySet().get(0);
                TextView tv = touchText1;
                // Sends only when key 0 has a non-empty first value, which must parse as an int or
                // Integer.parseInt throws.
                if (key != null && !UiUtils.isEmpty(key.getValues().get(0).getValue())) {
                    int cid = Integer.parseInt(key.getValues().get(0).getValue());
                    // Type "2" adds 0x8000 to the id, so a value of "12" becomes 0x800C (32780).
                    if (key.getType().equals("2")) {
                        cid += 0x8000;
                    }
                    // Parameters are the mesh address low byte and high byte, then 1, 1 and 22;
                    // touch 3 uses 4, 1 and 0x0d in those last three places.
                    byte[] paras = new byte[]{(byte) (switche.getMeshAddress() & 0xff), (byte) ((switche.getMeshAddress() >> 8) & 0xff), 1, 1, 22};
                    LogHelper.logInfo("type-命令", cid);
                    TelinkLightService.getInstance().sendCommand((byte) 0xF2, cid, paras);
                }
                // Relabels the first row with emphasis whether or not a command was sent.
                setKeyText(tv, key, true);
                return;
            }

            case 1: {

                SwitchKey key = switche.getRealKeySet().get(1);
                TextView tv = touchText2;
                if (key != null) {
                    cycleKey(key);
                }
                if (key != null && tv != null) {
                    setKeyText(tv, key, true);
                }
                return;
            }

            case 2: {
                SwitchKey key = switche.getRealKeySet().get(2);
                TextView tv = touchText3;
                if (key != null) {
                    cycleKey(key);
                }
                if (key != null && tv != null) {
                    setKeyText(tv, key, true);
                }
                return;
            }

            case 3: {
                // Touch 3 reads key 0 again rather than a key of its own, and relabels no row.
                SwitchKey switchKey = switche.getRealKeySet().get(0);
                if (switchKey != null && !UiUtils.isEmpty(switchKey.getValues().get(0).getValue())) {
                    int cid = 0;
                    cid = Integer.parseInt(switchKey.getValues().get(0).getValue());
                    if (switchKey.getType().equals("2")) {
                        cid += 0x8000;
                    }
                    // The address bytes are the same as for touch 0; only the last three bytes
                    // differ.
                    byte[] paras = new byte[]{(byte) (switche.getMeshAddress() & 0xff), (byte) ((switche.getMeshAddress() >> 8) & 0xff), 4, (byte) 0x01, 0x0d};
                    LogHelper.logInfo("type-命令", cid);
                    TelinkLightService.getInstance().sendCommand((byte) 0xF2, cid, paras);
                }
                return;
            }
        }
    }

    @Override
    void bind(int position, final Switche switche, SparseBooleanArray selected) {
        // Only three labels are drawn; touchText4 is left as it is.
        setKeyText(touchText1, switche.getRealKeySet().get(0), false);
        setKeyText(touchText2, switche.getRealKeySet().get(1), false);
        setKeyText(touchText3, switche.getRealKeySet().get(2), false);

        lineTouch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(0, switche);
            }
        });

        lineTouch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(1, switche);
            }
        });

        lineTouch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(2, switche);
            }
        });

        lineTouch4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTouch(3, switche);
            }
        });
    }
}
