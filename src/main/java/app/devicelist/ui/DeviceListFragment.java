/*
 * Displays the mesh's lights as a four-column grid whose index 0 is a synthetic "all lights"
 * entry, and turns taps, double taps, long presses, drags and edit-mode checks into light commands
 * or dimming screens. loadLights rebuilds lightList from the global Lights store, ensureHeaderItem
 * sorts it by the saved rule and puts a fresh header first, and the adapter renders each row
 * through bindItem. Device notifications arrive in handleDeviceStatusUpdate, which updates Light
 * objects in place and posts a per-row refresh to RefreshHandler. pendingLight, pendingView and
 * lastTouchedPosition track the last touched tile and are cleared by resetPendingState before most
 * actions, while isPageVisible gates refreshList.
 */
package app.devicelist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.emergency_lamp.EmergencyLampDimmingActivity;
import com.melrotia.bluetooth.light.activity.scan.NearbyLampActivity;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.EmergencyLamp;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.GridSpacingItemDecoration;
import com.melrotia.bluetooth.light.widget.MyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.LampHolder;
import app.adapter.LampListAdapter;
import app.adapter.SortAdapter;
import app.base.BaseFragment;
import app.ble.decode.DeviceStatusDecoder;
import app.callback.ResultCallback;
import command.CommandBuilder;
import command.CommandFactory;
import command.ConfigCommandBuilder;
import app.dimming2.DimmingDialogFragment;
import status.LightStatus;
import rx.SimpleObserver;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.LightSorter;
import app.util.RxTimers;
import app.util.LightViewUpdater;
import app.util.LogHelper;
import app.util.ProgressAnimateManager;
import app.util.SetTimeUtil;
import app.util.UiUtils;
import app.util.LightPrefs;

import io.reactivex.disposables.Disposable;

/**
 * Position 0 of lightList is always the header (type "-1"), so counts shown to the user use
 * lightList.size() - 1 and the per-light gesture handlers treat position 0 separately.
 */
public final class DeviceListFragment extends BaseFragment {

    /**
     * Saved sort rule: the option index times two, plus one for that option's second variant;
     * showSortPopup reads it from LightPrefs and writes the toggled value back.
     */
    private int sortType;

    private MyRecyclerView recyclerView;

    private LampListAdapter adapter;
    private RelativeLayout deleteBar;
    private CheckBox allCheckBox;
    private TextView checkCountText;

