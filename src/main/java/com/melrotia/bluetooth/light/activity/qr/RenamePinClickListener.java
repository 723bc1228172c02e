/*
 * Confirms a rename from the name dialog. An unchanged name does nothing, and a name that fails
 * the check shows the input-rule dialog. A new valid name is set on the visible pin before a data
 * sync, whose callback saves the pin.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.view.View;

import com.Xone.bluetooth.light.R;

import app.util.LampDataSync;
import app.util.PinQrCode;
import app.util.UiUtils;

class RenamePinClickListener implements View.OnClickListener {
    final PinItemListener listener;
    final int position;

    RenamePinClickListener(PinItemListener listener, int position) {

        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        boolean newName = !listener.activity.visiblePins.get(position).getName().equals(listener.activity.getAlertDialog().getInput());
        if (newName) {
            String alertName = listener.activity.getAlertDialog().getInput();
            if (PinQrCode.isSafeName(alertName)){
                // The name changes in memory first. RenameSaveCallback then saves it through
                // savePin whether the sync succeeds or fails.
                listener.activity.visiblePins.get(position).setName(alertName);
                LampDataSync.startSync(listener.activity,new RenameSaveCallback(RenamePinClickListener.this));
            }else {
                listener.activity.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
            }
        }
    }
}
