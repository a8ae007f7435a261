/*
 * Exposes values fixed at build time in the generated BuildConfig, so callers read the application
 * ID, server URL, auth and push paths and wellness flag through an instance.
 */
package com.ixravio.healthelife_android.util

import com.ixravio.healthelife_android.BuildConfig

class BuildVar {

    val applicationId: String get() {
        return BuildConfig.APPLICATION_ID
    }

    fun getHlMobileServerUrl(): String {
        return BuildConfig.HL_MOBILE_SERVER_URL
    }

    fun getPushRegisterPath(): String {
        return BuildConfig.PUSH_REGISTER_PATH
    }

    fun getIsWellnessApp(): Boolean {
        return BuildConfig.IS_WELLNESS_APP
    }

    fun getIdpAuthPath(): String {
        return BuildConfig.IDP_AUTH_PATH
    }
}
