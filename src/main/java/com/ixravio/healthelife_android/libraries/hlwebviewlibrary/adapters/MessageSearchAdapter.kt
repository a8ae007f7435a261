/*
 * Shows a mixed list of search results, where each result's type decides its row: contacts,
 * messages, section headers, view-more links, or a no-results row for any other type.
 * getItemViewType returns the type's ordinal and onCreateViewHolder maps that ordinal back to a
 * holder, so both must follow the same SearchResultType order. Binding is left to each holder's
 * bindView, which receives the whole SearchResult.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResultType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener

class MessageSearchAdapter(
    searchResults: MutableList<SearchResult>,
    private val messagingActivityListener: MessagingActivityListener
) : RecyclerView.Adapter<MessageSearchViewHolder>() {

    private var searchResults = searchResults

    override fun getItemCount() = searchResults.size

    override fun getItemViewType(position: Int) = searchResults[position].type.ordinal

    /**
     * Swaps in a fresh list instead of clearing the current one, so the list given to the
     * constructor is no longer touched. A null or empty input leaves zero rows, and
     * notifyDataSetChanged redraws everything.
     */
    fun updateList(newList: List<SearchResult>?) {
        searchResults = mutableListOf()
        if (!newList.isNullOrEmpty()) {
            searchResults.addAll(newList)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: MessageSearchViewHolder, position: Int) =
            viewHolder.bindView(searchResults[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageSearchViewHolder {
        return when (viewType) {
            SearchResultType.CONTACT.ordinal ->
                ContactViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_search_contact, parent, false),
                    messagingActivityListener
                )
            // Message rows here use the holder's default shimmer setting, so they never show
            // loading placeholders.
            SearchResultType.MESSAGE.ordinal ->
                MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_message, parent, false), messagingActivityListener)
            SearchResultType.HEADER.ordinal ->
                HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_search_header, parent, false))
            SearchResultType.LINK.ordinal ->
                LinkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_search_view_more, parent, false), messagingActivityListener)
            else -> NoResultsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_noresults, parent, false))
        }
    }
}
