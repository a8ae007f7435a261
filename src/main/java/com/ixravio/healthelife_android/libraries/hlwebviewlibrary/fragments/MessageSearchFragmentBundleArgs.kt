/*
 * The key naming the list-type argument of the message search fragment.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class MessageSearchFragmentBundleArgs {
    LIST_TYPE
}
