/*
 * Edits a touch switch whose first two keys are shown but only the third and fourth can be
 * selected. loadArguments keeps the looked-up switch in a field, fills all four labels with
 * describeKey and posts a delayed message. The handler then calls onSceneReady, which picks a
 * starting key from the switch type and reports it to the host activity saved in onAttach. Later
 * taps on the two active layouts move the selection between indices 2 and 3.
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

public class TouchT23SwitchEditFragment extends SwitchEditFragment {

	/**
	 * Stores only the mesh address, which loadArguments reads back to find the switch.
	 */
	public static TouchT23SwitchEditFragment newInstance(int switchAddress) {
		TouchT23SwitchEditFragment fragment = new TouchT23SwitchEditFragment();
		Bundle args = new Bundle();
		args.putInt("switch_address", switchAddress);
		fragment.setArguments(args);
		return fragment;
	}

	private SwitchSelectionListener host;

	private TextView touchText1;
	private TextView touchText2;
	private TextView touchText3;
	private TextView touchText4;

	private LinearLayout touchLayout1;
	private LinearLayout touchLayout2;
	private LinearLayout touchLayout3;
	private LinearLayout touchLayout4;

	/**
	 * Kept after loadArguments so onSceneReady can read the switch type; stays null when the
	 * lookup fails.
	 */
	private Switche switche;

	@Override
	public void loadArguments() {
		super.loadArguments();
		switche = Switches.getByMeshAddress(getArguments().getInt("switch_address"));
		bindSwitch(switche);
		// onSceneReady runs about 200 ms later, after switche has been assigned.
		getHandler().sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * Needs the label views and at least four real keys; labels 1 and 2 are filled even though
	 * those keys cannot be selected.
	 */
	private void bindSwitch(Switche switche) {

		if (switche == null) {
			LogHelper.logInfo("switche", "null");
			return;
		}
		touchText1.setText(describeKey(switche.getRealKeySet().get(0)));
		touchText2.setText(describeKey(switche.getRealKeySet().get(1)));
		touchText3.setText(describeKey(switche.getRealKeySet().get(2)));
		touchText4.setText(describeKey(switche.getRealKeySet().get(3)));
	}

	@Override
	public void bindListeners() {
		super.bindListeners();
		// Only the third and fourth keys are selectable
		touchLayout3.setOnClickListener(this);
		touchLayout4.setOnClickListener(this);
	}

	/**
	 * Can update any of the four labels, including the two whose keys cannot be selected.
	 */
	public void setSceneKeyText(int keyIndex, SwitchKey sceneKey) {
		switch (keyIndex) {
			case 0:
				touchText1.setText(describeKey(sceneKey));
				break;
			case 1:
				touchText2.setText(describeKey(sceneKey));
				break;
			case 2:
				touchText3.setText(describeKey(sceneKey));
				break;
			case 3:
				touchText4.setText(describeKey(sceneKey));
				break;
		}
	}

	/**
	 * This class only passes 2 or 3, so the first two layouts are only ever cleared.
	 */
	private void updateSelection(int selectedIndex) {
		touchLayout1.setSelected(selectedIndex == 0);
		touchLayout2.setSelected(selectedIndex == 1);
		touchLayout3.setSelected(selectedIndex == 2);
		touchLayout4.setSelected(selectedIndex == 3);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_switch_edit_touch_t23_t26;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement SwitchSelectionListener.
		host = (SwitchSelectionListener) activity;
	}

	@Override
	public void initViews(View view) {
		touchText1 = (TextView) view.findViewById(R.id.touch_1);
		touchText2 = (TextView) view.findViewById(R.id.touch_2);
		touchText3 = (TextView) view.findViewById(R.id.touch_3);
		touchText4 = (TextView) view.findViewById(R.id.touch_4);

		touchLayout1 = (LinearLayout) view.findViewById(R.id.line_touch_1);
		touchLayout2 = (LinearLayout) view.findViewById(R.id.line_touch_2);
		touchLayout3 = (LinearLayout) view.findViewById(R.id.line_touch_3);
		touchLayout4 = (LinearLayout) view.findViewById(R.id.line_touch_4);

	}

	@Override
	public void onSceneReady() {
		// Type "26" starts on the fourth key, others on the third
		if (switche != null && switche.getType().equals("26")) {
			updateSelection(3);
			host.onKeyNoChanged(3);
		} else {
			// A null switch also lands here, so a failed lookup starts on index 2.
			updateSelection(2);
			host.onKeyNoChanged(2);
		}
	}


	@Override
	public void onClick(View view) {
		// Only the two active layouts are handled, mapping to indices 2 and 3; other ids do
		// nothing.
		switch (view.getId()) {
			case R.id.line_touch_3:
				updateSelection(2);
				host.onKeyNoChanged(2);
				break;
			case R.id.line_touch_4:
				updateSelection(3);
				host.onKeyNoChanged(3);
				break;
			default:
				break;
		}
	}
}
