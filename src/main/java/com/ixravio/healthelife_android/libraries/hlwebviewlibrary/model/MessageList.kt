package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * One mailbox as the portal lists it.
 */
data class MessageList(val items: List<Message> = emptyList())
