/*
 * Asks the user to connect Samsung Health in an alert dialog whose message depends on a
 * first-prompt flag from the arguments. Choosing connect sets a flag in the companion and makes
 * SHealthManager observe its subscriptions with the shared listener; the other button only
 * dismisses.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.belnovel.mobile.shealth.SHealthManager
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.SamsungHealthUtil

/**
 * Explains the Samsung Health connection and connects on request: right after a new tracker session
 * (first prompt) or from the menu.
 */
class SamsungHealthPrePrompt : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val firstPrompt = requireArguments().getBoolean(FIRST_PROMPT)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.samsung_health_title)
            .setMessage(if (firstPrompt) R.string.samsung_health_first_message else R.string.samsung_health_message)
            .setPositiveButton(R.string.samsung_health_connect) { _, _ -> connect() }
            .setNegativeButton(R.string.samsung_health_not_now, null)
            .create()
    }

    private fun connect() {
        // Kept in the companion, so it lasts as long as the process and starts false again in a
        // new one.
        hasUserConnectedToSamsungHealth = true
        SHealthManager.getInstance().observeCurrentSubscriptions()
        SHealthManager.getInstance().setSHealthListener(SamsungHealthUtil.SHEALTH_LISTENER)
    }

    /**
     * Committing with state loss allowed lets the prompt be added after the activity saved its
     * state without an exception.
     */
    fun showAllowingStateLoss(fragmentManager: FragmentManager, tag: String) {
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    companion object {
        private const val FIRST_PROMPT = "FIRST_PROMPT"

        var hasUserConnectedToSamsungHealth = false

        @JvmStatic
        fun newInstance(isFirstPrompt: Boolean) = SamsungHealthPrePrompt().apply {
            arguments = Bundle().apply { putBoolean(FIRST_PROMPT, isFirstPrompt) }
        }
    }
}
