/*
 * Asks the system ConnectivityManager for the active network and reduces the answer to one of two
 * constants, which callers compare with TYPE_NOT_CONNECTED.
 */
package com.melnetia.owsoundboard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected: TYPE_NOT_CONNECTED (0) when there is none.
 */
public class NetworkUtils {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_CONNECTED = 1;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network at all, or one that exists but is not yet connected, both count as not
        // connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }

        return TYPE_CONNECTED;
    }
}
