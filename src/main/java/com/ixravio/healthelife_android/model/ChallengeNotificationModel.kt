package com.ixravio.healthelife_android.model

/** A site's challenge reminder: shown [delay] days later at [hour] o'clock, opening [urlPath] on the portal. */
data class ChallengeNotificationModel(
    val title: String = "",
    val message: String = "",
    val delay: Int = 0,
    val hour: Int = 0,
    val urlPath: String = ""
)
