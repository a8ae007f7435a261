/*
 * Binds a section header row in the search results by casting the result to HeaderSearchResult and
 * showing its header text; any other result type makes the cast throw.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.HeaderSearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult

class HeaderViewHolder(
        itemView: View
): MessageSearchViewHolder(itemView) {

    override fun bindView(searchResult: SearchResult) {
        val header = (searchResult as HeaderSearchResult).header
        containerView.findViewById<TextView>(R.id.headerText).text = header
    }
}
