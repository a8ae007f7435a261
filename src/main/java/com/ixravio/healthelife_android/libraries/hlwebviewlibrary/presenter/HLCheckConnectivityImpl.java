package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLConnectivityCheck;

/** Connected when the active network offers internet access. */
public class HLCheckConnectivityImpl implements HLConnectivityCheck {

    @Override
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
