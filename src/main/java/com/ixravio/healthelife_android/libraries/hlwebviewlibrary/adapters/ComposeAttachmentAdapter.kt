/*
 * Shows compose attachments in a RecyclerView and rebinds rows when an upload fails or succeeds
 * for a matching content URI. Each row gets the shared listener, and each bind reads the
 * listener's send-clicked flag. The flag should therefore be set before rows are refreshed, or
 * they draw the old state.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ComposeAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.UploadAttachmentClient

class ComposeAttachmentAdapter(
    private var attachmentList: List<ComposeAttachment>,
    val listener: AttachmentListener
) : RecyclerView.Adapter<ComposeAttachmentViewHolder>() {

    override fun getItemCount(): Int {
        return attachmentList.size
    }

    /**
     * Every attachment whose content URI matches is marked failed and redrawn, so duplicates
     * sharing one URI are all marked.
     */
    fun updateAttachmentOnFailedUpload(uploadFailure: UploadAttachmentClient.UploadFailure) {
        for ((index, attachment) in attachmentList.withIndex()) {
            if (attachment.contentUri == uploadFailure.contentUri) {
                attachment.isUploadFailed = true
                notifyItemChanged(index)
            }
        }
    }

    /**
     * The attachment is left unchanged here; matching rows are only redrawn so that bindView reads
     * their current state.
     */
    fun updateAttachmentOnUpload(uploadSuccess: UploadAttachmentClient.UploadSuccess) {
        for ((index, attachment) in attachmentList.withIndex()) {
            if (attachment.contentUri == uploadSuccess.contentUri) {
                notifyItemChanged(index)
            }
        }
    }

    fun updateList(newList: List<ComposeAttachment>?) {
        // A null or empty input gives an empty list; otherwise the elements are copied into a new
        // list, so later changes to the caller's list itself don't reach the adapter.
        val list = ArrayList<ComposeAttachment>()
        if (!newList.isNullOrEmpty()) {
            list.addAll(newList)
        }
        attachmentList = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: ComposeAttachmentViewHolder, position: Int) {
        viewHolder.bindView(attachmentList[position], listener.isSendClicked())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComposeAttachmentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_compose_attachment, parent, false)
        return ComposeAttachmentViewHolder(view, listener)
    }
}
