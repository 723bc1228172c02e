/*
 * Shows the key assignments of a seven-key switch and lets the user pick one of its first four
 * keys to edit. loadArguments looks the switch up by mesh address, fills the four editable key
 * labels through the shared describeKey, and posts a delayed message whose handler calls
 * onSceneReady, which preselects key 0. Clicks and that initial selection highlight one key
 * layout, recolour its label and report the key index to the host activity captured in onAttach.
 * The host can push a new key assignment back through setSceneKeyText.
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

public class SevenKeySwitchEditFragment extends SwitchEditFragment {

	/**
	 * The mesh address is read back in loadArguments to find the switch. The action name is shown on
	 * the last three keys.
	 */
	public static SevenKeySwitchEditFragment newInstance(int switchAddress, String actionName) {
		SevenKeySwitchEditFragment fragment = new SevenKeySwitchEditFragment();
		Bundle args = new Bundle();
		args.putInt("switch_address", switchAddress);
		args.putString("actionName", actionName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Host activity, set in onAttach; every selection change is reported to it as a key index from
	 * 0 to 3.
	 */
	private SwitchSelectionListener host;

	private LinearLayout keyLayout1;
	private LinearLayout keyLayout2;
	private LinearLayout keyLayout3;
	private LinearLayout keyLayout4;

	private TextView sceneText1;
	private TextView sceneText2;
	private TextView sceneText3;
	private TextView sceneText4;
	private TextView sceneText5;
	private TextView sceneText6;
	private TextView sceneText7;
	/**
	 * Read from the arguments in loadArguments; keys five to seven never get a click listener,
	 * selection or colour change.
	 */
	private String actionName;

    @Override
    public void loadArguments() {
		super.loadArguments();
		// If the lookup returns null, bindSwitch only logs it, so the labels keep their layout
		// text, but the delayed selection below still runs.
		Switche switche = Switches.getByMeshAddress(getArguments().getInt("switch_address"));
		actionName = getArguments().getString("actionName");
		bindSwitch(switche);
		// About 200 ms later the handler calls onSceneReady, which selects key 0 and notifies the
		// host.
		getHandler().sendEmptyMessageDelayed(0, 200);
    }

	/**
	 * Assumes initViews has already found the label views and that the real key set holds at least
	 * four keys; fewer makes get(3) throw.
	 */
	private void bindSwitch(Switche switche) {

		if (switche == null) {
			LogHelper.logInfo("switche", "null");
			return;
		}

		String text1 = describeKey(switche.getRealKeySet().get(0));
		String text2 = describeKey(switche.getRealKeySet().get(1));
		String text3 = describeKey(switche.getRealKeySet().get(2));
		String text4 = describeKey(switche.getRealKeySet().get(3));

		// A null description is shown as empty text.
		sceneText1.setText(text1 == null ? "" : text1);
		sceneText2.setText(text2 == null ? "" : text2);
		sceneText3.setText(text3 == null ? "" : text3);
		sceneText4.setText(text4 == null ? "" : text4);
		// The remaining three keys all show the action name
		sceneText5.setText(actionName);
		sceneText6.setText(actionName);
		sceneText7.setText(actionName);
	}

	@Override
    public void bindListeners() {
        super.bindListeners();
		keyLayout1.setOnClickListener(this);
		keyLayout2.setOnClickListener(this);
		keyLayout3.setOnClickListener(this);
		keyLayout4.setOnClickListener(this);
    }

	/**
	 * Only indices 0 to 3 change a label; any other index is ignored, so the action-name labels
	 * cannot be changed here.
	 */
	public void setSceneKeyText(int keyIndex, SwitchKey sceneKey) {
		switch (keyIndex) {
			case 0:
				sceneText1.setText(describeKey(sceneKey));
				break;
			case 1:
				sceneText2.setText(describeKey(sceneKey));
				break;
			case 2:
				sceneText3.setText(describeKey(sceneKey));
				break;
			case 3:
				sceneText4.setText(describeKey(sceneKey));
				break;
		}
	}

	/**
	 * Colours only the first four labels: the selected one white, the rest black. For example,
	 * selectedIndex 2 makes sceneText3 white and the other three black, and an index outside 0 to
	 * 3 turns all four black.
	 */
	private void updateTextColors(int selectedIndex) {
		int selectedColor = UiUtils.getAppColor(R.color.white);
		int unselectedColor = UiUtils.getAppColor(R.color.black);

		sceneText1.setTextColor(selectedIndex == 0 ? selectedColor : unselectedColor);
		sceneText2.setTextColor(selectedIndex == 1 ? selectedColor : unselectedColor);
		sceneText3.setTextColor(selectedIndex == 2 ? selectedColor : unselectedColor);
		sceneText4.setTextColor(selectedIndex == 3 ? selectedColor : unselectedColor);
	}

	/**
	 * Exactly one layout is selected for an index from 0 to 3; any other index clears all four.
	 */
	private void updateSelection(int selectedIndex) {
		keyLayout1.setSelected(selectedIndex == 0);
		keyLayout2.setSelected(selectedIndex == 1);
		keyLayout3.setSelected(selectedIndex == 2);
		keyLayout4.setSelected(selectedIndex == 3);
	}

    @Override
    public int getLayoutId() {
        return R.layout.fragment_switch_edit_seven_keys;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement SwitchSelectionListener.
		host = (SwitchSelectionListener) activity;
	}

    @Override
    public void initViews(View view) {
		keyLayout1 = (LinearLayout) view.findViewById(R.id.ll_scene_key1);
		keyLayout2 = (LinearLayout) view.findViewById(R.id.ll_scene_key2);
		keyLayout3 = (LinearLayout) view.findViewById(R.id.ll_scene_key3);
		keyLayout4 = (LinearLayout) view.findViewById(R.id.ll_scene_key4);
		sceneText1 = (TextView) view.findViewById(R.id.sevenSwitchScene1);
		sceneText2 = (TextView) view.findViewById(R.id.sevenSwitchScene2);
		sceneText3 = (TextView) view.findViewById(R.id.sevenSwitchScene3);
		sceneText4 = (TextView) view.findViewById(R.id.sevenSwitchScene4);
		sceneText5 = (TextView) view.findViewById(R.id.sevenSwitchScene5);
		sceneText6 = (TextView) view.findViewById(R.id.sevenSwitchScene6);
		sceneText7 = (TextView) view.findViewById(R.id.sevenSwitchScene7);
    }

	@Override
	public void onSceneReady() {
		// Initial state once the scene is ready: key 0 selected, its label recoloured and the host
		// told, the same as tapping the first key.
		updateSelection(0);
		updateTextColors(0);
		host.onKeyNoChanged(0);
	}

	@Override
	public void onClick(View view) {
		// Each key layout maps to its zero-based index, and selection, colour and host
		// notification are applied in that order; other view ids do nothing.
		switch (view.getId()) {
			case R.id.ll_scene_key1:
				updateSelection(0);
				updateTextColors(0);
				host.onKeyNoChanged(0);
				break;
			case R.id.ll_scene_key2:
				updateSelection(1);
				updateTextColors(1);
				host.onKeyNoChanged(1);
				break;
			case R.id.ll_scene_key3:
				updateSelection(2);
				updateTextColors(2);
				host.onKeyNoChanged(2);
				break;
			case R.id.ll_scene_key4:
				updateSelection(3);
				updateTextColors(3);
				host.onKeyNoChanged(3);
				break;
			default:
				break;
		}
	}
}
