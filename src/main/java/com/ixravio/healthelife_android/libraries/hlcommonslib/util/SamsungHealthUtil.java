/*
 * Keeps one shared Samsung Health listener that logs the subscribed record types as a single user
 * action.
 */
package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

import com.belnovel.mobile.shealth.SHealthManager;

import java.util.HashMap;
import java.util.Map;

public final class SamsungHealthUtil {
    /** Logs the Samsung Health record types the app is subscribed to. */
    public static final SHealthManager.SHealthListener SHEALTH_LISTENER = recordTypes -> {
        Map<String, String> attributes = new HashMap<>();
        // Joins the record types with commas, so a list of "a" and "b" is logged as "a,b".
        attributes.put("recordTypes", String.join(",", recordTypes));
        new Logger().logUserAction("SamsungHealth", "subscriptions", attributes);
    };

    /**
     * The class only holds a static member, so it is never instantiated.
     */
    private SamsungHealthUtil() {}
}
