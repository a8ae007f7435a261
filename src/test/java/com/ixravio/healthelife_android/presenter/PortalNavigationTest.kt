/*
 * Exercises the signed-in portal screen's native navigation through Robolectric: file downloads
 * and the downloads tab, the options menu, sign-out paths, EAF menus and bottom-bar tabs,
 * site-definition handling and the notifications badge. Each test starts a ServerReplacement and
 * then a PortalScreenSupport, which resets the screen's static state and cookies and stores the
 * server URL, so the helper has to be built after the server starts. A local broadcast receiver
 * appends the actions logoutFinished, loadQuickStart and startSettingLibrary to broadcasts, so
 * tests can assert both count and order. Tab switches go through select, which settles the main
 * looper around each change.
 */
package com.ixravio.healthelife_android.presenter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.PopupMenu
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.DownloadsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NavItemsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NotificationsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLTabViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.MessagingActivity
import com.ixravio.healthelife_android.util.AuthenticationSession
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ServerReplacement
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PortalNavigationTest {
    private lateinit var server: ServerReplacement
    private lateinit var site: PortalScreenSupport
    private val broadcasts = mutableListOf<String>()
    /**
     * Captured at construction so stop can restore it; the site-definition test sets the
     * process-wide default to France, which would otherwise carry into later tests.
     */
    private val defaultLocale = Locale.getDefault()

    @Before
    fun start() {
        server = ServerReplacement.start()
        site = PortalScreenSupport(server)
        // Registered on the application context with one list per test instance; assertions
        // compare whole lists, so an unexpected extra broadcast fails them.
        LocalBroadcastManager.getInstance(site.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }, IntentFilter().apply { addAction("logoutFinished"); addAction("loadQuickStart"); addAction("startSettingLibrary") })
    }

    @After
    fun stop() {
        Locale.setDefault(defaultLocale)
        server.close()
    }

    private fun HLBaseWebViewActivity.bottomBar() = findViewById<BottomNavigationView>(R.id.btm_navigation_view)
    /**
     * The !! makes a test fail at once when no fragment sits in the main container.
     */
    private fun HLBaseWebViewActivity.shownFragment() = supportFragmentManager.findFragmentById(R.id.rl_fl_main)!!
    /**
     * The first settle lets at least one second pass, beyond the 500 ms window in which a second
     * tap is ignored; the second lets the fragment switch and animations finish.
     */
    private fun HLBaseWebViewActivity.select(itemId: Int) {
        site.settle()
        bottomBar().selectedItemId = itemId
        site.settle()
    }

    /**
     * Both native nav and EAF nav are on. The session cookie is set before the page-finished
     * callback, where the screen picks the session up, and the wait ends only once primary nav
     * items are stored and the notification-call flag is set, so later assertions see settled
     * state.
     */
    private fun signedInEafPortal(): MainWebViewActivity {
        val activity = site.open("native_nav_enabled", "eaf_nav_enabled")
        site.signIn()
        site.pageFinished(activity)
        site.awaitMain { HLSharePreference.getPrimaryNavItems(site.context).isNotEmpty() && activity.notificareCallFinished }
        return activity
    }

    @Test
    fun aPortalFileIsSavedAndOpenedAndTheDownloadsTabListsIt() {
        // Seven bytes, matching the content length passed to the listener below.
        site.portal.files["visit-summary.pdf"] = "summary".toByteArray()
        val activity = signedInEafPortal()
        // Calls the download listener directly, as the web view would for a link with this content
        // disposition.
        site.web(activity).downloadListener.onDownloadStart("${site.baseUrl}/files/visit-summary.pdf", "agent",
            "attachment; filename=\"visit-summary.pdf\"", "application/pdf", 7)
        val app = shadowOf(site.context)
        // The download completes off the test thread, so the test waits for the viewer activity to
        // be started.
        site.awaitMain { app.peekNextStartedActivity() != null }
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The file is handed over through the app's FileProvider authority rather than as a file
        // path.
        assertEquals("com.ixravio.iris.play.fileprovider", opened.data!!.authority)
        // The saved name comes from the content disposition, and the bytes are the ones the portal
        // served.
        assertEquals("summary", File(HLDownLoadListener.getDownloadDirectory(site.context), "visit-summary.pdf").readText())

        activity.select(R.id.btm_navigation_downloads)
        val downloads = activity.shownFragment() as DownloadsFragment
        assertEquals(listOf("visit-summary.pdf"), site.texts(downloads.requireView()))
        assertEquals("Downloads", activity.supportActionBar!!.title)
    }

    @Test
    fun optionsMenuRefreshesOpensTheProfileMenuWithSignOutSendsSettingsElseAndOpensAccountDeletion() {
        // Used only by the native portal later on, where settings opens the profile menu.
        site.portal.eafProfileNavigation += site.item("Profile", "/profile")
        // With no features on, this portal takes the plain-menu path.
        val plain = site.open()
        val menu = PopupMenu(plain, View(plain)).menu
        plain.onCreateOptionsMenu(menu)
        plain.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.accountDeletion).isVisible)
        // Refresh reloads the web view once rather than loading a new URL.
        shadowOf(plain).clickMenuItem(R.id.refresh)
        assertEquals(1, site.web(plain).reloadInvocations)
        shadowOf(plain).clickMenuItem(R.id.settings)
        // Local broadcasts arrive through the main looper, so the test settles before checking
        // them.
        site.settle()
        assertEquals(listOf("startSettingLibrary"), broadcasts)
        shadowOf(plain).clickMenuItem(R.id.accountDeletion)
        // Account deletion loads a fixed path under the base URL.
        assertEquals("${site.baseUrl}/account-deletion", site.web(plain).lastLoadedUrl)

        val native = signedInEafPortal()
        // The same menu object is prepared again, so account deletion is expected hidden on the
        // native portal.
        native.onCreateOptionsMenu(menu)
        native.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.accountDeletion).isVisible)
        shadowOf(native).clickMenuItem(R.id.settings)
        site.settle()
        val profile = native.supportFragmentManager.findFragmentByTag("settings_fragment") as NavItemsFragment
        assertEquals(listOf("Profile"), site.texts(profile.requireView()))
        // A token is set first so sign-out can be seen clearing it.
        AuthenticationSession.getInstance().consumerAccessToken = "consumer-token"
        site.tap(native.supportActionBar!!.customView, "Sign out")
        assertTrue(native.isFinishing)
        assertNull(CookieManager.getInstance().getCookie(site.baseUrl))
        assertNull(AuthenticationSession.getInstance().consumerAccessToken)
        // Sign-out also clears cookies for the site and returns to the quick-start screen.
        assertEquals(QuickStartViewActivity::class.java.name, shadowOf(native).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOutClearsTheSessionOnSessionExpiryBehindANativeScreenOrWhenTheStoredCookieVanishes() {
        val activity = site.open()
        site.signIn()
        site.pageFinished(activity)
        // A tab screen opened on top puts the portal behind a native screen.
        Robolectric.buildActivity(HLTabViewActivity::class.java,
            Intent(site.context, HLTabViewActivity::class.java).putExtra("HL_WEB_VIEW_URL", "${site.baseUrl}/forms")).setup()
        // Thirty seconds with the cookie present must not end the session.
        site.settle(30)
        assertFalse(activity.isFinishing)
        CookieManager.getInstance().removeAllCookies(null)
        // Once the cookie is gone, 61 more seconds of looper time are enough for the screen to
        // notice and sign out, clearing the stored cookie and sending one logoutFinished.
        site.settle(61)
        assertTrue(activity.isFinishing)
        assertEquals("", HLSharePreference.getSessionCookie(site.context))
        assertEquals(listOf("logoutFinished"), broadcasts)

        val second = site.open()
        site.signIn()
        site.pageFinished(second)
        // Here the stored cookie vanishes instead of the web cookie, and the next page start is
        // what notices it.
        HLSharePreference.clearSessionCookie(site.context)
        site.web(second).webViewClient.onPageStarted(second.mWebView, "${site.baseUrl}/home", null)
        site.settle()
        assertTrue(second.isFinishing)
        // The list keeps the first part's broadcast, so this path adds logoutFinished followed by
        // loadQuickStart.
        assertEquals(listOf("logoutFinished", "logoutFinished", "loadQuickStart"), broadcasts)
        assertEquals(QuickStartViewActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    /**
     * A javascript: URL that asks the portal page to route itself; it is expected to load
     * unchanged.
     */
    private val IMMUNIZATIONS_ROUTE = "javascript:\$HL.Framework.routeToPath(\"/immunizations\")"

    @Test
    fun eafMenusComeFromTheNavApiTabsSwitchSubMenusGoBackAndItemsOpenPagesOrTabs() {
        // Three kinds of item: a parent with a child, a remote absolute link, and a portal route.
        site.portal.eafPrimaryNavigation += site.item("Health record", null, children = listOf(site.item("Results", "/results")))
        site.portal.eafPrimaryNavigation += site.item("Pharmacy", "https://pharmacy.example/", remote = true)
        site.portal.eafPrimaryNavigation += site.item("Immunizations", IMMUNIZATIONS_ROUTE)
        val activity = signedInEafPortal()

        activity.select(R.id.btm_navigation_menu)
        assertEquals("Menu", activity.supportActionBar!!.title)
        assertEquals(listOf("Health record", "Pharmacy", "Immunizations"), site.texts(activity.shownFragment().requireView()))
        // Tapping a parent replaces the list with its children; back returns to the top menu and
        // its title.
        site.tap(activity.shownFragment().requireView(), "Health record")
        assertEquals(listOf("Results"), site.texts(activity.shownFragment().requireView()))
        activity.onBackPressed()
        site.settle()
        assertEquals("Menu", activity.supportActionBar!!.title)
        site.tap(activity.shownFragment().requireView(), "Pharmacy")
        // A remote item opens in a new screen started from the application context, carrying the
        // URL as HL_WEB_VIEW_URL.
        assertEquals("https://pharmacy.example/", shadowOf(site.context).nextStartedActivity.getStringExtra("HL_WEB_VIEW_URL"))

        site.tap(activity.shownFragment().requireView(), "Health record")
        site.tap(activity.shownFragment().requireView(), "Results")
        // A relative child URI is resolved against the base URL and gets mobile_navigation=true,
        // and the bottom bar moves back to home.
        assertEquals("${site.baseUrl}/results?mobile_navigation=true", site.web(activity).lastLoadedUrl)
        assertEquals(R.id.btm_navigation_home, activity.bottomBar().selectedItemId)

        // a second tap within 500 ms is ignored
        site.settle()
        // Two selections with no time between them: the second falls inside the 500 ms window.
        activity.bottomBar().selectedItemId = R.id.btm_navigation_downloads
        activity.bottomBar().selectedItemId = R.id.btm_navigation_notifications
        site.settle()
        assertEquals(R.id.btm_navigation_downloads, activity.bottomBar().selectedItemId)
        assertTrue(activity.shownFragment() is DownloadsFragment)
        activity.select(R.id.btm_navigation_home)
        // Returning home does not load anything new; the last URL is still the results page.
        assertEquals("${site.baseUrl}/results?mobile_navigation=true", site.web(activity).lastLoadedUrl)

        // a portal route runs as it is
        activity.select(R.id.btm_navigation_menu)
        site.tap(activity.shownFragment().requireView(), "Immunizations")
        // The route is neither prefixed with the base URL nor given the query parameter.
        assertEquals(IMMUNIZATIONS_ROUTE, site.web(activity).lastLoadedUrl)
    }

    @Test
    fun siteDefinitionGivesLogoMenusAndQuickTabsParseErrorsRetryThenEnglishAndAFailureUsesTheStoredItems() {
        // With a French default, the first request is keyed by host alone and the English retry by
        // host and en-US.
        Locale.setDefault(Locale.FRANCE)
        val host = android.net.Uri.parse(site.baseUrl).host!!
        // Here brand is a string rather than an object, so this definition fails to parse.
        site.portal.siteDefinitions[host] = "{\"brand\": \"no logo\"}"
        site.portal.siteDefinitions["$host|en-US"] = PortalScreenTest.SITE_DEFINITION
        val activity = site.open("native_nav_enabled")
        site.signIn()
        site.pageFinished(activity)
        site.awaitMain { activity.bottomBar().menu.findItem(R.id.first_custom_quick_nav_item_id) != null }
        // Four requests reach the endpoint in all before the English definition is used.
        assertEquals(4, site.portal.calls("/mobile/site-definition/$host"))
        // The logo comes first in the action bar's custom view.
        assertEquals(R.id.actionBarLogo, (activity.supportActionBar!!.customView as android.view.ViewGroup).getChildAt(0).id)
        val quickTabs = activity.bottomBar().menu
        // Quick tabs take their titles from the definition's quickNavigation, in order.
        assertEquals("Visits", quickTabs.findItem(R.id.first_custom_quick_nav_item_id).title)
        assertEquals("Bills", quickTabs.findItem(R.id.second_custom_quick_nav_item_id).title)
        activity.select(R.id.first_custom_quick_nav_item_id)
        assertEquals("${site.baseUrl}/visits?mobile_navigation=true", site.web(activity).lastLoadedUrl)
        activity.select(R.id.btm_navigation_menu)
        assertEquals(listOf("Results"), site.texts(activity.shownFragment().requireView()))

        // With no definition served, the second portal still shows the quick tabs stored by the
        // first.
        site.portal.siteDefinitions.clear()
        val offline = site.open("native_nav_enabled")
        site.signIn()
        site.pageFinished(offline)
        site.awaitMain { offline.bottomBar().menu.findItem(R.id.first_custom_quick_nav_item_id) != null }
        assertEquals("Bills", offline.bottomBar().menu.findItem(R.id.second_custom_quick_nav_item_id).title)
    }

    @Test
    fun theBadgeShowsTheCountNotificationsListNonEmptyGroupsOpenTheirPagesAndAFailureLeavesZero() {
        // Counts of 3, 0 and 2 give a badge of 5, and only the two non-zero groups are listed.
        site.portal.notificationGroups += mapOf("label" to "Messages", "notificationCount" to 3, "pathToRedirectTo" to "/messaging")
        site.portal.notificationGroups += mapOf("label" to "Forms", "notificationCount" to 0, "pathToRedirectTo" to "/forms")
        site.portal.notificationGroups += mapOf("label" to "Results", "notificationCount" to 2, "pathToRedirectTo" to "/results")
        val activity = signedInEafPortal()
        assertEquals("5", activity.findViewById<android.widget.TextView>(R.id.badge_text_view).text.toString())
        assertEquals(5, HLSharePreference.getNotificationBadgeCount(site.context))

        activity.select(R.id.btm_navigation_notifications)
        val notifications = activity.shownFragment() as NotificationsFragment
        assertEquals(listOf("Messages (3)", "Results (2)"), site.texts(notifications.requireView()))
        // A group's path opens in the main web view with the native-nav query parameter.
        site.tap(notifications.requireView(), "Results (2)")
        assertEquals("${site.baseUrl}/results?mobile_navigation=true", site.web(activity).lastLoadedUrl)
        activity.select(R.id.btm_navigation_notifications)
        site.tap(activity.shownFragment().requireView(), "Messages (3)")
        // The messaging path opens its own screen for a result rather than loading in the web
        // view.
        assertEquals(MessagingActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        val failed = site.open("native_nav_enabled", "eaf_nav_enabled")
        // An unknown session makes the counts call fail, which resets the stored count from 5 to
        // 0.
        CookieManager.getInstance().setCookie(site.baseUrl, "cloud-session=unknown")
        site.pageFinished(failed)
        site.awaitMain { failed.notificareCallFinished }
        assertEquals(0, HLSharePreference.getNotificationBadgeCount(site.context))
    }
}
