/*
 * Shows one level of a native menu as text rows in a scroll view, built from a serialized item
 * list read from the arguments in onCreate. The two update methods replace that list and redraw
 * while a view exists. A tapped item with children hands them to the host activity for a sub-menu;
 * one without children is handed over as a page. The host must implement the listener interface
 * matching the item type, or taps do nothing.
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
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem

/**
 * A native menu (main menu, profile menu or a sub-menu) of EAF or site-definition items. Tapping a parent
 * item asks the activity to open its sub-menu; tapping a page item asks it to open the page.
 */
class NavItemsFragment : Fragment() {

    interface OnMenuItemSelectedListener {
        fun onChildMenuSelected(navItems: List<EAFNavItems>)
        fun onMenuUriSelected(navItem: EAFNavItems)
    }

    interface OnMobileSiteDefMenuItemSelectedListener {
        fun onMobileSiteDefChildMenuSelected(navItems: List<MobileSiteDefNavItem>)
        fun onMobileSiteDefMenuUriSelected(navItem: MobileSiteDefNavItem)
    }

    /**
     * Empty string when the arguments carry no type.
     */
    val navMenuType: String
        get() = requireArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name, "")

    /**
     * Untyped so one field serves both item kinds; each element is checked by class when drawn and
     * when tapped.
     */
    private var items: List<*> = emptyList<Any>()
    private var list: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument, or one that is not a list, leaves the menu empty instead of failing.
        @Suppress("DEPRECATION")
        items = requireArguments().getSerializable(MenuFragmentBundleArgs.NAV_ITEMS.name) as? List<*> ?: emptyList<Any>()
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
        // Dropped with the view so later updates skip drawing instead of touching a detached
        // layout.
        list = null
    }

    fun updateItemList(items: ArrayList<EAFNavItems>) {
        this.items = items
        showItems()
    }

    fun updateMobileSiteDefItemList(items: ArrayList<MobileSiteDefNavItem>) {
        this.items = items
        showItems()
    }

    private fun showItems() {
        // Before onCreateView or after onDestroyView there is no layout; the new items stay stored
        // and the next onCreateView draws them.
        val list = list ?: return
        list.removeAllViews()
        for (item in items) {
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView
            // An element of any other class gets an empty row whose tap reaches neither branch of
            // onItemSelected.
            row.text = when (item) {
                is EAFNavItems -> item.label
                is MobileSiteDefNavItem -> item.label
                else -> null
            }
            row.setOnClickListener { onItemSelected(item) }
            list.addView(row)
        }
    }

    private fun onItemSelected(item: Any?) {
        when (item) {
            is EAFNavItems -> {
                val listener = activity as? OnMenuItemSelectedListener ?: return
                val children = item.children
                // Null and empty children both count as a page, so a parent with an empty sub-list
                // opens its uri instead.
                if (children.isNullOrEmpty()) listener.onMenuUriSelected(item) else listener.onChildMenuSelected(children)
            }
            is MobileSiteDefNavItem -> {
                val listener = activity as? OnMobileSiteDefMenuItemSelectedListener ?: return
                val children = item.children
                if (children.isNullOrEmpty()) listener.onMobileSiteDefMenuUriSelected(item)
                else listener.onMobileSiteDefChildMenuSelected(children)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(items: ArrayList<EAFNavItems>, navMenuType: String) = create(items, navMenuType)

        @JvmStatic
        fun newMobileSiteDefInstance(items: ArrayList<MobileSiteDefNavItem>, navMenuType: String) = create(items, navMenuType)

        /**
         * Both factories share this; the list is stored as a Serializable, which both item classes
         * are.
         */
        private fun create(items: ArrayList<*>, navMenuType: String) = NavItemsFragment().apply {
            arguments = Bundle().apply {
                putString(MenuFragmentBundleArgs.NAV_TYPE.name, navMenuType)
                putSerializable(MenuFragmentBundleArgs.NAV_ITEMS.name, items)
            }
        }
    }
}
