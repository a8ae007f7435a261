package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A recipient of a message being written; sent as a "recipient" form part.
 */
@Parcelize
data class Recipient(val name: String, val personID: String) : Parcelable
