/*
 * Lists the zone's timers, leaving out any whose isNLCDongleDevice is true, and lets the user add,
 * rename, enable, disable and delete them. loadData copies the global Timers store and filters it
 * into timers, and every adapter callback indexes into that filtered list by position. Enabling or
 * disabling sends a 0xE5 command to the group, device or broadcast address taken from the timer's
 * action. Deleting sends one to broadcast, and each change is then pushed with LampDataSync.
 * Adding, toggling and deleting need a connected device and high permission, while renaming and
 * opening the editor need only the permission.
 */
package com.melrotia.bluetooth.light.activity.timer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeMenuRecyclerView;

import app.callback.ResultCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import app.adapter.TimerAdapter;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.PinFileImporter;
import app.util.PinQrCode;
import app.util.TimerUtils;
import app.util.UiUtils;

public class TimerListActivity extends BaseActivity {


    private SwipeMenuRecyclerView timerRecyclerView;
    private LinearLayout emptyView;
    private Button addButton4;
    /**
     * This is the filtered list that all positions refer to. Once it exists, loadData clears and
     * refills this same instance rather than replacing it.
     */
    private List<Timer> timers;
    private TimerAdapter timerAdapter;
    /**
     * A fresh copy of the store taken on each loadData. deleteTimer removes entries from Timers
     * itself, not from this copy.
     */
    private List<Timer> allTimers;
    /**
     * Starts true, so the first onResume only syncs the time. After any onPause, the next onResume
     * reloads the list instead.
     */
    private boolean isActive = true;


    @Override
    public void onClick(View v) {
    }

    @Override
    public void loadData() {
        // The copy is a new ArrayList, so removals from Timers made later do not change the list
        // being filtered here.
        allTimers = new ArrayList<>(Timers.getTimers());
        if (timers != null) {
            timers.clear();
        } else {
            timers = new ArrayList<>();
        }
        for (int i = 0; i < allTimers.size(); i++) {
            Timer timer = allTimers.get(i);
            if (!timer.isNLCDongleDevice()) {
                timers.add(timer);
            }
        }
        // With nothing to show, no adapter is created.
        if (timers.size() > 0) {
            // initAdapter builds a new adapter each time and also runs checkExpiredTimers, so
            // every reload that finds timers rechecks expiry.
            initAdapter();
        }
        updateEmptyView();
    }

