package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import retrofit2.Callback

/** Hands the outbox list to the listener, answered as the inbox list is. */
class OutboxApiCallback(listener: MessagingListApiListener) : Callback<MessageList> by InboxApiCallback(listener)
