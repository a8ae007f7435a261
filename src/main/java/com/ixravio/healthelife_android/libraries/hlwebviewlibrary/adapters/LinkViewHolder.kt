/*
 * Binds a link row in the search results: the button shows the result's link text, and a click
 * asks the messaging listener to open contacts with the result's query.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.Button
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.LinkSearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener

class LinkViewHolder(
        itemView: View,
        val listener: MessagingActivityListener
): MessageSearchViewHolder(itemView) {

    override fun bindView(searchResult: SearchResult) {
        val result = (searchResult as LinkSearchResult)

        containerView.findViewById<Button>(R.id.button).text = result.linkText
        // The query is captured on each bind, so a recycled row opens contacts with the query of
        // its newest result.
        containerView.findViewById<Button>(R.id.button).setOnClickListener { listener.openContacts(result.query) }
    }
}
