package com.ixravio.healthelife_android.libraries.hlwebviewlibrary

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageListFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SentFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.MessagingActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.MessagingEndpoints
import server.ServerReplacement
import java.time.Duration

/**
 * The messaging screens, opened as the portal screen opens them, against the server replacement.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: ServerReplacement
    private lateinit var portal: MessagingEndpoints

    @Before
    fun setUp() {
        server = ServerReplacement.start()
        portal = server.area(MessagingEndpoints::class.java)
        portal.addPerson("p1", "Pat Doe")
        portal.addPerson("p2", "Ann Lee")
        portal.addPerson("p3", "Bob Ray")
        portal.addSession("s1", "p1", "t1")
        portal.addContact("p1", "p2")
        portal.addContact("p1", "p3")
        PortalFeaturesRepository.portalFeatures = PortalFeatures()
        HLSharePreference.setPushRegistrationHost(server.url("/push/register"), context)
        HLSharePreference.setSessionCookie("cloud-session=s1", context)
        HLSharePreference.setMessagingSessionCookie("cloud-session=s1", context)
        HLSharePreference.setIqhCsrfCookie("iqh_csrf=t1", context)
    }

    @After
    fun tearDown() {
        server.close()
    }

    /** Lets the main thread run until [done] holds, as answers arrive from the server. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun openMessaging(): MessagingActivity =
        Robolectric.buildActivity(MessagingActivity::class.java, Intent(context, MessagingActivity::class.java))
            .setup().get()

    private val MessagingActivity.screen: Fragment?
        get() = supportFragmentManager.fragments.lastOrNull { it.id == R.id.messagingContainer && !it.isHidden }

    /** The rows of the visible list, laid out as the screen would. */
    private fun MessagingActivity.rows(): List<View> {
        val list = screen?.view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return emptyList()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun TextView.isBold() = (typeface?.style ?: 0) and Typeface.BOLD != 0 || paint.isFakeBoldText

    private fun View.text(id: Int): String = findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun MessagingActivity.subjects(): List<String> = rows().map { it.text(R.id.subject) }.filter { it.isNotEmpty() }

    @Test
    fun inboxTabsRefreshAndCache() {
        portal.deliver("p2", listOf("p1"), "Lab results", "Your results are ready")
        portal.deliver("p3", listOf("p1"), "Appointment", "See you Monday")
        portal.box("p1", "inbox")[1].reviewed = true
        portal.deliver("p1", listOf("p2"), "Question", "When do we meet?")

        val activity = openMessaging()
        waitFor("the inbox with its details") { activity.rows().count { it.text(R.id.body).isNotEmpty() } == 2 }
        val unread = activity.rows().first { it.text(R.id.subject) == "Lab results" }
        assertEquals("Ann Lee", unread.text(R.id.name))
        assertEquals("Your results are ready", unread.text(R.id.body))
        assertTrue(unread.text(R.id.date).isNotEmpty())
        assertTrue(unread.findViewById<TextView>(R.id.subject).isBold())
        val read = activity.rows().first { it.text(R.id.subject) == "Appointment" }
        assertFalse(read.findViewById<TextView>(R.id.subject).isBold())

        // The Sent tab shows the sent box.
        val tabs = activity.screen!!.requireView().findViewById<TabLayout>(R.id.tabsMessaging)
        assertEquals(listOf("Inbox", "Sent", "Trash"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        waitFor("the sent box") { activity.screen is SentFragment && activity.subjects() == listOf("Question") }

        // Back in the inbox, the list comes from the cache; pulling to refresh asks the server again.
        activity.screen!!.requireView().findViewById<TabLayout>(R.id.tabsMessaging).getTabAt(0)!!.select()
        portal.deliver("p2", listOf("p1"), "New results", "More results")
        waitFor("the cached inbox") { activity.subjects().toSet() == setOf("Lab results", "Appointment") }
        val inbox = activity.screen as MessageListFragment
        inbox.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        inbox.onRefresh()
        waitFor("the refreshed inbox") { "New results" in activity.subjects() }
    }
}
