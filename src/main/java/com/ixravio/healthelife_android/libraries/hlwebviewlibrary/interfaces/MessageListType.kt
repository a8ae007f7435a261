package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import android.content.Context
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.CacheHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The messaging boxes. The box name is the box's portal path segment, empty for the inbox; the
 * bottom navigation menu holds the actions a message of the box offers.
 */
enum class MessageListType(
    @StringRes private val titleResource: Int,
    private val boxName: String,
    @MenuRes val bottomNavMenu: Int
) {
    INBOX(R.string.message_list_inbox, "", R.menu.bottom_nav_message_inbox),
    SENT(R.string.message_list_sent, "sent", R.menu.bottom_nav_message_sent),
    TRASH(R.string.message_list_trash, "trash", R.menu.bottom_nav_message_trash);

    fun getTitle(context: Context): String = context.getString(titleResource)

    /**
     * The context is not read; each box's name is fixed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getBoxName(context: Context): String = boxName

    /**
     * Only messages in the trash can be deleted for good.
     */
    fun canDelete(): Boolean = this == TRASH

    /**
     * Where this box's list and message details are cached.
     */
    fun getCacheFolder(context: Context): File = File(CacheHelper.getMessagingCacheFolder(context), name.lowercase())

    /**
     * Forgets the cached list and details, so the next fetch asks the portal.
     */
    suspend fun invalidateCacheFolder(context: Context) {
        // Deleting the files runs on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            getCacheFolder(context).deleteRecursively()
        }
    }
}
