/*
 * Shows the mesh groups from Groups.getGroups() as a vertical list and turns each row's power
 * switch and seek bar into Bluetooth mesh commands for that group's address. While a seek bar is
 * dragged, commands go out marked unreliable through the shared SendCommandTimer. On release one
 * reliable command is sent, then LampDataSync runs. Whether the sync succeeds or fails, every
 * light of the group gets the new brightness and a further command is sent on each tick of
 * RxTimers.defaultSequence. The seeking flag, set when a drag starts and cleared on release, keeps
 * refreshIfIdle from rebinding rows mid-drag.
 */
package app.lights;

import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.SendCommand;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import java.util.List;

import app.lamp.list.GroupAdapter;
import app.callback.ResultCallback;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.SendCommandTimer;
import app.util.UiUtils;

import app.base.BaseFragment2;

import rx.SimpleObserver;

import io.reactivex.disposables.Disposable;

public class GroupListFragment extends BaseFragment2 {

    private RecyclerView recyclerView;

    private GroupAdapter adapter;

    private Disposable disposable;

    /**
     * True from a permitted drag start until its release. While set, refreshIfIdle skips
     * notifyDataSetChanged so a full rebind cannot reset the seek bar under the user's finger.
     */
    private boolean seeking = false;

    /**
     * Only the third payload byte varies, and the cast keeps its low 8 bits, so a progress of 200
     * is stored as the byte -56. Scheduling goes through the shared timer, and onPause cancels
     * that timer.
     */
    private void sendGroupCommand(int data, int meshAddr, boolean reliable) {
        byte[] eles = {0x02, 0x01, (byte) data, 0x00};
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) -8, meshAddr, eles, reliable));
    }

    /**
     * The stored brightness is updated on every light the group holds before anything is sent. An
     * unknown address skips the update, but the command is still sent.
     */
    private void setGroupBrightness(int meshAddr, int progress) {
        Group group = Groups.getGroupByAddress(meshAddr);
        if (group != null) {
            List<Light> lights = group.getLights();
            for (Light light : lights) {
                light.setMaxBrightness(progress);
            }
        }
        byte[] power = {0x02, 0x02, (byte) progress, 0x00};

        // The command is sent once per value the sequence emits. Completion or error ends the
        // operation the same way: a full list refresh and dismissal of the loading dialog.
        RxTimers.defaultSequence().subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                TelinkLightService.getInstance().sendCommand((byte) -8, meshAddr, power);
            }

            @Override
            public void onError(Throwable e) {
                adapter.notifyDataSetChanged();
                activity.dismissLoadingDialog();
            }

            @Override
            public void onComplete() {
                adapter.notifyDataSetChanged();
                activity.dismissLoadingDialog();
            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_id;
    }

    @Override
    public void bindViews(View container) {
        recyclerView = container.findViewById(R.id.rec_show_table_data);
    }

    /**
     * Stops the shared timer that schedule3 feeds, so drag commands queued by this fragment stop
     * once it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void setupAdapter() {

        // The adapter is handed the live group list, and every callback below looks its group up
        // by adapter position in that same list. This relies on bindViews having already set
        // recyclerView.
        adapter = new GroupAdapter(Groups.getGroups(), new GroupAdapter.GroupActionListener() {
            @Override
            public void onSeekStart(StratifySeekBar seekBar, final int position) {
                // With no connected device a plain prompt is shown and seeking stays false, so
                // later list refreshes are not held back.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    activity.showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), null, UiUtils.getAppString(R.string.I_know), null, null);
                    return;
                }

                seeking = true;

                // An offline light in the group only triggers a warning here, and the drag
                // continues. The commit step is where offline groups are refused.
                if (Groups.isExistOfflineLights(Groups.getGroups().get(position))) {
                    activity.showToast(UiUtils.getAppString(R.string.group_offline_dimming));
                }
            }

            @Override
            public void onLampToggle(CompoundButton buttonView, boolean isChecked, int position) {
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    // The switch has already flipped visually, so dismissing the dialog flips it
                    // back to match the unchanged device state.
                    activity.showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), null, UiUtils.getAppString(R.string.I_know), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonView.setChecked(!isChecked);
                        }
                    });

                    return;
                }

                Group group = Groups.getGroups().get(position);

                // The checked state picks sendPowerModeAlt and the unchecked state picks
                // sendPowerMode, and it also sets the group's selected flag. Both calls pass zeros
                // for the two trailing arguments.
                if (isChecked) {
                    group.setSelected(true);
                    LightCommands.sendPowerModeAlt(group.getGroupAddress(), 0, 0);
                } else {
                    group.setSelected(false);
                    LightCommands.sendPowerMode(group.getGroupAddress(), 0, 0);
                }
            }

            @Override
            public void onBrightnessCommit(int progress, final int position) {
                // Cleared before the offline check, so an offline group rejected below does not
                // leave list refreshes blocked.
                seeking = false;
                final Group group = Groups.getGroups().get(position);

                if (Groups.isExistOfflineLights(group)) {
                    activity.showToast(UiUtils.getAppString(R.string.group_offline_dimming));
                    return;
                }

                // The reliable send goes out immediately through the timer. The sync-then-send
                // path follows whatever the sync outcome, so the group may receive the level
                // twice.
                sendGroupCommand(progress, group.getGroupAddress(), true);
                reconnectAndSetGroup(group.getGroupAddress(), progress);
            }

            @Override
            public void onBrightnessChange(int progress, int position) {
                Group group = Groups.getGroups().get(position);
                // Marks the group selected for any non-zero level, so dragging to 0 clears it and
                // dragging to 1 sets it.
                group.setSelected(progress > 0);
                sendGroupCommand(progress, group.getGroupAddress(), false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, 1, UiUtils.getAppColor(R.color.white), 10);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Removing the animator lets the frequent full refreshes redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Counts as idle when not scrolling, or when scrolling but no layout pass is in progress. Only
     * a scroll during a layout pass, or an active drag, skips the refresh.
     */
    public void refreshIfIdle() {
        if (adapter != null) {
            boolean idle = false;

            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                idle = true;
            } else if (!recyclerView.isComputingLayout()) {
                idle = true;
            }

            if (idle && !seeking) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Both callbacks do the same thing, so setGroupBrightness runs whether the sync succeeds or
     * fails. The sync result and error are ignored.
     */
    private void reconnectAndSetGroup(final int meshAddr, final int progress) {
        LampDataSync.startSync(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                setGroupBrightness(meshAddr, progress);
            }

            @Override
            public void onError(String msg, Exception e) {
                setGroupBrightness(meshAddr, progress);
            }
        });
    }

}
