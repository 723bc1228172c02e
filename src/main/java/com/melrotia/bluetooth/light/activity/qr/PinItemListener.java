/*
 * Receives the row actions from PinAdapter for the local pin list and turns each one into a dialog
 * or an action on QRCodeActivity. Delete, rename, export and select first open a dialog. Its
 * confirm button is a separate listener holding this object and the row position. The two QR
 * actions render a bitmap and show it in a QrCodeDialog. Positions index activity.visiblePins, so
 * they refer to the right pin only while that list is unchanged between the click and the confirm.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Pins;

import app.adapter.PinAdapter;

import app.util.PinQrCode;
import app.util.UiUtils;

import dialogs.QrCodeDialog;

import qrcode.QrEncoder;

class PinItemListener implements PinAdapter.PinActionListener {
    final QRCodeActivity activity;

    PinItemListener(QRCodeActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onPinDelete(int position) {
        activity.showOptionDialog(UiUtils.getAppString(R.string.remove_qrCode), UiUtils.getAppString(R.string.remove_qrCode_tip), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), null, new RemovePinClickListener(PinItemListener.this, position));
    }

    @Override
    public void onHighClick(int position) {
        // The high QR code is offered only when the row's own pin has high permission; otherwise
        // an explanation dialog appears instead.
        if (activity.visiblePins.get(position).isHighPermission()) {
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_qr_high);
            // The encoded text is "0", then the marker, then the pin data. onLowClick uses "1"
            // instead, the same prefixes that onNodeSelected and addTreeNodes use for adminuser
            // and user zones.
            Bitmap bitmap1 = QrEncoder.createQrCode("0&%@3&%@" + activity.visiblePins.get(position).getData(), activity.qrSize, Color.BLACK, Color.WHITE, bitmap);
            activity.qrDialog = new QrCodeDialog(activity, activity.visiblePins.get(position).getName(), bitmap1, 0);
            // Showing a dialog while the activity is finishing is skipped.
            if (!activity.isFinishing()) activity.qrDialog.show();
        } else {
            activity.showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.access_little_share), UiUtils.getAppString(R.string.I_know));
        }
    }

    @Override
    public void onSaveClick(int position) {
        activity.showLoadingDialog();
        // The loading dialog opened here is closed by EditSaveCallback, whichever way the save
        // ends.
        PinQrCode.saveQrCode(activity, activity.visiblePins.get(position), true, true, new EditSaveCallback(PinItemListener.this));
    }

    @Override
    public void onLowClick(int position) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_qr_little);
        // Same encoding as onHighClick with the "1" prefix and the small icon. It has no
        // permission check, so every pin can share this code.
        Bitmap bitmap1 = QrEncoder.createQrCode("1&%@3&%@" + activity.visiblePins.get(position).getData(), activity.qrSize, Color.BLACK, Color.WHITE, bitmap);
        activity.qrDialog = new QrCodeDialog(activity, activity.visiblePins.get(position).getName(), bitmap1, 1);
        if (!activity.isFinishing()) activity.qrDialog.show();
    }

    @Override
    public void onEditName(int position) {
        // Renaming depends on the app-wide permission held by Pins, not on the row's own pin as
        // onHighClick does.
        boolean isHighApp = Pins.getInstance().isHighPermission();
        if (isHighApp) {
            activity.showConfirmDialog(UiUtils.getAppString(R.string.change_qrCode_name), UiUtils.getAppString(R.string.name_tip), UiUtils.getAppString(R.string.please_input_qrCodeName), activity.visiblePins.get(position).getName(), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.done), null, new RenamePinClickListener(PinItemListener.this, position));
        } else {
            activity.showPermissionDeniedDialog();
        }
    }

    @Override
    public void onExportZone(int position) {
        String zoneName = activity.visiblePins.get(position).getName();
        // The same Region_ prefix as in ExportPinClickListener is applied, so the prompt shows the
        // name the exported file will get.
        if (activity.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            zoneName = "Region_" + activity.visiblePins.get(position).getName();
        }
        activity.showOptionDialog(UiUtils.getAppString(R.string.prompt), "[" + zoneName + "]" + UiUtils.getAppString(R.string.export_zone_msg_tips), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.export_data), null, new ExportPinClickListener(PinItemListener.this, position));
    }

    @Override
    public void onItemSelect(int position) {
        // Confirming runs ChangeZoneClickListener, which makes this row's pin the active zone.
        activity.showOptionDialog(UiUtils.getAppString(R.string.change_qrCode), UiUtils.getAppString(R.string.change_qrCode_tip), UiUtils.getAppString(R.string.cancel), UiUtils.getAppString(R.string.confirm), null, new ChangeZoneClickListener(PinItemListener.this, position));
    }
}
