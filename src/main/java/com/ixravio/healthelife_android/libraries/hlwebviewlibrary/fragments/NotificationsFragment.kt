/*
 * Shows notification groups as text rows in a scroll view, each row formatting a group's label and
 * count into one string. The groups come from the arguments at creation and can be replaced
 * through refreshData, which redraws only while the view exists. Tapping a row passes that group
 * to the host activity when it implements OnNotificationItemSelected.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareValues

/** The notification groups with unread items and their counts; tapping one opens its page. */
class NotificationsFragment : Fragment() {

    interface OnNotificationItemSelected {
        fun onNotificationItemSelected(values: NotificareValues?)
    }

    private var items: List<NotificareValues> = emptyList()
    private var list: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent argument, or one that is not a list, leaves only the empty-state row.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        items = requireArguments().getSerializable(ITEMS) as? List<NotificareValues> ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val scrollView = ScrollView(inflater.context)
        list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        scrollView.addView(list)
        showItems()
        return scrollView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        list = null
    }

    fun refreshData(items: ArrayList<NotificareValues>) {
        this.items = items
        showItems()
    }

    private fun showItems() {
        // Without a view the new items are kept and drawn at the next onCreateView.
        val list = list ?: return
        list.removeAllViews()
        // An empty list gets a single placeholder row; the loop below then adds nothing.
        if (items.isEmpty()) {
            list.addView(row(getString(R.string.no_notifications)))
        }
        for (values in items) {
            // The activity is looked up on each tap, so it must implement the interface when the
            // row is tapped, not when it was drawn.
            list.addView(row(getString(R.string.notification_group, values.label, values.notificationCount)).apply {
                setOnClickListener { (activity as? OnNotificationItemSelected)?.onNotificationItemSelected(values) }
            })
        }
    }

    private fun row(text: String) =
        (layoutInflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView).apply { this.text = text }

    companion object {
        private const val ITEMS = "NOTIFICATION_ITEMS"

        @JvmStatic
        fun newInstance(items: ArrayList<NotificareValues>) = NotificationsFragment().apply {
            arguments = Bundle().apply { putSerializable(ITEMS, items) }
        }
    }
}
