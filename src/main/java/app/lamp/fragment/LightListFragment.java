/*
 * Shows the lights as a table in a RecyclerView: row 0 is a header and each later row shows a
 * light's name, version, mesh address, MAC and a power switch. setupAdapter first copies the
 * lights whose type parses as a number in the shown ranges, skipping switches and outside devices,
 * and the adapter listener indexes that copy with the row position minus one. Flipping a switch
 * sends an on or off command to the light's mesh address. bindViews also records whether the app's
 * package name matches a fixed value. toggleRefresh either cancels a pending 400 ms redraw or arms
 * a new one, and onDestroyView cancels any that is still pending.
 */
package app.lamp.fragment;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import app.util.LightCommands;
import app.util.UiUtils;
import app.util.LightViewUpdater;
import app.util.LogHelper;

import status.LightStatus;

import app.adapter.LampDetailAdapter;

import app.base.BaseFragment2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class LightListFragment extends BaseFragment2 {

    private RecyclerView recyclerView;
    private LampDetailAdapter adapter;

    private Disposable refreshSubscription;

    /**
     * 当前应用是否为特定包名的应用
     */
    private boolean isSpecialApp = false;

    @Override
    public void bindViews(View view) {
        // isSpecialApp below is true only when the package name equals that exact string.
        recyclerView = view.findViewById(R.id.rec_show_table_data);
        // 根据包名判断是否为特定应用
        isSpecialApp = activity.getApplicationInfo().packageName.equals("com.melrotia.elite.bluetooth.light3");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_id;
    }

    @Override
    public void setupAdapter() {
        // The filtered copy is built once per setupAdapter call, so lights added to Lights later
        // appear only after setupAdapter runs again.
        final List<Light> lights = new ArrayList<>();
        for (int i = 0; i < Lights.getLights().size(); i++) {
            Light light = Lights.getLights().get(i);
            try {
                // The type string is parsed as a decimal integer; a non-numeric type throws
                // NumberFormatException, which the catch below logs before moving on to the next
                // light.
                String type = light.getType();
                // Switches and outside devices are excluded before the numeric range check.
                if (!light.isSwitch(type) && !light.isOutSideDevice(type)) {
                    // [64, 255] 和 小于10, 都算正常显示的类型
                    if ((Integer.parseInt(type) >= 64 && Integer.parseInt(type) <= 255)
                            || Integer.parseInt(type) < 10) {
                        // Kept types: "80" (in 64..255) and "5" (below 10); dropped: "12" and
                        // "300". A negative type such as "-1" is kept, because it is below 10.
                        lights.add(light);
                    }
                }
            } catch (NumberFormatException e) {
                // Only the bad entry is skipped; the loop continues with the next light.
                LogHelper.logInfo(e, "灯具数据错误");
            }
        }

        adapter = new LampDetailAdapter(requireActivity(), new LampDetailAdapter.DetailListener() {
            @Override
            public void onItemChecked(int index, boolean switched) {
                if (switched) {
                    // Only the command is sent; the switch is redrawn from light.getStatus() the
                    // next time the row is bound.
                    LightCommands.sendPowerModeAlt(lights.get(index - 1).getMeshAddress(), 0, 0);
                } else {
                    LightCommands.sendPowerMode(lights.get(index - 1).getMeshAddress(), 0, 0);
                }
            }

            @Override
            public void bindItem(LampDetailAdapter.DetailHolder holder, int position) {
                if (position == 0) {
                    holder.headText1.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_type));
                    holder.headText2.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_name));
                    holder.headText3.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_version));
                    holder.headText4.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_id));
                    holder.headText5.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_mac));
                    holder.headText6.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_switch));
                } else {
                    Light light = lights.get(position - 1);
                    // LightViewUpdater runs first, so if it also writes the four text cells, the
                    // values set below replace its output.
                    LightViewUpdater.updateLightView(light, position, holder, activity, false);
                    holder.contentText1.setText(light.getLgtName());
                    // An empty version shows as "-", and an empty MAC below does the same.
                    holder.contentText2.setText(UiUtils.isEmpty(light.getVersion()) ? "-" : light.getVersion());
                    holder.contentText3.setText(light.getMeshAddress() + "");
                    holder.contentText4.setText(UiUtils.isEmpty(light.getMac()) ? "-" : light.getMac());
                    // Checked only when the status equals LightStatus.ON; any other status shows
                    // as off.
                    holder.toggle.setChecked(light.getStatus() == LightStatus.ON);
                }
            }

            @Override
            public int size() {
                // One extra row for the header.
                return lights.size() + 1;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    public void toggleRefresh() {
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            LogHelper.logInfo("666\u5237\u65b0\u53d6\u6d88111111111111");
            refreshSubscription.dispose();
        } else {
            // One-shot 400 ms timer delivered on the main thread; keeping the Disposable lets the
            // next toggleRefresh call or onDestroyView cancel it.
            refreshSubscription = Observable.timer(400L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            LogHelper.logInfo("666\u5237\u65b0111111111111");
                            // The update is skipped only while the list is scrolling and
                            // recyclerView.isComputingLayout() is true.
                            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                    || !recyclerView.isComputingLayout()) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }
}
