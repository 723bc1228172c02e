/*
 * Edits one lighting scene: the user picks which lamps belong to it, renames it, changes its icon,
 * and then each chosen lamp is programmed over the Bluetooth mesh. loadData finds the scene from
 * the intent id, or builds a new one when none matches. loadLights filters the global lamp list
 * and marks lamps already in the scene. A paged lamp grid, a group list and a select-all box all
 * toggle the same checked flag on each shared Light, and syncSelectAllState with a one-shot
 * suppression flag keeps the box in step. Save checks the connection and permission, runs a data
 * sync, then saveScene stores the checked lamps and sends one command to all devices followed by
 * one per lamp.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.emergency_lamp.EmergencyLampDimmingActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.DeviceStatus;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.BaseClickListener;
import com.melrotia.bluetooth.light.widget.page.PageIndicatorView;
import com.melrotia.bluetooth.light.widget.page.PageRecyclerView;

import app.adapter.GroupListAdapter;
import app.adapter.LampHolder;
import app.adapter.LampListAdapter;
import app.callback.ResultCallback;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.RxTimers;
import app.util.LightViewUpdater;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import pager.PageLampAdapter;

import status.LightStatus;

import rx.SimpleObserver;

public class SceneEditActivity extends BaseActivity {

    /**
     * Scene being edited: for an existing scene it is the object returned by Scenes.findSceneById;
     * for a new one it is a fresh object that is appended to Scenes only when saved.
     */
    private Scene scene;
    private Button nextButton;
    private Button prevButton;
    private ImageView iconImage;
    private RecyclerView groupList;
    private TextView nameText;
    private CheckBox selectAllBox;

    /**
     * Taken from scene.getLights() in loadLights; isLightInScene reads it while loading, and
     * saveScene empties and refills it with the currently checked lamps.
     */
    private List<Light> selectedLights;
    /**
     * Lamps shown in the pager: the global lamps minus outside devices, switches and unknown
     * types. The checked flag on each of these Light objects is the selection that the grid, the
     * group rows and the select-all box share.
     */
    private List<Light> lights;
    private PageLampAdapter lightAdapter;
    private LinearLayout indicatorLine;
    private PageRecyclerView pageRecycler;
    private PageIndicatorView pageIndicator;

    /**
     * Set when the intent id matches no stored scene; saveScene then appends the scene to Scenes
     * instead of fetching it again.
     */
    private boolean isNewScene;
    private GroupListAdapter groupAdapter;
    // When false, the next select-all change was made from code and is ignored once.
    private boolean suppressSelectAllCallback = true;

    /**
     * Set in initViews from the application package name; altThemeA tints the icon background and
     * the names of connected lamps.
     */
    private boolean altThemeA = false;
    private boolean altThemeB = false;
    private boolean altThemeC = false;

    @Override
    public void loadData() {
        super.loadData();
        final String sceneID = getIntent().getStringExtra("edit_scene_id");
        String sceneName = getIntent().getStringExtra("edit_scene_name");

        scene = Scenes.findSceneById(sceneID);

        // A missing id means a new scene. Its icon string and index both come from the scene count
        // minus two, and the icon wraps every 48: for example, 52 stored scenes give index 50 and
        // icon "2".
        if (scene == null) {
            isNewScene = true;
            scene = new Scene(sceneID, sceneName, (Scenes.getScenes().size() - 2) % 48 + "",  null, false);
            scene.setIndex(Scenes.getScenes().size() - 2);
        }

        nameText.setText(scene.getScnName());
        iconImage.setImageDrawable(UiUtils.getDrawable(this, SceneIconTable.getSceneIcon(scene.getIcon())));

        if (altThemeA) {
            iconImage.setBackgroundColor(Color.rgb((109), (169), (201)));
        }

        // The order matters: the lamp adapter is built from lights in initPageView, and the group
        // handlers in initGroupList call lightAdapter.refresh, so loadLights must run first.
        loadLights();
        initPageView();
        initGroupList();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        iconImage.setOnClickListener(this);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only users with high permission can rename; other users get no response to the
                // tap.
                if (!Pins.getInstance().isHighPermission()) {
                    return;
                }

                showConfirmDialog(
                    UiUtils.getString2(SceneEditActivity.this, R.string.change_sceneName),
                    UiUtils.getString2(SceneEditActivity.this, R.string.name_tip),
                    UiUtils.getString2(SceneEditActivity.this, R.string.please_input_sceneName),
                        scene.getScnName(),
                    UiUtils.getString2(SceneEditActivity.this, R.string.cancel), UiUtils.getAppString(R.string.done), null,
                        new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = getAlertDialog().getInput().trim();
                            // An empty name shows a toast and keeps the dialog open; a name that
                            // fails PinQrCode.isSafeName shows the input rule dialog instead.
                            if (TextUtils.isEmpty(newName)) {
                                showToastMessage(UiUtils.getString2(SceneEditActivity.this, R.string.cannot_no_name));
                            }
                            else if (PinQrCode.isSafeName(newName)) {
                                dismissAlertDialog();

                                nameText.setText(newName);

                                // The stored scene is updated and synced only when the name really
                                // changed and the scene already exists in Scenes; a new scene
                                // keeps the name on its local object until it is saved.
                                if (!scene.getScnName().equals(newName)) {
                                    scene.setScnName(newName);
                                    final Scene scene0 = Scenes.findSceneById(scene.getScnID());
                                    if (scene0 != null) {
                                        scene0.setScnName(newName);
                                        LampDataSync.syncWithActivity(SceneEditActivity.this);
                                    }
                                }

                            }
                            else {
                                showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                    UiUtils.getAppString(R.string.input_rule),
                                    UiUtils.getAppString(R.string.done));
                            }
                        }
                    });
            }
        });
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean b) {
                // Consumes the change made from code by syncSelectAllState and re-arms the flag,
                // so that change does not re-check every lamp.
                if (!suppressSelectAllCallback) {
                    suppressSelectAllCallback = true;
                    return;
                }
                // Without a connected device an info dialog is shown and the box is set back to
                // its previous state.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), UiUtils.getAppString(R.string.I_know));
                    switchButton.setChecked(!b);
                }
                else {
                    // Applies the box state to every lamp that is not offline, so offline lamps
                    // keep whatever flag they had.
                    for (int i = 0; i < lights.size(); i++) {
                        final Light light = lights.get(i);
                        if (light.getStatus() != LightStatus.OFFLINE) {
                            light.setChecked(b);
                        }
                    }
                    // While the pager is scrolling, the refresh is skipped unless isComputingLayout() returns
                    // false.
                    if (pageRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE || !pageRecycler.isComputingLayout()) {
                        lightAdapter.refresh();
                    }
                }
            }
        });
        prevButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // Each page button moves by one page; their visibility is managed by the page
                // judge listener in initPageView.
                pageRecycler.scrollToPage(pageRecycler.getCurrentPage() - 1);
            }
        });
        nextButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                pageRecycler.scrollToPage(pageRecycler.getCurrentPage() + 1);
            }
        });
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getString2(this, R.string.scene_edit));
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(UiUtils.getAppString(R.string.save));
        confirmTextView.setOnClickListener(this);

        iconImage = (ImageView) findViewById(R.id.img_scene_icon);
        nameText = (TextView) findViewById(R.id.tv_scene_name);
        groupList = (RecyclerView) findViewById(R.id.rv_groups);

        pageRecycler = (PageRecyclerView) findViewById(R.id.scene_page_recycleview);
        pageIndicator = (PageIndicatorView) findViewById(R.id.scene_page_indicator);
        indicatorLine = (LinearLayout) findViewById(R.id.line_indicator);
        selectAllBox = (CheckBox) findViewById(R.id.scene_all_select);

        prevButton = (Button) findViewById(R.id.pre);
        nextButton = (Button) findViewById(R.id.next);

        // The application package name selects one of three alternate themes; the else-if chain
        // sets at most one flag.
        if (getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            altThemeA = true;
        }
        else if (getApplicationInfo().packageName.equals("com.melrotia.elite.bluetooth.light3")) {
            altThemeB = true;
        }
        else if (getApplicationInfo().packageName.equals("com.melrotia.nicor.bluetooth.light3")) {
            altThemeC = true;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scenne_edit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onClick launches the icon picker with 10, and a result code of 10 carries the chosen
        // icon under edit_scene_icon_pos.
        if (resultCode == 10) {
            final String icon = data.getStringExtra("edit_scene_icon_pos");
            // As with renaming, only a changed icon on a scene already stored in Scenes triggers a
            // sync.
            if (!scene.getIcon().equals(icon)) {
                scene.setIcon(icon);

                final Scene scene0 = Scenes.findSceneById(scene.getScnID());
                if (scene0 != null) {
                    scene0.setIcon(icon);
                    LampDataSync.syncWithActivity(SceneEditActivity.this);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Entry point: the id and name travel as extras that loadData reads back, and an id not found
     * in Scenes opens the screen in new-scene mode.
     */
    public static void launch(BaseActivity activity, String sceneID, String sceneName) {
        final Intent intent = new Intent(activity, SceneEditActivity.class);
        intent.putExtra("edit_scene_id", sceneID);
        intent.putExtra("edit_scene_name", sceneName);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_scene_icon) {
            // Only users with high permission can open the icon picker.
            if (Pins.getInstance().isHighPermission()) {
                EditSceneMsgActivity.start(this, scene.getIcon(), 10);
            }
        }
        else if (id == R.id.title_tv_confirm) {
            onSaveClick();
        }
    }

    @Override
    protected void onDestroy() {
        // The checked flag lives on the shared Light objects, so it is cleared here to leave no
        // selection behind for other screens that use the same lamps.
        if (lights != null) {
            for (int i = 0; i < lights.size(); i++) {
                lights.get(i).setChecked(false);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the icon, which may have changed in the picker; the null checks skip the work
        // when the views or the adapter are not yet set.
        if (nameText != null && iconImage != null) {
            iconImage.setImageDrawable(UiUtils.getDrawable(this, SceneIconTable.getSceneIcon(scene.getIcon())));

            if (altThemeA) {
                iconImage.setBackgroundColor(Color.rgb((109), (169), (201)));
            }
        }
        if (lightAdapter != null) {
            // Both page buttons are hidden here, and the page judge listener decides when they
            // reappear.
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            lightAdapter.refresh();
        }
    }

    /**
     * A group row toggles all of its member lamps by mesh address. The row's own checked state is
     * kept by position in the group adapter's checked-states map, separately from the Light flags.
     */
    private void initGroupList() {
        groupAdapter = new GroupListAdapter(this, Groups.getGroups(), new GroupListAdapter.GroupActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                final Group group = Groups.getGroups().get(position);

                // Groups with no lamps are refused. Groups with offline lamps still toggle after a
                // warning, but setLightsCheckedByAddress leaves their offline members unchanged.
                if (!Groups.isExistLights(group)) {
                    showToastMessage(UiUtils.getAppString(R.string.group_no_light_scene));
                    return;
                }
                if (Groups.isExistOfflineLights(group)) {
                    showToastMessage(UiUtils.getAppString(R.string.group_offline_scene));
                }

                // A row tap flips the stored row state, and notifyDataSetChanged below redraws the
                // row checkbox to match it.
                if (groupAdapter.getCheckedStates().get(position)) {
                    groupAdapter.getCheckedStates().put(position, false);
                    if (group.getLights() != null && group.getLights().size() > 0) {
                        for (Light light : group.getLights()) {
                            setLightsCheckedByAddress(light.getMeshAddress(), false);
                        }
                    }
                }
                else {
                    groupAdapter.getCheckedStates().put(position, true);
                    if (group.getLights() != null && group.getLights().size() > 0) {
                        for (Light light : group.getLights()) {
                            setLightsCheckedByAddress(light.getMeshAddress(), true);
                        }
                    }
                }
                // syncSelectAllState runs after the flags change so the box reflects the new
                // count, and refresh redraws the lamp cells.
                groupAdapter.notifyDataSetChanged();
                syncSelectAllState();
                lightAdapter.refresh();
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                final List<Group> groups = Groups.getGroups();
                if (!Groups.isExistLights(groups.get(position))) {
                    showToastMessage(UiUtils.getString2(SceneEditActivity.this, R.string.group_no_light_dimming));
                    return true;
                }

                Group group = groups.get(position);
                if (group.isOnlyEmergencyLight()) {
                    EmergencyLampDimmingActivity.start(SceneEditActivity.this, groups.get(position).getGroupAddress(), true, 2);
                }
                else {
                    LightDimmingActivity.start(SceneEditActivity.this, groups.get(position).getGroupAddress(), true, 2);
                }
                return true;
            }

            @Override
            public void onItemChecked(int position, CompoundButton buttonView, boolean isChecked) {
                LogHelper.logInfo("onCheckedChanged", "position", position, "isChecked", isChecked);
                final Group group = Groups.getGroups().get(position);

                if (!Groups.isExistLights(group)) {
                    showToastMessage(UiUtils.getAppString(R.string.group_no_light_scene));
                    buttonView.setChecked(!isChecked);
                    return;
                }
                if (Groups.isExistOfflineLights(group)) {
                    showToastMessage(UiUtils.getAppString(R.string.group_offline_scene));
                }

                if (isChecked) {
                    groupAdapter.getCheckedStates().put(position, true);
                    if (group.getLights() != null && group.getLights().size() > 0) {
                        for (Light light : group.getLights()) {
                            setLightsCheckedByAddress(light.getMeshAddress(), true);
                        }
                    }
                }
                else {
                    groupAdapter.getCheckedStates().put(position, false);
                    if (group.getLights() != null && group.getLights().size() > 0) {
                        for (Light light : group.getLights()) {
                            setLightsCheckedByAddress(light.getMeshAddress(), false);
                        }
                    }
                }
                syncSelectAllState();
                lightAdapter.refresh();
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        final DividerItemDecoration divider = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, UiUtils.getTintedColor(this, R.attr.custom_attr_app_scene_edit_group_speratorline_color));
        groupList.setLayoutManager(layoutManager);
        groupList.addItemDecoration(divider);
        groupList.setAdapter(groupAdapter);
    }

    /**
     * Builds a new filtered list on each call but reuses the global Light objects, and resets each
     * flag from scene membership, so any flag left by another screen is overwritten.
     */
    private void loadLights() {
        lights = new ArrayList<>();
        selectedLights = scene.getLights();
        for (int i = 0; i < Lights.getLights().size(); i++) {
            final Light light = Lights.getLights().get(i);
            String type = light.getType();
            if (light.isOutSideDevice(type) || light.isSwitch(type) || !light.isKnownType()) {
                continue;
            }

            light.setChecked(isLightInScene(light.getMeshAddress()));
            lights.add(light);
        }

        syncSelectAllState();

        // The page indicator strip is hidden for eight or fewer lamps and shown from nine upward;
        // its background colour follows a theme attribute in each case.
        if (lights.size() <= 8) {
            indicatorLine.setVisibility(View.INVISIBLE);
            indicatorLine.setBackgroundColor(UiUtils.getTintedColor(this, R.attr.custom_attr_app_content_bg_color));
        }
        else {
            indicatorLine.setVisibility(View.VISIBLE);
            indicatorLine.setBackgroundColor(UiUtils.getTintedColor(this, R.attr.custom_attr_app_scene_edit_indicator_bg_color));
        }
    }

    private void initPageView() {
        if (lightAdapter == null) {
            initLightAdapter();
        }

        // The page callbacks change the buttons only while the page indicator is visible, so a
        // grid without an indicator never shows them.
        pageRecycler.setOnPageJudge(new PageRecyclerView.OnPageJudgeListener() {
            @Override
            public void onMiddlePage(int position) {
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSinglePage() {
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFirstPage() {
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLastPage() {
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                }
            }
        });

        pageRecycler.initPages(this, lightAdapter, 2, 4, pageIndicator);
    }

    /**
     * Saving needs a connected device and high permission; otherwise a dialog is shown and nothing
     * is stored.
     */
    private void onSaveClick() {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            return;
        }
        if (!Pins.getInstance().isHighPermission()) {
            showPermissionDeniedDialog();
            return;
        }
        verifyThenSave();
    }

    private void verifyThenSave() {
        // saveScene runs whether the data sync succeeds or fails, so a sync error never blocks
        // saving.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String msg, Exception e) { saveScene(); }

            @Override
            public void onSuccess(String t) { saveScene(); }
        });
    }

    /**
     * Matches by mesh address rather than by object, so a lamp counts as in the scene even when
     * the scene holds a different Light object with the same address.
     */
    private boolean isLightInScene(int address) {
        for (int i = 0; i < selectedLights.size(); i++) {
            if (selectedLights.get(i).getMeshAddress() == address) {
                return true;
            }
        }
        return false;
    }

    private void bindLampItem(final int position, LampHolder holder0) {
        // Guards against a negative position, which RecyclerView uses for a holder that is no
        // longer bound.
        if (position < 0) return;

        final Light light = lights.get(position);

        LightViewUpdater.updateLightView(light, position, holder0, this, true);

        // The listener is removed before setChecked, so rebinding a recycled holder does not fire
        // the previous cell's handler. The box shows the adapter's checked-states map, not the
        // Light flag.
        holder0.selectCheck.setOnCheckedChangeListener(null);
        holder0.selectCheck.setChecked(lightAdapter.getCheckedStates().get(position));
        holder0.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // An offline lamp cannot be toggled: the box is set back, and the map entry is
                // corrected at the holder's current adapter position.
                if (light.getStatus() == LightStatus.OFFLINE) {
                    showToastMessage(UiUtils.getAppString(R.string.lamp_offline_scene));
                    holder0.selectCheck.setChecked(!isChecked);
                    lightAdapter.getCheckedStates().put(holder0.getAdapterPosition(), !isChecked);
                    return;
                }

                // Updates both the Light flag and the map entry, then resyncs the select-all box.
                light.setChecked(isChecked);
                lightAdapter.getCheckedStates().put(position, isChecked);

                syncSelectAllState();
            }
        });

        holder0.nameText.setText(light.getLgtName());

        // Connected lamps get a highlight name colour that depends on the package; all other lamps
        // use the theme's lamp title colour.
        if (light.isConnected()) {
            if (altThemeA || getApplicationInfo().packageName.equals("com.melrotia.keilton.bluetooth.light3")
                    || getApplicationInfo().packageName.equals("com.aimlite.wave.bluetooth.light")) {
                holder0.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
            }
            else {
                holder0.nameText.setTextColor(UiUtils.getColor2(this, R.color.theme_color));
            }
        }
        else {
            holder0.nameText.setTextColor(UiUtils.getTintedColor(SceneEditActivity.this, R.attr.custom_attr_app_lamp_title_color));
        }
    }

    private void onLampItemClick(final int position, final View v) {
        // A cell tap toggles the Light flag directly, and offline lamps are refused with a toast.
        // The refresh then redraws the cell checkbox from the adapter state.
        final Light light = lights.get(position);

        if (light.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getString2(SceneEditActivity.this, R.string.lamp_offline_scene));
            return;
        }

        light.setChecked( !light.isChecked() );
        if (pageRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE || !pageRecycler.isComputingLayout()) {
            lightAdapter.refresh();
        }

        syncSelectAllState();
    }

    private boolean onLampItemLongClick(final int position, final View v) {
        // Opens the dimming screen for the single lamp address, or the emergency-lamp screen for
        // emergency lamps. Offline lamps show a toast instead, and the long press is always
        // consumed.
        final Light light = lights.get(position);

        if (light.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getString2(SceneEditActivity.this, R.string.lamp_offline_dimming));
            return true;
        }

        if (light.isEmergencyLamp()) {
            EmergencyLampDimmingActivity.start(SceneEditActivity.this, light.getMeshAddress(), false, 2);
        }
        else {
            LightDimmingActivity.start(SceneEditActivity.this, light.getMeshAddress(), false, 2);
        }
        return true;
    }

    private void initLightAdapter() {
        // The adapter callbacks delegate to the methods above. onItemChecked is empty because
        // bindLampItem attaches each cell's own checkbox listener.
        lightAdapter = new PageLampAdapter(pageRecycler, lights, new LampListAdapter.LampListListener() {
            @Override
            public LampHolder onCreateItem(ViewGroup parent, int viewType) {
                return new LampHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lamp_select, parent, false));
            }

            @Override
            public void onItemClick(View v, int position) {
                onLampItemClick(position, v);
            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                return onLampItemLongClick(position, v);
            }

            @Override
            public void onItemChecked(CompoundButton buttonView, boolean isChecked, int position) { }

            @Override
            public void onBindItem(LampHolder holder, int position) {
                bindLampItem(position, holder);
            }

            @Override
            public boolean onItemTouch(View v, MotionEvent event, int position) { return false; }
        });
    }

    private void syncSelectAllState() {
        // Touch the box only when its state disagrees with the count of checked lights. The flag
        // is cleared first so the select-all listener swallows this change made from code instead
        // of re-checking every light. With an empty list an unchecked box is left as it is.
        if (!selectAllBox.isChecked() && countCheckedLights() == lights.size() && lights.size() != 0 || selectAllBox.isChecked() && countCheckedLights() != lights.size()) {
            suppressSelectAllCallback = false;
            // For example, with 5 lamps all checked and the box off, the box is set on; after one
            // lamp is unchecked (4 of 5) with the box on, it is set off.
            selectAllBox.setChecked(countCheckedLights() == lights.size() && lights.size() != 0);
        }
    }

    private int countCheckedLights() {
        // Counts every lamp in lights, offline ones included.
        int count = 0;
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).isChecked()) {
                count++;
            }
        }
        return count;
    }

    private void setLightsCheckedByAddress(int address, boolean checked) {
        // Sets every shown lamp that has this address and is online; an address that belongs only
        // to a filtered-out device matches nothing.
        for (int i = 0; i < lights.size(); i++) {
            final Light light = lights.get(i);
            if (light.getMeshAddress() == address && light.getStatus() != LightStatus.OFFLINE) {
                light.setChecked(checked);
            }
        }
    }

    private void saveScene() {
        if (isNewScene) {
            // If the new scene's id already exists in Scenes, the scene takes the next id from
            // AddressAllocator instead; creation stops with a dialog at 127 scenes or when the
            // allocator returns -1.
            if (Scenes.findSceneById(scene.getScnID()) != null) {
                final int nextID = AddressAllocator.nextSceneId(false);

                if (Scenes.getScenes().size() >= 127 || nextID == -1) {
                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.scene_too_much),
                        UiUtils.getAppString(R.string.I_know));
                    return;
                }

                scene.setScnID(nextID + "");
                scene.setIndex(Scenes.getScenes().size() - 2);
            }
            Scenes.getScenes().add(scene);
        }
        else {
            // An existing scene is looked up again; a null result, for a scene no longer stored,
            // falls through to the warning branch below.
            scene = Scenes.findSceneById(scene.getScnID());
        }

        if (scene != null) {
            // Rebuilds the lamp list in place from the checked flags, so unchecked lamps drop out
            // of the scene.
            selectedLights.clear();
            for (int i = 0; i < lights.size(); i++) {
                if (lights.get(i).isChecked()) {
                    selectedLights.add(lights.get(i));
                }
            }

            scene.setLights(selectedLights);

            final List<DeviceStatus> statusList = new ArrayList<>();

            for (int i = 0; i < selectedLights.size(); i++) {
                int r = Color.red(selectedLights.get(i).getColor());

                // For UD floor temperature lamps the green slot carries the power value instead of
                // the colour's green channel.
                int g = selectedLights.get(i).isUDFloorTempLight() ?
                    selectedLights.get(i).getPowerValue() :
                    Color.green(selectedLights.get(i).getColor());

                int b = Color.blue(selectedLights.get(i).getColor());

                // Each status records the lamp's brightness, the three colour values, the lamp id
                // and the temperature, which sendSceneStatus later turns into bytes.
                final DeviceStatus ds = new DeviceStatus(selectedLights.get(i).getBrightness(), r, g, b, selectedLights.get(i).getLgtID(), selectedLights.get(i).getTemperature());

                statusList.add(ds);
            }

            scene.setDeviceStatuses(statusList);

            // Mode 0 goes to every device (address -1); each light's state then follows with mode 1.
            byte[] el = new byte[] { 0, (byte) Integer.parseInt(scene.getScnID()) };
            TelinkLightService.getInstance().sendCommand((byte) 0xEE, -1, el);

            // countedSequence emits one index per status, so statusList.get(index) sends each lamp
            // in turn; the screen closes on completion or on error.
            RxTimers.countedSequence(statusList.size()).subscribe(new SimpleObserver<Long>() {
                @Override
                public void onSubscribe(Disposable d) { }

                @Override
                public void onNext(Long aLong) {
                    sendSceneStatus(statusList.get(aLong.intValue()));
                }

                @Override
                public void onComplete() {
                    dismissLoadingDialog();
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    dismissLoadingDialog();
                    finish();
                }

            });
        }
        else {
            // Nothing is sent when the scene is not found.
            LogHelper.logWarn("该场景灯具数据已被覆盖，被删除");
        }
    }

    /**
     * Builds a mode-1 scene command for one lamp and sends it to the lamp id parsed from the
     * status.
     */
    private void sendSceneStatus(DeviceStatus status) {
        int deviceID = Integer.parseInt(status.getDeviceID());
        // The decimal scene id is narrowed to one byte; by Java byte conversion, for example, 12
        // stays 12 and 200 becomes -56, which has the same low eight bits.
        byte scene = (byte) Integer.parseInt(this.scene.getScnID());

        // Only the low eight bits of the temperature are kept.
        byte b = (byte) (status.getTemperature() & 0xFF);
        byte v = (byte) status.getBrightness();

        byte r, g0, b0;
        Light lamp = Lights.getByLgtId(String.valueOf(deviceID));

        // Temperature lamps send the temperature in the first colour byte, and UD floor
        // temperature lamps send 0 there.
        if (lamp != null && lamp.isTempLight()) {
            r = (byte) (status.getTemperature() & 0xFF);
            g0 = (byte) (status.getG() & 0xFF);
            b0 = (byte) (status.getB() & 0xFF);
        }
        else if (lamp != null && lamp.isUDFloorTempLight()) {
            r = 0;
            g0 = (byte) (status.getG() & 0xFF);
            b0 = (byte) (status.getB() & 0xFF);
        }
        else {
            // Every other lamp, RGB or not, sends the red, green and blue values stored in the
            // status.
            if (lamp != null && lamp.isRGBLight()) {
                r = (byte) (status.getR() & 0xFF);
                g0 = (byte) (status.getG() & 0xFF);
                b0 = (byte) (status.getB() & 0xFF);
            } else {
                r = (byte) (status.getR() & 0xFF);
                g0 = (byte) (status.getG() & 0xFF);
                b0 = (byte) (status.getB() & 0xFF);
            }
        }
        
        LogHelper.logInfo("ldk--scene", "sceneId=" + scene + ",R= " + r + " g= " + g0 + " B= " + b0 + " topB= " + v + " temperature= " + b + " bottomB= " + b);
        
        // Payload order is mode 1, scene id, brightness, the three colour bytes, then the
        // temperature byte.
        byte[] ee = new byte[] { 1, scene, v, r, g0, b0, b };

        TelinkLightService.getInstance().sendCommand((byte) 0xEE, deviceID, ee);
    }
}
