package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import com.google.gson.Gson

/** The one Gson the app reads and writes its JSON with, under both names its callers use. */
@JvmField
val gson: Gson = Gson()

/**
 * The same instance as gson. A Gson instance may be shared across threads.
 */
fun getGson(): Gson = gson
