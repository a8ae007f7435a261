package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * A person the user may send messages as.
 */
data class Proxy(val personId: String = "", val name: String = "")
