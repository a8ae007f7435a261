/*
 * Binds a contact search result. The avatar shows the first character of the contact name on a
 * background colour taken from the contact. The name is shown with the query highlighted, and a
 * row click passes the contact to the messaging listener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.getRandomBackgroundColor
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.highlightQueryString
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.ContactSearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener

class ContactViewHolder(
        itemView: View,
        val listener: MessagingActivityListener
): MessageSearchViewHolder(itemView) {

    override fun bindView(searchResult: SearchResult) {
        // The cast throws if a different result type is bound to this holder.
        val result = searchResult as ContactSearchResult
        val contactInfo = result.contact
        val query = result.query

        // Reading index 0 requires a non-empty contact name.
        containerView.findViewById<TextView>(R.id.avatar).text = contactInfo.contactName[0].toString()
        (containerView.findViewById<TextView>(R.id.avatar).background as GradientDrawable).color = ColorStateList.valueOf(contactInfo.getRandomBackgroundColor())
        containerView.findViewById<TextView>(R.id.contactName).text = contactInfo.contactName.highlightQueryString(query, context)

        itemView.setOnClickListener { listener.onContactClicked(contactInfo) }
    }
}
