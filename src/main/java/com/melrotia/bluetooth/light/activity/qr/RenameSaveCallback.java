/*
 * Runs savePin for the renamed row once the data sync reports back, on success and on error alike,
 * so the new name is saved either way.
 */
package com.melrotia.bluetooth.light.activity.qr;

import app.callback.ResultCallback;

class RenameSaveCallback implements ResultCallback<String> {
    final RenamePinClickListener owner;

    RenameSaveCallback(RenamePinClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String result) {
        owner.listener.activity.savePin(owner.position);
    }

    @Override
    public void onError(String code, Exception throwable) {
        owner.listener.activity.savePin(owner.position);
    }
}
