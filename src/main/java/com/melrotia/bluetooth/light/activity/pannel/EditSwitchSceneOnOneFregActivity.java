/*
 * Edits which scenes, or which single sequence, the keys of one switch trigger, then sends the new
 * key layout to that switch. loadData finds the switch by its mesh address and sets up the pager,
 * with the scene page and, in one package, a sequence page. It fills the radio-button labels from
 * the switch's key values through getKeyLabels, and a 200 ms handler message then reads the same
 * slots back into button tags, the checked button and the fragments' selections. Each scene tap
 * reaches onSceneToggled, which writes or clears an id in the key slot that the switch type and
 * selectedIndex pick. Saving runs LampDataSync, reshapes the keys in saveSwitchKeys and sends
 * three packets from sendKeySetCommands before returning to MainActivity. isSequenceMode,
 * selectedButton and selectedIndex are shared by all these paths and decide which slot each read
 * or write touches.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.settings.EditSceneMsgActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.adapter.TabPagerAdapter;
import app.callback.ResultCallback;
import app.scene.EditSwitchSceneListFragment;
import app.scene.EditSwitchScenesFragment;
import app.util.ActivityStack;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.RxTimers;
import app.util.UiUtils;
import app.util2.StringBytesUtils;

import io.reactivex.disposables.Disposable;

import app.base.PresetActionListener;

import rx.SimpleObserver;

/**
 * Implements PresetActionListener so the scene fragments report taps through onSceneToggled;
 * onSceneIdsSelected and onTargetSelected have empty bodies, so those events change nothing here.
 */
public class EditSwitchSceneOnOneFregActivity extends BaseActivity implements PresetActionListener {

    private RelativeLayout topEditLayout;
    private RelativeLayout titleLayout;
    private ImageButton backButton2;

    private RadioGroup selectModeGroup;
    private RadioGroup sceneActionGroup;
    private RadioButton editScenesButton;
    private RadioButton editSequencesButton;
    private RadioButton sequenceActionButton;
    private RadioButton scene1Button;
    private RadioButton scene2Button;
    private RadioButton scene3Button;
    private RadioButton scene4Button;

    private ViewPager keyScenePager;

    private Button saveButton;

    private TextView tipText;

    private EditSwitchScenesFragment sceneFragment;
    private EditSwitchSceneListFragment sequenceFragment;

    /**
     * Resolved once in loadData and edited in place. Almost every method dereferences it and its
     * type string without a null check, so the mesh address must resolve to a known switch.
     */
    private Switche switchItem;
    /**
     * Comes from the launch extra and is the address carried in every packet built by
     * sendKeySetCommands.
     */
    private int switchAddress = 0;

    /**
     * selectedButton is null until some action button has been checked. selectedIndex 0..3 names a
     * scene button and 4 the sequence button; depending on the switch type it is used as a key
     * index or as a value index.
     */
    private RadioButton selectedButton;
    private int selectedIndex = 0;
    /**
     * Cached labels for the scene buttons and the sequence button, used by the mode listeners to
     * put the text back when the user changes tabs; saveSwitchKeys empties the list of the mode
     * that is not being saved.
     */
    private List<String> sceneNames;
    private List<String> sequenceNames;

    /**
     * Every message posted here, including the empty delayed ones, ends in a refresh of the
     * buttons for the current mode.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * Holds the activity only weakly, so a pending delayed message does not keep a finished
     * activity reachable.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<EditSwitchSceneOnOneFregActivity> activityRef;

        ActivityHandler(EditSwitchSceneOnOneFregActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // dispatchMessage is overridden instead of handleMessage, so the refresh runs after
            // normal dispatch for every message. msg.obj is null for the empty messages sent in
            // this class, and neither update method reads its argument.
            super.dispatchMessage(msg);
            EditSwitchSceneOnOneFregActivity thisActivity = activityRef.get();
            if (thisActivity == null) {
                return;
            }

            // The mode is read when the message runs, not when it was sent, so a mode change
            // inside the 200 ms delay refreshes the newer mode.
            if (thisActivity.isSequenceMode) {
                thisActivity.updateSequenceView((String) msg.obj);
            } else {
                thisActivity.updateSceneViews((String) msg.obj);
            }
        }
    }

    /**
     * isSmartLoopBuild is set in initViews from the package name. isSequenceMode starts from the
     * launch extra and afterwards follows the mode radio group and the pager page.
     */
    private boolean isSmartLoopBuild = false;
    private boolean isSequenceMode = false;

    /**
     * The intent is first made for EditSceneMsgActivity, but setClass replaces its target, so this
     * activity is the one started. The two extras are the ones loadData reads back.
     */
    public static void launch(BaseActivity context, int switchAddressInt, boolean isSquenceEdit) {
        Intent intent = new Intent(context, EditSceneMsgActivity.class);

        intent.putExtra("switch_address", switchAddressInt);
        intent.putExtra("edit_is_seq", isSquenceEdit);
        intent.setClass(context, EditSwitchSceneOnOneFregActivity.class);

        context.startActivity(intent);
    }

