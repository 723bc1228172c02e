/*
 * Lets the user choose which lamps belong to a new or existing light group, then writes that
 * membership to the mesh and shows a prompt that finishes the screen. loadData finds or creates
 * the group, builds the filtered lamp list, marks current members and creates the grid adapter.
 * Checkbox events from the grid, the select-all box and the member filter all feed the shared
 * groupLights and displayedLights lists. On confirm, the lamp data is synced, submitGroup
 * allocates or re-reads the group, and saveGroup sends a group-wide command followed by one
 * command per member. Online-status events arrive through onRequestFinished and are passed to the
 * main thread through WeakHandler.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.ColorComparisonTable;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.GridSpacingItemDecoration;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.callback.ResultCallback;
import app.adapter.LampHolder;
import app.adapter.LampListAdapter;
import app.ble.decode.DeviceStatusDecoder;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.LightSorter;
import app.util.RxTimers;
import app.util.LightViewUpdater;
import app.util.LogHelper;
import app.util.OfflineCheckTimer;
import app.util.UiUtils;

import dispatch.OnlineStatusRequest;
import dispatch.Listener;
import dispatch.Request;

import status.LightStatus;

import rx.SimpleObserver;

public class GroupEditActivity extends BaseActivity implements Listener<String> {

    /**
     * Group being edited; in add mode a fresh Group whose address is only assigned in submitGroup.
     */
    private Group group;
    /**
     * Member list taken from the group in loadData, changed by every checkbox path and written
     * back to the group by saveGroup.
     */
    private List<Light> groupLights;
    /**
     * Lamps currently shown in the grid; positions passed to the adapter callbacks index into this
     * list, and the member filter replaces it.
     */
    private List<Light> displayedLights;
    private CheckBox selectAllBox;
    private RecyclerView lampRecyclerView;
    private LampListAdapter lampAdapter;
    private String groupName;
    private boolean isAddMode;
    /**
     * False means the next select-all change came from updateSelectAllState rather than the user,
     * so the listener skips it once and resets the flag.
     */
    private boolean isFromUser = true;
    private RadioGroup memberFilterGroup;
    private WeakHandler handler;
    private boolean isBrandVariantOne = false;
    private boolean isBrandVariantTwo = false;

    /**
     * Holds the activity only weakly so a pending message does not keep a finished activity alive;
     * message 2 asks for a full grid redraw.
     */
    private static class WeakHandler extends Handler {
        WeakReference<GroupEditActivity> activityRef;

        WeakHandler(GroupEditActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The default dispatch runs first; the redraw is handled after it and only while the
            // activity still exists.
            super.dispatchMessage(msg);
            GroupEditActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 2) {
                if (activity.lampRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE ||
                        !activity.lampRecyclerView.isComputingLayout()) {
                    activity.lampAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public GroupEditActivity() {
        // Built with the no-argument Handler constructor, so messages are delivered on the thread
        // that constructs the activity.
        this.handler = new WeakHandler(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_group_edit;
    }

    /**
     * Only the group's address, name and add flag travel in the intent; loadData looks the group
     * up again by address.
     */
    public static void start(BaseActivity activity, Group group, boolean isAdd) {
        Intent intent = new Intent(activity, GroupEditActivity.class);
        intent.putExtra("group_address", group.getGroupAddress());
        intent.putExtra("group_name", group.getGrpName());
        intent.putExtra("group_is_add", isAdd);
        activity.startActivity(intent);
    }

    /**
     * Toggles one lamp on or off from a grid tap, updating its local model and sending the
     * matching power command; offline lamps only get a toast.
     */
    private void toggleLamp(int position, View itemView) {
        Light lamp = this.displayedLights.get(position);
        if (lamp.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getString2(this, R.string.lamp_offline_group));
            return;
        }
        
        int meshAddr = lamp.getMeshAddress();
        // Turning on restores the brightness saved when the lamp was last turned off, then
        // rebuilds the tile colour from the dimming type.
        if (lamp.getStatus() == LightStatus.OFF) {
            lamp.setBrightness(lamp.getLastBrightness2());
            lamp.setStatus(LightStatus.ON);
            lamp.setAuto(true);
            switch (lamp.getDimmingType()) {
                case "1":
                    // Type "1": a gray shade picked from the brightness percentage.
                    lamp.setColor(UiUtils.getGrayColorByPercent(lamp.getBrightness()));
                    break;
                case "2":
                    // Type "2": the table colour for temperature + 1 (for example temperature 4
                    // looks up "5"), darkened by brightness / 100.
                    lamp.setColor(UiUtils.adjustColorBrightness(
                            Color.parseColor(ColorComparisonTable.getColor(lamp.getTemperature() + 1 + "")),
                            lamp.getBrightness() / 100.0f));
                    break;
                case "3":
                    // Type "3": hue, saturation and brightness are stored as 0–100 and mapped to
                    // HSV; hue 50, saturation 100, brightness 80 gives (180°, 1.0, 0.8).
                    lamp.setColor(Color.HSVToColor(new float[]{
                            (lamp.getHue() / 100.0f) * 360.0f,
                            lamp.getSaturation() / 100.0f,
                            lamp.getBrightness() / 100.0f
                    }));
                    break;
                case "5":
                    // Type "5" is drawn white; any other type keeps its previous colour.
                    lamp.setColor(Color.WHITE);
                    break;
            }
            LightCommands.sendPowerModeAlt(meshAddr, 0, 0);
        } else if (lamp.getStatus() == LightStatus.ON) {
            // Both saved brightness fields take the current value, so the next turn-on can restore
            // it.
            lamp.setLastBrightness(lamp.getBrightness());
            lamp.setLastBrightness2(lamp.getBrightness());
            lamp.setBrightness(0);
            lamp.setStatus(LightStatus.OFF);
            lamp.setAuto(false);
            lamp.setColor(Color.BLACK);
            LightCommands.sendPowerMode(meshAddr, 0, 0);
        }
        // Notifies the adapter unless it is in the middle of computing a layout while scrolling.
        if (lampRecyclerView.getScrollState() == 0 || !lampRecyclerView.isComputingLayout()) {
            this.lampAdapter.notifyItemChanged(position);
        }
        // Toggling power does not change membership, but the select-all box is re-checked against
        // the checked flags anyway.
        updateSelectAllState();
    }

    /**
     * Sends one lamp the group-assignment command: a leading 1, the group address low byte then
     * high byte, and 1 or 0 for the group's linkage flag.
     */
    private void sendGroupToLight(Light light) {
        if (light == null) {
            return;
        }
        int meshAddress = light.getMeshAddress();
        int groupAddress = this.group.getGroupAddress();
        // For example, group address 0x8003 gives the bytes 1, 0x03, 0x80 followed by the linkage
        // byte.
        byte[] params = new byte[]{
                1,
                (byte) (groupAddress & 0xFF),
                (byte) ((groupAddress >> 8) & 0xFF),
                this.group.isLinkage() ? (byte) 1 : (byte) 0
        };
        TelinkLightService.getInstance().sendCommand((byte) -41, meshAddress, params);
    }

    /**
     * Second stage of saving for linkage groups: sends one command to the group address with the
     * group's minimum brightness as its last byte, then shows the same closing prompt as a plain
     * save.
     */
    private void sendLinkageGroup() {
        int groupAddress = this.group.getGroupAddress();
        // The minimum brightness is cast to a byte, so only its low 8 bits are sent.
        byte[] params = new byte[]{1, 2, 1, 0, (byte) this.group.getMinBrightness()};
        RxTimers.countedSequence(1)
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onComplete() {
                        dismissLoadingDialog();
                        // Confirming the prompt finishes the activity.
                        showOptionDialog(
                                UiUtils.getString2(GroupEditActivity.this, R.string.prompt),
                                UiUtils.getString2(GroupEditActivity.this, R.string.group_member_change_tips),
                                null,
                                UiUtils.getString2(GroupEditActivity.this, R.string.I_know),
                                null,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed sequence still clears the loading dialog and only reports the
                        // failure; the screen stays open.
                        dismissLoadingDialog();
                        showToastMessage(UiUtils.getAppString(R.string.save_failed));
                    }

                    @Override
                    public void onNext(Long count) {
                        // Each emitted tick resends the same command to the group address.
                        TelinkLightService.getInstance().sendCommand((byte) -8, groupAddress, params);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Stores the edited member list on the group and pushes it to the mesh in two phases, first
     * one command with leading byte 0 and the group address to mesh address -1, then per-lamp
     * assignments.
     */
    private void saveGroup() {
        this.group.setLights(this.groupLights);
        int groupAddress = this.group.getGroupAddress();
        byte[] params = new byte[]{
                0,
                (byte) (groupAddress & 0xFF),
                (byte) ((groupAddress >> 8) & 0xFF),
                0
        };
        // Same opcode as sendGroupToLight, but with a leading 0, a zero flag byte and mesh address
        // -1 instead of one lamp.
        TelinkLightService.getInstance().sendCommand((byte) -41, -1, params);
        // The per-lamp phase waits one second after the group-wide command before it starts.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The sequence is sized by the member count; each emitted value is used as an
                // index into groupLights.
                RxTimers.retryWithDefaults(groupLights.size())
                        .subscribe(new SimpleObserver<Long>() {
                            @Override
                            public void onComplete() {
                                // Completion and error are handled the same way: refresh the
                                // per-lamp group counts, then either send the linkage command or
                                // show the closing prompt.
                                Groups.updateSinLampGroupNum();
                                if (group.isLinkage()) {
                                    sendLinkageGroup();
                                } else {
                                    dismissLoadingDialog();
                                    showOptionDialog(
                                            UiUtils.getString2(GroupEditActivity.this, R.string.prompt),
                                            UiUtils.getString2(GroupEditActivity.this, R.string.group_member_change_tips),
                                            null,
                                            UiUtils.getString2(GroupEditActivity.this, R.string.I_know),
                                            null,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    finish();
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Groups.updateSinLampGroupNum();
                                if (group.isLinkage()) {
                                    sendLinkageGroup();
                                } else {
                                    dismissLoadingDialog();
                                    showOptionDialog(
                                            UiUtils.getString2(GroupEditActivity.this, R.string.prompt),
                                            UiUtils.getString2(GroupEditActivity.this, R.string.group_member_change_tips),
                                            null,
                                            UiUtils.getString2(GroupEditActivity.this, R.string.I_know),
                                            null,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    finish();
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onNext(Long count) {
                                // The emitted count is converted to an int index; groupLights must
                                // not shrink while the sequence runs.
                                sendGroupToLight(groupLights.get(count.intValue()));
                            }

                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }
                        });
            }
        };
        new Timer().schedule(timerTask, 1000L);
    }

    /**
     * Prepares the group for saving: add mode allocates an address and registers the new group,
     * edit mode re-reads the group from the global list by address.
     */
    private void submitGroup() {
        if (this.isAddMode) {
            int nextAddr = AddressAllocator.nextGroupAddress();
            if (nextAddr != -1) {
                // The group ID is the address minus 32768; an address of 32770 gives ID "2".
                this.group.setGrpID(String.valueOf(nextAddr - 32768));
                this.group.setGroupAddress(nextAddr);
                this.group.setLinkage(false);
            }
            // When no address could be allocated (-1), the group is still added to the list, with
            // whatever address it already had.
            Groups.getGroups().add(this.group);
        } else {
            // If the address is no longer in the global list this yields null and nothing is
            // saved.
            this.group = Groups.getGroupByAddress(this.group.getGroupAddress());
        }
        if (this.group != null) {
            saveGroup();
        }
    }

    /**
     * Counts checked lamps among the displayed ones only, not the whole member list.
     */
    private int countSelectedLights() {
        int count = 0;
        for (int i = 0; i < this.displayedLights.size(); i++) {
            if (this.displayedLights.get(i).isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Changes the select-all box only when it disagrees with the lamps: checked while not every
     * displayed lamp is checked, or unchecked while every one is.
     */
    private void updateSelectAllState() {
        // For example, box checked with 3 of 4 lamps checked passes this test and is cleared; box
        // checked with 4 of 4 returns here.
        if (((selectAllBox.isChecked() || countSelectedLights() != this.displayedLights.size()) &&
                (!selectAllBox.isChecked() || countSelectedLights() == this.displayedLights.size()))) {
            return;
        }
        // Marks the coming change as programmatic so the select-all listener ignores it.
        this.isFromUser = false;
        // An empty list never ends up checked, even though 0 of 0 counts as all selected.
        selectAllBox.setChecked(countSelectedLights() == this.displayedLights.size() && this.displayedLights.size() != 0);
    }

    /**
     * Creates the adapter over displayedLights and attaches it to a four-column vertical grid with
     * 20 dp spacing; tap toggles power and the checkbox edits membership.
     */
    private void initLampList() {
        this.lampAdapter = new LampListAdapter(this.displayedLights, new LampListAdapter.LampListListener() {
            @Override
            public LampHolder onCreateItem(ViewGroup parent, int viewType) {
                return new LampHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lamp, parent, false));
            }

            @Override
            public void onBindItem(LampHolder holder, final int position) {
                bindLampItem(position, holder);
            }

            @Override
            public void onItemClick(View itemView, int position) {
                toggleLamp(position, itemView);
            }

            @Override
            public boolean onItemLongClick(View itemView, int position) {
                // Long press and raw touch are not consumed, so the default handling runs.
                return false;
            }

            @Override
            public void onItemChecked(CompoundButton itemView, boolean checked, int position) {
                onLampChecked(itemView, checked, position);
            }

            @Override
            public boolean onItemTouch(View itemView, MotionEvent event, int position) {
                return false;
            }
        });
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, 1, false);
        this.lampRecyclerView.setLayoutManager(layoutManager);
        this.lampRecyclerView.addItemDecoration(new GridSpacingItemDecoration(UiUtils.dpToPx(this, 20.0f), 4));
        this.lampRecyclerView.setAdapter(this.lampAdapter);
    }

    /**
     * Linear scan of the member list by mesh address, used to pre-check members while loadData
     * builds the grid.
     */
    private boolean containsMeshAddress(int meshAddress) {
        for (int i = 0; i < this.groupLights.size(); i++) {
            if (this.groupLights.get(i).getMeshAddress() == meshAddress) {
                return true;
            }
        }
        return false;
    }

    /**
     * Limits how many groups one lamp may join: the count starts at 1 and rises for every group
     * after index 0 that already lists the lamp's mesh address.
     */
    private boolean canAddToGroup(Light light) {
        boolean canAdd = true;
        int maxAllowed = 1;
        int groupIdx = 1;
        // The group at index 0 is never counted.
        while (groupIdx < Groups.getGroups().size()) {
            Group currentGroup = Groups.getGroups().get(groupIdx);
            int lightIdx = 0;
            while (true) {
                if (lightIdx < currentGroup.getLights().size()) {
                    if (light.getMeshAddress() == currentGroup.getLights().get(lightIdx).getMeshAddress()) {
                        maxAllowed++;
                    }
                    lightIdx++;
                } else {
                    break;
                }
            }
            groupIdx++;
        }
        // A lamp already in 19 groups gives 20 and may be added; in 20 groups it gives 21 and is
        // refused.
        if (maxAllowed <= 20) {
            return canAdd;
        }
        return false;
    }

    /**
     * Reports whether the lamp's mesh address appears in any group after index 0; groupIdx is
     * incremented before its first use, so index 0 is skipped here too.
     */
    private boolean isInAnyGroup(Light light) {
        List<Group> groups = Groups.getGroups();
        boolean found = false;
        int groupIdx = 0;
        while (true) {
            boolean isFound = found;
            groupIdx++;
            if (groupIdx >= groups.size()) {
                return isFound;
            }
            Group g = groups.get(groupIdx);
            int lightIdx = 0;
            while (true) {
                if (lightIdx < g.getLights().size()) {
                    if (light.getMeshAddress() != g.getLights().get(lightIdx).getMeshAddress()) {
                        lightIdx++;
                    } else {
                        found = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            // Stops at the first group that contains the lamp.
            if (found) {
                return found;
            }
        }
    }

    /**
     * Binds one grid tile: the shared view updater, the checkbox state from the adapter's
     * checked-state map, and the name colour.
     */
    private void bindLampItem(final int position, final LampHolder holder) {
        // An empty list or a negative position (as given for a holder no longer in the adapter)
        // leaves the tile unbound.
        if (this.displayedLights.size() <= 0 || position < 0) {
            return;
        }
        final Light light = this.displayedLights.get(position);
        LightViewUpdater.updateLightView(light, position, holder, this, true);
        // The old listener is detached before setting the recycled checkbox, so restoring the
        // state does not fire a membership change.
        holder.selectCheck.setOnCheckedChangeListener(null);
        holder.selectCheck.setChecked(this.lampAdapter.getCheckedStates().get(position));
        holder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (light.getStatus() == LightStatus.OFFLINE) {
                    showToastMessage(UiUtils.getAppString(R.string.lamp_offline_group));
                    // An offline lamp cannot be toggled; the box and the stored state are flipped
                    // back to their previous value.
                    holder.selectCheck.setChecked(!checked);
                    lampAdapter.getCheckedStates().put(holder.getAdapterPosition(), !checked);
                } else if (!checked || canAddToGroup(light)) {
                    // This listener replaces the adapter's, so the membership is recorded here.
                    lampAdapter.getCheckedStates().put(position, checked);
                    onLampChecked(compoundButton, checked, position);
                } else {
                    // Over the group limit: the box stays as clicked until the dialog is
                    // confirmed, and confirming unchecks it, which fires this listener again with
                    // false and removes the lamp through onLampChecked.
                    showSingleButtonDialog(
                            UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.add_group_over_tips),
                            UiUtils.getAppString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    light.setChecked(false);
                                    holder.selectCheck.setChecked(false);
                                    dismissAlertDialog();
                                }
                            });
                }
            }
        });
        holder.nameText.setText(light.getLgtName());
        // Connected lamps get a highlighted name colour, with one colour for three specific
        // package names and the theme colour otherwise; other lamps use the themed title
        // attribute.
        if (light.isConnected()) {
            if (getApplicationInfo().packageName.equals("com.example.vendorone.light3") ||
                    getApplicationInfo().packageName.equals("com.example.vendortwo.bluetooth.light3") ||
                    getApplicationInfo().packageName.equals("com.example.vendorthree.bluetooth.light")) {
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
            } else {
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.theme_color));
            }
        } else {
            holder.nameText.setTextColor(UiUtils.getTintedColor(this, R.attr.custom_attr_app_lamp_title_color));
        }
    }

    /**
     * Applies a membership change for the lamp at this grid position: sets its checked flag and
     * adds it to or removes it from groupLights.
     */
    private void onLampChecked(CompoundButton compoundButton, boolean checked, int position) {
        Light light = this.displayedLights.get(position);
        // Offline lamps are refused here as well, with no change to the list.
        if (light.getStatus() == LightStatus.OFFLINE) {
            showToastMessage(UiUtils.getString2(this, R.string.lamp_offline_group));
            return;
        }
        if (checked) {
            light.setChecked(true);
            compoundButton.setChecked(true);
            // The lamp is appended without checking whether it is already in the list.
            this.groupLights.add(light);
        } else {
            light.setChecked(false);
            compoundButton.setChecked(false);
            // Removal relies on the Light's equality, not its mesh address.
            this.groupLights.remove(light);
        }
        if (lampRecyclerView.getScrollState() == 0 || !lampRecyclerView.isComputingLayout()) {
            this.lampAdapter.notifyItemChanged(position);
        }
        updateSelectAllState();
    }

    @Override
    public void onRequestFinished(Request<String> request2) {
        if (request2.getKey().equals("com.telink.bluetooth.light.EVENT_ONLINE_STATUS")) {
            List deviceInfoList = (List) ((OnlineStatusRequest) request2).getExtra();
            if (deviceInfoList != null && deviceInfoList.size() > 0) {
                Iterator iterator = deviceInfoList.iterator();
                while (iterator.hasNext()) {
                    DeviceStatusDecoder.DeviceInfo2 deviceInfo = (DeviceStatusDecoder.DeviceInfo2) iterator.next();
                    LogHelper.logInfo("DeviceNotificationInfo: 刷新状态===notificationInfo.toString()", deviceInfo.toString());
                    if (deviceInfo.infoType == 0) {
                        // Offline lamps are added to the offline check timer and every other state
                        // removes them from it.
                        if (deviceInfo.connectStatus == LightStatus.OFFLINE) {
                            OfflineCheckTimer.getInstance().addId(deviceInfo.meshAddress);
                        } else {
                            OfflineCheckTimer.getInstance().removeId(deviceInfo.meshAddress);
                        }
                        // The redraw goes through the handler because the adapter must be touched
                        // on the thread that owns the views; one message is sent per matching
                        // entry.
                        Message message = new Message();
                        message.what = 2;
                        this.handler.sendMessage(message);
                    }
                }
            }
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        Intent intent = getIntent();
        this.isAddMode = intent.getBooleanExtra("group_is_add", false);
        int groupAddress = getIntent().getIntExtra("group_address", -1);
        List<Group> groups = Groups.getGroups();
        // If several groups share the address, the last match wins; with no match and not in add
        // mode, group stays null and no grid is built.
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.getGroupAddress() == groupAddress) {
                this.group = group;
            }
        }
        if (this.isAddMode) {
            Group newGroup = new Group();
            // Add mode uses the name that initViews read from the intent.
            newGroup.setGrpName(this.groupName);
            this.group = newGroup;
        }
        if (this.group != null) {
            this.groupLights = this.group.getLights();
            this.displayedLights = new ArrayList<>();
            for (int i = 0; i < Lights.getLights().size(); i++) {
                Light light = Lights.getLights().get(i);
                String lightType = light.getType();

                // Outside devices, switches and lamps of unknown type never appear in the grid.
                if (light.isOutSideDevice(lightType)) {
                    continue;
                }

                if (light.isSwitch(lightType)) {
                    continue;
                }

                if(!light.isKnownType()){
                    continue;
                }
                Light light2 = Lights.getLights().get(i);
                this.displayedLights.add(light2);
                // Current members start checked, matched by mesh address.
                if (containsMeshAddress(light2.getMeshAddress())) {
                    light2.setChecked(true);
                }
            }
            // Sorting is done on a copy whose order is then copied back, so displayedLights stays
            // the same list object.
            List<Light> sortedLights = new ArrayList<>(this.displayedLights);
            if (sortedLights.size() > 0) {
                LightSorter.sortLights(sortedLights, 6);
                this.displayedLights.clear();
                this.displayedLights.addAll(sortedLights);
            }
            updateSelectAllState();
            initLampList();
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        this.confirmTextView.setOnClickListener(this);
        this.selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogHelper.logInfo("isFromUser", isFromUser);
                if (!isFromUser) {
                    isFromUser = true;
                    return;
                }
                // Select-all needs a connected device; without one it shows a dialog and reverts
                // the box.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showInfoDialog(
                            UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.login_failed),
                            UiUtils.getAppString(R.string.I_know));
                    buttonView.setChecked(!isChecked);
                    return;
                }
                // Offline lamps are skipped; every other lamp is added or removed according to the
                // box, within the group limit.
                for (int i = 0; i < displayedLights.size(); i++) {
                    Light light = displayedLights.get(i);
                    if (light.getStatus() != LightStatus.OFFLINE) {
                        if (canAddToGroup(light)) {
                            light.setChecked(isChecked);
                            boolean needAdd = true;
                            if (groupLights.size() <= 0) {
                                groupLights.add(light);
                            } else {
                                int j = 0;
                                while (true) {
                                    if (j >= groupLights.size()) {
                                        break;
                                    }
                                    // Membership in this loop is matched by lamp ID, unlike the
                                    // mesh address used elsewhere.
                                    if (!light.getLgtID().equals(groupLights.get(j).getLgtID())) {
                                        j++;
                                    } else {
                                        if (!isChecked) {
                                            groupLights.remove(light);
                                        }
                                        needAdd = false;
                                        break;
                                    }
                                }
                                if (needAdd && isChecked) {
                                    groupLights.add(light);
                                }
                            }
                        } else {
                            // A lamp over the limit keeps the new state only if it is already a
                            // member of the group; otherwise it is unchecked and a toast is shown.
                            if (group == null || group.getLights().size() <= 0) {
                                showToast(UiUtils.getAppString(R.string.add_group_toast));
                            } else {
                                boolean containsInGroup = false;
                                for (int k = 0; k < group.getLights().size(); k++) {
                                    if (light.getMeshAddress() == group.getLights().get(k).getMeshAddress()) {
                                        containsInGroup = true;
                                    }
                                }
                                if (containsInGroup) {
                                    light.setChecked(isChecked);
                                } else {
                                    light.setChecked(false);
                                    showToast(UiUtils.getAppString(R.string.add_group_toast));
                                }
                            }
                        }
                    }
                }
                // One full refresh after the loop rather than per-lamp notifications.
                if (lampRecyclerView.getScrollState() == 0 || !lampRecyclerView.isComputingLayout()) {
                    lampAdapter.refresh();
                }
            }
        });
        // Rebuilds the grid for the chosen filter: every eligible lamp, current members only, or
        // eligible lamps in no group (index 0 excluded); an empty result hides the grid.
        memberFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A fresh list is created, so the adapter must be given it through setLights
                // before refreshing.
                displayedLights = new ArrayList<>();
                if (checkedId != R.id.rb_allLgt) {
                    if (checkedId != R.id.rb_grouped) {
                        if (checkedId == R.id.rb_ungrouped) {
                            for (int i = 0; i < Lights.getLights().size(); i++) {
                                Light light = Lights.getLights().get(i);
                                if (!isInAnyGroup(light)) {

                                    String lightType = light.getType();
                                    if (light.isOutSideDevice(lightType)) {
                                        continue;
                                    }

                                    if (light.isSwitch(lightType)) {
                                        continue;
                                    }

                                    if(!light.isKnownType()){
                                        continue;
                                    }

                                    displayedLights.add(light);
                                }
                            }
                            if (displayedLights.size() > 0) {
                                // 0 is View.VISIBLE.
                                lampRecyclerView.setVisibility(0);
                                updateSelectAllState();
                                if (lampAdapter != null) {
                                    lampAdapter.setLights(displayedLights);
                                    lampAdapter.refresh();
                                } else {
                                    initLampList();
                                }
                            } else {
                                lampRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // The grouped view shows the edited member list, including lamps checked
                        // but not yet saved.
                        displayedLights.addAll(groupLights);
                        if (displayedLights.size() > 0) {
                            lampRecyclerView.setVisibility(0);
                            updateSelectAllState();
                            if (lampAdapter != null) {

                                lampAdapter.setLights(displayedLights);
                                lampAdapter.refresh();
                            } else {
                                initLampList();
                            }
                        } else {
                            lampRecyclerView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    for (int i = 0; i < Lights.getLights().size(); i++) {
                        Light light = Lights.getLights().get(i);

                        String lightType = light.getType();
                        if (light.isOutSideDevice(lightType)) {
                            continue;
                        }

                        if (light.isSwitch(lightType)) {
                            continue;
                        }

                        if(!light.isKnownType()){
                            continue;
                        }

                        displayedLights.add(light);
                    }
                    if (displayedLights.size() > 0) {
                        lampRecyclerView.setVisibility(0);
                        updateSelectAllState();
                        if (lampAdapter != null) {
                            lampAdapter.setLights(displayedLights);
                            lampAdapter.refresh();
                        } else {
                            initLampList();
                        }
                    } else {
                        lampRecyclerView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void initViews() {
        this.groupName = getIntent().getStringExtra("group_name");
        this.titleTextView.setText(this.groupName);
        this.addButton.setVisibility(View.GONE);
        this.confirmTextView.setVisibility(View.VISIBLE);
        this.selectAllBox = (CheckBox) findViewById(R.id.allselect);
        this.lampRecyclerView = (RecyclerView) findViewById(R.id.rv_lamps);
        this.memberFilterGroup = (RadioGroup) findViewById(R.id.rg_member);
        // Two flags record whether the app runs under two specific package names.
        this.isBrandVariantOne = getApplicationInfo().packageName.equals("com.example.vendorfour.bluetooth.light3");
        this.isBrandVariantTwo = getApplicationInfo().packageName.equals("com.example.vendorfive.bluetooth.light3");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_tv_confirm) {
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(
                        UiUtils.getString2(this, R.string.prompt),
                        UiUtils.getString2(this, R.string.login_failed),
                        UiUtils.getString2(this, R.string.I_know));
            } else {
                Pins pins = Pins.getInstance();
                if (!pins.isHighPermission()) {
                    showPermissionDeniedDialog();
                } else {
                    checkAndSave();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the event listener registered in loadData.
        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.displayedLights != null) {
            for (int i = 0; i < this.displayedLights.size(); i++) {
                this.displayedLights.get(i).setChecked(false);
            }
        }
    }

    /**
     * Syncs lamp data first, then submits the group whether the sync succeeds or fails.
     */
    private void checkAndSave() {
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                submitGroup();
            }

            @Override
            public void onError(String error, Exception e) {
                submitGroup();
            }
        });
    }
}
