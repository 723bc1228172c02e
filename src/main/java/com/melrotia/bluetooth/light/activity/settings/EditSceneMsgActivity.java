/*
 * Lets the user pick a scene icon from a grid and returns it to the caller. start launches the
 * screen for a result, with the tag as request code and the current icon index passed as a string.
 * Taps update selectedIndex and the adapter's highlight. The confirm button returns the chosen
 * SceneIconTable entry's key, under the same extra name, with a result code equal to the tag when
 * that tag is 10 or 20.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.SceneIconTable;

import app.util.UiUtils;

import app.adapter.SceneIconAdapter;

/**
 * 选择场景图标页面
 */
public class EditSceneMsgActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView iconGrid;
    private SceneIconAdapter iconAdapter;
    /**
     * -1 means no icon is chosen; confirm does nothing until one is.
     */
    private int selectedIndex = -1;
    private int requestTag = -1;

    public static void start(BaseActivity activity, String pos, int tag) {
        Intent intent = new Intent(activity, EditSceneMsgActivity.class);
        intent.putExtra("edit_scene_icon_pos", pos);
        intent.putExtra("tag", tag);
        activity.startActivityForResult(intent, tag);
    }

    @Override
    public void loadData() {
        Intent intent = getIntent();
        requestTag = intent.getIntExtra("tag", -1);
        String pos = intent.getStringExtra("edit_scene_icon_pos");
        // The extra must hold a decimal integer, because Integer.parseInt throws on null or
        // non-numeric text; "-1" opens the grid with no highlight.
        selectedIndex = Integer.parseInt(pos);
        iconAdapter = new SceneIconAdapter(this);
        iconGrid.setAdapter(iconAdapter);
        if (selectedIndex != -1) {
            iconAdapter.setSelectedPosition(selectedIndex);
        }
        iconGrid.setOnItemClickListener(this);
        titleTextView.setText(UiUtils.getString2(this, R.string.scene_select_icon));
    }

    @Override
    public void initViews() {
        iconGrid = findViewById(R.id.edit_scene_icon);
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_tv_confirm) {
            if (selectedIndex != -1) {
                // Grid positions are used directly as indexes into SceneIconTable.values().
                SceneIconTable icon = SceneIconTable.values()[selectedIndex];
                Intent intent = new Intent();
                intent.putExtra("edit_scene_icon_pos", icon.getKey());
                int requestTag = this.requestTag;
                // For tags other than 10 or 20 no result is set, so the caller gets the default
                // canceled result with no data.
                if (requestTag == 10) {
                    setResult(10, intent);
                } else if (requestTag == 20) {
                    setResult(20, intent);
                }
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (iconAdapter != null) {
            // notifyDataSetChanged redraws the grid so the highlight moves to the tapped cell.
            selectedIndex = position;
            iconAdapter.setSelectedPosition(position);
            iconAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_scene_msg;
    }
}
