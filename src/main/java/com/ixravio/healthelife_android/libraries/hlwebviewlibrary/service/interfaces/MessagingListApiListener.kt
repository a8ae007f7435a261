/*
 * Receives the inbox, outbox and trash list answers, all through this same pair of methods.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList

interface MessagingListApiListener : MessagingApiListener {
    fun onListApiCallSuccess(response: MessageList)

    fun onListApiCallFailure()
}
