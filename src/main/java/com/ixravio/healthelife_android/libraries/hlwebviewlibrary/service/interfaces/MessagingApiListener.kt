package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import android.content.Context

/**
 * Shared by ContactApiListener and MessagingListApiListener.
 */
interface MessagingApiListener {
    /**
     * The context the messaging requests read their settings from.
     */
    fun getListenerContext(): Context
}
