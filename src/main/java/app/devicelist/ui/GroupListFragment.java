/*
 * Shows the shared group list in a swipe-menu recycler view and handles each row's actions: add,
 * rename, delete, linkage toggle, edit, dimming, linkage settings and sensor commands. Row events
 * arrive through the static ItemListener, which checks for a connected device and high permission.
 * For rename, delete and linkage it first runs LampDataSync and applies the change in both its
 * success and error callbacks. Changes go to the model held by Groups and, for delete, linkage and
 * the sensor actions, out as commands through the light service. refreshView then recomputes each
 * group's selected flag and redraws, with the visible flag from the lifecycle methods gating the
 * adapter update.
 */
package app.devicelist.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.emergency_lamp.EmergencyLampDimmingActivity;
import com.melrotia.bluetooth.light.activity.settings.GroupEditActivity;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.activity.settings.LinkageSettingActivity;
import com.melrotia.bluetooth.light.activity.settings.OldLinkageSettingActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeMenuRecyclerView;

import java.util.List;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;
import app.util.AddressAllocator;
import app.util.ApkInstaller;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.PinQrCode;
import app.util.UiUtils;

import status.LightStatus;

import app.adapter.GroupAdapter2;

import app.base.BaseFragment;

import rx.SimpleObserver;

public final class GroupListFragment extends BaseFragment {
    private SwipeMenuRecyclerView groupList;

    /**
     * True from onResume or being shown until onPause or being hidden; while false, refreshView
     * still toggles the empty view but skips the adapter update.
     */
    private boolean visible;

    private GroupAdapter2 adapter;
    
    private LinearLayout emptyView;
    private Button addButton;

    /**
     * ItemListener reads rows from this list by adapter position, so positions must match it;
     * refreshView reassigns it from Groups.getGroups() on every call.
     */
    List<Group> groups;

    /*
     * Opens the new group dialog unless the group limit is reached
     * or no free group address is left
     * */
    private void addGroup() {
        // This local list shadows the field and is used only for its size in the limit check.
        List<Group> groups = Groups.getGroups();
        // Either condition blocks the dialog: 30000 or more groups, or the allocator returning -1
        // for the next free address. The limit is checked before permission, so a low-permission
        // user at the limit sees the limit message, not the denial.
        if ( groups.size() >= 30000 || AddressAllocator.nextGroupAddress() == -1 ) {
            activity.showInfoDialog(
                    UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.group_too_much),
                    UiUtils.getAppString(R.string.I_know)
            );
            return;
        }


