/*
 * A SearchResult of type LINK holding the link text and its query.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

class LinkSearchResult(val linkText: String, val query: String): SearchResult() {
    override val type = SearchResultType.LINK
}
