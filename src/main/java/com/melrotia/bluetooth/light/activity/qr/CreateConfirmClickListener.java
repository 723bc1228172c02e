/*
 * Handles the confirm button of the create-name dialog. It resets the light sessions, creates new
 * pin data with ApkInstaller.generate(17), checks the typed name, imports the pin and pushes the
 * update. An invalid name only shows the input-rule dialog.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.annotation.SuppressLint;
import android.view.View;

import com.Xone.bluetooth.light.R;

import app.util.ApkInstaller;
import app.util.PinQrCode;
import app.util.UiUtils;

class CreateConfirmClickListener implements View.OnClickListener {
    final CreateNameClickListener parent;

    CreateConfirmClickListener(CreateNameClickListener parent) {

        this.parent = parent;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onClick(View v1) {
        parent.activity.resetLightService();
        String data = ApkInstaller.generate(17);
        String name = parent.activity.getAlertDialog().getInput();
        if (PinQrCode.isSafeName(name)) {
            // The first argument tells importPin whether the dialog was opened from a tree node.
            PinQrCode.importPin((parent.node != null), data, name, false);
            parent.activity.pinAdapter.notifyDataSetChanged();
            parent.activity.showLoadingDialog();
            // A tree node id makes pushZoneUpdate post the new zone to the contractor server under
            // that node. -1 keeps the zone local.
            parent.activity.pushZoneUpdate(true,false,data,name,parent.node == null?-1:parent.node.getId());
        }else {
            parent.activity.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
        }
    }
}
