/*
 * Shows the scene assigned to each of four keys of a switch, lets the user pick one, and reports
 * the pick to the host activity, which onAttach casts to SwitchSelectionListener. onResume looks
 * the switch up by the mesh address in the arguments, fills the four scene texts and the four
 * action labels, then posts a delayed message to the base class handler. The selection is kept
 * only in the layouts' selected flags and the texts' colors. Each click and onSceneReady rewrites
 * all four of both at once.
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

import java.util.List;

import app.util.LogHelper;
import app.util.TextFormatter;
import app.util.UiUtils;

public class EightKeySwitchFragment extends SwitchEditFragment {
    private TextView sceneText1, sceneText2, sceneText3, sceneText4, offLabel, onLabel, upLabel, downLabel;
    private LinearLayout keyLayout1, keyLayout2, keyLayout3, keyLayout4;
    /**
     * Copied from the arguments in onResume and shown on all four action labels; it stays null
     * until then.
     */
    private String actionName;
    /**
     * Host activity, set in onAttach; clicks and onSceneReady call it, so they need onAttach to
     * have run first.
     */
    private SwitchSelectionListener listener;

    /**
     * onResume reads these arguments back under the same key strings, so the two must stay in
     * step.
     */
    public static EightKeySwitchFragment newInstance(int address, String action){
        EightKeySwitchFragment f = new EightKeySwitchFragment();
        Bundle args = new Bundle();
        args.putInt("switch_address", address);
        args.putString("actionName",action);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs a switch whose real key set has at least four entries, since indexes 0 to 3 are read
     * without a size check; a null switch is only logged and leaves the views as they were.
     */
    private void bindKeys(Switche sw){
        if(null==sw){
            LogHelper.logInfo("switche","null");
            return;
        }

        Switche realSwitch = sw;
        List<SwitchKey> keys = realSwitch.getRealKeySet();
        String key0 = describeKey(keys.get(0));
        String key1 = describeKey(keys.get(1));
        String key2 = describeKey(keys.get(2));
        String key3 = describeKey(keys.get(3));
        // The second argument is the slot index 0 to 3; a null result is shown as an empty string
        // below.
        String text1 = TextFormatter.formatText(key0, 0);
        String text2 = TextFormatter.formatText(key1, 1);
        String text3 = TextFormatter.formatText(key2, 2);
        String text4 = TextFormatter.formatText(key3, 3);
        sceneText1.setText(null == text1 ? "" : text1);
        sceneText2.setText(null == text2 ? "" : text2);
        sceneText3.setText(null == text3 ? "" : text3);
        sceneText4.setText(null == text4 ? "" : text4);
        // All four labels get the same action name, whatever the key.
        upLabel.setText(actionName);
        downLabel.setText(actionName);
        onLabel.setText(actionName);
        offLabel.setText(actionName);
    }

    /**
     * Only the slot equal to selected turns white and the rest turn black; for selected 2,
     * sceneText3 is white and the other three are black. A value outside 0 to 3 leaves all four
     * black.
     */
    private void updateTextColors(int selected) {
        sceneText1.setTextColor(selected == 0 ? UiUtils.getAppColor(R.color.white) : UiUtils.getAppColor(R.color.black));
        sceneText2.setTextColor(selected == 1 ? UiUtils.getAppColor(R.color.white) : UiUtils.getAppColor(R.color.black));
        sceneText3.setTextColor(selected == 2 ? UiUtils.getAppColor(R.color.white) : UiUtils.getAppColor(R.color.black));
        sceneText4.setTextColor(selected == 3 ? UiUtils.getAppColor(R.color.white) : UiUtils.getAppColor(R.color.black));

    }

    /**
     * At most one layout ends selected; a value outside 0 to 3 clears all four.
     */
    private void updateSelection(int selected) {
        keyLayout1.setSelected(selected == 0);
        keyLayout2.setSelected(selected == 1);
        keyLayout3.setSelected(selected == 2);
        keyLayout4.setSelected(selected == 3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on the arguments put by newInstance; without them getArguments() returns null.
        int address = getArguments().getInt("switch_address");
        Switche sw = Switches.getByMeshAddress(address);
        actionName = getArguments().getString("actionName");
        bindKeys(sw);
        // Message what 0, delivered after 200 ms to the handler the base class supplies.
        getHandler().sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // Every layout routes to onClick below, which tells them apart by view id.
        keyLayout1.setOnClickListener(this);
        keyLayout2.setOnClickListener(this);
        keyLayout3.setOnClickListener(this);
        keyLayout4.setOnClickListener(this);
    }

    /**
     * Starts on slot 0, with its text color as a click gives, and reports it to the listener.
     */
    @Override
    public void onSceneReady() {
        updateSelection(0);
        updateTextColors(0);
        listener.onKeyNoChanged(0);
    }

    @Override
    public void initViews(View view) {
        keyLayout1 = view.findViewById(R.id.ll_eight_key1);
        keyLayout2 = view.findViewById(R.id.ll_eight_key2);
        keyLayout3 = view.findViewById(R.id.ll_eight_key3);
        keyLayout4 = view.findViewById(R.id.ll_eight_key4);
        sceneText1 = view.findViewById(R.id.eightSwitchScene1);
        sceneText2 = view.findViewById(R.id.eightSwitchScene2);
        sceneText3 = view.findViewById(R.id.eightSwitchScene3);
        sceneText4 = view.findViewById(R.id.eightSwitchScene4);
        upLabel = view.findViewById(R.id.eightSwitchUp);
        downLabel = view.findViewById(R.id.eightSwitchDown);
        onLabel = view.findViewById(R.id.tvSwitchOn);
        offLabel = view.findViewById(R.id.tvSwitchOff);
    }

    /**
     * Uses describeKey alone, without the TextFormatter.formatText step that bindKeys applies, and
     * ignores key numbers outside 0 to 3.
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
            case 3:
                sceneText4.setText(describeKey(key));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case runs the same three steps as onSceneReady for its slot: mark the layout,
        // recolor the texts, then notify the listener. Other ids do nothing.
        switch (v.getId()){
            case R.id.ll_eight_key1:
                updateSelection(0);
                updateTextColors(0);
                listener.onKeyNoChanged(0);
                break;
            case R.id.ll_eight_key2:
                updateSelection(1);
                updateTextColors(1);
                listener.onKeyNoChanged(1);
                break;
            case R.id.ll_eight_key3:
                updateSelection(2);
                updateTextColors(2);
                listener.onKeyNoChanged(2);
                break;
            case R.id.ll_eight_key4:
                updateSelection(3);
                updateTextColors(3);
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
        return R.layout.fragment_switch_edit_eight_keys;
    }
}
