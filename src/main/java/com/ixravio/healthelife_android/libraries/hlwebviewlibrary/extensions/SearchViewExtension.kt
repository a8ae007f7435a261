package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import androidx.appcompat.widget.SearchView

object SearchViewExtension {
    /**
     * Opens [searchView] for typing, hands its queries to [listener], and suggests nothing before
     * [queryThreshold] characters.
     */
    fun initializeElements(searchView: SearchView, queryThreshold: Int, listener: SearchView.OnQueryTextListener) {
        // Always expanded to the text field, never collapsed to an icon.
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(listener)
        // The inner text field is found by AppCompat's id; if it is absent, the threshold keeps
        // its default.
        searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
            ?.threshold = queryThreshold
    }
}
