/*
 * Lists individual lamps as a vertical list and turns each row's power switch and seek bar into
 * Bluetooth mesh commands for that lamp's mesh address. setupAdapter first calls loadLights, which
 * sorts the shared Lights collection and copies the entries that pass its filters into lights. The
 * adapter and every listener index that list by row position. While a seek bar is dragged,
 * commands go out marked unreliable through SendCommandTimer. On release one reliable command is
 * sent, then LampDataSync runs, and afterwards the cached light is updated and more commands are
 * sent on each tick of RxTimers.defaultSequence. Lamps whose status is OFFLINE get a toast instead
 * of any command.
 */
package app.lights;

import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.SendCommand;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.lamp.list.LightAdapter;
import app.callback.ResultCallback;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.LightSorter;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.SendCommandTimer;
import app.util.UiUtils;

import status.LightStatus;

import app.base.BaseFragment2;

import rx.SimpleObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

public class LightListFragment extends BaseFragment2 {

    private RecyclerView recyclerView;

    private LightAdapter adapter;

    /**
     * Filtered snapshot built by loadLights. The adapter holds this same list, so positions from
     * the adapter index it directly.
     */
    private List<Light> lights;

    private Disposable disposable;

    /**
     * Set at drag start and on every drag change. For a lamp that is online it is only cleared
     * when setLightBrightness's sequence ends, and for an offline lamp it is cleared at commit.
     * While set, refreshIfIdle does not rebind the list.
     */
    private boolean seeking = false;

    /**
     * Same payload layout as the group screen. The progress value fills the third byte with its
     * low 8 bits kept.
     */
    private void sendLightCommand(int data, int meshAddr, boolean reliable) {
        byte[] eles = {0x02, 0x01, (byte) data, 0x00};
        SendCommandTimer.getInstance().schedule3(new SendCommand((byte) -8, meshAddr, eles, reliable));
    }

    /**
     * Sorts the shared collection in place, then builds a fresh list from it. Calling this again
     * replaces the list reference, but the adapter created in setupAdapter keeps the old one.
     */
    private void loadLights() {
        LightSorter.sortLights(Lights.getLights(),0);
        lights = new ArrayList<>();
        for (int i = 0; i < Lights.getLights().size(); i++) {
            Light l = Lights.getLights().get(i);
            try {
                String type = l.getType();
                // Outside devices and switches are dropped before the type is parsed, so only the
                // remaining entries can throw on a non-numeric type.
                if (!l.isOutSideDevice(type) && !l.isSwitch(type)) {
                    // only types below 10 or from 64 to 255 are listed as lamps
                    if (Integer.parseInt(type) >= 10 && (Integer.parseInt(type) < 64 || Integer.parseInt(type) > 255)) {
                        // For example, type "20" passes 20 >= 10 and 20 < 64, so it is skipped.
                        // Types "5" and "100" fall outside that test and are added.
                        continue;
                    }
                    lights.add(Lights.getLights().get(i));
                }
            } catch (NumberFormatException e) {
                // A non-numeric type leaves that entry out of the list instead of failing the
                // whole load.
                LogHelper.logInfo(e,"灯具数据错误");
            }
        }
    }

    /**
     * Updates the cached model first so a later refresh shows the new level. Progress 0 sets OFF
     * and any positive value sets ON. Nothing in the model is changed if the address is unknown.
     */
    private void setLightBrightness(int meshAddr, int progress) {
        Light light = Lights.getByMeshAddress(meshAddr);
        if (light != null) {
            light.setMaxBrightness(progress);
            if (progress > 0) {
                light.setStatus(LightStatus.ON);
            }else{
                light.setStatus(LightStatus.OFF);
            }
        }
        byte[] power = {0x02, 0x02, (byte) progress, 0x00};

        // One raw command per emitted value. Completion and error both clear seeking, refresh the
        // whole list and dismiss the loading dialog, which ends the drag started in the listener.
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
                seeking = false;
                adapter.notifyDataSetChanged();
                activity.dismissLoadingDialog();
            }

