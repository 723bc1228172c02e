/*
 * Shows a three-key switch row whose labels come from the first three keys of the bound item, and
 * lets each row advance its own key. bind writes every label and hooks each row to onKeyClicked
 * with that row's index. A click picks the matching key and label, hands the key to the inherited
 * cycleKey, then rewrites the label through setKeyText with the flag true instead of the false
 * used in bind.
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
 * 预览：三个按钮
 */
public class PushPanelSimpleViewHolder extends SwitchViewHolder<Switche> {
    /**
     * Rows 1 to 3 are the click targets, and labels 1 to 3 show the text for keys 0 to 2 in the
     * same order.
     */
    public LinearLayout lineBtn3;
    public LinearLayout lineBtn2;
    public LinearLayout lineBtn1;
    public TextView sceneLabel3;
    public TextView sceneLabel2;
    public TextView sceneLabel1;


    public PushPanelSimpleViewHolder(View itemView) {
        super(itemView);
        this.lineBtn3 = (LinearLayout) itemView.findViewById(R.id.line_push_btn_3);
        this.lineBtn2 = (LinearLayout) itemView.findViewById(R.id.line_push_btn_2);
        this.lineBtn1 = (LinearLayout) itemView.findViewById(R.id.line_push_btn_1);
        this.sceneLabel3 = (TextView) itemView.findViewById(R.id.btnSwitchScene3);
        this.sceneLabel2 = (TextView) itemView.findViewById(R.id.btnSwitchScene2);
        this.sceneLabel1 = (TextView) itemView.findViewById(R.id.btnSwitchScene1);
    }


    /**
     * Runs on every bind of a recycled holder, so each listener is replaced and captures the item
     * now shown rather than an earlier one. Reads entries 0, 1 and 2 of the key set, so the item
     * must supply all three.
     */
    @Override
    void bind(int position, final Switche item, final SparseBooleanArray selectedStates) {

        setKeyText(sceneLabel1, item.getRealKeySet().get(0), false);
        setKeyText(sceneLabel2, item.getRealKeySet().get(1), false);
        setKeyText(sceneLabel3, item.getRealKeySet().get(2), false);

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
     * A null item returns before the key set is read. Any index other than 0, 1 or 2 leaves both
     * locals null, so nothing is cycled or redrawn.
     */
    private void onKeyClicked(int index, Switche item) {
        if (item == null)
            return;

        SwitchKey switcheKey = null;

        TextView lightName = null;

        switch (index) {
            case 0:
                switcheKey = item.getRealKeySet().get(0);
                lightName = sceneLabel1;

                break;
            case 1:
                switcheKey = item.getRealKeySet().get(1);
                lightName = sceneLabel2;
                break;
            case 2:
                switcheKey = item.getRealKeySet().get(2);
                lightName = sceneLabel3;
                break;
        }

        // The key is cycled before its label is redrawn, so setKeyText reads the key as cycleKey
        // left it.
        if (switcheKey != null)
            cycleKey(switcheKey);

        if (switcheKey != null && lightName != null)
            setKeyText(lightName, switcheKey, true);
    }
}
