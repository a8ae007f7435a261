package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.content.Context;

/** Whether the device can reach the network now. */
public interface HLConnectivityCheck {
    /**
     * Answers for this moment only; the connection can drop right after.
     */
    boolean isNetworkConnected(Context context);
}