            @Override
            public void onComplete() {
                seeking = false;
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

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the shared timer that sendLightCommand schedules onto, so drag commands stop
        // once the fragment is paused.
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes a pending refresh timer so refreshIfIdle does not run against a destroyed view.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void setupAdapter() {

        // Must run before the adapter is built, because the adapter receives the lights reference
        // at construction.
        loadLights();

        adapter = new LightAdapter(lights, new LightAdapter.LightActionListener() {
            @Override
            public void onSeekStart(StratifySeekBar seekBar, final int position) {
                // With no connected device a prompt is shown and the drag is not marked as
                // seeking.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    activity.showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), null, UiUtils.getAppString(R.string.I_know), null, null);
                    return;
                }

                seeking = true;

                if (lights.get(position).getStatus() == LightStatus.OFFLINE) {
                    activity.showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                }
            }

            @Override
            public void onLampToggle(CompoundButton buttonView, boolean isChecked, int position) {
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    // The switch has already flipped, so the dialog's button reverts it to the
                    // previous state.
                    activity.showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), null, UiUtils.getAppString(R.string.I_know), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonView.setChecked(!isChecked);
                        }
                    });

                    return;
                }

                Light light = lights.get(position);
                // An offline lamp gets a toast and its switch is reverted immediately, and no
                // command is sent.
                if (light.getStatus() == LightStatus.OFFLINE) {
                    activity.showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                    buttonView.setChecked(!isChecked);
                    return;
                }

                // Sends the power command, then sets the local status and redraws just this row so
                // the switch and status stay consistent without a full refresh.
                if (isChecked) {
                    LightCommands.sendPowerModeAlt(light.getMeshAddress(), 0, 0);
                    light.setStatus(LightStatus.ON);
                    adapter.notifyItemChanged(position);
                } else {
                    LightCommands.sendPowerMode(light.getMeshAddress(), 0, 0);
                    light.setStatus(LightStatus.OFF);
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onBrightnessCommit(int progress, final int position) {
                // An online lamp gets one reliable send now and the sync-then-send path
                // afterwards. Seeking stays true until that path completes.
                if (lights.get(position).getStatus() != LightStatus.OFFLINE) {
                    sendLightCommand(progress, lights.get(position).getMeshAddress(), true);
                    reconnectAndSetLight(lights.get(position).getMeshAddress(), progress);
                } else {
                    // No command path runs for an offline lamp, so seeking is cleared here, and
                    // the row is redrawn to put the seek bar back to the stored level.
                    seeking = false;
                    activity.showToast(UiUtils.getAppString(R.string.lamp_offline_dimming));
                    adapter.notifyItemChanged(position);
                    return;
                }
            }

            @Override
            public void onBrightnessChange(int progress, int position) {
                // Re-asserted on each change so a refresh cannot slip in mid-drag, even when
                // onSeekStart returned early for lack of a connection.
                seeking = true;
                Light light = lights.get(position);
                // Dragging an offline lamp sends nothing, and its row is reset on commit.
                if (light.getStatus() != LightStatus.OFFLINE) {
                    sendLightCommand(progress, light.getMeshAddress(), false);
                }

            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, 1, UiUtils.getAppColor(R.color.white), 10);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Without an animator, notifyItemChanged and full refreshes redraw rows with no change
        // animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * If a refresh is still pending, this call cancels it and schedules nothing. Otherwise it
     * schedules refreshIfIdle 150 ms later on the main thread. For example, two calls 100 ms apart
     * leave no refresh at all.
     */
    public void toggleRefresh() {
        if (disposable != null && !disposable.isDisposed()) {
            LogHelper.logInfo("666刷新取消111111111111");
            disposable.dispose();
            return;
        }

        disposable = Observable.timer(150L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        LogHelper.logInfo("666刷新111111111111");
                        refreshIfIdle();
                    }
                });

    }

    /**
     * Idle means not scrolling, or scrolling with no layout pass in progress. The refresh is
     * skipped only during a scroll that is computing layout, or while seeking.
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
     * Both outcomes call setLightBrightness with the same arguments, so the sync result never
     * changes what is sent. Only its timing does.
     */
    private void reconnectAndSetLight(final int meshAddr, final int progress) {
        LampDataSync.startSync(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                setLightBrightness(meshAddr, progress);
            }

            @Override
            public void onError(String msg, Exception e) {
                setLightBrightness(meshAddr, progress);
            }
        });
    }

}
