/*
 * Runs the screen where a user writes and sends a message: a new message to a contact, a reply, a
 * reply-all or a forward. Companion factories put the starting state into the fragment arguments.
 * onCreate hands them to the activity-scoped ComposeMessageViewModel, which holds the draft:
 * recipients, subject, body, attachments and the chosen proxy person id. onStart rebuilds every
 * view from that view model and attaches the click and text listeners. Recipients come back as a
 * contacts fragment result, attachments as a document picker activity result, and proxy and
 * authorized users through listener dialogs. Sending goes through attemptSend, whose dialogs call
 * it again once they finish; the result callbacks set up in subscribeToViewModel then close the
 * screen or offer a retry.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.AttachmentListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.ComposeAttachmentAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.SimpleNativeAlertListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.configureForProxy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.configureForRecipient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.fromHtml
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.getDimensionPixelSize
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.getLong
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.isNotNull
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.isNotNullOrEmpty
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.removeAllChips
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.setImeVisibility
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.setVisibilityByTest
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.toggleVisibility
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.BackPressHandler
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.RecipientDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.UploadAttachmentClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ComposeMessageViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ContactListViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.InitialStateArguments
import com.ixravio.healthelife_android.util.getParcelableExtraCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.io.use

/**
 * BackPressHandler lets the fragment hold back a back press, AttachmentListener lets the
 * attachment adapter remove items, and View.OnClickListener makes this one object the click
 * handler for every label, button, chip group and the send icon.
 */
