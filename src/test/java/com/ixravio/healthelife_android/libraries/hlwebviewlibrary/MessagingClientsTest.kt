/*
 * Runs the messaging clients against a local MessagingEndpoints portal. It sends new messages and
 * replies, including attachment upload, and parses upload answers. It moves and deletes messages,
 * with results delivered to subscribers bound to an activity. It serves message lists from a cache
 * until that cache is invalidated. Before each test, signIn seeds four people and a session for p1
 * and stores matching cookies; after it, stop closes the server. Suspending calls run under
 * runBlocking, then the main looper is idled so posted results reach subscribers before
 * assertions.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Recipient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.SendableMessage
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.UploadedAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.MoveMessageClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.SendMessageClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.UploadAttachmentClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.MessageListViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.MessagingEndpoints
import server.ServerReplacement

@RunWith(RobolectricTestRunner::class)
class MessagingClientsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Started afresh in signIn and closed in stop, so portal state never carries over between
     * tests.
     */
    private lateinit var server: ServerReplacement
    private lateinit var portal: MessagingEndpoints
    private lateinit var owner: FragmentActivity

    @Before
    fun signIn() {
        server = ServerReplacement.start()
        portal = server.area(MessagingEndpoints::class.java)
        // p1 is the signed-in user; the other three act as recipients, senders or an authorized
        // viewer.
        portal.addPerson("p1", "Ann Lee")
        portal.addPerson("p2", "Bob Roy")
        portal.addPerson("p3", "Cy Dale")
        portal.addPerson("p4", "Di Fox")
        // Session s1 belongs to p1 with CSRF token tok; the cookies stored below match these
        // values.
        portal.addSession("s1", "p1", "tok")
        HLSharePreference.setPushRegistrationHost(server.url("/push/register"), context)
        HLSharePreference.setSessionCookie("cloud-session=s1", context)
        HLSharePreference.setMessagingSessionCookie("cloud-session=s1", context)
        HLSharePreference.setIqhCsrfCookie("iqh_csrf=tok", context)
        // A started activity serves as the lifecycle owner for result subscriptions.
        owner = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.close()

    /**
     * Drains the main looper, which is where subscribers receive send and move results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes real content into the cache directory so attachments have a file for Uri.fromFile to
     * point at.
     */
    private fun file(name: String, text: String) = File(context.cacheDir, name).apply { writeText(text) }

    @Test
    fun theSendFormReachesThePortalAndItsOutcomeIsReported() {
        // Makes p4 an authorized user of p1 on the portal, matching the AuthorizedUser selected
        // below.
        portal.addAuthorizedUser("p1", "p4")
        val outcomes = mutableListOf<CompletionStatus>()
        // Success is recorded as SUCCESS and failures by their status, so outcomes lists every
        // send in order.
        SendMessageClient.subscribeToSendMessageResults(owner, { outcomes += CompletionStatus.SUCCESS }, { outcomes += it })
        // Each send runs to completion and then idles the looper, so its outcome is recorded
        // before the next assertion.
        val send = { message: SendableMessage -> runBlocking { SendMessageClient.sendMessage(context, message) }; idle() }

        // A new message: the person comes from /home, the attachment is uploaded first, then the form is posted.
        val scan = file("scan.pdf", "%PDF scan")
        send(SendMessageClient.createStandaloneMessage().apply {
            recipients += listOf(Recipient("Bob Roy", "p2"), Recipient("Cy Dale", "p3"))
            subject = "Results"
            contents = "<p>See attached</p>"
            authorizedUsers = listOf(AuthorizedUser("p4", "Di Fox", "Fox, Di", selected = true))
            attachments = mutableListOf(ComposeAttachment(Uri.fromFile(scan), "scan.pdf", "application/pdf", scan.length()))
        })
        assertEquals(listOf(CompletionStatus.SUCCESS), outcomes)
        // single() also asserts that exactly one message reached p1's sent box.
        val sent = portal.box("p1", "sent").single()
        assertEquals(listOf("p2", "p3"), sent.recipientIds)
        assertEquals(listOf("Di Fox"), sent.viewableBy)
        // The stored upload holds the file's text, and its id is the message's only media id.
        assertEquals("%PDF scan", String(portal.upload(sent.mediaIds.single()).bytes))
        assertEquals("Results", portal.box("p2", "inbox").single().subject)
        assertEquals("Results", portal.box("p3", "inbox").single().subject)

        // A reply is sent as the replier with the viewers of the original; with no attachment the formset still
        // declares its one empty slot.
        portal.deliver("p2", listOf("p1"), "Question", "Are you in?")
        // The reply points at p1's only inbox message and carries Di Fox as the viewer list.
        val reply = SendMessageClient.createReplyMessage("Ann Lee", "p1", portal.box("p1", "inbox").single().id, listOf("Di Fox"))
        assertEquals("p1", reply.personID)
        assertEquals(listOf("Di Fox"), reply.viewableByUsers)
        reply.recipients += Recipient("Bob Roy", "p2")
        reply.subject = "Re: Question"
        reply.contents = "Yes"
        send(reply)
        // Both sends so far produced one recorded outcome each.
        assertEquals(2, outcomes.size)
        assertEquals("Re: Question", portal.box("p2", "inbox").last().subject)
        assertTrue(portal.box("p2", "inbox").last().mediaIds.isEmpty())

        // A refused form is reported with the portal's status; a failed upload stops the send before the form.
        HLSharePreference.setIqhCsrfCookie("iqh_csrf=stale", context)
        // The cookie no longer matches the session's token, and the refusal arrives as FORBIDDEN.
        send(reply)
        assertEquals(CompletionStatus.FORBIDDEN, outcomes.last())
        reply.attachments = mutableListOf(ComposeAttachment(Uri.fromFile(file("note.txt", "note")), "note.txt", "text/plain", 4L))
        // With the cookie still stale, this send with an attachment ends in a non-success status.
        // p1's sent box still holds only the first two messages.
        send(reply)
        assertEquals(4, outcomes.size)
        assertTrue(outcomes.last() != CompletionStatus.SUCCESS)
        assertEquals(2, portal.box("p1", "sent").size)
    }

    @Test
    fun uploadAnswersAreReadAsJsonThenHtmlAndMediaIdsAreWrapped() {
        // A function reference, so each case calls the parser directly on a raw answer string.
        val parse = UploadAttachmentClient::parseUploadAttachmentResponse
        // A JSON answer with all three fields maps straight to UploadedAttachment(id, name, size).
        assertEquals(UploadedAttachment("a1", "a.pdf", "12"), parse("""{"media_identifier":"a1","name":"a.pdf","size":"12"}"""))
        // Builds an input whose id follows formset slot 0's naming, which is what the HTML answers
        // below carry.
        val field = { name: String, value: String -> """<input id="id_attachment-formset-0-$name" value="$value">""" }
        assertEquals(
            UploadedAttachment("a2", "b.png", "3"),
            parse("<form>" + field("media_identifier", "a2") + field("name", "b.png") + field("size", "3") + "</form>")
        )
        // A JSON answer without a size, an HTML answer with a blank value or a missing field, and no answer are none.
        assertNull(parse("""{"media_identifier":"a1","name":"a.pdf"}"""))
        assertNull(parse("<form>" + field("media_identifier", "a2") + field("name", "") + field("size", "3") + "</form>"))
        assertNull(parse("<form>" + field("media_identifier", "a2") + field("size", "3") + "</form>"))
        assertNull(parse(null))

        // The portal's media id goes back braced, whether it had no brace or one.
        val photo = file("photo.jpg", "jpeg")
        val uploaded = runBlocking {
            UploadAttachmentClient.uploadAttachment(context, ComposeAttachment(Uri.fromFile(photo), "photo.jpg", "image/jpeg", 4), "p1")
        }!!
        // The size comes back as the string "4", from the four-byte file.
        assertEquals("4", uploaded.size)
        assertTrue(portal.upload(uploaded.mediaIdentifier).active)
        // Deactivating clears the upload's active flag on the portal.
        runBlocking { UploadAttachmentClient.deactivateAttachment(context, uploaded) }
        assertFalse(portal.upload(uploaded.mediaIdentifier).active)
        val second = runBlocking {
            UploadAttachmentClient.uploadAttachment(context, ComposeAttachment(Uri.fromFile(photo), "photo.jpg", "image/jpeg", 4), "p1")
        }!!
        // copy() keeps the name and size and only prefixes the id with one opening brace.
        runBlocking { UploadAttachmentClient.deactivateAttachment(context, second.copy(mediaIdentifier = "{" + second.mediaIdentifier)) }
        assertFalse(portal.upload(second.mediaIdentifier).active)
    }

    @Test
    fun messagesMoveBetweenInboxAndTrashAndAreDeletedForGood() {
        portal.deliver("p2", listOf("p1"), "Hello", "Hi Ann")
        // Built from just the portal's message id and its owner.
        val message = Message(messageId = portal.box("p1", "inbox").single().id, personId = "p1")
        val events = mutableListOf<String>()
        // Each kind of move has its own success and failure streams. Failures append their status
        // so the event log shows why they failed.
        MoveMessageClient.subscribeToMoveInboxMessageToTrashResults(owner, { events += "trashed" }, { events += "not trashed $it" })
        MoveMessageClient.subscribeToMoveTrashMessageToInboxResults(owner, { events += "restored" }, { events += "not restored $it" })
        MoveMessageClient.subscribeToDeleteMessageResults(owner, { events += "deleted" }, { events += "not deleted $it" })
        // The same run-then-idle pattern as sending, for any suspending move.
        val act = { move: suspend () -> Unit -> runBlocking { move() }; idle() }

        act { MoveMessageClient.moveInboxMessageToTrash(context, message) }
        assertEquals("trash", portal.box("p1", "trash").single().box)
        // Trashing a second time finds nothing in the inbox and fails with NOT_FOUND.
        act { MoveMessageClient.moveInboxMessageToTrash(context, message) }
        act { MoveMessageClient.moveTrashMessageToInbox(context, message) }
        assertEquals(1, portal.box("p1", "inbox").size)
        // After the restore the message is in the inbox, and deleting it fails with NOT_FOUND.
        // Only the delete after trashing succeeds.
        act { MoveMessageClient.permanentlyDeleteMessage(context, message) }
        act { MoveMessageClient.moveInboxMessageToTrash(context, message) }
        act { MoveMessageClient.permanentlyDeleteMessage(context, message) }
        assertTrue(portal.box("p1", "inbox").isEmpty() && portal.box("p1", "trash").isEmpty())
        assertEquals(
            listOf("trashed", "not trashed NOT_FOUND", "restored", "not deleted NOT_FOUND", "trashed", "deleted"),
            events
        )

        // A subscriber hears only what happens after it subscribed.
        var late = 0
        // Both callbacks count, so a replay of either earlier delete result would raise late.
        MoveMessageClient.subscribeToDeleteMessageResults(owner, { late++ }, { late++ })
        idle()
        assertEquals(0, late)
    }

    @Test
    fun listsComeFromTheCacheUntilItIsInvalidated() {
        portal.deliver("p2", listOf("p1"), "First", "<b>One</b>")
        portal.deliver("p3", listOf("p1"), "Second", "Two")
        // Counts how often the list lambda actually runs, which is how often the portal is asked.
        var requests = 0
        // Builds a new view model each time, so only the cache can carry a list from one load to
        // the next. It waits up to five seconds for the list and then fetches message details.
        fun load(): MessageListViewModel {
            val viewModel = MessageListViewModel().apply { messageListType = MessageListType.INBOX }
            val listener = object : MessagingListApiListener {
                override fun getListenerContext() = context
                override fun onListApiCallSuccess(response: MessageList) {
                    // The listener is the only place messageList is set, which ends the wait loop.
                    viewModel.messageList = response.items
                }
                override fun onListApiCallFailure() = throw AssertionError("list request failed")
            }
            val request = MessageApiLambdaManager(MessageListType.INBOX, listener).messageApiLambda
            // The wrapper counts a request before delegating to the real one; a load served from
            // the cache never calls it.
            runBlocking { viewModel.getMessageList(context, { requests++; request() }, {}, {}) }
            val deadline = System.currentTimeMillis() + 5000
            // Idling lets the listener callback run; the deadline bounds the wait at 5000 ms.
            while (viewModel.messageList == null && System.currentTimeMillis() < deadline) idle()
            // Details are fetched after the list so each item's contents can be compared below.
            runBlocking { viewModel.getAllMessageDetails(context, {}, {}) }
            return viewModel
        }

        val first = load()
        assertEquals(listOf("<b>One</b>", "Two"), first.messageList!!.map { it.contents })
        // Writes the loaded list to the INBOX cache that the next load reads.
        runBlocking { first.cacheMessageList(context) }

        // A third message arrives after caching, and the cached load must not show it.
        portal.deliver("p4", listOf("p1"), "Third", "Three")
        val cached = load()
        // Still one request, because the second load came from the cache.
        assertEquals(1, requests)
        assertEquals(first.messageList, cached.messageList)

        // Clearing the INBOX cache folder sends the next load back to the portal.
        runBlocking { MessageListType.INBOX.invalidateCacheFolder(context) }
        val fresh = load()
        assertEquals(2, requests)
        assertEquals(listOf("First", "Second", "Third"), fresh.messageList!!.map { it.subject })
        // The newly delivered message's body is filled in as well.
        assertEquals("Three", fresh.messageList!![2].contents)
    }
}
