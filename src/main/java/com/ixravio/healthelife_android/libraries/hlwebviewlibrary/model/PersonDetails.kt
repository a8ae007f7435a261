package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The sender or recipient of a [Message]; a message without a sender is a system message.
 */
@Parcelize
data class PersonDetails(val id: String = "", val name: String? = null) : Parcelable
