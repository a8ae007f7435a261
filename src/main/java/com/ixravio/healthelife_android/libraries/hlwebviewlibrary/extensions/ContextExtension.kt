/*
 * Shortcuts for reading resources and cursor columns, plus a suspending thumbnail loader. The
 * loader reads the image twice on the IO dispatcher. The first pass reads only its dimensions, and
 * the second decodes the pixels at a power-of-two reduction chosen from them.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.DimenRes
import androidx.annotation.IntegerRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

fun Context.getDimensionPixelSize(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

fun Context.getLong(@IntegerRes id: Int): Long = resources.getInteger(id).toLong()

fun Cursor.isNotNull(columnIndex: Int): Boolean = !isNull(columnIndex)

/**
 * The image at this Uri scaled down to about [size] pixels, read off the main thread; null when
 * it can't be read.
 */
suspend fun Uri.readLocalThumbnail(context: Context, size: Int): Bitmap? = withContext(Dispatchers.IO) {
    try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass fills only outWidth and outHeight. If the stream cannot be opened or
        // decoded, the sizes fail the test below and the sample size stays 1.
        context.contentResolver.openInputStream(this@readLocalThumbnail)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // The sample size keeps doubling while a further halving still leaves both sides at least
        // size. For a 4000×3000 image at size 500, it moves 1 → 2 → 4 and then stops, because
        // 3000/8 is 375. The result is decoded at 1000×750. A size of 0 or less keeps 1.
        while (size > 0 && bounds.outWidth / (sampleSize * 2) >= size && bounds.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The value of this block is the result: null when the resolver returns no stream or the
        // decode fails.
        context.contentResolver.openInputStream(this@readLocalThumbnail)?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: IOException) {
        // A missing file or a revoked permission yields null instead of throwing.
        null
    } catch (e: SecurityException) {
        null
    }
}
