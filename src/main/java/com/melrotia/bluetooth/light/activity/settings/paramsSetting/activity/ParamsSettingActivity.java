/*
 * Hosts two DimmingListFragment tabs in a ViewPager, lamps first and groups second, and keeps the
 * visible one refreshed. loadData creates both fragments, each with a dimming_is_group flag, wires
 * them to the TabLayout and builds the custom tab views. It also subscribes to three light-status
 * events and asks the mesh to broadcast status. Those events, onResume and tab selection all go
 * through refreshCurrentTab, which calls scheduleRefresh on the fragment picked by currentTab. The
 * title bar button re-sends the status request behind a short loading dialog.
 */
package com.melrotia.bluetooth.light.activity.settings.paramsSetting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Xone.bluetooth.light.R;
import com.google.android.material.tabs.TabLayout;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TabPagerAdapter;
import app.adapter.TabViewHolder;
import app.dimming.DimmingListFragment;
import app.util.LightCommandBuilder;
import app.util.UiUtils;

import dispatch.Listener;
import dispatch.Request;

/**
 * 分类标签
 */


public class ParamsSettingActivity extends BaseActivity implements Listener<String> {


    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<String> titles;
    private TabViewHolder currentTabView;
    /**
     * 0 is the lamp tab and 1 is the group tab. The value only changes in onTabSelected.
     */
    private int currentTab = 0;
    private DimmingListFragment groupFragment;
    /**
     * Both fragments are created in loadData. refreshCurrentTab dereferences them, so loadData
     * must have run before onResume or any event calls it.
     */
    private DimmingListFragment lampFragment;


    @Override
    public int getLayoutId() {
        return R.layout.activity_id_show;
    }


    @Override
    public void loadData() {
        super.loadData();

        List<Fragment> tabs = new ArrayList<>();
        titles = new ArrayList<>();
        titles.add(UiUtils.getString2(this, R.string.lamp_info_lamp));
        titles.add(UiUtils.getString2(this, R.string.lamp_info_group));
        // Both tabs use the same fragment class; only the dimming_is_group argument tells them
        // apart.
        lampFragment = new DimmingListFragment();
       groupFragment = new DimmingListFragment();
        tabs.add(lampFragment);
        tabs.add(groupFragment);
        Bundle lampBundle = new Bundle();
        lampBundle.putBoolean("dimming_is_group", false);
        lampFragment.setArguments(lampBundle);
        Bundle groupBundle = new Bundle();
        groupBundle.putBoolean("dimming_is_group", true);
        groupFragment.setArguments(groupBundle);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs, titles);

        // The limit equals the number of tabs (2), so neither fragment is destroyed when the user
        // swipes to the other one.
        viewPager.setOffscreenPageLimit(tabs.size());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        initTabs();
        // All three keys are handled in onRequestFinished, and onDestroy removes this listener
        // again.
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        // Asks the mesh to report status so the lists can fill from the resulting events.
        LightCommandBuilder.sendBroadcastStatusRequest();

    }

    @Override
    public void initListeners() {
        super.initListeners();
        addButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        viewPager = findViewById(R.id.vp_id_show);
        tabLayout = findViewById(R.id.tablayout_id_show);
        addButton.setImageResource(R.drawable.btn_refresh_style_selector);
        titleTextView.setText(UiUtils.getString2(this,R.string.FactoryItem));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The refresh button shows a loading dialog for a fixed 200 ms whether or not any
            // device answers. The answers arrive later through the registered events.
            case R.id.title_iv_add:
                showLoadingDialog();
                LightCommandBuilder.sendBroadcastStatusRequest();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                }, 200);

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from all events, so the application no longer calls back into
        // a destroyed activity.
        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the visible tab whenever the screen comes back to the front.
        refreshCurrentTab();
        LightCommandBuilder.sendBroadcastStatusRequest();
    }

    @Override
    public void onRequestFinished(final Request<String> request) {
        String key = request.getKey();
        switch (key) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                // Status events refresh only the lamp tab. The group tab is refreshed only on
                // selection or resume.
                if (currentTab == 0) {
                    refreshCurrentTab();
                }
                break;
        }
    }

    private void refreshCurrentTab() {

        switch (currentTab) {
            case 0:
                lampFragment.scheduleRefresh();
                break;
            case 1:
                groupFragment.scheduleRefresh();
                break;
        }
    }

    private void initTabs() {

        // currentTabView is just a scratch holder here; each loop iteration replaces it.
        currentTabView = null;

        for (int index = 0; index < titles.size(); index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null) {
                tab.setCustomView(R.layout.item_tablayout);
                if (tab.getCustomView() != null) {
                    currentTabView = new TabViewHolder(tab.getCustomView());
                    currentTabView.tabNameView.setText(titles.get(index));
                    // Only the first tab starts selected at 16sp. onTabUnselected later sets a
                    // deselected tab to 14sp.
                    if (index == 0) {
                        currentTabView.tabNameView.setSelected(true);
                        currentTabView.tabNameView.setTextSize(16);
                    }
                }
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    currentTabView = new TabViewHolder(tab.getCustomView());
                    currentTabView.tabNameView.setSelected(false);
                    currentTabView.tabNameView.setTextSize(14);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    currentTabView = new TabViewHolder(tab.getCustomView());
                    currentTabView.tabNameView.setSelected(true);
                    currentTabView.tabNameView.setTextSize(16);
                    // The pager page, currentTab and the refresh are all updated only when the tab
                    // has a custom view, which initTabs set on every tab it found.
                    viewPager.setCurrentItem(tab.getPosition());
                    currentTab = tab.getPosition();
                    refreshCurrentTab();
                }
            }
        });

    }
}
