/*
 * Opens one page in a WebView. If the SHOW_ONBOARDING extra is true, it loads the selected site's
 * onboarding page. Otherwise it loads the mobile server's OAuth login for the site's realm.
 */
package com.ixravio.healthelife_android.presenter

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.ixravio.healthelife_android.webclients.LoginWebViewClient

/**
 * The sign-in page of the selected site's identity provider (or, when asked, the site's onboarding page first).
 * LoginWebViewClient catches the sign-in redirect and opens the portal screen.
 */
class LoginWebViewActivity : ApplicationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_web_view)
        setTitle(R.string.login_title)
        val webView = findViewById<WebView>(R.id.login_web_view)
        webView.settings.javaScriptEnabled = true
        // Cookies are accepted before the first load, so the sign-in pages can set theirs.
        CookieManager.getInstance().setAcceptCookie(true)
        // The client is attached before loadUrl, so it sees the first navigation and every later
        // redirect.
        webView.webViewClient = LoginWebViewClient(this)
        val site = SiteChangeUtil.getSelectedSiteModel(this)
        // Placeholders fill in order: server URL, realm id, fixed app id, device id and the static
        // challenge code. String.format writes a null realmId or code as the text null.
        webView.loadUrl(
            if (intent.getBooleanExtra(SHOW_ONBOARDING, false)) site.onboardingUrl ?: ""
            else String.format(
                "%s/oauth/login/%s?app_id=%s&device_id=%s&code_challenge=%s&keep_logged_in=true",
                HLSharePreference.getHLMobileServerUrl(this),
                site.realmId,
                "com.ixravio.iris.play",
                HLSharePreference.getDeviceId(this),
                QuickStartViewActivity.challenge_code
            )
        )
    }

    companion object {
        /**
         * When the extra is absent, it reads as false, and the login page loads.
         */
        const val SHOW_ONBOARDING = "shouldShowOnboarding"
    }
}
