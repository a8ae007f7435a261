/*
 * A callback that removes a fixed recipient from the compose fragment's view model.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Recipient

private class RemoveRecipientLambda(
    private val fragment: ComposeMessageFragment,
    private val recipient: Recipient
): (Recipient) -> Unit {
    /**
     * The argument is ignored, and the recipient given at construction is the one removed.
     */
    override fun invoke(it: Recipient) {
        fragment.viewModel.removeRecipient(recipient)
    }
}
