/*
 * Closed base for search list entries, each tagging itself with a SearchResultType.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

sealed class SearchResult {
    abstract val type: SearchResultType
}
