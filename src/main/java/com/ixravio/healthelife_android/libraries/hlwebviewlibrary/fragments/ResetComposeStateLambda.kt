/*
 * A callback that restores the compose fragment's send button, then calls attemptSend.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

private class ResetComposeStateLambda(private val fragment: ComposeMessageFragment): () -> Unit {
    override fun invoke() {
        fragment.resetSendButton()
        fragment.attemptSend()
    }
}
