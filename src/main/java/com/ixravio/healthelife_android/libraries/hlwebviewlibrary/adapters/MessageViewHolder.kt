/*
 * Fills one message row from a MessageSearchResult with the sender name, subject, relative date,
 * attachment icon, read styling and a body preview, highlighting the search query in the text. It
 * displays a copy of the message but hands the original to the listener when the row is tapped.
 * When shouldAllowShimmer is set, a message with no id shows shimmering placeholders instead, and
 * an empty body shimmers on its own. Because rows are recycled, a full bind resets the
 * backgrounds, colours, typefaces and click listener left by the previous message.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.highlightQueryString
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.parseCopy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.parseIso8601Date
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.relativeDateFormat
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.setVisibilityByTest
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.stripHtml
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageSearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SearchResult
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import io.supercharge.shimmerlayout.ShimmerLayout

class MessageViewHolder(
    itemView: View,
    val listener: MessagingActivityListener,
    private val shouldAllowShimmer: Boolean = false
) : MessageSearchViewHolder(itemView) {

    override fun bindView(searchResult: SearchResult) {
        // This is a smart cast, so any other SearchResult subtype throws ClassCastException here.
        searchResult as MessageSearchResult
        val srcMessage = searchResult.message
        // parseCopy may return null, in which case deepCopy supplies the copy; the display code
        // reads only this copy.
        val message = srcMessage.parseCopy() ?: srcMessage.deepCopy()
        val query = searchResult.query
        if (shouldAllowShimmer) {
            // A message without an id is still loading
            if (message.messageId.isEmpty()) {
                showShimmerPlaceholders()
                containerView.findViewById<ShimmerLayout>(R.id.shimmerLayout).startShimmerAnimation()
                // Returns before any text, style or click handling, so a loading row keeps only
                // its placeholders.
                return
            } else {
                containerView.findViewById<ShimmerLayout>(R.id.shimmerLayout).stopShimmerAnimation()
            }
        }
        // Removes the placeholder backgrounds that a recycled row may still carry from
        // showShimmerPlaceholders.
        clearHeaderBackgrounds()
        // Falls back to the system-sender text whenever the name chain yields null, for example
        // when the message has no sender.
        containerView.findViewById<TextView>(R.id.name).text =
            message.sender?.name?.highlightQueryString(query, context) ?:
            context.getString(R.string.sender_system)

        containerView.findViewById<TextView>(R.id.subject).text = message.subject?.highlightQueryString(query, context)

        containerView.findViewById<TextView>(R.id.date).text =
            message.timeSent.parseIso8601Date(context).relativeDateFormat(context)

        updateAttachmentIcon(message)

        applyReviewedStyle(message)

        // With sensitive messaging on, the preview lists who may view the message instead of
        // showing its contents. For viewableBy [A, B] it reads the header text, a space, then "A,
        // B"; an empty list gives the only-you text instead.
        val messageBody =
            if (PortalFeaturesRepository.portalFeatures.messagingFeatures.sensitiveMessagingEnabled) {
                val viewableList: String = if (message.viewableBy.isNotEmpty()) {
                    message.viewableBy.joinToString()
                } else {
                    context.getString(R.string.viewable_by_only_you)
                }
                context.getString(R.string.viewable_by_list_header) + " " + viewableList
            } else {
                message.contents
            }

        // An empty body also removes the click listener, so the row cannot be opened.
        if (messageBody.isNullOrEmpty()) {
            if (shouldAllowShimmer) {
                containerView.findViewById<ShimmerLayout>(R.id.bodyShimmer).startShimmerAnimation()
                containerView.findViewById<TextView>(R.id.body).background =
                        ColorDrawable(context.getColor(R.color.shimmer_color))
            }
            containerView.findViewById<TextView>(R.id.body).text = null
            itemView.setOnClickListener(null)
        } else {
            if (shouldAllowShimmer) {
                containerView.findViewById<ShimmerLayout>(R.id.bodyShimmer).stopShimmerAnimation()
            }
            clearBodyBackground()
            // HTML tags are stripped and whitespace is trimmed before the query is highlighted.
            containerView.findViewById<TextView>(R.id.body).text =
                messageBody.stripHtml().trim().highlightQueryString(query, context)
            itemView.setOnClickListener {
                // Passes srcMessage, not the display copy.
                listener.onMessageClicked(srcMessage)
            }
        }
    }

    private fun clearBodyBackground() {
        containerView.findViewById<TextView>(R.id.body).background = null
    }

    private fun clearHeaderBackgrounds() {
        containerView.findViewById<TextView>(R.id.name).background = null
        containerView.findViewById<TextView>(R.id.subject).background = null
        containerView.findViewById<TextView>(R.id.date).background = null
    }

    /**
     * Clears all four text fields and paints them with the shimmer colour so they appear as blank
     * bars.
     */
    private fun showShimmerPlaceholders() {
        setOf(
            containerView.findViewById(R.id.name),
            containerView.findViewById(R.id.subject),
            containerView.findViewById(R.id.date),
            containerView.findViewById<TextView>(R.id.body)
        ).forEach {
            it.text = null
            it.background =
                    ColorDrawable(context.getColor(R.color.shimmer_color))
        }
    }

    /**
     * Unreviewed messages get the primary colour and bold text, while reviewed ones get the
     * secondary colour and normal weight; the attachment icon tint follows the same colour. Both
     * branches set every field, so a recycled row never keeps the other style.
     */
    private fun applyReviewedStyle(message: Message) {
        val textColor: Int
        val typeface: Int
        if (message.isReviewed) {
            textColor = R.color.secondaryText
            typeface = Typeface.NORMAL
        } else {
            textColor = R.color.primaryText
            typeface = Typeface.BOLD
        }

        containerView.findViewById<TextView>(R.id.name).setTextColor(context.getColor(textColor))
        containerView.findViewById<TextView>(R.id.subject).setTextColor(context.getColor(textColor))
        containerView.findViewById<TextView>(R.id.date).setTextColor(context.getColor(textColor))
        containerView.findViewById<ImageView>(R.id.attachments).imageTintList =
            ColorStateList.valueOf(context.getColor(textColor))

        containerView.findViewById<TextView>(R.id.name).setTypeface(null, typeface)
        containerView.findViewById<TextView>(R.id.subject).setTypeface(null, typeface)
        containerView.findViewById<TextView>(R.id.date).setTypeface(null, typeface)
    }

    private fun updateAttachmentIcon(message: Message) {
        // The content description is set only while the icon is shown and is cleared otherwise.
        containerView.findViewById<ImageView>(R.id.attachments).setVisibilityByTest(message.hasAttachments)
        containerView.findViewById<ImageView>(R.id.attachments).contentDescription = if (message.hasAttachments) context.getString(R.string.attachments_content_description) else null
    }
}
