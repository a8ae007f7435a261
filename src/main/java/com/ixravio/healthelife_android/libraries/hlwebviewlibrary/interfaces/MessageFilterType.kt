package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import androidx.annotation.StringRes
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

/**
 * The filters of a message list; [titleResource] takes the list's title.
 */
enum class MessageFilterType(@StringRes val titleResource: Int, val filter: (Message) -> Boolean) {
    UNREAD(R.string.message_filter_unread_title, { !it.isReviewed }),
    /**
     * Relies on the list flag, because the list answer leaves the attachments out.
     */
    ATTACHMENTS(R.string.message_filter_attachments_title, { it.hasAttachments })
}
