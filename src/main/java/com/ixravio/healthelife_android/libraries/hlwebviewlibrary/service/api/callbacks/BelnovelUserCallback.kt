/*
 * Turns the answer of the tracker user look-up into one call on the listener. A successful answer
 * with a body is a success, while an error status, an empty body or no answer at all is a failure.
 * Each outcome is logged as a native HTTP request with the request URL and either the status code
 * or the error message.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.BelnovelUserListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Retrofit callback for the tracker user look-up. */
class BelnovelUserCallback(private val context: Context) : Callback<BelnovelUser> {
    /**
     * Null until setListener is called; outcomes that arrive before then are only logged.
     */
    private var listener: BelnovelUserListener? = null
    private val logger = Logger()

    fun setListener(listener: BelnovelUserListener) {
        this.listener = listener
    }

    override fun onResponse(call: Call<BelnovelUser>, response: Response<BelnovelUser>) {
        val user = response.body()
        val attributes = mapOf("param_url" to call.request().url.toString(), "hl_httpStatusCode" to response.code())
        // A 2xx answer with no body, such as a 204, still counts as a failure and is logged as an
        // error with that 2xx code.
        if (response.isSuccessful && user != null) {
            logger.logUserAction("native_http_request", "success", attributes)
            listener?.onBelnovelUserServiceCallSuccess(user)
        } else {
            logger.logUserAction("native_http_request", "error", attributes)
            listener?.onBelnovelUserServiceCallFailure()
        }
    }

    override fun onFailure(call: Call<BelnovelUser>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            mapOf("param_url" to call.request().url.toString(), "param_error" to (t.message ?: "")))
        listener?.onBelnovelUserServiceCallFailure()
    }
}
