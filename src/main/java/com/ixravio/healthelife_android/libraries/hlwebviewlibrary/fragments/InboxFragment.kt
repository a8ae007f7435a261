/*
 * A MessageListFragment whose only override sets its list type to INBOX.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType

class InboxFragment: MessageListFragment() {
    override val messageListType = MessageListType.INBOX
}
