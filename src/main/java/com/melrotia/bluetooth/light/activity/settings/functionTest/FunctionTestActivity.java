/*
 * Lists one test row per group; tapping a row sends a fixed command to that group's address.
 * loadData builds a FunctionTestItem for each group returned by Groups.getGroups(), then calls
 * initRecyclerView. initRecyclerView needs recyclerView to have been looked up in initViews
 * already, and it hands the list and a click callback to FunctionTestAdapter. The callback looks
 * up the tapped row's Runnable by adapter position and runs it.
 */
package com.melrotia.bluetooth.light.activity.settings.functionTest;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import item.FunctionTestItem;
import app.util.UiUtils;

public class FunctionTestActivity extends BaseActivity{


    /**
     * Filled completely in loadData before the adapter is built. The click callback indexes it by
     * the adapter position of the tapped row.
     */
    private List<FunctionTestItem> items;
    private FunctionTestAdapter adapter;
    private RecyclerView recyclerView;


    private void initRecyclerView() {
        // A tap swaps the row to the pressed background and makes it non-clickable, then runs the
        // row's action. Touches on that row are ignored until the delayed restore below puts it
        // back.
        adapter = new FunctionTestAdapter(this, items, (ll, si) -> {
            ll.setBackgroundResource(R.drawable.shape_function_test_click_bg);
            ll.setClickable(false);
            ll.setFocusable(false);
            Runnable action = items.get(si).action;
            if(action != null){
                action.run();
            }
            // After 250 ms the normal background and clickability come back, so a second command
            // to the same group cannot be sent sooner than that by tapping.
            new Handler().postDelayed(() -> {
                ll.setBackgroundResource(R.drawable.shape_function_test_normal_bg);
                ll.setClickable(true);
                ll.setFocusable(true);
            }, 250);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                1, Color.parseColor("#EFEFEF"), 1, true, 10);

        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_function_test;
    }

    @Override
    public void loadData() {
        items = new ArrayList<>();
        List<Group> groups = Groups.getGroups();
        // One item per group, in the order Groups.getGroups() returns them. With no groups the
        // list stays empty and the screen shows no rows.
        for (int i = 0; i < groups.size(); i++) {
            FunctionTestItem item = new FunctionTestItem();
            item.name = UiUtils.getString2(this,R.string.function_briToZero_name);
            item.groupName = groups.get(i).getGrpName();
            // Copied into a local per iteration, so each Runnable captures its own group's address
            // rather than the last one in the loop.
            int groupAddress = groups.get(i).getGroupAddress();
            item.detail = UiUtils.getString2(this,R.string.function_briToZero_detail);
            item.action = new Runnable() {
                @Override
                public void run() {
                    // Every row sends the same opcode and payload. Only the destination address
                    // differs between rows.
                    byte[] data = {0,5,0,0,0};
                    TelinkLightService.getInstance().sendCommand(
                            (byte) 0xD2,
                            groupAddress,
                            data,
                            true
                    );
                }
            };
            items.add(item);
        }

        // Called last so the adapter receives the finished list. The adapter keeps this same list
        // object rather than a copy.
        initRecyclerView();
    }



    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this,R.string.function_title));
        recyclerView = findViewById(R.id.rv_functionTestList);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onClick(View v) {

    }
}
