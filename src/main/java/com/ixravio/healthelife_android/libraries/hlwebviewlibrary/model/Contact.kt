package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A person the user may write to.
 */
@Parcelize
data class Contact(val contactId: String? = null, val contactName: String = "") : Parcelable
