/*
 * Wires a SwipeRefreshLayout's pull-to-refresh to a listener and tints its spinner with the
 * branded colour. The object's plain form, its receiver form and the top-level extension all end
 * in the same private function.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil

object SwipeRefreshLayoutExtension {
    fun initialize(layout: SwipeRefreshLayout, listener: SwipeRefreshLayout.OnRefreshListener) =
        layout.initialize(listener)

    /**
     * As a member extension, this compiles to the same JVM signature as initialize(layout,
     * listener), so it needs its own name.
     */
    @JvmName("initializeReceiver")
    fun SwipeRefreshLayout.initialize(listener: SwipeRefreshLayout.OnRefreshListener) =
        initializeLayout(this, listener)
}

/**
 * Pull to refresh calls [listener]; the spinner takes the branded colour.
 */
fun SwipeRefreshLayout.initialize(listener: SwipeRefreshLayout.OnRefreshListener) =
    initializeLayout(this, listener)

/**
 * Installs the listener, then takes the colour from the layout's own context.
 */
private fun initializeLayout(layout: SwipeRefreshLayout, listener: SwipeRefreshLayout.OnRefreshListener) {
    layout.setOnRefreshListener(listener)
    layout.setColorSchemeColors(HLThemingUtil.getBrandedPrimaryColor(layout.context))
}
