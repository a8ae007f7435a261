/*
 * Holds one message taken from fragment arguments and exposes flags that show or hide its actions,
 * using the message's URLs and sender plus portal messaging features. Attachments are downloaded
 * on the IO dispatcher into an app-specific downloads folder, with each one's content type saved
 * in a sidecar file so later calls can skip the network. Reply-all recipients are fetched
 * separately into replyAllData. Set arguments before anything else, since message and
 * messageListType come from it, and call getReplyAllData before reading the two contact lists.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.MessageExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageSearchFragmentBundleArgs
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageViewFragmentBundleArgs
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.RecipientDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ReplyAllRecipientsResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.GetReplyAllDataClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.getMessagingPostHeaders
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.CacheHelper
import com.ixravio.healthelife_android.util.getParcelableCompat
import com.ixravio.healthelife_android.util.getSerializableCompat
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ViewMessageViewModel : ViewModel() {

    var message: Message? = null
        private set
    var replyAllData: ReplyAllRecipientsResponse? = null
        private set
    var messageListType: MessageListType =
        MessageListType.INBOX
        private set
    /**
     * Both feature flags are read once when the view model is built, so later changes in the
     * repository are not seen here.
     */
    private val replyAllDisabled =
        !PortalFeaturesRepository.portalFeatures.messagingFeatures.sendToMultipleRecipientsEnabled
    private val sensitiveMessagingEnabled =
        PortalFeaturesRepository.portalFeatures.messagingFeatures.sensitiveMessagingEnabled

    /**
     * Each assignment derives message and messageListType again; a null bundle gives a null
     * message and the INBOX list type.
     */
    var arguments: Bundle? = null
        set(value) {
            field = value
            message = MessageExtension.parseCopy(
                value?.getParcelableCompat(MessageViewFragmentBundleArgs.MESSAGE.name, Message::class.java)
            )
            messageListType =
                value?.getSerializableCompat(MessageSearchFragmentBundleArgs.LIST_TYPE.name, MessageListType::class.java)
                    ?: MessageListType.INBOX
        }

    internal fun getAttachmentDirectory(context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DIRECTORY_ATTACHMENTS)
    }

    /**
     * Disabled only when a forward URL is present but blank; with no message the result is false,
     * so forwarding stays enabled.
     */
    val isForwardDisabled: Boolean get() = message?.forwardUrl?.isBlank() ?: false

    /**
     * Unlike forwarding, a missing message disables reply here, because message?.replyUrl is then
     * null.
     */
    val isReplyDisabled: Boolean get() = message?.replyUrl == null

    val isReplyAllDisabled: Boolean get() = replyAllDisabled

    val isSystemMessage: Boolean get() = message?.sender == null

    val isSensitiveMessagingEnabled: Boolean get() = sensitiveMessagingEnabled

    val hasAttachments: Boolean
        get() = message?.hasAttachments ?: false

    suspend fun getMessageAttachmentLocalUri(
        context: Context,
        attachment: MessageAttachment
    ): Pair<Uri, String>?
    {
        // Returns the local file URI with its content type, or null when the download has no body
        // or cannot be saved.
        return withContext(Dispatchers.IO) {
            var contentType = "*/*"
            // The attachment's content type is cached in a separate file next to the attachment
            val contentTypeFileName = "${attachment.mediaId}-contentType"

            val file = File(getAttachmentDirectory(context), attachment.mediaId)
            val contentTypeFile = File(getAttachmentDirectory(context), contentTypeFileName)

            if (file.exists() && contentTypeFile.exists()) {
                CacheHelper.getCachedFile(
                    getAttachmentDirectory(context), contentTypeFileName
                )?.let {
                    contentType = it
                }

                return@withContext Pair(Uri.fromFile(file), contentType)
            }

            val headers = getMessagingPostHeaders(context, "/")
            // The cache key comes from the message, not the attachment, so every attachment of one
            // message uses the same key.
            val uniqueId = "${message?.personId}/${message?.messageId}"
            val response = SimpleHttpClient.sendGet(
                context = context,
                url = attachment.downloadUrl,
                headers = headers,
                cacheKey = uniqueId
            ).response
            val stream = response?.body?.byteStream() ?: return@withContext null

            response.body?.contentType()?.toString()?.apply { contentType = this }

            val directory = getAttachmentDirectory(context)
            val didSave = CacheHelper.cacheStream(directory, attachment.mediaId, stream)
            // The content-type file is written only after the stream is saved, so a failed save
            // leaves no sidecar and the next call downloads again.
            if (!didSave) {
                return@withContext null
            }

            CacheHelper.cacheFile(directory, contentTypeFileName, contentType)
            Pair(Uri.fromFile(file), contentType)
        }
    }

    suspend fun getReplyAllData(context: Context) {
        // Outside the inbox nothing is fetched and replyAllData keeps its previous value, which
        // starts as null.
        if (messageListType == MessageListType.INBOX) {
            replyAllData = message?.let {
                GetReplyAllDataClient.getReplyAllData(context, it.personId, it.messageId)
            }
        }
    }

    /**
     * Null until getReplyAllData has loaded data that includes a message view.
     */
    val replyAllContactList: ArrayList<RecipientDetails>? get() =
        replyAllData?.messageView?.messageRecipientChoices

    /**
     * Empty list rather than null when no reply-all data is loaded, unlike replyAllContactList.
     */
    val additionalContacts: ArrayList<Contact> get() =
        replyAllData?.messageView?.recipientChoices ?: arrayListOf()

    companion object {
        const val DIRECTORY_ATTACHMENTS = "Attachments"
    }
}
