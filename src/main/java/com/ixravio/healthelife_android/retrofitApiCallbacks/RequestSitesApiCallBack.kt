/*
 * Turns the Retrofit outcome of the sites request into one of two listener calls.
 */
package com.ixravio.healthelife_android.retrofitApiCallbacks

import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.model.SiteModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestSitesApiCallBack(private val listener: RequestSitesApiListener) : Callback<List<SiteModel>> {

    override fun onResponse(call: Call<List<SiteModel>>, response: Response<List<SiteModel>>) {
        val sites = response.body()
        // A successful status with no body still counts as a failure; true says the server did
        // answer.
        if (response.isSuccessful && sites != null) {
            listener.onRequestSitesSuccess(sites)
        } else {
            listener.onRequestSitesFailure(true)
        }
    }

    /**
     * No HTTP response was produced, so the flag is false.
     */
    override fun onFailure(call: Call<List<SiteModel>>, t: Throwable) {
        listener.onRequestSitesFailure(false)
    }
}
