/*
 * Shows a two-tab screen that pages between a lamp list and a group list. initViews binds the
 * pager and tab bar, and loadData then uses them, so initViews has to run first. Tab clicks move
 * the pager, and page changes record the current page and refresh the fragment that just came into
 * view. Device status events from the application are passed to onRequestFinished. They refresh
 * the lamp list only while its page is the one showing, and the listener is removed in onDestroy.
 */
package com.melrotia.bluetooth.light.activity.ota.activity;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Xone.bluetooth.light.R;
import com.google.android.material.tabs.TabLayout;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.widget.NoScrollViewPager;

import app.adapter.TabPagerAdapter;
import app.adapter.TabViewHolder;
import app.lights.GroupListFragment;
import app.lights.LightListFragment;
import app.util.UiUtils;

import dispatch.Listener;
import dispatch.Request;

import java.util.ArrayList;
import java.util.List;

public class MaxLumEditActivity extends BaseActivity implements Listener<String> {

    private TabViewHolder selectedTab;
    private List<String> tabTitles;
    private NoScrollViewPager viewPager;
    private TabLayout tabLayout;
    private LightListFragment lampFragment;
    private GroupListFragment groupFragment;
    /**
     * Index of the page on screen: 0 is the lamp list and 1 is the group list. refreshLampFragment
     * reads it so that device events only refresh the lamp list while it is visible.
     */
    private int currentPage = 0;

    @Override
    public void loadData() {
        super.loadData();

        List<Fragment> fragments = new ArrayList<>();
        tabTitles = new ArrayList<>();

        tabTitles.add(UiUtils.getAppString(R.string.lamp_info_lamp));
        tabTitles.add(UiUtils.getAppString(R.string.lamp_info_group));
        lampFragment = new LightListFragment();
        groupFragment = new GroupListFragment();
        fragments.add(lampFragment);
        fragments.add(groupFragment);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        // The limit equals the fragment count, which is 2, so both pages stay loaded while the
        // other one is showing.
        viewPager.setOffscreenPageLimit(fragments.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                // Page 0 maps to the lamp fragment and any other index maps to the group fragment,
                // matching the order the fragments were added.
                if (i == 0){
                    lampFragment.refreshIfIdle();
                }else{
                    groupFragment.refreshIfIdle();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The adapter must be set before setupWithViewPager, because that call builds the tabs
        // from the adapter's page titles.
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        // setupTabs runs last because getTabAt only returns tabs once setupWithViewPager has
        // created them.
        setupTabs();

        // Each of these three keys is delivered to onRequestFinished.
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
    }

    @Override
    public void initViews() {
        viewPager = findViewById(R.id.vp_id_show);
        tabLayout = findViewById(R.id.tablayout_id_show);
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getAppString(R.string.max_lum_title));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_max_lum_edit;
    }

    private void setupTabs() {
        // selectedTab only holds the view of the tab currently being styled. After the loop it
        // refers to the last tab.
        selectedTab = null;
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.item_tablayout);
            selectedTab = new TabViewHolder(tab.getCustomView());
            selectedTab.tabNameView.setText(tabTitles.get(i));
            // The first tab is styled as selected here by hand, because the listener below is
            // added afterwards and does not see the initial selection.
            if (i == 0) {
                selectedTab.tabNameView.setSelected(true);
                selectedTab.tabNameView.setTextSize(16);
            }
        }
        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        selectedTab = new TabViewHolder(tab.getCustomView());
                        selectedTab.tabNameView.setSelected(false);
                        // Unselected tabs use 14 and selected tabs use 16, the same size applied
                        // to tab 0 during setup.
                        selectedTab.tabNameView.setTextSize(14);
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        selectedTab = new TabViewHolder(tab.getCustomView());
                        selectedTab.tabNameView.setSelected(true);
                        selectedTab.tabNameView.setTextSize(16);
                        // Moving the pager triggers onPageSelected, which updates currentPage and
                        // refreshes the fragment for that page.
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        // Device state events refresh the lamp list
        switch (request.getKey()) {
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                refreshLampFragment();
                break;
        }
    }

    private void refreshLampFragment() {
        // Events that arrive while the group page is showing are dropped. The refreshIfIdle call
        // in onPageSelected updates the lamp list when the user returns to page 0.
        if (currentPage == 0) {
            lampFragment.toggleRefresh();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the three addEventListener calls in loadData.
        TelinkLightApplication.getInstance().removeEventListener(this);
    }
}
