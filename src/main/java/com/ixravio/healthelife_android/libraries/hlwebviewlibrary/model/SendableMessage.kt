package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A message being written, with the portal path it is posted to. The sender given as senderID is
 * the one [personID], and the authorizedUserIDs given are the one [viewableByUsers].
 */
@Parcelize
class SendableMessage private constructor(
    val senderName: String?,
    var personID: String?,
    val path: String,
    val skipWarningModal: String?,
    val previousMessageID: String?,
    val viewableByUsers: List<String>,
    var subject: String,
    var contents: String,
    val recipients: MutableList<Recipient>,
    var authorizedUsers: List<AuthorizedUser>?,
    var attachments: MutableList<ComposeAttachment>
) : Parcelable {

    /**
     * The public way to build one. Subject and contents start empty, and recipients and
     * attachments start as fresh mutable lists. authorizedUsers starts null, which is not the same
     * as an empty list.
     */
    constructor(
        senderName: String? = null,
        senderID: String? = null,
        path: String,
        skipWarningModal: String? = null,
        previousMessageID: String? = null,
        authorizedUserIDs: List<String> = emptyList()
    ) : this(
        senderName, senderID, path, skipWarningModal, previousMessageID, authorizedUserIDs,
        "", "", mutableListOf(), null, mutableListOf()
    )

    /**
     * The text to blank out of request logs: what the user wrote.
     */
    val stringToRedactFromLogging: String?
        get() = contents.takeIf { it.isNotEmpty() }
}
