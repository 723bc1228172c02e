/*
 * Edits a three-key push-button switch: each key's scene text is shown, one key can be picked, and
 * the pick is reported to the host activity. onResume reads the mesh address argument, looks the
 * switch up, fills the three texts and posts a delayed message to the base class handler.
 * onSceneReady starts the selection on key 2, and clicks move it to the tapped key.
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

public class PushButtonT14Fragment extends SwitchEditFragment {

    private TextView sceneText1, sceneText2, sceneText3;
    private LinearLayout keyLayout1, keyLayout2, keyLayout3;
    private SwitchSelectionListener listener;

    public static PushButtonT14Fragment newInstance(int address) {
        PushButtonT14Fragment f = new PushButtonT14Fragment();
        Bundle args = new Bundle();
        args.putInt("switch_address", address);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs at least three keys in the real key set, read at indexes 0 to 2. A null switch is only
     * logged and the texts stay as they were.
     */
    private void bindKeys(Switche sw) {
        if (null == sw) {
            LogHelper.logInfo("switche", "null");
            return;
        }
        sceneText1.setText(describeKey(sw.getRealKeySet().get(0)));
        sceneText2.setText(describeKey(sw.getRealKeySet().get(1)));
        sceneText3.setText(describeKey(sw.getRealKeySet().get(2)));
    }

    /**
     * Exactly one layout ends selected for 0 to 2; any other value clears all three.
     */
    private void updateSelection(int selected) {
        keyLayout1.setSelected(selected == 0);
        keyLayout2.setSelected(selected == 1);
        keyLayout3.setSelected(selected == 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        int address = getArguments().getInt("switch_address");
        Switche sw = Switches.getByMeshAddress(address);
        bindKeys(sw);
        // Message what 0, sent to the base class handler after 200 ms.
        getHandler().sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        keyLayout1.setOnClickListener(this);
        keyLayout2.setOnClickListener(this);
        keyLayout3.setOnClickListener(this);
    }

    @Override
    public void onSceneReady() {
        updateSelection(2);
        listener.onKeyNoChanged(2);
    }

    @Override
    public void initViews(View view) {
        keyLayout1 = view.findViewById(R.id.switch_edit_1);
        keyLayout2 = view.findViewById(R.id.switch_edit_2);
        keyLayout3 = view.findViewById(R.id.switch_edit_3);
        sceneText1 = view.findViewById(R.id.editSwitchScene1);
        sceneText2 = view.findViewById(R.id.editSwitchScene2);
        sceneText3 = view.findViewById(R.id.editSwitchScene3);
    }

    /**
     * Key numbers outside 0 to 2 are ignored.
     */
    public void updateKeyText(int keyNo, SwitchKey key) {
        switch (keyNo) {
            case 0:
                sceneText1.setText(describeKey(key));
                break;
            case 1:
                sceneText2.setText(describeKey(key));
                break;
            case 2:
                sceneText3.setText(describeKey(key));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ids map to key numbers 0, 1 and 2 in layout order; the listener is called after the
        // selection flags change.
        switch (v.getId()) {
            case R.id.switch_edit_1:
                updateSelection(0);
                listener.onKeyNoChanged(0);
                break;
            case R.id.switch_edit_2:
                updateSelection(1);
                listener.onKeyNoChanged(1);
                break;
            case R.id.switch_edit_3:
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
        return R.layout.fragment_switch_edit_pushbtn_t14;
    }
}