        if ( Pins.getInstance().isHighPermission() ) {
            showAddGroupDialog();
        }
        else {
            activity.showPermissionDeniedDialog();
        }
    }


    /**
     * Called from both LampDataSync callbacks, so the group is removed whether or not the sync
     * succeeded.
     */
    private void deleteGroup(int groupAddress) {
        Group targetGroup = Groups.getGroupByAddress(groupAddress);

        if ( targetGroup != null ) {
            int address = groupAddress;
            // The payload is 0x00 followed by the group address, low byte first: address 0x8005
            // gives 00 05 80. The command is addressed to -1 rather than to the group's own
            // address.
            TelinkLightService.getInstance().sendCommand(
                    (byte) 0xd7,
                    -1,
                    new byte[]{ 0x00, (byte)(address & 0xFF), (byte)(address >> 8 & 0xFF)}
            );

            // Removes from the list Groups returns, the same list the fragment renders.
            Groups.getGroups().remove(targetGroup);
        }

        // Runs even when no group matched, so counts are recomputed and the view redrawn on every
        // call.
        Groups.updateSinLampGroupNum();
        activity.dismissLoadingDialog();
        // refreshView changes views, so it is posted to the UI thread because this method is
        // reached from sync callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });


    }

    private void setupRecyclerView() {
        // The adapter is built over the list instance held at this point (Groups keeps one list,
        // so refreshView only has to collapse the rows and notify).
        adapter = new GroupAdapter2(activity, groups, new ItemListener(this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // groupList must already be set by initViews before this runs.
        groupList.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, UiUtils.getTintedColor(activity, R.attr.custom_attr_app_content_bg_color), 30, true, 30);
        groupList.addItemDecoration(itemDecoration);
        groupList.setAdapter(adapter);
    }

    /**
     * Changes only the local Group name; no command is sent here. Both RenameCallback outcomes
     * call it with the captured address and the new name.
     */
    final void renameGroup(int groupAddress, String name ) {
        Group targetGroup = Groups.getGroupByAddress(groupAddress);

        if ( targetGroup != null ) {
            // An unchanged name skips the redraw, but the loading dialog is still dismissed below.
            if ( !targetGroup.getGrpName().equals(name) ) {
                targetGroup.setGrpName(name);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }

        }
        else {
            // No group with this address, for example one deleted in the meantime: recount and
            // redraw instead of renaming.
            Groups.updateSinLampGroupNum();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }

        // Runs on every path, including an unchanged name or a missing group.
        activity.dismissLoadingDialog();
    }

    private void showAddGroupDialog() {
        // The dialog opens with an empty input. The confirmed group is passed to GroupEditActivity
        // with true and is not added to Groups here.
        activity.showConfirmDialog(UiUtils.getString2(activity, R.string.new_group),
                UiUtils.getString2(activity, R.string.name_tip),
                UiUtils.getString2(activity, R.string.please_input_groupName),
                "",
                UiUtils.getString2(activity, R.string.cancel),
                UiUtils.getAppString(R.string.done),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The input is trimmed first, so a name made only of spaces counts as
                        // empty and only a toast is shown.
                        String name = activity.getAlertDialog().getInput().trim();

                        if ( UiUtils.isEmpty(name) ) {
                            showToast( UiUtils.getString2( activity, R.string.cannot_no_name ) );
                            return;
                        }

                        // A name that fails PinQrCode.isSafeName shows the input-rule dialog, and
                        // the add dialog is not dismissed.
                        if ( !PinQrCode.isSafeName(name) ) {
                            activity.showInfoDialog(
                                    UiUtils.getAppString(R.string.prompt),
                                    UiUtils.getAppString(R.string.input_rule),
                                    UiUtils.getAppString(R.string.done)
                            );
                            return;
                        }

                        activity.dismissAlertDialog();
                        // The new Group gets only a name here. Its address is not set in this
                        // code.
                        final Group group = new Group();
                        group.setGrpName( name );
                        GroupEditActivity.start(activity, group, true);
                    }
                }
        );
    }

    /**
     * 删除分组
     */
    final void showDeleteGroupDialog(final int position ) {
        // The group address is captured here, so the sync callbacks delete this group even if
        // the list changes in between.
        final int groupAddress = groups.get(position).getGroupAddress();
        // The title is formatted with the group's current name, read at the same moment the
        // address was captured.
        activity.showOptionDialog(String.format(
                UiUtils.getString2(activity, R.string.delete_group_title),
                groups.get(position).getGrpName()
                ),
                UiUtils.getString2(activity, R.string.delete_group_tip),
                UiUtils.getString2(activity, R.string.cancel),
                UiUtils.getString2(activity, R.string.delete),
                null,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked again when delete is confirmed, since it can
                        // drop after onDelete opened the dialog.
                        if ( TelinkLightApplication.getInstance().getConnectDevice() == null ) {
                            activity.showInfoDialog(
                                    UiUtils.getString2(activity, R.string.prompt),
                                    UiUtils.getString2(activity, R.string.login_failed),
                                    UiUtils.getString2(activity, R.string.I_know)
                            );
                            return;
                        }


                        // Both outcomes call deleteGroup, so a failed sync still deletes the
                        // group.
                        LampDataSync.startSync(activity, new ResultCallback<String>() {
                            @Override
                            public void onError(String errorCode, Exception exception) {
                                deleteGroup(groupAddress);
                            }

                            @Override
                            public void onSuccess(String data) {
                                deleteGroup(groupAddress);
                            }
                        });
                    }
                }
        );
    }

    /**
     * 设置灯跟从
     */
    final void setGroupLinkage(final int groupAddress, final boolean isFollow ) {
        Group targetGroup = Groups.getGroupByAddress(groupAddress);

        // The linkage flag is stored locally before any command goes out. If the group is missing,
        // it only recounts and redraws, and the command below is still sent.
        if ( targetGroup != null )
            targetGroup.setLinkage( isFollow );
        else {
            Groups.updateSinLampGroupNum();
            refreshView();
        }

        int address = groupAddress;

        // The payload is 0x01, the group address low byte then high byte, then 1 to follow or 0
        // not to: address 0x8002 with follow gives 01 02 80 01.
        final byte[] params = {
                (byte) 0x01,
                (byte) (address & 0xFF),
                (byte)(address >> 8 & 0xFF),
                (byte) (isFollow ? 0x01 : 0x00)
        };

        // Sends the command to the group's own address once for each tick the default timer
        // sequence emits. The loading dialog closes when the sequence completes or fails.
        RxTimers.defaultSequence().subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand(
                        (byte) 0xd7,
                        groupAddress,
                         params
                );
            }

            @Override
            public void onError(Throwable e) {
                activity.dismissLoadingDialog();
            }

            @Override
            public void onComplete() {
                activity.dismissLoadingDialog();
            }
        });

    }

    /**
     * Recomputes the selected flag of every group from the current state of its lights.
     */
    private void updateSelectedGroups() {
        for ( Group group : Groups.getGroups() ) {

            // Groups whose light list is null or empty are skipped and keep their previous
            // selected flag.
            if ( group.getLights() != null && group.getLights().size() > 0 ) {
                // a group counts as selected when one of its lights is on with non-zero brightness
                boolean selected = false;
                for ( Light light : group.getLights() ) {
                    // A light that is ON at brightness 0 does not select its group, while one ON
                    // at brightness 40 does. The first match ends the scan.
                    if ( light.getStatus() == LightStatus.ON && light.getBrightness() != 0 ) {
                        selected = true;
                        break;
                    }
                }
                group.setSelected( selected );
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When shown again, the fragment is marked visible before the redraw, or refreshView would
        // skip the adapter update.
        if ( !hidden ) {
            this.visible = true;
            refreshView();
        } else {
            this.visible = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.visible = false;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        // groups must be assigned before setupRecyclerView, which builds the adapter over this
        // list.
        groups = Groups.getGroups();
        setupRecyclerView();

    }

    @Override
    public void onResume() {
        super.onResume();
        // visible is set before refreshView so the adapter update is not skipped.
        this.visible = true;
        refreshView();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // The title add icon and the empty-view add button both lead to addGroup, which applies
        // the limit and permission checks.
        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void initViews(View view) {
        titleExtraIcon.setVisibility(View.GONE);
        titleIcon.setImageDrawable(UiUtils.getDrawable(activity, R.drawable.btn_add_style_selector));

        // The title shows the current pin's name when there is one, or else the default group
        // title.
        if ( Pins.getInstance().getCurrentPin() != null ) {
            String name = Pins.getInstance().getCurrentPin().getName();
            titleText.setText( name );
        }
        else
            titleText.setText(R.string.radio_group);

        // These views are used later by setupRecyclerView and refreshView, so initViews must run
        // before either.
        groupList = (SwipeMenuRecyclerView) view.findViewById(R.id.rv_swipe_group);
        emptyView = (LinearLayout) view.findViewById(R.id.no_group_view);
        addButton = (Button) view.findViewById(R.id.btn_addGroup);
    }


    public void refreshView() {
        Pins.getInstance().setTitle(titleText);

        // Title, selected flags and empty-view visibility are updated on every call. The adapter
        // part below runs only once the adapter exists and the fragment is visible.
        updateSelectedGroups();

        groups = Groups.getGroups();

        // An empty list shows emptyView, which holds the add button, and hides the recycler view.
        if ( groups.size() > 0 ) {
            emptyView.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
        }

        // Rows are collapsed and the whole list rebound on every visible refresh, so any row left
        // open is closed.
        if ( adapter == null || visible == false ) return;

        adapter.collapseAll();
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group_list;
    }

    /**
     * A static nested class that holds the fragment explicitly. Every handler looks rows up by
     * position in fragment.groups.
     */
    static class ItemListener implements GroupAdapter2.GroupListener {

        final GroupListFragment fragment;

        ItemListener(GroupListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLinkToggle(CompoundButton buttonView, boolean isChecked, int position) {
            if ( TelinkLightApplication.getInstance().getConnectDevice() == null ) {
                fragment.activity.showInfoDialog(
                        UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.login_failed),
                        UiUtils.getAppString(R.string.I_know)
                );

                // Puts the switch back to its prior state, so a toggle to on is shown as off again
                // when no device is connected; the permission check below does the same.
                buttonView.setChecked( !isChecked );
                return;
            }

            if ( !Pins.getInstance().isHighPermission() ) {

                buttonView.setChecked( !isChecked );
                fragment.activity.showPermissionDeniedDialog();
                return;
            }

            // The group and the requested state are captured before the sync. LinkageCallback
            // applies them to that group afterwards, whatever the sync outcome.
            Group group = fragment.groups.get(position);

            LampDataSync.startSync( fragment.activity, new LinkageCallback( this, group, isChecked ) );

        }

        @Override
        public void onDelete(final int position) {
            // Needs a connected device, then high permission, before the delete dialog opens; each
            // failure shows its own dialog.
            if ( TelinkLightApplication.getInstance().getConnectDevice() == null ) {
                fragment.activity.showInfoDialog(
                        UiUtils.getString2(fragment.activity, R.string.prompt),
                        UiUtils.getString2(fragment.activity, R.string.login_failed),
                        UiUtils.getString2(fragment.activity, R.string.I_know)
                );
                return;
            }

            if ( Pins.getInstance().isHighPermission() )
                fragment.showDeleteGroupDialog( position );
            else {
                fragment.activity.showPermissionDeniedDialog();
            }

        }

        @Override
        public void onNameClick(View v, int position) {
            // Without high permission nothing happens here. Unlike the other handlers, no denial
            // dialog is shown.
            if ( Pins.getInstance().isHighPermission() ) {

                final Group group = fragment.groups.get(position);

                // The rename dialog is prefilled with the group's current name.
                fragment.activity.showConfirmDialog(
                        UiUtils.getString2(fragment.activity, R.string.change_group_name),
                        UiUtils.getString2(fragment.activity, R.string.name_tip),
                        UiUtils.getString2(fragment.activity, R.string.please_input_groupName),
                        group.getGrpName(),
                        UiUtils.getString2(fragment.activity, R.string.cancel),
                        UiUtils.getAppString(R.string.done),
                        null,
                        new RenameClickListener( this, group )
                );
            }
        }

        /**
         * Validates the dialog input the same way the add dialog does, then syncs and renames the
         * captured group by its address.
         */
        static class RenameClickListener implements View.OnClickListener {

            final Group group;
            final ItemListener itemListener;

            RenameClickListener(ItemListener itemListener, Group group) {
                this.itemListener = itemListener;
                this.group = group;
            }

            @Override
            public void onClick(View v) {
                String name = itemListener.fragment.activity.getAlertDialog().getInput().trim();

                // The input is already trimmed, so whitespace-only names count as empty here too.
                if ( TextUtils.isEmpty(name) ) {
                    itemListener.fragment.activity.showToast( UiUtils.getString2( itemListener.fragment.activity, R.string.cannot_no_name ) );
                    return;
                }

                if ( !PinQrCode.isSafeName(name) ) {
                    itemListener.fragment.activity.showInfoDialog(
                            UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.input_rule),
                            UiUtils.getAppString(R.string.done)
                    );
                    return;
                }

                itemListener.fragment.activity.dismissAlertDialog();
                // The dialog is closed before the sync starts. RenameCallback carries the
                // validated name into renameGroup.
                LampDataSync.startSync( itemListener.fragment.activity, new RenameCallback( this, name ) );
            }

            /**
             * Both outcomes rename, so the local name changes even when the sync fails.
             */
            static class RenameCallback implements ResultCallback<String> {
                final RenameClickListener clickListener;
                final String name;

                RenameCallback(RenameClickListener clickListener, String name) {
                    this.clickListener = clickListener;
                    this.name = name;
                }

                @Override
                public void onError(String errorCode, Exception exception) {
                    clickListener.itemListener.fragment.renameGroup( clickListener.group.getGroupAddress(), name );
                }

                @Override
                public void onSuccess(String data) {
                    clickListener.itemListener.fragment.renameGroup( clickListener.group.getGroupAddress(), name );
                }
            }
        }


        @Override
        public void onEditClick(View v, int position ) {
            if ( !Pins.getInstance().isHighPermission() ) {
                fragment.activity.showPermissionDeniedDialog();
                return;
            }

            // Opens the existing group with false, whereas showAddGroupDialog passes a new unsaved
            // Group with true.
            GroupEditActivity.start( fragment.activity, fragment.groups.get(position),false);
        }

        @Override
        public void onDimmingClick(View v, int position) {
            // No connection check here. A group without lights, as judged by Groups.isExistLights,
            // only shows a toast.
            if ( !Groups.isExistLights( fragment.groups.get(position) ) ) {
                fragment.showToast(UiUtils.getString2(fragment.activity, R.string.group_no_light_dimming));
                return;
            }

            // Groups holding only emergency lights open the emergency dimming screen and all
            // others the general one. Both receive the group address, true and 0.
            if ( fragment.groups.get(position).isOnlyEmergencyLight() )
                EmergencyLampDimmingActivity.start(fragment.activity, fragment.groups.get(position).getGroupAddress(), true, 0);
            else
                LightDimmingActivity.start(fragment.activity, fragment.groups.get(position).getGroupAddress(), true, 0);
        }

        @Override
        public void onLinkClick(View v, final int position) {
            if ( TelinkLightApplication.getInstance().getConnectDevice() == null ) {
                fragment.activity.showInfoDialog(
                        UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.login_failed),
                        UiUtils.getAppString(R.string.I_know)
                );
                return;
            }

            // With high permission, the app's version name chooses the screen. A case-insensitive
            // match with the literal opens the old linkage settings, and any other version opens
            // the current one.
            if ( Pins.getInstance().isHighPermission() )
                if ( ApkInstaller.getVersionName( fragment.activity ).equalsIgnoreCase("3.9.10") )
                    OldLinkageSettingActivity.start(fragment.activity, fragment.groups.get(position).getGroupAddress(), false);
                else
                    LinkageSettingActivity.start( fragment.activity, fragment.groups.get(position).getGroupAddress(), false );

            else {
                fragment.activity.showPermissionDeniedDialog();
            }

        }

        @Override
        public void onSensorAutoClick(View v, int position) {
            if ( TelinkLightApplication.getInstance().getConnectDevice() == null ) {
                fragment.activity.showInfoDialog(
                        UiUtils.getAppString(R.string.prompt),
                        UiUtils.getAppString(R.string.login_failed),
                        UiUtils.getAppString(R.string.I_know)
                );
                return;
            }

            // As in onDimmingClick, a group with no lights only gets a toast and no command.
            if ( !Groups.isExistLights( fragment.groups.get(position) ) ) {
                fragment.showToast(UiUtils.getString2(fragment.activity, R.string.group_no_light_dimming));
                return;
            }
            Group group = fragment.groups.get(position);

            // The selected flag is set without a redraw. The next refreshView recomputes it from
            // the lights' state through updateSelectedGroups.
            group.setSelected( true );

            int groupId = group.getGroupAddress();
            byte[] params = {
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0x04,
                (byte) 0x01,
                (byte) 0x0D
            };

            // Sends a fixed five-byte payload to the group's own address. The payload is the same
            // for every group.
            TelinkLightService.getInstance().sendCommand(
                    (byte) 0xF2,
                    groupId,
                    params
            );
        }

        @Override
        public void onSensorOffClick(View v, int position) {
            if ( TelinkLightApplication.getInstance().getConnectDevice() == null ) {
                fragment.activity.showInfoDialog(
                    UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.login_failed),
                    UiUtils.getAppString(R.string.I_know)
                );
                return;
            }

            // Unlike onSensorAutoClick, there is no check that the group has lights.
            Group group = fragment.groups.get(position);

            group.setSelected( true );

            // Sends the power mode with both values 0 to the group's address after marking it
            // selected.
            LightCommands.sendPowerMode(group.getGroupAddress(), 0, 0);
        }

        /**
         * Holds the group and the requested linkage state. Both sync outcomes call setGroupLinkage
         * with them.
         */
        static class LinkageCallback implements ResultCallback<String> {

            final ItemListener itemListener;
            final Group group;
            final boolean linked;

            LinkageCallback(ItemListener itemListener, Group group, boolean linked) {
                this.itemListener = itemListener;
                this.group = group;
                this.linked = linked;
            }

            @Override
            public void onError(String errorCode, Exception exception) {
                itemListener.fragment.setGroupLinkage( group.getGroupAddress(), linked );
            }

            @Override
            public void onSuccess(String data) {
                itemListener.fragment.setGroupLinkage( group.getGroupAddress(), linked );
            }
        }
    }

}
