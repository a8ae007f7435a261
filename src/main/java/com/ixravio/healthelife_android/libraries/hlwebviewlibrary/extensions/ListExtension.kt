package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

object ListExtension {
    /**
     * A case-insensitive substring match; an empty query keeps every contact.
     */
    fun searchContactList(contacts: List<Contact>, query: String): List<Contact> =
        contacts.filter { it.contactName.contains(query, ignoreCase = true) }

    /**
     * Matches the sender's name, the subject and the text of the contents, as the rows show them.
     */
    fun searchMessageList(messages: List<Message>?, query: String): List<Message> =
        messages.orEmpty().filter { message ->
            listOfNotNull(message.sender?.name, message.subject, message.contents?.stripHtml())
                .any { it.contains(query, ignoreCase = true) }
        }

    fun isNotNullOrEmpty(list: List<*>?): Boolean = !list.isNullOrEmpty()
}

fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/**
 * Puts [newMessage] in place of the message with its id; the index replaced, or -1.
 */
fun MutableList<Message>.updateMessageFromDetails(newMessage: Message): Int {
    // Only the first message with that id is replaced; -1 leaves the list unchanged.
    val index = indexOfFirst { it.messageId == newMessage.messageId }
    if (index != -1) {
        this[index] = newMessage
    }
    return index
}
