/*
 * Passes the notification counts answer to the listener given at construction. A successful answer
 * with a body is a success; an error status, an empty body or no answer is a failure. Each outcome
 * is logged as a native HTTP request with the request URL and its status code, or with the error
 * message when no answer came.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Retrofit callback for the notification counts call. */
class NotificareResponseCallback(private val listener: NotificareApiListener) : Callback<NotificareResponse> {
    private val logger = Logger()

    override fun onResponse(call: Call<NotificareResponse>, response: Response<NotificareResponse>) {
        val body = response.body()
        val attributes = mapOf("param_url" to call.request().url.toString(), "hl_httpStatusCode" to response.code())
        // A 2xx answer with no body is reported as a failure and logged as an error carrying that
        // 2xx code.
        if (response.isSuccessful && body != null) {
            logger.logUserAction("native_http_request", "success", attributes)
            listener.onNotificareCallSuccess(body)
        } else {
            logger.logUserAction("native_http_request", "error", attributes)
            listener.onNotificareCallFailure()
        }
    }

    override fun onFailure(call: Call<NotificareResponse>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            mapOf("param_url" to call.request().url.toString(), "param_error" to (t.message ?: "")))
        listener.onNotificareCallFailure()
    }
}
