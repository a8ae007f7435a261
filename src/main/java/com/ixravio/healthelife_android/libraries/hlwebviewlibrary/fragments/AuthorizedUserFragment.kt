/*
 * Shows a multi-choice dialog of the authorized users held by the activity-scoped
 * ComposeMessageViewModel, with each box pre-checked from the user's selected flag. Ticks go into
 * a local array and are copied onto the user objects only when OK is pressed. OK then hands the
 * whole list to onPositiveButtonSelectedLambda, while Cancel leaves the users unchanged.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ComposeMessageViewModel

class AuthorizedUserFragment : BasicDialogFragment() {
    private lateinit var viewModel: ComposeMessageViewModel

    /**
     * Set by the caller before the dialog is shown; if it is null, OK still writes the selections
     * but notifies nobody.
     */
    var onPositiveButtonSelectedLambda: ((List<AuthorizedUser>) -> Unit)? = null

    /**
     * Throws if the fragment has no activity or the view model's authorizedUsers is null.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            // Taken from the activity's provider, so it is the same instance other callers get
            // from that activity.
            viewModel = ViewModelProvider(it).get(ComposeMessageViewModel::class.java)
            viewModel.authorizedUsers?.let { authorizedUsers ->
                val checkedItems = authorizedUsers.map { user -> user.selected }.toBooleanArray()

                AlertDialog.Builder(it).apply {
                    setTitle(R.string.viewable_by_long_title)
                    setMultiChoiceItems(
                        authorizedUsers.map { user -> user.fullName }.toTypedArray(), checkedItems)
                    { _, which, isChecked ->
                        checkedItems[which] = isChecked
                    }
                    // Example: users [A, B] with only A checked, where the user then ticks B, end
                    // with both selected set to true before the callback runs.
                    setPositiveButton(R.string.ok) { dialogInterface, _ ->
                        authorizedUsers.forEachIndexed { index, authorizedUser ->
                            authorizedUser.selected = checkedItems[index]
                        }
                        onPositiveButtonSelectedLambda?.invoke(authorizedUsers)
                        dialogInterface.dismiss()
                    }
                    setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                }.create()
            } ?: throw IllegalStateException("No authorized users exist")
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
