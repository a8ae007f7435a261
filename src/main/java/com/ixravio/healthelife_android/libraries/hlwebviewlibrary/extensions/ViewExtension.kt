/*
 * Helpers for views: inflating a layout into a parent and switching visibility between VISIBLE and
 * GONE. It also shows or hides the soft keyboard and fills a ChipGroup with recipient or proxy
 * chips. The ViewExtension object forwards two of these extensions as plain functions that take
 * the view.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Recipient
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

object ViewExtension {
    fun setImeVisibility(view: View, visible: Boolean) = view.setImeVisibility(visible)

    fun setVisibilityByTest(view: View, test: Boolean) = view.setVisibilityByTest(test)
}

/**
 * The parent supplies layout params, and the view is attached only when attachToRoot is true.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

/**
 * Shown when [test] holds, gone otherwise.
 */
fun View.setVisibilityByTest(test: Boolean) {
    visibility = if (test) View.VISIBLE else View.GONE
}

/**
 * INVISIBLE counts as not visible, so it turns into VISIBLE.
 */
fun View.toggleVisibility() {
    visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
}

/**
 * Shows the soft keyboard for this view, or hides it.
 */
fun View.setImeVisibility(visible: Boolean) {
    // The keyboard is controlled through the system InputMethodManager.
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (visible) {
        // Focus comes first because showSoftInput acts on the focused view. SHOW_IMPLICIT is a
        // request the system may decline.
        requestFocus()
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    } else {
        // Hiding goes through this view's window token, so any view in the window can close the
        // keyboard.
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }
}

fun ChipGroup.removeAllChips() {
    // The loop walks backwards, so each removal does not shift children still to be checked.
    // Non-Chip children stay.
    for (index in childCount - 1 downTo 0) {
        if (getChildAt(index) is Chip) {
            removeViewAt(index)
        }
    }
}

/**
 * Shows [recipient] in [chipGroup]; closing the chip removes it and hands the recipient to
 * [onRemove].
 */
fun Chip.configureForRecipient(recipient: Recipient, chipGroup: ChipGroup, onRemove: (Recipient) -> Unit) {
    text = recipient.name
    isCloseIconVisible = true
    setOnCloseIconClickListener {
        // The chip leaves the group before onRemove runs, so the callback already sees it gone.
        chipGroup.removeView(this)
        onRemove(recipient)
    }
    // The chip is appended at the end. It must not already have a parent, or addView throws.
    chipGroup.addView(this)
}

/**
 * Shows the person sent as in [chipGroup]; a tap runs [onClick].
 */
fun Chip.configureForProxy(proxy: Proxy, chipGroup: ChipGroup, onClick: (() -> Unit)? = null) {
    text = proxy.name
    isCloseIconVisible = false
    // A null onClick clears any earlier click listener. Otherwise the no-argument lambda is
    // wrapped as a click listener.
    setOnClickListener(onClick?.let { { _: View -> it() } })
    chipGroup.addView(this)
}
