/*
 * Picks once, at construction, the HLServiceUtil call for the box, inbox, sent or trash, and wraps
 * it in a lambda bound to the listener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call

/**
 * The list request of a box: each call of [messageApiLambda] starts one, answered to [listener].
 */
class MessageApiLambdaManager(messageListType: MessageListType, listener: MessagingListApiListener) {
    /**
     * The when must cover every box, so a new MessageListType value does not compile until it gets
     * a call here.
     */
    val messageApiLambda: () -> Call<MessageList> = when (messageListType) {
        MessageListType.INBOX -> { { HLServiceUtil.callInboxApi(listener) } }
        MessageListType.SENT -> { { HLServiceUtil.callOutboxApi(listener) } }
        MessageListType.TRASH -> { { HLServiceUtil.callTrashApi(listener) } }
    }
}
