/*
 * Edits a five-key switch on which only keys 2 and 3 can be picked; the other scene texts are for
 * display only. onResume looks the switch up by mesh address, puts a type-dependent icon on
 * sceneText5, fills the five texts and posts a delayed message to the base class handler. Clicks
 * and onSceneReady mark one of the two layouts and report its key number to the host activity set
 * in onAttach.
 */
package app.scene;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

public class FiveKeyT24Fragment extends SwitchEditFragment {
    private TextView sceneText1, sceneText2, sceneText3, sceneText4, sceneText5;
    private LinearLayout keyLayout3, keyLayout4;
    private SwitchSelectionListener listener;

    public static FiveKeyT24Fragment newInstance(int address){
        FiveKeyT24Fragment f = new FiveKeyT24Fragment();
        Bundle args = new Bundle();
        args.putInt("switch_address", address);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads real key set indexes 4, 4, 2, 3, 4 for texts one to five, so the list needs at least
     * five entries; texts one, two and five all show key 4. A null switch is only logged.
     */
    private void bindKeys(Switche sw){
        if(null==sw){
            LogHelper.logInfo("switche","null");
            return;
        }
        sceneText1.setText(describeKey(sw.getRealKeySet().get(4)));
        sceneText2.setText(describeKey(sw.getRealKeySet().get(4)));
        sceneText3.setText(describeKey(sw.getRealKeySet().get(2)));
        sceneText4.setText(describeKey(sw.getRealKeySet().get(3)));
        sceneText5.setText(describeKey(sw.getRealKeySet().get(4)));
    }



    /**
     * Only keys 2 and 3 have a layout here; any other value clears both.
     */
    private void updateSelection(int selected) {
        keyLayout3.setSelected(selected == 2);
        keyLayout4.setSelected(selected == 3);
    }

    @Override
    public void onResume() {
        super.onResume();

        int address = getArguments().getInt("switch_address");
        Switche sw = Switches.getByMeshAddress(address);
        if (sw != null) {
            Drawable topDrawable;
            // Type "24" gets the auto icon and every other type gets the five-on icon.
            if (sw.getType().equals("24"))
                topDrawable = UiUtils.getDrawable(getContext(), R.drawable.selector_ic_switch_auto);
            else
                topDrawable = UiUtils.getDrawable(getContext(), R.drawable.selector_ic_switch_5_on);
            // setCompoundDrawables draws with the bounds already set on the drawable, so they are
            // set to its minimum size first; the drawable goes in the bottom position.
            topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
            sceneText5.setCompoundDrawables(null, null, null, topDrawable);
        }
        // Called even when sw is null, which bindKeys handles by logging.
        bindKeys(sw);
        getHandler().sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        keyLayout3.setOnClickListener(this);
        keyLayout4.setOnClickListener(this);
    }

    @Override
    public void onSceneReady() {
        // Starts on key 2, the first of the two selectable keys.
        updateSelection(2);
        listener.onKeyNoChanged(2);
    }

    @Override
    public void initViews(View view) {
        keyLayout3 = view.findViewById(R.id.line_five_key_3);
        keyLayout4 = view.findViewById(R.id.line_five_key_4);
        sceneText1 = view.findViewById(R.id.btnSwitchScene1);
        sceneText2 = view.findViewById(R.id.btnSwitchScene2);
        sceneText3 = view.findViewById(R.id.btnSwitchScene3);
        sceneText4 = view.findViewById(R.id.btnSwitchScene4);
        sceneText5 = view.findViewById(R.id.btnSwitchScene5);
    }

    /**
     * Only keys 2 and 3 have editable text here; other numbers are ignored.
     */
    public void updateKeyText(int keyNo, SwitchKey key) {
        switch (keyNo) {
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
        // Maps layout 3 to key number 2 and layout 4 to key number 3; the listener is told after
        // the selection flags change.
        switch (v.getId()){
            case R.id.line_five_key_3:
                updateSelection(2);
                listener.onKeyNoChanged(2);
                break;
            case R.id.line_five_key_4:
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
        return R.layout.fragment_switch_edit_five_t24;
    }
}
