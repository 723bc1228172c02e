/*
 * Deletes a timer after the user confirms it in the delete dialog. It first runs a lamp data sync,
 * and the sync's callback then removes the timer at the stored position.
 */
package com.melrotia.bluetooth.light.activity.timer;

import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;

import app.util.LampDataSync;
import app.util.UiUtils;

class DeleteConfirmListener implements View.OnClickListener {
    /**
     * The position is fixed when the dialog opens, so deleteTimer's own bounds check guards
     * against the list having changed since.
     */
    final TimerListActivity listActivity;
    final int position;

    @Override
    public void onClick(View v) {
        // Without a connected device, a login failure is shown and nothing is deleted.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            listActivity.showInfoDialog(UiUtils.getString2(listActivity, R.string.prompt), UiUtils.getString2(listActivity, R.string.login_failed), UiUtils.getString2(listActivity, R.string.I_know));
        } else {
            // The sync's result is not checked here; DeleteResultCallback always goes on to the
            // delete.
            LampDataSync.startSync(listActivity, new DeleteResultCallback(this));
        }
    }

    DeleteConfirmListener(TimerListActivity listActivity, int position) {
        this.listActivity = listActivity;
        this.position = position;
    }
}
