/*
 * Holds the state of a message-compose screen: a SendableMessage that receives recipients,
 * subject, contents, person id and authorized users, plus a LiveData list of attachments that is
 * kept apart from the message until sending. Feature flags read from PortalFeaturesRepository when
 * the view model is built decide whether multiple recipients, attachments and the
 * sensitive-messaging dialogs apply. A screen first calls setInitialStateIfNeeded to seed state
 * from its arguments and registers setObserver for attachment changes. It then edits through the
 * add and remove methods and finally calls sendMessage, which copies the attachments into the
 * message and hands it to SendMessageClient. Send results come back through
 * subscribeToSendMessageResults.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.ListExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Recipient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.RecipientDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.SendableMessage
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.AuthorizedUserClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.SendMessageClient
import com.ixravio.healthelife_android.util.getParcelableCompat

class ComposeMessageViewModel : ViewModel() {

    /**
     * The value stays null until the first attachment is added. The add and remove methods change
     * the current list in place and then post that same list, so observers receive the same
     * reference each time.
     */
    private val attachments = MutableLiveData<MutableList<ComposeAttachment>>()
    /**
     * setInitialStateIfNeeded replaces this object wholesale. Every recipient, subject, contents
     * and personId accessor below reads through it, so a replacement also drops earlier
     * recipients.
     */
    var sendableMessage: SendableMessage = createStandaloneMessage()

    var titleResourceID = R.string.compose_compose_title
        private set

    var previousMessageContents = ""
        private set

    var toggleButtonRotationAngle = 0.0f
        private set

    /**
     * These flags are read once when the view model is constructed, so later changes to the portal
     * features are not seen by this instance.
     */
    private val attachmentsEnabled =
        PortalFeaturesRepository.getPortalFeatures().messagingFeatures.attachmentsEnabled
    private val sensitiveMessagingEnabled =
        PortalFeaturesRepository.getPortalFeatures().messagingFeatures.sensitiveMessagingEnabled
    private val multipleRecipientsEnabled =
        PortalFeaturesRepository.getPortalFeatures().messagingFeatures.sendToMultipleRecipientsEnabled

    /**
     * retrieveAvailableAuthorizedUsers resets this flag to false after every fetch.
     */
    var userHasSeenAuthorizedUsersDialog = false
    var userHasSeenConfirmationDialog = false

    var additionalContacts = ArrayList<Contact>()
        private set

    companion object {
        /**
         * This works out to 10 * 1024 * 1024 = 10,485,760 bytes. The check in addAttachment is
         * strictly greater-than, so a file of exactly this size is accepted.
         */
        @Suppress("MagicNumber") // Attachment max size is 10 MB
        const val ATTACHMENT_MAX_SIZE = 10 * 1024 * 1024
        const val ATTACHMENT_MAX_COUNT = 10

        /**
         * Failures are negative and success is 0; these are the values that AttachmentResult
         * allows.
         */
        const val ATTACHMENT_COULD_NOT_RESOLVE = -1
        const val ATTACHMENT_FILE_SIZE_NOT_DETERMINED = -2
        const val ATTACHMENT_FILE_SIZE_TOO_LARGE = -3
        const val ATTACHMENT_FILE_ALREADY_SELECTED = -4
        const val ATTACHMENT_SUCCESSFUL = 0
        /**
         * Only isNewRecipientAllowed compares against this limit; addRecipient and
         * addContactAsRecipient do not check it.
         */
        const val MAXIMUM_RECIPIENTS = 10

        /**
         * openDocumentIntent passes this list as EXTRA_MIME_TYPES so the picker offers only these
         * types, wildcards included.
         */
        val ALLOWABLE_MIME_TYPES = arrayOf(
            "image/*",
            "audio/*",
            "video/*",
            "text/plain",
            "text/html",
            "text/xml",
            "text/rtf",
            "application/octet-stream",
            "application/rtf",
            "application/pdf",
            "application/postscript",
            "application/xml",
            "application/msword",
            "application/vnd.ms-office",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.oasis.opendocument.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "application/vnd.ms-excel",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )

        const val DEFAULT_MIME_TYPE = "application/octet-stream"

        /**
         * At DEGREES_UP, isPreviousMessageVisible reports true. At DEGREES_DOWN, which
         * setInitialStateIfNeeded sets for a new state, it reports false.
         */
        const val DEGREES_UP = 180f
        const val DEGREES_DOWN = 0f

        /**
         * The original message may have no recipient, in which case a null name is passed on.
         */
        fun createForwardMessage(message: Message, boxName: String): SendableMessage {
            return SendMessageClient.createForwardMessage(
                message.recipient?.name,
                message.personId,
                message.messageId,
                boxName,
                message.viewableBy)
        }

        fun createReplyMessage(message: Message): SendableMessage {
            return SendMessageClient.createReplyMessage(
                message.recipient?.name,
                message.personId,
                message.messageId,
                message.viewableBy
            )
        }

        fun createStandaloneMessage(): SendableMessage {
            return SendMessageClient.createStandaloneMessage()
        }
    }

    /**
     * Only personID is compared, so the same id under a different name still counts as already
     * present.
     */
    private fun hasRecipientWithPersonId(recipients: List<Recipient>, personId: String) =
        recipients.any { it.personID == personId }

    private fun hasNoViewableByUsers(): Boolean {
        return sendableMessage.viewableByUsers.isEmpty()
    }

    /**
     * The checks run in a fixed order: a null size returns ATTACHMENT_FILE_SIZE_NOT_DETERMINED,
     * then a size over the limit returns ATTACHMENT_FILE_SIZE_TOO_LARGE. For example, 12,000,000 >
     * 10,485,760 gives -3 without touching the list. Only then is a duplicate checked with
     * contains, which relies on ComposeAttachment equality.
     */
    fun addAttachment(uri: Uri, displayName: String, mimeType: String, size: Long?): Int {
        var errorCode = ATTACHMENT_SUCCESSFUL

        when {
            size == null -> {
                errorCode = ATTACHMENT_FILE_SIZE_NOT_DETERMINED
            }
            size > ATTACHMENT_MAX_SIZE -> {
                errorCode = ATTACHMENT_FILE_SIZE_TOO_LARGE
            }
            else -> {
                // Check to see if we've already got this one.
                val newAttachment = ComposeAttachment(uri, displayName, mimeType, size)
                if (attachments.value?.contains(newAttachment) == true) {
                    errorCode = ATTACHMENT_FILE_ALREADY_SELECTED
                } else {
                    // When the value was null, the new list becomes visible through
                    // attachments.value only after postValue is dispatched on the main thread.
                    // Until then attachmentsCount still reads 0.
                    val mutableAttachmentList = attachments.value ?: arrayListOf()
                    mutableAttachmentList.add(newAttachment)
                    attachments.postValue(mutableAttachmentList)
                }
            }
        }

        return errorCode
    }

    /**
     * With multiple recipients disabled, the list is cleared first so the contact replaces any
     * existing recipient. The list is cleared even when the contact is then rejected. A contact
     * whose id is already present triggers neither callback.
     */
    fun addContactAsRecipient(contact: Contact?, onContactAdded: (Recipient) -> Unit, onContactNotAdded: () -> Unit) {
        if (!multipleRecipientsEnabled) {
            sendableMessage.recipients.clear()
        }
        if (contact?.contactName.isNullOrEmpty() || contact?.contactId.isNullOrEmpty()) {
            onContactNotAdded()
        } else {
            // The null-or-empty check above means contact and contactId are non-null at this
            // point.
            if (!hasRecipientWithPersonId(recipients, contact!!.contactId!!)) {
                Recipient(contact.contactName, contact.contactId).run {
                    sendableMessage.recipients.add(this)
                    onContactAdded(this)
                }
            }
        }
    }

    /**
     * A null recipient, or one with a blank name or id, is ignored without notice. No duplicate
     * check is made here; setInitialStateIfNeeded removes duplicate ids before calling this.
     */
    fun addRecipient(recipient: Recipient?) {
        if (!recipient?.name.isNullOrEmpty() && !recipient?.personID.isNullOrEmpty()) {
            sendableMessage.recipients.add(recipient!!)
        }
    }

    val attachmentsCount: Int
        get() {
            return (attachments.value?.size) ?: 0
        }

    /**
     * sorted() returns a new list ordered by AuthorizedUser's natural ordering; a null list stays
     * null.
     */
    val authorizedUsers: List<AuthorizedUser>?
        get() = sendableMessage.authorizedUsers?.sorted()

    /**
     * Any angle other than exactly 180 becomes 180, and 180 becomes 0. So 0 → 180 → 0 on
     * successive calls, and the stored value drives isPreviousMessageVisible.
     */
    fun getNewToggleButtonRotationAngle(): Float {
        // If Button is up, flip down
        toggleButtonRotationAngle =
            if (toggleButtonRotationAngle == DEGREES_UP) {
                DEGREES_DOWN
            } else {
                DEGREES_UP
            }

        return toggleButtonRotationAngle
    }

    // Used to specify MIME types when opening documents
    val openDocumentIntent: Intent
        get() {
            val openDocumentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE)
            openDocumentIntent.type = "*/*"
            openDocumentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            openDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, ALLOWABLE_MIME_TYPES)
            openDocumentIntent.putExtra("android.content.extra.SHOW_ADVANCED", true)

            return openDocumentIntent
        }

    val recipients: List<Recipient>
        get() = sendableMessage.recipients

    /**
     * All four conditions must hold. For example, a message with a recipient, subject and contents
     * but a null personId keeps the button disabled.
     */
    val sendButtonEnabled: Boolean
        get() =
            (recipients.size > 0 &&
                    sendableMessage.subject.isNotEmpty() &&
                    sendableMessage.contents.isNotEmpty() &&
                    StringExtension.isNotNullOrEmpty(personId)
                    )

    val viewableByUsers: List<String>
        get() {
            return sendableMessage.viewableByUsers
        }

    val isAttachmentsAllowed: Boolean
        get() = attachmentsEnabled

    /**
     * The dialog is needed only when sensitive messaging is on, the message qualifies for the
     * prompt, and the user has not yet seen it.
     */
    fun isAuthorizedUserDialogNeeded(): Boolean {
        return (sensitiveMessagingEnabled) &&
                isPromptForAuthorizedUsers() &&
                !userHasSeenAuthorizedUsersDialog
    }

    /**
     * Beyond the authorized-user dialog conditions, this also needs at least one authorized user
     * to confirm.
     */
    fun isConfirmationDialogNeeded(): Boolean {
        return (sensitiveMessagingEnabled) &&
                isPromptForAuthorizedUsers() &&
                !userHasSeenConfirmationDialog &&
                ListExtension.isNotNullOrEmpty(authorizedUsers)
    }

    val isMultipleRecipientsEnabled: Boolean
        get() {
            return multipleRecipientsEnabled
        }

    val isSensitiveMessagingEnabled: Boolean
        get() {
            return sensitiveMessagingEnabled
        }

    /**
     * A message is new only when its path equals SendMessageClient.NEW_MESSAGE.
     */
    fun isNewMessage(): Boolean = (SendMessageClient.NEW_MESSAGE == sendableMessage.path)

    fun isNewRecipientAllowed(): Boolean {
        return (recipients.size < MAXIMUM_RECIPIENTS)
    }

    fun isPreviousMessageVisible(): Boolean {
        return toggleButtonRotationAngle == DEGREES_UP
    }

    /**
     * The prompt applies to new messages, or to replies and forwards whose viewableBy list is
     * empty.
     */
    fun isPromptForAuthorizedUsers(): Boolean {
        return isNewMessage() || hasNoViewableByUsers()
    }

    fun refreshAttachments() {
        // Re-posting the unchanged list makes observers run again after in-place changes that do
        // not go through add or remove.
        attachments.postValue(attachments.value)
    }

    fun removeAllRecipients() {
        sendableMessage.recipients.clear()
    }

    fun removeAttachment(composeAttachment: ComposeAttachment) {
        // Default to an empty ArrayList if null
        val attachmentList = attachments.value ?: arrayListOf()
        // Removal matches by equality and drops one matching element. The list is posted even when
        // nothing matched.
        attachmentList.remove(composeAttachment)
        attachments.postValue(attachmentList)
    }

    fun removeRecipient(recipient: Recipient) {
        // Every recipient sharing the given personID is removed, not just the instance passed in.
        sendableMessage.recipients.removeAll { r -> r.personID == recipient.personID }
    }

    @Suppress("MissingPermission")
    suspend fun retrieveAvailableAuthorizedUsers(context: Context) {
        // get the users
        val availableAuthorizedUsers =
            if (sensitiveMessagingEnabled && isPromptForAuthorizedUsers()) {
                sendableMessage.personID?.let {
                    AuthorizedUserClient.getAuthorizedUsers(it, context)?.userList
                }
            } else {
                null
            }

        // compare the lists before updating
        val localAuthorizedUserIds = authorizedUsers?.map { it.userId }?.sorted()
        val serverAuthorizedUsersIds = availableAuthorizedUsers?.map { it.userId }?.sorted()
        if (localAuthorizedUserIds != serverAuthorizedUsersIds) {
            setAuthorizedUsers(availableAuthorizedUsers)
        }

        // reset dialog state
        userHasSeenAuthorizedUsersDialog = false
    }

    suspend fun sendMessage(context: Context) {
        // Reset upload failures to false
        attachments.value?.forEach { it.uploadFailed = false }
        // The message receives this list, or an empty list when no attachment was ever added.
        sendableMessage.attachments = attachments.value ?: arrayListOf()

        SendMessageClient.sendMessage(context, sendableMessage)
    }

    fun setAuthorizedUsers(value: List<AuthorizedUser>?){
        sendableMessage.authorizedUsers = value
    }

    /**
     * Recreation with saved state keeps the view model's current state. Arguments are applied only
     * for a fresh start.
     */
    fun setInitialStateIfNeeded(savedInstanceState: Bundle?, arguments: Bundle?) {
        // Only set up a new state when there is no saved instance state
        if (savedInstanceState == null) {
            // Pull required info from the bundle.
            // Set title resource ID
            val titleId = arguments?.getInt(InitialStateArguments.TITLE_RESOURCE_ID.name)
                ?: R.string.compose_compose_title

            // Bundle.getInt returns 0 for a missing key, so the elvis fallback fires only for a
            // null bundle. takeIf drops the 0 and keeps the default title.
            titleId.takeIf { it != 0 }?.let { titleResourceID = it }

            // Sendable Message
            sendableMessage = arguments?.getParcelableCompat(
                InitialStateArguments.SENDABLE_MESSAGE.name,
                SendableMessage::class.java
            ) ?: SendMessageClient.createStandaloneMessage()

            // Recipients
            arguments?.getParcelableArrayList<RecipientDetails>(InitialStateArguments.RECIPIENTS.name)
                ?.distinctBy { recipient -> recipient.id }
                ?.forEach { recipient -> addRecipient(recipient.toRecipient()) }

            // Subject
            sendableMessage.subject = arguments?.getString(InitialStateArguments.SUBJECT.name) ?: ""

            // Previous Message Contents
            previousMessageContents =
                arguments?.getString(InitialStateArguments.PREVIOUS_MESSAGE_CONTENTS.name) ?: ""

            // Toggle button state
            toggleButtonRotationAngle = DEGREES_DOWN

            // Attachments
            attachments.value = null

            // Contact Entity list
            additionalContacts = arguments?.getParcelableArrayList(
                InitialStateArguments.ADDITIONAL_REPLY_CONTACTS.name
            ) ?: ArrayList()
        }
    }

    fun setObserver(lifecycleOwner: LifecycleOwner, observer: Observer<List<ComposeAttachment>>) {
        attachments.observe(lifecycleOwner, observer)
    }

    fun subscribeToSendMessageResults(
        lifecycleOwner: LifecycleOwner,
        onMessageSent: () -> Unit,
        onMessageNotSent: (CompletionStatus) -> Unit
    ) {
        SendMessageClient.subscribeToSendMessageResults(lifecycleOwner, onMessageSent, onMessageNotSent)
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun addAttachment(composeAttachment: ComposeAttachment) {
        val mutableAttachmentList = attachments.value ?: arrayListOf()
        mutableAttachmentList.add(composeAttachment)
        attachments.postValue(mutableAttachmentList)
    }

    /**
     * personId is required by sendButtonEnabled and used as the key for fetching authorized users.
     */
    var personId: String?
        get() {
            return sendableMessage.personID
        }
        set(value) {
            sendableMessage.personID = value
        }

    var subject: String
        get() {
            return sendableMessage.subject
        }
        set(value) {
            sendableMessage.subject = value
        }

    var contents: String
        get() {
            return sendableMessage.contents
        }
        set(value) {
            sendableMessage.contents = value
        }
}
