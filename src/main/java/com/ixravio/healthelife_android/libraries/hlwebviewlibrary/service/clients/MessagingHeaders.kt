package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil
import okhttp3.MultipartBody

/**
 * Headers of a portal messaging read: the messaging session cookie, asking for JSON.
 */
fun getMessagingGetHeaders(context: Context): MutableMap<String, String> = mutableMapOf(
    "Cookie" to HLSharePreference.getMessagingSessionCookie(context),
    "Accept" to "application/json",
    "X-Requested-With" to "XMLHttpRequest"
)

/**
 * Headers of a portal messaging change: the session and CSRF cookies, the CSRF token and the
 * referring page the portal's CSRF check wants.
 */
fun getMessagingPostHeaders(context: Context, referer: String): Map<String, String> {
    // Read once, so the Cookie header and X-CSRFToken carry the same CSRF cookie.
    val csrfCookie = HLSharePreference.getIqhCsrfCookie(context)
    // Empty cookies are dropped before joining, so with no CSRF cookie the header is just the
    // session cookie, without a trailing "; ".
    return mapOf(
        "Cookie" to listOf(HLSharePreference.getMessagingSessionCookie(context), csrfCookie)
            .filter { it.isNotEmpty() }.joinToString("; "),
        "X-CSRFToken" to HLCookieUtil.getCookieValue(csrfCookie),
        "Referer" to referer,
        "X-Requested-With" to "XMLHttpRequest"
    )
}

/**
 * Headers of an attachment upload or deactivation; the caller may change them.
 */
fun getAttachmentHeaders(context: Context, portalUrl: String): MutableMap<String, String> =
    getMessagingPostHeaders(context, portalUrl).toMutableMap().apply {
        // The POST headers set no Accept, so this adds one rather than replacing it.
        put("Accept", "application/json, text/html")
    }

/**
 * The management parts of the portal's attachment formset, declaring [count] attachments; the
 * caller adds the "attachment-formset-<index>-..." parts for indices 0 until [count].
 */
fun addAttachmentMetadataParts(builder: MultipartBody.Builder, count: Int) {
    // TOTAL_FORMS must equal the number of indexed attachment parts the caller adds, e.g. 2 for
    // indices 0 and 1; INITIAL_FORMS 0 marks none of them as existing.
    builder.addFormDataPart("attachment-formset-TOTAL_FORMS", count.toString())
        .addFormDataPart("attachment-formset-INITIAL_FORMS", "0")
        .addFormDataPart("attachment-formset-MIN_NUM_FORMS", "0")
        .addFormDataPart("attachment-formset-MAX_NUM_FORMS", MAX_ATTACHMENT_FORMS.toString())
}

/**
 * The upper bound declared to the portal; count is not checked against it.
 */
private const val MAX_ATTACHMENT_FORMS = 1000
