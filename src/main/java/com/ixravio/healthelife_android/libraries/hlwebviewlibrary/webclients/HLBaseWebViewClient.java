/*
 * Routes every in-page navigation through handleUrlLoading, which hands the URL to another app,
 * starts a one-time site-definition switch, signs out, or reloads it through
 * LoadingUrlPresenterImpl with app headers. Every branch returns true, so the WebView never
 * follows a link on its own. onPageStarted checks for an expired session, map links and lost
 * connectivity, and onPageFinished injects scripts and copies the cloud-session, CSRF and
 * messaging cookies into shared preferences. The static isCloudSessionCookiePresent flag is
 * written on page finish and read by the logout and master-site checks, so it carries across
 * client instances. The context must be an Activity implementing NotificationInterface, and some
 * paths also cast it to HLShowErrorView or HLCloudSessionCookieListener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLConnectivityCheck;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLProgressBar;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLShowErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLCheckConnectivityImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLJavascriptInjectImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLTabViewActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.LoadingUrlPresenterImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.HLCloudSessionCookieListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation for {@link WebViewClient}.
 *
 */

public class HLBaseWebViewClient extends WebViewClient implements HLProgressBar, HLConnectivityCheck {
    public HLJavascriptInjectImpl mHLJavascriptInjectImpl;
    public LoadingUrlPresenterImpl mLoadingUrlPresenterImpl;
    protected String TAG = getClass().getSimpleName();
    public Context mContext;
    public HLShowErrorView hlShowErrorView;
    public NotificationInterface notificationInterfaceListener;
    public boolean hasFinishedFirstLoad = false;
    /**
     * Hosts that shouldLoadSiteDefForMasterSite does not treat as foreign. The list stays empty
     * when the stored base URL fails to parse.
     */
    private List allowedHosts = new ArrayList();

    /**
     * Limits the site-definition switch in handleUrlLoading to once per client instance.
     */
    private boolean mobileSiteDefCalled = false;

    /**
     * Shared by all clients: set when a finished page has the cloud-session cookie, cleared after
     * the expired-session logout.
     */
    public static boolean isCloudSessionCookiePresent;
    /**
     * Only read here, to skip push registration once it is done.
     */
    public static boolean deviceRegisteredPushNotifications;
    public static final String ABOUT_BLANK = "about:blank";
    /**
     * Last string that parsed in getURL, returned as a fallback for a later malformed one; null
     * until one parses.
     */
    private URL lastUrl;
    protected final Logger logger = new Logger();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both overloads go through handleUrlLoading, so the old and new callback forms behave the
        // same.
        return handleUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Constructor which takes an Activity Context object that also implements {@link NotificationInterface}.
     *
     * @param context activity context
     */
    public HLBaseWebViewClient(Context context) {
        this.mContext = context;
        mHLJavascriptInjectImpl = new HLJavascriptInjectImpl();
        mLoadingUrlPresenterImpl = new LoadingUrlPresenterImpl();
        // The cast throws ClassCastException when the context does not implement
        // NotificationInterface.
        this.notificationInterfaceListener = (NotificationInterface) mContext;
        // The base host and three fixed portal hosts are added only when the stored base URL
        // parses.
        URL url = HLWebViewUtil.getURL(HLSharePreference.getBaseWebUrl(mContext));
        if (url != null) {
            allowedHosts.add(url.getHost());
            allowedHosts.add("cert.portal.example");
            allowedHosts.add("sandbox.portal.example");
            allowedHosts.add("portal.example");
        }
    }

    private void handleLogoutIfSessionExpired(WebView view) {
        // Fires when an earlier page saw the cloud-session cookie but the stored cookie is now
        // empty, which onPageFinished sets when the cookie vanishes. It broadcasts logoutFinished
        // then loadQuickStart, finishes the activity (so mContext must be an Activity), stops the
        // load, and clears the flag so it fires only once.
        if (isCloudSessionCookiePresent && TextUtils.isEmpty(HLSharePreference.getSessionCookie(mContext))) {
            Intent intent = new Intent("logoutFinished");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            intent = new Intent();
            intent.setAction("loadQuickStart");
            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
            ((Activity) mContext).finish();
            view.stopLoading();
            isCloudSessionCookiePresent = false;
            logger.logUserAction("login_process", "logged_out", null);
        }
    }

