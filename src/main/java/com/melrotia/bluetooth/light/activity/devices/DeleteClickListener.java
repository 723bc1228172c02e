/*
 * Click handler for the delete button of the delete-confirmation dialog. With a connected device
 * it starts a data sync and hands itself to a DeleteCallback, which later reads owner and
 * meshAddresses to delete the lights. Without one it shows the login-failed dialog and deletes
 * nothing.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;

import java.util.List;

import app.util.LampDataSync;
import app.util.UiUtils;

class DeleteClickListener implements View.OnClickListener {

    final ExternalDeviceActivity owner;
    final List meshAddresses;

    @Override
    public void onClick(View view) {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            this.owner.showInfoDialog(UiUtils.getString2(this.owner, R.string.prompt), UiUtils.getString2(this.owner, R.string.login_failed), UiUtils.getString2(this.owner, R.string.I_know));
        } else {
            LampDataSync.startSync(this.owner, new DeleteCallback(this));
        }

    }

    DeleteClickListener(ExternalDeviceActivity owner, List integers) {
        this.owner = owner;
        this.meshAddresses = integers;
    }
}
