package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

import com.newrelic.agent.android.NewRelic;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports user actions, handled exceptions and session attributes to New Relic. The app starts no
 * agent; without one New Relic drops the reports.
 */
public class Logger {

    /** One custom event: its type is the category, its name the action. */
    public void logUserAction(String category, String action, Map<String, ?> attributes) {
        NewRelic.recordCustomEvent(category, action, toAttributes(attributes));
    }

    /**
     * label and action go in as the only attributes, null values included.
     */
    public void logHandledException(Throwable throwable, String label, String action) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("label", label);
        attributes.put("action", action);
        NewRelic.recordHandledException(throwable, attributes);
    }

    public void logHandledException(Throwable throwable, Map<String, ?> attributes) {
        NewRelic.recordHandledException(throwable, toAttributes(attributes));
    }

    /** An attribute sent with every later report of this session. */
    public void setGlobalAttribute(String name, String value) {
        NewRelic.setAttribute(name, value);
    }

    /**
     * Null becomes an empty map, so New Relic never gets null. The copy keeps later changes to the
     * caller's map out of the report.
     */
    private static Map<String, Object> toAttributes(Map<String, ?> attributes) {
        return attributes == null ? new HashMap<>() : new HashMap<>(attributes);
    }
}
