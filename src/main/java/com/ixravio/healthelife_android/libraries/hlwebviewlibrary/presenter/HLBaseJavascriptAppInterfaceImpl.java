/*
 * Holds one activity under two types, so a single constructor argument lets the bridge both post
 * work to that activity's UI thread and call its handlers.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLBaseJavascriptAppInterface;

/**
 * The "Android" object the portal page sees; each call is passed to the screen on its UI thread.
 */
public class HLBaseJavascriptAppInterfaceImpl {
    private final Activity activity;
    private final HLBaseJavascriptAppInterface appInterface;

    /**
     * The intersection bound makes the compiler demand one object that is both an Activity and the
     * interface, so activity and appInterface are always the same instance.
     */
    public <T extends Activity & HLBaseJavascriptAppInterface> HLBaseJavascriptAppInterfaceImpl(T activity) {
        this.activity = activity;
        this.appInterface = activity;
    }

    /**
     * WebView calls JavascriptInterface methods on its own background thread, not the main thread,
     * which is why each call is posted with runOnUiThread.
     */
    @JavascriptInterface
    public void displayToast(String messageToDisplay) {
        activity.runOnUiThread(() -> appInterface.displayToast(messageToDisplay));
    }

    @JavascriptInterface
    public void requestAmwellPermissions() {
        activity.runOnUiThread(appInterface::requestAmwellPermissions);
    }
}
