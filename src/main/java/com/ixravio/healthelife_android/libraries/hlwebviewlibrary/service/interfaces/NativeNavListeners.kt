/*
 * Listener interfaces that the native callbacks report to. Most pair a success method with a
 * failure one, but the wellness listener's Boolean methods carry both outcomes.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import java.util.HashMap

interface EAFNavApiListener {
    fun onEAFServiceCallSuccess(eafNav: EAFNav)
    fun onEAFServiceCallFailure()
}

interface NotificareApiListener {
    fun onNotificareCallSuccess(notificareResponse: NotificareResponse)
    fun onNotificareCallFailure()
}

interface BelnovelUserListener {
    fun onBelnovelUserServiceCallSuccess(belnovelUser: BelnovelUser)
    fun onBelnovelUserServiceCallFailure()
}

interface WellnessTokenServiceListener {
    /** Keys are the wellness service URLs, values their session tokens. */
    fun onSessionTokensApiCallSuccess(tokensHashMap: HashMap<String, String>)
    /**
     * Called with false on failure as well; it is true only for a 2xx answer that has a body.
     */
    fun onChallengesApiCallSuccess(isSuccess: Boolean)
    fun onPHAApiCallSuccess(isSuccess: Boolean)
}

/** Told on every page load that leaves a cloud-session cookie. */
interface HLCloudSessionCookieListener {
    fun onCloudSessionFound()
}
