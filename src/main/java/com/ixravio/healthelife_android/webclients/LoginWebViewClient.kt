/*
 * Intercepts navigation in the login WebView and decides which URLs leave it. An auth redirect URL
 * keeps only the selected site's IdP cookies, marks the onboarding alert shown when the site has
 * an onboarding URL, and passes the redirect URL to MainWebViewActivity. The bare site base URL
 * instead reloads a freshly built OAuth login URL. Every other URL loads normally.
 */
package com.ixravio.healthelife_android.webclients

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.presenter.MainWebViewActivity
import com.ixravio.healthelife_android.presenter.QuickStartViewActivity
import com.ixravio.healthelife_android.util.SiteChangeUtil

/**
 * appContext is later cast to Activity and finished, so it must be an Activity.
 */
class LoginWebViewClient(private val appContext: Context) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleUrlLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request yields the string "null", which matches neither branch, so false is
        // returned.
        return handleUrlLoading(view, request?.url.toString())
    }

    // Handles link clicks in login web page.
    private fun handleUrlLoading(view: WebView?, url: String?): Boolean {
        // Both substring checks ignore case; matching either one counts as an auth redirect.
        if (url != null && (url.contains("://app/auth", true)
                    || url.contains(
                "oauth/redirect/com.ixravio.iris.play", true
            ))
        ) {
            // If you are in the login page and you are authorized, you will be redirected to a URI.
            // We catch that URI here.
            val siteSwitchIdpAuthUrl = SiteChangeUtil.getSelectedSiteIdpAuthUrl(appContext)
            // The IdP cookies are read before all cookies are cleared so they can be written back
            // afterwards.
            val authCookies =
                CookieManager.getInstance().getCookie(siteSwitchIdpAuthUrl)


            val siteModel = SiteChangeUtil.getSelectedSiteModel(appContext)
            val onboardingUrl = siteModel.onboardingUrl
            // A null or empty onboarding URL leaves the preference untouched.
            if (onboardingUrl?.isNotEmpty() == true) {
                HLSharePreference.setHasOnboardingAlertShown(siteModel.baseUrl, appContext, true)
            }
            // Clearing is asynchronous, so restoring cookies and starting the activity happen in
            // the callback, after removal finishes.
            CookieManager.getInstance().removeAllCookies { _ ->
                // needs to set cookie back for login webview cookie
                CookieManager.getInstance().setCookie(siteSwitchIdpAuthUrl, authCookies)

                val intent = Intent(appContext, MainWebViewActivity::class.java)
                intent.data = Uri.parse(url)
                appContext.startActivity(intent)
                (appContext as Activity).finish()
            }
            // True returns at once, before the callback runs, so the WebView never loads the
            // redirect URL itself.
            return true
        } else if (url?.equals(
                SiteChangeUtil.getSelectedSiteBaseUrl(appContext) + "/",
                true
            ) == true
        ) {

            val siteModel = SiteChangeUtil.getSelectedSiteModel(appContext)
            val onboardingUrl = siteModel.onboardingUrl
            if (onboardingUrl?.isNotEmpty() == true) {
                HLSharePreference.setHasOnboardingAlertShown(siteModel.baseUrl, appContext, true)
            }
            // Landing on the bare site base URL with a trailing slash restarts the login flow;
            // true keeps the WebView from loading the base URL over it.
            view?.context?.let { view.loadUrl(buildLoginUrl(it)) }
            return true
        }
        // False lets the WebView load the URL itself.
        return false
    }

    private fun buildLoginUrl(context: Context): String {
        val siteModel = SiteChangeUtil.getSelectedSiteModel(context)
        val hlMobileServerUrl = HLSharePreference.getHLMobileServerUrl(context)
        val realmId = siteModel.realmId
        return String.format(
            "%s/oauth/login/%s?app_id=%s&device_id=%s&code_challenge=%s&keep_logged_in=true",
            hlMobileServerUrl,
            realmId,
            "com.ixravio.iris.play",
            HLSharePreference.getDeviceId(context),
            QuickStartViewActivity.challenge_code
        )
    }

}
