/*
 * A suspend extension that invalidates the SENT list's cache folder, then resets the listener's
 * initial fragment job.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType

/**
 * The fragment parameter defaults to the receiver, so callers can pass only the context.
 */
internal suspend fun ComposeMessageFragment.resetMessagingSendRequestsSentCache(context: Context, fragment: ComposeMessageFragment = this) {
    MessageListType.SENT.invalidateCacheFolder(context)
    fragment.listener.resetInitialFragmentJob()
}
