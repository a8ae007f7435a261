package com.ixravio.healthelife_android.util

import android.app.Activity
import android.content.Context
import com.ixravio.consumer_mobile_sdk.publicfacing.ConsumerSDKListener
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView

/**
 * Starts the sign-in screens and answers the sign-in questions the screens ask.
 */
object HealtheLifeUtil {

    /** The selected site signs in with the app's own identity provider (it has a realm). */
    @JvmStatic
    fun appCanUseBiometricLogin(context: Context): Boolean = SiteChangeUtil.getSelectedRealmID(context).isNotEmpty()

    @JvmStatic
    fun isIxravioIdpApp(context: Context): Boolean = appCanUseBiometricLogin(context)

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
        val listener = activity as ConsumerSDKListener
        if (grant.isNullOrEmpty()) {
            listener.onFailure(activity.getString(R.string.token_failure_message))
        } else {
            AuthenticationSession.getInstance().consumerAccessToken = grant
            listener.onSuccess()
        }
    }
}
