package com.ixravio.healthelife_android.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object PlayStoreInstance {

    /**
     * appId is inserted without encoding, e.g. com.example.app gives …/details?id=com.example.app.
     */
    fun buildPlayStoreURL(appId: String): String {
        return "https://play.google.com/store/apps/details?id=$appId"
    }

    /**
     * Opens the store page; NEW_TASK because the context may not be an Activity.
     */
    fun openPlayStore(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
