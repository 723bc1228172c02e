/*
 * Edits which scenes a mesh switch's slots trigger, then sends that mapping to the switch.
 * loadData reads the switch by the mesh address in the intent and labels three or four radio
 * buttons with scene names. It pairs each button with a pager fragment, and a delayed handler
 * message then calls refreshSceneButtons to pick the starting slot and preselect stored scenes.
 * Fragment callbacks into onSceneIdsSelected write scene ids into switchModel's real key set at
 * the slot given by currentPage. Save syncs lamp data, then prepareKeySet and sendSceneCommands
 * turn the key set into three packets and return to MainActivity.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.adapter.TabPagerAdapter;
import app.callback.ResultCallback;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit one mesh switch scene assignment.
 * <p>
 * Flow: load current switch model and its scene fragments -> user selects scene slots ->
 * save prepares switch key structures -> commands for the switch are broadcast over the mesh.
 */
public class EditSwitchSceneActivity extends BaseActivity implements PresetActionListener {

    /**
     * The radio group's child order must match the pager's fragment order, since both listeners
     * convert between child index and page index directly.
     */
    private RadioGroup sceneGroup;
    private RadioButton scene1Button;
    private RadioButton scene2Button;
    private RadioButton scene3Button;
    private RadioButton scene4Button;

    private ViewPager scenePager;

    private Button saveButton;

    /**
     * The fourth fragment is only created for types 12 and 16; for other types it stays null and
     * is only touched on 12/16 paths.
     */
    private EditSwitchScenesFragment sceneFragment1, sceneFragment2, sceneFragment3, sceneFragment4;

    private TextView tipView;

    /**
     * Shared model that every method reads and mutates; the slot each button maps to depends on
     * its type string.
     */
    private Switche switchModel;

    private RadioButton selectedButton;

    /**
     * Mesh address from the intent, used both to look up switchModel and as the target passed to
     * buildPacket.
     */
    private int switchAddress = 0;
    /**
     * Updated only by onPageSelected; onSceneIdsSelected uses it to choose which slot a chosen
     * scene is written to.
     */
    private int currentPage = 0;

    /**
     * Holds the activity only weakly, and onDestroy clears its queue, so a pending refresh neither
     * pins nor touches a destroyed activity.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * Gives a key position with no built command three zero bytes, so each buildPacket call gets a
     * non-null array for that position.
     */
    private byte[] nonNullBytes(byte[] value) {
        if (value == null) {
            return new byte[]{0, 0, 0};
        }
        return value;
    }

    /**
     * Check the first button that has no scene assigned yet.
     */
    private void selectValidSceneButton() {
        // Scans buttons in order and stops at the first with a blank label. Example: labels "A",
        // "", "" checks the second button. If every label is filled, nothing changes.
        for(int i=0;i<sceneGroup.getChildCount();i++){
            RadioButton rb = (RadioButton) sceneGroup.getChildAt(i);
            if(StringBytesUtils.isBlank(rb.getText().toString())){
                // the fourth slot only exists on types 12 and 16
                if(!switchModel.getType().equals("12")
                        && !switchModel.getType().equals("16")
                        && i==3) {
                    // For types other than 12/16 a blank fourth button is not a real slot, so the
                    // scan ends without checking anything.
                    return;
                }
                rb.setChecked(true);
                selectedButton = rb;
                return;
            }
        }
    }

