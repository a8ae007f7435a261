/*
 * Uploads message attachments to a portal's messaging endpoints and deactivates them there,
 * sending form bodies that carry a CSRF token read from a stored cookie. uploadAttachment runs on
 * the IO dispatcher and posts a multipart form. It reads the reply as JSON, or failing that as
 * HTML form fields, then both returns the result and posts it to shared LiveData.
 * uploadAttachments runs these uploads in parallel and caches each result on its
 * ComposeAttachment. deactivateAttachment reports only through LiveData, so callers must
 * subscribe, bound to a lifecycle or forever, before starting work to see its outcome.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import android.net.Uri

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.UploadedAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.ContentUriRequestBody
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jsoup.Jsoup

@Instrumented
object UploadAttachmentClient {
    /**
     * These four LiveData live on a singleton, so every subscriber sees every later result from
     * any caller. postValue keeps only the latest pending value, so parallel uploads finishing
     * close together may reach observers as fewer notifications than uploads.
     */
    internal val uploadFailures = MutableLiveData<UploadFailure>()
    internal val uploadSuccesses = MutableLiveData<UploadSuccess>()
    internal val deactivateFailures = MutableLiveData<CompletionStatus>()
    internal val deactivateSuccesses = MutableLiveData<CompletionStatus>()

    /**
     * Builds a URL-encoded form holding the CSRF token and the media identifier, wrapped in
     * braces.
     */
    private fun createDeactivateRequestBody(context: Context, attachment: UploadedAttachment): RequestBody {
        val requestBodyBuilder = FormBody.Builder()

        val iqhCsrfCookie = HLSharePreference.getIqhCsrfCookie(context)
        requestBodyBuilder.add("csrfmiddlewaretoken", HLCookieUtil.getCookieValue(iqhCsrfCookie))
        requestBodyBuilder.add("media_id", wrapMediaIdentifier(attachment.mediaIdentifier))

        return requestBodyBuilder.build()
    }

    /**
     * Adds only the missing braces: "abc" becomes "{abc}", "{abc" becomes "{abc}", and "{abc}" is
     * unchanged. An empty string is returned empty rather than as "{}".
     */
    private fun wrapMediaIdentifier(mediaIdentifier: String): String {
        var wrappedMediaIdentifier = mediaIdentifier
        if (wrappedMediaIdentifier.isNotEmpty()) {
            if (!wrappedMediaIdentifier.startsWith("{")) {
                wrappedMediaIdentifier = "{$wrappedMediaIdentifier"
            }
            if (!wrappedMediaIdentifier.endsWith("}")) {
                wrappedMediaIdentifier = "$wrappedMediaIdentifier}"
            }
        }

        return wrappedMediaIdentifier
    }

    /**
     * Builds a multipart form with the CSRF token, the person ID, formset metadata and a single
     * file part.
     */
    private fun createUploadRequestBody(context: Context,
                                        attachment: ComposeAttachment,
                                        personID: String): RequestBody {
        val iqhCsrfCookie = HLSharePreference.getIqhCsrfCookie(context)
        val csrfToken = HLCookieUtil.getCookieValue(iqhCsrfCookie)

        val requestBodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("csrfmiddlewaretoken", csrfToken)
                .addFormDataPart("person", personID)
        // Metadata is declared for one formset entry, matching the index 0 used by the file part
        // below.
        addAttachmentMetadataParts(requestBodyBuilder, 1)

        // The file part takes its content from the attachment's content URI through the content
        // resolver and is sent with displayName as its filename.
        requestBodyBuilder.addFormDataPart("attachment-formset-0-attachment", attachment.displayName, ContentUriRequestBody(context.contentResolver, attachment.contentUri))

        return requestBodyBuilder.build()
    }

    /**
     * An attachment counts only when all three fields have non-whitespace text; a reply missing
     * any one of them is treated as unparseable.
     */
    private fun isValidAttachment(attachment: UploadedAttachment?): Boolean {
        return attachment != null
                && !attachment.mediaIdentifier.isBlank()
                && !attachment.name.isBlank()
                && !attachment.size.isBlank()
    }

    /**
     * The status argument is ignored, because success callbacks take no parameters; the other
     * notify helpers just forward their value.
     */
    private fun notifyDeactivated(onAttachmentDeactivated: () -> Unit, status: CompletionStatus) {
        onAttachmentDeactivated.invoke()
    }

    private fun notifyNotDeactivated(onAttachmentNotDeactivated: (CompletionStatus) -> Unit, status: CompletionStatus) {
        onAttachmentNotDeactivated.invoke(status)
    }

    private fun notifyDeactivatedForever(onAttachmentDeactivated: () -> Unit, status: CompletionStatus) {
        onAttachmentDeactivated.invoke()
    }

    private fun notifyNotDeactivatedForever(onAttachmentNotDeactivated: (CompletionStatus) -> Unit, status: CompletionStatus) {
        onAttachmentNotDeactivated.invoke(status)
    }

    private fun notifyUploaded(onAttachmentUploaded: (UploadSuccess) -> Unit, success: UploadSuccess) {
        onAttachmentUploaded.invoke(success)
    }

    private fun notifyNotUploaded(onAttachmentNotUploaded: (UploadFailure) -> Unit, failure: UploadFailure) {
        onAttachmentNotUploaded.invoke(failure)
    }

    private fun notifyUploadedForever(onAttachmentUploaded: (UploadSuccess) -> Unit, success: UploadSuccess) {
        onAttachmentUploaded.invoke(success)
    }

    private fun notifyNotUploadedForever(onAttachmentNotUploaded: (UploadFailure) -> Unit, failure: UploadFailure) {
        onAttachmentNotUploaded.invoke(failure)
    }

    /**
     * Returns nothing, so the outcome is visible only through deactivateSuccesses or
     * deactivateFailures.
     */
    suspend fun deactivateAttachment(context: Context, uploadedAttachment: UploadedAttachment) {
        withContext(Dispatchers.IO) {
            val portalUrl = HLServiceUtil.getPortalUrl(context)

            val urlString = "$portalUrl/messaging/deactivate-attachment/?_xhr=True"
            val headers = getAttachmentHeaders(context, portalUrl)
            // Overrides the content type because this body is URL-encoded, while the upload
            // request keeps whatever getAttachmentHeaders supplies.
            headers["Content-Type"] = "application/x-www-form-urlencoded; charset=UTF-8"
            val requestBody = createDeactivateRequestBody(context, uploadedAttachment)

            val completionResult = SimpleHttpClient.sendPost(context, urlString, headers, requestBody)
            // Any status other than SUCCESS, whatever its kind, is posted as a failure.
            if (completionResult.completionStatus == CompletionStatus.SUCCESS) {
                deactivateSuccesses.postValue(CompletionStatus.SUCCESS)
            } else {
                deactivateFailures.postValue(completionResult.completionStatus)
            }
        }
    }

    /**
     * Tries JSON first and falls back to HTML only when Gson throws or yields an invalid
     * attachment. Any exception in either step is swallowed, and because attachment is null
     * whenever the HTML step starts, a failure there returns null.
     */
    fun parseUploadAttachmentResponse(responseBody: String?): UploadedAttachment? {
        var attachment: UploadedAttachment? = null

        var needToTryToParseHtml = true
        try {
            // Gson returns null for a null string, and the validity check then sends that case on
            // to the HTML path.
            attachment = GsonInstrumentation.fromJson(Gson(), responseBody, UploadedAttachment::class.java)
            if (isValidAttachment(attachment)) {
                needToTryToParseHtml = false
            } else {
                attachment = null
            }
        } catch (e: Exception) {
            //Problem Parsing Attachment
        }

        try {
            if (needToTryToParseHtml) {
                val document = Jsoup.parse(responseBody, "UTF-8")
                // If an element id is absent, getElementById returns null and attr throws; the
                // catch below turns that into a null result.
                val mediaIdentifier = document.getElementById("id_attachment-formset-0-media_identifier").attr("value")
                val name = document.getElementById("id_attachment-formset-0-name").attr("value")
                val size = document.getElementById("id_attachment-formset-0-size").attr("value")

                attachment = UploadedAttachment(mediaIdentifier, name, size)
            }

            // attr yields an empty string for a missing value attribute, so elements without
            // values also end up as null here.
            if (!isValidAttachment(attachment)) {
                return null
            }
        } catch (e: Exception) {
            //Problem Parsing Attachment
        }

        return attachment
    }

    /**
     * Observers are removed when the owner is destroyed and receive values only while it is
     * started. Each call adds another pair of observers.
     */
    fun subscribeToDeactivateAttachmentResults(lifecycleOwner: LifecycleOwner,
                                               onAttachmentDeactivated: () -> Unit,
                                               onAttachmentNotDeactivated: (CompletionStatus) -> Unit) {
        deactivateSuccesses.observe(lifecycleOwner, Observer {
            notifyDeactivated(onAttachmentDeactivated, it)
        })

        deactivateFailures.observe(lifecycleOwner, Observer {
            notifyNotDeactivated(onAttachmentNotDeactivated, it)
        })
    }

    fun subscribeToUploadAttachmentResults(lifecycleOwner: LifecycleOwner,
                                           onAttachmentUploaded: (UploadSuccess) -> Unit,
                                           onAttachmentNotUploaded: (UploadFailure) -> Unit) {
        uploadSuccesses.observe(lifecycleOwner, Observer {
            notifyUploaded(onAttachmentUploaded, it)
        })

        uploadFailures.observe(lifecycleOwner, Observer {
            notifyNotUploaded(onAttachmentNotUploaded, it)
        })
    }

    /**
     * Returns the parsed attachment, or null, and also posts the same outcome, tagged with the
     * source content URI, to the upload LiveData.
     */
    suspend fun uploadAttachment(context: Context,
                                 composeAttachment: ComposeAttachment,
                                 personID: String): UploadedAttachment? {
        return withContext(Dispatchers.IO) {
            val portalUrl = HLServiceUtil.getPortalUrl(context)

            val urlString = "$portalUrl/messaging/upload-attachment/?_xhr=True"
            val headers = getAttachmentHeaders(context, portalUrl)
            val requestBody = createUploadRequestBody(context, composeAttachment, personID)

            val completionResult = SimpleHttpClient.sendPost(context, urlString, headers, requestBody)
            return@withContext if (completionResult.completionStatus == CompletionStatus.SUCCESS) {
                // The response body can be read only once; a null response or body leads to a
                // parse failure rather than an exception.
                val responseBody = completionResult.response?.body?.string()

                val uploadedAttachment = parseUploadAttachmentResponse(responseBody)
                if (uploadedAttachment != null) {
                    uploadSuccesses.postValue(UploadSuccess(composeAttachment.contentUri, uploadedAttachment))
                } else {
                    // The HTTP call succeeded, but neither the JSON nor the HTML reply gave a
                    // usable attachment.
                    uploadFailures.postValue(UploadFailure(composeAttachment.contentUri, CompletionStatus.UNEXPECTED_SERVICE_RESPONSE))
                }
                uploadedAttachment
            } else {
                uploadFailures.postValue(UploadFailure(composeAttachment.contentUri, completionResult.completionStatus))
                null
            }
        }
    }

    /**
     * Result positions match the input list. Entries that already hold an uploadedAttachment are
     * returned without a request, and failed uploads stay null, so a later call retries only
     * those.
     */
    suspend fun uploadAttachments(context: Context,
                                  composeAttachments: List<ComposeAttachment>,
                                  personID: String): List<UploadedAttachment?> {
        return coroutineScope {
            return@coroutineScope composeAttachments.indices.map {
                // Each upload runs as a child of coroutineScope, so an exception in one cancels
                // the others and propagates to the caller.
                async {
                    if (composeAttachments[it].uploadedAttachment != null) {
                        return@async composeAttachments[it].uploadedAttachment
                    }

                    val uploadedAttachment = uploadAttachment(context, composeAttachments[it], personID)
                    // Each coroutine writes only its own index, so caching the result does not
                    // cross between uploads.
                    composeAttachments[it].uploadedAttachment = uploadedAttachment
                    return@async uploadedAttachment
                }
            }.awaitAll()
        }
    }

    /**
     * observeForever ignores lifecycles and must be called on the main thread. These observers
     * stay until removeObserver is called, and each call adds another pair.
     */
    fun subscribeToDeactivateAttachmentResults(onAttachmentDeactivated: () -> Unit,
                                               onAttachmentNotDeactivated: (CompletionStatus) -> Unit) {
        deactivateSuccesses.observeForever {
            notifyDeactivatedForever(onAttachmentDeactivated, it)
        }

        deactivateFailures.observeForever {
            notifyNotDeactivatedForever(onAttachmentNotDeactivated, it)
        }
    }

    /**
     * Has the same forever semantics as the deactivation variant above, applied to upload results.
     */
    fun subscribeToUploadAttachmentResults(onAttachmentUploaded: (UploadSuccess) -> Unit,
                                           onAttachmentNotUploaded: (UploadFailure) -> Unit) {
        uploadSuccesses.observeForever {
            notifyUploadedForever(onAttachmentUploaded, it)
        }

        uploadFailures.observeForever {
            notifyNotUploadedForever(onAttachmentNotUploaded, it)
        }
    }

    /**
     * Carries the content URI so that a subscriber, shared across all uploads, can match the
     * result to its source file.
     */
    class UploadSuccess(val contentUri: Uri, val uploadedAttachment: UploadedAttachment)

    class UploadFailure(val contentUri: Uri, val completionStatus: CompletionStatus)
}
