/*
 * Edits a touch switch on which only touch key 2 can be picked by a tap. Key 4's text is shown on
 * the power label, and touch label 4 shows the fixed switch_CCT string. onResume looks the switch
 * up by mesh address, keeps it for onSceneReady, fills those labels and posts a delayed message to
 * the base class handler. The selection is held in the four layouts' selected flags and reported
 * to the host activity.
 */
package app.scene;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;

import app.util.LogHelper;
import app.util.UiUtils;

public class TouchMobileFragment extends SwitchEditFragment {
    private TextView touchLabel1, touchLabel2, touchLabel3, touchLabel4, powerLabel;
    private LinearLayout touchLayout1, touchLayout2, touchLayout3, touchLayout4,powerLayout;
    private SwitchSelectionListener listener;
    /**
     * Set on every onResume; it is null when no switch matches the address.
     */
    private Switche switche;

    public static TouchMobileFragment newInstance(int address){
        TouchMobileFragment f = new TouchMobileFragment();
        Bundle args = new Bundle();
        args.putInt("switch_address", address);
        f.setArguments(args);
        return f;
    }

    /**
     * Labels 1 and 2 are never set here, so they keep the layout's text. Needs at least five keys
     * because index 4 is read; a null switch is only logged.
     */
    private void bindKeys(Switche sw){
        if(null==sw){
            LogHelper.logInfo("switche","null");
            return;
        }
        touchLabel3.setText(describeKey(sw.getRealKeySet().get(2)));
        // Fixed resource text, not derived from the switch's keys.
        touchLabel4.setText(UiUtils.getAppString(R.string.switch_CCT));
        powerLabel.setText(describeKey(sw.getRealKeySet().get(4)));
    }

    /**
     * Handles 0 to 3 although only 2 can be reached by a click; any other value clears all four.
     */
    private void updateSelection(int selected) {
        touchLayout1.setSelected(selected == 0);
        touchLayout2.setSelected(selected == 1);
        touchLayout3.setSelected(selected == 2);
        touchLayout4.setSelected(selected == 3);
    }

    @Override
    public void onResume() {
        super.onResume();

        int address = getArguments().getInt("switch_address");
        Switche sw = Switches.getByMeshAddress(address);
        switche = sw;
        bindKeys(sw);

        getHandler().sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Only layout 3, which is key number 2, gets a click listener.
        touchLayout3.setOnClickListener(this);

    }

    /**
     * Type "26" selects and reports key 3, even though key 3 has no click handler. Other types
     * start on key 2. If no switch was found in onResume, nothing is selected.
     */
    @Override
    public void onSceneReady() {
        if (null == switche) {
            return;
        }
        if (switche.getType().equals("26")) {
            updateSelection(3);
            listener.onKeyNoChanged(3);
        } else {
            updateSelection(2);
            listener.onKeyNoChanged(2);
        }

    }

    @Override
    public void initViews(View view) {
        touchLabel1 = view.findViewById(R.id.touch_1);
        touchLabel2 = view.findViewById(R.id.touch_2);
        touchLabel3 = view.findViewById(R.id.touch_3);
        touchLabel4 = view.findViewById(R.id.touch_4);
        powerLabel = view.findViewById(R.id.power_tv);
        touchLayout1 = view.findViewById(R.id.line_touch_1);
        touchLayout2 = view.findViewById(R.id.line_touch_2);
        touchLayout3 = view.findViewById(R.id.line_touch_3);
        touchLayout4 = view.findViewById(R.id.line_touch_4);
        powerLayout =view.findViewById(R.id.line_power_button);
    }

    /**
     * Only key 2 updates a label; every other number, including 3 and 4, is ignored.
     */
    public void updateKeyText(int keyNo, SwitchKey key) {
        switch (keyNo) {
            case 2:
                touchLabel3.setText(describeKey(key));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_touch_3:
                updateSelection(2);
                listener.onKeyNoChanged(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement SwitchSelectionListener.
        listener = (SwitchSelectionListener) activity;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_switch_edit_touch_mobile;
    }
}
