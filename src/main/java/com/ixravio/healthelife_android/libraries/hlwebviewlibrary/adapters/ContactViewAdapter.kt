/*
 * Binds each contact to a row showing a letter header, a one-letter avatar and the name. The
 * header is visible only when the contact starts a new initial. The avatar colour is derived from
 * the contact, so it stays the same on every bind. Taps go to the listener set through
 * setOnItemClickedListener, which is read at click time, so a listener set after binding still
 * receives them. updateList replaces the whole copied list and redraws every row.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.ContactExtension.isHeaderItem
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.getRandomBackgroundColor
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.inflate
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * The contacts list; the first contact of each letter carries the letter's header. The list is
 * copied, so the caller keeps its own.
 */
class ContactViewAdapter(contacts: List<Contact>) : RecyclerView.Adapter<ContactViewAdapter.ContactRowHolder>() {
    /**
     * The adapter keeps its own mutable copy, which updateList clears and refills.
     */
    private val contacts = ArrayList(contacts)
    private var listener: ContactClickListener? = null

    fun setOnItemClickedListener(listener: ContactClickListener) {
        this.listener = listener
    }

    fun updateList(list: List<Contact>?) {
        contacts.clear()
        // A null list leaves the adapter empty.
        list?.let { contacts.addAll(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ContactRowHolder(parent.inflate(R.layout.row_contact, false))

    override fun onBindViewHolder(holder: ContactRowHolder, position: Int) {
        val contact = contacts[position]
        holder.containerView.findViewById<TextView>(R.id.contactHeader).apply {
            text = contact.contactName.take(1).uppercase()
            // isHeaderItem compares initials with the previous contact. For "Ann", "Bob", both
            // rows are headers. For "Ann", "Al", only position 0 is.
            visibility = if (contacts.isHeaderItem(position)) View.VISIBLE else View.GONE
        }
        // The avatar's background in row_contact must be a GradientDrawable, or the cast below
        // throws.
        holder.containerView.findViewById<TextView>(R.id.avatar).apply {
            text = contact.contactName.take(1)
            (background as GradientDrawable).color = ColorStateList.valueOf(contact.getRandomBackgroundColor())
        }
        holder.containerView.findViewById<TextView>(R.id.contactName).text = contact.contactName
        // The listener is looked up at click time, and with none set, taps do nothing.
        holder.itemView.setOnClickListener { listener?.onContactClicked(contact) }
    }

    class ContactRowHolder(itemView: View) : StandardViewHolder(itemView)
}
