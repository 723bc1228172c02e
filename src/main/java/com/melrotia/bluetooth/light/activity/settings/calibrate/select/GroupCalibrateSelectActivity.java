/*
 * Builds the group list once in loadData from the current groups and the theme code in the intent.
 * Each row's click reads its position at tap time and opens the calibration screen for that
 * group's address.
 */
package com.melrotia.bluetooth.light.activity.settings.calibrate.select;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.settings.calibrate.setting.GroupCalibrateSettingActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;

import java.util.List;

import app.util.UiUtils;

/**
 * Lists the groups; tapping one opens its calibration screen with the theme code this screen was
 * opened with ("INTENT_KEY_THEME_TYPE_CODE").
 */
public class GroupCalibrateSelectActivity extends BaseActivity {

    private RecyclerView groupRecycler;
    private TextView emptyText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_group_calibrate_select;
    }

    @Override
    public void initViews() {
        // addButton and titleTextView belong to the BaseActivity title bar; this screen hides the
        // add button.
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this, R.string.calibrate_title));
        groupRecycler = findViewById(R.id.rv_calibrate_groups);
        emptyText = findViewById(R.id.tv_calibrate_no_group);
    }

    @Override
    public void loadData() {
        super.loadData();
        final List<Group> groups = Groups.getGroups();
        // Without the extra the theme code is 0, and that 0 is passed on unchanged.
        final int theme = getIntent().getIntExtra("INTENT_KEY_THEME_TYPE_CODE", 0);
        // The list is read once here, so groups added later appear only when loadData runs again.
        emptyText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        groupRecycler.setLayoutManager(new LinearLayoutManager(this));
        groupRecycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calibrate_group, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
                // hold the row view.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                TextView name = holder.itemView.findViewById(R.id.tv_calibrate_group_name);
                name.setText(groups.get(position).getGrpName());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because the bound position can go
                        // stale; -1 (no position) is ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos >= 0) {
                            GroupCalibrateSettingActivity.Companion.start(GroupCalibrateSelectActivity.this, groups.get(pos).getGroupAddress(), theme);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return groups.size();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }
}
