/*
 * Robolectric tests for the site search, saved sites and site change screens, each run against a
 * fresh ServerReplacement used as the mobile server. Saved sites are written through
 * SiteChangeUtil before Quick Start is launched, and the change-site screen is reached through its
 * button. Rows are tapped with tapRow after the list is laid out. The static cloud-session flag of
 * HLBaseWebViewClient is cleared before each test because one test sets it. Device makes starting
 * an unknown component fail, which the migration dialog test uses to reach the store page.
 */
package com.ixravio.healthelife_android.presenter

import android.content.Intent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.adapter.SitesAdapter
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.presenter.SignInScreens.NEGATIVE
import com.ixravio.healthelife_android.presenter.SignInScreens.POSITIVE
import com.ixravio.healthelife_android.presenter.SignInScreens.launchQuickStart
import com.ixravio.healthelife_android.presenter.SignInScreens.next
import com.ixravio.healthelife_android.presenter.SignInScreens.press
import com.ixravio.healthelife_android.presenter.SignInScreens.serve
import com.ixravio.healthelife_android.presenter.SignInScreens.settle
import com.ixravio.healthelife_android.presenter.SignInScreens.site
import com.ixravio.healthelife_android.presenter.SignInScreens.tapRow
import com.ixravio.healthelife_android.util.AuthenticationSession
import com.ixravio.healthelife_android.util.OhppMigrationUtil
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.ixravio.healthelife_android.util.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import server.ServerReplacement