class ComposeMessageFragment :
    MessagingBaseFragment(),
    BackPressHandler,
    AttachmentListener,
    View.OnClickListener {

    /**
     * Nothing in this class sets it to true, so getShouldFragmentDisplayBottomNav returns false
     * here.
     */
    private var bottomNavEnabled = false
    /**
     * Once true, onBackPressed lets back go ahead with no warning. It is set for an empty draft,
     * when the warning is confirmed and after a send succeeds, and this class never sets it back
     * to false.
     */
    private var backAllowed = false
    /**
     * True from the moment attemptSend starts a send until either send result callback clears it;
     * read through isSendClicked.
     */
    private var sendClicked = false

    /**
     * Created only in subscribeToViewModel and only when attachments are allowed; any use of it
     * while isAttachmentsAllowed is false would throw UninitializedPropertyAccessException.
     */
    private lateinit var attachmentAdapter: ComposeAttachmentAdapter
    /**
     * Built in onCreate and set as the send menu item's action view. Its enabled state follows
     * viewModel.sendButtonEnabled, its translationX is moved while sending, and onClick matches
     * clicks against it.
     */
    internal lateinit var sendMenuView: ImageView
    /**
     * Taken from the activity's ViewModelProvider, so the draft is shared with other fragments of
     * the same activity and outlives this fragment's view.
     */
    internal lateinit var viewModel: ComposeMessageViewModel
    /**
     * Used in this class only to invalidate the contacts cache folder before contacts are picked
     * or after the proxy changes.
     */
    internal lateinit var contactViewModel: ContactListViewModel

    companion object {
        /**
         * Request code checked in onFragmentResult when the contacts picker returns.
         */
        const val CONTACTS_REQUEST_CODE = 1

        /**
         * Shared by forReply and forReplyAll. It stores the reply message made by
         * createReplyMessage, the title, the recipients, the extra contacts offered in the picker,
         * the subject, and the previous contents that onStart shows as a quoted section.
         */
        private fun createFragment(
            message: Message,
            @StringRes titleResourceId: Int,
            recipients: ArrayList<RecipientDetails>,
            additionalContacts: ArrayList<Contact>
        ): ComposeMessageFragment {
            val fragment = ComposeMessageFragment()
            val args = Bundle()
            args.putParcelable(
                InitialStateArguments.SENDABLE_MESSAGE.name,
                ComposeMessageViewModel.createReplyMessage(message)
            )
            args.putInt(InitialStateArguments.TITLE_RESOURCE_ID.name, titleResourceId)
            args.putParcelableArrayList(InitialStateArguments.RECIPIENTS.name, recipients)
            args.putParcelableArrayList(InitialStateArguments.ADDITIONAL_REPLY_CONTACTS.name, additionalContacts)
            args.putString(InitialStateArguments.SUBJECT.name, message.subject)
            args.putString(InitialStateArguments.PREVIOUS_MESSAGE_CONTENTS.name, message.contents)
            fragment.arguments = args
            return fragment
        }

        /**
         * Sets only a title and one recipient made from the contact; there is no sendable message,
         * subject or previous contents, so onStart hides the previous message group.
         */
        fun forContact(contact: Contact): ComposeMessageFragment {
            val fragment = ComposeMessageFragment()
            val args = Bundle()
            args.putInt(InitialStateArguments.TITLE_RESOURCE_ID.name, R.string.compose_compose_title)
            args.putParcelableArrayList(
                InitialStateArguments.RECIPIENTS.name,
                arrayListOf(RecipientDetails.fromContact(contact))
            )
            fragment.arguments = args
            return fragment
        }

        /**
         * Gives no recipients key, so the user must add recipients; boxName is passed to
         * createForwardMessage together with the message.
         */
        fun forForward(message: Message, boxName: String): ComposeMessageFragment {
            val fragment = ComposeMessageFragment()
            val args = Bundle()
            args.putParcelable(
                InitialStateArguments.SENDABLE_MESSAGE.name,
                ComposeMessageViewModel.createForwardMessage(message, boxName)
            )
            args.putInt(InitialStateArguments.TITLE_RESOURCE_ID.name, R.string.compose_forward_title)
            args.putString(InitialStateArguments.SUBJECT.name, message.subject)
            args.putString(InitialStateArguments.PREVIOUS_MESSAGE_CONTENTS.name, message.contents)
            fragment.arguments = args
            return fragment
        }

        /**
         * Throws IllegalStateException when RecipientDetails.fromPersonDetails returns null for
         * the message sender.
         */
        fun forReply(message: Message, additionalContacts: ArrayList<Contact>): ComposeMessageFragment {
            val replyRecipient = RecipientDetails.fromPersonDetails(message.sender)
                ?: throw IllegalStateException("No message sender to reply to")
            return createFragment(
                message,
                R.string.compose_reply_title,
                arrayListOf(replyRecipient),
                additionalContacts
            )
        }

        /**
         * The caller's recipient list is stored as it is, with the reply-all title.
         */
        fun forReplyAll(
            message: Message,
            replyAllRecipients: ArrayList<RecipientDetails>,
            additionalContacts: ArrayList<Contact>
        ): ComposeMessageFragment {
            return createFragment(message, R.string.compose_reply_all_title, replyAllRecipients, additionalContacts)
        }

        /**
         * Request code for the document picker started in onAddAttachmentClicked and matched in
         * onActivityResult.
         */
        const val ATTACHMENT_REQUEST_CODE = 2
    }

    override fun getShouldFragmentDisplayBottomNav(): Boolean {
        return bottomNavEnabled
    }

    override fun isSendClicked(): Boolean {
        return sendClicked
    }

    /**
     * Only a picker result with RESULT_OK is handled here. A cancelled picker or any other request
     * code goes to super, so no snackbar shows when the user backs out of the picker.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Return codes from addAttachment: ATTACHMENT_SUCCESSFUL means added,
        // ATTACHMENT_FILE_ALREADY_SELECTED a duplicate and ATTACHMENT_FILE_SIZE_TOO_LARGE too large.
        // Any other value, including an unreadable document, shows the generic error.
        if (requestCode == ATTACHMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Null when the result has no Intent or no Uri; the code then stays at
            // ATTACHMENT_COULD_NOT_RESOLVE and the generic error shows.
            val documentUri = data?.data
            var size: Long? = null
            // Replaced below only when the content resolver reports a type for the Uri.
            var mimeType = ComposeMessageViewModel.DEFAULT_MIME_TYPE
            // ATTACHMENT_COULD_NOT_RESOLVE stays when the document could not be read
            var addAttachmentReturnValue = ComposeMessageViewModel.ATTACHMENT_COULD_NOT_RESOLVE
            if (documentUri != null) {
                // use closes the cursor when the block ends, even if it throws. When the fragment
                // has no activity the query is skipped and the generic error shows.
                activity?.contentResolver?.query(documentUri, null, null, null, null, null)?.use {
                    // Only the first row is read. An empty cursor leaves the return value at
                    // ATTACHMENT_COULD_NOT_RESOLVE.
                    if (it.moveToNext()) {
                        mimeType = activity?.contentResolver?.getType(documentUri) ?: mimeType
                        val displayName = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        val fileSizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                        // A null SIZE cell is passed on as a null size, not as zero.
                        size = if (it.isNotNull(fileSizeIndex)) it.getLong(fileSizeIndex) else null
                        addAttachmentReturnValue = viewModel.addAttachment(documentUri, displayName, mimeType, size)
                    }
                }
            }
            // A successful add shows no message here; the three known failures each get their own
            // text.
            when (addAttachmentReturnValue) {
                ComposeMessageViewModel.ATTACHMENT_SUCCESSFUL -> {}
                ComposeMessageViewModel.ATTACHMENT_FILE_ALREADY_SELECTED -> {
                    listener.showSnackbar(getString(R.string.compose_duplicate_attachment))
                }
                ComposeMessageViewModel.ATTACHMENT_FILE_SIZE_TOO_LARGE -> {
                    listener.showSnackbar(getString(R.string.compose_attachment_too_large))
                }
                else -> {
                    listener.showSnackbar(getString(R.string.compose_attachment_other_error))
                }
            }
            // Returning here stops super from also handling the picker result.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns false to let back go ahead and true to consume it. When the user confirms the
     * warning, backAllowed is set and activity.onBackPressed runs again, so a new pass through
     * this method takes the allowed branch.
     */
    override fun onBackPressed(): Boolean {
        // The draft counts as empty only if subject, body, attachments and recipients are all
        // empty and there is no person id or the proxy group is gone. Example: a draft with only a
        // proxy chosen and the proxy group visible is not empty, so the warning shows.
        if (requireView().findViewById<EditText>(R.id.subjectEditText).text.isNullOrEmpty() &&
            viewModel.attachmentsCount == 0 &&
            requireView().findViewById<TextInputEditText>(R.id.bodyEditText).text.isNullOrEmpty() &&
            viewModel.recipients.isEmpty() &&
            (viewModel.personId.isNullOrEmpty() || requireView().findViewById<Group>(R.id.proxyGroup).visibility == View.GONE)
        ) {
            backAllowed = true
        }
        if (backAllowed) {
            resetSendButton()
            listener.showFab()
            return false
        }
        // With no activity the press is consumed and no dialog is shown.
        val activity = this.activity ?: return true
        NativeAlertView.Builder(activity)
            .setTitle(R.string.compose_back_warning_title)
            .setMessage(R.string.compose_back_warining_message)
            .setPositiveButton(R.string.compose_back_warning_confirm)
            .setNegativeButton(R.string.compose_back_warning_cancel)
            .setListener(object : SimpleNativeAlertListener() {
                override fun onPositiveButtonSelected() {
                    backAllowed = true
                    activity.onBackPressed()
                }
            })
            .create()
            .showAllowingStateLoss(activity.supportFragmentManager, "dialog")
        return true
    }

    /**
     * when compares the clicked view against each looked-up view in turn, and the first match
     * runs. Several views share one action, so a label and its button do the same thing.
     */
    override fun onClick(view: View?) {
        when (view) {
            requireView().findViewById<TextView>(R.id.toLabel),
            requireView().findViewById<ImageButton>(R.id.addRecipientButton),
            requireView().findViewById<ChipGroup>(R.id.recipientChipGroup) -> {
                onAddRecipientClicked()
            }

            requireView().findViewById<TextView>(R.id.subjectLabel) ->
                requireView().findViewById<EditText>(R.id.subjectEditText).requestFocus()

            requireView().findViewById<TextView>(R.id.attachmentLabel),
            requireView().findViewById<ImageButton>(R.id.addAttachmentButton) -> {
                onAddAttachmentClicked()
            }

            requireView().findViewById<TextView>(R.id.previousMessageLabel),
            requireView().findViewById<ImageButton>(R.id.togglePreviousMessageButton) -> {
                togglePreviousMessage()
            }

            requireView().findViewById<TextView>(R.id.proxyLabel),
            requireView().findViewById<ChipGroup>(R.id.proxyChipGroup),
            requireView().findViewById<ImageButton>(R.id.selectProxyButton) -> {
                openProxySwitcher()
            }

            requireView().findViewById<TextView>(R.id.authorizedUsersLabel),
            requireView().findViewById<TextView>(R.id.authorizedUsersList),
            requireView().findViewById<ImageButton>(R.id.selectAuthorizedUsersButton) -> {
                // sendAfter false only lets the user edit the selection; nothing is sent when the
                // dialog closes.
                showAuthorizedUsersDialog(sendAfter = false)
            }

            // Tapping the action view sends by the same path as the send menu item in
            // onOptionsItemSelected.
            sendMenuView -> {
                attemptSend()
            }
        }
    }

    /**
     * Returns this fragment as the scope for the unqualified launch calls made in this class.
     */
    override fun getCoroutineScope(): ComposeMessageFragment {
        return this
    }

    /**
     * Order matters: both view models must exist before setInitialStateIfNeeded, and
     * subscribeToViewModel creates attachmentAdapter before onStart can attach it. The send icon's
     * enabled state is read only after the initial state has been applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        viewModel =
            activity?.run {
                // Throws IllegalStateException when the fragment has no activity yet.
                ViewModelProvider(this).get(ComposeMessageViewModel::class.java)
            } ?: throw IllegalStateException("Invalid activity")
        contactViewModel =
            activity?.run {
                ViewModelProvider(this).get(ContactListViewModel::class.java)
            } ?: throw IllegalStateException("Invalid activity")
        viewModel.setInitialStateIfNeeded(savedInstanceState, arguments)
        subscribeToViewModel()
        sendMenuView = ImageView(requireContext())
        // Tints both send icon drawables with the branded contrasting color before the selector
        // resource is set on the view.
        context?.let { context ->
            ContextCompat.getDrawable(context, R.drawable.send_message_icon_disabled)?.setTint(
                HLThemingUtil.getBrandedPrimaryContrastingColor(context)
            )
            ContextCompat.getDrawable(context, R.drawable.send_message_icon)?.setTint(
                HLThemingUtil.getBrandedPrimaryContrastingColor(context)
            )
        }
        sendMenuView.setImageResource(R.drawable.send_button_icon_selector)
        sendMenuView.setOnClickListener(this)
        context?.run {
            // The touch target minimum applies to both height and width, while the padding is only
            // horizontal.
            sendMenuView.minimumHeight = getDimensionPixelSize(R.dimen.minimum_touch_target)
            sendMenuView.minimumWidth = getDimensionPixelSize(R.dimen.minimum_touch_target)
            val padding = getDimensionPixelSize(R.dimen.send_button_padding)
            sendMenuView.setPadding(padding, 0, padding, 0)
        }
        sendMenuView.isEnabled = viewModel.sendButtonEnabled
        // Copies the stored flag into the view model so that attemptSend's confirmation check can
        // read it.
        loadSensitiveMessagingDialogFlag()
    }

    /**
     * The menu item's enabled state is set only when the menu is built. Later changes come through
     * updateSendButtonEnabled on the action view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_compose, menu)
        menu.findItem(R.id.send)?.run {
            isEnabled = viewModel.sendButtonEnabled
            actionView = sendMenuView
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_compose, container, false)
    }

    /**
     * Handles the contacts picker. When the view model does not allow multiple recipients, the
     * chip group is cleared first, so only the new contact's chip shows.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == CONTACTS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val contactSelected = data.getParcelableExtraCompat(ContactsViewFragment.CONTACT_SELECTED, Contact::class.java)
            if (!viewModel.isMultipleRecipientsEnabled) {
                requireView().findViewById<ChipGroup>(R.id.recipientChipGroup).removeAllChips()
            }
            // The first callback adds a chip whose close action removes that recipient from the
            // view model; the second shows a snackbar when the contact is not added.
            viewModel.addContactAsRecipient(
                contactSelected,
                { recipient ->
                    val chip = Chip(requireContext())
                    chip.configureForRecipient(recipient, requireView().findViewById(R.id.recipientChipGroup)) {
                        viewModel.removeRecipient(recipient)
                    }
                },
                {
                    listener.showSnackbar(getString(R.string.compose_contact_not_added))
                }
            )
        }
    }

    /**
     * isAdded guards the requireView calls below. Hiding closes the keyboard; showing again
     * restores the title, hides the FAB, drops subject focus and expands the app bar.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isAdded) {
            return
        }
        if (hidden) {
            requireView().findViewById<EditText>(R.id.subjectEditText).setImeVisibility(false)
        } else {
            listener.toolbar?.title = getString(viewModel.titleResourceID)
            listener.hideFab()
            requireView().findViewById<EditText>(R.id.subjectEditText).clearFocus()
            (listener.toolbar?.parent as? AppBarLayout)?.setExpanded(true, true)
        }
    }

    /**
     * The send item goes through attemptSend, like a tap on sendMenuView.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.send -> {
                attemptSend()
                true
            }
            else -> false
        }
    }

    /**
     * Each start rebuilds the views from the view model, so the draft survives a new view. The
     * layout listener reruns updateSendButtonEnabled whenever the recipient chips change the
     * group's layout.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<ChipGroup>(R.id.recipientChipGroup).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateSendButtonEnabled()
        }
        // The watchers write each edit straight back into the view model, which keeps the draft
        // text.
        setUpTextChangedListener(requireView().findViewById<EditText>(R.id.subjectEditText)) {
            viewModel.subject = it
        }
        setUpTextChangedListener(requireView().findViewById<TextInputEditText>(R.id.bodyEditText)) {
            viewModel.contents = it
        }
        listener.hideFab()
        listener.toolbar?.title = getString(viewModel.titleResourceID)
        // Clearing first stops chips from piling up when onStart runs again on the same view.
        requireView().findViewById<ChipGroup>(R.id.recipientChipGroup).removeAllChips()
        viewModel.recipients.forEach { recipient ->
            val chip = Chip(requireContext())
            chip.configureForRecipient(recipient, requireView().findViewById(R.id.recipientChipGroup)) {
                viewModel.removeRecipient(it)
            }
        }
        updateProxyChips()
        requireView().findViewById<EditText>(R.id.subjectEditText).setText(viewModel.subject)
        requireView().findViewById<TextInputEditText>(R.id.bodyEditText).setText(viewModel.contents)
        // The quoted section is filled only when there are previous contents. Its HTML is rendered
        // with fromHtml, and its expanded state and toggle arrow angle are restored from the view
        // model.
        if (viewModel.previousMessageContents.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.previousMessageContent).text =
                viewModel.previousMessageContents.fromHtml()
            requireView().findViewById<TextView>(R.id.previousMessageContent).setVisibilityByTest(
                viewModel.isPreviousMessageVisible()
            )
            requireView().findViewById<ImageButton>(R.id.togglePreviousMessageButton).rotation =
                viewModel.toggleButtonRotationAngle
        }
        // The adapter is attached only when attachments are allowed, the same case in which
        // subscribeToViewModel created it.
        if (viewModel.isAttachmentsAllowed) {
            requireView().findViewById<RecyclerView>(R.id.attachmentRecyclerView).adapter = attachmentAdapter
            requireView().findViewById<RecyclerView>(R.id.attachmentRecyclerView).layoutManager =
                LinearLayoutManager(context)
        }
        // The proxy group shows whenever proxies exist, but its select button also needs
        // isProxySelectionAvailable. Example: with one proxy the group shows, the button hides,
        // and updateProxyChips picks that proxy on its own.
        requireView().findViewById<Group>(R.id.proxyGroup).setVisibilityByTest(Proxies.hasProxies())
        requireView().findViewById<ImageButton>(R.id.selectProxyButton).setVisibilityByTest(
            Proxies.hasProxies() && isProxySelectionAvailable()
        )
        requireView().findViewById<Group>(R.id.previousMessageGroup).setVisibilityByTest(
            viewModel.previousMessageContents.isNotEmpty()
        )
        requireView().findViewById<Group>(R.id.attachmentGroup).setVisibilityByTest(viewModel.isAttachmentsAllowed)
        updateAttachButton()
        // This fragment is the one click listener for all of these views, and onClick sends each
        // one to its action.
        setOf(
            requireView().findViewById<TextView>(R.id.toLabel),
            requireView().findViewById<ImageButton>(R.id.addRecipientButton),
            requireView().findViewById<ChipGroup>(R.id.recipientChipGroup),
            requireView().findViewById<TextView>(R.id.subjectLabel),
            requireView().findViewById<TextView>(R.id.attachmentLabel),
            requireView().findViewById<TextView>(R.id.authorizedUsersLabel),
            requireView().findViewById<TextView>(R.id.authorizedUsersList),
            requireView().findViewById<ImageButton>(R.id.selectAuthorizedUsersButton),
            requireView().findViewById<ImageButton>(R.id.addAttachmentButton),
            requireView().findViewById<TextView>(R.id.previousMessageLabel),
            requireView().findViewById<ImageButton>(R.id.togglePreviousMessageButton),
            requireView().findViewById<TextView>(R.id.proxyLabel),
            requireView().findViewById<ChipGroup>(R.id.proxyChipGroup),
            requireView().findViewById<ImageButton>(R.id.selectProxyButton)
        ).forEach {
            it.setOnClickListener(this)
        }
        // Runs as a coroutine, so the authorized users section appears only after retrieval
        // finishes.
        refreshAuthorizedUsers()
    }

    /**
     * Called from the recipient chip group's layout listener so that the icon follows the view
     * model whenever chips change.
     */
    private fun updateSendButtonEnabled() {
        sendMenuView.isEnabled = viewModel.sendButtonEnabled
    }

    /**
     * When proxies exist but no person is chosen, an alert shows and the picker does not open.
     * Otherwise, if the view model allows another recipient, the contacts fragment opens with the
     * view model's extra contacts; if not, a limit snackbar shows.
     */
    private fun onAddRecipientClicked() {
        if (Proxies.hasProxies() && viewModel.personId == null) {
            activity?.run {
                NativeAlertView.showFailureMessage(
                    this as AppCompatActivity,
                    "",
                    getString(R.string.proxy_switcher_recipient_error)
                )
            }
            return
        }
        if (viewModel.isNewRecipientAllowed()) {
            // The cache invalidation is launched, not awaited, so the contacts fragment is started
            // right after without waiting for it.
            launch {
                context?.run {
                    contactViewModel.invalidateCacheFolder(this)
                }
            }
            startFragmentForResult(
                ContactsViewFragment.newInstance(canSelectContact = true, additionalContacts = viewModel.additionalContacts).apply {
                    this.enterTransition = Slide(Gravity.END)
                    this.returnTransition = Slide(Gravity.END)
                },
                CONTACTS_REQUEST_CODE
            )
        } else {
            listener.showSnackbar(getString(R.string.reached_maximum_recipients_limit))
        }
    }

    /**
     * The picker intent comes from the view model, and its result returns to onActivityResult
     * under ATTACHMENT_REQUEST_CODE.
     */
    private fun onAddAttachmentClicked() {
        startActivityForResult(viewModel.openDocumentIntent, ATTACHMENT_REQUEST_CODE)
    }

    /**
     * Undoes animateSendButton by hiding the toolbar spinner and moving the icon back to x 0. It
     * runs on an allowed back press, after a successful send, and as the cancel action of a failed
     * send.
     */
    internal fun resetSendButton() {
        listener.hideToolbarSpinner()
        sendMenuView.translationX = 0f
    }

    /**
     * Shows the toolbar spinner and slides the icon along x by send_button_animation_distance over
     * the platform's long animation time.
     */
    private fun animateSendButton(context: Context) {
        listener.showToolbarSpinner()
        ObjectAnimator.ofFloat(
            sendMenuView,
            "translationX",
            context.getDimensionPixelSize(R.dimen.send_button_animation_distance).toFloat()
        ).apply {
            duration = context.getLong(android.R.integer.config_longAnimTime)
            start()
        }
    }

    /**
     * Covers three cases. If a person id and a proxy list exist, the chip for the proxy with that
     * id is shown, and no chip when none matches. With no person id and exactly one proxy, that
     * proxy is chosen. With zero proxies, the listener's authorized person id is used. Example:
     * three proxies and no person id match no branch, so the group stays empty and adding
     * recipients is blocked.
     */
    private fun updateProxyChips() {
        requireView().findViewById<ChipGroup>(R.id.proxyChipGroup).removeAllChips()
        val proxies = Proxies.getProxies()
        if (viewModel.personId != null && proxies != null) {
            try {
                val selectedProxy = proxies.first { it.personId == viewModel.personId }
                val chip = Chip(requireContext())
                chip.configureForProxy(selectedProxy, requireView().findViewById(R.id.proxyChipGroup))
            } catch (ignored: NoSuchElementException) {
            }
        } else if (Proxies.proxyCount() == 1 && proxies != null) {
            val selectedProxy = proxies[0]
            viewModel.personId = selectedProxy.personId
            val chip = Chip(requireContext())
            chip.configureForProxy(selectedProxy, requireView().findViewById(R.id.proxyChipGroup))
        } else if (Proxies.proxyCount() == 0) {
            viewModel.personId = listener.authorizedPersonId
        }
    }

    /**
     * Opens only for a new message with more than one proxy. The new chip reopens the switcher
     * when tapped.
     */
    internal fun openProxySwitcher() {
        if (isProxySelectionAvailable()) {
            requireView().findViewById<EditText>(R.id.subjectEditText).setImeVisibility(false)
            listener.showProxySwitcher { proxySelected ->
                val initialPersonId = viewModel.personId
                viewModel.personId = proxySelected.personId
                requireView().findViewById<ChipGroup>(R.id.proxyChipGroup).removeAllChips()
                val chip = Chip(requireContext())
                chip.configureForProxy(proxySelected, requireView().findViewById(R.id.proxyChipGroup)) {
                    openProxySwitcher()
                }
                // Picking the same person keeps the draft. A different person drops the recipients
                // and their chips, reloads the authorized users, reads the sensitive dialog flag
                // again and invalidates the contacts cache.
                if (initialPersonId != proxySelected.personId) {
                    viewModel.removeAllRecipients()
                    requireView().findViewById<ChipGroup>(R.id.recipientChipGroup).removeAllChips()
                    refreshAuthorizedUsers()
                    // This resets userHasSeenConfirmationDialog to the stored preference value and
                    // replaces any value set by showSensitiveMessagingDialog earlier in this
                    // session.
                    loadSensitiveMessagingDialogFlag()
                    launch {
                        context?.run {
                            contactViewModel.invalidateCacheFolder(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * False for any message where isNewMessage is false, and when there are one or zero proxies.
     */
    private fun isProxySelectionAvailable(): Boolean {
        return viewModel.isNewMessage() && Proxies.proxyCount() > 1
    }

    /**
     * Hides the group and its button, waits for retrieveAvailableAuthorizedUsers, and then, if the
     * fragment is still added, shows them again as shouldShowAuthorizedUsersGroup decides. With no
     * context the coroutine ends before hiding anything.
     */
    private fun refreshAuthorizedUsers() {
        launch {
            val context = context ?: return@launch
            requireView().findViewById<Group>(R.id.authorizedUsersGroup).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.selectAuthorizedUsersButton).visibility = View.GONE
            viewModel.retrieveAvailableAuthorizedUsers(context)
            // The fragment may be removed while retrieval is suspended, and the view lookups below
            // need it to still be attached.
            if (isAdded) {
                requireView().findViewById<Group>(R.id.authorizedUsersGroup)
                    .setVisibilityByTest(shouldShowAuthorizedUsersGroup())
                requireView().findViewById<ImageButton>(R.id.selectAuthorizedUsersButton).setVisibilityByTest(
                    shouldShowAuthorizedUsersGroup() && viewModel.isPromptForAuthorizedUsers()
                )
                updateAuthorizedUsersText()
            }
        }
    }

    private fun loadSensitiveMessagingDialogFlag() {
        viewModel.userHasSeenConfirmationDialog = HLSharePreference.getSensitiveMessagingDialogFlag(context)
    }

    /**
     * True when sensitive messaging and the prompt are both on and there are authorized users to
     * choose; otherwise it shows only when viewableByUsers is not empty. Example: prompt off and
     * viewableByUsers holding one name shows the group with that name.
     */
    private fun shouldShowAuthorizedUsersGroup(): Boolean {
        if (viewModel.isSensitiveMessagingEnabled && viewModel.isPromptForAuthorizedUsers() &&
            viewModel.authorizedUsers.isNotNullOrEmpty()
        ) {
            return true
        }
        return viewModel.viewableByUsers.isNotEmpty()
    }

    /**
     * Called by the view model observer registered in subscribeToViewModel.
     */
    private fun onAttachmentsChanged(attachments: List<ComposeAttachment>) {
        updateAttachments(attachments)
    }

    /**
     * On success it shows a snackbar, clears the unpublished and sent caches on the IO dispatcher,
     * resets the button, clears sendClicked and sets backAllowed, so the activity back call closes
     * the screen with no warning. On failure it refreshes the attachments and offers attemptSend
     * as retry and resetSendButton as cancel.
     */
    private fun subscribeToViewModel() {
        viewModel.subscribeToSendMessageResults(
            this,
            {
                listener.showSnackbar(getString(R.string.compose_message_sent))
                context?.run {
                    // this@run is the Context taken from context?.run, because inside launch this
                    // refers to the coroutine scope.
                    launch(Dispatchers.IO) {
                        resetMessagingSendRequestsUnpublishedCache(this@run)
                        resetMessagingSendRequestsSentCache(this@run)
                    }
                }
                resetSendButton()
                setSendClicked(false)
                backAllowed = true
                activity?.onBackPressed()
            },
            {
                setSendClicked(false)
                viewModel.refreshAttachments()
                onNetworkActionNotPerformed(
                    it,
                    R.string.message_failed_to_send_title,
                    R.string.message_failed_to_send_text,
                    ::attemptSend,
                    ::resetSendButton
                )
            }
        )
        // Upload results update single attachment rows in the adapter, and a null result is
        // ignored. The callbacks read attachmentAdapter only when results arrive, after it has
        // been created below.
        if (viewModel.isAttachmentsAllowed) {
            UploadAttachmentClient.subscribeToUploadAttachmentResults(
                this,
                {
                    it?.run {
                        attachmentAdapter.updateAttachmentOnUpload(it)
                    }
                },
                {
                    it?.run {
                        attachmentAdapter.updateAttachmentOnFailedUpload(it)
                    }
                }
            )
            attachmentAdapter = ComposeAttachmentAdapter(mutableListOf(), this)
            // Registered after the adapter exists, because onAttachmentsChanged reaches
            // updateAttachments, which writes to the adapter.
            viewModel.setObserver(this, ::onAttachmentsChanged)
        }
    }

    /**
     * Checks the authorized users dialog first, then the sensitive messaging confirmation, and
     * sends only when neither is needed. Both dialogs call attemptSend again when they finish.
     * Example: tap, choose users, confirm, then send, over three passes.
     */
    internal fun attemptSend() {
        requireView().findViewById<EditText>(R.id.subjectEditText).setImeVisibility(false)
        launch {
            context?.run {
                if (viewModel.isAuthorizedUserDialogNeeded()) {
                    showAuthorizedUsersDialog(sendAfter = true)
                } else if (viewModel.isConfirmationDialogNeeded()) {
                    showSensitiveMessagingDialog(sendAfter = true)
                } else {
                    // sendClicked is set before the send, and the results come back through the
                    // callbacks registered in subscribeToViewModel.
                    setSendClicked(true)
                    if (viewModel.isAttachmentsAllowed) {
                        viewModel.refreshAttachments()
                    }
                    animateSendButton(this)
                    viewModel.sendMessage(this)
                }
            }
        }
    }

    /**
     * The watcher gets both the callback and this fragment.
     */
    private fun setUpTextChangedListener(textView: TextView, onChanged: (String) -> Unit) {
        textView.addTextChangedListener(ComposeTextWatcher(onChanged, this))
    }

    /**
     * Called by the attachment adapter; the view model's list change then reaches
     * updateAttachments through the observer.
     */
    override fun removeAttachment(composeAttachment: ComposeAttachment) {
        viewModel.removeAttachment(composeAttachment)
    }

    override fun setSendClicked(isSendClicked: Boolean) {
        sendClicked = isSendClicked
    }

    /**
     * Does nothing unless the view model prompts for authorized users. The seen flag is set before
     * the dialog opens, and the selection passed to the callback is not used because the text is
     * read back from the view model.
     */
    private fun showAuthorizedUsersDialog(sendAfter: Boolean) {
        if (viewModel.isPromptForAuthorizedUsers()) {
            requireView().findViewById<EditText>(R.id.subjectEditText).setImeVisibility(false)
            viewModel.userHasSeenAuthorizedUsersDialog = true
            listener.showAuthorizedUsers { authorizedUsers ->
                updateAuthorizedUsersText()
                if (sendAfter) {
                    attemptSend()
                }
            }
        }
    }

    /**
     * The seen flag is set only inside the confirmation callback, so dismissing the dialog any
     * other way leaves it unchanged.
     */
    private fun showSensitiveMessagingDialog(sendAfter: Boolean) {
        requireView().findViewById<EditText>(R.id.subjectEditText).setImeVisibility(false)
        listener.showSensitiveMessagingConfirmation {
            viewModel.userHasSeenConfirmationDialog = true
            if (sendAfter) {
                attemptSend()
            }
        }
    }

    /**
     * The view model supplies the next arrow angle, and onStart later restores the arrow from the
     * same view model; the content is shown or hidden to match.
     */
    private fun togglePreviousMessage() {
        val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        requireView().findViewById<ImageButton>(R.id.togglePreviousMessageButton).animate()
            .rotation(viewModel.getNewToggleButtonRotationAngle())
            .setDuration(duration)
            .start()
        requireView().findViewById<TextView>(R.id.previousMessageContent).toggleVisibility()
    }

    /**
     * The header count comes from viewModel.attachmentsCount, not from the size of the list passed
     * in.
     */
    private fun updateAttachments(attachments: List<ComposeAttachment>) {
        val attachmentCount = viewModel.attachmentsCount
        requireView().findViewById<TextView>(R.id.attachmentLabel).text =
            getString(R.string.compose_attachments_header, attachmentCount)
        updateAttachButton()
        attachmentAdapter.updateList(attachments)
    }

    /** Attach, with its word, shows while attachments are allowed and fewer than 10 are added. */
    private fun updateAttachButton() = listOf(R.id.addAttachmentButton, R.id.addAttachmentWord).forEach {
        requireView().findViewById<View>(it).setVisibilityByTest(viewModel.isAttachmentsAllowed && viewModel.attachmentsCount < ComposeMessageViewModel.ATTACHMENT_MAX_COUNT)
    }

    /**
     * In prompt mode the selected users' formatted names are joined with ", ", and the text falls
     * back to viewable_by_only_you when the list is null or nothing is selected. Example: selected
     * A and B give "A, B". Otherwise viewableByUsers is joined the same way, with no fallback.
     */
    private fun updateAuthorizedUsersText() {
        if (viewModel.isPromptForAuthorizedUsers()) {
            requireView().findViewById<TextView>(R.id.authorizedUsersList).text = viewModel.authorizedUsers
                ?.filter { it.selected }?.joinToString { it.formattedName }
            if (requireView().findViewById<TextView>(R.id.authorizedUsersList).text.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.authorizedUsersList)
                    .setText(R.string.viewable_by_only_you)
            }
        } else {
            requireView().findViewById<TextView>(R.id.authorizedUsersList).text =
                viewModel.viewableByUsers.joinToString()
        }
    }
}
