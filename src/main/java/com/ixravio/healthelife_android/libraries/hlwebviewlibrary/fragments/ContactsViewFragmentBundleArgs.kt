/*
 * Keys naming the arguments passed to the contacts view fragment.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class ContactsViewFragmentBundleArgs {
    SEARCH_STRING, CONTACT_SELECTION, ADDITIONAL_CONTACTS
}
