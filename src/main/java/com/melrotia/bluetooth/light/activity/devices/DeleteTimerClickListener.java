/*
 * Confirms a timer delete from the option dialog. With no connected device it shows the
 * login-failed dialog; otherwise it starts a data sync, and DeleteTimerCallback then removes the
 * timer at the stored position.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;

import app.util.LampDataSync;
import app.util.UiUtils;

class DeleteTimerClickListener implements View.OnClickListener {
    final NLCListSetActivity activity;
    /**
     * Position in the activity's filtered timer list, passed on to removeTimer, which ignores it
     * if the list has since shrunk to that size or below.
     */
    final int index;

    DeleteTimerClickListener(NLCListSetActivity activity, int pos) {
        this.activity = activity;
        this.index = pos;
    }

    @Override
    public void onClick(View v) {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            this.activity.showInfoDialog(UiUtils.getString2(this.activity, R.string.prompt), UiUtils.getString2(this.activity, R.string.login_failed), UiUtils.getString2(this.activity, R.string.I_know));
        } else {
            LampDataSync.startSync(this.activity, new DeleteTimerCallback(this));
        }
    }
}
