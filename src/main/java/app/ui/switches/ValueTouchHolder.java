/*
 * Shows four touch rows whose text comes from buildKeyName and whose highlighted line follows each
 * key's selected value position. bind draws all four rows and wires row n to handleTouch(n).
 * handleTouch calls toggleKey on key n and redraws that row through highlightLine. Unlike the
 * other holders in this package, it toggles keys instead of cycling them and draws no label with
 * setKeyText.
 */
package app.ui.switches;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;

/**
 * 触摸开关数值
 */
public class ValueTouchHolder extends SwitchViewHolder<Switche> {

    public LinearLayout lineTouch1, lineTouch2, lineTouch3, lineTouch4;
    public TextView touchText1, touchText2, touchText3, touchText4;

    public ValueTouchHolder(View rootView) {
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
     * The label text is built before toggleKey runs, while the position passed to highlightLine is
     * read after it; a null item or an unknown index does nothing.
     */
    private void handleTouch(int touchId, Switche item) {
        if (item == null) return;

        SwitchKey key = null;
        TextView textView = null;
        String text = null;
        switch (touchId) {
            case 0:
                key = item.getRealKeySet().get(0);
                textView = touchText1;
                text = buildKeyName(item.getRealKeySet().get(0));
                break;
            case 1:
                key = item.getRealKeySet().get(1);
                textView = touchText2;
                text = buildKeyName(item.getRealKeySet().get(1));
                break;
            case 2:
                key = item.getRealKeySet().get(2);
                textView = touchText3;
                text = buildKeyName(item.getRealKeySet().get(2));
                break;
            case 3:
                key = item.getRealKeySet().get(3);
                textView = touchText4;
                text = buildKeyName(item.getRealKeySet().get(3));
                break;
        }
        // A missing key skips both toggling and redrawing.
        if (key != null) {
            toggleKey(key);
        }

        if (key != null && textView != null) {
            highlightLine(textView, text, key.getSelectValuePos());
        }
    }

    @Override
    void bind(int position, final Switche item, SparseBooleanArray selected) {
        // bind calls getSelectValuePos on keys 0 to 3 directly, so all four keys must be present;
        // a null key throws NullPointerException here.
        highlightLine(touchText1, buildKeyName(item.getRealKeySet().get(0)), item.getRealKeySet().get(0).getSelectValuePos());
        highlightLine(touchText2, buildKeyName(item.getRealKeySet().get(1)), item.getRealKeySet().get(1).getSelectValuePos());
        highlightLine(touchText3, buildKeyName(item.getRealKeySet().get(2)), item.getRealKeySet().get(2).getSelectValuePos());
        highlightLine(touchText4, buildKeyName(item.getRealKeySet().get(3)), item.getRealKeySet().get(3).getSelectValuePos());

        // Listeners capture this item and replace those from any earlier bind of this view.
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
