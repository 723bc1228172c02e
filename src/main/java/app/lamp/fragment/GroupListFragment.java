/*
 * Shows the group list as a table in a RecyclerView: row 0 is a header, and each later row shows
 * one group's name, address, member count and a power switch. setupAdapter builds a
 * LampDetailAdapter whose listener maps each row position to a list index by subtracting one for
 * the header. Flipping a row's switch stores the selection on the group and sends an on or off
 * command to that group's address. setupAdapter uses the recyclerView found in bindViews, so
 * bindViews has to run first. toggleRefresh either cancels a pending 400 ms redraw or arms a new
 * one, and onDestroyView cancels any redraw still pending.
 */
package app.lamp.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import app.util.LightCommands;
import app.util.UiUtils;
import app.util.LogHelper;

import app.adapter.LampDetailAdapter;

import app.base.BaseFragment2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class GroupListFragment extends BaseFragment2 {

    private RecyclerView recyclerView;
    private LampDetailAdapter adapter;

    /**
     * Pending delayed redraw; null until the first toggleRefresh call.
     */
    private Disposable refreshSubscription;

    /**
     * Width 0 plus a weight makes the view take its share of the parent LinearLayout's width by
     * weight; the cast requires LinearLayout params, or it throws ClassCastException.
     */
    private void setItemWeight(View itemView, float weight){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.weight = weight;
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    protected void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rec_show_table_data);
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
    protected void setupAdapter() {
        // The listener keeps this reference for the adapter's lifetime, and every bind and toggle
        // reads from it.
        final List<Group> groups = Groups.getGroups();
        adapter = new LampDetailAdapter(requireActivity(), new LampDetailAdapter.DetailListener() {
            @Override
            public void onItemChecked(int index, boolean switched) {
                // Row 0 is the header, so row 1 maps to groups.get(0).
                Group group = groups.get(index - 1);
                group.setSelected(switched);

                // 发送分组开关命令
                if (switched) {
                    // Switching on goes through sendPowerModeAlt and switching off through
                    // sendPowerMode, both addressed to the group rather than to a single light.
                    LightCommands.sendPowerModeAlt(group.getGroupAddress(), 0, 0);
                } else {
                    LightCommands.sendPowerMode(group.getGroupAddress(), 0, 0);
                }
            }

            @Override
            public void bindItem(LampDetailAdapter.DetailHolder holder, int position) {
                if (position == 0) {
                    holder.headText2.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_name));
                    holder.headText3.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_id));
                    holder.headText4.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_members));
                    holder.headText5.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_switch));

                    // The switch header gets the same 1.8 weight as the row's toggleContainer, so
                    // the header lines up with the switch column.
                    setItemWeight(holder.headText5, 1.8f);

                    // Hiding the first and sixth header cells leaves four columns, matching the
                    // four visible cells in each group row.
                    holder.headText1.setVisibility(View.GONE);
                    holder.headText6.setVisibility(View.GONE);
                } else {
                    Group group = groups.get(position - 1);
                    holder.typeLayout.setVisibility(View.GONE);
                    holder.contentText1.setText(group.getGrpName());
                    holder.contentText2.setText(group.getGroupAddress() + "");
                    // The member count is formatted into the lamp_info_number string, so a group
                    // with 3 lights shows that string with 3 filled in.
                    holder.contentText3.setText(String.format(UiUtils.getString2(requireActivity(), R.string.lamp_info_number), group.getLights().size()));

                    holder.contentText4.setVisibility(View.GONE);
                    // The switch shows the selected flag stored on the group, which onItemChecked
                    // sets.
                    holder.toggle.setChecked(group.isSelected());

                    setItemWeight(holder.toggleContainer, 1.8f);
                }
            }

            @Override
            public int size() {
                // One extra row for the header, so an empty group list still shows one row.
                return groups.size() + 1;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * If a redraw is pending it is cancelled; otherwise, including after a timer has already
     * fired, a new one is started.
     */
    public void toggleRefresh() {
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            LogHelper.logInfo("666\u5237\u65b0\u53d6\u6d882222222222222");
            refreshSubscription.dispose();
        } else {
            // The timer emits once after 400 ms and the result is delivered on the main thread,
            // because adapter updates must run on the UI thread.
            refreshSubscription = Observable.timer(400L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            LogHelper.logInfo("666\u5237\u65b02222222222222222222");
                            // The update is skipped only while the list is scrolling and
                            // recyclerView.isComputingLayout() is true.
                            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                    || !recyclerView.isComputingLayout()) {
                                // Rebinds every row, so group names, counts and switch states are
                                // reread from the list.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }
}
