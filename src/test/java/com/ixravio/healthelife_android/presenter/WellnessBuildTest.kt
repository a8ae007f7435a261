/*
 * Robolectric tests of the wellness build's web-view screens against an in-process server
 * replacement. Each test signs in through PortalScreenSupport, opens a screen and drives its
 * page-finished and JavaScript callbacks. It then checks snackbars, started activities, permission
 * requests, scheduled alarms, fragments, menu items, the tracker Session user and local
 * broadcasts. A test shares three things across its steps: the server, the site helper and the
 * broadcasts list, which start() sets up before signing in. Counts of portal calls show work
 * running once across several session pages and screens.
 */
package com.ixravio.healthelife_android.presenter

import android.Manifest
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.record.Sleep
import com.belnovel.mobile.record.Weight
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLJavascriptUtil
import com.ixravio.healthelife_android.model.ChallengeNotificationModel
import com.ixravio.healthelife_android.util.SiteChangeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import server.ServerReplacement
import java.util.Calendar
import com.google.android.material.R as MaterialR

/** Tests of a wellness build (BuildConfig.IS_WELLNESS_APP true): run by the wellness build only (README). */
@RunWith(RobolectricTestRunner::class)
class WellnessBuildTest {
    private lateinit var server: ServerReplacement
    private lateinit var site: PortalScreenSupport
    /**
     * Actions of local broadcasts caught by the receiver registered in start(), in the order
     * received; the tracker test expects exactly one.
     */
    private val broadcasts = mutableListOf<String>()

