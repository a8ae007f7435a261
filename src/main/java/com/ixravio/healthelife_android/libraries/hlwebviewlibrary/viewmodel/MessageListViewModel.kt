package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.updateMessageFromDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.CacheHelper
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import java.io.File
import java.io.IOException

/**
 * The messages of one box. The list comes from the box's cache when there is one, else from the
 * portal; each message's details (contents and attachments) follow one by one, again from the
 * cache first, and are announced on [newMessageEmitter].
 */
class MessageListViewModel : ViewModel() {
    /**
     * Picks the box's cache folder and the details request. Set it before loading, since every
     * cache path depends on it.
     */
    var messageListType: MessageListType = MessageListType.INBOX

    /**
     * The list request under way, kept so it can be cancelled.
     */
    var listApiCall: Call<MessageList>? = null

    private val messages = MutableLiveData<MutableList<Message>>()

    private val newMessages = MutableLiveData<Message>()

    /**
     * Each message whose details have arrived.
     */
    val newMessageEmitter: LiveData<Message> = newMessages

    /**
     * The box's messages; setting it publishes a copy of the given list.
     */
    var messageList: List<Message>?
        get() = messages.value
        set(value) {
            // The copy keeps the caller's list and the held list apart, because details are later
            // written into the held list in place.
            messages.value = value?.toMutableList()
        }

    /**
     * The held list itself, not a copy. Changing it notifies no observers.
     */
    val messageListImmediate: MutableList<Message>?
        get() = messages.value

    fun setObserver(owner: LifecycleOwner, observer: (List<Message>) -> Unit) {
        messages.observe(owner) { observer(it) }
    }

    /**
     * Returns a new list; the held list is unchanged.
     */
    fun filterList(filter: (Message) -> Boolean): MutableList<Message>? =
        messages.value?.filter(filter)?.toMutableList()

    /**
     * Shows the current list again, so a list view left loading shows what is known.
     */
    fun resetView() {
        // Re-posts the same list so observers run again. postValue delivers it on the main thread,
        // whatever thread calls this.
        messages.value?.let { messages.postValue(it) }
    }

    /**
     * Shows the cached list and its details if the box has one; otherwise asks the portal with
     * [messageApiLambda], whose answer arrives at the request's listener.
     */
    suspend fun getMessageList(
        context: Context,
        messageApiLambda: () -> Call<MessageList>,
        onBegin: () -> Unit,
        onEnd: () -> Unit
    ) {
        val cached = withContext(Dispatchers.IO) {
            // A missing or unparsable list file counts as no cache.
            readCache(messageListType.getCacheFolder(context), LIST_FILE, MessageList::class.java)
        }
        if (cached != null) {
            messageList = cached.items
            getAllMessageDetails(context, onBegin, onEnd)
        } else {
            listApiCall = messageApiLambda()
        }
    }

    suspend fun cacheMessageList(context: Context) {
        // A snapshot, so serialising on IO can't see changes made on Main during the write.
        val list = messages.value?.toList() ?: return
        withContext(Dispatchers.IO) {
            CacheHelper.cacheFile(messageListType.getCacheFolder(context), LIST_FILE, gson.toJson(MessageList(list)))
        }
    }

    /**
     * Forgets the cached list of the box (details stay).
     */
    fun invalidateCachedList(context: Context) {
        // The next getMessageList asks the portal. Message details cached in DETAILS_FOLDER are
        // still reused.
        File(messageListType.getCacheFolder(context), LIST_FILE).delete()
    }

    /**
     * Fetches the details of every listed message that has none, announcing each; [onBegin] and
     * [onEnd] run around the fetch when there is something to fetch.
     */
    suspend fun getAllMessageDetails(context: Context, onBegin: () -> Unit, onEnd: () -> Unit) {
        // Messages without an id, or with contents already, are skipped. Messages added during the
        // loop are not in this snapshot.
        val pending = messages.value?.filter { it.messageId.isNotEmpty() && it.contents == null } ?: return
        if (pending.isEmpty()) {
            return
        }
        // onBegin runs only when there is work. The finally makes onEnd run even on an exception
        // or cancellation.
        onBegin()
        try {
            val folder = File(messageListType.getCacheFolder(context), DETAILS_FOLDER)
            for (message in pending) {
                // A message whose details can't be read or fetched keeps null contents and is
                // tried again on the next call.
                val details = withContext(Dispatchers.IO) { getMessageDetails(context, folder, message) } ?: continue
                // Updates the held list in place. List observers are not notified; only
                // newMessageEmitter is.
                messages.value?.updateMessageFromDetails(details)
                // setValue must run on Main, so this function must be called from the main
                // dispatcher.
                newMessages.value = details
            }
        } finally {
            onEnd()
        }
    }

    private fun getMessageDetails(context: Context, folder: File, message: Message): Message? {
        // One file per message, e.g. "42.json" for message id 42.
        val fileName = "${message.messageId}.json"
        readCache(folder, fileName, Message::class.java)?.let { return it }
        val details = try {
            // execute() blocks, which is why this runs inside Dispatchers.IO. A response without a
            // body returns null and is not cached.
            HLServiceUtil.buildMessageDetailApi(context, messageListType, message).execute().body()
        } catch (e: IOException) {
            null
        } ?: return null
        // A failed write is ignored; the details are still returned.
        CacheHelper.cacheFile(folder, fileName, gson.toJson(details))
        return details
    }

    private fun <T> readCache(folder: File, fileName: String, type: Class<T>): T? =
        CacheHelper.getCachedFile(folder, fileName)?.let {
            try {
                gson.fromJson(it, type)
            } catch (e: JsonParseException) {
                null
            }
        }

    private companion object {
        const val LIST_FILE = "list.json"
        const val DETAILS_FOLDER = "details"
    }
}
