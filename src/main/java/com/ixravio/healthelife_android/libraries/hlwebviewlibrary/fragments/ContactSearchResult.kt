/*
 * A SearchResult of type CONTACT holding the matched contact and the query that found it.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

class ContactSearchResult(val contact: Contact, val query: String): SearchResult() {
    override val type = SearchResultType.CONTACT
}
