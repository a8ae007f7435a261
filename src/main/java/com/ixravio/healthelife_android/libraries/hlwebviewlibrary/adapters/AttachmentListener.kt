/*
 * Callbacks an attachment row relies on: a shared send-clicked flag, a coroutine scope for
 * background work, and removal of an attachment.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import kotlinx.coroutines.CoroutineScope

interface AttachmentListener {
    fun isSendClicked(): Boolean
    fun setSendClicked(isSendClicked: Boolean)
    fun getCoroutineScope(): CoroutineScope
    fun removeAttachment(composeAttachment: ComposeAttachment)
}
