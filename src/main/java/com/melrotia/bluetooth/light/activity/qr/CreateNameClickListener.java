/*
 * Opens the name-input dialog for a new QR code. The held tree node is null for the title-bar
 * create button and set for a tree node click, and it is passed on to CreateConfirmClickListener
 * as the future parent.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.view.View;

import com.Xone.bluetooth.light.R;

import app.tree.TreeNode;

import app.util.UiUtils;

class CreateNameClickListener implements View.OnClickListener {
    final QRCodeActivity activity;
    final TreeNode node;

    CreateNameClickListener(QRCodeActivity activity, TreeNode node) {

        this.activity = activity;
        this.node = node;
    }

    @Override
    public void onClick(final View v) {
        activity.showConfirmDialog(UiUtils.getAppString(R.string.create_qrCode_name), UiUtils.getAppString(R.string.name_tip), UiUtils.getAppString(R.string.please_input_qrCodeName), "", UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.done), null, new CreateConfirmClickListener(CreateNameClickListener.this));
    }
}
