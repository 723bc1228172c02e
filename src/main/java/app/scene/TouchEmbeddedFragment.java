/*
 * Edits a touch switch with four selectable touch keys and a power key that is shown but cannot be
 * selected. onResume looks the switch up by its mesh address, keeps it in a field for
 * onSceneReady, fills the five texts and posts a delayed message to the base class handler. The
 * selection lives in the four layouts' selected flags, and each change is reported to the host
 * activity with its key number.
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

public class TouchEmbeddedFragment extends SwitchEditFragment {
    private TextView touchLabel1, touchLabel2, touchLabel3, touchLabel4, powerLabel;
    private LinearLayout touchLayout1, touchLayout2, touchLayout3, touchLayout4;
    private SwitchSelectionListener listener;
    /**
     * Set on each onResume, possibly to null; onSceneReady reads it to choose the starting key.
     */
    private Switche switche;

    public static TouchEmbeddedFragment newInstance(int address) {
        TouchEmbeddedFragment f = new TouchEmbeddedFragment();
        Bundle args = new Bundle();
        args.putInt("switch_address", address);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs at least five keys: indexes 0 to 3 feed the touch labels and index 4 feeds the power
     * label. A null switch is only logged.
     */
    private void bindKeys(Switche sw) {
        if (null == sw) {
            LogHelper.logInfo("switche", "null");
            return;
        }

        touchLabel1.setText(describeKey(sw.getRealKeySet().get(0)));
        touchLabel2.setText(describeKey(sw.getRealKeySet().get(1)));
        touchLabel3.setText(describeKey(sw.getRealKeySet().get(2)));
        touchLabel4.setText(describeKey(sw.getRealKeySet().get(3)));
        powerLabel.setText(describeKey(sw.getRealKeySet().get(4)));
    }

    /**
     * One layout ends selected for 0 to 3; any other value clears all four.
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
        // Kept even when null, so onSceneReady can tell that no switch was found.
        switche = sw;
        bindKeys(sw);

        // Message what 0, delivered to the base class handler after 200 ms.
        getHandler().sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        touchLayout1.setOnClickListener(this);
        touchLayout2.setOnClickListener(this);
        touchLayout3.setOnClickListener(this);
        touchLayout4.setOnClickListener(this);
    }

    /**
     * Type "26" starts on key 3 and any other type on key 0. Nothing is selected if onResume did
     * not find the switch.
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
            updateSelection(0);
            listener.onKeyNoChanged(0);
        }

    }

    @Override
    public void initViews(View view) {
        touchLabel1 = view.findViewById(R.id.touch_1);
        touchLabel2 = view.findViewById(R.id.touch_2);
        touchLabel3 = view.findViewById(R.id.touch_3);
        touchLabel4 = view.findViewById(R.id.touch_4);
        powerLabel = view.findViewById(R.id.power_button);
        touchLayout1 = view.findViewById(R.id.line_touch_1);
        touchLayout2 = view.findViewById(R.id.line_touch_2);
        touchLayout3 = view.findViewById(R.id.line_touch_3);
        touchLayout4 = view.findViewById(R.id.line_touch_4);
    }

    /**
     * The power label has no case here, so it changes only when bindKeys runs again; numbers
     * outside 0 to 3 are ignored.
     */
    public void updateKeyText(int keyNo, SwitchKey key) {
        switch (keyNo) {
            case 0:
                touchLabel1.setText(describeKey(key));
                break;
            case 1:
                touchLabel2.setText(describeKey(key));
                break;
            case 2:
                touchLabel3.setText(describeKey(key));
                break;
            case 3:
                touchLabel4.setText(describeKey(key));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Layout ids map to key numbers 0 to 3 in order; the power label has no click handler.
        switch (v.getId()) {
            case R.id.line_touch_1:
                updateSelection(0);
                listener.onKeyNoChanged(0);
                break;
            case R.id.line_touch_2:
                updateSelection(1);
                listener.onKeyNoChanged(1);
                break;
            case R.id.line_touch_3:
                updateSelection(2);
                listener.onKeyNoChanged(2);
                break;
            case R.id.line_touch_4:
                updateSelection(3);
                listener.onKeyNoChanged(3);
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
        return R.layout.fragment_switch_edit_touch_embeded;
    }
}
