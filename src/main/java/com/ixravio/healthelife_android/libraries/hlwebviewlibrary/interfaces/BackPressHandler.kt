package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

/**
 * Returning false leaves the back press to the activity's usual handling.
 */
interface BackPressHandler {
    /**
     * True when the back press was handled here and goes no further.
     */
    fun onBackPressed(): Boolean
}
