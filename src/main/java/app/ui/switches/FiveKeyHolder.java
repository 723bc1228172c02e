/*
 * Shows a five-key switch as a list row in which a tap only changes local key state and may redraw
 * a label; nothing in this class sends a mesh command. bind fills five labels from real key set
 * entries 0 to 4 and attaches listeners that route row n to handleKeyClick index n-1.
 * handleKeyClick then toggles the matching key through the shared toggleKey.
 */
package app.ui.switches;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;

//5路拨动
public class FiveKeyHolder extends SwitchViewHolder<Switche> {

    /**
     * Rows one to five and labels one to five map in order to key set entries 0 to 4.
     */
    private LinearLayout keyLine1, keyLine2, keyLine3, keyLine4, keyLine5;
    private TextView sceneText1, sceneText2, sceneText3, sceneText4, sceneText5;

    public FiveKeyHolder(View itemView) {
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
     * Needs at least five real keys in the set. Listeners capture the switch passed in and are
     * replaced on every rebind, so a reused row acts on its most recently bound switch.
     */
    @Override
    void bind(int position, Switche switche, SparseBooleanArray checkedArray) {
        setKeyText(sceneText1, switche.getRealKeySet().get(0), false);
        setKeyText(sceneText2, switche.getRealKeySet().get(1), false);
        setKeyText(sceneText3, switche.getRealKeySet().get(2), false);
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

    /**
     * @param keyIndex 0-4
     */
    private void handleKeyClick(int keyIndex, Switche switche) {
        // A null switch makes the tap a no-op before any key is read.
        if (switche == null) return;

        SwitchKey switchKey = null;
        TextView textView = null;

        switch (keyIndex) {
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
            // Index 4 toggles key 4 but leaves textView null, so sceneText5 keeps its old text
            // until the next bind.
            case 4:
                switchKey = switche.getRealKeySet().get(4);
                break;
        }

        // An index outside 0 to 4 leaves switchKey null, so the tap neither toggles nor redraws.
        if (switchKey != null) {
            toggleKey(switchKey);
        }

        // Passes true to setKeyText after a tap, where bind passes false for the same labels.
        if (switchKey != null && textView != null) {
            setKeyText(textView, switchKey, true);
        }
    }
}
