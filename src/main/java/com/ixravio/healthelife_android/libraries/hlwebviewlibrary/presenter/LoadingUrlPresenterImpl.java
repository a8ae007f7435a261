/*
 * Loads URLs into a WebView with app headers and, when the app uses native navigation, a
 * mobile_navigation query flag. Both loaders pass the URL through appendMobileNavigationParam and
 * attach getHeaders. The plain loader first lets an HLBaseWebViewActivity host take messaging
 * URLs, and afterwards stores the parsed URL as the view's tag.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.LoadUrlPresenter;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;

import java.util.HashMap;

/**
 * This class handles how to load URL's in webview.
 *
 */

public class LoadingUrlPresenterImpl implements LoadUrlPresenter {
    /**
     * Adds mobile_navigation=true only when native navigation is on and the URL is hierarchical,
     * so mailto: or data URLs pass through untouched. A URL that already carries the parameter,
     * even as false, is returned as is, because only a null value triggers the append.
     */
    private String appendMobileNavigationParam(Context context, String url) {
        if(HLWebViewUtil.doesAppUseNativeNavigation(context) && Uri.parse(url).isHierarchical()) {
            Uri uri = Uri.parse(url);
            String queryParamValue = uri.getQueryParameter("mobile_navigation");
            if (queryParamValue == null) {
                Uri.Builder uriBuilder = uri.buildUpon();
                uriBuilder.appendQueryParameter("mobile_navigation", "true");
                url = uriBuilder.build().toString();
            }
        }
        return url;
    }

    /**
     * Values come from stored preferences, the APP_NAME resource, a fixed version code and Build
     * fields. The model header joins manufacturer and model with no separator.
     */
    public HashMap<String, String> getHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        String ixravioAppID = HLSharePreference.getIxravioAppID(context);
        headers.put("Ixravio-App-ID", ixravioAppID);
        String ixravioAppVersion = HLSharePreference.getIxravioAppVersion(context);
        headers.put("Ixravio-App-Version", ixravioAppVersion);
        headers.put("IXRAVIO_APP_NAME_HEADER", context.getString(R.string.APP_NAME));
        headers.put("IXRAVIO_APP_VERSION_CODE_HEADER", String.valueOf(200000084));
        headers.put("IXRAVIO_DEVICE_MODEL_HEADER", Build.MANUFACTURER + Build.MODEL);
        headers.put("IXRAVIO_DEVICE_OS_HEADER", String.valueOf(Build.VERSION.SDK_INT));
        return headers;
    }

    @Override
    public void loadUrl(WebView webView, String url, Context context) {
        // When the host activity treats the URL as messaging, nothing is loaded and the tag keeps
        // its previous value.
        if (context instanceof HLBaseWebViewActivity && ((HLBaseWebViewActivity) context).openMessagingIfMessagingUrl(url)) return;
        webView.loadUrl(appendMobileNavigationParam(context, url), getHeaders(context));
        // The tag is set only for loadable URLs, and from the caller's URL rather than the one
        // with the added parameter.
        if (!HLWebViewUtil.urlIsLoadable(url)) return;
        webView.setTag(Uri.parse(url));
    }

    @Override
    public void loadUrlWithBearerToken(WebView webView, String url, Context context, String bearerToken) {
        // Authorization is put first, so a same-named key from getHeaders would replace it. Unlike
        // loadUrl, there is no messaging check and no tag is set.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", bearerToken);
        headers.putAll(getHeaders(context));
        String urlWithParamAdded = appendMobileNavigationParam(context, url);
        webView.loadUrl(urlWithParamAdded, headers);
    }
}
