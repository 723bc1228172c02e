/*
 * Shows the privacy policy layout with its title from the privacy_policy string and the base add
 * button hidden; clicks do nothing.
 */
package com.melrotia.bluetooth.light.activity;

import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

import app.util.UiUtils;

public class PrivacyPolicyActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy_view;
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getString2(this,R.string.privacy_policy));
        addButton.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {

    }
}
