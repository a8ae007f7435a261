// Plain stand-in for the health-data sync SDK's Samsung Health bridge (com.belnovel.mobile.shealth). Samsung Health
// is a device service that is not here, so observing finds no subscribed record types.
package com.belnovel.mobile.shealth;

import java.util.Collections;
import java.util.List;

public final class SHealthManager {
    public interface SHealthListener {
        void onSubscriptionsObserved(List<String> recordTypes);
    }

    private static final SHealthManager INSTANCE = new SHealthManager();
    private SHealthListener listener;
    private boolean observing;

    public static SHealthManager getInstance() {
        return INSTANCE;
    }

    public void observeCurrentSubscriptions() {
        observing = true;
        report();
    }

    public void setSHealthListener(SHealthListener listener) {
        this.listener = listener;
        report();
    }

    private void report() {
        if (observing && listener != null) listener.onSubscriptionsObserved(Collections.emptyList());
    }
}
