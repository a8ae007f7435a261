/*
 * Drives app start-up through Robolectric against a local ServerReplacement whose root URL is
 * stored as the mobile server URL before any screen opens. Each test seeds or serves sites,
 * launches the quick-start screen and follows each newly started activity with the SignInScreens
 * helpers. It checks that a stored single-site choice themes the quick-start screen, that picking
 * a served site stores it and signs in through the login web view to the portal, and that a site
 * with no realm skips login.
 */
package com.ixravio.healthelife_android.presenter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.presenter.SignInScreens.launchQuickStart
import com.ixravio.healthelife_android.presenter.SignInScreens.next
import com.ixravio.healthelife_android.presenter.SignInScreens.redirectOf
import com.ixravio.healthelife_android.presenter.SignInScreens.serve
import com.ixravio.healthelife_android.presenter.SignInScreens.site
import com.ixravio.healthelife_android.presenter.SignInScreens.tapRow
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.ixravio.healthelife_android.util.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ServerReplacement

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The Robolectric application, used as the Context for every preference read and write in
     * these tests.
     */
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ServerReplacement

    @Before
    fun startServer() {
        // A fresh server per test gives each test its own URL, so it is started and stored before
        // anything else.
        server = ServerReplacement.start()
        HLSharePreference.setHLMobileServerUrl(server.url("/"), context)
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun opensOnQuickStartInTheStoredSitesColours() {
        // A stored selection plus the single-site flag; the change-site button is then expected to
        // be INVISIBLE.
        SiteChangeUtil.setSelectedSiteModel(site(server, "North Clinic", "north"), context)
        HLSharePreference.setIsSingleSiteApp(true, context)

        val quickStart = launchQuickStart()

        // The layout background must be a ColorDrawable, or the cast throws and the test fails
        // rather than comparing colours.
        assertEquals(Color.parseColor("#004D40"), (quickStart.findViewById<View>(R.id.activity_layout_id).background as ColorDrawable).color)
        assertEquals(View.INVISIBLE, quickStart.findViewById<View>(R.id.change_site_button_id).visibility)
    }

    @Test
    fun firstRunPicksAServedSiteAndSignsInToItsPortal() {
        // Only north carries native_nav_enabled, which the stored native-nav flag and the portal's
        // query parameter are expected to reflect.
        val north = site(server, "North Clinic", "north", "native_nav_enabled")
        serve(server, north, site(server, "South Hospital", "south"))

        val quickStart = launchQuickStart()
        quickStart.findViewById<View>(R.id.login_button_id).performClick()
        val search = next<SiteSearchActivity>(quickStart)
        val list = search.findViewById<RecyclerView>(R.id.site_list)
        // The list fills once the served sites arrive, so the test waits for both rows before
        // filtering.
        awaitMain { list.adapter!!.itemCount == 2 }
        // "nor" matches "North Clinic" but not "South Hospital", leaving one row.
        search.findViewById<EditText>(R.id.site_search_field).setText("nor")
        assertEquals(1, list.adapter!!.itemCount)
        tapRow(list, 0)

        assertEquals(north, SiteChangeUtil.getSelectedSiteModel(context))
        assertEquals("north", SiteChangeUtil.getSelectedRealmID(context))
        assertEquals(Color.parseColor("#004D40"), HLThemingUtil.getBrandedQuickStartColor(context))
        assertTrue(HLSharePreference.getIsNativeNavEnabledBoolean(context))

        val login = next<LoginWebViewActivity>(search)
        val loginView = login.findViewById<WebView>(R.id.login_web_view)
        val loginUrl = shadowOf(loginView).lastLoadedUrl
        // The URL is also the failure message, so a mismatch prints it; the realm "north" must
        // appear in the path and the challenge must match the quick-start screen's static value.
        assertTrue(loginUrl, loginUrl.contains("/oauth/login/north?") && QuickStartViewActivity.challenge_code.length >= 43
                && loginUrl.contains("code_challenge=" + QuickStartViewActivity.challenge_code))

        val redirect = redirectOf(loginUrl)
        // The client must claim the redirect by returning true; idling the main looper then lets
        // the login screen finish.
        assertTrue(shadowOf(loginView).webViewClient.shouldOverrideUrlLoading(loginView, redirect))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.isFinishing)

        val portal = next<MainWebViewActivity>(login)
        assertEquals(redirect, portal.intent.dataString)
        // North has native nav on, so the portal loads its base URL with mobile_navigation=true.
        assertEquals(north.baseUrl + "?mobile_navigation=true", shadowOf(portal.mWebView).lastLoadedUrl)
        assertEquals(BuildConfig.APPLICATION_ID, shadowOf(portal.mWebView).lastAdditionalHttpHeaders["Ixravio-App-ID"])
    }

    @Test
    fun aSiteWithoutARealmOpensThePortalDirectly() {
        // A null realm is the case under test.
        serve(server, site(server, "Partner Clinic", null))

        val quickStart = launchQuickStart()
        quickStart.findViewById<View>(R.id.login_button_id).performClick()
        val search = next<SiteSearchActivity>(quickStart)
        val list = search.findViewById<RecyclerView>(R.id.site_list)
        awaitMain { list.adapter!!.itemCount == 1 }
        tapRow(list, 0)

        // The next screen after search is the portal itself, with no login screen in between.
        assertEquals(MainWebViewActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }
}
