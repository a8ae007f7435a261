package com.ixravio.healthelife_android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.webkit.CookieManager
import com.ixravio.consumer_mobile_sdk.publicfacing.ConsumerSDKListener
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.presenter.LoginWebViewActivity
import com.ixravio.healthelife_android.presenter.MainWebViewActivity
import com.ixravio.healthelife_android.presenter.QuickStartViewActivity
import com.ixravio.healthelife_android.presenter.SiteChangeActivity
import com.ixravio.healthelife_android.presenter.SiteSearchActivity
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Starts the sign-in screens and answers the sign-in questions the screens ask.
 */
object HealtheLifeUtil {

    /** The selected site signs in with the app's own identity provider (it has a realm). */
    @JvmStatic
    fun appCanUseBiometricLogin(context: Context): Boolean = SiteChangeUtil.getSelectedRealmID(context).isNotEmpty()

    /**
     * The same rule as appCanUseBiometricLogin: a site with a non-empty realm ID.
     */
    @JvmStatic
    fun isIxravioIdpApp(context: Context): Boolean = appCanUseBiometricLogin(context)

    /**
     * Both null and "" count as absent.
     */
    @JvmStatic
    fun isStringPresent(value: String?): Boolean = !value.isNullOrEmpty()

    /**
     * Fingerprint sign-in can be offered: the site signs in with the app's identity provider and has the feature
     * on, the device has fingerprints enrolled, and no credential is stored for the site yet.
     */
    @JvmStatic
    fun shouldPromptToEnableBiometrics(context: Context): Boolean =
        appCanUseBiometricLogin(context) &&
            HLSharePreference.getQSBiometricEnabledBoolean(context) &&
            BiometricStateHelper.deviceCanAuthenticate(context) &&
            !BiometricStateHelper.userCanUseBiometricAuth(context, SiteChangeUtil.getSelectedRealmID(context))

    /** Offers the site's onboarding: positive views it, negative goes on to sign in. */
    @JvmStatic
    fun buildOnboardingAlert(listener: NativeAlertView.NativeAlertListener, context: Context): NativeAlertView =
        NativeAlertView.Builder(context)
            .setTitle(R.string.onboarding_alert_title)
            .setMessage(R.string.onboarding_alert_message)
            .setPositiveButton(R.string.onboarding_alert_positive)
            .setNegativeButton(R.string.onboarding_alert_negative)
            .setListener(listener)
            .create()

    /**
     * Signs the user in with the access token of the token endpoint: it becomes the session's consumer access
     * token, and the activity (a ConsumerSDKListener) hears the outcome.
     */
    @JvmStatic
    fun initiateLoginFlow(activity: Activity, grant: String?) {
        // Precondition: the activity implements ConsumerSDKListener. Any other activity throws
        // ClassCastException here.
        val listener = activity as ConsumerSDKListener
        // A null or empty token ends in onFailure, and the session is left untouched.
        if (grant.isNullOrEmpty()) {
            listener.onFailure(activity.getString(R.string.token_failure_message))
        } else {
            AuthenticationSession.getInstance().consumerAccessToken = grant
            listener.onSuccess()
        }
    }

    /** Clears the signed-in session: its tokens and the web sign-in cookies. */
    @JvmStatic
    fun performSessionCleanUp() {
        AuthenticationSession.getInstance().clear()
        // Passing no callback means cookie removal finishes asynchronously and its result isn't
        // reported.
        CookieManager.getInstance().removeAllCookies(null)
        // Reset together with the cookies, so the web client doesn't treat the removed cookie as
        // still present.
        HLBaseWebViewClient.isCloudSessionCookiePresent = false
    }

    @JvmStatic
    fun startQuickStartActivity(context: Context) {
        // CLEAR_TOP: if QuickStartViewActivity is already in the task, the activities above it are
        // finished and it comes to the front.
        context.startActivity(Intent(context, QuickStartViewActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /** Opens the portal screen; showBiometricDialog asks it to offer fingerprint sign-in once the session is there. */
    @JvmStatic
    fun startMainWebViewActivity(showBiometricDialog: Boolean, context: Context) {
        // The extra key must match the string MainWebViewActivity reads; it isn't shared as a
        // constant.
        context.startActivity(
            Intent(context, MainWebViewActivity::class.java).putExtra("webViewShowsBiometricDialog", showBiometricDialog)
        )
    }

    /**
     * Starts sign-in in the login web view with a new PKCE code challenge; showOnboarding opens the site's onboarding
     * page first. enableBiometrics marks a sign-in that turns fingerprint sign-in on: its caller has saved FP_ENABLED,
     * and with that pref and no credential stored yet the portal screen stores the signed-in refresh token.
     */
    @JvmStatic
    @JvmOverloads
    @Suppress("UNUSED_PARAMETER")
    fun startLoginWebViewActivity(context: Context, showOnboarding: Boolean, enableBiometrics: Boolean = false) {
        // 32 random bytes encode to a 43-character verifier, the minimum length PKCE allows.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // S256 method: the challenge is the SHA-256 of the verifier's ASCII text, not of the raw
        // bytes. Its 32-byte digest also encodes to 43 characters.
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(Base64.encodeToString(verifier, PKCE_BASE64).toByteArray(Charsets.US_ASCII))
        QuickStartViewActivity.challenge_code = Base64.encodeToString(challenge, PKCE_BASE64)
        context.startActivity(
            Intent(context, LoginWebViewActivity::class.java)
                .putExtra(LoginWebViewActivity.SHOW_ONBOARDING, showOnboarding)
        )
    }

    @JvmStatic
    fun startSiteChangeActivity(context: Context) {
        context.startActivity(Intent(context, SiteChangeActivity::class.java))
    }

    @JvmStatic
    fun startSiteSearchActivity(context: Context) {
        context.startActivity(Intent(context, SiteSearchActivity::class.java))
    }

    /** Shows why the token refresh failed; its button comes back to the activity as ERROR_BUTTON_END_KEY. */
    @JvmStatic
    fun displayTokenServiceFailureError(hasResponse: Boolean, activity: Activity) {
        // hasResponse true means the server answered with an error; false means no answer came, so
        // a different message is shown.
        HLWebViewUtil.displayErrorView(
            activity,
            activity.getString(R.string.token_failure_title),
            activity.getString(if (hasResponse) R.string.token_failure_message else R.string.token_no_response_message),
            activity.getString(android.R.string.ok),
            "TOKEN_SERVICE_ERROR"
        )
    }

    /**
     * URL-safe alphabet (- and _), no '=' padding and no line breaks, as PKCE requires. A newline
     * would become part of the hashed text.
     */
    private const val PKCE_BASE64 = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
}
