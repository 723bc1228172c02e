/*
 * Edits one switch, looked up by the mesh address passed in the intent, and sends the result to
 * the device. loadData builds a ViewPager of lamp, group and scene tabs, or a single scene tab for
 * a "34" or "36" switch opened with an action, and adds one key fragment chosen by switch type.
 * The fragments report back through the SwitchSelectionListener callbacks, which write into the
 * switch's real key set and refresh the key fragment's text. Saving copies the keys into the key
 * set, syncs through LampDataSync and then sends three packets; deleting removes the switch and
 * sends three empty packets. A deep copy of the keys taken at load is put back in onDestroy unless
 * a save was requested.
 */
package com.melrotia.bluetooth.light.activity.pannel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.scene.EightKeySwitchFragment;
import app.scene.EditSwitchScenesFragment;
import app.scene.GroupSwitchFragment;
import app.scene.LampSwitchFragment;
import app.scene.PushButtonT14Fragment;
import app.scene.SevenKeySwitchEditFragment;
import app.scene.SwitchSelectionListener;
import app.scene.TouchT15SwitchEditFragment;

import com.Xone.bluetooth.light.R;
import com.google.android.material.tabs.TabLayout;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.adapter.TabPagerAdapter;
import app.adapter.TabViewHolder;
import app.callback.ResultCallback;
import app.util.ActivityStack;
import app.util.LampDataSync;
import app.util.LightCommandBuilder;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

import io.reactivex.disposables.Disposable;

import rx.SimpleObserver;

import java.util.ArrayList;
import java.util.List;

public class EditSwitch2Activity extends BaseActivity implements SwitchSelectionListener {
    private TextView nameTextView;
    private Button saveButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private List<String> tabTitles;
    /**
     * Which of these fragments exist depends on the branch taken in loadData and on
     * showKeyFragment. Only one of the four key fragments is created, the one matching the switch
     * type. Lamp and group fragments exist only in the three-tab layout.
     */
    private EightKeySwitchFragment eightKeyFragment;
    private EditSwitchScenesFragment scenesFragment;
    private GroupSwitchFragment groupFragment;
    private LampSwitchFragment lampFragment;
    /**
     * Deep copy built by cloneKeys after loading. onDestroy puts it back as the real key set when
     * no save was requested.
     */
    private List<SwitchKey> keySetBackup;
    private PushButtonT14Fragment pushButtonFragment;
    private TouchT15SwitchEditFragment touchFragment;
    private SevenKeySwitchEditFragment sevenKeyFragment;
    /**
     * Mesh address read from the "switch_address" extra, or -1 when the extra is missing. It is
     * used both to look up the switch and as the target inside every packet built by
     * LightCommandBuilder.buildPacket.
     */
    private int switchAddress = 0;
    private Switche currentSwitch;
    /**
     * Index into the real key set of the key being edited. It stays -1 until a key fragment calls
     * onKeyNoChanged.
     */
    private int selectedKeyIndex = -1;
    /**
     * Key type of the tab in view: "1" lamp, "2" group, "3" scene. It is set from the pager
     * position in onPageSelected, forced to "3" in single-tab layouts, and empty until one of
     * these runs.
     */
    private String currentKeyType = "";
    /**
     * Set only once the save button has passed its connection and permission checks.
     */
    private boolean saveRequested = false;
    /**
     * Scratch holder, overwritten for every tab touched in initTabs and its listener; only the
     * last one is kept.
     */
    private TabViewHolder tabViewHolder;

