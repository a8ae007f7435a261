package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

public final class HLJavascriptUtil {
    private HLJavascriptUtil() {}

    /** A script whose value is the page's CSRF token (its csrf-token meta tag, else its iqh_csrf cookie), or null. */
    public static String getCsrfToken() {
        // The script is wrapped in a function so it evaluates to one value. "(?:^|; )" anchors the
        // cookie name, so a cookie such as "x_iqh_csrf" does not match.
        return "(function () {"
                + " var meta = document.querySelector('meta[name=\"csrf-token\"]');"
                + " if (meta) { return meta.getAttribute('content'); }"
                + " var match = document.cookie.match(/(?:^|; )iqh_csrf=([^;]*)/);"
                + " return match ? decodeURIComponent(match[1]) : null; })()";
    }
}