    @Before
    fun start() {
        // Fails every test's setup in any build where IS_WELLNESS_APP is false.
        assertTrue("run in the wellness build", BuildConfig.IS_WELLNESS_APP)
        server = ServerReplacement.start()
        site = PortalScreenSupport(server)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }
        // Registered before signing in and kept for the whole test; the filter matches only the
        // trackerNotification action, so the action read in onReceive is never null.
        LocalBroadcastManager.getInstance(site.context).registerReceiver(receiver, IntentFilter("trackerNotification"))
        site.signIn()
    }

    @After
    fun stop() = server.close()

    /** A page with a session: the page is asked for its CSRF token, which it gives when it has one. */
    private fun sessionPage(activity: HLBaseWebViewActivity) {
        site.pageFinished(activity)
        val web = site.web(activity)
        // Answers only when the last script the page ran was the CSRF-token script. The value is
        // JSON-quoted because evaluateJavascript callbacks receive JSON-encoded results, e.g. a
        // token abc arrives as "abc".
        if (web.lastEvaluatedJavascript == HLJavascriptUtil.getCsrfToken()) {
            web.lastEvaluatedJavascriptCallback.onReceiveValue("\"${site.portal.csrfToken(site.session)}\"")
        }
    }

    @Test
    fun aSiteWithoutItsOwnSignInSaysItCannotLogInAndHomeRestartsAtQuickStart() {
        // A site with no realm id; the screen reports this with the snackbar checked below.
        val activity = site.open(realmId = null)
        site.settle()
        assertEquals("We are unable to log you in right now. Go back home and try again.",
            activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        val home = activity.findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals("Home", home.text.toString())
        home.performClick()
        site.settle()
        // Tapping Home both finishes this screen and starts QuickStartViewActivity, read from
        // Robolectric's record of started activities.
        assertTrue(activity.isFinishing)
        assertEquals(QuickStartViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun challengesRunOnceAfterTheCsrfTokenAndScheduleTheSitesReminderAskingForNotificationsFirst() {
        // The 2 and 9 come back below as a due time two days from now at 9:00, and the relative
        // path as site.baseUrl followed by /challenges/steps.
        val challenge = ChallengeNotificationModel("Step challenge", "Log today's steps", 2, 9, "/challenges/steps")
        val activity = site.open(challenge = challenge)
        SiteChangeUtil.saveCurrentSiteToVisitedSites(SiteChangeUtil.getSelectedSiteModel(site.context), site.context)
        sessionPage(activity)
        val asked = shadowOf(activity)
        // Waits until the screen has asked for a permission and the portal has seen exactly one
        // /wellness/pha/ call; the alarm is checked only after the grant below.
        site.awaitMain { asked.lastRequestedPermission != null && site.portal.calls("/wellness/pha/") == 1 }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.lastRequestedPermission.requestedPermissions.toList())

        // Granting in Robolectric's shadow before delivering the result means any permission check
        // made while handling the result also sees it granted.
        shadowOf(site.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val alarms = shadowOf(site.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single() fails if the grant scheduled no alarm or more than one.
        val alarm = alarms.scheduledAlarms.single()
        // Robolectric's shadow of the alarm's PendingIntent keeps the Intent it wraps, so its
        // extras can be read.
        val reminder = shadowOf(alarm.operation).savedIntent
        assertEquals(listOf("Step challenge", "Log today's steps", "${site.baseUrl}/challenges/steps"),
            listOf("title", "message", "url").map { reminder.getStringExtra(it) })
        val due = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        val inTwoDays = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 2) }
        // Compares day of year, hour and minute only; e.g. run on day 100, the expected due time
        // is day 102 at 9:00.
        assertEquals(listOf(inTwoDays.get(Calendar.DAY_OF_YEAR), 9, 0), listOf(due.get(Calendar.DAY_OF_YEAR), due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)))

        // more session pages, on this screen and on the next one, fetch nothing again
        sessionPage(activity)
        sessionPage(site.open(challenge = challenge))
        // Gives any repeated fetch time to reach the server before the counts are read; settle
        // then runs whatever the screen posted.
        Thread.sleep(500)
        site.settle()
        // One call each to the token, challenge and pha endpoints across three session pages on
        // two screens, and still a single alarm.
        assertEquals(listOf(1, 1, 1), listOf("/wellness/session-tokens", "/wellness/challenges/", "/wellness/pha/").map(site.portal::calls))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun trackersStartASessionForTheServersTrackerUserOfferSamsungHealthAndTellOfRecordsOnce() {
        // The server's tracker-user record for this session; only the user id varies between
        // cases.
        fun trackerUser(userId: String) = mapOf("belnovelOrg" to "org-${site.session}", "belnovelUserId" to userId,
            "belnovelMobileAccessToken" to "token-1")
        site.portal.trackerUsers[site.session] = trackerUser("user-1")
        val activity = site.open { putExtra("IS_TRACKERS_ENABLED", true) }
        site.pageFinished(activity)
        // Waits until the global Session holds a User built from the same org, user id and token,
        // with null as its fourth argument.
        site.awaitMain { Session.getInstance().user == User("org-${site.session}", "user-1", "token-1", null) }
        site.settle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("samsung_prompt_fragment") != null)
        val menu = RoboMenu(activity)
        // Create then prepare is the order Android uses, so the item's visibility and title are
        // what a user would see.
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        val connect = menu.findItem(R.id.connectToSamsungHealth)
        assertEquals(true to "Connect to Samsung Health", connect.isVisible to connect.title.toString())

        // A submitted weight and a failed sleep record together must give exactly one
        // trackerNotification broadcast.
        activity.SESSION_LISTENER.didSubmitRecord(Weight())
        activity.SESSION_LISTENER.didFailToSubmitRecord(Sleep(), Error("sync failed"))
        site.settle()
        assertEquals(listOf("trackerNotification"), broadcasts)

        // the next screens start a new session (and prompt) only when the tracker user changed
        for ((userId, prompts) in listOf("user-1" to false, "user-2" to true)) {
            site.portal.trackerUsers[site.session] = trackerUser(userId)
            // Reset so that the wait below sees this screen's own tracker call finish, not the
            // previous screen's.
            HLBaseWebViewActivity.isValdicCallSuccess = false
            val next = site.open { putExtra("IS_TRACKERS_ENABLED", true) }
            site.pageFinished(next)
            site.awaitMain { HLBaseWebViewActivity.isValdicCallSuccess }
            // Extra time so that a prompt added after the flag flips is in place before the
            // fragment check.
            Thread.sleep(300)
            site.settle()
            assertEquals(prompts, next.supportFragmentManager.findFragmentByTag("samsung_prompt_fragment") != null)
        }
        assertEquals(User("org-${site.session}", "user-2", "token-1", null), Session.getInstance().user)
    }
}
