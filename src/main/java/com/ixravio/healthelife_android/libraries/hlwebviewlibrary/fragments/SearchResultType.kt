/*
 * Kinds of search list entries, read from each SearchResult's type property.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class SearchResultType {
    CONTACT,
    MESSAGE,
    HEADER,
    LINK,
    NO_RESULTS
}
