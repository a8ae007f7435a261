/*
 * Answers a single yes/no connectivity question through the platform ConnectivityManager's active
 * network info.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLConnectivityCheck;

/** Connected when the device has an active, connected network. */
public class HLCheckConnectivityImpl implements HLConnectivityCheck {

    @Override
    @SuppressWarnings("deprecation")
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected; a network that is still connecting also counts as not connected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
