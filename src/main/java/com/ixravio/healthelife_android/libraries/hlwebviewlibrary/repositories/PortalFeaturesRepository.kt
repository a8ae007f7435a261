package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.PortalFeaturesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in portal's feature switches. Until [initialize] has loaded them, and when loading
 * fails, the features stay as they were (all off at first).
 */
object PortalFeaturesRepository {

    @JvmField
    @Volatile
    var portalFeatures: PortalFeatures = PortalFeatures()

    fun getPortalFeatures(): PortalFeatures = portalFeatures

    /** Loads the features from the portal (the push registration host's root) with the session cookie. */
    suspend fun initialize(context: Context) {
        val headers = mapOf(
            "Cookie" to HLSharePreference.getSessionCookie(context),
            "Accept" to "application/json"
        )
        val loaded = withContext(Dispatchers.IO) {
            try {
                val response = RetrofitClient.getRetrofitInstance(HLSharePreference.getPushRegistrationHost(context), headers)
                    .create(PortalFeaturesApi::class.java)
                    .getPortalFeatures()
                    .execute()
                // A non-2xx status or a missing body counts as not loaded.
                if (response.isSuccessful) response.body() else null
            } catch (e: Exception) {
                // Failures are logged and swallowed, so the screens still open with the previous
                // features.
                Logger().logHandledException(e, "portal_features", "load_failed")
                null
            }
        }
        // Only a loaded answer replaces the features.
        loaded?.let { portalFeatures = it }
    }
}
