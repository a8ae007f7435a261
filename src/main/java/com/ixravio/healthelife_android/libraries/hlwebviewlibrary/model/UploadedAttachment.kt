package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import com.google.gson.annotations.SerializedName

/**
 * An attachment the portal has stored, named by its media identifier; the fields are the ones the
 * portal's attachment formset carries.
 */
data class UploadedAttachment(
    @SerializedName("media_identifier") val mediaIdentifier: String = "",
    val name: String = "",
    val size: String = ""
)
