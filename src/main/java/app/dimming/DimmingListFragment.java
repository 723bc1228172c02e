/*
 * Shows a list of either lights or groups, chosen by the "dimming_is_group" argument, with their
 * dimming parameters, and sends commands for the selected address. setupAdapter copies the
 * matching items from Lights or Groups into the fragment's own lists, and every adapter callback
 * reads those copies by position. The power switch sends a power command straight away. The action
 * button runs a chain: permission check, a sync through LampDataSync, then a fixed command through
 * TelinkLightService, with a loading dialog the shared Timer closes after five seconds.
 * scheduleRefresh batches redraw requests, and the fragment's destroy callbacks stop the pending
 * refresh and the timer.
 */
package app.dimming;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.paramsSetting.activity.ParamsEditActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.adapter.LightListAdapter;
import app.base.BaseFragment2;
import app.callback.ResultCallback;
import formatter.ValueFormatter;
import status.LightStatus;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.UiUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class DimmingListFragment extends BaseFragment2 {
    /**
     * Read from the arguments in onCreateView; it decides which of lights or groups is filled and
     * read by every adapter callback.
     */
    public boolean dimmingIsGroup;
    /**
     * Holds either the empty string or "DisableBle", since onCreateView copies no other value;
     * configureViews and the adapter both use it.
     */
    public String tag = "";
    private RecyclerView recyclerView;
    private LightListAdapter adapter;
    private ArrayList<Light> lights;
    private ArrayList<Group> groups;
    /**
     * Handle to the pending debounced refresh, so a newer scheduleRefresh call or onDestroyView
     * can cancel it.
     */
    private Disposable refreshDisposable;

    /**
     * One timer shared by all dismiss tasks; once onDestroy cancels it, any further schedule call
     * throws IllegalStateException.
     */
    private final Timer timer = new Timer();

    // A TimerTask can only be scheduled once, so every schedule gets a fresh one.
    private TimerTask createDismissTask() {
        return new TimerTask() {
            @Override
            public void run() {
                activity.dismissLoadingDialog();
            }
        };
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_params_setting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String tag_str = bundle.getString("tag");
            dimmingIsGroup = bundle.getBoolean("dimming_is_group", false);
            // Any other tag value is ignored, for example "Foo" leaves tag as "".
            if (tag_str != null && tag_str.equals("DisableBle")) {
                tag = bundle.getString("tag");
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void bindViews(View view) {
        recyclerView = view.findViewById(R.id.params_table_data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending refresh from touching recyclerView after the view is gone.
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any dismiss task that has not run yet.
        timer.cancel();
    }

    @Override
    public void setupAdapter() {
        if (!dimmingIsGroup) {
            // A filtered snapshot. Lights added later only show after setupAdapter runs again; the
            // groups branch copies its list the same way.
            ArrayList<Light> temp = new ArrayList<>();
            for (int i = 0; i < Lights.getLights().size(); i++) {
                Light light = Lights.getLights().get(i);
                try {
                    String str = light.getType();
                    // Outside devices and switches are skipped before the type is parsed, so their
                    // type strings need not be numeric.
                    if (light.isOutSideDevice(str) || light.isSwitch(str)) {
                        continue;
                    }
                    // Keeps types below 10 or in 64..255: "5" and "64" are kept, while "30" and
                    // "300" are dropped. A non-numeric type throws and is only logged.
                    if (Integer.parseInt(str) < 10 || (Integer.parseInt(str) >= 64 && Integer.parseInt(str) <= 255))
                        temp.add(Lights.getLights().get(i));
                } catch (NumberFormatException e) {
                    LogHelper.logInfo(e, "灯具数据错误");
                }
            }
            lights = temp;
        } else {
            groups = new ArrayList<>(Groups.getGroups());
        }
        // Every callback below indexes lights or groups by the adapter position, so size() must
        // report the length of the same list.
        adapter = new LightListAdapter(requireActivity(), tag, new LightListAdapter.AdapterCallback() {
            @Override
            public void onCheckedChange(int position, boolean isChecked) {
                int address;
                // For a group, the new state is also stored on the Group so bindData shows it. A
                // light's status is not changed here.
                if (dimmingIsGroup) {
                    Group group = groups.get(position);
                    address = group.getGroupAddress();
                    group.setAllOn(isChecked);
                } else {
                    address = lights.get(position).getMeshAddress();
                }

                // Turning the switch on sends sendPowerModeAlt and turning it off sends
                // sendPowerMode, both with zero for the two extra arguments.
                if (isChecked) {
                    LightCommands.sendPowerModeAlt(address, 0, 0);
                } else {
                    LightCommands.sendPowerMode(address, 0, 0);
                }
            }

            @Override
            public void bindData(LightListAdapter.ViewHolder holder, int position) {
                if (!dimmingIsGroup) {
                    Light light = lights.get(position);
                    // A null light or a null context leaves the whole light row unfilled. Group rows
                    // still set the name before the same check.
                    if (light != null && getContext() != null) {
                        String name = light.getLgtName();
                        holder.nameText.setText(name);

                        String minAutoBrigString = UiUtils.getString2(getContext(), R.string.Factory_AutoBri_Setting) + ":" + ValueFormatter.format(getContext(),light.getMinAutoBrightness(), 5);
                        holder.autoBrightnessText.setText(minAutoBrigString);

                        String pwmFrequencyString = UiUtils.getString2(getContext(), R.string.Factory_PWM_Setting) + ":" + ValueFormatter.format(getContext(),light.getPwmFrequency(), 3);
                        holder.pwmFrequencyText.setText(pwmFrequencyString);

                        String minPwmBrightnessString = UiUtils.getString2(getContext(), R.string.Factory_MINBri_Setting) + ":" + ValueFormatter.format(getContext(),light.getMinPwmBrightness(), 4);
                        holder.minBrightnessText.setText(minPwmBrightnessString);

                        String fadeTimeString = UiUtils.getString2(getContext(), R.string.Factory_Fadetime_Setting) + ":" + ValueFormatter.format(getContext(),light.getFadeTime(), 6);
                        holder.fadeTimeText.setText(fadeTimeString);

                        String maxBrightnessString = UiUtils.getString2(getContext(), R.string.Factory_MAXBri_Setting) + ":" + ValueFormatter.format(getContext(),light.getMaxBrightness(), 1);
                        holder.maxBrightnessText.setText(maxBrightnessString);

                        holder.powerSwitch.setChecked(light.getStatus() == LightStatus.ON);
                    }
                } else {
                    // The group's name is written before the context check, so a row with no
                    // context still shows its name.
                    Group group = groups.get(position);
                    if (group != null) {
                        String name = group.getGrpName();
                        holder.nameText.setText(name);
                    }
                    if (getContext() == null || group == null) {
                        return;
                    }
                    String minAutoBrigString = UiUtils.getString2(getContext(), R.string.Factory_AutoBri_Setting) + ":" + ValueFormatter.format(getContext(),group.getMinAutoBrightness(), 5);
                    holder.autoBrightnessText.setText(minAutoBrigString);

                    String pwmFrequencyString = UiUtils.getString2(getContext(), R.string.Factory_PWM_Setting) + ":" + ValueFormatter.format(getContext(),group.getPwmFrequency(), 3);
                    holder.pwmFrequencyText.setText(pwmFrequencyString);

                    String minPwmBrightnessString = UiUtils.getString2(getContext(), R.string.Factory_MINBri_Setting) + ":" + ValueFormatter.format(getContext(),group.getMinPwmBrightness(), 4);
                    holder.minBrightnessText.setText(minPwmBrightnessString);

                    String fadeTimeString = UiUtils.getString2(getContext(), R.string.Factory_Fadetime_Setting) + ":" + ValueFormatter.format(getContext(),group.getFadeTime(), 6);
                    holder.fadeTimeText.setText(fadeTimeString);

                    String maxBrightnessString = UiUtils.getString2(getContext(), R.string.Factory_MAXBri_Setting) + ":" + ValueFormatter.format(getContext(),group.getMaxBrightness(), 1);
                    holder.maxBrightnessText.setText(maxBrightnessString);

                    holder.powerSwitch.setChecked(group.isAllOn());
                }
            }

            @Override
            public void configureViews(LightListAdapter.ViewHolder holder, int position) {
                // Rows never show the PWM frequency or fade time, even though bindData fills both
                // texts.
                holder.pwmFrequencyText.setVisibility(View.GONE);
                holder.fadeTimeText.setVisibility(View.GONE);
                // Only the "DisableBle" tag hides the BLE-only part of each row.
                if (tag.equals("DisableBle")) {
                    holder.bleOnlyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void bindClickListener(LightListAdapter.ViewHolder holder, int position) {
                holder.actionButton.setOnClickListener(v -> {

                    // Without high permission the click only shows the denied dialog and sends
                    // nothing.
                    if (!Pins.getInstance().isHighPermission()) {
                        activity.showPermissionDeniedDialog();
                        return;
                    }

                    if (dimmingIsGroup) {
                        // A position past the end of the copied list makes the click do nothing.
                        if (position >= groups.size()) {
                            return;
                        }

                        Group group = groups.get(position);
                        // A group with no lights gets a toast instead of a command, and no loading
                        // dialog opens.
                        if (!Groups.isExistLights(group)) {
                            UiUtils.showToastMessage(activity, UiUtils.getString2(activity, R.string.group_no_light_dimming));
                        } else {
                            int address = group.getGroupAddress();

                            // The dialog opens before the sync starts, and the scheduled task
                            // closes it five seconds later whether or not the command was sent.
                            activity.showLoadingDialog();

                            checkPermission(address);
                            timer.schedule(createDismissTask(), 5 * 1000);
                        }
                    } else {
                        if (position >= lights.size()) {
                            return;
                        }

                        Light light = lights.get(position);
                        // Offline lights are rejected with a toast; any other status goes ahead.
                        if (light.getStatus() == LightStatus.OFFLINE) {
                            UiUtils.showToastMessage(activity, UiUtils.getString2(activity, R.string.lamp_offline_dimming));
                        } else {
                            int address = light.getMeshAddress();

                            activity.showLoadingDialog();

                            checkPermission(address);
                            timer.schedule(createDismissTask(), 5 * 1000);
                        }
                    }
                });
            }

            @Override
            public void onItemClick(LightListAdapter.ViewHolder holder, int position) {

                // The item click makes the same permission, range and offline/empty-group checks
                // as the action button, but opens the edit screen instead of sending a command.
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                    return;
                }

                // The editor gets the mode flag and exactly one address extra: "group_address" for
                // groups, "dimming_lamp_address" for lights.
                Intent intent = new Intent(activity, ParamsEditActivity.class);
                intent.putExtra("dimming_is_group", dimmingIsGroup);

                if (dimmingIsGroup) {
                    if (position >= groups.size()) {
                        return;
                    }

                    Group group = groups.get(position);
                    if (!Groups.isExistLights(group)) {
                        UiUtils.showToastMessage(activity, UiUtils.getString2(activity, R.string.group_no_light_dimming));
                        return;
                    }
                    intent.putExtra("group_address", group.getGroupAddress());
                } else {
                    if (position >= lights.size()) {
                        return;
                    }

                    Light light = lights.get(position);

                    if (light.getStatus() == LightStatus.OFFLINE) {
                        UiUtils.showToastMessage(activity, UiUtils.getString2(activity, R.string.lamp_offline_dimming));
                        return;
                    }
                    intent.putExtra("dimming_lamp_address", light.getMeshAddress());
                }

                startActivity(intent);
            }

            @Override
            public int size() {
                // Reads the same list that setupAdapter filled for the current mode.
                if (!dimmingIsGroup) {
                    return lights.size();
                } else {
                    return groups.size();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Checks permission again because this can be reached apart from the click handlers. The
     * command is sent only after LampDataSync reports back.
     */
    private void checkPermission(int address) {

        if (!Pins.getInstance().isHighPermission()) {
            activity.showPermissionDeniedDialog();
        } else {
            LampDataSync.startSync(activity, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    // Success and error lead to the same step, so a failed sync still sends the
                    // command.
                    sendDimmingCommand(address);
                }

                @Override
                public void onError(String msg, Exception e) {
                    sendDimmingCommand(address);
                }
            });
        }
    }

    private void sendDimmingCommand(int address) {
        // The command is sent once for each value RxTimers.countedSequence(1) emits. The
        // subscription is not kept, so it is not cancelled when the fragment is destroyed.
        RxTimers.countedSequence(1).subscribe(new Observer<Long>() {
            @Override
            public void onNext(Long aLong) {
                // Opcode 0xF8 with the two parameter bytes 0x02, 0x09 goes to the one mesh or
                // group address passed in.
                byte opcode = (byte) 0xF8;
                byte[] params = new byte[]{0x02, 0x09};
                TelinkLightService.getInstance().sendCommand(opcode, address, params);
            }
            @Override
            public void onError(Throwable e) {
                // The alert dialog is closed whether the sequence ends with an error or completes;
                // the loading dialog is left to the timer task.
                activity.dismissAlertDialog();
            }
            @Override
            public void onComplete() {
                activity.dismissAlertDialog();
            }
            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so changes made while paused, for example in the edit screen, are shown.
        // This relies on setupAdapter having created the adapter first.
        adapter.notifyDataSetChanged();
    }

    public void scheduleRefresh() {
        // Cancelling the earlier timer is what makes rapid calls collapse: three calls 100 ms
        // apart give one refresh, 400 ms after the third.
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
        // A call made while a refresh is pending replaces it: the refresh runs 400 ms after
        // the last call.
        refreshDisposable = Observable.timer(400, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // The timer can fire before the view is bound, while recyclerView is still
                        // null, so that case returns with no refresh.
                        if (recyclerView == null)
                            return;
                        int currentState = recyclerView.getScrollState();
                        // Refreshes only while the list is idle or not computing a layout.
                        if (currentState == RecyclerView.SCROLL_STATE_IDLE || !recyclerView.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
