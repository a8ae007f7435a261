package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.MessagingApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.getMessagingGetHeaders
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The people the user may send messages as, from the last answer of the portal.
 */
object Proxies {
    /**
     * Replaced whole and never changed in place, so a reader sees either the old list or the new
     * one. Volatile makes the new list visible to every thread at once.
     */
    @Volatile
    private var proxies: List<Proxy>? = null

    /**
     * Asks the portal again; the list changes when the answer arrives, and stays as it was when
     * none does.
     */
    fun getAllProxies(tenantKey: String?, context: Context) {
        RetrofitClient.getRetrofitInstance(HLServiceUtil.getPortalUrl(context), getMessagingGetHeaders(context))
            .create(MessagingApi::class.java)
            .getProxies(tenantKey)
            .enqueue(object : Callback<List<Proxy>> {
                override fun onResponse(call: Call<List<Proxy>>, response: Response<List<Proxy>>) {
                    // A failed status or a missing body keeps the previous list. A successful
                    // empty list does replace it.
                    response.body()?.takeIf { response.isSuccessful }?.let { proxies = it }
                }

                // A request that gets no answer leaves the list as it was.
                override fun onFailure(call: Call<List<Proxy>>, t: Throwable) {}
            })
    }

    /**
     * Null until the first successful answer arrives.
     */
    fun getProxies(): List<Proxy>? = proxies

    fun hasProxies(): Boolean = !proxies.isNullOrEmpty()

    /**
     * 0 both before any answer and for an empty list.
     */
    fun proxyCount(): Int = proxies?.size ?: 0
}
