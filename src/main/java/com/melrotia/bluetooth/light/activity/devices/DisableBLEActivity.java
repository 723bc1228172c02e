/*
 * Shows lamps and groups on two tabs, each a DimmingListFragment whose arguments tell it whether
 * to list groups, and keeps the visible list fresh while the screen is open. loadData builds the
 * fragments, the pager adapter and the tabs, subscribes to three application events and sends a
 * status broadcast. Those events, tab changes and onResume all lead to refreshCurrentFragment,
 * which acts on whichever tab currentTab records. The title-bar button sends a new status
 * broadcast, and onDestroy drops the event subscription.
 */
package com.melrotia.bluetooth.light.activity.devices;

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

public class DisableBLEActivity extends BaseActivity implements Listener<String> {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<String> tabTitles;
    private DimmingListFragment lampFragment, groupFragment;
    /**
     * Index of the selected tab, 0 for the lamp list and 1 for the group list; it starts at 0 to
     * match the tab that setupTabs styles as selected.
     */
    private int currentTab = 0;
    /**
     * Holder for the tab view touched most recently; each tab callback rebuilds it from the tab
     * itself, so it carries no state from one call to the next.
     */
    private TabViewHolder currentTabHolder;

    @Override
    public int getLayoutId() {
        return R.layout.activity_id_show;
    }

    private void refreshCurrentFragment() {
        // Only indexes 0 and 1 have a fragment, so any other value refreshes nothing.
        switch (currentTab) {
            case 0:
                lampFragment.scheduleRefresh();
                break;
            case 1:
                groupFragment.scheduleRefresh();
        }
    }

    /**
     * Must run after setupWithViewPager, which creates one tab per adapter page. It swaps each
     * tab's view for item_tablayout and writes the title into it. It styles tab 0 as selected by
     * hand, because the listener is added afterwards and so never sees that first selection. A tab
     * whose custom view comes back null is skipped and keeps its default look.
     */
    private void setupTabs() {
        currentTabHolder = null;

        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.item_tablayout);
                if (tab.getCustomView() == null) {
                    continue;
                }
                currentTabHolder = new TabViewHolder(tab.getCustomView());
                currentTabHolder.tabNameView.setText(tabTitles.get(i));
                if (i == 0) {
                    currentTabHolder.tabNameView.setSelected(true);
                    currentTabHolder.tabNameView.setTextSize(16);
                }

            }
        }
        // A selected title is set to size 16 and an unselected one to 14. Selecting a tab also
        // moves the pager, records the index and refreshes the list that is now shown.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    currentTabHolder = new TabViewHolder(tab.getCustomView());
                    currentTabHolder.tabNameView.setSelected(true);
                    currentTabHolder.tabNameView.setTextSize(16);
                    viewPager.setCurrentItem(tab.getPosition());
                    currentTab = tab.getPosition();
                    refreshCurrentFragment();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    currentTabHolder = new TabViewHolder(tab.getCustomView());
                    currentTabHolder.tabNameView.setSelected(false);
                    currentTabHolder.tabNameView.setTextSize(14);

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        // Other keys are ignored. Events refresh only while the lamp tab is showing; the group
        // list is refreshed only when its tab is selected.
        switch (request.getKey()) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                if (currentTab == 0) {
                    refreshCurrentFragment();
                }
                break;
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        List<Fragment> fragments = new ArrayList<>();
        tabTitles = new ArrayList<>();
        tabTitles.add(UiUtils.getString2(this, R.string.lamp_info_lamp));
        tabTitles.add(UiUtils.getString2(this, R.string.lamp_info_group));
        this.lampFragment = new DimmingListFragment();
        this.groupFragment = new DimmingListFragment();
        fragments.add(this.lampFragment);
        fragments.add(this.groupFragment);
        // Both fragments get the tag "DisableBle" and differ only in dimming_is_group, which is
        // false for lamps and true for groups.
        Bundle lampArgs = new Bundle(), groupArgs = new Bundle();
        lampArgs.putBoolean("dimming_is_group", false);
        lampArgs.putString("tag", "DisableBle");
        this.lampFragment.setArguments(lampArgs);
        groupArgs.putBoolean("dimming_is_group", true);
        groupArgs.putString("tag", "DisableBle");
        this.groupFragment.setArguments(groupArgs);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        // With two pages, a limit of two keeps both fragments loaded, so the pager does not
        // destroy either one when the tab changes.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(tabPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        // The listeners are registered after the fragments exist, because onRequestFinished
        // refreshes them; onDestroy removes this listener again.
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        LightCommandBuilder.sendBroadcastStatusRequest();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        this.addButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        this.viewPager = findViewById(R.id.vp_id_show);
        this.tabLayout = findViewById(R.id.tablayout_id_show);
        this.addButton.setImageResource(R.drawable.btn_refresh_style_selector);
        this.titleTextView.setText(UiUtils.getString2(this, R.string.disable_ble));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_iv_add) {
            showLoadingDialog();
            LightCommandBuilder.sendBroadcastStatusRequest();
            // The loading dialog closes on a fixed 200 ms timer and does not wait for any reply to
            // the broadcast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen: it refreshes whichever tab is current and asks for
        // status again.
        refreshCurrentFragment();
        LightCommandBuilder.sendBroadcastStatusRequest();
    }
}
