package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/** The wellness challenges of the signed-in user. */
data class ChallengesModel(val challenges: List<Map<String, Any?>>?)

/** The personal health assessment of the signed-in user. */
data class PHAModel(val status: String?)

/** The tracker user the server keeps for the signed-in portal user. */
data class BelnovelUser(
    val belnovelOrg: String?,
    val belnovelUserId: String?,
    val belnovelMobileAccessToken: String?
)
