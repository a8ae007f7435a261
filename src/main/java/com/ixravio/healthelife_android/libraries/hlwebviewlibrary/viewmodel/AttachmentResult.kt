/*
 * Limits an annotated Int to the five attachment result constants in ComposeMessageViewModel; with
 * source retention it exists only for lint checks at compile time.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import androidx.annotation.IntDef

/**
 * Result of adding a message attachment.
 */
@IntDef(
    ComposeMessageViewModel.ATTACHMENT_COULD_NOT_RESOLVE,
    ComposeMessageViewModel.ATTACHMENT_FILE_SIZE_NOT_DETERMINED,
    ComposeMessageViewModel.ATTACHMENT_FILE_SIZE_TOO_LARGE,
    ComposeMessageViewModel.ATTACHMENT_FILE_ALREADY_SELECTED,
    ComposeMessageViewModel.ATTACHMENT_SUCCESSFUL

)
@Retention(AnnotationRetention.SOURCE)
annotation class AttachmentResult
