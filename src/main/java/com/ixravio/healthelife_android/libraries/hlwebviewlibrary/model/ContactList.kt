/*
 * Holds the contacts the user may write to, empty by default.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class ContactList(val items: List<Contact> = emptyList())
