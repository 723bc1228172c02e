/*
 * Three-tab screen showing lamp, group and scene list fragments in a ViewPager. loadData builds
 * the fragments, the adapter and the custom tab views, then subscribes this activity to three
 * device events; onDestroy removes the subscription. Selecting a tab moves the pager, records
 * currentTab and refreshes that tab's fragment. A status, online or offline event refreshes only
 * the lamp list, and only while its tab is shown. loadData uses the pager and tab layout that
 * initViews finds, so initViews must run first.
 */
package com.melrotia.bluetooth.light.activity;

import app.lamp.fragment.GroupListFragment;
import app.lamp.fragment.LightListFragment;
import app.lamp.fragment.SceneListFragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Xone.bluetooth.light.R;
import com.google.android.material.tabs.TabLayout;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.util.UiUtils;

import app.adapter.TabViewHolder;
import app.adapter.TabPagerAdapter;

import dispatch.Listener;
import dispatch.Request;

public class IdShowActivity extends BaseActivity implements Listener<String> {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> tabTitles;
    /**
     * 0 is lamps, 1 groups and 2 scenes, matching the order of fragments in loadData.
     */
    private int currentTab = 0;
    /**
     * Holds the custom view of the tab handled most recently; each callback builds a new holder.
     */
    private TabViewHolder selectedTab;
    private LightListFragment lampFragment;
    private GroupListFragment groupFragment;
    private SceneListFragment sceneFragment;

    /**
     * Any other index does nothing. The fragments come from loadData, which must have run first.
     */
    private void refreshCurrentFragment() {
        switch (currentTab) {
            case 0://handle the lamp refresh
                lampFragment.toggleRefresh();
                break;
            case 1://handle the group refresh
                groupFragment.toggleRefresh();
                break;
            case 2:
                sceneFragment.toggleRefresh();
                break;

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_id_show;
    }

    @Override
    public void initViews() {
        viewPager = findViewById(R.id.vp_id_show);
        tabLayout = findViewById(R.id.tablayout_id_show);
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this, R.string.lamp_info));
    }

    /**
     * Relies on setupWithViewPager having created one tab per adapter page. A tab without a custom
     * view keeps its default look. The first tab starts selected at 16sp.
     */
    private void setupTabs() {
        selectedTab = null;
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                tabAt.setCustomView(R.layout.item_tablayout);
                if (tabAt.getCustomView() != null) {
                    selectedTab = new TabViewHolder(tabAt.getCustomView());
                    selectedTab.tabNameView.setText(tabTitles.get(i));
                    if (i == 0) {
                        selectedTab.tabNameView.setSelected(true);
                        selectedTab.tabNameView.setTextSize(16.0f);
                    }
                }
            }
        }

        // Selected text is 16sp and unselected 14sp. Reselecting the current tab does no refresh.
        // Because the tabs are linked to the pager, swiping also arrives here through
        // onTabSelected.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    selectedTab = new TabViewHolder(tab.getCustomView());
                    selectedTab.tabNameView.setSelected(false);
                    selectedTab.tabNameView.setTextSize(14.0f);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    selectedTab = new TabViewHolder(tab.getCustomView());
                    selectedTab.tabNameView.setSelected(true);
                    selectedTab.tabNameView.setTextSize(16.0f);
                    viewPager.setCurrentItem(tab.getPosition());
                    // Must be set before refreshCurrentFragment, which switches on currentTab.
                    currentTab = tab.getPosition();
                    refreshCurrentFragment();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRequestFinished(Request<String> request) {
        // The key names the event; a null key would throw NullPointerException in this string
        // switch.
        String localString = request.getKey();
        switch (localString) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                // While the group or scene tab is shown these events are ignored; those lists
                // refresh when their tab is selected.
                if (currentTab == 0)
                    refreshCurrentFragment();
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
        tabTitles.add(UiUtils.getString2(this, R.string.lamp_info_scene));
        lampFragment = new LightListFragment();
        groupFragment = new GroupListFragment();
        sceneFragment = new SceneListFragment();
        fragments.add(lampFragment);
        fragments.add(groupFragment);
        fragments.add(sceneFragment);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        // A limit equal to the page count (3) keeps all three fragments alive when tabs are
        // switched.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        // The same listener is registered under three keys; removeEventListener(this) in onDestroy
        // removes it.
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelinkLightApplication.getInstance().removeEventListener(this);
    }
}
