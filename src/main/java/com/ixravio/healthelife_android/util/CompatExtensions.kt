/*
 * Each helper returns null when the key is absent. Below API 33, Class.cast throws
 * ClassCastException if the stored value has another type.
 */
package com.ixravio.healthelife_android.util

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

// Typed Bundle and Intent reads: the typed calls from API 33, the untyped ones with a checked cast before.

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable(key, clazz)
    else @Suppress("DEPRECATION") clazz.cast(getParcelable<Parcelable>(key))

fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializable(key, clazz)
    else @Suppress("DEPRECATION") clazz.cast(getSerializable(key))

/**
 * Without a separate JVM name, this nullable-Bundle function and the extension above would compile
 * to the same static method, getSerializableCompat(Bundle, String, Class), in one class.
 */
@JvmName("getSerializableCompatFrom")
fun <T : Serializable> getSerializableCompat(bundle: Bundle?, key: String, clazz: Class<T>): T? =
    bundle?.getSerializableCompat(key, clazz)

/**
 * A missing extra stays null in both branches.
 */
fun <T : Parcelable> Intent.getParcelableExtraCompat(name: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(name, clazz)
    else @Suppress("DEPRECATION") clazz.cast(getParcelableExtra<Parcelable>(name))
