/*
 * Loads a URL into a WebView, either plainly or with a bearer token passed along.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

import android.content.Context;
import android.webkit.WebView;

public interface LoadUrlPresenter {
    void loadUrl(WebView webView, String url, Context context);

    void loadUrlWithBearerToken(WebView webView, String url, Context context, String bearerToken);
}