    /**
     * Persist scene selection changes to the in-memory switch key model.
     */
    private void prepareKeySet() {
        // For these two type groups, one key's press scene is mirrored into another key before
        // sending: keys 0 to 3 for 13/22/21, keys 4 to 2 for 18/30/20/28.
        if (switchModel.getType().equals("13")
                || switchModel.getType().equals("22")
                || switchModel.getType().equals("21")) {
            String value = switchModel.getRealKeySet().get(0).getValues().get(0).getValue();
            String type = switchModel.getRealKeySet().get(0).getType();
            // Example: key 0 value "5" with type "3" gives the target key values "5", "7", "" and
            // type "3". An empty source value clears all three values and the type to "".
            switchModel.getRealKeySet().get(3).getValues().get(0).setValue(UiUtils.isEmpty(value) ? "" : value);
            switchModel.getRealKeySet().get(3).getValues().get(1).setValue(UiUtils.isEmpty(value) ? "" : "7");
            switchModel.getRealKeySet().get(3).getValues().get(2).setValue("");
            switchModel.getRealKeySet().get(3).setType(UiUtils.isEmpty(value) ? "" : type);
        } else if (switchModel.getType().equals("18")
                || switchModel.getType().equals("30")
                || switchModel.getType().equals("20")
                || switchModel.getType().equals("28")) {
            String value = switchModel.getRealKeySet().get(4).getValues().get(0).getValue();
            String type = switchModel.getRealKeySet().get(4).getType();
            switchModel.getRealKeySet().get(2).getValues().get(0).setValue(UiUtils.isEmpty(value) ? "" : value);
            switchModel.getRealKeySet().get(2).getValues().get(1).setValue(UiUtils.isEmpty(value) ? "" : "7");
            switchModel.getRealKeySet().get(2).getValues().get(2).setValue("");
            switchModel.getRealKeySet().get(2).setType(UiUtils.isEmpty(value) ? "" : type);
        }
        // The list holds the same SwitchKey objects as the real key set, with selectValuePos reset
        // to -1. setKeySet must run before sendSceneCommands, which reads getKeySet.
        List<SwitchKey> keySet = new ArrayList<>();
        for(int i=0;i<switchModel.getRealKeySet().size();i++){
            SwitchKey switchKey = switchModel.getRealKeySet().get(i);

            switchKey.setSelectValuePos(-1);
            keySet.add(switchKey);
        }
        switchModel.setKeySet(keySet);
        sendSceneCommands();
    }

    /**
     * Build and send all switch-key mapping commands for current model.
     */
    private void sendSceneCommands() {

        // Commands are keyed by each key's own getPosition value, not its list index. A later key
        // with the same position overwrites an earlier one, and positions outside 0 to 4 are
        // ignored.
        byte[] byte1 = null, byte2 = null, byte3 = null, byte4 = null, byte5 = null;
        for (SwitchKey key : switchModel.getKeySet()) {
            if(key.getPosition()==0) {
                byte1 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
            } else if(key.getPosition()==1) {
                byte2 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
            } else if(key.getPosition()==2) {
                byte3 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
            } else if(key.getPosition()==3) {
                byte4 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
            } else if(key.getPosition()==4) {
                byte5 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(key.getType()), key);
            }
        }

        byte1 = nonNullBytes(byte1);
        byte2 = nonNullBytes(byte2);
        byte3 = nonNullBytes(byte3);
        byte4 = nonNullBytes(byte4);
        byte5 = nonNullBytes(byte5);

        // Five positions are split into three packets numbered 1 to 3: positions 0 and 1, then 2
        // and 3, then position 4 alone.
        final byte[] packet1 = LightCommandBuilder.buildPacket(switchAddress, 1, byte1, byte2);
        final byte[] packet2 = LightCommandBuilder.buildPacket(switchAddress, 2, byte3, byte4);
        final byte[] packet3 = LightCommandBuilder.buildPacket(switchAddress, 3, byte5, null);

