/*
 * Adapts two lambdas to the alert listener callbacks. The positive button runs positiveAction, and
 * cancelling runs canceledAction only when one was given.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.SimpleNativeAlertListener

class NetworkActionAlertListener(
        private val positiveAction: () -> Unit,
        private val canceledAction: (() -> Unit)?
) : SimpleNativeAlertListener() {
    override fun onCanceled() {
        canceledAction?.invoke()
    }

    override fun onPositiveButtonSelected() {
        positiveAction()
    }
}
