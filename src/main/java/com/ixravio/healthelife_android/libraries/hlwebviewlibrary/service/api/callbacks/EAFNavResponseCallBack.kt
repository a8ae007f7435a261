/*
 * Logs each answer of the EAF navigation call as a native HTTP request, with its URL and either
 * its status code or the error message. It then passes the outcome to the listener set after
 * construction. Only a successful answer with a body touches the stored navigation items; an error
 * status, an empty body or no answer leaves the items stored earlier in place.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import android.content.Context
import com.google.gson.Gson
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the EAF navigation call: stores the primary and profile items (read back through
 * EAFNavMenuUtil) before telling the listener.
 */
class EAFNavResponseCallBack(private val context: Context) : Callback<EAFNav> {
    /**
     * Null until setListener is called; outcomes that arrive before then are still stored and
     * logged, but nobody is told.
     */
    private var listener: EAFNavApiListener? = null
    private val logger = Logger()

    fun setListener(listener: EAFNavApiListener) {
        this.listener = listener
    }

    override fun onResponse(call: Call<EAFNav>, response: Response<EAFNav>) {
        val eafNav = response.body()
        val attributes = mapOf("param_url" to call.request().url.toString(), "hl_httpStatusCode" to response.code())
        if (response.isSuccessful && eafNav != null) {
            logger.logUserAction("native_http_request", "success", attributes)
            val gson = Gson()
            // A missing list is written as the JSON empty array "[]" rather than "null", so this
            // code never stores a null list for either preference.
            HLSharePreference.setPrimaryNavItems(gson.toJson(eafNav.primaryNavigation ?: emptyList<Any>()), context)
            HLSharePreference.setProfileNavItems(gson.toJson(eafNav.profileNavigation ?: emptyList<Any>()), context)
            listener?.onEAFServiceCallSuccess(eafNav)
        } else {
            logger.logUserAction("native_http_request", "error", attributes)
            listener?.onEAFServiceCallFailure()
        }
    }

    override fun onFailure(call: Call<EAFNav>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            mapOf("param_url" to call.request().url.toString(), "param_error" to (t.message ?: "")))
        listener?.onEAFServiceCallFailure()
    }
}
