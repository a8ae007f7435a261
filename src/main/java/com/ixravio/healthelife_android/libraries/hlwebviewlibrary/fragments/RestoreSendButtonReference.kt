/*
 * A callback that only calls resetSendButton on the wrapped compose fragment.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

private class RestoreSendButtonReference(private val receiver: ComposeMessageFragment): () -> Unit {
    override fun invoke() {
        receiver.resetSendButton()
    }
}
