/*
 * Hosts a single web page in its own activity. onCreate sets up the web view and loads the
 * HL_WEB_VIEW_URL extra through the loading presenter. Back walks the page's history before it
 * closes the screen. On a connectivity failure the failing URL is kept, so the error view's button
 * can reload it once a network is back.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLShowErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.HLCloudSessionCookieListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;

/**
 * A separate screen with its own web view for one page (a remote menu item or a page's new window),
 * closed with its up button.
 */
public class HLTabViewActivity extends ApplicationActivity implements HLBaseWebViewClient.NotificationInterface,
        HLCloudSessionCookieListener, HLShowErrorView, ErrorView.OnErrorPageItemSelectedListener {
    private final LoadingUrlPresenterImpl loadingUrlPresenter = new LoadingUrlPresenterImpl();
    private WebView webView;
    /**
     * The URL a retry loads. It starts as the extra and is replaced by the failing URL when a load
     * fails, which may differ from the first one after in-page navigation.
     */
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.close);
        }
        webView = findViewById(R.id.tab_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client gets this activity, which implements its notification, session-cookie and
        // error-view callbacks.
        webView.setWebViewClient(new HLBaseWebViewClient(this));
        webView.setDownloadListener(new HLDownLoadListener(this, null));
        // Null when the extra is absent; the presenter receives it unchanged.
        url = getIntent().getStringExtra("HL_WEB_VIEW_URL");
        loadingUrlPresenter.loadUrl(webView, url, this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web view's own history; only at the start of that history
        // does the activity close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Push registration belongs to the portal screen. */
    @Override
    public void doNotificationRegistration(String sessionCookie) {}

    /** The tab shares the portal's session; the portal screen does the session's work. */
    @Override
    public void onCloudSessionFound() {}

    @Override
    public void noConnectivityErrorView(WebView view, String failingUrl) {
        url = failingUrl;
        // WEBVIEW_INTERNET_ERROR is the key handed back to onButtonSelected. That method checks
        // neither key, so any error-view button retries.
        HLWebViewUtil.displayErrorView(this, getString(R.string.NOT_CONNECTED_TITLE), getString(R.string.NOT_CONNECTED_MESSAGE),
                getString(R.string.retry), "WEBVIEW_INTERNET_ERROR");
    }

    @Override
    public void onButtonSelected(@NonNull String listenerKey, @NonNull String errorViewKey) {
        // Without a network the error view stays up and nothing loads; the user has to press
        // again.
        if (new HLCheckConnectivityImpl().isNetworkConnected(this)) {
            HLWebViewUtil.resetErrorView(this);
            loadingUrlPresenter.loadUrl(webView, url, this);
        }
    }
}