    /**
     * Branch order matters: hospital redirect, site-definition switch, tel:, mailto:, other
     * non-http schemes, local-logout, then a normal load. Because the http prefix check comes
     * before local-logout, a non-http URL containing /local-logout goes to ACTION_VIEW.
     */
    private boolean handleUrlLoading(WebView view, String url) {
        Map<String,String> attributes = new HashMap<String,String>(){};
        URL openUrl = HLWebViewUtil.getURL(url);
        URL amwellHospitalUrl = HLWebViewUtil.getURL("https://one-api-prod.avizia.com/sso/patient/smartonfhir/ixravio/redirect");
        // The redirect opens in the external browser, and the WebView goes back to the selected
        // site's base URL instead of staying on it.
        if(shouldLaunchAmwellHospital(openUrl,amwellHospitalUrl)){
            openUrlInBrowser(url);
            mLoadingUrlPresenterImpl.loadUrl(view, SiteChangeUtil.getSelectedSiteBaseUrl(mContext), mContext);
            return true;
        }
        // The page for the foreign host is loaded before the base URL is replaced, and the switch
        // is skipped inside the tab view.
        if (shouldLoadSiteDefForMasterSite(url, allowedHosts) && !(mContext instanceof HLTabViewActivity) && !mobileSiteDefCalled) {
            mLoadingUrlPresenterImpl.loadUrl(view, url, mContext);
            Uri.Builder uriBuilder = new Uri.Builder();
            // Only the clicked URL's host and port are kept as the new base URL, with https
            // forced; path and query are dropped.
            uriBuilder.scheme("https")
                    .authority(openUrl.getAuthority());
            HLSharePreference.setBaseWebUrl(uriBuilder.toString(), mContext);
            HLBaseWebViewActivity.callMobileSiteDef(mContext);
            if(mContext instanceof HLBaseWebViewActivity)
                ((HLBaseWebViewActivity)mContext).setHasCalledMobileSiteDefApi(true);
            mobileSiteDefCalled = true;
            return true;
        }

        // tel: opens the dialer without calling. A missing handler is logged, and the URL is still
        // consumed.
        if (url.startsWith("tel:")) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } catch (ActivityNotFoundException ane) {
                Log.w(TAG, "Device does not have telephone number intent");
                attributes.put("hl_location", "telephone");
                logger.logUserAction("event_webview", "activity_not_found", attributes );
            }
            return true;
        }
        if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException ane) {
                attributes.put("hl_location", "email");
                logger.logUserAction("event_webview", "activity_not_found", attributes );
            }
            return true;
        }
        // Any remaining scheme not starting with http (https passes too) goes to ACTION_VIEW for
        // another app.
        if (!url.startsWith("http")) {
            try {
                Intent openExternalWindow = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(openExternalWindow);
            } catch (ActivityNotFoundException ane) {
                attributes.put("hl_location", "chromeWindow");
                logger.logUserAction("event_webview", "activity_not_found", attributes );
            }
            return true;
        }
        // Sign-out happens only in an HLBaseWebViewActivity; elsewhere the URL is swallowed
        // without loading.
        if (url.contains("/local-logout")) {
            if (mContext instanceof HLBaseWebViewActivity) {
                ((HLBaseWebViewActivity) mContext).signOut();
            }
            return true;
        }

        // http and https URLs are reloaded through the presenter so app headers and the
        // mobile_navigation flag are attached.
        mLoadingUrlPresenterImpl.loadUrl(view, url, mContext);
        return true;
    }


    private void showErrorIfNoConnectivity(WebView view, String url) {
        // Requires mContext to implement HLShowErrorView; the load is stopped before the offline
        // view is shown.
        if (!isNetworkConnected(mContext)) {
            view.stopLoading();
            hlShowErrorView = (HLShowErrorView) mContext;
            hlShowErrorView.noConnectivityErrorView(view, url);
        }
    }

    /**
     * On a malformed string it returns the previous parsable URL, or null if none has parsed, so
     * handleGoogleMapUrl may check an earlier page's URL.
     */
    protected URL getURL(String url) {
        URL urlObject;
        try {
            urlObject = new URL(url);
            lastUrl = urlObject;
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            urlObject = lastUrl;
        }
        return urlObject;
    }

    /**
     * Handles any map intent that the user may have clicked
     *
     * @param url URL of the event
     */
    public void handleGoogleMapUrl(WebView view, URL url) {
        try {
            // Only the fixed maps host with a non-null query is handled. The decoded query follows
            // a geo:0,0? prefix, so a query of q=coffee%20shop becomes geo:0,0?q=coffee shop.
            if (url == null || !"maps.google.com".equals(url.getHost()) || url .getQuery() == null) {
                return;
            }
            Uri uri = Uri.parse("geo:0,0?" + URLDecoder.decode(url.getQuery(), "UTF-8"));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mContext.startActivity(mapIntent);
            view.stopLoading();
        } catch (UnsupportedEncodingException encodingException) {
            logger.logHandledException(encodingException, null);
        }

    }


    @Override
    public void hideProgressBarSpinner() {
        //Do Nothing
    }

    @Override
    public boolean isNetworkConnected(Context context) {
        // A new checker is built on each call; no state is kept between calls.
        HLCheckConnectivityImpl hlCheckConnectivity = new HLCheckConnectivityImpl();
        return hlCheckConnectivity.isNetworkConnected(context);
    }

    @Override
    public boolean isProgressBarSpinnerVisible() {
        // Reports the spinner as always visible; this class keeps no spinner state of its own.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mContext instanceof HLBaseWebViewActivity) {
            ((HLBaseWebViewActivity) mContext).dismissSpinner(HLBaseWebViewActivity.SpinnerTag.WEBVIEW);
        }
        // Scripts are injected after every page finish, including redirects.
        mHLJavascriptInjectImpl.injectIxravioAppId(view, HLSharePreference.getIxravioAppID(mContext));
        mHLJavascriptInjectImpl.injectSetCredentials(view, url);
        mHLJavascriptInjectImpl.injectVideoVisits(view);
        // With the cookie present, the flag is set, the cookie stored, the host notified, and push
        // registration requested unless done or in the tab view. Without it, the stored cookie and
        // badge count are cleared, which arms the logout check in onPageStarted.
        String sessionCookie = HLCookieUtil.getCookieFromWebView("cloud-session", view);
        if (!TextUtils.isEmpty(sessionCookie)) {
            isCloudSessionCookiePresent = true;
            HLSharePreference.setSessionCookie(sessionCookie, mContext);
            ((HLCloudSessionCookieListener) mContext).onCloudSessionFound();
            if (!deviceRegisteredPushNotifications && !(mContext instanceof HLTabViewActivity)) {
                notificationInterfaceListener.doNotificationRegistration(sessionCookie);
            }
        } else {
            HLSharePreference.clearSessionCookie(mContext);
            HLSharePreference.setNotificationBadgeCount(0, mContext);
        }
        // CSRF and messaging cookies are read for the portal URL, not the page URL. A messaging
        // cookie is stored only alongside a CSRF cookie, and a missing portal URL or CSRF cookie
        // clears both.
        final String portalUrl = HLServiceUtil.getPortalUrl(mContext);
        if (!portalUrl.isEmpty()) {
            final Uri portalUri = Uri.parse(portalUrl);
            final String parsedCsrfCookie = HLCookieUtil.getCookieHeader("iqh_csrf", portalUri);
            final boolean isCsrfCookiePresent = !parsedCsrfCookie.isEmpty();

            if (isCsrfCookiePresent) {
                HLSharePreference.setIqhCsrfCookie(parsedCsrfCookie, mContext);
                final String parsedMessagingSessionCookie = HLCookieUtil.getCookieHeader("cloud-session", portalUri);
                final boolean isMessagingSessionCookiePresent = !parsedMessagingSessionCookie.isEmpty();
                if (isMessagingSessionCookiePresent) {
                    HLSharePreference.setMessagingSessionCookie(parsedMessagingSessionCookie, mContext);
                } else {
                    HLSharePreference.clearMessagingSessionCookie(mContext);
                }
            } else {
                HLSharePreference.clearIqhCsrfCookie(mContext);
                HLSharePreference.clearMessagingSessionCookie(mContext);
            }
        } else {
            HLSharePreference.clearIqhCsrfCookie(mContext);
            HLSharePreference.clearMessagingSessionCookie(mContext);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The logout check runs first and may finish the activity and stop the load before the map
        // and connectivity checks.
        handleLogoutIfSessionExpired(view);
        handleGoogleMapUrl(view, getURL(url));
        showErrorIfNoConnectivity(view, url);
        //Explicitly accept third-party cookies for this WebView
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(view,true);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Offline, about:blank replaces the failed page before the offline view; online errors get
        // only the default handling.
        if (!isNetworkConnected(mContext)) {
            view.loadUrl(ABOUT_BLANK);
            showErrorIfNoConnectivity(view,request.getUrl().toString());
        }
        super.onReceivedError(view, request, error);
    }

    public interface NotificationInterface {
        void doNotificationRegistration(String sessionCookie);
    }

    public void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setData(Uri.parse(url));
        mContext.startActivity(intent);
    }

    public boolean shouldLaunchAmwellHospital(URL openUrl, URL amwellHospitalUrl) {
        // Null checks cover an unparsable clicked URL. Host and path must both match, while
        // scheme, port and query are ignored.
        return openUrl!=null && openUrl.getPath() != null && openUrl.getHost() !=null && amwellHospitalUrl.getHost() !=null && amwellHospitalUrl.getPath() != null && amwellHospitalUrl.getHost().equals(openUrl.getHost()) && amwellHospitalUrl.getPath().equals(openUrl.getPath());
    }

    public boolean shouldLoadSiteDefForMasterSite(String url, List<String> allowedHosts) {
        URL openUrl = HLWebViewUtil.getURL(url);
        // All five conditions must hold, for example a link to an unlisted host on the master site
        // while a cloud session exists and native navigation is on.
        return HLBaseWebViewActivity.isMasterSite
                && openUrl != null
                && !allowedHosts.contains(openUrl.getHost())
                && HLWebViewUtil.doesAppUseNativeNavigation(mContext)
                && isCloudSessionCookiePresent;
    }
}
