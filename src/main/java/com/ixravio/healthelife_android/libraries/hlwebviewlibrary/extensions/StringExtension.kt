package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.text.HtmlCompat
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StringExtension {
    /**
     * Percent-encodes [s] as one URL path segment.
     */
    fun encode(s: String): String = Uri.encode(s)

    fun isNotNullOrEmpty(s: String?): Boolean = !s.isNullOrEmpty()

    @JvmName("isNotNullOrEmptyReceiver")
    fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

    /**
     * A copy with its own characters.
     */
    fun String?.clone(): String? = this?.let { String(it.toCharArray()) }
}

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * The text of an HTML fragment, without tags or entities.
 */
fun String.stripHtml(): String = fromHtml().toString()

/**
 * Every case-insensitive match of [query] in bold, in the branded colour; a null or empty query
 * leaves the text plain.
 */
fun String.highlightQueryString(query: String?, context: Context): CharSequence {
    // An empty query would match at every index and the loop would never advance.
    if (query.isNullOrEmpty()) {
        return this
    }
    val spannable = SpannableString(this)
    var start = indexOf(query, ignoreCase = true)
    while (start >= 0) {
        val end = start + query.length
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(
            ForegroundColorSpan(HLThemingUtil.getBrandedPrimaryColor(context)),
            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The search resumes after each match, so matches never overlap: "aa" in "aaa" bolds only
        // the first two.
        start = indexOf(query, end, ignoreCase = true)
    }
    return spannable
}

/**
 * Tried in order: with milliseconds, without, then without a zone, which is read in the device's
 * default zone.
 */
private val ISO_8601_PATTERNS = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss")

/**
 * Null for a missing or unreadable date.
 */
@Suppress("UNUSED_PARAMETER")
fun String?.parseIso8601Date(context: Context): Date? {
    // SSS reads its digits as a count of milliseconds, so the fraction is cut or padded to three.
    val text = this?.replace(Regex("\\.(\\d+)")) { "." + it.groupValues[1].padEnd(3, '0').take(3) }
        ?: return null
    for (pattern in ISO_8601_PATTERNS) {
        try {
            // Locale.US keeps the digits readable whatever the device locale.
            return SimpleDateFormat(pattern, Locale.US).parse(text)
        } catch (e: ParseException) {
            // try the next form
        }
    }
    return null
}

/**
 * The time for a date of today, the short date otherwise.
 */
fun Date?.relativeDateFormat(context: Context): CharSequence? {
    val date = this ?: return null
    // "Today" is judged in the device's time zone.
    return if (DateUtils.isToday(date.time)) {
        DateFormat.getTimeFormat(context).format(date)
    } else {
        DateFormat.getDateFormat(context).format(date)
    }
}

fun Date?.fullDateTimeFormat(context: Context): String? = this?.let {
    DateUtils.formatDateTime(
        context, it.time,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME
    )
}

/**
 * "1.2 MB" style.
 */
fun Long.sizeToFormattedString(): String {
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = toDouble()
    var unit = 0
    // Steps of 1024, capped at GB: 1536 gives "1.5 KB", 500 gives "500 B", 5 TB gives "5120.0 GB".
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // The decimal separator follows the device locale.
    return if (unit == 0) "$this B" else String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
}
