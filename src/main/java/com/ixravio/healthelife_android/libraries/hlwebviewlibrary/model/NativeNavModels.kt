package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import java.io.Serializable

/** The portal's native (EAF) navigation: the main menu and the profile menu. */
data class EAFNav(
    val primaryNavigation: List<EAFNavItems>?,
    val profileNavigation: List<EAFNavItems>?
)

/** One EAF menu entry: a page (uri), opened in a tab when remote, or a parent of sub-items. */
data class EAFNavItems(
    val label: String?,
    val uri: String?,
    val isRemote: Boolean,
    val children: List<EAFNavItems>?
) : Serializable

/** A site definition: the site's logo, its menus and quick-nav tabs, and its tenant key. */
data class MobileSiteDefNav(
    val brand: Brand,
    val navigation: Navigation,
    val tenantKey: String
) {
    /**
     * The logo url is absent when the JSON leaves it out.
     */
    data class Brand(val logo: Logo)
    data class Logo(val url: String)
    /**
     * These lists are non-null in Kotlin, but Gson skips those checks. A list missing from the
     * JSON is null at runtime.
     */
    data class Navigation(
        val profileNavigation: List<MobileSiteDefNavItem>,
        val primaryNavigation: List<MobileSiteDefNavItem>,
        val quickNavigation: List<MobileSiteDefQuickNavigation>
    )
}

/** One site-definition menu entry, as EAFNavItems. */
data class MobileSiteDefNavItem(
    val label: String?,
    val uri: String?,
    val isRemote: Boolean,
    val children: List<MobileSiteDefNavItem>?
) : Serializable

/** A quick-nav tab of the bottom bar: its label and the page it opens. */
data class MobileSiteDefQuickNavigation(val label: String?, val uri: String?)

/** The notification counts of the signed-in user, one entry per group. */
data class NotificareResponse(val notificareValues: List<NotificareValues>)

/** One notification group: its label, unread count and the page that shows it. */
data class NotificareValues(
    val label: String?,
    val notificationCount: Int?,
    val pathToRedirectTo: String?
) : Serializable
