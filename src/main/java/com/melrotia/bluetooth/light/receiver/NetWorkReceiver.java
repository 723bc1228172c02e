/*
 * Turns each connectivity broadcast it receives into one yes-or-no call on the listener given at
 * construction.
 */
package com.melrotia.bluetooth.light.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity broadcasts and tells its listener whether a network is connected now.
 */
public class NetWorkReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkChanged(boolean isConnected);
    }

    private final NetworkChangeListener listener;

    public NetWorkReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected, so the
        // listener then gets false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // With a null listener the broadcast is ignored.
        if (listener != null) {
            listener.onNetworkChanged(info != null && info.isConnected());
        }
    }
}
