package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import androidx.annotation.ColorInt
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

object ContactExtension {
    /**
     * True for the first contact of each initial letter (the list is sorted by name).
     */
    fun List<Contact>.isHeaderItem(position: Int): Boolean {
        // Positions outside the list are never headers.
        if (position !in indices) {
            return false
        }
        return position == 0 || initial(this[position]) != initial(this[position - 1])
    }

    /**
     * Case-insensitive; an empty name has a null initial, so consecutive empty names share one
     * header.
     */
    private fun initial(contact: Contact) = contact.contactName.firstOrNull()?.uppercaseChar()
}

private val AVATAR_COLORS = intArrayOf(
    0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFF8E24AA.toInt(), 0xFFE53935.toInt(),
    0xFFF4511E.toInt(), 0xFF00897B.toInt(), 0xFF3949AB.toInt(), 0xFF6D4C41.toInt()
)

/**
 * The avatar colour of a contact, the same on every bind.
 */
@ColorInt
fun Contact.getRandomBackgroundColor(): Int =
    AVATAR_COLORS[Math.floorMod((contactId ?: contactName).hashCode(), AVATAR_COLORS.size)]
