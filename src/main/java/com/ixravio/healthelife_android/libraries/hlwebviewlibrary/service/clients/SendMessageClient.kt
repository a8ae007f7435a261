/*
 * Builds messages for the messaging portal and sends them as multipart form posts. The factory
 * methods produce SendableMessage values for new, reply and forward messages. sendMessage resolves
 * the person ID, uploads any attachments, builds the form and posts it to the portal URL plus the
 * message path. Outcomes go to two LiveData streams, one for success and one carrying the failure
 * status, which callers observe through subscribeToSendMessageResults. The lifecycle overload
 * replaces both streams and records upload failure statuses, so it should run before sendMessage;
 * observers attached to the old streams stop receiving results.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.SendableMessage
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.UploadedAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal object SendMessageClient {
    const val NEW_MESSAGE = "/messaging/compose"
    const val SKIP_WARNING_MODAL_PART_VALUE = "on"

    /**
     * sentResults only ever receives SUCCESS, while notSentResults receives the failing status;
     * both are reassigned by the lifecycle subscribe overload.
     */
    private var sentResults: MutableLiveData<CompletionStatus> = MutableLiveData()
    private var notSentResults: MutableLiveData<CompletionStatus> = MutableLiveData()
    /**
     * Holds UNEXPECTED_SERVICE_ERROR until an upload failure callback overwrites it, and it keeps
     * its value across later sends.
     */
    private var lastFailureStatus: CompletionStatus = CompletionStatus.UNEXPECTED_SERVICE_ERROR

    fun createReplyMessage(
        senderName: String?,
        senderID: String,
        originalMessageID: String,
        viewableByUsers: List<String>
    ): SendableMessage {
        // For senderID "42" and an encoded message ID "abc", path is "42/abc/" and url is
        // "/messaging/42/abc/reply/"; previousMessageID keeps the trailing slash.
        val path = "$senderID/${StringExtension.encode(originalMessageID)}/"
        val url = "/messaging/$path" + "reply/"
        return SendableMessage(
            senderName = senderName,
            senderID = senderID,
            path = url,
            skipWarningModal = SKIP_WARNING_MODAL_PART_VALUE,
            previousMessageID = path,
            authorizedUserIDs = viewableByUsers
        )
    }

    suspend fun sendMessage(context: Context, message: SendableMessage) {
        withContext(Dispatchers.IO) {
            // A person ID already on the message takes precedence, so the lookup runs only when it
            // is null.
            val personId = message.personID ?: HLServiceUtil.getPersonID(
                context,
                notSentResults
            )

            // A missing person ID ends the send here, and nothing is posted to sentResults.
            if (personId == null) {
                return@withContext
            }

            val uploadedAttachments = uploadAttachmentsForMessage(
                context,
                message,
                personId
            )

            // A null list means at least one upload failed, while an empty list means there were
            // no attachments, and the message is still sent.
            if (uploadedAttachments != null) {
                val requestBody = buildRequestBody(context, message, uploadedAttachments, personId)

                val baseUrl = HLServiceUtil.getPortalUrl(context)
                // The full URL is the portal base plus message.path, so a standalone message posts
                // to base + "/messaging/compose".
                val completion = SimpleHttpClient.sendPost(context, baseUrl + message.path,
                    getMessagingPostHeaders(context, baseUrl), requestBody,
                    message.stringToRedactFromLogging
                    )

                // Any other completion status is forwarded unchanged to the not-sent observers.
                if (completion.completionStatus == CompletionStatus.SUCCESS) {
                    sentResults.postValue(CompletionStatus.SUCCESS)
                } else {
                    notSentResults.postValue(completion.completionStatus)
                }
            } else {
                // Report the status saved by the upload failure callback.
                notSentResults.postValue(lastFailureStatus)
            }
        }
    }

    fun createForwardMessage(
        senderName: String?,
        senderID: String,
        originalMessageID: String,
        boxName: String,
        viewableByUsers: List<String>
    ): SendableMessage {
        val path = "$senderID/${StringExtension.encode(originalMessageID)}/"
        // With boxName "inbox" the url is "/messaging/inbox/42/abc/forward/"; with an empty
        // boxName the box segment and its slash are dropped entirely.
        val url = "/messaging/${if (boxName.isEmpty()) "" else "$boxName/"}${path}forward/"
        return SendableMessage(
            senderName = senderName,
            senderID = senderID,
            path = url,
            skipWarningModal = SKIP_WARNING_MODAL_PART_VALUE,
            previousMessageID = path,
            authorizedUserIDs = viewableByUsers
        )
    }

    // Returns null when any of the attachments failed to upload.
    internal suspend fun uploadAttachmentsForMessage(
        context: Context,
        message: SendableMessage,
        personId: String
    ): List<UploadedAttachment>? {
        // Returning early avoids calling the upload client when there is nothing to upload.
        if (message.attachments.isEmpty()) {
            return emptyList()
        }

        val uploadedAttachments = UploadAttachmentClient.uploadAttachments(
            context,
            message.attachments,
            personId
        )

        // If three results come back and one is null, the sizes are 2 and 3, they differ, and the
        // whole result becomes null so the send is abandoned.
        val nonNullAttachments = uploadedAttachments.filterNotNull()
        return when (nonNullAttachments.size) {
            uploadedAttachments.size -> nonNullAttachments
            else -> null
        }
    }

    internal fun buildRequestBody(
        context: Context,
        message: SendableMessage,
        uploadedAttachments: List<UploadedAttachment>,
        personId: String
    ): RequestBody {
        // The CSRF token is read from the stored cookie and sent as the csrfmiddlewaretoken form
        // field.
        val iqhCsrfCookie = HLSharePreference.getIqhCsrfCookie(context)
        val token = HLCookieUtil.getCookieValue(iqhCsrfCookie)

        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("csrfmiddlewaretoken", token)
            .addFormDataPart("person", personId)
            .addFormDataPart("message", message.contents)
            .addFormDataPart("subject", message.subject)

        // Each selected authorized user and each recipient adds its own repeated form part under
        // one shared field name.
        message.authorizedUsers?.filter { it.selected }?.forEach {
            // When authorizedUsers is null or none are selected, no authorized_users part is
            // added.
            builder.addFormDataPart("authorized_users", it.userId)
        }

        message.recipients.forEach {
            builder.addFormDataPart("recipient", it.personID)
        }

        // A null senderName omits the readOnlyField part altogether.
        message.senderName?.let {
            builder.addFormDataPart(
                "readOnlyField",
                it
            )
        }

        // The constant is sent every time, regardless of the skipWarningModal value on the
        // message.
        builder.addFormDataPart("skip_warning_modal", SKIP_WARNING_MODAL_PART_VALUE)

        addAttachmentParts(builder, uploadedAttachments)

        return builder.build()
    }

    fun subscribeToSendMessageResults(
        lifecycleOwner: LifecycleOwner,
        onMessageSent: () -> Unit,
        onMessageNotSent: (CompletionStatus) -> Unit
    ) {
        // New instances drop any previously posted value, so the new observers are not handed a
        // stale result when they attach.
        sentResults = MutableLiveData()
        sentResults.observe(lifecycleOwner) {
            onMessageSent()
        }
        notSentResults = MutableLiveData()
        notSentResults.observe(lifecycleOwner) {
            onMessageNotSent(it)
        }

        UploadAttachmentClient.subscribeToUploadAttachmentResults(
            lifecycleOwner,
            {
                // No need to deal with this event.
            },
            {
                // We need to save the failure status so it can be posted to the user in case any
                // part of the upload fails.
                it?.completionStatus?.run { lastFailureStatus = this }
            }
        )
    }

    fun subscribeToSendMessageResults(
        onMessageSent: () -> Unit,
        onMessageNotSent: (CompletionStatus) -> Unit
    ) {
        // These observers are never removed here, and they stop receiving results once the
        // lifecycle overload swaps in new LiveData instances.
        sentResults.observeForever {
            onMessageSent()
        }
        notSentResults.observeForever {
            onMessageNotSent(it)
        }
    }

    private fun addAttachmentParts(
        builder: MultipartBody.Builder,
        uploadedAttachments: List<UploadedAttachment>
    ) {
        // With no attachments the form still declares a formset of one entry, with a single empty
        // file part at index 0.
        if (uploadedAttachments.isEmpty()) {
            addAttachmentMetadataParts(
                builder,
                1
            )
            val body = "".toRequestBody("application/octet-stream".toMediaTypeOrNull())
            builder.addFormDataPart(
                "attachment-formset-0-attachment",
                "",
                body
            )
        } else {
            addAttachmentMetadataParts(
                builder,
                uploadedAttachments.size
            )
            // Each attachment sends its metadata under its own index; for example, the first one
            // uses attachment-formset-0-media_identifier, -name and -size.
            uploadedAttachments.forEachIndexed { index, uploadedAttachment ->
                builder.addFormDataPart(
                    "attachment-formset-$index-media_identifier",
                    uploadedAttachment.mediaIdentifier
                )
                builder.addFormDataPart(
                    "attachment-formset-$index-name",
                    uploadedAttachment.name
                )
                builder.addFormDataPart(
                    "attachment-formset-$index-size",
                    uploadedAttachment.size
                )
            }
            /**
             * Second loop adds an empty "attachment-formset-x-attachment" part for each
             * attachment.
             * */
            val body = "".toRequestBody("application/octet-stream".toMediaTypeOrNull())
            // All the empty file parts share one zero-length body, and their indices match the
            // metadata parts above.
            for (index in uploadedAttachments.indices) {
                builder.addFormDataPart(
                    "attachment-formset-$index-attachment",
                    "",
                    body
                )
            }
        }
    }

    /**
     * Only the path is set, to the compose endpoint, and every other field keeps its default
     * value.
     */
    fun createStandaloneMessage(): SendableMessage {
        return SendableMessage(path = NEW_MESSAGE)
    }
}