/** The site screens: search, saved sites and the switch between them. */
@RunWith(RobolectricTestRunner::class)
class SiteScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ServerReplacement

    @Before
    fun startServer() {
        server = ServerReplacement.start()
        HLSharePreference.setHLMobileServerUrl(server.url("/"), context)
        HLBaseWebViewClient.isCloudSessionCookiePresent = false
    }

    @After
    fun stopServer() = server.close()

    private fun savedSites(vararg names: String): SiteChangeActivity {
        // Each name is saved with a realm made from its first word in lowercase ("South Hospital"
        // gives "south"); the first name becomes the selected site, and SiteChangeActivity is
        // opened from Quick Start.
        names.forEach { SiteChangeUtil.saveCurrentSiteToVisitedSites(site(server, it, it.lowercase().substringBefore(' ')), context) }
        SiteChangeUtil.setSelectedSiteModel(site(server, names[0], names[0].lowercase().substringBefore(' ')), context)
        val quickStart = launchQuickStart()
        quickStart.findViewById<View>(R.id.change_site_button_id).performClick()
        return next(quickStart)
    }

    /**
     * The list is laid out before each lookup because holders exist only after layout; measure(0,
     * 0) passes unspecified specs, and the layout then fixes 720 by 1280.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
    }

    /**
     * Casts to the AndroidX AlertDialog, so a platform dialog fails here.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun savedSitesAreListedByNameEditedAndAddedTo() {
        serve(server, site(server, "East Clinic", "east"))
        val siteChange = savedSites("South Hospital", "North Clinic")
        val list = siteChange.findViewById<RecyclerView>(R.id.saved_site_list)
        // The list shows North Clinic first, even though South Hospital was saved first.
        assertEquals(listOf("North Clinic", "South Hospital"), names(list))

        // A long press turns on edit mode in SitesAdapter.
        tapRow(list, 0, longPress = true)
        assertTrue((list.adapter as SitesAdapter).editMode)
        tapRow(list, 1)
        // Row 1 is South Hospital, the selected site: its dialog hides the negative button, and
        // pressing positive leaves the site saved.
        assertEquals(View.GONE, latestDialog().getButton(NEGATIVE).visibility)
        press(latestDialog(), POSITIVE)
        // Row 0, North Clinic, is not selected, and confirming its dialog removes it from the
        // visited sites.
        tapRow(list, 0)
        press(latestDialog(), POSITIVE)
        settle()
        assertEquals(listOf("South Hospital"), SiteChangeUtil.getVisitedSites(context).map { it.name })

        // Add opens SiteSearchActivity, which lists the one served site; tapping it finishes the
        // search, starts SiteChangeActivity and saves East Clinic.
        siteChange.findViewById<View>(R.id.add_site_button).performClick()
        val search = next<SiteSearchActivity>(siteChange)
        val found = search.findViewById<RecyclerView>(R.id.site_list)
        awaitMain { found.adapter!!.itemCount == 1 }
        tapRow(found, 0)
        assertTrue(search.isFinishing)
        next<SiteChangeActivity>(search)
        assertEquals(listOf("East Clinic", "South Hospital"), SiteChangeUtil.getVisitedSites(context).map { it.name })
    }

    @Test
    fun switchingWhileSignedInKeepsTheCurrentSiteOrSignsOutForAnother() {
        val siteChange = savedSites("North Clinic", "South Hospital")
        val list = siteChange.findViewById<RecyclerView>(R.id.saved_site_list)
        HLBaseWebViewClient.isCloudSessionCookiePresent = true
        AuthenticationSession.getInstance().consumerAccessToken = "consumer-token"

        tapRow(list, 0)
        assertTrue(texts(siteChange.window.decorView).contains(siteChange.getString(R.string.LOGGED_IN_MESSAGE)))
        assertNull(shadowOf(siteChange).nextStartedActivity)

        tapRow(list, 1)
        assertEquals("South Hospital", SiteChangeUtil.getSelectedSiteModel(context).name)
        assertFalse(HLBaseWebViewClient.isCloudSessionCookiePresent)
        assertNull(AuthenticationSession.getInstance().consumerAccessToken)
        assertEquals(QuickStartViewActivity::class.java.name, shadowOf(siteChange).nextStartedActivity.component!!.className)
    }

    /**
     * Collects the text of every TextView under view, depth first, so a message can be found
     * wherever it sits in the window.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aSiteOfAnotherAppOffersItsStorePage() {
        serve(server, site(server, "Partner Clinic", "partner").copy(bundleId = "com.example.partner"))
        val quickStart = launchQuickStart()
        // No site is selected, so the login button opens site search.
        quickStart.findViewById<View>(R.id.login_button_id).performClick()
        val search = next<SiteSearchActivity>(quickStart)
        val list = search.findViewById<RecyclerView>(R.id.site_list)
        awaitMain { list.adapter!!.itemCount == 1 }
        tapRow(list, 0)

        val store = shadowOf(search).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("com.example.partner", store.data!!.getQueryParameter("id"))
    }

    /** Starts only activities the package manager knows, as a device does. */
    private class Device(base: Context) : ContextWrapper(base) {
        override fun startActivity(intent: Intent) {
            // Only explicit intents are checked; implicit ones, such as the store page's
            // ACTION_VIEW, pass straight through.
            intent.component?.let {
                try {
                    packageManager.getActivityInfo(it, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    throw ActivityNotFoundException()
                }
            }
            super.startActivity(intent)
        }
    }

    @Test
    fun migrationDialogOpensThePortalAppOrItsStorePageOrNothing() {
        val quickStart = launchQuickStart()
        val device = Device(quickStart)

        OhppMigrationUtil.showMigrationDialog(device)
        press(ShadowAlertDialog.getLatestAlertDialog(), POSITIVE)
        val storePage = shadowOf(quickStart).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, storePage.action)
        val portalAppId = storePage.data!!.getQueryParameter("id")!!

        OhppMigrationUtil.showMigrationDialog(device)
        press(ShadowAlertDialog.getLatestAlertDialog(), NEGATIVE)
        assertNull(shadowOf(quickStart).nextStartedActivity)

        // The component is built from the id the store page named plus ".MainActivity" and is
        // registered so that Device lets it start.
        val portalApp = ComponentName(portalAppId, "$portalAppId.MainActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(portalApp)
        OhppMigrationUtil.showMigrationDialog(device)
        press(ShadowAlertDialog.getLatestAlertDialog(), POSITIVE)
        assertEquals(portalApp, shadowOf(quickStart).nextStartedActivity.component)
    }
}
