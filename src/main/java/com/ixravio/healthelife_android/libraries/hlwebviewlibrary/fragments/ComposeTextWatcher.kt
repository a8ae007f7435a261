/*
 * Passes each finished edit to textListener as a String, then sets the fragment's send button
 * enabled state from the view model's sendButtonEnabled.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.text.Editable
import android.text.TextWatcher

internal class ComposeTextWatcher(
    private val textListener: (String) -> Unit, private val fragment: ComposeMessageFragment
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        textListener(s.toString())

        // Runs after the listener so the button state reflects the text just passed on.
        fragment.sendMenuView.isEnabled = fragment.viewModel.sendButtonEnabled
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
