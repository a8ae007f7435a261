package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A file attached to a received or sent message; [downloadUrl] is absolute.
 */
@Parcelize
data class MessageAttachment(
    val mediaId: String = "",
    val name: String = "",
    val downloadUrl: String = ""
) : Parcelable
