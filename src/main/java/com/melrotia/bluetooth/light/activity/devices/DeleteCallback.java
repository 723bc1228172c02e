/*
 * Callback for the sync that a delete click starts: onError and onSuccess both pass the listener's
 * stored mesh addresses to the owner's deleteLights, so removal goes ahead whatever the sync
 * returns.
 */
package com.melrotia.bluetooth.light.activity.devices;

import app.callback.ResultCallback;

class DeleteCallback implements ResultCallback<String> {

    final DeleteClickListener clickListener;

    @Override
    public void onError(String result, Exception e) {
        clickListener.owner.deleteLights(clickListener.meshAddresses);
    }

    @Override
    public void onSuccess(String result) {
        clickListener.owner.deleteLights(clickListener.meshAddresses);
    }

    DeleteCallback(DeleteClickListener listener) {
        this.clickListener = listener;
    }
}
