/*
 * Receives the contacts answer from ContactApiCallback: one success or one failure call per
 * request.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList

interface ContactApiListener : MessagingApiListener {
    fun onContactApiCallSuccess(contactResponse: ContactList)

    fun onContactApiCallFailure()
}
