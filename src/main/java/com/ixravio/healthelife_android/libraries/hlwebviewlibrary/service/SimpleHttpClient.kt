package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import android.content.Context
import android.util.Log
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Blocking GET and POST to the portal, following redirects. A successful result carries the open
 * response, whose body the caller reads; a failed one carries none.
 */
object SimpleHttpClient {
    private const val TAG = "SimpleHttpClient"

    private val client = OkHttpClient()

    /**
     * response is non-null only with SUCCESS, and the caller must close it.
     */
    class HttpResult(val completionStatus: CompletionStatus, val response: Response?)

    /**
     * [cacheKey] names what the request fetches in its log line.
     */
    @Suppress("UNUSED_PARAMETER")
    fun sendGet(context: Context, url: String, headers: Map<String, String>, cacheKey: String? = null): HttpResult {
        val request = Request.Builder().url(url).headers(headers.toHeaders()).build()
        // The cache key is used only as the request's name in the log.
        return execute(request, cacheKey ?: url, null)
    }

    /**
     * [stringToRedactFromLogging] is blanked out of everything logged about the request.
     */
    @Suppress("UNUSED_PARAMETER")
    fun sendPost(
        context: Context,
        url: String,
        headers: Map<String, String>,
        body: RequestBody,
        stringToRedactFromLogging: String? = null
    ): HttpResult {
        val request = Request.Builder().url(url).headers(headers.toHeaders()).post(body).build()
        return execute(request, url, stringToRedactFromLogging)
    }

    private fun execute(request: Request, name: String, redact: String?): HttpResult {
        return try {
            val response = client.newCall(request).execute()
            // Redirects are followed first, so this is the final response's code.
            val status = CompletionStatus.fromHttpCode(response.code)
            log(redact, "${request.method} $name -> ${response.code}")
            if (status == CompletionStatus.SUCCESS) {
                HttpResult(status, response)
            } else {
                // Closed here to release the connection, since no failed result carries a
                // response.
                response.close()
                HttpResult(status, null)
            }
        } catch (e: IOException) {
            log(redact, "${request.method} $name failed: ${e.message}")
            HttpResult(CompletionStatus.NETWORK_ERROR, null)
        }
    }

    private fun log(redact: String?, text: String) {
        // Every occurrence of the text is replaced, including inside the URL or error message.
        Log.d(TAG, if (redact.isNullOrEmpty()) text else text.replace(redact, "[redacted]"))
    }
}
