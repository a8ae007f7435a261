/*
 * Builds a confirmation dialog that lists the selected authorized users before a sensitive message
 * is sent. The users come from the activity-scoped ComposeMessageViewModel, so authorizedUsers
 * must be set before the dialog is created. Confirming saves the checkbox state in shared
 * preferences, runs the caller's lambda, then dismisses the dialog. Cancelling only dismisses it.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ComposeMessageViewModel

/**
 * This class is used to show the dialog warning the user about sensitive messaging.
 */
class SensitiveMessageConfirmFragment : BasicDialogFragment() {
    /**
     * Shared with the hosting activity through ViewModelProvider(act), and assigned in
     * onCreateDialog.
     */
    private lateinit var viewModel: ComposeMessageViewModel

    /**
     * Set by the caller before the dialog is shown. It runs on confirm, and nothing runs if it is
     * null.
     */
    var onPositiveButtonSelectedLambda: (() -> Unit)? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: AlertDialog? = activity?.let { act ->
            viewModel = ViewModelProvider(act).get(ComposeMessageViewModel::class.java)
            // Creating the dialog throws IllegalStateException if the view model holds no user
            // list.
            val authorizedUsers = viewModel.authorizedUsers ?: throw IllegalStateException("No authorized users exist")
            // Use the Builder class for convenient dialog construction.
            val view = act.layoutInflater.inflate(R.layout.dialog_confirm_sensitive_message, null)
            val userList: TextView = view.findViewById(R.id.authorizedUserList)
            val checkBox: CheckBox = view.findViewById(R.id.doNotAskAgain)

            // Only selected users are listed. For example, selected users named A and B give "A,
            // B", and no selected users leave the text empty.
            userList.text = authorizedUsers.filter { it.selected }.joinToString(", ") { it.fullName }

            AlertDialog.Builder(act).run {
                setTitle(R.string.sensitive_messaging_confirm_title)
                setView(view)
                setPositiveButton(R.string.compose_send_text) { dialogInterface, which -> onPositiveButtonClicked(checkBox, act, this@SensitiveMessageConfirmFragment, dialogInterface, which) }
                setNegativeButton(R.string.cancel) { dialogInterface, which -> onNegativeButtonClicked(dialogInterface, which) }
                // Create the AlertDialog object and return it.
                create()
            }
        }
        // The dialog is null only when the fragment has no activity, and that case also throws.
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun onNegativeButtonClicked(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }

    private fun onPositiveButtonClicked(
            checkBox: CheckBox,
            act: FragmentActivity,
            fragment: SensitiveMessageConfirmFragment,
            dialogInterface: DialogInterface, which: Int
    ) {
        // The checkbox state is saved on every confirm, checked or not, before the callback runs
        // and the dialog closes.
        HLSharePreference.setSensitiveMessagingDialogFlag(checkBox.isChecked, act)
        fragment.onPositiveButtonSelectedLambda?.invoke()
        dialogInterface.dismiss()
    }
}
