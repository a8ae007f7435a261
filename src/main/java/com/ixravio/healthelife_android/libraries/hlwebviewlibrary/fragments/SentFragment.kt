/*
 * Message list fragment that changes only one thing: it selects MessageListType.SENT for the base
 * class.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType

class SentFragment : MessageListFragment() {
    override val messageListType = MessageListType.SENT
}
