/*
 * Runs a GET with the messaging read headers on the IO dispatcher and parses the answer body into
 * the given type with the shared gson instance.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A messaging read of the portal answered with JSON; null on any failure.
 */
internal suspend fun <T> getPortalJson(context: Context, url: String, type: Class<T>): T? = withContext(Dispatchers.IO) {
    val result = SimpleHttpClient.sendGet(context, url, getMessagingGetHeaders(context))
    // use closes the response once its body is read; a missing response or body gives null.
    val body = result.response?.use { it.body?.string() }
    if (result.completionStatus != CompletionStatus.SUCCESS || body == null) {
        return@withContext null
    }
    try {
        // Only parse errors are caught; gson may still return null, for example for an empty body.
        gson.fromJson(body, type)
    } catch (e: JsonParseException) {
        null
    }
}
