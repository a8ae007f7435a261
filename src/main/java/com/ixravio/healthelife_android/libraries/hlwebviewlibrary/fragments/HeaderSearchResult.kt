/*
 * A SearchResult of type HEADER carrying only its header text.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

class HeaderSearchResult(val header: String): SearchResult() {
    override val type = SearchResultType.HEADER
}