    private Button deleteAllButton;
    private boolean isPageVisible;
    private LinearLayout emptyView;
    private Button scanButton;
    private boolean isEditMode;
    /**
     * Set when a long press opens a dimming screen; while set, onItemTouch stops forwarding moves
     * to an already determined drag dialog. onResume clears it.
     */
    private boolean longPressHandled = false;
    private float screenDensity = 1.f;
    private boolean isEliteBuild = false;
    private boolean isNicorBuild = false;
    /**
     * Refilled in place by loadLights; index 0 is the header once any light is listed, and the
     * list is empty when no known light exists.
     */
    private List<Light> lightList;
    /**
     * Counts skips of the last queued delete address in deleteSelectedLights; it starts at 0 and
     * nothing in this class sets it back.
     */
    private int deleteStep = 0;
    /**
     * Created lazily on the first ACTION_MOVE and reused; its gesture mode decides whether moves
     * open the dimming dialog, and while it is showing RefreshHandler skips row refreshes.
     */
    private DimmingDialogFragment dragSelector;
    /**
     * Touch-down coordinates in pixels; ACTION_MOVE measures its distance from them to decide when
     * a drag has started.
     */
    private float downX;
    private float downY;
    /**
     * Light targeted by the double-tap brightness toggle; resetPendingState adopts a light only
     * when none is pending, while onSecondTap overwrites it directly.
     */
    private Light pendingLight = null;
    private View pendingView = null;
    /**
     * Row refreshed by resetPendingState; it is replaced only when unset or when -1 is passed, so
     * the first touched row stays recorded until a full reset.
     */
    private int lastTouchedPosition = -1;
    /**
     * Row of the double-tapped light, refreshed by brightnessToggleTask after each brightness
     * change.
     */
    private int longClickPosition = -1;
    /**
     * Carries both delayed runnables (tap counting, brightness toggle) and the MSG_REFRESH and
     * MSG_SCAN messages.
     */
    private RefreshHandler handler = new RefreshHandler(this);
    /**
     * Taps received within the 400 ms window opened by the first tap; read and zeroed by the
     * delayed runnable in createAdapter.
     */
    private int clickCount = 0;
    // Set while a double tap's brightness toggle runs; a paused page holds it until it resumes.
    private boolean brightnessToggleActive;
    Runnable brightnessToggleTask = new Runnable() {
        @Override
        public void run() {
            // First runs 500 ms after a double tap, then reposts itself every 1800 ms until
            // resetPendingState removes it, held while the page is paused. The pending
            // light keeps alternating between 100 and 1.
            // pendingLight is read without a null check; onSecondTap always sets it before
            // posting.
            if (pendingLight.getStatus() == LightStatus.OFF
                    || pendingLight.getBrightness() == 1
                    || pendingLight.getBrightness() == 10
                    || pendingLight.getBrightness() == pendingLight.getMinPwmBrightness()) {
                // Off, or at the low end (1, 10 or the PWM minimum): the light jumps to 100 and is
                // switched on with its auto flag cleared.
                pendingLight.setLastBrightness2(100);
                pendingLight.setBrightness(pendingLight.getLastBrightness2());
                pendingLight.setStatus(LightStatus.ON);
                pendingLight.setAuto(false);
                LightCommands.sendRawParams(pendingLight.getMeshAddress(), pendingLight.getBrightness(), 0, 0, false);
            } else if (pendingLight.getStatus() == LightStatus.ON
                    || pendingLight.getBrightness() == 100
                    || pendingLight.getBrightness() == pendingLight.getMaxBrightness()) {
                // Reached only when the first branch did not match; the current level is saved in
                // both last-brightness fields before dropping to 1. Example: an ON light at 60
                // stores 60 and goes to 1, and the next run sees 1 and returns it to 100.
                pendingLight.setLastBrightness(pendingLight.getBrightness());
                pendingLight.setLastBrightness2(pendingLight.getBrightness());
                pendingLight.setBrightness(1);
                pendingLight.setAuto(false);
                pendingLight.setStatus(LightStatus.ON);
                LightCommands.sendRawParams(pendingLight.getMeshAddress(), pendingLight.getBrightness(), 0, 0, false);
            }
            // The row is skipped only when the list is both scrolling and computing layout; either
            // condition alone still refreshes. The same guard precedes each adapter refresh in
            // this class.
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
                // do nothing
            } else {
                if (longClickPosition != -1) {
                    adapter.refreshItem(longClickPosition);
                }
            }
            // Rescheduling is unconditional; resetPendingState ends the cycle and
            // holdBrightnessToggle holds it while the page is paused.
            handler.postDelayed(this, 1800);
        }
    };

    /**
     * 10秒后从灯、组和场景数据中移除已删除的灯并同步数据
     */
    private void deleteLightsFromMesh(List<Integer> meshAddresses) {
        ((MainActivity) activity).disconnectMesh();
        // java.util.Timer runs this task on its own background thread 10000 ms after
        // disconnectMesh has been called on MainActivity.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Addresses with no Light in the store are ignored; a found light is removed from
                // the global list and from every group and scene list that holds it.
                for (int meshAddress : meshAddresses) {
                    Light light = Lights.getByMeshAddress(meshAddress);
                    if (light != null) {
                        if (Lights.getLights().contains(light)) {
                            Lights.getLights().remove(light);
                        }
                        List<Group> groups = Groups.getGroups();
                        for (Group group : groups) {
                            List<Light> groupLight = group.getLights();
                            if (groupLight.contains(light)) {
                                groupLight.remove(light);
                            }
                        }
                        List<Scene> scenes = Scenes.getScenes();
                        for (Scene scene : scenes) {
                            List<Light> sceneLight = scene.getLights();
                            if (sceneLight.contains(light)) {
                                sceneLight.remove(light);
                            }
                        }
                    }
                }

                // The store is synced after the removals; success and error end the same way,
                // closing the loading dialog and leaving edit mode.
                LampDataSync.startSync(activity, new ResultCallback<String>() {
                    @Override
                    public void onError(String tag, Exception e) {
                        activity.dismissLoadingDialog();
                        exitEditMode();
                    }

                    @Override
                    public void onSuccess(String result) {
                        activity.dismissLoadingDialog();
                        exitEditMode();
                    }
                });
            }
        }, 10000);
    }

    /**
     * Used by cancel, back, hiding, the delete dialog's cancel and the end of a deletion; it
     * restores the title bar, clears every check flag including the header's, and reloads the
     * list.
     */
    private void exitEditMode() {
        deleteBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.VISIBLE);
        titleIcon.setVisibility(View.VISIBLE);
        // If the box was checked, this fires its listener in bindListeners, which also resets
        // pending state and refreshes.
        allCheckBox.setChecked(false);
        for (int i = 0; i < lightList.size(); i++) {
            lightList.get(i).setChecked(false);
        }
        isEditMode = false;
        // Status refresh (5 rounds, 2000 ms apart) is turned on at every exit from edit mode,
        // including cancel.
        CommandBuilder ineBuilder = CommandFactory.createCommandBuilder();
        ineBuilder.setRetryCount(5);
        ineBuilder.setTimeout(2000);
        TelinkLightService.getInstance().autoRefreshNotify(true, ineBuilder);
        refreshList();
    }

    /**
     * Starts at index 1 so the header is never counted. Example: [header, A checked, B unchecked,
     * C checked] gives 2.
     */
    private int countCheckedLights() {
        int result = 0;
        for (int j = 1; j < lightList.size(); j++) {
            if (lightList.get(j).isChecked()) {
                result++;
            }
        }
        return result;
    }

    private Light findLightByMeshAddress(int meshAddr) {
        // Linear scan for the first listed light with this address; an exception during the scan
        // is printed and the method returns null, the same as no match.
        try {
            for (Light l : lightList) {
                if (l != null && l.getMeshAddress() == meshAddr) {
                    return l;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean updateEmptyState() {
        // An empty list means no known light passed loadLights, so the grid, Select button and
        // delete bar are hidden in favor of the empty view, and false tells refreshList to skip
        // the adapter refresh.
        if (this.lightList.size() == 0) {
            this.selectButton.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
            deleteBar.setVisibility(View.GONE);
            return false;
        }
        // The Select button stays hidden in edit mode, where the cancel button takes its place.
        if (!isEditMode) {
            this.selectButton.setVisibility(View.VISIBLE);
        }
        this.emptyView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * The header counts as selected when any listed light is ON; the header itself is created OFF
     * so it never counts. Example: lights OFF, ON and OFFLINE make the header selected.
     */
    private void syncAllSelected() {
        boolean isCheck = false;
        for (Light l : lightList) {
            if (l.getStatus() == LightStatus.ON) {
                isCheck = true;
                break;
            }
        }
        // Guards the empty list, which has no header to update.
        if (lightList.size() > 0) {
            lightList.get(0).setSelected(isCheck);
        }
    }

    /**
     * 设置recyclerview属性
     */
    private void setupRecyclerView() {
        // A new adapter is created on every call and given the current lightList; onStart calls
        // this each time the fragment starts.
        createAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The span count passed here must match the layout manager's four columns.
        // onStart runs this again on every return, and the spacing is added only once.
        if (recyclerView.getItemDecorationCount() == 0) {
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(UiUtils.dpToPx(activity, 20), 4);
            recyclerView.addItemDecoration(decoration);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    private void startScan() {
        // Scanning needs the high permission level; without it only the denial dialog is shown.
        if (!Pins.getInstance().isHighPermission()) {
            activity.showPermissionDeniedDialog();
            return;
        }
        ((MainActivity) activity).onConnectionLost(true);
        TelinkLightService.getInstance().startScan();
        Intent intent = new Intent(activity, NearbyLampActivity.class);
        startActivity(intent);
    }

    /**
     * 绑定item数据
     */
    private void bindItem(final int position, final LampHolder myViewHolder) {
        // A negative position, such as a holder not yet bound, is ignored.
        if (position < 0) {
            return;
        }
        final Light light = lightList.get(position);

        // The header tile shows only the all-lights icon, chosen by the selected flag that
        // syncAllSelected maintains, and its connected flag is forced false.
        if (position == 0) {
            myViewHolder.autoIcon.setVisibility(View.GONE);
            myViewHolder.typeIcon.setVisibility(View.VISIBLE);
            if (light.isSelected()) {
                myViewHolder.typeIcon.setImageResource(R.drawable.layer_all_light_open);
            } else {
                myViewHolder.typeIcon.setImageResource(R.drawable.layer_all_light_close);
            }
            myViewHolder.stateIcon.setVisibility(View.GONE);
            myViewHolder.selectCheck.setVisibility(View.GONE);
            myViewHolder.topBrightness.setVisibility(View.GONE);
            myViewHolder.bottomBrightness.setVisibility(View.GONE);
            myViewHolder.brightness.setVisibility(View.INVISIBLE);
            myViewHolder.nameText.setText(UiUtils.getAppString(R.string.all_lamp_btn));
            myViewHolder.nameText.setTextColor(UiUtils.getTintedColor(activity, R.attr.custom_attr_app_lamp_title_color));
            light.setConnected(false);
        } else {
            LightViewUpdater.updateLightView(light, position, myViewHolder, activity, true);
            // The old listener is removed first so restoring the check state of a recycled holder
            // cannot fire a listener bound to another position.
            myViewHolder.selectCheck.setOnCheckedChangeListener(null);
            if (isEditMode) {
                myViewHolder.selectCheck.setVisibility(View.VISIBLE);
                myViewHolder.selectCheck.setChecked(adapter.getCheckedStates().get(position));
            } else {
                myViewHolder.selectCheck.setVisibility(View.GONE);
            }

            myViewHolder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    light.setChecked(isChecked);
                    adapter.getCheckedStates().put(position, isChecked);
                    // Keeps the all-select box in step: it turns on when every real light (size -
                    // 1) is checked and off as soon as one is not. Example: with three lights,
                    // checking the third makes the count 3, equal to size - 1, so the box turns on
                    // and its own listener runs.
                    if ((!allCheckBox.isChecked() && countCheckedLights() == lightList.size() - 1) || (allCheckBox.isChecked() && countCheckedLights() != lightList.size() - 1)) {
                        allCheckBox.setChecked(!allCheckBox.isChecked());
                    }
                    // Shows the checked count against the light count, both without the header.
                    checkCountText.setText(String.format(UiUtils.getAppString(R.string.check_lamp_count), countCheckedLights(), lightList.size() - 1));
                }
            });

            myViewHolder.nameText.setText(light.getLgtName());
            // Connected lights get the light text color; the rest use the theme's lamp title
            // color.
            if(light.isConnected()){
                String packName = this.activity.getApplicationInfo().packageName;
                if(packName.equals("com.keystone.smartloop.light3") ||
                        packName.equals("com.melrotia.ledVance.bluetooth.light3") ||
                        packName.equals("com.melrotia.skyfiBlu.bluetooth.light3") ||
                        packName.equals("com.aimlite.wave.bluetooth.light")){
                    myViewHolder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
                }
                else{
                    myViewHolder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
                }

            }
            else{
                myViewHolder.nameText.setTextColor(UiUtils.getTintedColor(activity, R.attr.custom_attr_app_lamp_title_color));
            }
        }
    }

    private void onItemCheckChanged(CompoundButton buttonView, boolean isChecked, int position) {
        Light light = lightList.get(position);
        // A light with a null view is restored to full brightness if it is the pending double-tap
        // light (see resetPendingState).
        resetPendingState(light, null, position);
        if (isChecked) {
            light.setChecked(true);
            buttonView.setChecked(true);
        } else {
            light.setChecked(false);
            buttonView.setChecked(false);
        }
        // Same count text as the checkbox listener in bindItem.
        checkCountText.setText(String.format(UiUtils.getAppString(R.string.check_lamp_count), countCheckedLights(), lightList.size() - 1));
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
            // do nothing
        } else {
            adapter.refreshItem(position);
        }
    }

    private void toggleLightPower(final int position, View view) {
        // NO_POSITION arrives for a holder that has left the adapter; nothing happens.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Light light = lightList.get(position);
        if (position == 0) {
            // The all-lights switch needs a connected device; without one a toast is shown and no
            // local state changes.
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showToast(UiUtils.getString2(activity, R.string.lamp_offline_dimming));
                return;
            }
            resetPendingState(null, null, -1);
            // The header's selected flag flips first and picks the command: selected sends
            // sendPowerModeAlt to address 65535, unselected sends sendPowerMode.
            light.setSelected(!light.isSelected());
            if (light.isSelected()) {
                LightCommands.sendPowerModeAlt(65535, 0, 0);
            } else {
                LightCommands.sendPowerMode(65535, 0, 0);
            }
            // Mirrors the command locally on every non-header light that is not OFFLINE, so the
            // grid updates without waiting for notifications.
            for (int j = 0; j < lightList.size(); j++) {
                if (j != 0) {
                    Light o = lightList.get(j);
                    if (light.isSelected()) {
                        if (o.getStatus() != LightStatus.OFFLINE) {
                            o.setStatus(LightStatus.ON);
                            // Turning on restores lastBrightness2 and derives the tile color from
                            // the dimming type.
                            o.setBrightness(o.getLastBrightness2());
                            switch (o.getDimmingType()) {
                                case "1":
                                    o.setColor(UiUtils.getGrayColorByPercent(o.getBrightness()));
                                    break;
                                case "2":
                                    // The color table is keyed by temperature + 1, and its color
                                    // is scaled by brightness as a fraction.
                                    String hexColor1 = ColorComparisonTable.getColor("" + (o.getTemperature() + 1));
                                    int color = Color.parseColor(hexColor1);
                                    o.setColor(UiUtils.adjustColorBrightness(color, o.getBrightness() / 100f));
                                    break;
                                case "3":
                                    // Hue and saturation are stored as 0-100. Example: hue 50,
                                    // saturation 80 and brightness 40 give HSV (180, 0.8, 0.4).
                                    o.setColor(Color.HSVToColor(new float[]{o.getHue() / 100f * 360, o.getSaturation() / 100f, o.getBrightness() / 100f}));
                                    break;
                                case "5":
                                    o.setColor(Color.WHITE);
                                    break;
                            }
                        }
                    } else {
                        // Turning off saves the current level in both last-brightness fields so
                        // the next switch-on can restore it, then zeros brightness and paints the
                        // tile black.
                        if (o.getStatus() != LightStatus.OFFLINE) {
                            o.setStatus(LightStatus.OFF);
                            o.setLastBrightness(o.getBrightness());
                            o.setLastBrightness2(o.getBrightness());
                            o.setBrightness(0);
                            o.setColor(Color.BLACK);
                        }
                    }
                }
            }
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
                // do nothing
            } else {
                // The whole list is refreshed because every tile may have changed.
                adapter.refresh();
            }
        } else {
            // Ends any running double-tap toggle and makes this tile the last touched one.
            resetPendingState(light, view, position);
            int meshAddr = light.getMeshAddress();
            // An emergency lamp opens its dimming screen instead of toggling, even when offline.
            if (light.isEmergencyLamp()) {
                EmergencyLampDimmingActivity.start(activity, meshAddr, false, 0);
            }
            // 开关灯
            else {
                if (light.getStatus() == LightStatus.OFFLINE) {
                    showToast(UiUtils.getString2(activity, R.string.lamp_offline_dimming));
                    return;
                }
                // OFF to ON restores lastBrightness2, clears lastBrightness and recolors the tile
                // before sending sendPowerModeAlt to this one address.
                if (light.getStatus() == LightStatus.OFF) {
                    light.setBrightness(light.getLastBrightness2());
                    light.setLastBrightness(0);
                    light.setStatus(LightStatus.ON);
                    /*判断全部是否按亮*/
                    this.syncAllSelected();
                    /*判断颜色*/
                    String dimmingType1 = light.getDimmingType();
                    switch (dimmingType1) {
                        case "1":
                            light.setColor(UiUtils.getGrayColorByPercent(light.getBrightness()));
                            break;
                        case "2":
                            String hexColor2 = ColorComparisonTable.getColor("" + (light.getTemperature() + 1));
                            int color = Color.parseColor(hexColor2);
                            light.setColor(UiUtils.adjustColorBrightness(color, light.getBrightness() / 100f));
                            break;
                        case "3":
                            light.setColor(Color.HSVToColor(new float[]{light.getHue() / 100f * 360, light.getSaturation() / 100f, light.getBrightness() / 100f}));
                            break;
                        case "5":
                            light.setColor(Color.WHITE);
                            break;
                    }
                    LightCommands.sendPowerModeAlt(meshAddr, 0, 0);
                }
                //判断灯是否亮
                else if (light.getStatus() == LightStatus.ON) {
                    // ON to OFF repeats the all-lights off path for one light; syncAllSelected
                    // runs before the command so the header flag already matches.
                    light.setLastBrightness(light.getBrightness());
                    light.setLastBrightness2(light.getBrightness());
                    light.setBrightness(0);
                    light.setStatus(LightStatus.OFF);
                    light.setColor(Color.BLACK);
                    /*判断全部是否按亮*/
                    this.syncAllSelected();
                    LightCommands.sendPowerMode(meshAddr, 0, 0);
                }
            }
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
                // do nothing
            } else {
                // The header row is refreshed too because syncAllSelected may have changed its
                // icon.
                adapter.refreshItem(0);
                adapter.refreshItem(position);
            }
        }
    }

    /**
     * Handles the second tap of a double tap: after its checks it highlights the tile and
     * schedules brightnessToggleTask 500 ms later.
     */
    private void onSecondTap(int position, View view) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position == 0) {
            return;
        }
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showToast(UiUtils.getString2(activity, R.string.login_failed));
            return;
        }

        Light light = lightList.get(position);
        // Outside devices and smart sockets get no brightness toggle.
        if (light.isOutSideDevice() || light.isSmartSocket()) {
            return;
        }
        // Scanning is disabled before the offline check, so it stays disabled when an offline
        // light only shows the toast.
        TelinkLightService.getInstance().setScanEnabled(false);
        // 设备离线不可以控制单灯
        if (light.getStatus() == LightStatus.OFFLINE) {
            showToast(UiUtils.getString2(activity, R.string.lamp_offline_dimming));
            return;
        }
        // Clears the previous highlight and toggle before this tile becomes pendingLight and
        // pendingView.
        resetPendingState(light, view, position);
        view.setBackground(UiUtils.getDrawable(activity, R.drawable.double_click_bg));
        pendingLight = light;
        pendingView = view;
        longClickPosition = position;
        // brightnessToggleActive lets holdBrightnessToggle repost the task after a pause;
        // resetPendingState clears it.
        handler.postDelayed(brightnessToggleTask, 500);
        brightnessToggleActive = true;
    }

    // Stops the brightness toggle while the page is paused and starts it again once it resumes.
    private void holdBrightnessToggle() {
        // The queued run is removed first so a resume never leaves two copies queued.
        handler.removeCallbacks(brightnessToggleTask);
        if (brightnessToggleActive && isResumed()) {
            handler.postDelayed(brightnessToggleTask, 500);
        }
    }

    /**
     * Returning true consumes the long press; false is returned only in edit mode for an online
     * light, leaving the event to the list.
     */
    private boolean onItemLongPress(final int position, View view) {
        if (position == RecyclerView.NO_POSITION) {
            return true;
        }
        if (position == 0) {
            return true;
        }
        // If a drag has already put the dialog into a non-zero gesture mode, the long press is
        // consumed without action.
        if (dragSelector != null && dragSelector.isModeDetermined()) {
            if (dragSelector.getGestureMode() != 0) return true;
        }
        Light light = lightList.get(position);
        resetPendingState(light, view, position);
        // 根据是否是紧急灯跳转不同页面
        if (light.getStatus() != LightStatus.OFFLINE) {
            if (isEditMode) {
                return false;
            }
            // Marks the long press as handled so later moves in the same gesture stop driving the
            // dimming dialog.
            longPressHandled = true;
            if (light.isEmergencyLamp()) {
                EmergencyLampDimmingActivity.start(activity, light.getMeshAddress(), false, 0);
            } else {
                LightDimmingActivity.start(activity, light.getMeshAddress(), false, 0);
            }
        } else {
            // Offline emergency lamps can still open their dimming screen; other offline lights
            // only show a toast.
            if (light.isEmergencyLamp()) {
                EmergencyLampDimmingActivity.start(activity, light.getMeshAddress(), false, 0);
            } else {
                showToast(UiUtils.getString2(activity, R.string.lamp_offline_dimming));
            }
        }
        return true;
    }

    /**
     * 删除选中的灯，当前连接的灯最后删除
     */
    private void deleteSelectedLights() {
        final List<Integer> checkedMeshAddresses = Lights.getCheckLight();
        for (int i = 0; i < checkedMeshAddresses.size(); i++) {
            if (TelinkLightApplication.getInstance().getConnectDevice() != null) {
                // 当前连接的灯移到最后
                if (checkedMeshAddresses.get(i) == TelinkLightApplication.getInstance().getConnectDevice().meshAddress) {
                    checkedMeshAddresses.remove(i);
                    checkedMeshAddresses.add(TelinkLightApplication.getInstance().getConnectDevice().meshAddress);
                }
            }
        }
        // Each emission is used as an index into checkedMeshAddresses and sends command 0xe3 with
        // payload 0x01 to that address; completion starts the delayed removal in
        // deleteLightsFromMesh.
        RxTimers.retryWithDefaults(checkedMeshAddresses.size()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long t) {
                LogHelper.logInfo("delete", "onNext", t);
                // On the first emission for the last index no command is sent and deleteStep
                // becomes 1; later emissions for that index send it.
                if (t == checkedMeshAddresses.size() - 1 && deleteStep == 0) {
                    deleteStep++;
                    return;
                }
                int address = checkedMeshAddresses.get(Long.valueOf(t).intValue());
                TelinkLightService.getInstance().sendCommand((byte) 0xe3,
                        address, new byte[]{0x01});
            }

            @Override
            public void onError(Throwable e) {
                // An error closes the loading dialog and leaves edit mode without removing
                // anything from the store.
                activity.dismissLoadingDialog();
                exitEditMode();
            }

            @Override
            public void onComplete() {
                deleteLightsFromMesh(checkedMeshAddresses);
            }
        });
    }

    /**
     * Edit mode swaps Select for Cancel, hides the title icon and shows the delete bar;
     * showSelectionControls sets isEditMode before refreshList rebinds the rows with checkboxes.
     */
    private void enterEditMode() {
        selectButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        titleIcon.setVisibility(View.GONE);
        deleteBar.setVisibility(View.VISIBLE);
        showSelectionControls();
        refreshList();
        checkCountText.setText(String.format(UiUtils.getAppString(R.string.check_lamp_count), countCheckedLights(), lightList.size() - 1));
    }

    private void showSortPopup(View anchor) {
        sortType = LightPrefs.getLampSortRule();
        int selected = 0;
        // Rules 0-7 map pairwise to highlighted rows 0-3. Example: a stored rule of 5 highlights
        // row 2.
        switch (sortType) {
            case 0:
            case 1:
                selected = 0;
                break;
            case 2:
            case 3:
                selected = 1;
                break;
            case 4:
            case 5:
                selected = 2;
                break;
            case 7:
            case 6:
                selected = 3;
                break;
        }
        List<String> conunList = new ArrayList<>();
        conunList.add(UiUtils.getAppString(R.string.sort_by_name));
        conunList.add(UiUtils.getAppString(R.string.sort_by_type));
        conunList.add(UiUtils.getAppString(R.string.sort_by_id));
        conunList.add(UiUtils.getAppString(R.string.sort_by_rssi));
        conunList.add(UiUtils.getAppString(R.string.sort_reconnect));

        //第一步 加载布局
        View popV = activity.getLayoutInflater().inflate(R.layout.pop_light_sort, null);
        //第二步 运行时测量View的宽高，否则宽高为0
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        //第三步 找到popV中的RecyclerView
        RecyclerView listView = (RecyclerView) popV.findViewById(R.id.sort_rule_lv);
        listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, UiUtils.getAppColor(R.color.white)));
        final SortAdapter adapter = new SortAdapter(conunList, selected, conunList.size() - 1, null);
        listView.setAdapter(adapter);

        //调用listView.measure()后可以获得宽高
        listView.measure(widthMeasureSpec, heightMeasureSpec);

        int mListViewWidth = listView.getMeasuredWidth();

        //第四步 初始化popWindow
        PopupWindow popWindow = new PopupWindow(popV, mListViewWidth + 80 - 2, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        popWindow.setBackgroundDrawable(new ColorDrawable(UiUtils.getColor2(activity, R.color.transparent)));
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        //更新popupWindow
        popWindow.update();
        // 将popWindow显示为窗口中指定视图的下拉列表。第二个参数用于设置相对anchorView的水平偏移
        popWindow.showAsDropDown(anchor, -((mListViewWidth + 80) / 2 - anchor.getWidth() / 2), 0);

        adapter.setOnSortListener(new SortAdapter.SortListener() {
            @Override
            public void onSortClick(View view, final int position) {
                // Row 4 does not sort: it re-enables scanning, calls onConnectionLost(true) on
                // MainActivity and sends message 7 to its handler after 1000 ms.
                if (position == 4) {
                    popWindow.dismiss();
                    if (activity instanceof MainActivity) {
                        TelinkLightService.getInstance().setScanEnabled(true);
                        ((MainActivity) activity).onConnectionLost(true);
                        ((MainActivity) activity).getHandler().sendEmptyMessageDelayed(7, 1000);
                    }
                } else {
                    // Row 3 also queues a fresh MSG_SCAN, dropping any already queued one first.
                    if (position == 3) {
                        handler.removeMessages(RefreshHandler.MSG_SCAN);
                        handler.sendEmptyMessage(RefreshHandler.MSG_SCAN);
                    }
                    // Picking the highlighted option again flips between its two rules; any other
                    // option starts at its even rule. Example: rule 4 and row 2 give 5, rule 5 and
                    // row 2 give 4, rule 5 and row 1 give 2.
                    if (sortType == position * 2) {
                        sortType = position * 2 + 1;
                    } else {
                        sortType = position * 2;
                    }
                    LightPrefs.setLampSortRule(sortType);
                    popWindow.dismiss();
                    refreshList();
                }
            }
        });
    }

    private void showSelectionControls() {
        // isEditMode is set before the refresh so bindItem shows the checkboxes; the cancel
        // listener is set again on each entry.
        isEditMode = true;
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
            // do nothing
        } else {
            adapter.refresh();
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
    }

    /**
     * 重新加载灯数据
     */
    public void refreshList() {
        // Does nothing until onStart has built the adapter, or while isPageVisible is false
        // (fragment hidden or drag dialog shown).
        if (adapter != null && isPageVisible) {
            Pins.getInstance().setTitle(titleText);
            loadLights();
            // The adapter refreshes only for a non-empty list; an empty list just switches to the
            // empty view.
            if (updateEmptyState()) {
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
                    // do nothing
                } else {
                    adapter.refresh();
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible reloads; hiding leaves edit mode first, whose reload still runs because
        // isPageVisible is still true.
        if (!hidden) {
            isPageVisible = true;
            refreshList();
        } else {
            if (isEditMode) {
                exitEditMode();
            }
            isPageVisible = false;
        }
    }

    /**
     * Returns true to consume the touch. The adapter calls this for lights that are neither
     * emergency lamps nor smart sockets (see createAdapter).
     */
    public boolean onItemTouch(final View view, MotionEvent event, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        if (lightList.get(position) == null) {
            return false;
        }
        // The header tile takes no drag; it clears any pending state and leaves the event
        // unconsumed.
        if (position == 0) {
            LogHelper.logInfo("onItemTouchAction", "MotionEvent.ACTION_MOVE", "false1");
            resetPendingState(null, null, -1);
            return false;
        }
        // 设备离线不可以控制单灯
        if (lightList.get(position).getStatus() == LightStatus.OFFLINE) {
            // An offline light ends the pending toggle and closes an open dimming dialog;
            // emergency lamps then continue like online ones, while others are consumed with a
            // toast.
            resetPendingState(lightList.get(position), view, position);
            if (dragSelector != null && dragSelector.isShowing()) {
                dragSelector.reset();
                isPageVisible = true;
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
                    // do nothing
                } else {
                    adapter.refreshItem(position);
                }
            }
            if (!lightList.get(position).isEmergencyLamp()) {
                showToast(UiUtils.getString2(activity, R.string.lamp_offline_dimming));
                return true;
            }
        }
        // In edit mode touches are left unconsumed for the list.
        if (isEditMode) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        // Ending a gesture resets a dialog that had chosen a mode and restores isPageVisible,
        // which showing the dialog had cleared.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (dragSelector != null && dragSelector.isModeDetermined()) {
                dragSelector.reset();
                isPageVisible = true;
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    adapter.refreshItem(position);
                }
            }
        }
        // Until the dialog has a gesture mode, moves within 30 px across and 50 px down of the
        // touch-down point are consumed and ignored. Example: a move of 40 px across and 10 px
        // down exceeds 30 and goes to handleTouch, and a non-zero mode shows the dialog.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragSelector == null) {
                dragSelector = new DimmingDialogFragment();
            }
            dragSelector.setLight(lightList.get(position));
            if (!dragSelector.isModeDetermined()) {
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                if (dx > 30 || dy > 50) {
                    try {
                        dragSelector.handleTouch(event.getX(), event.getY());
                        if (dragSelector.getGestureMode() != 0) {
                            dragSelector.show(getFragmentManager());
                            // With isPageVisible false, refreshList does nothing while the dialog
                            // is shown.
                            isPageVisible = false;
                        }
                    } catch (Exception e) {
                        LogHelper.logError(e, "describeEvent异常");
                    }
                }
                return true;
            } else if (dragSelector.getGestureMode() != 0 && !longPressHandled) {
                // Once the mode is set, moves are forwarded unless a long press already opened a
                // dimming screen, and they are not consumed.
                try {
                    dragSelector.handleTouch(event.getX(), event.getY());
                } catch (Exception e) {
                    LogHelper.logError(e, "describeEvent异常");
                }
            }
        }
        return false;
    }

    /**
     * 状态通知
     */
    public void handleDeviceStatusUpdate(List<DeviceStatusDecoder.DeviceInfo2> deviceInfoList) {
        // 变化标记在通知之间保留，只有紧急灯未找到时重置
        boolean colorOrTemperatureChanged = false;
        // For status entries (types 0 and 4) the store copy of an outside device is updated first,
        // then the listed copy; a light missing from lightList ends that entry.
        for (DeviceStatusDecoder.DeviceInfo2 deviceInfo : deviceInfoList) {
            Light light;
            LogHelper.logInfo("DeviceNotificationInfo: 刷新状态", deviceInfo.toString());
            switch (deviceInfo.infoType) {
                case 4:
                case 0:
                    light = Lights.getByMeshAddress(deviceInfo.meshAddress);
                    if (light != null && light.isOutSideDevice(light.getType())) {
                        if (light.getStatus() == LightStatus.OFFLINE && deviceInfo.connectStatus != LightStatus.OFFLINE) {
                            SetTimeUtil.getInstance().touch();
                        }
                        if (deviceInfo.connectStatus != LightStatus.OFFLINE) {
                            light.setStatus(deviceInfo.connectStatus);
                        }
                    }
                    light = findLightByMeshAddress(deviceInfo.meshAddress);
                    LogHelper.logInfo("DeviceNotificationInfo: light", light);
                    if (light == null) {
                        break;
                    }

                    // 重新连接
                    if (light.getStatus() == LightStatus.OFFLINE && deviceInfo.connectStatus != LightStatus.OFFLINE) {
                        SetTimeUtil.getInstance().touch();
                    }

                    // Any difference in status, brightness, temperature, power value or auto flag
                    // marks a change; only the auto flag is copied here, the rest below.
                    if (light.getStatus() != deviceInfo.connectStatus
                            || light.getBrightness() != deviceInfo.brightness
                            || light.getTemperature() != deviceInfo.temperature
                            || light.getPowerValue() != deviceInfo.powerValue
                            || light.isAuto() != deviceInfo.isAuto) {
                        colorOrTemperatureChanged = true;
                        light.setAuto(deviceInfo.isAuto);
                    }
                    // 更新开关状态
                    if (deviceInfo.connectStatus != LightStatus.OFFLINE) {
                        // An OFFLINE report does not overwrite the stored status; it only feeds
                        // the change check above.
                        light.setStatus(deviceInfo.connectStatus);
                    }

                    // 设置亮度色温
                    if (light.getStatus() == LightStatus.OFF) {
                        // An OFF light always shows brightness 0, whatever level is reported.
                        light.setBrightness(0);
                    } else {
                        light.setBrightness(deviceInfo.brightness);
                    }
                    // The dimming type comes from the light's type string and decides which color
                    // or temperature fields are derived.
                    switch (light.getDimmingType("" + light.getType())) {
                        case "1":
                            light.setColor(UiUtils.getGrayColorByPercent(light.getBrightness()));
                            break;
                        case "2":
                            light.setTemperature(deviceInfo.temperature);
                            String hexColor2 = ColorComparisonTable.getColor("" + (light.getTemperature() + 1));
                            int color2 = Color.parseColor(hexColor2);
                            light.setColor(UiUtils.adjustColorBrightness(color2, light.getBrightness() / 100f));
                            break;
                        case "3":
                            // The reported RGB becomes HSV with its value replaced by brightness;
                            // hue and saturation are stored as 0-100. Example: 180 degrees and 0.5
                            // store 50 and 50. A color change here also counts as a change.
                            float[] hsv = UiUtils.rgbToHsv(deviceInfo.red, deviceInfo.green, deviceInfo.blue);

                            hsv[2] = light.getBrightness() / 100f;
                            light.setHue((int) (hsv[0] / 360 * 100));
                            light.setSaturation((int) (hsv[1] * 100));
                            int color3 = Color.HSVToColor(hsv);
                            if (light.getColor() != color3) {
                                colorOrTemperatureChanged = true;
                            }
                            light.setColor(color3);
                            break;
                        case "5":
                            light.setColor(deviceInfo.connectStatus == LightStatus.OFF ? Color.BLACK : Color.WHITE);
                            break;
                        case "6":
                        case "106":
                        case "107":
                            // Temperature is rebuilt from two bytes, top byte high. Example: top
                            // 0x01 and bottom 0x2C give 300.
                            light.setTemperature(deviceInfo.temperatureTop << 8 | deviceInfo.temperatureBottom);
                            break;
                        case "108":
                            // The previous power value is kept in preUpBri before the new one is
                            // stored.
                            light.setPreUpBri(light.getPowerValue());
                            light.setPowerValue(deviceInfo.powerValue);
                            light.setTemperature(deviceInfo.temperature);
                            break;
                    }
                    // A color value of 1 is replaced by black or white according to the reported
                    // switch state.
                    if (light.getColor() == 1) {
                        light.setColor(deviceInfo.connectStatus == LightStatus.OFF ? Color.BLACK : Color.WHITE);
                    }
                    // A hue or saturation of -1 is replaced by 0 and 100.
                    if (light.getSaturation() == -1) light.setSaturation(100);
                    if (light.getHue() == -1) light.setHue(0);
                    // No refresh is posted without a change or for a light whose stored status is
                    // OFFLINE.
                    if (!colorOrTemperatureChanged || light.getStatus() == LightStatus.OFFLINE) {
                        break;
                    }
                    // This return leaves the whole method, so later entries in deviceInfoList are
                    // not processed.
                    if (lightList.isEmpty() || lightList.size() < lightList.indexOf(light)) {
                        return;
                    }
                    LogHelper.logInfo("刷新");
                    // The refresh is posted rather than run, so RefreshHandler applies it on its
                    // own looper and can drop it while the dialog is open or layout is busy.
                    Message msg = handler.obtainMessage();
                    msg.what = RefreshHandler.MSG_REFRESH;
                    msg.arg1 = lightList.indexOf(light);
                    handler.sendMessage(msg);
                    break;
                case 7:
                case 8:
                    // Emergency lamp entries (types 7 and 8) carry self-test records; an unknown
                    // light resets the change flag.
                    light = findLightByMeshAddress(deviceInfo.meshAddress);
                    if (light == null) {
                        colorOrTemperatureChanged = false;
                        break;
                    }
                    EmergencyLamp emergencyLamp = light.getEmergencyLamp();
                    // 紧急灯重新连接
                    if (light.getStatus() == LightStatus.OFFLINE && deviceInfo.connectStatus != LightStatus.OFFLINE) {
                        SetTimeUtil.getInstance().touch();
                    }
                    // Records arrive with an index and a total count; only the last record's test
                    // result is kept.
                    int currentIndex = deviceInfo.getEmergencyLampRecordIndex();
                    int totalCount = deviceInfo.getEmergencyLampRecordTotalCount();
                    boolean emergencyChanged = true;
                    // Unchanged means same status, an existing record and the same result, except
                    // that a pending result (-1) arriving with the last record always counts as
                    // changed.
                    if (light.getStatus() == deviceInfo.connectStatus &&
                            emergencyLamp != null &&
                            emergencyLamp.getResult() == deviceInfo.getEmergencyLampTestResult() &&
                            !(emergencyLamp.getResult() == -1 && currentIndex == totalCount)) {
                        emergencyChanged = false;
                    } else {
                        light.setStatus(deviceInfo.connectStatus);
                        emergencyLamp = emergencyLamp != null ? emergencyLamp : new EmergencyLamp();
                        // With more than one record the result stays -1 until the last one.
                        // Example: record 2 of 3 stores -1 and record 3 of 3 stores the test
                        // result; a total of 1 leaves the light's record as it was.
                        if (totalCount != 1) {
                            if (currentIndex == totalCount) {
                                emergencyLamp.setResult(deviceInfo.getEmergencyLampTestResult());
                            } else {
                                emergencyLamp.setResult(-1);
                            }
                            light.setEmergencyLamp(emergencyLamp);
                        }
                    }
                    if (emergencyChanged) {
                        if (lightList.isEmpty() || lightList.size() < lightList.indexOf(light))
                            return;
                        LogHelper.logInfo("刷新");
                        Message msg2 = handler.obtainMessage();
                        msg2.what = RefreshHandler.MSG_REFRESH;
                        msg2.arg1 = lightList.indexOf(light);
                        handler.sendMessage(msg2);
                    }
                    // The outcome carries into the next entry as its initial change flag.
                    colorOrTemperatureChanged = emergencyChanged;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Data is loaded before setupRecyclerView so the new adapter is given the filled list.
        loadLights();
        this.setupRecyclerView();
        this.updateEmptyState();

        if (getActivity() != null) {
            // Reads the display density into screenDensity on each start.
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(dm);
                screenDensity = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
                LogHelper.logInfo("屏幕密度(screendensity)：", " " + screenDensity);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPageVisible = true;
        // Cleared so drags after returning from a dimming screen drive the dialog again.
        longPressHandled = false;
        refreshList();
        // Restarts a double-tap toggle that was active when the fragment paused.
        holdBrightnessToggle();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // These views all route to onClick, which tells them apart by view ID.
        this.selectButton.setOnClickListener(this);
        this.titleIcon.setOnClickListener(this);
        this.scanButton.setOnClickListener(this);
        this.titleText.setOnClickListener(this);
        this.deleteAllButton.setOnClickListener(this);
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every entry, including the header, gets the flag; countCheckedLights skips the
                // header. Unchecking one light also unchecks this box, and the others stay checked.
                if (isChecked || countCheckedLights() == lightList.size() - 1) {
                    for (int i = 0; i < lightList.size(); i++) {
                        lightList.get(i).setChecked(isChecked);
                    }
                }
                checkCountText.setText(String.format(UiUtils.getAppString(R.string.check_lamp_count), countCheckedLights(), lightList.size() - 1));
                // Any pending double-tap toggle ends whenever select-all changes.
                resetPendingState(null, null, -1);
                refreshList();
            }
        });
    }

    /**
     * Ends the double-tap toggle and moves the tile highlight; callers pass (null, null, -1) for a
     * full reset, or a light, view and row for a touch on that tile.
     */
    public void resetPendingState(Light light, View view, int position) {
        if (brightnessToggleTask != null) {
            handler.removeCallbacks(brightnessToggleTask);
        }
        brightnessToggleActive = false;
        // A light is adopted only when none is pending. Passing the same light (matched by ID)
        // with a null view restores it to brightness 100, ON and auto, and sends that; any other
        // light leaves pendingLight unchanged.
        if (pendingLight == null) {
            pendingLight = light;
        } else if (light != null && pendingLight.getLgtID().equals(light.getLgtID())) {
            if (view == null) {
                pendingLight.setBrightness(100);
                pendingLight.setStatus(LightStatus.ON);
                pendingLight.setAuto(true);
                LightCommands.sendRawParams(pendingLight.getMeshAddress(), pendingLight.getBrightness(), 0, 0, false);
            }
        }
        // An existing highlight is cleared in both cases below; a new view replaces it, while a
        // null view keeps the old reference.
        if (pendingView == null) {
            pendingView = view;
        } else if (view != null) {
            pendingView.setBackground(UiUtils.getDrawable(activity, R.color.transparent));
            pendingView = view;
        } else {
            pendingView.setBackground(UiUtils.getDrawable(activity, R.color.transparent));
        }

        // Example: (A, v, 3) with nothing recorded sets 3 and refreshes row 3; a later (B, w, 5)
        // still refreshes row 3; (null, null, -1) sets -1 and refreshes nothing.
        if (lastTouchedPosition == -1 || position == -1) {
            lastTouchedPosition = position;
        }
        // Only the refresh is skipped when layout is busy; the state above is already updated.
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && recyclerView.isComputingLayout()) {
            return;
        }
        if (lastTouchedPosition != -1) {
            adapter.refreshItem(lastTouchedPosition);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back leaves edit mode and is consumed; otherwise it is left to the activity.
        if (isEditMode) {
            exitEditMode();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // holdBrightnessToggle removes the queued run; brightnessToggleActive stays set so
        // onResume can start it again.
        holdBrightnessToggle();
        /* 删除动画 */
        ProgressAnimateManager.getInstance().clearAnimates();
    }

    /**
     * 加载列表数据
     */
    public void loadLights() {
        // The same list object is cleared and refilled rather than replaced.
        if (lightList == null) {
            lightList = new ArrayList<>();
        } else {
            lightList.clear();
        }
        // Lights.getLights() is read again on each iteration.
        for (int i = 0; i < Lights.getLights().size(); i++) {
            try {
                Light o = Lights.getLights().get(i);
                String deviceType = o.getType();
                if (o.getMac() == null || o.getMac().equals("")) {
                    // A light without a MAC (a placeholder for an unknown address) is not listed.
                    continue;
                }
                // Outside devices and switches are never listed, and an already listed entry with
                // the same ID is dropped.
                if (o.isOutSideDevice(deviceType) || o.isSwitch(deviceType)) {
                    for (int k = 0; k < lightList.size(); k++) {
                        Light m = lightList.get(k);
                        if (o.getLgtID().equals(m.getLgtID())) {
                            lightList.remove(m);
                        }
                    }
                } else {
                    // Only known, non-unknown lamp types are listed; the first one added creates a
                    // header in front of it.
                    if (o.isKnownType() && !o.isUnKnownLamp()) {
                        if (lightList.size() == 0) {
                            Light header = new Light();
                            header.setStatus(LightStatus.OFF);
                            header.setType("-1");
                            lightList.add(header);
                        }
                        lightList.add(o);
                    }
                }
            } catch (NumberFormatException e) {
                LogHelper.logError(e, "灯具数据错误");
            }
        }
        // ensureHeaderItem then sorts and replaces the header added above; syncAllSelected runs
        // last, on that new header.
        ensureHeaderItem();
        syncAllSelected();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_list;
    }

    /**
     * 初始化view
     */
    @Override
    public void initViews(View view) {
        // The title shows the current pin's name, or the default string when no pin is set.
        if (Pins.getInstance().getCurrentPin() != null) {
            String title = Pins.getInstance().getCurrentPin().getName();
            titleText.setText(title);
        } else {
            titleText.setText(R.string.radio_lamp);
        }

        Drawable spDrawable = UiUtils.getDrawable(activity, R.drawable.sort_pull);
        // setCompoundDrawables needs the drawable's bounds set, so they come from its minimum
        // size.
        spDrawable.setBounds(0, 0, spDrawable.getMinimumWidth(), spDrawable.getMinimumHeight());
        titleText.setCompoundDrawablePadding(UiUtils.dpToPx(activity, 5));
        titleText.setCompoundDrawables(null, null, spDrawable, null);

        selectButton.setText(UiUtils.getString2(activity, R.string.select));
        titleExtraView.setVisibility(View.GONE);
        titleIcon.setImageDrawable(UiUtils.getDrawable(activity, R.drawable.btn_add_style_selector));

        this.recyclerView = (MyRecyclerView) view.findViewById(R.id.rv_lamps);
        this.deleteBar = (RelativeLayout) view.findViewById(R.id.rl_delete);
        this.allCheckBox = (CheckBox) view.findViewById(R.id.cb_allChoose);
        this.checkCountText = (TextView) view.findViewById(R.id.tv_checkCount);
        this.deleteAllButton = (Button) view.findViewById(R.id.btn_deleteAll);
        this.emptyView = (LinearLayout) view.findViewById(R.id.no_light_view);
        this.scanButton = (Button) view.findViewById(R.id.btn_scan);

        deleteBar.setVisibility(View.GONE);
        isEliteBuild = activity.getApplicationInfo().packageName.equals("com.melrotia.elite.bluetooth.light3");
        isNicorBuild = activity.getApplicationInfo().packageName.equals("com.melrotia.nicor.bluetooth.light3");
    }

    /**
     * 点击处理事件
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // title_iv_back and the empty-view scan button both clear pending state and start
            // scanning.
            case R.id.title_iv_back:
                resetPendingState(null, null, -1);
                startScan();
                break;
            case R.id.btn_scan:
                resetPendingState(null, null, -1);
                startScan();
                break;
            case R.id.title_tv_head:
                resetPendingState(null, null, -1);
                showSortPopup(v);
                break;
            case R.id.title_tv_confirm:
                // Edit mode needs the high permission level, like scanning.
                if (!Pins.getInstance().isHighPermission()) {
                    this.activity.showPermissionDeniedDialog();
                    return;
                }
                resetPendingState(null, null, -1);
                enterEditMode();
                break;
            case R.id.btn_deleteAll:
                // Deletion is offered only when some light is checked; otherwise the button just
                // leaves edit mode, and so does the dialog's cancel.
                if (Lights.isCheck()) {
                    activity.showOptionDialog(String.format(UiUtils.getString2(activity, R.string.delete_lights), Lights.getCheckLight().size()),
                            UiUtils.getString2(activity, R.string.delete_lights_tip),
                            UiUtils.getString2(activity, R.string.cancel),
                            UiUtils.getString2(activity, R.string.delete),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    exitEditMode();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deleting needs a connected device; without one an info
                                    // dialog is shown and edit mode stays on.
                                    if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                                        activity.showInfoDialog(UiUtils.getString2(activity, R.string.prompt),
                                                UiUtils.getString2(activity, R.string.login_failed),
                                                UiUtils.getString2(activity, R.string.I_know));
                                        return;
                                    }
                                    activity.showLoadingDialog();
                                    deleteSelectedLights();
                                }
                            });
                } else {
                    exitEditMode();
                }
                break;
        }
    }

    private void createAdapter() {
        adapter = new LampListAdapter(lightList, new LampListAdapter.LampListListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // Each tap raises the count and posts its own 400 ms check; the first check to run
                // decides and zeroes the count. Example: taps at 0 and 150 ms make the check at
                // 400 ms see 2 and call onSecondTap, and the check at 550 ms sees 0 and does
                // nothing. Three quick taps give 3 and do nothing.
                clickCount++;

                // 400ms内点击一次为开关，点击两次为调光
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clickCount == 1) {
                            toggleLightPower(position, view);
                        } else if (clickCount == 2) {
                            onSecondTap(position, view);
                        }
                        handler.removeCallbacks(this);
                        clickCount = 0;
                    }
                }, 400);
            }

            @Override
            public LampHolder onCreateItem(ViewGroup parent, int viewType) {
                return new LampHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lamp, parent, false));
            }

            @Override
            public boolean onItemTouch(View view, MotionEvent event, int position) {
                // Emergency lamps and smart sockets get no drag handling, and their touches are
                // not consumed.
                if (!lightList.get(position).isEmergencyLamp() && !lightList.get(position).isSmartSocket()) {
                    return DeviceListFragment.this.onItemTouch(view, event, position);
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(View viewHolder, int position) {
                return onItemLongPress(position, viewHolder);
            }

            @Override
            public void onBindItem(final LampHolder holder, final int position) {
                bindItem(position, holder);
            }

            @Override
            public void onItemChecked(CompoundButton buttonView, boolean isChecked, int position) {
                onItemCheckChanged(buttonView, isChecked, position);
            }
        });
    }

    private void ensureHeaderItem() {
        // Strips every header entry from a copy, sorts the real lights by the saved rule and
        // rebuilds lightList as one fresh header followed by them.
        List<Light> copyList = new ArrayList<>(lightList);
        for (int j = 0; j < copyList.size(); j++) {
            Light p = copyList.get(j);
            if (p.getType().equals("-1")) {
                copyList.remove(p);
                // j-- keeps the index on the element that moved into the removed slot.
                j--;
            }
        }
        // With no real lights lightList is left as it was.
        if (copyList.size() > 0) {
            LightSorter.sortLights(copyList, LightPrefs.getLampSortRule());
            lightList.clear();
            Light o = new Light();
            o.setStatus(LightStatus.OFF);
            o.setType("-1");
            lightList.add(o);
            lightList.addAll(copyList);
        }
    }

    /**
     * Static with a WeakReference so queued messages do not keep a destroyed fragment alive;
     * messages arriving after it is collected are ignored.
     */
    private static class RefreshHandler extends Handler {
        static final int MSG_SCAN = 27;
        static final int MSG_REFRESH = 0x02;
        WeakReference<DeviceListFragment> activityRef;

        RefreshHandler(DeviceListFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // super.dispatchMessage runs posted Runnables; their messages have what 0 and match
            // neither case below.
            super.dispatchMessage(msg);
            DeviceListFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH:
                    // Refreshes are dropped, not retried, while the dimming dialog is showing or
                    // the list is both scrolling and computing layout.
                    if (fragment.dragSelector != null && fragment.dragSelector.isShowing()) {
                        LogHelper.logInfo("还在滑动，不刷新");
                        return;
                    }
                    if (fragment.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && fragment.recyclerView.isComputingLayout()) {
                        return;
                    }
                    int position = msg.arg1;
                    // arg1 comes from indexOf, so -1 for a light no longer listed is ignored.
                    if (position >= 0) fragment.adapter.refreshItem(position);
                    break;
                case MSG_SCAN:
                    // Starts a scan for the current mesh name and factory name with a 10-second
                    // timeout, notifications and MAC checks off and updates on.
                    ConfigCommandBuilder cfgBuilder0 = ConfigCommandBuilder.create();
                    cfgBuilder0.setTimeoutSeconds(10);
                    cfgBuilder0.setNotifyEnabled(false);
                    cfgBuilder0.setMacCheckEnabled(false);
                    cfgBuilder0.setUpdateEnabled(true);
                    cfgBuilder0.setMeshName(Mesh.getInstance().name);
                    cfgBuilder0.setFactoryName(Mesh.getInstance().factoryName);
                    TelinkLightService.getInstance().startScan(cfgBuilder0);
                    break;
            }
        }
    }
}