        // Each emitted index 0, 1 and 2 sends one packet with opcode 0xF5 to address 0xffff; any
        // other index sends nothing.
        RxTimers.countedSequence(3)
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        if (aLong == 0) {
                            TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xffff, packet1);
                        } else if (aLong == 1) {
                            TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xffff, packet2);
                        }  else if (aLong == 2) {
                            TelinkLightService.getInstance().sendCommand((byte) 0xF5, 0xffff, packet3);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                        // Completion and error take the same path, so the screen always closes the
                        // loading dialog and returns to MainActivity whether or not every packet
                        // was sent.
                        dismissLoadingDialog();
                        ActivityStack.getInstance().returnTo(MainActivity.class);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        ActivityStack.getInstance().returnTo(MainActivity.class);
                    }
                });
    }

    /**
     * Check empty slots and pass the assigned scenes to the fragments.
     */
    private void refreshSceneButtons(String scnPress) {
        // Checks run from button 4 down to button 1, and each blank button gets checked in turn.
        // The last blank one checked wins, so the lowest-numbered blank slot ends up selected. If
        // none is blank, button 1 stays checked from the first step.
        if(!switchModel.getType().equals("12")
                && !switchModel.getType().equals("16")
                ) {
            // Types without a fourth slot start on button 1; for 12/16 a filled button 4 also
            // starts on button 1.
            scene1Button.setChecked(true);
        } else if (StringBytesUtils.isBlank(scene4Button.getText().toString())) {
            scene4Button.setChecked(true);
        } else {
            scene1Button.setChecked(true);
            // A filled button means its slot has a stored scene id, so the matching fragment is
            // told to preselect it. The indices read here mirror the ones loadData used for the
            // labels.
            sceneFragment4.setSelectedPresetId(switchModel.getRealKeySet().get(3).getValues().get(0).getValue());
        }

        // Example for type 11 with labels "A", "", "": button 3 is checked, then button 2. Button
        // 1 is filled, so button 2 stays selected, and fragment 1 preselects key 0 value 0.
        if (StringBytesUtils.isBlank(scene3Button.getText().toString())) {
            scene3Button.setChecked(true);
        } else {
            if (switchModel.getType().equals("11")) {
                sceneFragment3.setSelectedPresetId(switchModel.getRealKeySet().get(0).getValues().get(2).getValue());
            } else if (switchModel.getType().equals("12")
                    || switchModel.getType().equals("16")
                    ) {
                sceneFragment3.setSelectedPresetId(switchModel.getRealKeySet().get(2).getValues().get(0).getValue());
            } else if (switchModel.getType().equals("13")
                    || switchModel.getType().equals("22")
                    || switchModel.getType().equals("21")) {
                sceneFragment3.setSelectedPresetId(switchModel.getRealKeySet().get(2).getValues().get(2).getValue());
            } else if (switchModel.getType().equals("18")
                    || switchModel.getType().equals("30")
                    || switchModel.getType().equals("20")
                    || switchModel.getType().equals("28")) {
                sceneFragment3.setSelectedPresetId(switchModel.getRealKeySet().get(3).getValues().get(2).getValue());
            }
        }
        if (StringBytesUtils.isBlank(scene2Button.getText().toString())) {
            scene2Button.setChecked(true);
        } else {
            if (switchModel.getType().equals("11")) {
                sceneFragment2.setSelectedPresetId(switchModel.getRealKeySet().get(0).getValues().get(1).getValue());
            } else if (switchModel.getType().equals("12")
                    || switchModel.getType().equals("16")
                    ) {
                sceneFragment2.setSelectedPresetId(switchModel.getRealKeySet().get(1).getValues().get(0).getValue());
            } else if (switchModel.getType().equals("13")
                    || switchModel.getType().equals("22")
                    || switchModel.getType().equals("21")) {
                sceneFragment2.setSelectedPresetId(switchModel.getRealKeySet().get(2).getValues().get(1).getValue());
            } else if (switchModel.getType().equals("18")
                    || switchModel.getType().equals("30")
                    || switchModel.getType().equals("20")
                    || switchModel.getType().equals("28")) {
                sceneFragment2.setSelectedPresetId(switchModel.getRealKeySet().get(3).getValues().get(1).getValue());
            }
        }
        if (StringBytesUtils.isBlank(scene1Button.getText().toString())) {
            scene1Button.setChecked(true);
        } else {
            if (switchModel.getType().equals("11")) {
                sceneFragment1.setSelectedPresetId(switchModel.getRealKeySet().get(0).getValues().get(0).getValue());
            } else if (switchModel.getType().equals("12")
                    || switchModel.getType().equals("16")
                    ) {
                sceneFragment1.setSelectedPresetId(switchModel.getRealKeySet().get(0).getValues().get(0).getValue());
            } else if (switchModel.getType().equals("13")
                    || switchModel.getType().equals("22")
                    || switchModel.getType().equals("21")) {
                sceneFragment1.setSelectedPresetId(switchModel.getRealKeySet().get(2).getValues().get(0).getValue());
            } else if (switchModel.getType().equals("18")
                    || switchModel.getType().equals("30")
                    || switchModel.getType().equals("20")
                    || switchModel.getType().equals("28")) {
                sceneFragment1.setSelectedPresetId(switchModel.getRealKeySet().get(3).getValues().get(0).getValue());
            }
        }

    }

    /**
     * Read selected switch record and initialize fragments/tab pager.
     */
    @Override
    public void loadData() {
        super.loadData();
        // Reads the extras without a null check, so the intent must carry "switch_address". The
        // looked-up switch must exist for the type checks below.
        switchAddress = getIntent().getExtras().getInt("switch_address");
        switchModel = Switches.getByMeshAddress(switchAddress);
        titleTextView.setText(UiUtils.getString2(this, R.string.edit));

        // Three fragments are always added; the fourth is added only in the 12/16 branch, so the
        // pager has three or four pages.
        List<Fragment> fragments = new ArrayList<>();
        sceneFragment1 = EditSwitchScenesFragment.newInstance(1, 1);
        fragments.add(sceneFragment1);
        sceneFragment2 = EditSwitchScenesFragment.newInstance(1, 1);
        fragments.add(sceneFragment2);
        sceneFragment3 = EditSwitchScenesFragment.newInstance(1, 1);
        fragments.add(sceneFragment3);

        // Slot-to-storage layout per type, which refreshSceneButtons and onSceneIdsSelected must
        // follow: 11 uses key 0 values 0 to 2. 12/16 use keys 0 to 3 at value 0, with a fourth
        // slot. 13/22/21 use key 2 values 0 to 2. 18/30/20/28 use key 3 values 0 to 2.
        if (switchModel.getType().equals("11")) {
            tipView.setText(UiUtils.getAppString(R.string.please_select_switch_scene_push_btn));

            // getSceneNames returns one entry for 12/16 and three for other types, so these
            // branches read index 0 only or indices 0 to 2 accordingly.
            scene1Button.setText(getSceneNames(switchModel.getRealKeySet().get(0)).get(0));
            scene2Button.setText(getSceneNames(switchModel.getRealKeySet().get(0)).get(1));
            scene3Button.setText(getSceneNames(switchModel.getRealKeySet().get(0)).get(2));
        } else if (switchModel.getType().equals("12")
                || switchModel.getType().equals("16")
                ) {
            if (switchModel.getType().equals("12")) {
                tipView.setText(UiUtils.getAppString(R.string.please_select_switch_scene_rotation));
            } else {
                tipView.setText(UiUtils.getAppString(R.string.please_select_switch_scene_five));
            }

            scene1Button.setText(getSceneNames(switchModel.getRealKeySet().get(0)).get(0));
            scene2Button.setText(getSceneNames(switchModel.getRealKeySet().get(1)).get(0));
            scene3Button.setText(getSceneNames(switchModel.getRealKeySet().get(2)).get(0));
            scene4Button.setText(getSceneNames(switchModel.getRealKeySet().get(3)).get(0));
            scene4Button.setVisibility(View.VISIBLE);
            sceneFragment4 = EditSwitchScenesFragment.newInstance(1, 1);
            fragments.add(sceneFragment4);
        } else if (switchModel.getType().equals("13")
                || switchModel.getType().equals("22")
                || switchModel.getType().equals("21")) {
            tipView.setText(UiUtils.getAppString(R.string.please_select_switch_scene_touch));

            scene1Button.setText(getSceneNames(switchModel.getRealKeySet().get(2)).get(0));
            scene2Button.setText(getSceneNames(switchModel.getRealKeySet().get(2)).get(1));
            scene3Button.setText(getSceneNames(switchModel.getRealKeySet().get(2)).get(2));
        } else if (switchModel.getType().equals("18")
                || switchModel.getType().equals("30")
                || switchModel.getType().equals("20")
                || switchModel.getType().equals("28")) {
            tipView.setText(UiUtils.getAppString(R.string.please_select_switch_scene_five));

            scene1Button.setText(getSceneNames(switchModel.getRealKeySet().get(3)).get(0));
            scene2Button.setText(getSceneNames(switchModel.getRealKeySet().get(3)).get(1));
            scene3Button.setText(getSceneNames(switchModel.getRealKeySet().get(3)).get(2));
        }
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        // Setting the offscreen limit to the page count keeps every slot's fragment retained
        // instead of recreated while paging.
        scenePager.setOffscreenPageLimit(fragments.size());
        scenePager.setAdapter(pagerAdapter);

        // Posts message 0 with a null obj, so refreshSceneButtons runs 200 ms later with a null
        // argument, after the adapter and labels are in place.
        handler.sendEmptyMessageDelayed(0, 200);

    }

    /**
     * Bind UI interaction callbacks for slot selection and save action.
     */
    @Override
    public void initListeners() {
        super.initListeners();

        // Checking a button moves the pager to the matching page. The page listener below checks
        // the matching button back, keeping the two in step either way.
        sceneGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_scene1:
                        scenePager.setCurrentItem(0);
                        break;
                    case R.id.rb_scene2:
                        scenePager.setCurrentItem(1);
                        break;
                    case R.id.rb_scene3:
                        scenePager.setCurrentItem(2);
                        break;
                    case R.id.rb_scene4:
                        scenePager.setCurrentItem(3);
                        break;
                }
            }
        });

        scenePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentPage changes only here, so a scene chosen before any page change goes to
                // slot 0, the field's initial value.
                currentPage = position;
                ((RadioButton) sceneGroup.getChildAt(position)).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The activity's own onClick handles the save button.
        saveButton.setOnClickListener(this);
    }

    /**
     * Hide the toolbar add button and look up the views.
     */
    @Override
    public void initViews() {

        // The toolbar add button belongs to BaseActivity and has no use on this screen.
        addButton.setVisibility(View.GONE);
        sceneGroup = (RadioGroup) findViewById(R.id.rg_actionSelect);
        scene1Button = (RadioButton) findViewById(R.id.rb_scene1);
        scene2Button = (RadioButton) findViewById(R.id.rb_scene2);
        scene3Button = (RadioButton) findViewById(R.id.rb_scene3);
        scene4Button = (RadioButton) findViewById(R.id.rb_scene4);
        scenePager = (ViewPager) findViewById(R.id.vp_keyScene);
        saveButton = (Button) findViewById(R.id.btn_save);
        tipView = (TextView) findViewById(R.id.tv_switch_tip);
    }

    /**
     * Receive the scene chosen in the fragment of the current page.
     */
    @Override
    public void onSceneIdsSelected(int keyPos, List<String> scnIds) {
        // Only lists of size 0 or 1 are handled; a longer list changes nothing. Both cases set the
        // owning key's type to "3".
        if(scnIds.size()==0){
            if(switchModel.getType().equals("11")) {
                switchModel.getRealKeySet().get(0).setType("3");
                // Clearing empties the stored id and the button label but does not move the
                // selection.
                switchModel.getRealKeySet().get(0).getValues().get(currentPage).setValue("");
            } else if(switchModel.getType().equals("12")
                    || switchModel.getType().equals("16")
                    ) {
                switchModel.getRealKeySet().get(currentPage).setType("3");
                switchModel.getRealKeySet().get(currentPage).getValues().get(0).setValue("");
            } else if(switchModel.getType().equals("13")
                    || switchModel.getType().equals("22")
                    || switchModel.getType().equals("21")) {
                switchModel.getRealKeySet().get(2).setType("3");
                switchModel.getRealKeySet().get(2).getValues().get(currentPage).setValue("");
            } else if(switchModel.getType().equals("18")
                    || switchModel.getType().equals("30")
                    || switchModel.getType().equals("20")
                    || switchModel.getType().equals("28")) {
                switchModel.getRealKeySet().get(3).setType("3");
                switchModel.getRealKeySet().get(3).getValues().get(currentPage).setValue("");
            }
            ((RadioButton)sceneGroup.getChildAt(currentPage)).setText("");
        } else if(scnIds.size()==1){
            if(switchModel.getType().equals("11")) {
                switchModel.getRealKeySet().get(0).setType("3");
                // Example for type 13 on page 1 with id "x": key 2 gets type "3", key 2 value 1
                // becomes "x", and button 2 shows the scene name.
                switchModel.getRealKeySet().get(0).getValues().get(currentPage).setValue(scnIds.get(0));
            } else if(switchModel.getType().equals("12")
                    || switchModel.getType().equals("16")
                    ) {
                switchModel.getRealKeySet().get(currentPage).setType("3");
                switchModel.getRealKeySet().get(currentPage).getValues().get(0).setValue(scnIds.get(0));
            } else if(switchModel.getType().equals("13")
                    || switchModel.getType().equals("22")
                    || switchModel.getType().equals("21")) {
                switchModel.getRealKeySet().get(2).setType("3");
                switchModel.getRealKeySet().get(2).getValues().get(currentPage).setValue(scnIds.get(0));
            } else if(switchModel.getType().equals("18")
                    || switchModel.getType().equals("30")
                    || switchModel.getType().equals("20")
                    || switchModel.getType().equals("28")) {
                switchModel.getRealKeySet().get(3).setType("3");
                switchModel.getRealKeySet().get(3).getValues().get(currentPage).setValue(scnIds.get(0));
            }
            ((RadioButton)sceneGroup.getChildAt(currentPage)).setText(Scenes.findSceneById(scnIds.get(0)).getScnName());
            // After a slot is filled, the selection jumps to the next blank slot so the user can
            // keep assigning.
            selectValidSceneButton();
        }
    }

    /**
     * Returns display labels for one key; a null key yields an empty list. The layout follows
     * switchModel's type, not the key's own type.
     */
    public List<String> getSceneNames(SwitchKey switchKey){
        List<String> scnNamesList = new ArrayList<>();
        if(switchKey==null){
            return scnNamesList;
        }

        String scnNames = "";
        Scene scene4 = null;
        if (switchModel.getType().equals("12")
                || switchModel.getType().equals("16")
                ) {

            // For 12/16 each key holds one scene id, at value 0.
            String scnPress = switchKey.getValues().get(0).getValue();
            scnNames = "";
            if (!StringBytesUtils.isBlank(scnPress)) {
                scene4 = Scenes.findSceneById(scnPress);
            }
            if(scene4!=null){
                // Names longer than six characters are cut to six plus the ellipsis string.
                // Example: "LivingRoom" (10 characters) becomes "Living" plus the ellipsis, while
                // "Hall" stays "Hall".
                if(scene4.getScnName().length()>6){
                    scnNames = scene4.getScnName().substring(0,6)+UiUtils.getAppString(R.string.scene_ellipsis);
                } else {
                    scnNames = scene4.getScnName();
                }
            }
            scnNamesList.add(scnNames);
        } else {
            String scnName1 = "", scnName2 = "", scnName3 = "";
            Scene scene1 = null, scene2 = null, scene3 = null;

            // Other types store three scene ids per key in values 0, 1 and 2. A blank or unknown
            // id gives an empty label at that index.
            String scnPress = switchKey.getValues().get(0).getValue();
            String scnLSlide = switchKey.getValues().get(1).getValue();
            String scnRSlide = switchKey.getValues().get(2).getValue();

            if (!StringBytesUtils.isBlank(scnPress)) {
                scene1 = Scenes.findSceneById(scnPress);
            }
            if (!StringBytesUtils.isBlank(scnLSlide)) {
                scene2 = Scenes.findSceneById(scnLSlide);
            }
            if (!StringBytesUtils.isBlank(scnRSlide)) {
                scene3 = Scenes.findSceneById(scnRSlide);
            }
            if(scene1==null){
                scnName1 = "";
            } else {
                if(scene1.getScnName().length()>6){
                    scnName1 = scene1.getScnName().substring(0,6)+UiUtils.getAppString(R.string.scene_ellipsis);
                } else {
                    scnName1 = scene1.getScnName();
                }
            }
            if(scene2==null){
                scnName2 = "";
            } else {
                if(scene2.getScnName().length()>6){
                    scnName2 = scene2.getScnName().substring(0,6)+UiUtils.getAppString(R.string.scene_ellipsis);
                } else {
                    scnName2 = scene2.getScnName();
                }
            }
            if(scene3==null){
                scnName3 = "";
            } else {
                if(scene3.getScnName().length()>6){
                    scnName3 = scene3.getScnName().substring(0,6)+UiUtils.getAppString(R.string.scene_ellipsis);
                } else {
                    scnName3 = scene3.getScnName();
                }
            }

            scnNamesList.add(scnName1);
            scnNamesList.add(scnName2);
            scnNamesList.add(scnName3);
        }


        return scnNamesList;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_save:
                // Without a connected device the save is refused with an info dialog, and neither
                // the model nor the switch is touched.
                if(TelinkLightApplication.getInstance().getConnectDevice()==null){
                    showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed),
                            UiUtils.getAppString(R.string.I_know));
                    return;
                }
                // prepareKeySet runs whether the lamp sync succeeds or fails, so a failed sync
                // still saves and sends the commands.
                LampDataSync.startSync(this, new ResultCallback<String>() {
                    @Override
                    public void onError(String msg, Exception e) {
                        prepareKeySet();
                    }

                    @Override
                    public void onSuccess(String data) {
                        prepareKeySet();
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed refresh message if the activity is destroyed within 200 ms of
        // loadData.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTargetSelected(String keyId, String presetId) {
    }

    @Override
    public void onSceneToggled(String keyId, String presetId, boolean isDown) {

        // Only logs the key id and press state; no model or command changes follow.
        Log.i(simpleName, "onSceneToggled: "+keyId+isDown);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_switch_scene;
    }

    private static class ActivityHandler extends Handler {

        WeakReference<EditSwitchSceneActivity> activityRef;

        ActivityHandler(EditSwitchSceneActivity activity) {
            this.activityRef = new WeakReference<EditSwitchSceneActivity>(activity);
        }

        /**
         * Every dispatched message, whatever its what value, triggers refreshSceneButtons with
         * msg.obj cast to String, after normal handling. It is skipped once the activity has been
         * collected.
         */
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            EditSwitchSceneActivity theActivity = activityRef.get();
            if (theActivity == null) return;

            theActivity.refreshSceneButtons((String)msg.obj);

        }
    }
}
