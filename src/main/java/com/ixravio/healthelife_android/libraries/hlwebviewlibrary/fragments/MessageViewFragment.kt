/*
 * Shows one message (sender, recipient, subject, HTML body, sent time and attachments) and lets
 * the user reply, reply all, forward, move it between inbox and trash, or delete it from trash.
 * onCreate hands the fragment arguments to an activity-scoped ViewMessageViewModel, and onStart
 * binds the message and builds the bottom navigation from that view model's flags. Compose actions
 * open ComposeMessageFragment through startFragmentForResult with a request code. Move and delete
 * actions ask for confirmation, show a loading overlay and call MoveMessageClient. Their results
 * come back through callbacks registered in onAttach, which clear caches, show a snackbar and
 * leave the screen.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.transition.Slide
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.SimpleNativeAlertListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.fromHtml
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.fullDateTimeFormat
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.parseIso8601Date
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.setVisibilityByTest
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.BackPressHandler
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.MoveMessageClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.deleteCachedAttachments
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ContactListViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ViewMessageViewModel
import com.google.android.material.navigation.NavigationBarView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass that displays the contents of a selected message.
 * Use the [MessageViewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MessageViewFragment : MessagingBaseFragment(), BackPressHandler, MessagingApiListener {

    /**
     * The request codes tell apart the three compose flows that open ComposeMessageFragment
     * through startFragmentForResult.
     */
    companion object {

        /**
         * Only the fact that the three values differ matters; reply, forward and replyAll each
         * pass one of them.
         */
        const val REPLY_REQUEST = 1
        const val FORWARD_REQUEST = 2
        const val REPLY_ALL_REQUEST = 3

        /**
         * Use this factory method to create a MessageViewFragment from a given [Message]
         *
         * @param message The message object for this fragment
         * @param folderIndicator The folder indicator for this fragment
         * @return A new instance of fragment MessageViewFragment.
         */
        @JvmStatic
        fun newInstance(message: Message, folderIndicator: MessageListType): MessageViewFragment {
            // The bundle keys are the enum constant names, so the reading side must look them up
            // by the same MessageViewFragmentBundleArgs names.
            val fragment = MessageViewFragment()
            fragment.arguments = Bundle().apply {
                // The bundle stores the result of deepCopy rather than the caller's Message
                // instance.
                putParcelable(MessageViewFragmentBundleArgs.MESSAGE.name, message.deepCopy())
                putSerializable(MessageViewFragmentBundleArgs.LIST_TYPE.name, folderIndicator)
            }
            return fragment
        }
    }

    /**
     * [viewModel] holds the state of the viewed message.
     */
    internal lateinit var viewModel: ViewMessageViewModel

    /**
     * Used only to invalidate the contact cache folder before a reply or reply-all compose screen
     * opens.
     */
    private lateinit var contactListViewModel: ContactListViewModel

    /**
     * Throws through the !! if the fragment is not attached to a context when the messaging API
     * asks for one.
     */
    override fun getListenerContext(): Context =
        context!!

    /**
     * Holds the root returned by inflating the loading layout in onActivityCreated; the move and
     * delete methods look up loadingLayout through it.
     */
    private lateinit var loadingView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: error("Invalid activity")
        // Both view models are scoped to the activity, so they are shared with other fragments of
        // that activity rather than owned by this fragment.
        viewModel = ViewModelProvider(activity).get(ViewMessageViewModel::class.java)
        contactListViewModel = ViewModelProvider(activity).get(ContactListViewModel::class.java)
        // The arguments are assigned again on every onCreate, so the shared view model reflects
        // this fragment's message and list type; the flags read in onStart depend on this.
        viewModel.arguments = arguments
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { activity ->
            view?.let { view ->
                val inflater = activity.layoutInflater
                // With attachToRoot true, inflate returns the parent ViewGroup rather than the
                // inflated layout, so the overlay sits beside this fragment's view and loadingView
                // is that parent.
                loadingView = inflater.inflate(R.layout.fragment_loading, view.parent as ViewGroup, true)
                // The overlay starts hidden; it is made visible only when a move or delete request
                // is sent.
                loadingView.findViewById<ConstraintLayout>(R.id.loadingLayout).visibility = View.GONE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Subscribing on attach registers the result callbacks before any move or delete request
        // can be sent from this fragment.
        subscribeToMessageResults(context)
    }

    /**
     * Restores the FAB and bottom navigation that setupBottomNavigation hid or disabled. It
     * returns false so the back press itself is not consumed here.
     */
    override fun onBackPressed(): Boolean {
        listener.showFab()
        listener.showBottomNavigation()
        updateBottomNavigation(true)
        return false
    }

    override fun onStart() {
        super.onStart()
        // Binding and menu setup run on every start, which is why bindMessageDetails clears the
        // attachment rows before adding them again.
        bindMessageDetails()
        setupBottomNavigation()
        listener.toolbar?.title = null

        // Load the reply all data asynchronously
        launch {
            // The reply-all contact list loads in the background; a tap on reply all before it
            // arrives takes the fallback path in replyAll.
            context?.let {
                viewModel.getReplyAllData(it)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            listener.toolbar?.title = null
            // When the fragment is shown again, the menu for this list type is inflated anew, and
            // setupBottomNavigation then prunes it again.
            listener.inflateBottomNavigationMenu(viewModel.messageListType.bottomNavMenu)
            setupBottomNavigation()
        }
    }

    /**
     * The overlay lives in the parent, not in this fragment's view, so it must be removed by hand
     * or it would stay behind after the fragment is removed; a stop in the background keeps it.
     */
    override fun onStop() {
        (view?.parent as ViewGroup)?.takeIf { isRemoving }?.let { viewGroup ->
            viewGroup.removeView(loadingView.findViewById<ConstraintLayout>(R.id.loadingLayout))
        }
        super.onStop()
    }

    /**
     * Handle when a user selects an item from the bottom navigation menu
     */
    private fun onBottomNavItemSelected(item: MenuItem): Boolean {
        // Each known item's handler returns true, marking the selection as handled; any other id
        // returns false.
        return when (item.itemId) {
            R.id.btm_nav_reply -> reply()
            R.id.btm_nav_reply_all -> replyAll()
            R.id.btm_nav_forward -> forwardMessage()
            R.id.btm_nav_move -> showMoveToInboxDialog()
            R.id.btm_nav_trash -> showMoveToTrashDialog()
            R.id.btm_nav_delete -> showDeleteDialog()
            else -> false
        }
    }

    /**
     * Setup the bottom navigation items with their handlers.
     */
    private fun setupBottomNavigation() {
        listener.hideFab()
        updateBottomNavigation(false)
        // The menu is inflated fresh before items are removed, so each call starts from the full
        // menu for the list type rather than a menu pruned earlier.
        listener.inflateBottomNavigationMenu(viewModel.messageListType.bottomNavMenu)

        val bottomNavigation = listener.bottomNavigation
        context?.let {
            // Both icon and text use one inactive colour for every state, so no item shows as
            // selected.
            val bottomNavInactiveColor = it.getColor(R.color.btmNavInactiveColor)
            bottomNavigation.itemIconTintList = ColorStateList.valueOf(bottomNavInactiveColor)
            bottomNavigation.itemTextColor = ColorStateList.valueOf(bottomNavInactiveColor)

            // Hide the reply button on system messages or when replying is disabled
            if (viewModel.isSystemMessage) {
                // For example, a system message loses both reply and reply all, while forward
                // stays unless isForwardDisabled is also true.
                bottomNavigation.menu.removeItem(R.id.btm_nav_reply)
            } else if (viewModel.isReplyDisabled) {
                bottomNavigation.menu.removeItem(R.id.btm_nav_reply)
            }

            // Hide the reply all button on system messages or when replying is disabled
            if (viewModel.isReplyAllDisabled) {
                // Reply all is removed whenever any of isReplyAllDisabled, isReplyDisabled or
                // isSystemMessage is true.
                bottomNavigation.menu.removeItem(R.id.btm_nav_reply_all)
            } else if (viewModel.isReplyDisabled || viewModel.isSystemMessage) {
                bottomNavigation.menu.removeItem(R.id.btm_nav_reply_all)
            }

            // Hide the forward button if cannot be forwarded
            if (viewModel.isForwardDisabled) {
                bottomNavigation.menu.removeItem(R.id.btm_nav_forward)
            }
        }

        // Hide the bottom navigation when no menu items remain visible
        if (!bottomNavigation.menu.hasVisibleItems()) {
            // For example, if the list type's menu held only reply, reply all and forward and all
            // three were removed, the bar is hidden.
            listener.hideBottomNavigation()
        }

        bottomNavigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        // The click listener is set again on each setup, so it always routes to this fragment's
        // handlers.
        listener.setBottomNavigationItemClickListener { item ->
            onBottomNavItemSelected(item)
        }
    }

    private fun bindMessageDetails() {
        viewModel.message?.let { message ->
            requireView().findViewById<TextView>(R.id.senderName).text = message.sender?.let {
                // A message with no sender shows the sender_system string instead of a From line.
                getString(R.string.from_header, it.name).fromHtml()
            } ?: getString(R.string.sender_system)
            message.recipient?.let {
                requireView().findViewById<TextView>(R.id.recipientName).text = getString(R.string.to_header, it.name).fromHtml()
            }
            message.subject?.let {
                requireView().findViewById<TextView>(R.id.messageSubject).text = getString(R.string.subject_header, it).fromHtml()
            }
            message.contents?.let { content ->
                val base64Contents = Base64.encodeToString(content.toByteArray(), Base64.NO_PADDING)
                requireView().findViewById<WebView>(R.id.webViewMessageDetail)
                    .loadData(base64Contents, "text/html; charset=UTF-8", "base64")
            }
            if (viewModel.isSensitiveMessagingEnabled) {
                // For example, viewableBy ["A", "B"] gives "A, B" through joinToString's default
                // ", " separator; an empty list shows viewable_by_only_you.
                val viewableBy = if (message.viewableBy.isNotEmpty()) {
                    message.viewableBy.joinToString()
                } else {
                    getString(R.string.viewable_by_only_you)
                }
                requireView().findViewById<TextView>(R.id.viewableByDetails).text = getString(R.string.viewable_by_view_header, viewableBy).fromHtml()
            }
            // Visibility is set whether or not the feature is on, so the viewable-by row is hidden
            // when isSensitiveMessagingEnabled is false.
            requireView().findViewById<TextView>(R.id.viewableByDetails).setVisibilityByTest(viewModel.isSensitiveMessagingEnabled)

            context?.let { context ->
                message.timeSent.parseIso8601Date(context).fullDateTimeFormat(context)?.let {
                    requireView().findViewById<TextView>(R.id.messageTimeSent).text = getString(R.string.sent_date_time_header, it).fromHtml()
                }

                // Bind any attachments if they exist
                requireView().findViewById<LinearLayout>(R.id.attachmentLayout).removeAllViews()
                // The header is only made visible here; nothing shown sets it back to hidden when
                // hasAttachments is false.
                if (viewModel.hasAttachments) {
                    requireView().findViewById<TextView>(R.id.attachmentHeader).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.attachmentHeader).text = getString(R.string.attachments_header).fromHtml()

                    // Display out the attachments
                    for (file in message.attachments) {
                        // Each row is inflated without attaching and then added, so every
                        // attachment has its own title and progress bar for openAttachment to use.
                        val layout = layoutInflater.inflate(R.layout.message_view_attachment, requireView().findViewById<LinearLayout>(R.id.attachmentLayout), false)
                        requireView().findViewById<LinearLayout>(R.id.attachmentLayout).addView(layout)
                        layout.findViewById<TextView>(R.id.attachmentTitle).apply {
                            text = file.name
                            setOnClickListener {
                                openAttachment(layout, context, this@MessageViewFragment, file, it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs through performNetworkAction and shows the row's progress bar while the view model
     * fetches the attachment. When a local id and content type come back, HLDownLoadListener opens
     * the file; a null result opens nothing. The bar is set to invisible afterwards in both cases.
     */
    private fun openAttachment(layout: View, context: Context, fragment: MessageViewFragment, attachment: MessageAttachment, view: View) {
        val progressBar: ProgressBar? = layout.findViewById(R.id.attachmentProgress)

        val downloadListener = HLDownLoadListener(context, null)
        fragment.performNetworkAction {
            fragment.launch {
                progressBar?.visibility = View.VISIBLE
                fragment.viewModel.getMessageAttachmentLocalUri(context, attachment)?.let { (attachmentId, contentType) ->
                    downloadListener.openDownloadedFiles(context, attachmentId, contentType)
                }
                progressBar?.visibility = View.INVISIBLE
            }
        }
    }

    private fun startComposeFragment(fragment: ComposeMessageFragment, requestCode: Int) {
        // The compose screen both enters and returns with a slide from the bottom edge.
        fragment.enterTransition = Slide(Gravity.BOTTOM)
        fragment.returnTransition = Slide(Gravity.BOTTOM)
        startFragmentForResult(fragment, requestCode)
    }

    private fun reply(): Boolean {
        viewModel.message?.let { message ->
            launch {
                val ctx = context ?: return@launch
                contactListViewModel.invalidateCacheFolder(ctx)
                startComposeFragment(ComposeMessageFragment.forReply(message, viewModel.additionalContacts), REPLY_REQUEST)
            }
        }
        return true
    }

    private fun replyAll(): Boolean {
        viewModel.message?.let { message ->
            launch {
                val ctx = context ?: return@launch
                contactListViewModel.invalidateCacheFolder(ctx)
                // If replyAllContactList is still null, a plain reply with an empty contact list
                // opens instead, though it is still started with REPLY_ALL_REQUEST.
                val replyAllFragment = viewModel.replyAllContactList?.let { replyAllContactList ->
                    ComposeMessageFragment.forReplyAll(message, replyAllContactList, viewModel.additionalContacts)
                } ?: ComposeMessageFragment.forReply(message, arrayListOf())

                startComposeFragment(replyAllFragment, REPLY_ALL_REQUEST)
            }
        }
        return true
    }

    private fun forwardMessage(): Boolean {
        context?.let { context ->
            viewModel.message?.let {
                // The forward form receives the display name of the folder the message is being
                // viewed from.
                startComposeFragment(ComposeMessageFragment.forForward(it, viewModel.messageListType.getBoxName(context)), FORWARD_REQUEST)
            }
        }
        return true
    }

    private fun showDeleteDialog(): Boolean {
        activity?.let {
            // showAllowingStateLoss lets the dialog appear even after the activity has saved its
            // state. Only the positive button leads to deletion.
            NativeAlertView.Builder(it)
                .setTitle(R.string.message_delete_title)
                .setMessage(R.string.message_delete_text)
                .setPositiveButton(R.string.delete)
                .setNegativeButton(R.string.cancel)
                .setListener(object : SimpleNativeAlertListener() {
                    override fun onPositiveButtonSelected() {
                        permanentlyDeleteMessage()
                    }
                })
                .create()
                .showAllowingStateLoss(it.supportFragmentManager, "dialog")
        }
        return true
    }

    internal fun permanentlyDeleteMessage() {
        // Permanent deletion runs only when viewing trash. The check is repeated here because this
        // method is also passed as the retry action in subscribeToMessageResults.
        if (viewModel.messageListType != MessageListType.TRASH) return

        launch {
            // The bottom navigation is hidden while the request runs; the failure callback shows
            // it again, and the success callback leaves the screen.
            listener.hideBottomNavigation()
            val ctx = context ?: return@launch
            viewModel.message?.let {message ->
                loadingView.findViewById<ConstraintLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                MoveMessageClient.permanentlyDeleteMessage(ctx, message)
            }
        }
    }

    private fun showMoveToTrashDialog(): Boolean {
        activity?.let {
            NativeAlertView.Builder(it)
                .setTitle(R.string.message_move_to_trash_title)
                .setMessage(R.string.message_move_to_trash_text)
                .setPositiveButton(R.string.move_to_trash)
                .setNegativeButton(R.string.cancel)
                .setListener(object : SimpleNativeAlertListener() {
                    override fun onPositiveButtonSelected() {
                        moveInboxMessageToTrash()
                    }
                })
                .create()
                .showAllowingStateLoss(it.supportFragmentManager, "dialog")
        }
        return true
    }

    internal fun moveInboxMessageToTrash() {
        // Moving to trash runs only from the inbox; like the other moves, it is also invoked as a
        // retry action.
        if (viewModel.messageListType != MessageListType.INBOX) return

        launch {
            listener.hideBottomNavigation()
            val ctx = context ?: return@launch
            viewModel.message?.let { message ->
                loadingView.findViewById<ConstraintLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                MoveMessageClient.moveInboxMessageToTrash(ctx, message)
            }
        }
    }

    private fun showMoveToInboxDialog(): Boolean {
        activity?.let {
            NativeAlertView.Builder(it)
                .setTitle(R.string.message_move_to_inbox_title)
                .setMessage(R.string.message_move_to_inbox_text)
                .setPositiveButton(R.string.move_to_inbox)
                .setNegativeButton(R.string.cancel)
                .setListener(object : SimpleNativeAlertListener() {
                    override fun onPositiveButtonSelected() {
                        moveTrashMessageToInbox()
                    }
                })
                .create()
                .showAllowingStateLoss(it.supportFragmentManager, "dialog")
        }
        return true
    }

    internal fun moveTrashMessageToInbox() {
        // Moving back to the inbox runs only when viewing trash.
        if (viewModel.messageListType != MessageListType.TRASH) return

        launch {
            listener.hideBottomNavigation()
            val ctx = context ?: return@launch
            viewModel.message?.let { message ->
                loadingView.findViewById<ConstraintLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                MoveMessageClient.moveTrashMessageToInbox(ctx, message)
            }
        }
    }

    private fun subscribeToMessageResults(context: Context) {
        // On success the fragment exits with a downward slide, clears caches off the main thread,
        // shows a snackbar and pops back. On failure, onNetworkActionNotPerformed receives the
        // error, the same action as a retry, and a callback that restores the bottom navigation.
        MoveMessageClient.subscribeToDeleteMessageResults(this, {
            returnTransition = Slide(Gravity.BOTTOM)
            // Flush the trash message cache
            launch(Dispatchers.IO) {
                // The deleted message's cached attachment files are removed along with the trash
                // folder cache.
                viewModel.message?.deleteCachedAttachments(context)
                MessageListType.TRASH.invalidateCacheFolder(context)
            }

            val message = getString(R.string.permanently_delete_successful)
            listener.showSnackbar(message)
            activity?.onBackPressed()
        }, {
            onNetworkActionNotPerformed(
                it,
                this::permanentlyDeleteMessage,
                { listener.showBottomNavigation() }
            )
        })
        // Both folder caches are invalidated because the message leaves trash and appears in the
        // inbox.
        MoveMessageClient.subscribeToMoveTrashMessageToInboxResults(this, {
            returnTransition = Slide(Gravity.BOTTOM)
            // Flush both inbox cache and trash cache
            launch(Dispatchers.IO) {
                MessageListType.INBOX.invalidateCacheFolder(context)
                MessageListType.TRASH.invalidateCacheFolder(context)
            }

            val message = getString(R.string.move_message_to_inbox_successful)
            listener.showSnackbar(message)
            activity?.onBackPressed()
        }, {
            onNetworkActionNotPerformed(
                it,
                this::moveTrashMessageToInbox,
                { listener.showBottomNavigation() }
            )
        })
        // As with moving to the inbox, both folders change, so both caches are flushed.
        MoveMessageClient.subscribeToMoveInboxMessageToTrashResults(this, {
            returnTransition = Slide(Gravity.BOTTOM)
            // Flush both inbox cache and trash cache
            launch(Dispatchers.IO) {
                MessageListType.INBOX.invalidateCacheFolder(context)
                MessageListType.TRASH.invalidateCacheFolder(context)
            }

            val message = getString(R.string.move_to_trash_successful)
            listener.showSnackbar(message)
            activity?.onBackPressed()
        }, {
            onNetworkActionNotPerformed(
                it,
                this::moveInboxMessageToTrash,
                { listener.showBottomNavigation() }
            )
        })
    }
}
