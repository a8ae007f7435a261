package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.net.Uri
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.ixravio.healthelife_android.R
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * A file picked for a message being written. Equality covers only the four picked values; the
 * upload state lives in the body.
 */
@Parcelize
data class ComposeAttachment(
    val contentUri: Uri,
    val displayName: String,
    val mimeType: String,
    val size: Long
) : Parcelable {

    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, copy and the
     * parcel; it comes back null after parceling.
     */
    @IgnoredOnParcel
    var uploadedAttachment: UploadedAttachment? = null

    @IgnoredOnParcel
    var isUploadFailed: Boolean = false

    /**
     * The same value as [isUploadFailed].
     */
    var uploadFailed: Boolean
        get() = isUploadFailed
        /**
         * Renamed on the JVM because isUploadFailed already takes the setter name setUploadFailed.
         */
        @JvmName("setUploadFailedValue") set(value) {
            isUploadFailed = value
        }

    @get:DrawableRes
    val iconResource: Int
        get() = when {
            // Matching is case-sensitive; any other type gets the document icon.
            mimeType.startsWith("image/") -> R.drawable.file_type_image
            mimeType.startsWith("audio/") -> R.drawable.file_type_audio
            mimeType.startsWith("video/") -> R.drawable.file_type_video
            else -> R.drawable.file_type_document
        }
}
