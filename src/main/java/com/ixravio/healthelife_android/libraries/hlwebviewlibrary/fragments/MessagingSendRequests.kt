package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType

/**
 * A sent message is not yet in any list the app has cached: the inbox (a message the person can
 * receive too) is loaded again from the portal.
 */
internal suspend fun resetMessagingSendRequestsUnpublishedCache(context: Context) {
    // Deletes the inbox cache off the main thread; the next inbox fetch asks the portal.
    MessageListType.INBOX.invalidateCacheFolder(context)
}