    @Override
    public void onSelectionListChanged(int keyNo, List<String> checkedList) {
        if (checkedList.size() == 0) {
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(0).setValue("");
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(1).setValue("");
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(2).setValue("");
        }
        if (checkedList.size() >= 1) {
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(0).setValue(checkedList.get(0));
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(1).setValue("");
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(2).setValue("");
        }
        if (checkedList.size() >= 2) {
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(1).setValue(checkedList.get(1));
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(2).setValue("");
        }
        if (checkedList.size() >= 3) {
            currentSwitch.getRealKeySet().get(keyNo).getValues().get(2).setValue(checkedList.get(2));
        }
        currentSwitch.getRealKeySet().get(keyNo).setType(checkedList.size() != 0 ? "3" : "");
        // Only the key fragment for this switch type was created by showKeyFragment, so each case
        // reaches a non-null field. Other switch types get no text refresh.
        switch (currentSwitch.getType()) {
            case "14":
                pushButtonFragment.updateKeyText(keyNo, currentSwitch.getRealKeySet().get(keyNo));
                break;
            case "15":
                touchFragment.setSceneKeyText(keyNo, currentSwitch.getRealKeySet().get(keyNo));
                break;
            case "34":
                sevenKeyFragment.setSceneKeyText(keyNo, currentSwitch.getRealKeySet().get(keyNo));
                break;
            case "36":
                eightKeyFragment.updateKeyText(keyNo, currentSwitch.getRealKeySet().get(keyNo));
                break;
        }
    }

