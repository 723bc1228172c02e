/*
 * Shows a three-touch switch: rows 1 to 3 are labelled from keys 0 to 2 and cycle those keys when
 * touched, while the fourth row sends a 0xF2 command derived from key 0. bind draws the three
 * labels and wires row n to handleTouch(n). For touches 0 to 2, handleTouch picks a key and a
 * label, then falls through to shared cycle-and-relabel steps. Touch 3 reaches those steps with
 * key still null.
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
 * 三触摸开关
 */
public class ThreeTouchHolder extends SwitchViewHolder<Switche> {

    public LinearLayout lineTouch1, lineTouch2, lineTouch3, lineTouch4;
    public TextView touchText1, touchText2, touchText3, touchText4;

    public ThreeTouchHolder(View rootView) {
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
                SwitchKey switchKey = item.getRealKeySet().get(0);
                // The command needs key 0 and a non-empty first value; otherwise touch 3 does
                // nothing at all.
                if (switchKey != null && !UiUtils.isEmpty(switchKey.getValues().get(0).getValue())) {
                    int cid = 0;
                    cid = Integer.parseInt(switchKey.getValues().get(0).getValue());
                    // Type "2" adds 0x8000, so a value of "3" gives 0x8003 (32771).
                    if (switchKey.getType().equals("2")) {
                        cid += 0x8000;
                    }
                    // Parameters are the mesh address low byte and high byte, then the fixed bytes
                    // 4, 1 and 0x0d.
                    byte[] paras = new byte[]{(byte) (item.getMeshAddress() & 0xff), (byte) ((item.getMeshAddress() >> 8) & 0xff), 4, (byte) 0x01, 0x0d};
                    LogHelper.logInfo("type-命令", cid);
                    TelinkLightService.getInstance().sendCommand((byte) 0xF2, cid, paras);
                }
                // key is still null here, so the shared steps below skip cycling and relabelling
                // for this touch.
                break;

        }
        // Shared by touches 0 to 2: cycle the chosen key, then relabel its row with emphasis.
        if (key != null) {
            cycleKey(key);
        }
        if (key != null && textView != null) {
            setKeyText(textView, key, true);
        }

    }

    @Override
    void bind(int position, final Switche item, SparseBooleanArray selected) {
        // Only three labels are drawn; touchText4 is left as it is.
        setKeyText(touchText1, item.getRealKeySet().get(0), false);
        setKeyText(touchText2, item.getRealKeySet().get(1), false);
        setKeyText(touchText3, item.getRealKeySet().get(2), false);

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
    }
}
