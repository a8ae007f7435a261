/*
 * Binds one compose attachment row. It shows the name, size and type icon, loads an image
 * thumbnail in the listener's coroutine scope, and shows a delete button, spinner or upload
 * indicator. Which of these shows depends on the send-clicked flag and the attachment's upload
 * state. Each bind cancels the previous thumbnail job so that a recycled row doesn't receive a
 * stale image.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.getDimensionPixelSize
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.readLocalThumbnail
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.setVisibilityByTest
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.sizeToFormattedString
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ComposeAttachmentViewHolder(
    itemView: View,
    val listener: AttachmentListener
): StandardViewHolder(itemView) {

	/**
	 * Job of the thumbnail load for the attachment bound most recently; it stays null until the
	 * first image attachment is bound.
	 */
	private var thumbnailJob: Job? = null

	private fun loadThumbnail(uri: Uri) {
		thumbnailJob = listener.getCoroutineScope().launch {
			// The thumbnail is read at the file type icon's pixel size; if no bitmap comes back,
			// the generic icon set in bindView stays.
			context.getDimensionPixelSize(R.dimen.file_type_icon_size).let {
				val bitmap: Bitmap? = uri.readLocalThumbnail(context, it)
				bitmap?.let {
					containerView.findViewById<ImageView>(R.id.fileTypeIcon).setImageBitmap(bitmap)
				}
			}
		}
	}

    fun bindView(composeAttachment: ComposeAttachment, isSendClicked: Boolean) {
		// A thumbnail still loading for the row's previous attachment is dropped
		thumbnailJob?.cancel()
		containerView.findViewById<TextView>(R.id.fileName).text = composeAttachment.displayName
		// The generic icon is set first, so a non-image file, or an image whose thumbnail hasn't
		// loaded yet, still shows the type icon.
		containerView.findViewById<ImageView>(R.id.fileTypeIcon).setImageResource(composeAttachment.iconResource)

		if (composeAttachment.mimeType.startsWith("image/")) {
			loadThumbnail(composeAttachment.contentUri)
		}

		containerView.findViewById<TextView>(R.id.fileSize).text = composeAttachment.size.sizeToFormattedString()

		containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).setOnClickListener {
			listener.removeAttachment(composeAttachment)
		}

		// Failure is checked before success: after send, a failed row shows only the tinted delete
		// button, whose click removes the attachment.
		if (isSendClicked && composeAttachment.isUploadFailed) {
			containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).isVisible = true
			containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).setColorFilter(context.getColor(R.color.swipeDeleteBackground))
			containerView.findViewById<ProgressBar>(R.id.spinner).isVisible = false
			containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).isVisible = false
		} else if (composeAttachment.uploadedAttachment != null && isSendClicked) {
			// The first success bind starts the indicator drawable's animation; a later bind,
			// finding the indicator already visible, swaps in the static checkmark instead.
			if (containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).visibility != View.VISIBLE ) {
				containerView.findViewById<ProgressBar>(R.id.spinner).isVisible = false
				containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).isVisible = false
				containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).isVisible = true
				(containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).drawable as Animatable).start()
			} else {
				containerView.findViewById<ProgressBar>(R.id.spinner).isVisible = false
				containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).isVisible = false
				containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).isVisible = true
				containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).setImageResource(R.drawable.checkmark)
			}
		} else {
			// This branch covers rows before send, and rows after send with neither a failure nor
			// an uploaded attachment; the delete button and the spinner get opposite values of the
			// send-clicked flag.
			containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).setVisibilityByTest(!isSendClicked)
			containerView.findViewById<ProgressBar>(R.id.spinner).setVisibilityByTest(isSendClicked)
			containerView.findViewById<ImageButton>(R.id.deleteAttachmentButton).setColorFilter(context.getColor(R.color.black))
			containerView.findViewById<ImageView>(R.id.attachmentUploadIndicator).isVisible = false
		}
    }

}
