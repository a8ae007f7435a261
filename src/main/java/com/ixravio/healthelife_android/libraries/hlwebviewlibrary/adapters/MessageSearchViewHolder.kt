/*
 * Sealed base for every row holder both adapters create; each subclass binds the given
 * SearchResult in its own way.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult

sealed class MessageSearchViewHolder(itemView: View) :
    StandardViewHolder(itemView) {

    abstract fun bindView(searchResult: SearchResult)
}
