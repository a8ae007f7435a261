/*
 * Three Retrofit callbacks for the wellness services, each logging its outcome as a native HTTP
 * request and reporting to a WellnessTokenServiceListener set after construction. On success each
 * also sets a static flag on HLBaseWebViewActivity to record that its call went through; this file
 * only ever sets those flags to true. The tokens callback calls the listener only on success,
 * while the challenges and PHA callbacks report every outcome as a Boolean through their success
 * methods.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.google.gson.JsonObject
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

/**
 * Retrofit callback for the wellness session tokens: the answer maps each wellness service URL to its
 * token; it reaches the listener as that map. A failure is only logged.
 */
class WellnessTokenServiceCallback : Callback<JsonObject> {
    private var listener: WellnessTokenServiceListener? = null
    private val logger = Logger()

    fun setListener(listener: WellnessTokenServiceListener) {
        this.listener = listener
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        val body = response.body()
        val attributes = mapOf("param_url" to call.request().url.toString(), "hl_httpStatusCode" to response.code())
        // Early return: no flag is set and the listener is not called, so a caller waiting on the
        // listener hears nothing.
        if (!response.isSuccessful || body == null) {
            logger.logUserAction("native_http_request", "error", attributes)
            return
        }
        logger.logUserAction("native_http_request", "success", attributes)
        // Set before the map is built, so it is true even when the answer holds no usable token.
        HLBaseWebViewActivity.hasCalledWellnessSessionTokensApi = true
        val tokens = HashMap<String, String>()
        for ((serviceUrl, token) in body.entrySet()) {
            // Only JSON primitives are kept; an entry whose value is an object, an array or JSON
            // null is dropped. For example, {"a": "t1", "b": {}} gives a map with only "a" ->
            // "t1". A number value is kept in its string form.
            if (token.isJsonPrimitive) tokens[serviceUrl] = token.asString
        }
        listener?.onSessionTokensApiCallSuccess(tokens)
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            mapOf("param_url" to call.request().url.toString(), "param_error" to (t.message ?: "")))
    }
}

/** Retrofit callback for the wellness challenges. */
class ChallengesApiCallback : Callback<ChallengesModel> {
    private var listener: WellnessTokenServiceListener? = null
    private val logger = Logger()

    fun setListener(listener: WellnessTokenServiceListener) {
        this.listener = listener
    }

    override fun onResponse(call: Call<ChallengesModel>, response: Response<ChallengesModel>) {
        // A 2xx answer with no body counts as a failure; the parsed model itself is not used here.
        val success = response.isSuccessful && response.body() != null
        logger.logUserAction("native_http_request", if (success) "success" else "error",
            mapOf("param_url" to call.request().url.toString(), "hl_httpStatusCode" to response.code()))
        if (success) HLBaseWebViewActivity.hasCalledChallengesApi = true
        // Called with false too, so this one method carries both outcomes to the listener.
        listener?.onChallengesApiCallSuccess(success)
    }

    override fun onFailure(call: Call<ChallengesModel>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            mapOf("param_url" to call.request().url.toString(), "param_error" to (t.message ?: "")))
        listener?.onChallengesApiCallSuccess(false)
    }
}

/** Retrofit callback for the personal health assessment. */
class PhaApiCallback : Callback<PHAModel> {
    private var listener: WellnessTokenServiceListener? = null
    private val logger = Logger()

    fun setListener(listener: WellnessTokenServiceListener) {
        this.listener = listener
    }

    override fun onResponse(call: Call<PHAModel>, response: Response<PHAModel>) {
        val success = response.isSuccessful && response.body() != null
        logger.logUserAction("native_http_request", if (success) "success" else "error",
            mapOf("param_url" to call.request().url.toString(), "hl_httpStatusCode" to response.code()))
        // The same rule as the challenges callback, applied to hasCalledPhaApi.
        if (success) HLBaseWebViewActivity.hasCalledPhaApi = true
        listener?.onPHAApiCallSuccess(success)
    }

    override fun onFailure(call: Call<PHAModel>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            mapOf("param_url" to call.request().url.toString(), "param_error" to (t.message ?: "")))
        listener?.onPHAApiCallSuccess(false)
    }
}
