/*
 * Ends a timer delete: when the sync started by DeleteTimerClickListener finishes, on success or
 * error alike, the activity removes the timer at the listener's stored index.
 */
package com.melrotia.bluetooth.light.activity.devices;

import app.callback.ResultCallback;

class DeleteTimerCallback implements ResultCallback<String> {
    private final DeleteTimerClickListener clickListener;

    DeleteTimerCallback(DeleteTimerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSuccess(String s) {
        this.clickListener.activity.removeTimer(this.clickListener.index);
    }

    @Override
    public void onError(String msg, Exception e) {
        this.clickListener.activity.removeTimer(this.clickListener.index);
    }
}
