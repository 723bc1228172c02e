/*
 * Ends a save started from a pin row's save action: on success and on failure alike it closes the
 * loading dialog and logs the result, so the dialog closes whichever way the save reports back.
 */
package com.melrotia.bluetooth.light.activity.qr;

import app.util.LogHelper;
import app.util.PinQrCode;

class EditSaveCallback implements PinQrCode.SaveCallback {
    final PinItemListener listener;

    EditSaveCallback(PinItemListener listener) {

        this.listener = listener;
    }

    @Override
    public void onSucceed() {
        listener.activity.dismissLoadingDialog();
        LogHelper.logInfo("保存", "onSaveSucceed()");
    }

    @Override
    public void onFailed(String error) {
        listener.activity.dismissLoadingDialog();
        LogHelper.logInfo("保存", "onSaveFailed:" + error);
    }
}
