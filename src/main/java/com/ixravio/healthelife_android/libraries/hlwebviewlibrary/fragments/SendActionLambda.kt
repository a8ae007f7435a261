/*
 * A callback that opens the wrapped compose fragment's proxy switcher.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

private class SendActionLambda(private val fragment: ComposeMessageFragment): () -> Unit {
    override fun invoke() {
        fragment.openProxySwitcher()
    }
}
