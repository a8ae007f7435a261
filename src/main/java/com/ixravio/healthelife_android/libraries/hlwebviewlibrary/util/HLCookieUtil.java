package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Reads the WebView's cookies as "name=value" header fragments.
 */
public final class HLCookieUtil {
    private HLCookieUtil() {}

    /** "name=value" of the cookie the page in the WebView holds, or "" when it has none. */
    public static String getCookieFromWebView(String cookieName, WebView view) {
        return findCookie(cookieName, view.getUrl());
    }

    /** "name=value" of the cookie for the URI, or "". */
    public static String getCookieHeader(String cookieName, Uri uri) {
        return findCookie(cookieName, uri.toString());
    }

    /** The value part of a "name=value" header fragment. */
    public static String getCookieValue(String cookieHeader) {
        int equals = cookieHeader.indexOf('=');
        // Splits at the first '=' only: "a=b=c" gives "b=c", and text with no '=' (including "")
        // gives "".
        return equals < 0 ? "" : cookieHeader.substring(equals + 1);
    }

    private static String findCookie(String cookieName, String url) {
        // CookieManager returns all cookies for the URL as one "a=1; b=2" string, or null when
        // there are none. A WebView with no page yet has a null URL.
        String cookies = url == null ? null : CookieManager.getInstance().getCookie(url);
        if (cookies == null) return "";
        for (String cookie : cookies.split(";")) {
            String trimmed = cookie.trim();
            // Matching "name=" rather than the bare name keeps "id" from matching a cookie named
            // "idp".
            if (trimmed.startsWith(cookieName + "=")) return trimmed;
        }
        return "";
    }
}
