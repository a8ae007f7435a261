package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Files kept in cache folders: cached lists, message details and downloaded attachments.
 */
object CacheHelper {
    private const val MESSAGING_FOLDER = "messaging"

    fun getMessagingCacheFolder(context: Context): File = File(context.cacheDir, MESSAGING_FOLDER)

    /**
     * The file's text, or null when it isn't cached.
     */
    fun getCachedFile(directory: File, fileName: String): String? {
        val file = File(directory, fileName)
        return try {
            // A missing file, or a folder with that name, gives null, and so does a failed read.
            if (file.isFile) file.readText() else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Saves the stream and closes it; false (and no file) when it can't be saved.
     */
    fun cacheStream(directory: File, fileName: String, stream: InputStream): Boolean {
        val file = File(directory, fileName)
        return try {
            directory.mkdirs()
            // use() closes both streams even when the copy throws, so the input is always closed
            // as documented.
            stream.use { input -> file.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            // The partly written file is removed so that a later read finds nothing rather than
            // half the contents.
            file.delete()
            false
        }
    }

    fun cacheFile(directory: File, fileName: String, contents: String): Boolean =
        cacheStream(directory, fileName, contents.byteInputStream())
}
