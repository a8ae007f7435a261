package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A recipient choice as the portal names it (reply-all choices) or as made from a contact or a
 * message's sender.
 */
@Parcelize
data class RecipientDetails(val id: String = "", val name: String? = null) : Parcelable {

    /**
     * Null when the details carry no name to show.
     */
    fun toRecipient(): Recipient? = name?.let { Recipient(it, id) }

    companion object {
        /**
         * A contact without an id gets an empty id, not null.
         */
        fun fromContact(contact: Contact): RecipientDetails =
            RecipientDetails(contact.contactId ?: "", contact.contactName)

        /**
         * A null sender (a system message) gives null, not empty details.
         */
        fun fromPersonDetails(person: PersonDetails?): RecipientDetails? =
            person?.let { RecipientDetails(it.id, it.name) }
    }
}
