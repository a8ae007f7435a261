package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog

/** A [NativeAlertView.NativeAlertListener] that does nothing; override what matters. */
open class SimpleNativeAlertListener : NativeAlertView.NativeAlertListener {
    override fun onPositiveButtonSelected() {}
    override fun onNegativeButtonSelected() {}
    override fun onNeutralButtonSelected() {}
    override fun onCanceled() {}
}
