/*
 * Shows the placeholder row for the first load of search results: the bound result is ignored, and
 * the loading layout is made visible with the loading-messages text.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult

class FirstLoadViewHolder(
        itemView: View
): MessageSearchViewHolder(itemView) {

    override fun bindView(searchResult: SearchResult) {
        containerView.findViewById<TextView>(R.id.loadingText).text = context.getString(R.string.loading_messages)
        // This is set visible on every bind, since nothing in this holder hides it.
        containerView.findViewById<ConstraintLayout>(R.id.loadingLayout).isVisible = true
    }
}
