/*
 * Shows a searchable contact list with sticky headers and can either hand a tapped contact to the
 * host listener or return it as a result. In onCreate the activity-scoped ContactListViewModel is
 * fetched and given an observer that feeds each list to onContactsLoaded. onViewCreated first
 * tries the cached list, and onStart or a refresh then fetches from the network. A successful
 * fetch puts the argument-supplied extra contacts in front, removes duplicate ids, hands the list
 * to the view model and caches it. Search state lives in searchQuery, appliedSearchQuery and
 * searchMenuExpanded; it is restored after recreation and applied to the SearchView in
 * onPrepareOptionsMenu.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.ContactClickListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.ContactViewAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.StickyHeaderItemDecoration
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.ContactExtension.isHeaderItem
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.SearchViewExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension.clone
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension.isNotNullOrEmpty
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.SwipeRefreshLayoutExtension.initialize
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.BackPressHandler
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.ContactApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ContactListViewModel
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Acts as its own API listener, back-press handler, query listener, item-click listener and
 * swipe-refresh listener, so most behaviour below is reached through these callbacks.
 */
class ContactsViewFragment :
    MessagingBaseFragment(),
    ContactApiListener,
    BackPressHandler,
    SearchView.OnQueryTextListener, ContactClickListener, SwipeRefreshLayout.OnRefreshListener
{
    companion object {
        /**
         * Intent extra key under which onContactClicked returns the chosen contact in selection
         * mode.
         */
        const val CONTACT_SELECTED = "ContactSelected"
        const val KEY_CURRENT_QUERY = "CURRENT_QUERY"
        /**
         * Minimum query length before typing filters the list: "a" shows every contact, while "al"
         * filters.
         */
        const val QUERY_THRESHOLD = 2
        /**
         * Bundle key for whether the search action view was expanded when state was saved.
         */
        const val KEY_SEARCH_MENU_EXPANDED = "SEARCH_MENU_COLLAPSED"

        /**
         * Packs the options into arguments; additionalContacts are merged into every successful
         * fetch, and canSelectContact switches taps to result-returning mode.
         */
        @JvmStatic
        fun newInstance(
            searchString: String? = null,
            canSelectContact: Boolean = false,
            additionalContacts: ArrayList<Contact>? = arrayListOf()
        ) : ContactsViewFragment = ContactsViewFragment()
            .apply {
                arguments = Bundle().apply {
                    putString(
                        ContactsViewFragmentBundleArgs.SEARCH_STRING.name,
                        searchString
                    )
                    putBoolean(
                        ContactsViewFragmentBundleArgs.CONTACT_SELECTION.name,
                        canSelectContact
                    )
                    putParcelableArrayList(
                        ContactsViewFragmentBundleArgs.ADDITIONAL_CONTACTS.name,
                        additionalContacts
                    )
                }
            }
    }

    private lateinit var contactAdapter: ContactViewAdapter
    private lateinit var contactListViewModel: ContactListViewModel
    private lateinit var contactApiLambdaManager: ContactApiLambdaManager

    private lateinit var searchMenuItem: MenuItem
    private lateinit var searchView: SearchView
    // Current filter text; it is reapplied whenever a new list loads and is saved across
    // recreation.
    private var searchQuery: String? = null
    // Query waiting to be pushed into the SearchView at the next onPrepareOptionsMenu, then set
    // back to null.
    private var appliedSearchQuery: String? = null
    private var searchMenuExpanded: Boolean = false
    private var shouldDisplayBottomNav: Boolean = false
    // Full, unfiltered list; the adapter is built with this same instance, and filtering and
    // header detection read from it.
    private val contacts = arrayListOf<Contact>()

    // A null list leaves contacts empty. The active filter is then reapplied so a reload does not
    // drop it, and the enter transition postponed in onViewCreated resumes.
    private fun onContactsLoaded(list: List<Contact>?) {
        contacts.clear()
        list?.let {
            contacts.addAll(it)
        }
        contactAdapter.updateList(list)
        searchQuery?.let { filterContacts(it) }
        startPostponedEnterTransition()
    }

    // Case-insensitive substring match on contactName using Locale.ROOT: query "an" keeps "Anna"
    // and "Brian". An empty query restores the full list.
    private fun filterContacts(searchQuery: String) {
        this.searchQuery = searchQuery
        if (searchQuery.isNotEmpty()) {
            val searchList = contacts.filter { contact ->
                contact.contactName.lowercase(Locale.ROOT).contains(searchQuery.lowercase(Locale.ROOT))
            }
            contactAdapter.updateList(searchList)
        } else {
            contactAdapter.updateList(contacts)
        }
    }

    override fun getListenerContext(): Context {
        // Throws if the fragment is not attached.
        return context!!
    }

    override fun getShouldFragmentDisplayBottomNav(): Boolean {
        return shouldDisplayBottomNav
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On a first start the initial query comes from the arguments; after recreation it comes
        // from the saved state.
        searchQuery = if (savedInstanceState == null) {
            arguments?.getString(
                ContactsViewFragmentBundleArgs.SEARCH_STRING.name
            )
        } else {
            savedInstanceState.getString(KEY_CURRENT_QUERY)
        }
        // Queues the query so onPrepareOptionsMenu writes it into the SearchView.
        appliedSearchQuery = searchQuery.clone()
        // With saved state the stored flag wins; otherwise the menu starts expanded only when an
        // initial query was given.
        searchMenuExpanded = savedInstanceState?.getBoolean(KEY_SEARCH_MENU_EXPANDED)
            ?: searchQuery.isNotNullOrEmpty()
    }

    // Shows the floating action button again, which this fragment hides while visible, and returns
    // false.
    override fun onBackPressed(): Boolean {
        listener.showFab()
        return false
    }

    // The spinner is stopped and the error shown only when the call was not cancelled and the
    // fragment is attached; apiCall is cleared in every case.
    override fun onContactApiCallFailure() {
        contactListViewModel.apiCall?.let {
            if (!it.isCanceled && isAdded && activity != null) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                NativeAlertView.showGeneralFailureMessage(activity as AppCompatActivity)
            }
        }
        contactListViewModel.apiCall = null
    }

    // Fetched items are appended after a copy of the argument contacts, so distinctBy, which keeps
    // the first occurrence, prefers an extra contact over a fetched one with the same contactId.
    override fun onContactApiCallSuccess(contactResponse: ContactList) {
        val contactList = contactResponse.items

        // A copy, so the arguments keep only the additional contacts for the next fetch.
        val contacts = ArrayList(arguments?.getParcelableArrayList<Contact>(
            ContactsViewFragmentBundleArgs.ADDITIONAL_CONTACTS.name
        ) ?: arrayListOf<Contact>())


        contacts.addAll(contactList)
        context?.let {
            // Sets the deduplicated list on the view model first and then caches it, in that
            // order, inside one coroutine.
            launch {
                // unique contacts loading..
                contactListViewModel.setContactList(
                    contacts.distinctBy {
                        it.contactId
                    },
                    it
                )
                contactListViewModel.cacheContactList(it)
            }
        }

        // Guarded by isAdded because view!! throws once the view is gone.
        if (isAdded) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        contactListViewModel.apiCall = null
    }

    // In selection mode the contact goes into resultData with RESULT_OK and the activity's back
    // press closes the screen. Otherwise, or when there are no arguments, the host listener
    // handles it.
    override fun onContactClicked(contact: Contact) {
        arguments?.let {
            // In selection mode the chosen contact is returned as the result
            if (it.getBoolean(ContactsViewFragmentBundleArgs.CONTACT_SELECTION.name)) {
                val intent = Intent()
                intent.putExtra(CONTACT_SELECTED, contact)
                resultData = intent
                resultCode = Activity.RESULT_OK
                activity?.onBackPressed()
            } else {
                listener.onContactClicked(contact)
            }
        } ?: listener.onContactClicked(contact)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the options-menu callbacks below are invoked.
        setHasOptionsMenu(true)

        // Shared at activity scope; throws if the fragment has no activity.
        contactListViewModel = activity?.let {
            ViewModelProvider(it).get(ContactListViewModel::class.java)
        } ?: throw IllegalStateException("Invalid activity")
        contactApiLambdaManager = ContactApiLambdaManager(this)
        contactListViewModel.setObserver(this) {
            onContactsLoaded(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        inflater.inflate(R.menu.menu_refresh, menu)
        searchMenuItem = menu.findItem(R.id.menu_search)
        // Keeps searchMenuExpanded in step with the action view so it can be saved and restored.
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                searchMenuExpanded = true
                // While expanding use the previously stored query.
                searchQuery?.let {
                    appliedSearchQuery = it.clone()
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchMenuExpanded = false
                return true
            }
        })
        searchView = searchMenuItem.actionView as SearchView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_messaging_list, container, false)
    }

    // Reapplies the title and hides the FAB whenever the fragment becomes visible again.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            listener.toolbar?.title = getString(R.string.contact_fragment_title)
            listener.hideFab()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_refresh -> {
                // Shows the spinner by hand, since this path does not come from a swipe, then runs
                // the same refresh.
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
                onRefresh()
            }

            else -> {
                //Do nothing
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // initalize the view..
        SearchViewExtension.initializeElements(
            searchView,
            QUERY_THRESHOLD,
            this
        )

        // A pending query also forces expansion, so the restored text has a visible field.
        if (searchMenuExpanded || appliedSearchQuery != null) {
            searchMenuItem.expandActionView()
        } else {
            searchMenuItem.collapseActionView()
        }

        // Submitting with true runs onQueryTextSubmit, which filters the list; clearing it
        // afterwards stops later menu preparations from overwriting what the user types.
        appliedSearchQuery?.let {
            // Restore the query once and submit it so the listener applies the filter
            searchView.setQuery(it, true)
            appliedSearchQuery = null
        }
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Shorter text filters with "" and so shows every contact; submit filters at any length.
        if (newText.length >= QUERY_THRESHOLD) {
            filterContacts(newText)
        } else {
            filterContacts("")
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Clear the keyboard onSubmit
        searchView.clearFocus()
        filterContacts(query)
        return true
    }

    // Invalidates the cache folder before fetching, so the cache holds only the new result.
    override fun onRefresh() {
        context?.let {
            launch {
                contactListViewModel.invalidateCacheFolder(it)
                fetchContacts(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CURRENT_QUERY, searchQuery)
        // Reads the live state from the menu item, which must have been created by
        // onCreateOptionsMenu.
        outState.putBoolean(KEY_SEARCH_MENU_EXPANDED, searchMenuItem.isActionViewExpanded)
    }

    // A fetch runs on every start, after the refresh layout is wired to this listener.
    override fun onStart() {
        super.onStart()
        val refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        refreshLayout.initialize(this)
        context?.let {
            fetchContacts(it)
        }
        listener.hideFab()
        listener.toolbar?.title = getString(R.string.contact_fragment_title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The transition waits until onContactsLoaded runs or no cache is found.
        postponeEnterTransition()
        contactAdapter = ContactViewAdapter(contacts)
        contactAdapter.setOnItemClickedListener(this)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = contactAdapter


        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            StickyHeaderItemDecoration(
                view.findViewById<RecyclerView>(R.id.recyclerView)
            ){
                // Header positions are judged against the full contacts list.
                return@StickyHeaderItemDecoration contacts.isHeaderItem(it)
            }
        )

        // When no cache exists the transition starts here; otherwise it is left to
        // onContactsLoaded.
        launch {
            context?.let {
                val isCacheExists = contactListViewModel.loadCachedContactList(context = it)
                if (isCacheExists.not()) {
                    startPostponedEnterTransition()
                }
            }
        }
    }

    // Runs inside performNetworkAction. The lambda comes from a manager built with this fragment,
    // which implements the success and failure callbacks above.
    private fun fetchContacts(context: Context){
        performNetworkAction {
            launch {
                contactListViewModel.getContactList(context, contactApiLambdaManager.contactApiLambda)
            }
        }
    }
}
