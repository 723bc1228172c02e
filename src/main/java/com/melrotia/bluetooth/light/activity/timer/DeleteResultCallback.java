/*
 * Ends a confirmed delete once the lamp data sync returns. The error path and the success path
 * both call deleteTimer with the captured position, so a failed sync still removes the timer.
 */
package com.melrotia.bluetooth.light.activity.timer;

import app.callback.ResultCallback;

class DeleteResultCallback implements ResultCallback<String> {
    final DeleteConfirmListener owner;
    DeleteResultCallback(DeleteConfirmListener owner){
        this.owner = owner;
    }
    @Override
    public void onError(String msg, Exception e) {
        owner.listActivity.deleteTimer(owner.position);
    }

    @Override
    public void onSuccess(String result) {
        owner.listActivity.deleteTimer(owner.position);
    }
}
