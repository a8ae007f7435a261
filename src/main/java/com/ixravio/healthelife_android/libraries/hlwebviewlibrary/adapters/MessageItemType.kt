/*
 * Kinds of message list rows: a message, an empty-list state, or the first-load placeholder.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

enum class MessageItemType {
    MESSAGE,
    EMPTY_LIST,
    FIRST_LOAD
}
