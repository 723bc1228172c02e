/*
 * Lets the user pick one light, group or scene and returns its id and name to the caller.
 * initViews reads the request from the intent and adds the list fragment matching the type extra.
 * initListeners hides and reshows that fragment with the incoming actionId marked as selected. The
 * fragment reports picks through onIdSelected, which looks up the name in Lights, Groups or
 * Scenes. The OK button sends tag, name and id back under the caller's result code.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import app.scene.EditSwitchScenesFragment;
import app.scene.GroupSwitchFragment;
import app.scene.LampSwitchFragment;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;

import app.util.UiUtils;

import app.base.IdSelectListener;

public class OperationChooseActivity extends BaseActivity implements IdSelectListener {

    /**
     * Result code to answer with, chosen by the caller through the resultCode extra; it defaults
     * to 0.
     */
    private int resultCode;
    /**
     * Value passed in through the tag extra and echoed back unchanged in the result.
     */
    private int tag = 0;
    /**
     * Selected item id, seeded from the actionId extra; 0 means nothing is selected, and the OK
     * button then refuses to return.
     */
    private int id;
    private String selectedName;
    /**
     * Expected to be "light", "group" or "scene"; initViews overwrites this default with the type
     * extra, and every switch on it ignores any other value.
     */
    private String type = "light";
    private Button okButton;
    private LampSwitchFragment lightFragment;
    private EditSwitchScenesFragment sceneFragment;
    private GroupSwitchFragment groupFragment;

    @Override
    public void initListeners() {
        super.initListeners();
        this.okButton.setOnClickListener(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // initViews creates only the fragment matching type, so each branch touches just its own
        // fragment and presets it with the id from actionId.
        switch (type) {
            case "light":
                if (lightFragment.isAdded()) {
                    fragmentTransaction.hide(lightFragment);
                    lightFragment.setSelectedLight(String.valueOf(id));
                    fragmentTransaction.show(lightFragment);
                }
                break;
            case "group":
                if (groupFragment.isAdded()) {
                    fragmentTransaction.hide(groupFragment);
                    groupFragment.setSelectedGroup(String.valueOf(id));
                    fragmentTransaction.show(groupFragment);
                }
                break;
            case "scene":
                if (sceneFragment.isAdded()) {
                    fragmentTransaction.hide(sceneFragment);
                    sceneFragment.setSelectedPresetId(String.valueOf(id));
                    fragmentTransaction.show(sceneFragment);
                }
                break;
        }
        fragmentTransaction.commit();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ul_operation;
    }

    @Override
    public void initViews() {
        this.addButton.setVisibility(View.GONE);
        this.confirmTextView.setVisibility(View.GONE);
        this.okButton = findViewById(R.id.btn_ok);
        Intent intent = getIntent();
        this.resultCode = intent.getIntExtra("resultCode", 0);
        this.tag = intent.getIntExtra("tag", 0);
        this.id = intent.getIntExtra("actionId", 0);
        boolean showEmergencyLight = intent.getBooleanExtra("showEmergencyLight", true);
        // The caller must pass type, because a switch on a null String throws a
        // NullPointerException.
        this.type = intent.getStringExtra("type");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (type) {
            case "light":
                // Each branch adds its fragment only once, into fl_operation, under its own tag:
                // "1", "2" or "3".
                if (this.lightFragment == null) {
                    this.lightFragment = new LampSwitchFragment(showEmergencyLight);
                    fragmentTransaction.add(R.id.fl_operation, this.lightFragment, "1");
                    if (this.lightFragment != null && lightFragment.isAdded()) {
                        fragmentTransaction.hide(lightFragment);
                    }
                    fragmentTransaction.show(lightFragment);
                }
                break;
            case "group":
                if (this.groupFragment == null) {
                    this.groupFragment = new GroupSwitchFragment();
                    fragmentTransaction.add(R.id.fl_operation, this.groupFragment, "2");
                    if (this.sceneFragment != null && sceneFragment.isAdded()) {
                        fragmentTransaction.hide(this.sceneFragment);
                    }
                    fragmentTransaction.show(groupFragment);
                }
                break;
            case "scene":
                if (this.sceneFragment == null) {
                    // One specific application package passes 3 as the scene fragment's second
                    // argument; all others pass 5.
                    if (getApplicationInfo().packageName.equals("com.keystone.smartloop.light3"))
                        this.sceneFragment = EditSwitchScenesFragment.newInstance(1, 3);
                    else
                        this.sceneFragment = EditSwitchScenesFragment.newInstance(1, 5);
                    fragmentTransaction.add(R.id.fl_operation, this.sceneFragment, "3");
                    if (this.groupFragment != null && groupFragment.isAdded()) {
                        fragmentTransaction.hide(this.groupFragment);
                    }
                    fragmentTransaction.show(sceneFragment);
                }
                break;
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onIdSelected(String id) {
        // Empty or null picks are ignored and leave the previous selection in place.
        if (id == null || id.equals("")) {
            return;
        }
        switch (type) {
            case "scene":
                // If the id resolves, its name is kept and the id is parsed as an int, so ids must
                // be numeric. If it does not resolve, the name is cleared but id keeps its earlier
                // value.
                Scene scene = Scenes.findSceneById(id);
                if (scene != null) {
                    this.selectedName = scene.getScnName();
                    this.id = Integer.parseInt(id);
                } else {
                    this.selectedName = "";
                }
                break;
            case "light":
                Light light = Lights.getByLgtId(id);
                if (light == null) {
                    this.selectedName = "";
                } else {
                    this.selectedName = light.getLgtName();
                    this.id = Integer.parseInt(id);
                }
                break;
            case "group":
                Group group = Groups.getGroupById(id);
                if (group != null) {
                    this.selectedName = group.getGrpName();
                    this.id = Integer.parseInt(id);
                } else {
                    this.selectedName = "";
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // With no actionId extra and no pick, id is still 0, so a prompt is shown instead of a
            // result.
            if (this.id == 0) {
                showInfoDialog(UiUtils.getString2(OperationChooseActivity.this, R.string.prompt), UiUtils.getString2(OperationChooseActivity.this, R.string.no_scene),
                        UiUtils.getString2(OperationChooseActivity.this, R.string.I_know));
                return;
            }
            // Looked up from the current id if no found item was ever selected, for example when
            // confirming the preset actionId straight away.
            if (selectedName == null) {
                onIdSelected(String.valueOf(this.id));
            }
            // Example: type "group" and actionId 7, confirmed without a pick. The lookup above
            // fills in group 7's name, and the caller gets id 7 and that name under its own result
            // code.
            Intent data = new Intent();
            data.putExtra("tag", tag);
            data.putExtra("name", selectedName);
            data.putExtra("id", this.id);
            setResult(this.resultCode, data);
            finish();
        }
    }
}
