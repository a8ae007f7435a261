/*
 * Clears the contact view model's cache folder, and does nothing when the fragment has no context.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

private suspend fun invalidateContactCache(fragment: ComposeMessageFragment) {
    fragment.context?.let { fragment.contactViewModel.invalidateCacheFolder(it) }
}
