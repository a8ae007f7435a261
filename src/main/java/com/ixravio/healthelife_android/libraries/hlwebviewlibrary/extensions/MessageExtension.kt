package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.google.gson.JsonParseException

object MessageExtension {
    fun parseCopy(message: Message?): Message? = message?.parseCopy()
}

/**
 * A copy parsed back from the message's JSON, sharing nothing with it; null if that fails.
 */
fun Message.parseCopy(): Message? = try {
    // Fields Gson does not serialize come back at their defaults.
    gson.fromJson(gson.toJson(this), Message::class.java)
} catch (e: JsonParseException) {
    null
}
