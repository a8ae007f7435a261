package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A secure message as the portal lists it. The list answer leaves [contents] and [attachments]
 * out; the detail answer fills them in. A message without an id is a placeholder still loading.
 */
@Parcelize
data class Message(
    val messageId: String = "",
    val personId: String = "",
    val subject: String? = null,
    val contents: String? = null,
    val sender: PersonDetails? = null,
    val recipient: PersonDetails? = null,
    val timeSent: String? = null,
    val viewableBy: List<String> = emptyList(),
    val hasAttachments: Boolean = false,
    val isReviewed: Boolean = false,
    val attachments: List<MessageAttachment> = emptyList(),
    val forwardUrl: String? = null,
    val replyUrl: String? = null
) : Parcelable {

    /**
     * A copy that shares no object with this one, lists and people included.
     */
    fun deepCopy(): Message = copy(
        sender = sender?.copy(),
        recipient = recipient?.copy(),
        viewableBy = ArrayList(viewableBy),
        attachments = attachments.map { it.copy() }
    )
}
