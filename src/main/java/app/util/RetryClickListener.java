/*
 * Repeats the download described by a DownloadObserver's fields, marked as retried, so a further
 * failure goes straight back to the dialog.
 */
package app.util;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final DownloadObserver owner;

    @Override
    public void onClick(View v) {
        LampDataSync.download(owner.activity, owner.version, owner.callback, true, owner.uploadOnFail);
    }

    RetryClickListener(DownloadObserver observer) {
        this.owner = observer;

    }
}
