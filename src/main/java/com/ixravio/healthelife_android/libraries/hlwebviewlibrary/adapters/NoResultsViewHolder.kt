/*
 * Shows a fixed no-results row made of an email image and the no-results search text. It ignores
 * the SearchResult it is given, so every result bound here looks the same.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult

class NoResultsViewHolder(itemView: View) : MessageSearchViewHolder(itemView) {

    override fun bindView(searchResult: SearchResult) {
        containerView.findViewById<ImageView>(R.id.no_results_image_id)
            .setImageResource(R.drawable.email)
        containerView.findViewById<TextView>(R.id.no_results_text_id)
            .text = context.getString(R.string.no_results_search)
    }
}
