/*
 * Feeds a RecyclerView with a message list that always shows at least one row. Before data arrives
 * it shows a loading row, an empty list gives a single no-results row, and otherwise there is one
 * message row per item. The firstLoad flag and the messages list are the shared state:
 * getItemViewType reads both, and onCreateViewHolder and onBindViewHolder choose holders and data
 * from that type. updateList ends the loading phase and reloads everything, while notifyNewMessage
 * redraws only one row in place.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.inflate
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.updateMessageFromDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageSearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NoSearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import kotlin.math.max

class MessageListAdapter(
    messageList: MutableList<Message>,
    private val messagingActivityListener: MessagingActivityListener
) : RecyclerView.Adapter<MessageSearchViewHolder>() {

    /**
     * True only when the adapter starts with no messages, and cleared by the first updateList
     * call; while it is true, every row is a loading row.
     */
    private var firstLoad = messageList.isEmpty()
    /**
     * Holds the same list object the caller passed in, so the clear and addAll in updateList also
     * change that caller's list.
     */
    private var messages = messageList

    // Always at least one row, used for the loading or empty state
    override fun getItemCount() = max(messages.size, 1)

    override fun getItemViewType(position: Int): Int {
        return when {
            firstLoad -> MessageItemType.FIRST_LOAD.ordinal
            messages.isEmpty() -> MessageItemType.EMPTY_LIST.ordinal
            else -> MessageItemType.MESSAGE.ordinal
        }
    }

    fun getMessage(position: Int): Message {
        return messages[position]
    }

    fun getMessagePosition(message: Message): Int {
        return messages.indexOf(message)
    }

    fun notifyNewMessage(newMessage: Message) {
        // updateMessageFromDetails returns the index of the changed entry, or -1 when nothing
        // matched; only a real index triggers a redraw, of that single row.
        val changedIndex = messages.updateMessageFromDetails(newMessage)
        if (changedIndex != -1) {
            notifyItemChanged(changedIndex)
        }
    }

    fun updateList(newList: List<Message>?) {
        firstLoad = false
        messages.clear()
        if (!newList.isNullOrEmpty()) {
            messages.addAll(newList)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: MessageSearchViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        val searchResult =
            when (viewType) {
                // Only message rows carry data; loading rows and empty rows both get a
                // NoSearchResult.
                MessageItemType.MESSAGE.ordinal -> MessageSearchResult(messages[position], null)
                MessageItemType.FIRST_LOAD.ordinal ->
                    NoSearchResult()
                else -> {
                    NoSearchResult()
                }
            }
        viewHolder.bindView(searchResult)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageSearchViewHolder {
        return when (viewType) {
            MessageItemType.MESSAGE.ordinal ->
                MessageViewHolder(parent.inflate(R.layout.row_message, false), messagingActivityListener, true)
            MessageItemType.FIRST_LOAD.ordinal ->
                FirstLoadViewHolder(parent.inflate(R.layout.fragment_loading, false))
            else -> {
                NoResultsViewHolder(parent.inflate(R.layout.fragment_noresults, false))
            }
        }
    }
}
