/*
 * Keys for the message and list-type arguments of the message view fragment.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class MessageViewFragmentBundleArgs {
    MESSAGE, LIST_TYPE
}
