/*
 * Dialog base whose showAllowingStateLoss adds it in a transaction committed with state loss
 * allowed, so showing it after the activity saved its state does not throw.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Base of the messaging dialogs.
 */
open class BasicDialogFragment : AppCompatDialogFragment() {
    fun showAllowingStateLoss(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }
}
