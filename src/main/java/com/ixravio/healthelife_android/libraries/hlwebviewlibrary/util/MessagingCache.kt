package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import android.os.Environment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ViewMessageViewModel
import java.io.File

/**
 * Deletes the downloaded files of the message's attachments (each with its content-type file).
 */
fun Message.deleteCachedAttachments(context: Context) {
    // The folder the message view downloads attachments to.
    val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ViewMessageViewModel.DIRECTORY_ATTACHMENTS)
    attachments.forEach {
        // A failed delete, such as for an attachment never downloaded, is ignored.
        File(directory, it.mediaId).delete()
        File(directory, "${it.mediaId}-contentType").delete()
    }
}

/**
 * The extension compiles to a static deleteCachedAttachments(Message, Context). Without its own
 * JVM name, this wrapper would clash with it.
 */
@JvmName("deleteCachedAttachmentsOf")
fun deleteCachedAttachments(message: Message, context: Context) = message.deleteCachedAttachments(context)

/**
 * The boxes shown as tabs, in order.
 */
fun Context.getMessagingTabs(): List<MessageListType> = MessageListType.values().toList()
