/*
 * Streams a content Uri as an OkHttp request body. The type comes from the resolver, the length
 * from the provider's SIZE column, and the bytes from a new input stream each time writeTo runs.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * A request body read from a content Uri when OkHttp writes the request.
 */
class ContentUriRequestBody(
    private val contentResolver: ContentResolver,
    private val uri: Uri
) : RequestBody() {

    override fun contentType(): MediaType? = contentResolver.getType(uri)?.toMediaTypeOrNull()

    override fun contentLength(): Long {
        // Returns -1, OkHttp's unknown length, when the query gives no cursor, no row or a null
        // size.
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) {
                return it.getLong(0)
            }
        }
        return -1
    }

    override fun writeTo(sink: BufferedSink) {
        // A null stream becomes FileNotFoundException, an IOException, so the request fails; use
        // closes the source and, with it, the stream.
        val stream = contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        stream.source().use { sink.writeAll(it) }
    }
}
