/*
 * A dialog fragment whose title, message and button labels travel in its arguments bundle, filled
 * by the nested Builder. The listener is held only as a field. onCreateDialog builds an
 * AlertDialog from those arguments, adds the positive and negative buttons only when a label was
 * set, and forwards clicks and cancellation to the listener. The companion shows OK-only failure
 * alerts, committed in a way that tolerates a host that already saved its state.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixravio.healthelife_android.R

/**
 * An alert with a title, a message and up to two buttons; each button, and cancelling, tells
 * the listener. Built with [Builder].
 */
class NativeAlertView : DialogFragment() {

    /**
     * Receives what the user did with the alert: a button press or a cancel.
     */
    interface NativeAlertListener {
        fun onPositiveButtonSelected()
        fun onNegativeButtonSelected()
        fun onNeutralButtonSelected()
        fun onCanceled()
    }

    /**
     * This is a plain field, not part of the arguments. A fragment recreated by the system comes
     * back with no listener, and its buttons and cancel then report to no one.
     */
    private var listener: NativeAlertListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the fragment was created without arguments, that is, not through
        // Builder.create.
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
        // A missing key reads as null and that button is left out. showFailureMessage sets only
        // the positive label, so its alert has a single OK.
        args.getString(POSITIVE)?.let { builder.setPositiveButton(it) { _, _ -> listener?.onPositiveButtonSelected() } }
        args.getString(NEGATIVE)?.let { builder.setNegativeButton(it) { _, _ -> listener?.onNegativeButtonSelected() } }
        return builder.create()
    }

    /**
     * Reached on back press or an outside touch. A button click dismisses the dialog without
     * coming here.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCanceled()
    }

    /** Shows the alert even after the host saved its state (the alert is then not restored). */
    fun showAllowingStateLoss(fragmentManager: FragmentManager, tag: String) {
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    /**
     * Builder resolves string resources with its context when each setter is called, so the bundle
     * holds plain strings.
     */
    class Builder(private val context: Context) {
        private val args = Bundle()
        private var listener: NativeAlertListener? = null

        fun setTitle(@StringRes title: Int): Builder = setTitle(context.getString(title))
        fun setTitle(title: String): Builder = apply { args.putString(TITLE, title) }
        fun setMessage(@StringRes message: Int): Builder = setMessage(context.getString(message))
        fun setMessage(message: String): Builder = apply { args.putString(MESSAGE, message) }
        fun setPositiveButton(@StringRes text: Int): Builder = apply { args.putString(POSITIVE, context.getString(text)) }
        fun setNegativeButton(@StringRes text: Int): Builder = apply { args.putString(NEGATIVE, context.getString(text)) }
        fun setListener(listener: NativeAlertListener): Builder = apply { this.listener = listener }

        /**
         * The bundle goes in as the fragment's arguments, and the listener is handed straight to
         * the new instance.
         */
        fun create(): NativeAlertView = NativeAlertView().also {
            it.arguments = args
            it.listener = listener
        }
    }

    /**
     * These keys are shared by Builder, which writes them, and onCreateDialog, which reads them.
     */
    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        @JvmStatic
        fun showGeneralFailureMessage(activity: AppCompatActivity) {
            // Both strings come from the app's resources.
            showFailureMessage(activity, activity.getString(R.string.general_failure_title),
                activity.getString(R.string.general_failure_message))
        }

        /** An OK-only alert; an empty title shows none. */
        @JvmStatic
        fun showFailureMessage(activity: AppCompatActivity, title: String, message: String) {
            // Every failure alert uses the tag "dialog", and each call adds a new fragment under
            // it.
            Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok).create()
                .showAllowingStateLoss(activity.supportFragmentManager, "dialog")
        }
    }
}
