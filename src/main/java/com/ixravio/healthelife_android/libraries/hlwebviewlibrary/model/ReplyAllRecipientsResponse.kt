package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * The portal's reply-all data for a message: who a reply to all goes to, and who else may be
 * added.
 */
data class ReplyAllRecipientsResponse(val messageView: MessageView? = null) {
    /**
     * messageRecipientChoices are who a reply to all goes to. recipientChoices are the contacts
     * that may be added.
     */
    data class MessageView(
        val messageRecipientChoices: ArrayList<RecipientDetails>? = null,
        val recipientChoices: ArrayList<Contact>? = null
    )
}
