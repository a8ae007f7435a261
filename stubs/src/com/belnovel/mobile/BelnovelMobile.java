// Plain stand-in for the health-data sync SDK's entry point (com.belnovel.mobile, not served anywhere):
// only the members the app calls. It keeps the application context the SDK works with.
package com.belnovel.mobile;

import android.content.Context;

public final class BelnovelMobile {
    private static final BelnovelMobile INSTANCE = new BelnovelMobile();
    private Context context;

    public static BelnovelMobile getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }
}
