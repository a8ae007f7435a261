package com.ixravio.healthelife_android.util

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where Retrofit answers land) until condition holds; fails after five seconds. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeps between checks so answers from other threads get posted before the looper is
        // idled.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
