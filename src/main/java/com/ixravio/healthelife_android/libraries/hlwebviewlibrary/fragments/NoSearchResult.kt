/*
 * Search result marker that has only the NO_RESULTS type and no other data.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

internal class NoSearchResult : SearchResult() {
    override val type = SearchResultType.NO_RESULTS
}
