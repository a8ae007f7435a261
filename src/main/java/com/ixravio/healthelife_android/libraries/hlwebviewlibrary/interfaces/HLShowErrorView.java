/*
 * Shows the no-connectivity error for a WebView and its failed URL.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.webkit.WebView;

public interface HLShowErrorView {
    void noConnectivityErrorView(WebView view, String failingUrl);
}
