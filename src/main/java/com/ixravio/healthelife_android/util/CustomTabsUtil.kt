package com.ixravio.healthelife_android.util

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil

/**
 * Opens a page in a Custom Tab whose toolbar takes the site's primary colour.
 */
class CustomTabsUtil(private val activity: Activity) {
    /**
     * One builder for every tab this instance opens, so setToUseBackArrow must come before
     * openCustomTab.
     */
    private val builder = CustomTabsIntent.Builder()

    /** Shows a back arrow instead of the close button. */
    fun setToUseBackArrow() {
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.resources, R.drawable.ic_back_arrow))
    }

    /** An empty URL opens nothing. */
    fun openCustomTab(url: String) {
        if (url.isEmpty()) return
        // The colour is read at each open, so a site changed since construction shows its own
        // colour.
        builder.setDefaultColorSchemeParams(
            CustomTabColorSchemeParams.Builder().setToolbarColor(HLThemingUtil.getBrandedPrimaryColor(activity)).build()
        )
        builder.build().launchUrl(activity, Uri.parse(url))
    }
}
