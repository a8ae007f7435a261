package com.ixravio.healthelife_android.model

/**
 * One site from the mobile server's sites list, also stored as JSON (the selected site and the
 * visited sites). Equality compares content, so a stored copy equals the listed site.
 */
data class SiteModel(
    val name: String = "",
    val baseUrl: String = "",
    val portalUrl: String? = null,
    val idpUrl: String? = null,
    val realmId: String? = null,
    val tokenUrl: String? = null,
    val isProdTest: Boolean? = null,
    val bundleId: String = "",
    val onboardingUrl: String? = "",
    val zonePrefix: String? = null,
    val region: String? = null,
    val disableAccountDeletion: Boolean? = null,
    val theme: SiteThemeModel? = null,
    val features: List<SiteFeatureModel>? = null,
    val challengeNotification: ChallengeNotificationModel? = null
)

/** A site's branded colours as colour strings, e.g. "#1A5E9A". */
data class SiteThemeModel(
    val primary: String = "",
    val secondary: String = "",
    val accent: String? = null,
    val quickstart: String? = null
)

/** A site feature switch, e.g. "native_nav_enabled". */
data class SiteFeatureModel(
    val feature: String? = null,
    val isActive: Boolean = false
)
