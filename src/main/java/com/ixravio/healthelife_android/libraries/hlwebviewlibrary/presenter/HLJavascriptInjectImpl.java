package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Scripts run in each page once it has loaded: the app id, the native-app credentials flag for the page and
 * the video-visit glue that routes the page's camera/microphone request to the "Android" bridge.
 */
public class HLJavascriptInjectImpl {

    public void injectIxravioAppId(WebView view, String ixravioAppId) {
        // JSONObject.quote makes a quoted, escaped string literal, so a quote in the value cannot
        // end the statement.
        view.evaluateJavascript("window.ixravioAppId = " + JSONObject.quote(ixravioAppId) + ";", null);
    }

    public void injectSetCredentials(WebView view, String url) {
        // Pages without HL.Framework.setCredentials are left untouched instead of raising a script
        // error.
        view.evaluateJavascript("if (window.HL && HL.Framework && HL.Framework.setCredentials) {"
                + " HL.Framework.setCredentials({ platform: 'android', nativeApp: true, url: " + JSONObject.quote(url) + " }); }", null);
    }

    public void injectVideoVisits(WebView view) {
        view.evaluateJavascript("window.HLVideoVisits = { requestPermissions: function () {"
                + " if (window.Android) { Android.requestAmwellPermissions(); } } };", null);
    }
}