    @Override
    public void onKeyNoChanged(int keyNo) {
        if (selectedKeyIndex != keyNo) {
            selectedKeyIndex = keyNo;
            selectKeyType(currentSwitch.getRealKeySet().get(keyNo).getType());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_switch2;
    }

    @Override
    public void initViews() {
        // The title button gets the delete drawable here. Clicks on it are routed to onClick in
        // initListeners.
        addButton.setImageDrawable(UiUtils.getDrawable(this, R.drawable.btn_delete_style_selector));
        nameTextView = ((TextView) findViewById(R.id.switchName));
        tabLayout = ((TabLayout) findViewById(R.id.tablayout_keyType));
        viewPager = ((ViewPager) findViewById(R.id.vp_keyType));
        saveButton = ((Button) findViewById(R.id.btn_saveSwitch));
    }

    @Override
    public void initListeners() {
        super.initListeners();
        addButton.setOnClickListener(this);
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                EditSwitch2Activity editSwitchActivity = EditSwitch2Activity.this;
                // Opens a confirm dialog prefilled with the current name. The confirm listener
                // below reads the typed input back from getAlertDialog().
                editSwitchActivity.showConfirmDialog(UiUtils.getAppString(R.string.change_switch_name), UiUtils.getAppString(R.string.name_tip), UiUtils.getAppString(R.string.please_input_switchName), EditSwitch2Activity.this.nameTextView.getText().toString(), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        // The trimmed name must be non-empty and pass PinQrCode.isSafeName. An
                        // unchanged name is not synced.
                        String str = EditSwitch2Activity.this.getAlertDialog().getInput().trim();
                        if (TextUtils.isEmpty(str)) {
                            EditSwitch2Activity.this.showToastResId(R.string.cannot_no_name);
                        } else if (PinQrCode.isSafeName(str)) {
                            EditSwitch2Activity.this.dismissAlertDialog();
                            if (!EditSwitch2Activity.this.currentSwitch.getSwitchName().equals(str)) {
                                EditSwitch2Activity.this.nameTextView.setText(str);
                                EditSwitch2Activity.this.currentSwitch.setSwitchName(str);
                                // A rename is synced at once. onDestroy restores only the key set,
                                // so the new name stays even if the keys are never saved.
                                LampDataSync.syncWithActivity(EditSwitch2Activity.this);

                            }
                        } else {
                            EditSwitch2Activity.this.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                        }
                    }
                });

            }
        });
                // Save clicks go to onClick, which checks the connection and permission before
                // saveSwitch.
                this.saveButton.setOnClickListener(this);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int selectedKeyNo, float paramFloat, int paramInt2) {
                LogHelper.logInfo("onPageScrolled", "position", selectedKeyNo);
            }

            @Override
            public void onPageScrollStateChanged(int paramInt) {
            }

            @Override
            public void onPageSelected(int selectedKeyNo) {
                // Maps a pager position to the key type of that tab in the three-tab layout: 0
                // lamp "1", 1 group "2", 2 scene "3". Other positions leave currentKeyType
                // unchanged.
                switch (selectedKeyNo) {
                    case 1:
                        currentKeyType = "2";
                        break;
                    case 2:
                        currentKeyType = "3";
                        break;
                    case 0:
                        currentKeyType = "1";
                        break;
                }

                // The key's stored values are passed on only when the key already has the type of
                // the newly shown tab; otherwise empty values are passed for it. Before a key is
                // chosen (selectedKeyIndex starts at -1) only the type is kept.
                if (selectedKeyIndex < 0) return;
                if ((currentSwitch.getRealKeySet().get(selectedKeyIndex)).getType().equals(currentKeyType)) {
                    applyKeyValues(currentKeyType, selectedKeyIndex, getKeyValues(selectedKeyIndex));
                } else {
                    applyKeyValues(currentKeyType, selectedKeyIndex, null);
                }
            }
        });
    }

    @Override
    public void loadData() {
        super.loadData();
        // The extras read here are the ones written by start.
        switchAddress = getIntent().getIntExtra("switch_address", -1);
        // A non-empty action turns a "34" or "36" switch into a single scene-tab screen. The
        // action is also passed to its key fragment.
        String action = getIntent().getStringExtra("actionName");
        currentSwitch = Switches.getByMeshAddress(switchAddress);

        if (currentSwitch != null) {

            if (currentSwitch.getType().equals("34") && action != null && !action.equals("")) {

                        this.titleTextView.setText(UiUtils.getString2(this, R.string.select_scene));
                List<Fragment> list = new ArrayList<>();

                this.tabTitles = new ArrayList<>();
                tabTitles.add(UiUtils.getAppString(R.string.select_scene));
                // For a build with this package name, the scene fragment is created with 3 instead
                // of 1 as its second argument.
                if (getApplicationInfo().packageName.equals("com.example.partner.light3")) {
                    scenesFragment = EditSwitchScenesFragment.newInstance(1,3);
                    list.add(scenesFragment);
                } else {
                    scenesFragment = EditSwitchScenesFragment.newInstance(1,1);
                    list.add(scenesFragment);
                }


                TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), list, tabTitles);
                // A limit equal to the page count keeps every page in memory instead of letting
                // ViewPager drop pages that are off screen.
                this.viewPager.setOffscreenPageLimit(list.size());
                this.viewPager.setAdapter(tabPagerAdapter);
                // The only tab here holds scenes, so the key type starts as "3" rather than being
                // set by onPageSelected.
                this.currentKeyType = "3";
                showKeyFragment(currentSwitch.getType(), action);

            } else if(currentSwitch.getType().equals("36") && action != null && !action.equals("")) {
                this.titleTextView.setText(UiUtils.getString2(this, R.string.edit));
                List<Fragment> list = new ArrayList<>();

                this.tabTitles = new ArrayList<>();
                tabTitles.add(UiUtils.getAppString(R.string.select_scene));
                scenesFragment = EditSwitchScenesFragment.newInstance(3,4,true);
                list.add(scenesFragment);


                TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), list, tabTitles);
                this.viewPager.setOffscreenPageLimit(list.size());
                this.viewPager.setAdapter(tabPagerAdapter);
                this.currentKeyType = "3";
                showKeyFragment(currentSwitch.getType(), action);

            }else {
                this.titleTextView.setText(UiUtils.getString2(this, R.string.edit));
                List<Fragment> list = new ArrayList<Fragment>();

                this.tabTitles = new ArrayList<String>();
                tabTitles.add(UiUtils.getAppString(R.string.select_lamp));
                tabTitles.add(UiUtils.getAppString(R.string.select_group));
                tabTitles.add(UiUtils.getAppString(R.string.select_scene));

                lampFragment = new LampSwitchFragment();
                list.add(lampFragment);
                groupFragment = new GroupSwitchFragment();
                list.add(groupFragment);
                scenesFragment = EditSwitchScenesFragment.newInstance(3,1);
                list.add(scenesFragment);


                TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), list, tabTitles);
                this.viewPager.setOffscreenPageLimit(list.size());
                this.viewPager.setAdapter(tabPagerAdapter);
                // In this layout the key fragment always gets a null action, including "34" and
                // "36" switches opened without one.
                showKeyFragment(currentSwitch.getType(), null);

            }
            // This creates the tabs from the adapter's titles. It must run before initTabs, which
            // fetches each tab by index.
            this.tabLayout.setupWithViewPager(this.viewPager);
            initTabs();
            this.nameTextView.setText(this.currentSwitch.getSwitchName());
            // The backup is taken only after loading and only when a switch was found. With no
            // switch, onDestroy skips the restore.
            cloneKeys();
        }
    }



    private void showDeleteDialog() {
        // The dialog title is filled in with the switch's name through String.format.
        showOptionDialog(String.format(UiUtils.getString2(this, R.string.delete_switch_title), currentSwitch.getSwitchName()), UiUtils.getString2(this, R.string.delete_switch_tip), UiUtils.getString2(this, R.string.cancel), UiUtils.getString2(this, R.string.delete), null, new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // The connection is checked again at confirm time, because onClick checked it
                // before the dialog opened.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    EditSwitch2Activity.this.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), UiUtils.getAppString(R.string.I_know));
                } else {
                    // The sync's outcome does not change anything: success and error both go on to
                    // deleteSwitch.
                    LampDataSync.startSync(EditSwitch2Activity.this, new ResultCallback<String>() {
                        @Override
                        public void onError(String param2String, Exception param2Exception) {
                            EditSwitch2Activity.this.deleteSwitch();
                        }

                        @Override
                        public void onSuccess(String param2String) {
                            EditSwitch2Activity.this.deleteSwitch();
                        }
                    });

                }
            }
        });
    }

    /**
     * Builds the intent whose two extras loadData reads back.
     */
    public static void start(Context context, int switchAddress, String actionName) {
        Intent intent = new Intent(context, EditSwitch2Activity.class);
        intent.putExtra("switch_address", switchAddress);
        intent.putExtra("actionName", actionName);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_saveSwitch) {
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), UiUtils.getAppString(R.string.I_know));
            } else if (!Pins.getInstance().isHighPermission()) {
                showPermissionDeniedDialog();
            } else {
                // Set before saving so that onDestroy keeps the edited keys instead of restoring the
                // backup.
                saveRequested = true;
                saveSwitch();
            }
        } else if (id == R.id.title_iv_add) {
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            } else if (!Pins.getInstance().isHighPermission()) {
                showPermissionDeniedDialog();
            } else {
                showDeleteDialog();
            }
        }
    }

    /**
     * Shows the values of the selected key on the tab for its type. A key with no type takes the
     * type of the tab in view. If the tab already matches, the values are applied directly;
     * otherwise the pager is moved and onPageSelected applies them. Example: a key of type "2"
     * while on scenes ("3") calls setCurrentItem(1), and onPageSelected(1) sets "2" and, since the
     * types match, passes the stored values.
     */
    private void selectKeyType(String targetKeyType) {
        if (UiUtils.isEmpty(targetKeyType)) {
            targetKeyType = this.currentKeyType;
        }
        switch (targetKeyType) {
            case "1":
                if (currentKeyType.equals("1")) {
                    applyKeyValues("1", selectedKeyIndex, getKeyValues(selectedKeyIndex));
                } else if (viewPager.getCurrentItem() == 0) {
                    applyKeyValues("1", selectedKeyIndex, getKeyValues(selectedKeyIndex));
                } else {
                    viewPager.setCurrentItem(0);
                }
                break;
            case "2":
                if (currentKeyType.equals("2")) {
                    applyKeyValues("2", selectedKeyIndex, getKeyValues(selectedKeyIndex));
                } else {
                    viewPager.setCurrentItem(1);
                }
                break;
            case "3":
                if (currentKeyType.equals("3")) {
                    applyKeyValues("3", selectedKeyIndex, getKeyValues(selectedKeyIndex));
                } else {
                    viewPager.setCurrentItem(2);
                }
                break;
            // Any other type, including an empty stored type when currentKeyType is also empty,
            // resets the tab type to "1" and shows the values on the lamp tab.
            default:
                currentKeyType = "1";
                applyKeyValues("1", selectedKeyIndex, getKeyValues(selectedKeyIndex));
                break;
        }
    }

    /**
     * A null list means the tab should show nothing selected, so all three values become empty
     * strings. A non-null list must hold at least three entries. Lamp and group tabs use only the
     * first value; the scene tab takes all three.
     */
    private void applyKeyValues(String targetKeyType, int selectedKeyNo, List<String> values) {
        String val1, val2, val3;
        if (values != null) {
            val1 = values.get(0);
            val2 = values.get(1);
            val3 = values.get(2);
        } else {
            val1 = val2 = val3 = "";
        }
        switch (targetKeyType) {
            case "1":
                lampFragment.setLightChecked(selectedKeyNo, val1);
                break;
            case "2":
                groupFragment.setGroupChecked(selectedKeyNo, val1);
                break;
            case "3":
                scenesFragment.setSelectedSceneIds(selectedKeyNo, val1, val2, val3);
                break;
        }
    }


    /**
     * Adds the key fragment for this switch type to the line_content_switch container. For a type
     * other than "14", "15", "34" or "36", an empty transaction is committed and no key fragment
     * is added.
     */
    private void showKeyFragment(String switchType, String action) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (switchType) {
            case "14":
                pushButtonFragment = PushButtonT14Fragment.newInstance(this.switchAddress);
                ft.add(R.id.line_content_switch, pushButtonFragment);
                break;
            case "15":
                touchFragment = TouchT15SwitchEditFragment.newInstance(this.switchAddress);
                ft.add(R.id.line_content_switch, touchFragment);
                break;
            case "34":
                sevenKeyFragment = SevenKeySwitchEditFragment.newInstance(this.switchAddress,action);
                ft.add(R.id.line_content_switch, sevenKeyFragment);
                break;
            case "36":
                eightKeyFragment = EightKeySwitchFragment.newInstance(this.switchAddress,action);
                ft.add(R.id.line_content_switch, eightKeyFragment);
                break;
                
        }
        ft.commit();
    }


    /**
     * Returns the key's value strings in stored order, as fresh strings decoupled from the
     * SwitchValue objects.
     */
    private List<String> getKeyValues(int keyNo) {
        List<String> values = new ArrayList<>();
        for (SwitchValue swicthValue : currentSwitch.getRealKeySet().get(keyNo).getValues()) {
            values.add(swicthValue.getValue());
        }
        return values;
    }

    @Override
    public void onGroupSelected(int keyNo, String groupMeshAddress) {
        Group group = Groups.getGroupById(groupMeshAddress);

        currentSwitch.getRealKeySet().get(keyNo).getValues().get(0).setValue(UiUtils.isEmpty(groupMeshAddress) ? "" : groupMeshAddress);
        currentSwitch.getRealKeySet().get(keyNo).getValues().get(1).setValue(UiUtils.isEmpty(groupMeshAddress) ? "" : "0");
        currentSwitch.getRealKeySet().get(keyNo).getValues().get(2).setValue("");
        currentSwitch.getRealKeySet().get(keyNo).setType(!UiUtils.isEmpty(groupMeshAddress) ? "2" : "");

        switch (currentSwitch.getType()) {
            case "14":
                pushButtonFragment.updateKeyText(keyNo, group != null ? this.currentSwitch.getRealKeySet().get(keyNo) : null);
                break;
            case "15":
                touchFragment.setSceneKeyText(keyNo, group != null ? this.currentSwitch.getRealKeySet().get(keyNo) : null);
                break;

        }
    }

    @Override
    public void onLightSelected(int keyNo, String lightMeshAddress) {
        Light light = Lights.getByLgtId(lightMeshAddress);
        currentSwitch.getRealKeySet().get(keyNo).getValues().get(0).setValue(UiUtils.isEmpty(lightMeshAddress) ? "" : lightMeshAddress);
        currentSwitch.getRealKeySet().get(keyNo).getValues().get(1).setValue(UiUtils.isEmpty(lightMeshAddress) ? "" : "0");
        currentSwitch.getRealKeySet().get(keyNo).getValues().get(2).setValue("");
        currentSwitch.getRealKeySet().get(keyNo).setType(!UiUtils.isEmpty(lightMeshAddress) ? "1" : "");
        switch (currentSwitch.getType()) {
            case "14":
                pushButtonFragment.updateKeyText(keyNo, light != null ? this.currentSwitch.getRealKeySet().get(keyNo) : null);
                break;
            case "15":
                touchFragment.setSceneKeyText(keyNo, light != null ? this.currentSwitch.getRealKeySet().get(keyNo) : null);
                break;

        }
    }

    // Deep copy of the keys so unsaved edits can be rolled back in onDestroy.
    private void cloneKeys() {
        this.keySetBackup = new ArrayList<>(this.currentSwitch.getRealKeySet().size());
        try {
            for (SwitchKey key : this.currentSwitch.getRealKeySet()) {
                // The values list is replaced below by a new list of cloned values, so later edits
                // to the live values do not reach the backup.
                SwitchKey clonedKey = (SwitchKey) key.clone();
                if (key.getValues() != null) {
                    List<SwitchValue> clonedValues = new ArrayList<>(key.getValues().size());
                    clonedKey.setValues(clonedValues);
                    for (SwitchValue value : key.getValues()) {
                        clonedValues.add((SwitchValue) value.clone());
                    }
                }
                keySetBackup.add(clonedKey);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a save request, every edit made here is undone by putting the backup list back
        // when the screen is left. A screen that is only covered keeps its edits.
        if (!saveRequested && currentSwitch != null) {
            currentSwitch.setRealKeySet(keySetBackup);
        }

    }

    private void deleteSwitch() {
        // The switch is looked up in both the Switches and Lights lists under the same mesh
        // address, and removed from each where found. A missing entry is only logged.
        Light light = Lights.getByMeshAddress(switchAddress);
        Switche switches = Switches.getByMeshAddress(switchAddress);

        if (switches != null) {
            Switches.getSwitches().remove(switches);
        } else {
            LogHelper.logWarn("deleteSwitch 该开关数据已被覆盖 onError Switches，被删除");
        }

        if (light != null) {
            Lights.getLights().remove(light);
        } else {
            LogHelper.logWarn("deleteSwitch 该开关数据已被覆盖 onError Lights，被删除");
        }

        // Each packet carries an index from 1 to 3 and null bodies. They are sent with the same
        // opcode and 0xFFFF address as the save packets.
        byte[] COMMAND_DELETE_BODY_1 = LightCommandBuilder.buildPacket(switchAddress, 1, null, null);
        byte[] COMMAND_DELETE_BODY_2 = LightCommandBuilder.buildPacket(switchAddress, 2, null, null);
        byte[] COMMAND_DELETE_BODY_3 = LightCommandBuilder.buildPacket(switchAddress, 3, null, null);

        RxTimers.countedSequence(3).subscribe(new SimpleObserver<Long>() {

            @Override
            public void onNext(Long val) {
                // The three packets are sent one per emitted value, 0 to 2.
                if (val == 0L) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, COMMAND_DELETE_BODY_1);
                } else if (val == 1L) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, COMMAND_DELETE_BODY_2);
                } else if (val == 2L) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, COMMAND_DELETE_BODY_3);
                }

            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                EditSwitch2Activity.this.finish();
            }

            @Override
            public void onComplete() {
                dismissLoadingDialog();
                // The type comes from the switch looked up before removal, so the check still
                // works after the switch has left the list. Types "34" and "36" return to
                // MainActivity through ActivityStack; other types just finish.
                if (switches != null && (switches.getType().equals("34") || switches.getType().equals("36"))) {
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                } else {
                    EditSwitch2Activity.this.finish();

                }
            }
        });

    }

    private void saveSwitch() {
        // Each key's select position is reset to -1. The same key objects, not copies, go into a
        // new list set as the key set, so the key set and the real key set share keys.
        List<SwitchKey> realKeySet = new ArrayList<>();
        for (int i = 0; i < this.currentSwitch.getRealKeySet().size(); i++) {
            this.currentSwitch.getRealKeySet().get(i).setSelectValuePos(-1);
            realKeySet.add(this.currentSwitch.getRealKeySet().get(i));
        }
        this.currentSwitch.setKeySet(realKeySet);
        // Upload runs after the sync on both success and error.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String param1String, Exception param1Exception) {
                uploadSwitchCommands();

            }

            @Override
            public void onSuccess(String param1String) {
                uploadSwitchCommands();
            }
        });
    }

    // Eight-key switches ("36") encode values of 10000 and above, and keys 4 and 5, as scene bodies.
    private void uploadSwitchCommands() {
        byte[] commandBody1 = null, commandBody2 = null, commandBody3 = null, commandBody4 = null, commandBody5 = null, commandBody6 = null;
        for (SwitchKey switchKey : this.currentSwitch.getKeySet()) {
            // The first value is parsed as an int, with an empty string read as 0. A non-numeric
            // value throws NumberFormatException and ends the upload before anything is sent.
            String sceneOrGroupIndex = switchKey.getValues().get(0).getValue();
            if (sceneOrGroupIndex.equals(""))
                sceneOrGroupIndex = "0";
            int transitionTime = Integer.parseInt(sceneOrGroupIndex);
            // Reads the type of the key at index 4 of the key set for every switch. This needs at
            // least five keys even though only "36" uses the value.
            String meshAddress = this.currentSwitch.getKeySet().get(4).getType();
            // The key's position picks its body slot, 0 to 5. A position outside that range is
            // ignored, and a second key with the same position overwrites the first body. For a
            // "36" switch, a first value of, say, 10003 is at least 10000 and goes to
            // buildOpcodeCommand with the first value of real key 5; a value of 12 goes to
            // buildSwitchCommand.
            switch (switchKey.getPosition()) {
                case 0:
                    if(currentSwitch.getType().equals("36") ){
                        if(transitionTime >= 10000) {
                            commandBody1 = LightCommandBuilder.buildOpcodeCommand(meshAddress, transitionTime, Integer.parseInt(this.currentSwitch.getRealKeySet().get(5).getValues().get(0).getValue()));
                        }else{
                            commandBody1 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                        }
                    }else{
                        commandBody1 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    }
                    break;
                case 1:
                    if(currentSwitch.getType().equals("36") ){
                        if(transitionTime >= 10000) {
                            commandBody2 = LightCommandBuilder.buildOpcodeCommand(meshAddress, transitionTime, Integer.parseInt(this.currentSwitch.getRealKeySet().get(5).getValues().get(0).getValue()));
                        }else{
                            commandBody2 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                        }
                    }else{
                        commandBody2 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    }
                    break;
                case 2:
                    if(currentSwitch.getType().equals("36") ){
                        if(transitionTime >= 10000) {
                            commandBody3 = LightCommandBuilder.buildOpcodeCommand(meshAddress, transitionTime, Integer.parseInt(this.currentSwitch.getRealKeySet().get(5).getValues().get(0).getValue()));
                        }else{
                            commandBody3 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                        }
                    }else{
                        commandBody3 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    }
                    break;
                case 3:
                    if(currentSwitch.getType().equals("36") ){
                        if(transitionTime >= 10000) {
                            commandBody4 = LightCommandBuilder.buildOpcodeCommand(meshAddress, transitionTime, Integer.parseInt(this.currentSwitch.getRealKeySet().get(5).getValues().get(0).getValue()));
                        }else{
                            commandBody4 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                        }
                    }else{
                        commandBody4 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    }
                    break;
                case 4:
                    if(currentSwitch.getType().equals("36") ){
                        // For "36", positions 4 and 5 always use fixed numbers, 10000 and 10009,
                        // whatever the key holds.
                        commandBody5 = LightCommandBuilder.buildOpcodeCommand(meshAddress, 10000, Integer.parseInt(this.currentSwitch.getRealKeySet().get(5).getValues().get(0).getValue()));
                    }else{
                        commandBody5 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    }
                    break;
                case 5:
                    if(currentSwitch.getType().equals("36") ){
                        commandBody6 = LightCommandBuilder.buildOpcodeCommand(meshAddress, 10009, Integer.parseInt(this.currentSwitch.getRealKeySet().get(5).getValues().get(0).getValue()));
                    }else{
                        commandBody6 = LightCommandBuilder.buildSwitchCommand(LightCommandBuilder.parseIntOrDefault(switchKey.getType()), switchKey);
                    }
                    break;
            }

        }
        // Bodies are packed two per packet under indices 1, 2 and 3. A slot left null becomes
        // three zero bytes through defaultIfNull.
        final byte[] COMMAND_UPLOAD_BODY_1 = LightCommandBuilder.buildPacket(switchAddress, 1, defaultIfNull(commandBody1), defaultIfNull(commandBody2));
        final byte[] COMMAND_UPLOAD_BODY_2 = LightCommandBuilder.buildPacket(switchAddress, 2, defaultIfNull(commandBody3), defaultIfNull(commandBody4));
        final byte[] COMMAND_UPLOAD_BODY_3 = LightCommandBuilder.buildPacket(switchAddress, 3, defaultIfNull(commandBody5), defaultIfNull(commandBody6));

        RxTimers.countedSequence(3).subscribe(new SimpleObserver<Long>() {

            @Override
            public void onNext(Long val) {
                // Packets go out one per emitted value in index order. The error and complete
                // handlers below mirror the ones in deleteSwitch.
                if (val == 0L) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, COMMAND_UPLOAD_BODY_1);
                } else if (val == 1L) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, COMMAND_UPLOAD_BODY_2);
                } else if (val == 2L) {
                    TelinkLightService.getInstance().sendCommand((byte) -11, 0xFFFF, COMMAND_UPLOAD_BODY_3);
                }

            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();

                EditSwitch2Activity.this.finish();
            }

            @Override
            public void onComplete() {
                dismissLoadingDialog();
                // Saved "34" and "36" switches return to MainActivity; others just finish.
                if (currentSwitch.getType().equals("34") || currentSwitch.getType().equals("36") ) {
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                } else {
                    EditSwitch2Activity.this.finish();

                }            }
        });


    }

    /**
     * Gives an unset key slot a three-byte body of zeros, so buildPacket always receives three
     * bytes per slot.
     */
    private byte[] defaultIfNull(byte[] commandBody) {
        if (commandBody == null) commandBody = new byte[]{0x00, 0x00, 0x00};
        return commandBody;
    }

    /**
     * Gives each tab the item_tablayout custom view with its title. The first tab starts selected
     * at text size 16, the others at the default.
     */
    private void initTabs() {
        this.tabViewHolder = null;
        for (int i = 0; i < tabTitles.size(); i++) {
            // getTabAt returns the tabs created by setupWithViewPager, whose count matches
            // tabTitles because both come from the same list.
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.item_tablayout);
            tabViewHolder = new TabViewHolder(tab.getCustomView());
            tabViewHolder.tabNameView.setText(tabTitles.get(i));
            if (i == 0) {
                tabViewHolder.tabNameView.setSelected(true);
                tabViewHolder.tabNameView.setTextSize(16);
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab paramTab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab paramTab) {
                // A tab losing selection returns to size 14 and the unselected state.
                tabViewHolder = new TabViewHolder(paramTab.getCustomView());
                tabViewHolder.tabNameView.setSelected(false);
                tabViewHolder.tabNameView.setTextSize(14);
            }

            @Override
            public void onTabSelected(TabLayout.Tab paramTab) {
                tabViewHolder = new TabViewHolder(paramTab.getCustomView());
                tabViewHolder.tabNameView.setSelected(true);
                tabViewHolder.tabNameView.setTextSize(16);
                // Selecting a tab moves the pager, which fires onPageSelected and updates
                // currentKeyType.
                viewPager.setCurrentItem(paramTab.getPosition());
            }
        });
    }
}
