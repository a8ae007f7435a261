/*
 * A SearchResult of type MESSAGE holding the matched message; its query may be null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

class MessageSearchResult(val message: Message, val query: String?): SearchResult() {
    override val type = SearchResultType.MESSAGE
}
