/*
 * Callable that triggers a forced logout through the fragment's listener, always passing true
 * whatever flag it receives.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

internal class MessagingBaseLogOutAction(private val fragment: MessagingBaseFragment) : (Boolean) -> Unit {
    override fun invoke(forced: Boolean) {
        fragment.listener.logOutForcibly(true)
    }
}
