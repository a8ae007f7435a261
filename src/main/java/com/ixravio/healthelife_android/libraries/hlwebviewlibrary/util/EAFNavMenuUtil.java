/*
 * Parses the stored EAF menu JSON into EAFNavItems with Gson and never returns null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems;

import java.util.ArrayList;

public final class EAFNavMenuUtil {
    private EAFNavMenuUtil() {}

    /** The EAF menu items stored as JSON; empty for no JSON or bad JSON. */
    public static ArrayList<EAFNavItems> getNavItemsFromJsonString(String json) {
        try {
            // The anonymous TypeToken keeps the element type, so Gson builds EAFNavItems objects
            // rather than maps.
            ArrayList<EAFNavItems> items = TextUtils.isEmpty(json) ? null
                    : new Gson().fromJson(json, new TypeToken<ArrayList<EAFNavItems>>() {}.getType());
            // Gson yields null for JSON that holds no value, so that case also gives an empty
            // list.
            return items != null ? items : new ArrayList<>();
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }
}
