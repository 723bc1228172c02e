/*
 * Confirms the CSV export of one local zone. It writes to the Download folder of external storage
 * when that directory is writable, or else to the app's private files directory. The file is named
 * after the zone, and the file and pin go to QRCodeActivity.exportCsv, which writes it and then
 * triggers sharing.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.os.Environment;
import android.view.View;

import com.melrotia.bluetooth.light.model.Pin;

import java.io.File;

class ExportPinClickListener implements View.OnClickListener {
    final PinItemListener listener;
    final int position;

    ExportPinClickListener(PinItemListener listener, int position) {

        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        boolean isExternalDevicesUsable = Environment.getExternalStorageDirectory().canWrite();
        String zoneName = listener.activity.visiblePins.get(position).getName();
        // For this one package name the file gets a "Region_" prefix, e.g. zone Hall becomes
        // Region_Hall.csv.
        if (listener.activity.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            zoneName = "Region_" + listener.activity.visiblePins.get(position).getName();
        }
        if (isExternalDevicesUsable) {
            Pin currentPin1= listener.activity.visiblePins.get(position);
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Download";
            File file = new File(folderPath, zoneName + ".csv");
            listener.activity.showLoadingDialog();
            listener.activity.exportCsv(file, currentPin1);
        } else {
            String folderPath = listener.activity.getApplicationContext().getFilesDir().getAbsolutePath();
            // If the files path is empty, nothing is exported and no loading dialog is shown.
            if (!folderPath.equals("")) {
                Pin currentPin1= listener.activity.visiblePins.get(position);
                File file = new File(folderPath, zoneName + ".csv");
                listener.activity.showLoadingDialog();
                listener.activity.exportCsv(file, currentPin1);
            }
        }
    }
}
