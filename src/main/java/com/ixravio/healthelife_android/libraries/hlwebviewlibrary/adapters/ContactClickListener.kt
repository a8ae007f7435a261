/*
 * Receives the contact whose row in ContactViewAdapter was tapped.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

interface ContactClickListener {
    fun onContactClicked(contact: Contact)
}