    @Override
    public void initListeners() {
        // addButton comes from BaseActivity. It and addButton4 both go through onAddTimerClick, so
        // the two buttons apply the same connection and permission checks.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTimerClick();
            }
        });
        addButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTimerClick();
            }
        });

    }

    private void onAddTimerClick() {
        // The connection is checked before the permission, so a user without permission who is
        // also disconnected sees the login failure.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
        } else {
            if (Pins.getInstance().isHighPermission()) {
                showAddTimerDialog();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getString2(this, R.string.timer));

        // updateEmptyView and initAdapter use these views, so they must be found before either of
        // them runs.
        timerRecyclerView = findViewById(R.id.rv_timer);
        emptyView = findViewById(R.id.no_timer_view);
        addButton4 = findViewById(R.id.btn_addTimer);
    }

    public void checkExpiredTimers() {
        // The scan stops at the first type "1" timer, so nothing after it is checked, whatever its
        // type. For types ["2","1","2"] only index 0 is examined.
        for (int i = 0; i < timers.size(); i++) {
            if (timers.get(i).getType().equals("1")) {
                //遇到周期定时器就结束检查
                return;
            } else {
                //除了周期定时器外的其余的定时器
                String setingDate = timers.get(i).getSetingDate();
                long endTime;
                try {
                    // A setingDate that fails to parse is logged, and that timer is left as it is.
                    // Each expired timer causes its own command and sync through setTimerEnabled.
                    endTime = PinFileImporter.parseDateMillis(setingDate, 1);
                    if (endTime < System.currentTimeMillis()) {
                        //如果已过期,就需要关闭定时器
                        setTimerEnabled(false, i);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the list is rebuilt from Timers, so changes made while away show up. Only
        // a resume without a pause since creation calls TimerUtils.syncTime.
        if (!isActive) {
            refreshTimerList();
            isActive = true;
        } else {
            TimerUtils.syncTime();
        }
    }

    //刷新定时器列表
    private void refreshTimerList() {
        // Posting to the UI thread lets deleteTimer call this from a sync callback, and it also
        // closes any loading dialog left open.
        runOnUiThread(new Runnable() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void run() {
                dismissLoadingDialog();
                // With an empty store loadData is skipped, and updateEmptyView decides from the
                // timers list as it stands.
                if (Timers.getTimers().size() == 0) {
                    updateEmptyView();
                } else {
                    loadData();
                    // No adapter exists while the zone holds only NLC timers.
                    if (timerAdapter != null) {
                        timerAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void initAdapter() {
        // Each call replaces the RecyclerView's adapter. The listener's callbacks read
        // timers.get(position), so their positions are positions in the filtered list.
        timerAdapter = new TimerAdapter(this, timers, new TimerAdapter.TimerListener() {

            @Override
            public void onToggle(CompoundButton button, final boolean isChecked, final int position) {
                // A timer with no enable flag, no action type, or neither a time nor a setting
                // date is refused. The switch is flipped back so it keeps showing the old state.
                if (UiUtils.isEmpty(timers.get(position).getEnable()) || UiUtils.isEmpty(timers.get(position).getAction().getType()) || (UiUtils.isEmpty(timers.get(position).getTime()) && UiUtils.isEmpty(timers.get(position).getSetingDate()))) {
                    button.setChecked(!isChecked);
                    showInfoDialog(UiUtils.getString2(TimerListActivity.this, R.string.prompt), UiUtils.getString2(TimerListActivity.this, R.string.timer_not_enable), UiUtils.getString2(TimerListActivity.this, R.string.I_know));
                    return;
                }
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    button.setChecked(!isChecked);
                    showInfoDialog(UiUtils.getString2(TimerListActivity.this, R.string.prompt), UiUtils.getString2(TimerListActivity.this, R.string.login_failed), UiUtils.getString2(TimerListActivity.this, R.string.I_know));
                } else {
                    // Type "2" timers carry a setingDate that is checked for expiry before any
                    // command is sent.
                    if (timers.get(position).getType().equals("2")) {
                        String setingDate = timers.get(position).getSetingDate();
                        long endTime;
                        try {
                            endTime = PinFileImporter.parseDateMillis(setingDate, 1);

                            // An expired timer is forced off only in memory. No command and no
                            // sync are sent before the prompt.
                            if (endTime < System.currentTimeMillis()) {
                                button.setChecked(false);
                                timers.get(position).setEnable("0");
                                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.new_time_tips), UiUtils.getAppString(R.string.confirm));
                                return;
                            } else {
                                // The permission is checked after the expiry check, so an expired
                                // timer is reported even to a user without permission.
                                if (Pins.getInstance().isHighPermission()) {
                                    setTimerEnabled(isChecked, position);
                                } else {
                                    button.setChecked(!isChecked);
                                    showPermissionDeniedDialog();
                                }
                            }
                        } catch (ParseException e) {
                            // On a parse error nothing is sent and the switch is put back.
                            button.setChecked(!isChecked);
                            e.printStackTrace();
                        }
                    } else {
                        // Every other type goes straight to the permission check, with no date
                        // check.
                        if (Pins.getInstance().isHighPermission()) {
                            setTimerEnabled(isChecked, position);
                        } else {
                            button.setChecked(!isChecked);
                            showPermissionDeniedDialog();
                        }
                    }
                }
            }

            @Override
            public void onItemClick(int position) {
                if (Pins.getInstance().isHighPermission()) {
                    // The editor is opened with the timer's stored index, the same value that is
                    // sent as the second payload byte of its 0xE5 commands.
                    TimerEditActivity.start(TimerListActivity.this, timers.get(position).getIndex(), timers.get(position).getName(), false, -1);
                } else {
                    showPermissionDeniedDialog();
                }
            }

            @Override
            public void onDelete(final int position) {
                // Deleting follows the same order as adding: connection first, then permission,
                // then a confirmation dialog.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getString2(TimerListActivity.this, R.string.prompt), UiUtils.getString2(TimerListActivity.this, R.string.login_failed), UiUtils.getString2(TimerListActivity.this, R.string.I_know));
                } else {
                    if (Pins.getInstance().isHighPermission()) {
                        confirmDeleteTimer(position);
                    } else {
                        showPermissionDeniedDialog();
                    }
                }
            }

            @Override
            public void onNameClick(final View v, final int position) {
                // Without permission a tap on the name does nothing and shows no dialog.
                if (!Pins.getInstance().isHighPermission()) {
                    return;
                }
                final TextView textView = (TextView) v;
                showConfirmDialog(UiUtils.getString2(TimerListActivity.this, R.string.change_timer_name_title), UiUtils.getString2(TimerListActivity.this, R.string.name_tip),
                        UiUtils.getString2(TimerListActivity.this, R.string.please_input_timerName), timers.get(position).getName(), UiUtils.getString2(TimerListActivity.this, R.string.cancel),
                        UiUtils.getString2(TimerListActivity.this, R.string.confirm), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The input is trimmed before the empty and safety checks, so "  a
                                // " is saved as "a".
                                String newName = getAlertDialog().getInput().trim();
                                if (TextUtils.isEmpty(newName)) {
                                    showToastMessage(UiUtils.getString2(TimerListActivity.this, R.string.cannot_no_name));
                                } else {
                                    if (PinQrCode.isSafeName(newName)) {
                                        dismissAlertDialog();
                                        // The shown text is updated before the comparison, so an
                                        // unchanged name closes the dialog without a sync.
                                        textView.setText(newName);
                                        Timer timer = timers.get(position);
                                        // Only a changed name is written to the Timer and synced.
                                        if (timer != null) {
                                            if (timer.getName().equals(newName)) {
                                                return;
                                            } else {
                                                timer.setName(newName);
                                            }
                                            LampDataSync.syncWithActivity(TimerListActivity.this);
                                        }
                                    } else {
                                        showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                                    }
                                }
                            }
                        });
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(TimerListActivity.this);
        timerRecyclerView.setLayoutManager(manager);
        // The divider is built on every call but added only once, as the existing check below
        // ensures.
        DividerItemDecoration divider = new DividerItemDecoration(TimerListActivity.this, LinearLayoutManager.VERTICAL, Color.parseColor("#EFEFEF"), 1, true, 30);
        if (timerRecyclerView.getItemDecorationCount() == 0) {
            //避免刷新时重复添加分割线
            timerRecyclerView.addItemDecoration(divider);
        }
        timerRecyclerView.setAdapter(timerAdapter);
        // This runs after the adapter is set, so positions passed to setTimerEnabled line up with
        // what the list shows.
        checkExpiredTimers();

    }

    //设置是否启用定时器
    private void setTimerEnabled(boolean isEnable, int position) {
        //通过定时器的动作类型获取到触发的对象，根据type的类型判断
        int destAddress;
        // For example, action type "1" with value "12" gives destAddress 12. Type "2" with a group
        // id that Groups cannot find gives -1.
        switch (timers.get(position).getAction().getType()) {
            case "2":
                //根据组获取组地址
                Group group = Groups.getGroupById(timers.get(position).getAction().getValue());
                destAddress = group != null ? group.getGroupAddress() : -1;
                break;
            case "1":
                //设备地址
                String address = timers.get(position).getAction().getValue();
                destAddress = Integer.parseInt(address);
                break;
            case "3":
                //广播地址
                destAddress = 0xffff;
                break;
            default:
                destAddress = -1;
                break;
        }
        // Without a usable address nothing is sent, no sync starts and no loading dialog opens.
        if (destAddress == -1) {
            return;
        }
        // The stored flag changes before the command is sent. The enable and disable commands
        // differ only in the first payload byte, 0x03 or 0x04.
        if (isEnable && !TimerUtils.isTimerEnabled(timers.get(position))) {
            //如果启动定时器，并且原来定时器的启用状态不为启动，就把状态置为启动
            timers.get(position).setEnable("1");
            showLoadingDialog();
            TelinkLightService.getInstance().sendCommand((byte) 0xE5, destAddress, new byte[]{0x03, (byte) timers.get(position).getIndex()});
        } else if (!isEnable && "1".equals(timers.get(position).getEnable())) {
            //如果关闭定时器，并且原来定时器的启用状态不为关闭，就把状态置为关闭
            // The stored flag is checked, not isTimerEnabled, which already reports an expired
            // one-off as off and so kept checkExpiredTimers from turning it off.
            timers.get(position).setEnable("0");
            showLoadingDialog();
            TelinkLightService.getInstance().sendCommand((byte) 0xE5, destAddress, new byte[]{0x04, (byte) timers.get(position).getIndex()});
        }
        // The sync runs whichever branch was taken, including when neither ran because the state
        // already matched. In that case the dismiss calls simply follow a dialog that was never
        // shown.
        LampDataSync.startSync(TimerListActivity.this, new ResultCallback<String>() {

            @Override
            public void onError(String msg, Exception e) {
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
            }

        });
    }

    /**
     * Package-private so DeleteResultCallback can call it. The size check skips a stale position:
     * if the list has shrunk to 2, position 2 is ignored.
     */
    final void deleteTimer(int position) {
        if (timers != null && timers.size() > position) {
            Timer timer = timers.get(position);
            // The delete command always goes to broadcast 0xffff with payload first byte 1,
            // whatever address the timer's action targets.
            TelinkLightService.getInstance().sendCommand((byte) 0xE5, 0xffff, new byte[]{1, (byte) timer.getIndex()});
            timers.remove(position);
            // The same Timer object is removed from the global store, so the next loadData does
            // not bring it back.
            Timers.getTimers().remove(timer);
            refreshTimerList();
        }
    }

    /**
     * 显示添加定时器对话框
     */
    private void showAddTimerDialog() {
        // An index of -1 means the allocator found no free slot, and it is handled the same way as
        // reaching the limit.
        final int index = AddressAllocator.nextTimerIndex();
        // The cap of 32 counts only the filtered timers, not any NLC dongle timers in the store.
        if (timers.size() >= 32 || index == -1) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.timer_too_much), UiUtils.getAppString(R.string.I_know));
            return;
        }
        showConfirmDialog(UiUtils.getString2(this, R.string.new_timer_title), UiUtils.getString2(this, R.string.name_tip),
                UiUtils.getString2(this, R.string.please_input_timerName), "", UiUtils.getString2(this, R.string.cancel),
                UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike rename, this input is not trimmed before the checks.
                        String timerName = getAlertDialog().getInput();

                        if (UiUtils.isEmpty(timerName)) {
                            showToastMessage(UiUtils.getString2(TimerListActivity.this, R.string.cannot_no_name));
                        } else {
                            if (PinQrCode.isSafeName(timerName)) {
                                dismissAlertDialog();
                                // No Timer is created here; the editor receives the allocated
                                // index and the chosen name.
                                TimerEditActivity.start(TimerListActivity.this, index, timerName, false, -1);
                            } else {
                                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                            }
                        }
                    }
                });
    }


    private void confirmDeleteTimer(int position) {
        // Both texts are format strings that take the timer's name. The position is handed to
        // DeleteConfirmListener, which keeps it until the user confirms.
        showOptionDialog(String.format(UiUtils.getString2(this, R.string.delete_timer_title), timers.get(position).getName()),
                String.format(UiUtils.getString2(this, R.string.delete_timer_tip), timers.get(position).getName()), UiUtils.getString2(this, R.string.cancel),
                UiUtils.getString2(this, R.string.delete), null, new DeleteConfirmListener(this, position));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_timer_list;
    }

    private void updateEmptyView() {
        // A null list counts as empty. Visibility changes only when the current state is wrong, so
        // repeated calls leave the views alone.
        if ((timers == null || timers.size() == 0) && emptyView.getVisibility() == View.GONE) {
            emptyView.setVisibility(View.VISIBLE);
            timerRecyclerView.setVisibility(View.GONE);
        }
        if (timers != null && timers.size() > 0 && emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
            timerRecyclerView.setVisibility(View.VISIBLE);
        }
    }


}