    /**
     * lastSceneId remembers the last first-slot scene id of 70 or less and takes the place of a
     * larger one. lastSequenceId remembers the last sequence id shown and takes the place of one
     * of 70 or less. Both start as null.
     */
    private String lastSceneId;
    private String lastSequenceId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_switch_scene;
    }

    /**
     * Reads isSmartLoopBuild and the radio buttons, which initViews sets, so it has to run after
     * initViews. Only the smart-loop build gets the sequence page; otherwise the pager holds the
     * scene page alone.
     */
    @Override
    public void loadData() {
        super.loadData();

        // getExtras() is used without a null check, so the activity must be started with extras,
        // as launch does; a missing key reads as false or 0.
        isSequenceMode = getIntent().getExtras().getBoolean("edit_is_seq");

        switchAddress = getIntent().getExtras().getInt("switch_address");
        switchItem = Switches.getByMeshAddress(switchAddress);

        sceneNames = new ArrayList<>();
        sequenceNames = new ArrayList<>();

        List<Fragment> fragments = new ArrayList<>();

        sceneFragment = EditSwitchScenesFragment.newInstance(3, 1);

        // Page indices follow the order in which fragments are added: 0 is the scene page and 1
        // the sequence page.
        int selectedPageIndex = 0;
        if (isSmartLoopBuild) {
            sequenceFragment = EditSwitchSceneListFragment.newInstance(1, 2);

            fragments.add(sceneFragment);
            fragments.add(sequenceFragment);

            if (isSequenceMode) {
                selectedPageIndex = 1;
                // The scene labels are loaded too, so the scenes tab shows the scenes the other
                // slots hold. The sequence tip, set last, stays.
                initKeyLabels();
                editSequencesButton.setChecked(true);
                editScenesButton.setChecked(false);

                initSequenceMode();
            } else {
                editSequencesButton.setChecked(false);
                editScenesButton.setChecked(true);
                initKeyLabels();
            }
        } else {
            fragments.add(sceneFragment);
            initKeyLabels();
        }

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        // Setting the limit to the page count keeps every page alive while another one is shown,
        // so both fragments still hold their state when a refresh updates them.
        keyScenePager.setOffscreenPageLimit(fragments.size());
        keyScenePager.setAdapter(tabPagerAdapter);
        keyScenePager.setCurrentItem(selectedPageIndex);

        // The deferred refresh checks a button, which gives onSceneToggled a selectedButton to
        // work with.
        handler.sendEmptyMessageDelayed(0, 200);// delay to refresh
    }


    @Override
    public void initListeners() {
        super.initListeners();
        selectModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing mode swaps which action buttons are visible, turns the pager to the
                // matching page, puts the cached labels back and schedules the same 200 ms refresh
                // that loadData uses.
                switch (checkedId) {
                    case R.id.rb_editScenes:
                        isSequenceMode = false;
                        scene1Button.setVisibility(View.VISIBLE);
                        scene2Button.setVisibility(View.VISIBLE);
                        scene3Button.setVisibility(View.VISIBLE);
                        // Only switch types "12" and "16" use a fourth scene button; for every
                        // other type it stays hidden.
                        if (switchItem.getType().equals("12") || switchItem.getType().equals("16")) {
                            scene4Button.setVisibility(View.VISIBLE);
                        }
                        sequenceActionButton.setVisibility(View.GONE);
                        keyScenePager.setCurrentItem(0);

                        // The reads of indices 1 and 2 rely on the list holding at least three
                        // labels once it is non-empty, which initKeyLabels gives for each type it
                        // handles.
                        if (sceneNames != null && sceneNames.size() > 0) {

                            scene1Button.setText(sceneNames.get(0));
                            scene2Button.setText(sceneNames.get(1));
                            scene3Button.setText(sceneNames.get(2));
                            if (sceneNames.size() > 3) {
                                scene4Button.setText(sceneNames.get(3));
                            }

                        } else {
                            scene1Button.setText("");
                            scene2Button.setText("");
                            scene3Button.setText("");
                            scene4Button.setText("");
                        }

                        handler.sendEmptyMessageDelayed(0, 200);// delay to refresh
                        break;

                    case R.id.rb_editSequences:
                        isSequenceMode = true;
                        scene1Button.setVisibility(View.GONE);
                        scene2Button.setVisibility(View.GONE);
                        scene3Button.setVisibility(View.GONE);
                        scene4Button.setVisibility(View.GONE);
                        sequenceActionButton.setVisibility(View.VISIBLE);
                        // ViewPager clamps this index to the adapter's range, so when the pager
                        // holds only the scene page it stays on page 0.
                        keyScenePager.setCurrentItem(1);

                        if (sequenceNames != null && sequenceNames.size() > 0) {
                            sequenceActionButton.setText(sequenceNames.get(0));

                        } else {
                            sequenceActionButton.setText("");
                        }

                        handler.sendEmptyMessageDelayed(0, 200);// delay to refresh

                        break;
                }
            }
        });

        // Indices 0..3 are the scene buttons and 4 is the sequence button. onSceneToggled and
        // restoreSelection read children by these indices, so the child order in rg_actionScene
        // must stay the same.
        sceneActionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Programmatic setChecked calls in updateSceneViews and updateSequenceView depend
                // on this listener to move selectedButton and selectedIndex to the checked button.
                switch (checkedId) {
                    case R.id.rb_scene1:
                        selectedButton = scene1Button;
                        selectedIndex = 0;
                        break;

                    case R.id.rb_scene2:
                        selectedButton = scene2Button;
                        selectedIndex = 1;
                        break;

                    case R.id.rb_scene3:
                        selectedButton = scene3Button;
                        selectedIndex = 2;
                        break;

                    case R.id.rb_scene4:
                        selectedButton = scene4Button;
                        selectedIndex = 3;
                        break;

                    case R.id.rb_seqAction:
                        selectedButton = sequenceActionButton;
                        selectedIndex = 4;
                        break;

                }
            }
        });

        keyScenePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                ((RadioButton) selectModeGroup.getChildAt(position)).setChecked(true);

                if (position == 0) {
                    isSequenceMode = false;

                    scene1Button.setVisibility(View.VISIBLE);
                    scene2Button.setVisibility(View.VISIBLE);
                    scene3Button.setVisibility(View.VISIBLE);
                    sequenceActionButton.setVisibility(View.GONE);

                    if (sceneNames != null && sceneNames.size() > 0) {

                        scene1Button.setText(sceneNames.get(0));
                        scene2Button.setText(sceneNames.get(1));
                        scene3Button.setText(sceneNames.get(2));
                        if (sceneNames.size() > 3) {
                            scene4Button.setText(sceneNames.get(3));
                        }

                    } else {
                        scene1Button.setText("");
                        scene2Button.setText("");
                        scene3Button.setText("");
                        scene4Button.setText("");
                    }

                    handler.sendEmptyMessageDelayed(0, 200);// delay to refresh

                } else if (position == 1) {
                    isSequenceMode = true;

                    scene1Button.setVisibility(View.GONE);
                    scene2Button.setVisibility(View.GONE);
                    scene3Button.setVisibility(View.GONE);
                    scene4Button.setVisibility(View.GONE);
                    sequenceActionButton.setVisibility(View.VISIBLE);

                    if (sequenceNames != null && sequenceNames.size() > 0) {
                        sequenceActionButton.setText(sequenceNames.get(0));

                    } else {
                        sequenceActionButton.setText("");
                    }

                    handler.sendEmptyMessageDelayed(0, 200);// delay to refresh
                }
                keyScenePager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The back button is wired in initViews only for the smart-loop package, while onClick
        // handles both ids.
        saveButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        topEditLayout = findViewById(R.id.in_top_edit);
        titleLayout = findViewById(R.id.rl_top_edit_title);
        // addButton, titleTextView and simpleName are not declared in this class; they are
        // inherited from BaseActivity.
        addButton.setVisibility(View.GONE);

        backButton2 = findViewById(R.id.ib_back);


        selectModeGroup = findViewById(R.id.rg_editSelect);
        sceneActionGroup = findViewById(R.id.rg_actionScene);

        editScenesButton = findViewById(R.id.rb_editScenes);
        editSequencesButton = findViewById(R.id.rb_editSequences);
        sequenceActionButton = findViewById(R.id.rb_seqAction);

        scene1Button = findViewById(R.id.rb_scene1);
        scene2Button = findViewById(R.id.rb_scene2);
        scene3Button = findViewById(R.id.rb_scene3);
        scene4Button = findViewById(R.id.rb_scene4);

        keyScenePager = findViewById(R.id.vp_keyScene);

        saveButton = findViewById(R.id.btn_save);

        tipText = findViewById(R.id.tv_switch_tip);

        // The package name decides the build. Only this package gets the title bar with its own
        // back button and, in loadData, the sequence page; any other package shows the edit top
        // bar with the edit title.
        if (getApplicationInfo().packageName.equals(
                "com.keystone.smartloop.light3"
        )) {
            isSmartLoopBuild = true;
            topEditLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            backButton2.setOnClickListener(this);
        } else {
            isSmartLoopBuild = false;
            // loadData runs after this and sets isSequenceMode again from the launch extra.
            isSequenceMode = false;
            topEditLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            titleTextView.setText(UiUtils.getString2(this, R.string.edit));
        }
    }

    /**
     * Called by a scene fragment for each tapped scene. It first looks for an action button whose
     * tag already holds sceneId, then for a checked button with no label; either match sets
     * sceneButtonHasSelected. Example: in scene mode with button 2 tagged "5", a tap on scene 5
     * without the flag selects button 2 and then empties it.
     */
    @Override
    public void onSceneToggled(String sceneName, String sceneId, boolean isUnbindSwitch) {
        Log.i(simpleName, "onSceneToggled: " + sceneName + isUnbindSwitch);
        boolean sceneButtonHasSelected = false;
        if (!isSequenceMode) {
            // The loop covers every child, including the sequence button at index 4, so an id held
            // in that button's tag also counts as a match in scene mode.
            for (int i = 0; i < sceneActionGroup.getChildCount(); i++) {
                RadioButton radioButton = ((RadioButton) sceneActionGroup.getChildAt(i));
                String sceneIdTag = (String) radioButton.getTag(R.id.sceceIdTagKey);
                if (sceneIdTag != null && !sceneIdTag.equals("") && sceneIdTag.equalsIgnoreCase(sceneId)) {

                    // change scene by sceneId
                    selectedButton.setChecked(false);
                    selectedButton = radioButton;
                    selectedButton.setChecked(true);
                    selectedIndex = i;
                    sceneButtonHasSelected = true;
                    break;
                }
            }
        } else {
            String sceneIdTag = (String) sequenceActionButton.getTag(R.id.sceceIdTagKey);
            if (sceneIdTag != null && !sceneIdTag.equals("") && sceneIdTag.equalsIgnoreCase(sceneId)) {
                selectedButton.setChecked(false);
                selectedButton = sequenceActionButton;
                selectedButton.setChecked(true);
                selectedIndex = 4;
                sceneButtonHasSelected = true;
            }
        }

        // Fallback: a checked button with an empty label becomes the target. When it is already
        // selectedButton, it is unchecked and checked again with the same index.
        if (!sceneButtonHasSelected) {
            if (!isSequenceMode) {
                for (int i = 0; i < sceneActionGroup.getChildCount(); i++) {
                    RadioButton radioButton = ((RadioButton) sceneActionGroup.getChildAt(i));
                    if (radioButton.isChecked() && radioButton.getText().equals("")) {

                        selectedButton.setChecked(false);
                        selectedButton = radioButton;
                        selectedButton.setChecked(true);
                        selectedIndex = i;
                        sceneButtonHasSelected = true;
                        break;
                    }
                }
            } else {
                if (sequenceActionButton.isChecked() && sequenceActionButton.getText().equals("")) {
                    selectedButton.setChecked(false);
                    selectedButton = sequenceActionButton;
                    selectedButton.setChecked(true);
                    selectedIndex = 4;
                    sceneButtonHasSelected = true;
                }
            }
        }

        // an already selected button is cleared unless the flag is set
        if (!sceneButtonHasSelected || isUnbindSwitch) {
            // Slot map by switch type. "11" keeps its scenes in the values of key 0, "12"/"16" use
            // one key per scene with value 0, "13"/"22"/"21" use the values of key 2, and
            // "18"/"30"/"20"/"28" the values of key 3. Sequence mode always writes value 0 of the
            // first key in that map. Each write also sets the key type to "3", and any other
            // switch type writes nothing.
            if (isSequenceMode) {
                if (switchItem.getType().equals("11")) {
                    switchItem.getRealKeySet().get(0).setType("3");
                    switchItem.getRealKeySet().get(0).getValues().get(0).setValue(sceneId);
                } else if (switchItem.getType().equals("12") ||
                        switchItem.getType().equals("16")) {
                    switchItem.getRealKeySet().get(0).setType("3");
                    switchItem.getRealKeySet().get(0).getValues().get(0).setValue(sceneId);
                } else if (switchItem.getType().equals("13") ||
                        switchItem.getType().equals("22") ||
                        switchItem.getType().equals("21")) {
                    switchItem.getRealKeySet().get(2).setType("3");
                    switchItem.getRealKeySet().get(2).getValues().get(0).setValue(sceneId);
                } else if (switchItem.getType().equals("18") ||
                        switchItem.getType().equals("30") ||
                        switchItem.getType().equals("20") ||
                        switchItem.getType().equals("28")
                ) {
                    switchItem.getRealKeySet().get(3).setType("3");
                    switchItem.getRealKeySet().get(3).getValues().get(0).setValue(sceneId);
                }
            } else {
                if (switchItem.getType().equals("11")) {
                    switchItem.getRealKeySet().get(0).setType("3");
                    switchItem.getRealKeySet().get(0).getValues().get(selectedIndex).setValue(sceneId);
                } else if (switchItem.getType().equals("12") ||
                        switchItem.getType().equals("16")) {
                    // For these types selectedIndex picks the key, not the value. Example: a "16"
                    // switch with the third button selected writes value 0 of key 2.
                    switchItem.getRealKeySet().get(selectedIndex).setType("3");
                    switchItem.getRealKeySet().get(selectedIndex).getValues().get(0).setValue(sceneId);
                } else if (switchItem.getType().equals("13") ||
                        switchItem.getType().equals("22") ||
                        switchItem.getType().equals("21")) {
                    switchItem.getRealKeySet().get(2).setType("3");
                    switchItem.getRealKeySet().get(2).getValues().get(selectedIndex).setValue(sceneId);
                } else if (switchItem.getType().equals("18") ||
                        switchItem.getType().equals("30") ||
                        switchItem.getType().equals("20") ||
                        switchItem.getType().equals("28")
                ) {
                    switchItem.getRealKeySet().get(3).setType("3");
                    switchItem.getRealKeySet().get(3).getValues().get(selectedIndex).setValue(sceneId);
                }
            }

            // An id that Scenes cannot find leaves the button's label and tag as they were,
            // although the key slot already holds the id.
            Scene scene = Scenes.findSceneById(sceneId);
            if (scene != null) {
                String sceneName1 = scene.getScnName();
                RadioButton currentButton = null;
                // In sequence mode the label always goes to child 4, the sequence button, whatever
                // selectedIndex holds.
                if (isSequenceMode) {
                    currentButton = (RadioButton) sceneActionGroup.getChildAt(4);
                } else {
                    currentButton = (RadioButton) sceneActionGroup.getChildAt(selectedIndex);
                }
                currentButton.setText(sceneName1);
                currentButton.setTag(R.id.sceceIdTagKey, sceneId);

            }

            // The fragment's highlight is rebuilt from the button tags only when neither search
            // above matched: four scene ids in scene mode, or the sequence tag alone. A tag never
            // set reads back as null.
            if (!sceneButtonHasSelected) {
                if (isSequenceMode) {
                    String sceneIdTag = (String) sequenceActionButton.getTag(R.id.sceceIdTagKey);
                    sequenceFragment.setSelectedScene(sceneIdTag);
                } else {
                    String sceneId1 = (String) sceneActionGroup.getChildAt(0).getTag(R.id.sceceIdTagKey);
                    String sceneId2 = (String) sceneActionGroup.getChildAt(1).getTag(R.id.sceceIdTagKey);
                    String sceneId3 = (String) sceneActionGroup.getChildAt(2).getTag(R.id.sceceIdTagKey);
                    String sceneId4 = (String) sceneActionGroup.getChildAt(3).getTag(R.id.sceceIdTagKey);

                    sceneFragment.setSelectedSceneIdsFour(sceneId1, sceneId2, sceneId3, sceneId4);
                }
            }

            // Moves the selection to the first empty button, so the next tap fills the next slot
            // instead of overwriting this one. Example: with button 1 just filled and buttons 2
            // and 3 empty, button 2 becomes selected.
            restoreSelection();

        } else {
            // Clearing uses the same slot map as the write above; it stores "" but still sets the
            // key type to "3".
            if (isSequenceMode) {
                if (switchItem.getType().equals("11")) {
                    switchItem.getRealKeySet().get(0).setType("3");
                    switchItem.getRealKeySet().get(0).getValues().get(0).setValue("");
                } else if (switchItem.getType().equals("12") ||
                        switchItem.getType().equals("16")) {
                    switchItem.getRealKeySet().get(0).setType("3");
                    switchItem.getRealKeySet().get(0).getValues().get(0).setValue("");
                } else if (switchItem.getType().equals("13") ||
                        switchItem.getType().equals("22") ||
                        switchItem.getType().equals("21")) {
                    switchItem.getRealKeySet().get(2).setType("3");
                    switchItem.getRealKeySet().get(2).getValues().get(0).setValue("");
                } else if (switchItem.getType().equals("18") ||
                        switchItem.getType().equals("30") ||
                        switchItem.getType().equals("20") ||
                        switchItem.getType().equals("28")
                ) {
                    switchItem.getRealKeySet().get(3).setType("3");
                    switchItem.getRealKeySet().get(3).getValues().get(0).setValue("");
                }
            } else {
                if (switchItem.getType().equals("11")) {
                    switchItem.getRealKeySet().get(0).setType("3");
                    switchItem.getRealKeySet().get(0).getValues().get(selectedIndex).setValue("");
                } else if (switchItem.getType().equals("12") ||
                        switchItem.getType().equals("16")) {
                    switchItem.getRealKeySet().get(selectedIndex).setType("3");
                    switchItem.getRealKeySet().get(selectedIndex).getValues().get(0).setValue("");
                } else if (switchItem.getType().equals("13") ||
                        switchItem.getType().equals("22") ||
                        switchItem.getType().equals("21")) {
                    switchItem.getRealKeySet().get(2).setType("3");
                    switchItem.getRealKeySet().get(2).getValues().get(selectedIndex).setValue("");
                } else if (switchItem.getType().equals("18") ||
                        switchItem.getType().equals("30") ||
                        switchItem.getType().equals("20") ||
                        switchItem.getType().equals("28")
                ) {
                    switchItem.getRealKeySet().get(3).setType("3");
                    switchItem.getRealKeySet().get(3).getValues().get(selectedIndex).setValue("");
                }
            }

            RadioButton currentButton = null;
            if (isSequenceMode) {
                currentButton = (RadioButton) sceneActionGroup.getChildAt(4);
            } else {
                currentButton = (RadioButton) sceneActionGroup.getChildAt(selectedIndex);
            }
            // Tagging the cleared button "-1" keeps it from matching a real scene id in the tag
            // search at the top of this method.
            currentButton.setText("");
            currentButton.setTag(R.id.sceceIdTagKey, "-1");
        }
    }

    @Override
    public void onSceneIdsSelected(int type, List<String> sceneIdList) {

    }

    @Override
    public void onTargetSelected(String sceneName, String sceneId) {

    }

    @Override
    public void onClick(View v) {
        // Saving needs a connected device. Without one, an info dialog is shown and nothing is
        // changed or sent.
        if (v.getId() == R.id.btn_save) {

            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.login_failed),
                        UiUtils.getAppString(R.string.I_know)
                );
                return;
            }

            // Both callbacks call saveSwitchKeys, so the keys are sent whether the sync reports
            // success or an error.
            LampDataSync.startSync(this, new ResultCallback<String>() {
                @Override
                public void onError(String msg, Exception e) {
                    saveSwitchKeys();
                }

                @Override
                public void onSuccess(String userId) {
                    saveSwitchKeys();
                }
            });


        } else if (v.getId() == R.id.ib_back) {
            finish();
        }

    }

    /**
     * For two groups of types, copies one key's first value into another key before sending, as
     * [id, "" or "7", ""], with the source key's type. A blank id writes empty values and type "".
     * Example: a "18" switch in scene mode, whose key 4 holds "75" with type "3", gets key 2 set
     * to ["75", "7", ""] with type "3". Other types skip the copy.
     */
    private void saveSwitchKeys() {
        // save scene and apply to key
        if (switchItem.getType().equals("13") ||
                switchItem.getType().equals("22") ||
                switchItem.getType().equals("21")) {
            // In sequence mode, types "13"/"22"/"21" take the id from key 2, where onSceneToggled
            // wrote it, but take the type from key 0. Both are copied into key 3 with the second
            // value left empty.
            if (isSequenceMode) {
                sceneNames.clear();
                String seqId = switchItem.getRealKeySet().get(2).getValues().get(0).getValue();
                String seqType = switchItem.getRealKeySet().get(0).getType();

                switchItem.getRealKeySet().get(3).getValues().get(0).setValue(
                        UiUtils.isEmpty(seqId) ? "" : seqId
                );
                switchItem.getRealKeySet().get(3).getValues().get(1).setValue("");
                switchItem.getRealKeySet().get(3).getValues().get(2).setValue("");

                switchItem.getRealKeySet().get(3).setType(UiUtils.isEmpty(seqId) ? "" : seqType);

            } else {
                // In scene mode the id and the type both come from key 0, and "7" is written as
                // the second value only when that id is not blank.
                sequenceNames.clear();
                String seqId = switchItem.getRealKeySet().get(0).getValues().get(0).getValue();
                String seqType = switchItem.getRealKeySet().get(0).getType();

                switchItem.getRealKeySet().get(3).getValues().get(0).setValue(
                        UiUtils.isEmpty(seqId) ? "" : seqId
                );

                switchItem.getRealKeySet().get(3).getValues().get(1).setValue(
                        UiUtils.isEmpty(seqId) ? "" : "7"
                );

                switchItem.getRealKeySet().get(3).getValues().get(2).setValue("");

                switchItem.getRealKeySet().get(3).setType(UiUtils.isEmpty(seqId) ? "" : seqType);
            }
        } else if (switchItem.getType().equals("18") ||
                switchItem.getType().equals("30") ||
                switchItem.getType().equals("20") ||
                switchItem.getType().equals("28")
        ) {
            // Types "18"/"30"/"20"/"28" copy into key 2 instead. In sequence mode the id comes
            // from key 3 and the type from key 4; in scene mode both come from key 4.
            if (isSequenceMode) {
                sceneNames.clear();
                String seqId = switchItem.getRealKeySet().get(3).getValues().get(0).getValue();
                String seqType = switchItem.getRealKeySet().get(4).getType();

                switchItem.getRealKeySet().get(2).getValues().get(0).setValue(
                        UiUtils.isEmpty(seqId) ? "" : seqId
                );
                switchItem.getRealKeySet().get(2).getValues().get(1).setValue("");
                switchItem.getRealKeySet().get(2).getValues().get(2).setValue("");

                switchItem.getRealKeySet().get(2).setType(UiUtils.isEmpty(seqId) ? "" : seqType);

            } else {
                sequenceNames.clear();
                String seqId = switchItem.getRealKeySet().get(4).getValues().get(0).getValue();
                String seqType = switchItem.getRealKeySet().get(4).getType();

                switchItem.getRealKeySet().get(2).getValues().get(0).setValue(
                        UiUtils.isEmpty(seqId) ? "" : seqId
                );

                switchItem.getRealKeySet().get(2).getValues().get(1).setValue(
                        UiUtils.isEmpty(seqId) ? "" : "7"
                );

                switchItem.getRealKeySet().get(2).getValues().get(2).setValue("");

                switchItem.getRealKeySet().get(2).setType(UiUtils.isEmpty(seqId) ? "" : seqType);
            }
        }

        // Every real key gets selectValuePos -1 and is added, in order, to a new list that becomes
        // the key set sendKeySetCommands reads. The list holds the same SwitchKey objects, not
        // copies.
        List<SwitchKey> keySet = new ArrayList<>();
        for (int i = 0; i < switchItem.getRealKeySet().size(); i++) {
            SwitchKey skNormal = switchItem.getRealKeySet().get(i);
            skNormal.setSelectValuePos(-1);
            keySet.add(skNormal);
        }

        switchItem.setKeySet(keySet);

        sendKeySetCommands();
    }

    /**
     * Builds one command per key from its numeric type and files it by key position into three
     * packets: positions 0 and 1, positions 2 and 3, and position 4 alone. A position outside 0..4
     * is dropped, and a later key with the same position replaces an earlier one.
     */
    private void sendKeySetCommands() {
        byte[] firstKeyCode = null;
        byte[] firstKeyCodeOne = null;

        byte[] secondKeyCodeTwo = null;
        byte[] secondKeyCodeThree = null;

        byte[] thirdKeyCode = null;

        for (SwitchKey skNormal : switchItem.getKeySet()) {
            byte[] keyCode;
            // The type is stored as text, such as "3", and parseIntOrDefault turns it into the int
            // that buildSwitchCommand takes.
            keyCode = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(skNormal.getType()), skNormal);

            switch (skNormal.getPosition()) {
                case 0:
                    firstKeyCode = keyCode;
                    break;
                case 1:
                    firstKeyCodeOne = keyCode;
                    break;
                case 2:
                    secondKeyCodeTwo = keyCode;
                    break;
                case 3:
                    secondKeyCodeThree = keyCode;
                    break;
                case 4:
                    thirdKeyCode = keyCode;
                    break;
            }
        }

        // Each packet carries switchAddress and a part number from 1 to 3. A position with no
        // command is filled with three zero bytes, while the third packet's second payload is
        // passed as null.
        byte[] params11 = LightCommandBuilder.buildPacket(switchAddress, 0x01, orEmptyPayload(firstKeyCode), orEmptyPayload(firstKeyCodeOne));
        byte[] params12 = LightCommandBuilder.buildPacket(switchAddress, 0x02, orEmptyPayload(secondKeyCodeTwo), orEmptyPayload(secondKeyCodeThree));
        byte[] params13 = LightCommandBuilder.buildPacket(switchAddress, 0x03, orEmptyPayload(thirdKeyCode), null);

        // retryWithDefaults(3) serves as a tick source. Ticks 0, 1 and 2 send the three packets in
        // order, one per tick, each with the same first two arguments, and any other tick sends
        // nothing.
        RxTimers.retryWithDefaults(3).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long time) {
                if (time == 0) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xFFFF, params11);
                } else if (time == 1) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xFFFF, params12);
                } else if (time == 2) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xFFFF, params13);
                }
            }

            @Override
            public void onError(Throwable ex) {
                // An error ends the same way as completion, so the screen always closes back to
                // MainActivity once the timer stream ends.
                dismissLoadingDialog();
                ActivityStack.getInstance().returnTo(MainActivity.class);
            }

            @Override
            public void onComplete() {
                dismissLoadingDialog();
                ActivityStack.getInstance().returnTo(MainActivity.class);
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Gives every packet the same shape when a key position produced no command.
     */
    private byte[] orEmptyPayload(byte[] keyCode) {
        return keyCode == null ? new byte[]{0x00, 0x00, 0x00} : keyCode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending 200 ms refresh so it cannot touch the views of a destroyed activity; the
        // weak reference alone would still resolve until the activity is collected.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the display labels for one key. Names longer than 6 characters are cut to 6 plus the
     * ellipsis string, so "Evening glow" becomes "Evenin" followed by the ellipsis. Sequence mode
     * accepts only scenes with getIsSequence() == 1, and scene mode accepts only the others; an
     * unknown or mismatched id gives "". A null key, or a blank id in sequence mode, adds no entry
     * at all; a blank id of a "12"/"16" key gives "", as initKeyLabels reads one label per key.
     */
    public List<String> getKeyLabels(SwitchKey key) {
        List<String> labels = new ArrayList<>();
        if (key == null) {
            return labels;
        }
        if (!switchItem.getType().equals("12") &&
                !switchItem.getType().equals("16")
        ) {
            if (isSequenceMode) {
                // Sequence mode reads only value 0 of such a key. firstKeyLabel turns the empty
                // list it can return into "".
                String seqId = key.getValues().get(0).getValue();
                if (!StringBytesUtils.isBlank(seqId)) {
                    Scene scene = Scenes.findSceneById(seqId);
                    if (scene != null && scene.getIsSequence() == 1) {
                        labels.add((scene.getScnName().length() > 6) ? scene.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : scene.getScnName());
                    } else {
                        labels.add("");
                    }
                }
            } else {
                // Scene mode reads the first three values, so each key of these types needs at
                // least three values. It always returns three labels, with "" for a blank, unknown
                // or sequence id.
                String sceId1 = key.getValues().get(0).getValue();
                String sceId2 = key.getValues().get(1).getValue();
                String sceId3 = key.getValues().get(2).getValue();

                Scene scene1Id = StringBytesUtils.isBlank(sceId1) ? null : Scenes.findSceneById(sceId1);
                Scene scene2Id = StringBytesUtils.isBlank(sceId2) ? null : Scenes.findSceneById(sceId2);
                Scene scene3Id = StringBytesUtils.isBlank(sceId3) ? null : Scenes.findSceneById(sceId3);

                String scene1IdName = scene1Id == null ? ""
                        : (scene1Id.getIsSequence() != 1 ? ((scene1Id.getScnName().length() > 6) ? scene1Id.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : scene1Id.getScnName()) : "");
                String scene2IdName = scene2Id == null ? ""
                        : (scene2Id.getIsSequence() != 1 ? ((scene2Id.getScnName().length() > 6) ? scene2Id.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : scene2Id.getScnName()) : "");
                String scene3IdName = scene3Id == null ? ""
                        : (scene3Id.getIsSequence() != 1 ? ((scene3Id.getScnName().length() > 6) ? scene3Id.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : scene3Id.getScnName()) : "");

                labels.add(scene1IdName);
                labels.add(scene2IdName);
                labels.add(scene3IdName);
            }
        } else {
            // Keys of "12"/"16" switches hold one id each in value 0, so this branch always
            // returns exactly one label.
            String seqId = key.getValues().get(0).getValue();
            if (!StringBytesUtils.isBlank(seqId)) {
                Scene scene = Scenes.findSceneById(seqId);
                if (isSequenceMode) {
                    if (scene != null && scene.getIsSequence() == 1) {
                        labels.add((scene.getScnName().length() > 6) ? scene.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : scene.getScnName());
                    } else {
                        labels.add("");
                    }
                } else if (scene != null && scene.getIsSequence() != 1) {
                    labels.add((scene.getScnName().length() > 6) ? scene.getScnName().substring(0, 6) + UiUtils.getAppString(R.string.scene_ellipsis) : scene.getScnName());
                } else {
                    labels.add("");
                }
            } else {
                labels.add("");
            }
        }

        return labels;
    }

    /**
     * Takes the id for the sequence button from the same key slot that onSceneToggled writes in
     * sequence mode. It then checks the button, and the group listener sets selectedButton to it
     * with index 4. When the button label is blank the id stays "" and is still stored as
     * lastSequenceId.
     */
    private void updateSequenceView(final String sequenceId) {
        String seqId = "";
        if (StringBytesUtils.isBlank(sequenceActionButton.getText().toString())) {
            sequenceActionButton.setChecked(true);
        } else {
            if (switchItem.getType().equals("11")) {
                seqId = switchItem.getRealKeySet().get(0).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("12") ||
                    switchItem.getType().equals("16")) {
                seqId = switchItem.getRealKeySet().get(0).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("13") ||
                    switchItem.getType().equals("22") ||
                    switchItem.getType().equals("21")) {
                seqId = switchItem.getRealKeySet().get(2).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("18") ||
                    switchItem.getType().equals("30") ||
                    switchItem.getType().equals("20") ||
                    switchItem.getType().equals("28")) {
                seqId = switchItem.getRealKeySet().get(3).getValues().get(0).getValue();
            }

            // Example: a stored id of "75" is kept, while "40" is replaced by lastSequenceId,
            // which stays null until a first pass stores one. Integer.parseInt throws on any value
            // that is not an integer, "" included, so a labelled button needs a numeric id in its
            // slot.
            seqId = Integer.parseInt(seqId) > 70 ? seqId : lastSequenceId;
        }

        lastSequenceId = seqId;
        sequenceActionButton.setChecked(true);
        // The fragment highlights the resolved id, including a fallback value.
        sequenceFragment.setSelectedScene(seqId);
        // onSceneToggled matches an incoming sceneId against this tag.
        sequenceActionButton.setTag(R.id.sceceIdTagKey, seqId);
    }

    /**
     * Runs from the delayed handler in scene mode. The setChecked calls go scene 4, 3, 2, 1, and
     * the last one wins: the lowest-numbered empty button among 1..3 ends up checked; if none is
     * empty, scene 4 on an empty "12"/"16" slot, else scene 1. Example: labels "Movie", "", ""
     * leave scene 2 checked.
     */
    private void updateSceneViews(final String sequenceId) {
        String sceId1 = "";
        String sceId2 = "";
        String sceId3 = "";
        String sceId4 = "";
        if (switchItem.getType().equals("12") ||
                switchItem.getType().equals("16")) {
            if (StringBytesUtils.isBlank(scene4Button.getText().toString())) {
                scene4Button.setChecked(true);
            } else {
                scene1Button.setChecked(true);
                // sceId4 is read only when the fourth label is not empty; for other types it stays
                // "".
                sceId4 = switchItem.getRealKeySet().get(3).getValues().get(0).getValue();
            }
        } else {
            scene1Button.setChecked(true);
        }

        if (StringBytesUtils.isBlank(scene3Button.getText().toString())) {
            scene3Button.setChecked(true);
        } else {
            // Ids are read only for labelled buttons, using the same slot map as onSceneToggled,
            // so an empty button keeps the id "".
            if (switchItem.getType().equals("11")) {
                sceId3 = switchItem.getRealKeySet().get(0).getValues().get(2).getValue();
            } else if (switchItem.getType().equals("12") ||
                    switchItem.getType().equals("16")) {
                sceId3 = switchItem.getRealKeySet().get(2).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("13") ||
                    switchItem.getType().equals("22") ||
                    switchItem.getType().equals("21")) {
                sceId3 = switchItem.getRealKeySet().get(2).getValues().get(2).getValue();
            } else if (switchItem.getType().equals("18") ||
                    switchItem.getType().equals("30") ||
                    switchItem.getType().equals("20") ||
                    switchItem.getType().equals("28")) {
                sceId3 = switchItem.getRealKeySet().get(3).getValues().get(2).getValue();
            }
        }

        if (!StringBytesUtils.isBlank(scene2Button.getText().toString())) {
            if (switchItem.getType().equals("11")) {
                sceId2 = switchItem.getRealKeySet().get(0).getValues().get(1).getValue();
            } else if (switchItem.getType().equals("12") ||
                    switchItem.getType().equals("16")) {
                sceId2 = switchItem.getRealKeySet().get(1).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("13") ||
                    switchItem.getType().equals("22") ||
                    switchItem.getType().equals("21")) {
                sceId2 = switchItem.getRealKeySet().get(2).getValues().get(1).getValue();
            } else if (switchItem.getType().equals("18") ||
                    switchItem.getType().equals("30") ||
                    switchItem.getType().equals("20") ||
                    switchItem.getType().equals("28")) {
                sceId2 = switchItem.getRealKeySet().get(3).getValues().get(1).getValue();
            }
        } else {
            scene2Button.setChecked(true);
        }

        if (StringBytesUtils.isBlank(scene1Button.getText().toString())) {
            scene1Button.setChecked(true);
        } else {
            if (switchItem.getType().equals("11")) {
                sceId1 = switchItem.getRealKeySet().get(0).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("12") ||
                    switchItem.getType().equals("16")) {
                sceId1 = switchItem.getRealKeySet().get(0).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("13") ||
                    switchItem.getType().equals("22") ||
                    switchItem.getType().equals("21")) {
                sceId1 = switchItem.getRealKeySet().get(2).getValues().get(0).getValue();
            } else if (switchItem.getType().equals("18") ||
                    switchItem.getType().equals("30") ||
                    switchItem.getType().equals("20") ||
                    switchItem.getType().equals("28")) {
                sceId1 = switchItem.getRealKeySet().get(3).getValues().get(0).getValue();
            }

            // Example: a first id of "12" is kept and remembered in lastSceneId, while "80" is
            // swapped for the last remembered id, or null if none. A non-empty value must parse as
            // an int.
            if (!sceId1.equals("")) {
                if (Integer.parseInt(sceId1) > 70) {
                    sceId1 = lastSceneId;
                } else {
                    lastSceneId = sceId1;
                }
            }
        }

        // Empty buttons get "" tags, which the tag search in onSceneToggled skips.
        sceneFragment.setSelectedSceneIdsFour(sceId1, sceId2, sceId3, sceId4);
        scene1Button.setTag(R.id.sceceIdTagKey, sceId1);
        scene2Button.setTag(R.id.sceceIdTagKey, sceId2);
        scene3Button.setTag(R.id.sceceIdTagKey, sceId3);
        scene4Button.setTag(R.id.sceceIdTagKey, sceId4);
    }

    /**
     * In sequence mode only an unlabelled sequence button is taken. In scene mode the scan stops
     * at the sequence button and picks the first button with an empty label. For types other than
     * "12"/"16", an empty fourth button ends the scan with no change. If every button has a label,
     * the selection stays where it was.
     */
    private void restoreSelection() {
        if (isSequenceMode) {
            RadioButton radioButton = (RadioButton) sceneActionGroup.getChildAt(4);
            if (StringBytesUtils.isBlank(radioButton.getText().toString())) {
                radioButton.setChecked(true);
                selectedButton = radioButton;
                selectedIndex = 4;
            }
        } else {
            for (int i = 0; i < sceneActionGroup.getChildCount(); i++) {
                RadioButton radioButton = ((RadioButton) sceneActionGroup.getChildAt(i));
                if (radioButton == sequenceActionButton) break;
                if (!StringBytesUtils.isBlank(radioButton.getText().toString())) continue;
                if (!(switchItem.getType().equals("12")
                        || switchItem.getType().equals("16"))) {
                    if (i == 3) {
                        return;
                    }
                }

                // selectedButton and selectedIndex are also set here directly, so they hold the
                // new button even if the check changes nothing in the group.
                radioButton.setChecked(true);
                selectedButton = radioButton;
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Loads the one sequence-button label from the key that the slot map uses for sequences: key
     * 0, 2 or 3 by type. "12"/"16" call getKeyLabels directly because that branch always gives one
     * label, and the others go through firstKeyLabel because a blank id gives none. With any other
     * type the list stays empty, and get(0) throws.
     */
    private void initSequenceMode() {

        sequenceFragment.showToast = false;
        tipText.setText(R.string.select_sequence);

        if (switchItem.getType().equals("11")) {
            sequenceNames.add(firstKeyLabel(switchItem.getRealKeySet().get(0)));
        } else if (switchItem.getType().equals("12")
                || switchItem.getType().equals("16")) {
            sequenceNames.add(getKeyLabels(switchItem.getRealKeySet().get(0)).get(0));
        } else if (switchItem.getType().equals("13") ||
                switchItem.getType().equals("22") ||
                switchItem.getType().equals("21")) {
            sequenceNames.add(firstKeyLabel(switchItem.getRealKeySet().get(2)));
        } else if (switchItem.getType().equals("18") ||
                switchItem.getType().equals("30") ||
                switchItem.getType().equals("20") ||
                switchItem.getType().equals("28")) {
            sequenceNames.add(firstKeyLabel(switchItem.getRealKeySet().get(3)));
        }

        sequenceActionButton.setText(sequenceNames.get(0));
    }

    private String firstKeyLabel(SwitchKey key) {
        List<String> labels = getKeyLabels(key);
        return labels.isEmpty() ? "" : labels.get(0);
    }


    /**
     * Fills sceneNames, the scene labels and the tip by switch type. "11", "13"/"22"/"21" and
     * "18"/"30"/"20"/"28" take three labels from the values of key 0, 2 or 3, calling getKeyLabels
     * once per label; "12"/"16" take the first label of keys 0 to 3. Labels are appended, so each
     * call expects sceneNames to be empty, as loadData leaves it.
     */
    private void initKeyLabels() {

        sceneFragment.showToast = false;
        if (switchItem.getType().equals("11")) {
            tipText.setText(UiUtils.getAppString(R.string.please_select_switch_scene_push_btn));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(0)).get(0));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(0)).get(1));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(0)).get(2));
            scene1Button.setText(sceneNames.get(0));
            scene2Button.setText(sceneNames.get(1));
            scene3Button.setText(sceneNames.get(2));
        } else if (switchItem.getType().equals("12")
                || switchItem.getType().equals("16")) {

            if (switchItem.getType().equals("12")) {
                tipText.setText(UiUtils.getAppString(R.string.please_select_switch_scene_rotation));
            } else {
                tipText.setText(UiUtils.getAppString(R.string.please_select_switch_scene_five));
            }

            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(0)).get(0));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(1)).get(0));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(2)).get(0));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(3)).get(0));
            scene1Button.setText(sceneNames.get(0));
            scene2Button.setText(sceneNames.get(1));
            scene3Button.setText(sceneNames.get(2));
            scene4Button.setText(sceneNames.get(3));
            scene4Button.setVisibility(View.VISIBLE);
            // Raises the scene fragment's selection limit to four by writing into its argument
            // Bundle, which newInstance must have created; loadData does this before the pager
            // gets its adapter.
            sceneFragment.getArguments().putInt("max_scene_select_count", 4);
        } else if (switchItem.getType().equals("13") ||
                switchItem.getType().equals("22") ||
                switchItem.getType().equals("21")) {
            tipText.setText(UiUtils.getAppString(R.string.please_select_switch_scene_touch));

            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(2)).get(0));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(2)).get(1));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(2)).get(2));
            scene1Button.setText(sceneNames.get(0));
            scene2Button.setText(sceneNames.get(1));
            scene3Button.setText(sceneNames.get(2));
        } else if (switchItem.getType().equals("18") ||
                switchItem.getType().equals("30") ||
                switchItem.getType().equals("20") ||
                switchItem.getType().equals("28")) {
            tipText.setText(UiUtils.getAppString(R.string.please_select_switch_scene_five));

            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(3)).get(0));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(3)).get(1));
            sceneNames.add(getKeyLabels(switchItem.getRealKeySet().get(3)).get(2));
            scene1Button.setText(sceneNames.get(0));
            scene2Button.setText(sceneNames.get(1));
            scene3Button.setText(sceneNames.get(2));
        }
    }

}
