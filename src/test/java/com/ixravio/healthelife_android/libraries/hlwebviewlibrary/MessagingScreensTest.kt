package com.ixravio.healthelife_android.libraries.hlwebviewlibrary

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import android.content.DialogInterface
import android.text.Spanned
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.ComposeMessageFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.ContactsViewFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageSearchFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageViewFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.presenter.PortalScreenSupport
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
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
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.TrashFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.MessagingActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.PortalFeaturesEndpoints
import server.MessagingEndpoints
import server.ServerReplacement
import java.time.Duration
import java.time.Instant
import java.util.Date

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
        // Snackbars are queued app-wide: the last one times out before the next test. The screen ends for real,
        // so its fragments no longer answer the next tests' moves and deletes.
        controller?.pause()?.stop()?.destroy()
        // The clock runs 10 s ahead, long enough for a snackbar still showing to time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // FileProvider keeps its roots app-wide; this test's temporary folders go with it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server.close()
    }

    /** The messaging screen under test, and the snackbar messages it showed. */
    private var controller: ActivityController<MessagingActivity>? = null
    private val shown: MessagingActivity? get() = controller?.get()
    private val snackbars = mutableSetOf<String>()

    /** Lets the main thread run until [done] holds, as answers arrive from the server. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // A real-time limit of 10 s, because server answers come from another thread.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                // On timeout, the failure message lists the screen, the row texts, the snackbars
                // seen and the newest dialog.
                fail("Timed out waiting for $what; screen ${shown?.screen}, rows ${shown?.rows()?.map { row ->
                    listOf(R.id.subject, R.id.contactName, R.id.headerText).joinToString("/") { row.text(it) } }}, " +
                    "snackbars $snackbars, dialog ${(ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
                    "${it.isShowing} " + it.getButton(DialogInterface.BUTTON_POSITIVE)?.text } }")
            }
            // The sleep gives the server thread time to answer. idleFor then runs main-thread
            // work, including delayed posts, up to 20 ms ahead.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Snackbars come and go between checks, so each one seen is kept for later assertions.
            shown?.snackbarText()?.takeIf { it.isNotEmpty() }?.let { snackbars += it }
        }
    }

    private fun openMessaging(intent: Intent = Intent(context, MessagingActivity::class.java)): MessagingActivity =
        Robolectric.buildActivity(MessagingActivity::class.java, intent).also { controller = it }.setup().get()

    /** The app goes to the background and comes back: the screen stops and starts again. */
    private fun backgroundAndReturn() {
        // restart() between stop and resume is how a return from the background reaches the
        // activity.
        controller!!.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val MessagingActivity.screen: Fragment?
        get() = supportFragmentManager.fragments.lastOrNull { it.id == R.id.messagingContainer && !it.isHidden }

    /** The rows of the visible list, laid out as the screen would. */
    private fun MessagingActivity.rows(): List<View> {
        val list = screen?.view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return emptyList()
        // A RecyclerView creates children only for the space it has. 4000 px of height lets every
        // row of these short lists be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Either a bold typeface or a fake-bold paint counts as bold.
     */
    private fun TextView.isBold() = (typeface?.style ?: 0) and Typeface.BOLD != 0 || paint.isFakeBoldText

    private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun View.text(id: Int): String = findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun MessagingActivity.row(subject: String): View = rows().first { it.text(R.id.subject) == subject }

    /** The answer to the alert or dialog on screen whose positive button reads [positive] (the newest one if null). */
    private fun answerDialog(button: Int, positive: String? = null) {
        // Only dialogs still showing count, because dismissed ones stay in the shadow's list.
        fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
            it.isShowing && (positive == null || it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == positive)
        }
        waitFor("a dialog") { dialog() != null }
        dialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MessagingActivity.snackbarText(): String =
        findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString().orEmpty()

    private fun MessagingActivity.openInbox(count: Int): MessagingActivity = apply {
        // A row's body text appears only once its details are in. With count 0 this waits only for
        // the list screen.
        waitFor("the inbox") { screen is MessageListFragment && rows().count { it.text(R.id.body).isNotEmpty() } == count }
    }

    private fun MessagingActivity.tab(index: Int) {
        screen!!.requireView().findViewById<TabLayout>(R.id.tabsMessaging).getTabAt(index)!!.select()
    }

    private fun MessagingActivity.bottomAction(id: Int) {
        // The message's actions appear in the bottom navigation only after the message view is set
        // up.
        waitFor("the message's actions") { bottomNavigation.menu.findItem(id) != null }
        bottomNavigation.findViewById<View>(id).performClick()
    }

    private fun MessagingActivity.compose(): View {
        // Compose counts as ready once its send item is in the toolbar.
        waitFor("the compose screen") { screen is ComposeMessageFragment && toolbar!!.menu.findItem(R.id.send) != null }
        return screen!!.requireView()
    }

    private fun MessagingActivity.sendButton(): View {
        waitFor("the send button") { toolbar!!.menu.findItem(R.id.send) != null }
        // The action view is the button that is clicked and enabled, not the menu item.
        return toolbar!!.menu.findItem(R.id.send).actionView!!
    }

    private fun View.chips(id: Int): List<String> =
        findViewById<ChipGroup>(id).children().map { (it as Chip).text.toString() }

    /** Back from Compose (discarding the draft) and from the message, to the list. */
    private fun MessagingActivity.leaveComposeAndMessage() {
        onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The discard question is asked only for a draft with content, so it is answered only if
        // shown.
        if (ShadowDialog.getLatestDialog()?.isShowing == true) answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("the message") { screen is MessageViewFragment }
        assertTrue(bottomNavigation.visibility == View.VISIBLE && bottomNavigation.menu.findItem(R.id.btm_nav_trash) != null)
        onBackPressed()
        waitFor("the list") { screen is MessageListFragment }
    }

    /** Picks a contact in the contacts screen opened for a recipient. */
    private fun MessagingActivity.pickRecipient(name: String) {
        screen!!.requireView().findViewById<View>(R.id.addRecipientButton).performClick()
        waitFor("the contacts") { screen is ContactsViewFragment && rows().any { it.text(R.id.contactName) == name } }
        rows().first { it.text(R.id.contactName) == name }.performClick()
        waitFor("the recipient") { screen is ComposeMessageFragment && name in screen!!.requireView().chips(R.id.recipientChipGroup) }
    }

    private fun MessagingActivity.subjects(): List<String> = rows().map { it.text(R.id.subject) }.filter { it.isNotEmpty() }

    @Test
    fun inboxTabsRefreshAndCache() {
        portal.deliver("p2", listOf("p1"), "Lab results", "Your results are ready")
        portal.deliver("p3", listOf("p1"), "Appointment", "See you Monday")
        // Index 1 is "Appointment", so it is the read one and "Lab results" stays unread.
        portal.box("p1", "inbox")[1].reviewed = true
        portal.deliver("p1", listOf("p2"), "Question", "When do we meet?")
        // Robolectric's clock is set to the real time, so a message sent just now counts as today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the device's clock reads now

        val activity = openMessaging()
        // Two rows are expected: "Question" went from p1 to p2, so it is not in p1's inbox.
        waitFor("the inbox with its details") { activity.rows().count { it.text(R.id.body).isNotEmpty() } == 2 }
        val unread = activity.rows().first { it.text(R.id.subject) == "Lab results" }
        assertEquals("Ann Lee", unread.text(R.id.name))
        assertEquals("Your results are ready", unread.text(R.id.body))
        // Sent now, with a nine-digit fraction: today, shown by its time.
        val sent = Date.from(Instant.parse(portal.box("p1", "inbox").first { it.subject == "Lab results" }.timeSent))
        assertEquals(DateFormat.getTimeFormat(context).format(sent), unread.text(R.id.date))
        assertTrue(unread.findViewById<TextView>(R.id.subject).isBold())
        val read = activity.rows().first { it.text(R.id.subject) == "Appointment" }
        assertFalse(read.findViewById<TextView>(R.id.subject).isBold())

        // The Sent tab shows the sent box.
        val tabs = activity.screen!!.requireView().findViewById<TabLayout>(R.id.tabsMessaging)
        assertEquals(listOf("Inbox", "Sent", "Trash"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        waitFor("the sent box") { activity.screen is SentFragment && activity.subjects() == listOf("Question") }
        // Back from the background, the same Sent list stays: re-adding the tabs switches no list.
        val sentList = activity.screen
        backgroundAndReturn()
        // The same fragment instance shows after the restart, so the tabs were not rebuilt into a
        // new list.
        assertSame(sentList, activity.screen)

        // Back in the inbox, the list comes from the cache; pulling to refresh asks the server again.
        activity.screen!!.requireView().findViewById<TabLayout>(R.id.tabsMessaging).getTabAt(0)!!.select()
        portal.deliver("p2", listOf("p1"), "New results", "More results")
        // "New results" is on the portal but not in the list, which shows the cache was used.
        waitFor("the cached inbox") { activity.subjects().toSet() == setOf("Lab results", "Appointment") }
        val inbox = activity.screen as MessageListFragment
        // Sets the spinner as a real pull would, before calling the refresh handler.
        inbox.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        inbox.onRefresh()
        waitFor("the refreshed inbox") { "New results" in activity.subjects() }
    }

    @Test
    fun filterShowsUnreadOrAttachmentsUnderAnActionModeTitle() {
        portal.deliver("p2", listOf("p1"), "Lab results", "Your results are ready", "lab.pdf", "application/pdf", byteArrayOf(1))
        portal.deliver("p3", listOf("p1"), "Appointment", "See you Monday")
        // Index 0 is "Lab results", so "Appointment" is the only unread message.
        portal.box("p1", "inbox")[0].reviewed = true
        val activity = openMessaging().openInbox(2)

        activity.toolbar!!.menu.performIdentifierAction(R.id.menu_filter, 0)
        waitFor("the filter sheet") { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.filterOptionUnread).performClick()
        waitFor("the unread messages") { activity.subjects() == listOf("Appointment") }
        val actionBar = activity.findViewById<ActionBarContextView>(androidx.appcompat.R.id.action_mode_bar)
        assertEquals("Unread in Inbox", actionBar.title.toString())

        activity.findViewById<View>(androidx.appcompat.R.id.action_mode_close_button).performClick()
        waitFor("the whole list") { activity.subjects().size == 2 }

        activity.toolbar!!.menu.performIdentifierAction(R.id.menu_filter, 0)
        // The first sheet may still be the latest dialog, so only a showing one will do.
        waitFor("the filter sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.filterOptionAttachments).performClick()
        waitFor("the messages with attachments") { activity.subjects() == listOf("Lab results") }
        assertTrue(activity.row("Lab results").findViewById<View>(R.id.attachments).visibility == View.VISIBLE)
    }

    @Test
    fun messageShowsItsDetailsAndAnAttachmentDownloadsOnceAndOpens() {
        portal.deliver("p2", listOf("p1"), "Lab results", "<p>Your results are ready</p>", "lab.pdf", "application/pdf", byteArrayOf(7, 8))
        val activity = openMessaging().openInbox(1)
        activity.row("Lab results").performClick()
        waitFor("the message") { activity.screen is MessageViewFragment }
        val view = activity.screen!!.requireView()
        assertEquals("From: Ann Lee", view.text(R.id.senderName))
        assertEquals("To: Pat Doe", view.text(R.id.recipientName))
        assertEquals("Subject: Lab results", view.text(R.id.messageSubject))
        assertTrue(view.text(R.id.messageTimeSent).startsWith("Sent: "))
        val body = shadowOf(view.findViewById<WebView>(R.id.webViewMessageDetail)).lastLoadData
        // The body is loaded into the WebView base64-encoded.
        assertEquals("<p>Your results are ready</p>", String(Base64.decode(body.data, Base64.DEFAULT)))

        val attachment = view.findViewById<LinearLayout>(R.id.attachmentLayout).getChildAt(0)
        assertEquals("lab.pdf", attachment.text(R.id.attachmentTitle))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        attachment.findViewById<View>(R.id.attachmentTitle).performClick()
        waitFor("the attachment to open") { app.peekNextStartedActivity() != null }
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The opened content URI serves the bytes the portal stored, 7 and 8.
        assertEquals(listOf<Byte>(7, 8), context.contentResolver.openInputStream(opened.data!!)!!.readBytes().toList())

        // Once downloaded it opens from the device, even when the portal no longer answers.
        HLSharePreference.setMessagingSessionCookie("cloud-session=gone", context)
        attachment.findViewById<View>(R.id.attachmentTitle).performClick()
        waitFor("the attachment to open again") { app.peekNextStartedActivity() != null }
        assertEquals(opened.data, app.nextStartedActivity.data)
    }

    @Test
    fun messagesMoveToTrashAndAreDeletedEachConfirmed() {
        portal.deliver("p2", listOf("p1"), "Lab results", "Your results are ready")
        portal.deliver("p3", listOf("p1"), "Appointment", "See you Monday")
        val activity = openMessaging().openInbox(2)

        activity.row("Lab results").performClick()
        activity.bottomAction(R.id.btm_nav_trash)
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Move to trash")
        waitFor("the move to the trash") { portal.box("p1", "trash").size == 1 }
        waitFor("the refreshed inbox") { activity.screen is MessageListFragment && activity.subjects() == listOf("Appointment") }

        activity.tab(2)
        // A row opens once its details are in.
        waitFor("the trash") { activity.subjects() == listOf("Lab results") && activity.row("Lab results").text(R.id.body).isNotEmpty() }
        activity.row("Lab results").performClick()
        activity.bottomAction(R.id.btm_nav_delete)
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Delete")
        waitFor("the delete") { portal.box("p1", "trash").isEmpty() }
        waitFor("the refreshed trash") { activity.screen is MessageListFragment && activity.subjects().isEmpty() }

        // Swiping a trash message away asks first; declining keeps it.
        portal.box("p1", "inbox").forEach { it.box = "trash" }
        (activity.screen as MessageListFragment).onRefresh()
        waitFor("the trash with its details") { activity.subjects() == listOf("Appointment") &&
            activity.rows().count { it.text(R.id.body).isNotEmpty() } == 1 }
        val list = activity.screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The screen goes through background and return before the swipe, so the swipe handling
        // must outlive the restart.
        backgroundAndReturn()
        // ItemTouchHelper attaches itself as an item decoration, so the swipe helper is found
        // there.
        val swipe = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // mCallback is private in ItemTouchHelper, so reflection is used to call onSwiped
        // directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(swipe) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        answerDialog(DialogInterface.BUTTON_NEGATIVE, "Delete")
        assertEquals(1, portal.box("p1", "trash").size)

        // Confirmed, it goes; the reload's "Loading messages" is hidden even if it waited behind "Message deleted".
        portal.deliver("p2", listOf("p1"), "Reminder", "Bring your card")
        portal.box("p1", "inbox").forEach { it.box = "trash" }
        (activity.screen as MessageListFragment).onRefresh()
        // Both rows need their details before the swipe.
        waitFor("the trash with its details") { activity.rows().count { it.text(R.id.body).isNotEmpty() } == 2 }
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Delete")
        waitFor("the refreshed trash") { portal.box("p1", "trash").size == 1 && activity.subjects().size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("", activity.snackbarText())
    }

    @Test
    fun aMessageRestoredAndAFailedDeleteRetriedOnceFromTheMessageView() {
        portal.deliver("p2", listOf("p1"), "Lab results", "Your results are ready")
        portal.deliver("p3", listOf("p1"), "Appointment", "See you Monday")
        // Index 0 is "Lab results", which starts in the trash, so the inbox shows one message.
        portal.box("p1", "inbox")[0].box = "trash"
        val activity = openMessaging().openInbox(1)
        activity.tab(2)
        waitFor("the trash") { activity.screen is TrashFragment && activity.rows().count { it.text(R.id.body).isNotEmpty() } == 1 }
        activity.row("Lab results").performClick()
        waitFor("the message") { activity.screen is MessageViewFragment }
        // The restore is done after a background and return, on the restarted message view.
        backgroundAndReturn()
        activity.bottomAction(R.id.btm_nav_move)
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Move to inbox")
        // The snackbar may be gone by now, so the set of those seen is checked.
        waitFor("the restore") { "Message moved to inbox" in snackbars && activity.screen is MessageListFragment }
        assertEquals(setOf("Lab results", "Appointment"), portal.box("p1", "inbox").map { it.subject }.toSet())

        // A stale CSRF token refuses the delete: one Retry is offered, and it deletes once the token is good.
        portal.box("p1", "inbox")[0].box = "trash"
        (activity.screen as MessageListFragment).onRefresh()
        waitFor("the trash") { activity.rows().count { it.text(R.id.body).isNotEmpty() } == 1 }
        activity.row("Lab results").performClick()
        // The token goes stale only after the row is open, so it is the delete that is refused.
        HLSharePreference.setIqhCsrfCookie("iqh_csrf=stale", context)
        activity.bottomAction(R.id.btm_nav_delete)
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Delete")
        fun retries() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .count { it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "Retry" }
        waitFor("the retry") { retries() > 0 }
        HLSharePreference.setIqhCsrfCookie("iqh_csrf=t1", context)
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Retry")
        waitFor("the delete") { portal.box("p1", "trash").isEmpty() && activity.screen is MessageListFragment }
        // After the successful retry no Retry dialog is left showing.
        assertEquals(0, retries())
    }

    @Test
    fun searchShowsContactsAndMessagesAndViewMoreOpensTheContacts() {
        // With Ann Lee these make four contacts containing "an", one more than the search lists.
        listOf("p4" to "Anna Bell", "p5" to "Annie Cole", "p6" to "Joanne Fox").forEach { (id, name) ->
            portal.addPerson(id, name)
            portal.addContact("p1", id)
        }
        portal.deliver("p2", listOf("p1"), "Annual checkup", "Book a visit")
        portal.deliver("p3", listOf("p1"), "Appointment", "See you Monday")
        val activity = openMessaging().openInbox(2)

        activity.toolbar!!.menu.performIdentifierAction(R.id.menu_search, 0)
        waitFor("the search") { activity.screen is MessageSearchFragment }
        val search = activity.toolbar!!.children().filterIsInstance<SearchView>().first()
        search.setQuery("an", false)
        waitFor("the results") { activity.rows().any { it.text(R.id.subject) == "Annual checkup" } &&
            activity.rows().any { it.findViewById<Button>(R.id.button) != null } }
        val rows = activity.rows()
        assertEquals("Contacts", rows[0].text(R.id.headerText))
        // Rows 1 to 3 hold three of the four matching contacts, and row 4 is the link to the rest.
        assertEquals(3, rows.subList(1, 4).map { it.text(R.id.contactName) }.filter { it.contains("an", true) }.size)
        assertEquals("View more contacts", (rows[4].findViewById<Button>(R.id.button)).text.toString())
        assertEquals("Messages", rows[5].text(R.id.headerText))
        // Only "Annual checkup" contains "an" in its subject or body.
        assertEquals(listOf("Annual checkup"), rows.drop(6).map { it.text(R.id.subject) })
        val highlighted = rows[6].findViewById<TextView>(R.id.subject).text as Spanned
        assertTrue(highlighted.getSpans(0, highlighted.length, Any::class.java).isNotEmpty())

        // A one-letter query shows neither contacts nor messages.
        search.setQuery("a", false)
        waitFor("no results") { activity.rows().none { it.text(R.id.subject).isNotEmpty() || it.text(R.id.contactName).isNotEmpty() } }

        search.setQuery("an", false)
        waitFor("the link") { activity.rows().any { it.findViewById<Button>(R.id.button) != null } }
        activity.rows().first { it.findViewById<Button>(R.id.button) != null }.findViewById<Button>(R.id.button).performClick()
        waitFor("the contacts with the query") {
            // The contacts screen opens filtered by the query and shows all four matches.
            activity.screen is ContactsViewFragment && activity.rows().map { it.text(R.id.contactName) }.toSet() == setOf("Ann Lee", "Anna Bell", "Annie Cole", "Joanne Fox")
        }
    }

    @Test
    fun contactsHaveLetterHeadersFilterRefreshAndStartAMessage() {
        portal.addPerson("p4", "Anna Bell")
        portal.addContact("p1", "p4")
        val activity = openMessaging().openInbox(0)
        activity.openContacts(null)
        // Ann Lee, Anna Bell and Bob Ray.
        waitFor("the contacts") { activity.rows().size == 3 }
        val rows = activity.rows()
        assertEquals(setOf("Ann Lee", "Anna Bell"), rows.take(2).map { it.text(R.id.contactName) }.toSet())
        assertEquals("Bob Ray", rows[2].text(R.id.contactName))
        // A letter header shows only on the first contact of each letter.
        assertEquals(listOf("A", "", "B"), rows.map { row ->
            row.findViewById<TextView>(R.id.contactHeader).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" } })

        portal.addPerson("p5", "Cara Diaz")
        portal.addContact("p1", "p5")
        // Adding p3 again renames the existing contact, so the refresh must show "Bob Roy".
        portal.addPerson("p3", "Bob Roy")
        (activity.screen as ContactsViewFragment).onRefresh()
        waitFor("the refreshed contacts") { activity.rows().size == 4 }
        assertEquals("Bob Roy", activity.rows()[2].text(R.id.contactName))

        activity.toolbar!!.menu.findItem(R.id.menu_search).expandActionView()
        (activity.toolbar!!.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("bo", false)
        waitFor("the filtered contacts") { activity.rows().map { it.text(R.id.contactName) } == listOf("Bob Roy") }
        activity.rows()[0].performClick()
        waitFor("a message to the contact") { activity.screen is ComposeMessageFragment }
        val chips = activity.screen!!.requireView().findViewById<ChipGroup>(R.id.recipientChipGroup)
        waitFor("the recipient") { chips.childCount == 1 }
        assertEquals("Bob Roy", (chips.getChildAt(0) as Chip).text.toString())
    }

    @Test
    fun forcedLogoutEndsMessagingAndSignsThePortalOut() {
        val site = PortalScreenSupport(server)
        portal.addSession(site.session, "p1", "t1")
        portal.deliver("p2", listOf("p1"), "Lab results", "Your results are ready")
        val portalScreen = site.open()
        site.signIn()
        CookieManager.getInstance().setCookie(site.baseUrl, "iqh_csrf=t1")
        site.pageFinished(portalScreen)
        // Messaging's session cookie is taken from the portal's sign-in.
        site.awaitMain { HLSharePreference.getMessagingSessionCookie(context) == "cloud-session=${site.session}" }
        // The portal goes to its messaging page.
        (site.web(portalScreen).webViewClient as HLBaseWebViewClient).mLoadingUrlPresenterImpl
            .loadUrl(portalScreen.mWebView, "${site.baseUrl}/messaging/", portalScreen)
        // The portal's messaging page starts the messaging screen for a result. That intent opens
        // it here.
        val started = shadowOf(portalScreen).nextStartedActivityForResult
        val activity = openMessaging(started.intent).openInbox(1)

        // The portal session ends: the next action is refused and messaging ends with the logged-out result.
        HLSharePreference.setMessagingSessionCookie("cloud-session=expired", context)
        activity.row("Lab results").performClick()
        activity.bottomAction(R.id.btm_nav_trash)
        // The positive button's text is not checked here, so the newest dialog is answered.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("messaging to end") { activity.isFinishing }
        assertEquals(MessagingActivity.RESULT_LOGGED_OUT, shadowOf(activity).resultCode)

        // The logged-out result handed back to the portal screen makes it finish too.
        shadowOf(portalScreen).receiveResult(started.intent, shadowOf(activity).resultCode, null)
        site.settle()
        assertTrue(portalScreen.isFinishing)
    }

    @Test
    fun newMessageChoosesTheSenderFirstAddsRecipientChipsAndEnablesSend() {
        portal.addPerson("p4", "Kim Doe")
        // Two proxies, p1 themself and p4, so the sender has to be chosen.
        portal.addProxy("p1", "p1")
        portal.addProxy("p1", "p4")
        val activity = openMessaging().openInbox(0)
        waitFor("the proxies") { Proxies.proxyCount() == 2 }
        activity.findViewById<View>(R.id.composeFab).performClick()
        val compose = activity.compose()
        // Attachments are off: no Attach button nor its word.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.addAttachmentButton, R.id.addAttachmentWord).map { compose.findViewById<View>(it).visibility })

        // With several proxies, who sends must be chosen first.
        compose.findViewById<View>(R.id.addRecipientButton).performClick()
        waitFor("the sender warning") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(activity.screen is ComposeMessageFragment)
        ShadowDialog.getLatestDialog().dismiss()
        // Clears the shadow's dialog history so the latest dialog is the proxy switcher.
        ShadowDialog.reset()
        compose.findViewById<View>(R.id.selectProxyButton).performClick()
        waitFor("the proxy switcher") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        waitFor("the sender") { compose.chips(R.id.proxyChipGroup) == listOf("Kim Doe") }

        compose.findViewById<EditText>(R.id.subjectEditText).setText("Hello")
        compose.findViewById<EditText>(R.id.bodyEditText).setText("How are you?")
        // With no recipient, send stays disabled even with a subject and body.
        assertFalse(activity.sendButton().isEnabled)
        activity.pickRecipient("Bob Ray")
        // The site allows one recipient: a new one replaces the chip.
        activity.pickRecipient("Ann Lee")
        assertEquals(listOf("Ann Lee"), compose.chips(R.id.recipientChipGroup))
        waitFor("send to be enabled") { activity.sendButton().isEnabled }

        (compose.findViewById<ChipGroup>(R.id.recipientChipGroup).getChildAt(0) as Chip).performCloseIconClick()
        waitFor("send to be disabled") { !activity.sendButton().isEnabled }
        assertTrue(compose.chips(R.id.recipientChipGroup).isEmpty())
    }

    @Test
    fun sentMessageReachesTheRecipientAndTheSentList() {
        server.area(PortalFeaturesEndpoints::class.java).setMessagingFeature("attachmentsEnabled", true)
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        portal.addProxy("p1", "p1")
        val activity = openMessaging().openInbox(0)
        activity.tab(1)
        // Even an empty sent box shows a row.
        waitFor("the empty sent list") { activity.screen is SentFragment && activity.rows().isNotEmpty() }
        waitFor("the proxies") { Proxies.proxyCount() == 1 }

        activity.findViewById<View>(R.id.composeFab).performClick()
        val compose = activity.compose()
        activity.pickRecipient("Ann Lee")
        // A recipient alone does not enable send.
        assertFalse(activity.sendButton().isEnabled)
        compose.findViewById<EditText>(R.id.subjectEditText).setText("Hello")
        compose.findViewById<EditText>(R.id.bodyEditText).setText("How are you?")
        assertTrue(activity.sendButton().isEnabled)
        compose.findViewById<View>(R.id.addAttachmentButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/report.pdf")))
        val row = { compose.findViewById<RecyclerView>(R.id.attachmentRecyclerView).findViewHolderForAdapterPosition(0)?.itemView }
        waitFor("the attachment") { row()?.text(R.id.fileName) == "report.pdf" }
        val (subject, body) = listOf(R.id.subjectEditText, R.id.bodyEditText).map { compose.findViewById<View>(it).let { field ->
            IntArray(2).also(field::getLocationInWindow)[1].let { top -> top..top + field.height } } }
        // The body sits below the subject and ends within the window, so the attachment row does
        // not push it off screen.
        assertTrue("subject $subject, body $body", body.first >= subject.last && body.last <= compose.rootView.height)
        activity.sendButton().performClick()
        val seen = mutableListOf<Int>() // the row's spinner (and check, when a frame shows it before Compose closes)
        val end = System.currentTimeMillis() + 10_000
        // One task at a time, so a frame where the spinner shows is not skipped over.
        while (activity.screen is ComposeMessageFragment && System.currentTimeMillis() < end) {
            listOf(R.id.spinner, R.id.attachmentUploadIndicator).filterTo(seen) { it !in seen && row()?.findViewById<View>(it)?.visibility == View.VISIBLE }
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertEquals(R.id.spinner, seen.firstOrNull())
        waitFor("the message to leave") { activity.screen is SentFragment && activity.subjects() == listOf("Hello") }
        assertEquals(listOf("Hello"), portal.box("p2", "inbox").map { it.subject })
        assertEquals(listOf("report.pdf"), portal.box("p2", "inbox")[0].mediaIds.map { portal.upload(it).name })
        assertEquals(listOf("How are you?"), portal.box("p1", "sent").map { it.contents })
    }

    @Test
    fun replyReplyAllAndForwardOpenComposeWithTheirRecipientsAndSendToTheirPath() {
        // Reply all is offered only when sending to several recipients is enabled.
        server.area(PortalFeaturesEndpoints::class.java).setMessagingFeature("sendToMultipleRecipientsEnabled", true)
        // p1 and p3 both received it, so reply all goes to the sender and to Bob Ray.
        portal.deliver("p2", listOf("p1", "p3"), "Lab results", "Your results are ready")
        val activity = openMessaging().openInbox(1)
        activity.row("Lab results").performClick()

        activity.bottomAction(R.id.btm_nav_forward)
        var compose = activity.compose()
        assertEquals("Forward", activity.toolbar!!.title.toString())
        assertTrue(compose.chips(R.id.recipientChipGroup).isEmpty())
        // The message's actions stay off Compose and Contacts, also back from Contacts.
        assertEquals(View.GONE, activity.bottomNavigation.visibility)
        activity.pickRecipient("Bob Ray")
        assertEquals(View.GONE, activity.bottomNavigation.visibility)
        activity.leaveComposeAndMessage()

        activity.row("Lab results").performClick()
        // Reply all waits until the view model has both recipients.
        waitFor("the reply-all recipients") { activity.screen is MessageViewFragment &&
            (activity.screen as MessageViewFragment).viewModel.replyAllContactList?.size == 2 }
        activity.bottomAction(R.id.btm_nav_reply_all)
        compose = activity.compose()
        assertEquals("Reply all", activity.toolbar!!.title.toString())
        assertEquals(setOf("Ann Lee", "Bob Ray"), compose.chips(R.id.recipientChipGroup).toSet())
        activity.leaveComposeAndMessage()

        activity.row("Lab results").performClick()
        activity.bottomAction(R.id.btm_nav_reply)
        compose = activity.compose()
        assertEquals("Reply", activity.toolbar!!.title.toString())
        assertEquals(listOf("Ann Lee"), compose.chips(R.id.recipientChipGroup))
        assertTrue(compose.text(R.id.subjectEditText).contains("Lab results"))
        // The reply shows the original message's text for reference.
        assertEquals("Your results are ready", compose.text(R.id.previousMessageContent))
        compose.findViewById<View>(R.id.togglePreviousMessageButton).performClick()
        compose.findViewById<EditText>(R.id.bodyEditText).setText("Thank you")
        activity.sendButton().performClick()
        waitFor("the reply") { portal.box("p2", "inbox").any { it.contents == "Thank you" } }
    }

    @Test
    fun backAsksBeforeDiscardingADraftAndLeavesAnEmptyOneAtOnce() {
        val activity = openMessaging().openInbox(0)
        activity.findViewById<View>(R.id.composeFab).performClick()
        activity.compose()
        // An empty draft leaves at once without asking.
        activity.onBackPressed()
        waitFor("the list") { activity.screen is MessageListFragment }

        activity.findViewById<View>(R.id.composeFab).performClick()
        activity.compose().findViewById<EditText>(R.id.subjectEditText).setText("Draft")
        activity.onBackPressed()
        // Declining the discard keeps the draft open in Compose.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.screen is ComposeMessageFragment)
        activity.onBackPressed()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("the list") { activity.screen is MessageListFragment }
    }

    @Test
    fun sensitiveMessageAsksWhoMayViewItConfirmsAndRemembersDontAskAgain() {
        // With sensitive messaging on, sending first asks who may view the message.
        server.area(PortalFeaturesEndpoints::class.java).setMessagingFeature("sensitiveMessagingEnabled", true)
        portal.addPerson("p4", "Kim Doe")
        portal.addAuthorizedUser("p1", "p4")
        portal.addPerson("p5", "Zoe Ward")
        portal.addAuthorizedUser("p1", "p5")
        portal.addProxy("p1", "p1")
        val activity = openMessaging().openInbox(0)
        waitFor("the proxies") { Proxies.proxyCount() == 1 }
        activity.findViewById<View>(R.id.composeFab).performClick()
        val compose = activity.compose()
        activity.pickRecipient("Ann Lee")
        compose.findViewById<EditText>(R.id.subjectEditText).setText("Results")
        compose.findViewById<EditText>(R.id.bodyEditText).setText("Private")
        activity.sendButton().performClick()

        waitFor("who may view it") { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any { it.isShowing && it.listView != null } }
        // Position 0 is Kim Doe, as the confirmation below shows.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }.listView.let { it.performItemClick(it, 0, 0) }
        answerDialog(DialogInterface.BUTTON_POSITIVE, "OK")
        // Nothing is sent until the confirmation is answered.
        assertTrue(portal.box("p2", "inbox").isEmpty())

        waitFor("the confirmation") { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.doNotAskAgain) != null } }
        val confirmation = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.doNotAskAgain) != null }
        assertEquals("Kim Doe", confirmation.findViewById<TextView>(R.id.authorizedUserList).text.toString())
        confirmation.findViewById<CheckBox>(R.id.doNotAskAgain).isChecked = true
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Send")
        waitFor("the message") { portal.box("p2", "inbox").isNotEmpty() }
        assertEquals(listOf("Kim Doe"), portal.box("p2", "inbox")[0].viewableBy)
        // "Don't ask again" is stored as a preference flag.
        assertTrue(HLSharePreference.getSensitiveMessagingDialogFlag(context))
    }

    /** The device's documents, as the system picker hands them out: name, size, type and bytes. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "application/pdf"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val name = uri.lastPathSegment!!
            // big.pdf reports 11 × 1024 × 1024 = 11,534,336 bytes, over the 10 MB limit. Every
            // other file reports 3 bytes.
            val values = mapOf(OpenableColumns.DISPLAY_NAME to name, OpenableColumns.SIZE to if (name == "big.pdf") 11L * 1024 * 1024 else 3L)
            val columns = projection ?: values.keys.toTypedArray()
            // gone.pdf gives a cursor with no row, so its name and size can't be read.
            return MatrixCursor(columns).apply { if (name != "gone.pdf") addRow(columns.map { values[it] }) }
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Writes the 3 bytes that SIZE reports for every name but big.pdf.
            val file = File(context!!.cacheDir, uri.lastPathSegment!!).apply { writeBytes(byteArrayOf(1, 2, 3)) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun attachmentsAreAddedRefusedAndRemoved() {
        server.area(PortalFeaturesEndpoints::class.java).setMessagingFeature("attachmentsEnabled", true)
        portal.addProxy("p1", "p1")
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val activity = openMessaging().openInbox(0)
        waitFor("the proxies") { Proxies.proxyCount() == 1 }
        activity.findViewById<View>(R.id.composeFab).performClick()
        val compose = activity.compose()
        val attachments = compose.findViewById<RecyclerView>(R.id.attachmentRecyclerView)
        fun pick(name: String) {
            compose.findViewById<View>(R.id.addAttachmentButton).performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/$name")))
            // The list has no adapter until the first attachment is added.
            waitFor("the attachment list") { attachments.adapter != null }
        }
        fun names(): List<String> {
            attachments.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            attachments.layout(0, 0, 1080, 4000)
            return attachments.children().map { it.text(R.id.fileName) }
        }

        pick("report.pdf")
        waitFor("the attachment") { names() == listOf("report.pdf") }
        assertTrue(attachments.getChildAt(0).text(R.id.fileSize).isNotEmpty())
        // Picking the same document again is refused as a duplicate.
        pick("report.pdf")
        waitFor("the duplicate refused") { "This file is already attached." in snackbars }
        pick("big.pdf")
        waitFor("the large file refused") { "Files over 10 MB can't be attached." in snackbars }
        pick("gone.pdf")
        waitFor("the unreadable file refused") { "This file could not be attached." in snackbars }
        pick("notes.pdf")
        waitFor("two attachments") { names() == listOf("report.pdf", "notes.pdf") }
        attachments.getChildAt(1).findViewById<View>(R.id.deleteAttachmentButton).performClick()
        waitFor("one attachment") { names() == listOf("report.pdf") }
    }
}
