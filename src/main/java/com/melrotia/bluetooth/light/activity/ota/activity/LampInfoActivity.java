/*
 * Shows the lamps in a LightListFragment and refreshes it when the light service reports a status
 * change, an online-status update or an offline event. loadData sorts the shared Lights list, adds
 * the fragment, then registers for the three events, and onDestroy unregisters. Every registered
 * event causes the same refresh, and the event's data is not read.
 */
package com.melrotia.bluetooth.light.activity.ota.activity;

import app.lamp.fragment.LightListFragment;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Lights;

import app.util.LightSorter;
import app.util.UiUtils;

import dispatch.Listener;
import dispatch.Request;

public class LampInfoActivity extends BaseActivity implements Listener<String> {
    private LightListFragment lampIdFragment;

    @Override
    public void loadData() {
        super.loadData();
        LightSorter.sortLights(Lights.getLights(), 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        this.lampIdFragment = new LightListFragment();
        // The tag lets the fragment manager find this fragment again by name.
        transaction.add(R.id.fl_content, this.lampIdFragment, "LampIdFragment");
        transaction.commit();
        // Listeners are added after the fragment is created, so refreshFragment always has a
        // fragment to call.
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void initViews() {
        this.addButton.setVisibility(View.GONE);
        this.titleTextView.setText(UiUtils.getString2(this, R.string.lamp_info));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    @Override
    public void onRequestFinished(Request<String> req) {
        String key = req.getKey();
        switch (key) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                refreshFragment();
                return;
            default:
                return;
        }
    }

    private void refreshFragment() {
        this.lampIdFragment.toggleRefresh();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_lamp_info;
    }
}
