package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/** The portal's feature switches; all off until the portal says otherwise. */
data class PortalFeatures(
    val messagingFeatures: MessagingFeatures = MessagingFeatures()
)

/**
 * Every switch starts false, so a feature stays off until the portal turns it on.
 */
data class MessagingFeatures(
    val attachmentsEnabled: Boolean = false,
    val sensitiveMessagingEnabled: Boolean = false,
    val sendToMultipleRecipientsEnabled: Boolean = false
)
