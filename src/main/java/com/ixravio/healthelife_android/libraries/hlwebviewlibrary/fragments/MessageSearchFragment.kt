/*
 * Searches contacts and messages held in activity-scoped view models and shows the matches as a
 * sectioned list in a RecyclerView, with a SearchView placed in the host toolbar. onCreate gets
 * the view models and subscribes to contact and new-message changes, and onStart builds the
 * adapter and API lambda managers, loads data, then adds the SearchView, which onStop removes
 * again. Typed queries, data arriving through the API success callbacks, observers and unhiding
 * all rebuild the result list from the current query. searchResults is the list given to the
 * adapter, and currentQuery survives recreation through the saved instance state.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MessageListItemDecorator
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MessageSearchAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MessageViewHolder
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.ListExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.SearchViewExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.SwipeRefreshLayoutExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.ViewExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.BackPressHandler
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.ContactApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ContactListViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.MessageListViewModel
import com.ixravio.healthelife_android.util.getSerializableCompat
import kotlinx.coroutines.launch

/**
 * Acts as its own query, API-result, back-press and pull-to-refresh listener, so every data path
 * leads back to search.
 */
class MessageSearchFragment : MessagingBaseFragment(),
    SearchView.OnQueryTextListener,
    ContactApiListener,
    MessagingListApiListener,
    BackPressHandler,
    SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores currentQuery and onActivityCreated
         * reads it back.
         */
        const val KEY_CURRENT_QUERY = "CURRENT_QUERY"
        /**
         * Minimum query length: onQueryTextChange searches only at two or more characters, and
         * shorter text clears the list.
         */
        const val QUERY_THRESHOLD = 2
        /**
         * With five matching contacts, three contact rows are shown, followed by a "view more
         * contacts" link.
         */
        const val MAX_CONTACTS_TO_DISPLAY = 3

        /**
         * Create a new fragment instance
         * @param   messageListType - The type of message list (eg inbox, draft, sent, etc)
         * @return  Argument defined instance of [MessageSearchFragment] fragment instance
         */
        fun newInstance(messageListType: MessageListType) = MessageSearchFragment().apply {
            arguments = Bundle().apply {
                putSerializable(MessageSearchFragmentBundleArgs.LIST_TYPE.name, messageListType)
            }
        }
    }

    private lateinit var searchView: SearchView
    private lateinit var messageListType: MessageListType
    internal lateinit var contactListViewModel: ContactListViewModel
    internal lateinit var messageListViewModel: MessageListViewModel
    private lateinit var adapter: MessageSearchAdapter
    /**
     * Null means no active search; otherwise it is the query every refresh path re-runs.
     */
    private var currentQuery: String? = null
    internal lateinit var contactApiLambdaManager: ContactApiLambdaManager
    internal lateinit var messageApiLambdaManager: MessageApiLambdaManager
    /**
     * Rebuilt in place by search; the same instance is given to the adapter's constructor in
     * onStart.
     */
    private val searchResults = mutableListOf<SearchResult>()

    /**
     * Add a search view to the toolbar
     * @param context, The current context
     */
    private fun setupSearchView(context: Context) {
        // A new SearchView is created on every start because onStop removes the previous one from
        // the toolbar.
        searchView = SearchView(context)
        SearchViewExtension.initializeElements(searchView, QUERY_THRESHOLD, this)

        listener.toolbar?.addView(searchView)

        // A restored query is put back with submit set to true, so SearchView submits it and the
        // results come back after recreation.
        currentQuery?.let {
            searchView.setQuery(it, true)
            searchView.visibility = View.VISIBLE
        }

        // Focus and the keyboard are taken only while the fragment is visible.
        if (!isHidden) {
            searchView.requestFocus()
        }

        ViewExtension.setImeVisibility(searchView, !isHidden)
    }

    /**
     * Create a coroutine to download the contacts and messages
     */
    private fun loadData(context: Context) {

        // Contacts and messages are requested in two separate performNetworkAction blocks, so each
        // request is gated and launched on its own.
        performNetworkAction {
            launch {
                contactListViewModel.getContactList(
                    context,
                    contactApiLambdaManager.contactApiLambda
                )
            }
        }

        performNetworkAction {
            launch {
                // The two lambdas show the loading snackbar and hide it again around the message
                // fetch.
                messageListViewModel.getMessageList(
                    context,
                    messageApiLambdaManager.messageApiLambda,
                    { listener.showSnackbar(getString(R.string.loading_messages)) },
                    { listener.hideSnackbar() })
            }
        }
    }

    /**
     * Update the display when the contact list changes
     */
    private fun onContactListChanged(contacts: List<Contact>) {
        // Re-runs the active search, which reads contacts from the view model, so the list tracks
        // new contact data.
        currentQuery?.let { search(it) }
    }

    /**
     * Search for all contacts and messages using the query
     */
    private fun search(query: String) {
        // Stored first so later observers, unhiding and saved state can repeat the search.
        currentQuery = query
        searchResults.clear()

        // Both searches read data the view models already hold and start no request.
        val matchingContacts = ListExtension.searchContactList(
            contactListViewModel.getContactListImmediate(),
            query
        )
        val matchingMessages = ListExtension.searchMessageList(
            messageListViewModel.messageListImmediate,
            query
        )

        if (matchingContacts.isNotEmpty()) {
            searchResults.add(HeaderSearchResult(getString(R.string.title_contacts)))
        }

        matchingContacts.take(MAX_CONTACTS_TO_DISPLAY).forEach { contact ->
            searchResults.add(ContactSearchResult(contact, query))
        }

        if (matchingContacts.size > MAX_CONTACTS_TO_DISPLAY) {
            searchResults.add(LinkSearchResult(getString(R.string.view_more_contacts), query))
        }

        if (matchingMessages.isNotEmpty()) {
            searchResults.add(HeaderSearchResult(getString(R.string.title_messages)))
        }

        matchingMessages.forEach { message ->
            searchResults.add(MessageSearchResult(message, query))
        }

        if (searchResults.isEmpty()) {
            searchResults.add(NoSearchResult())
        }

        adapter.updateList(searchResults)
    }

    /**
     * Throws if the fragment is not attached to a context.
     */
    override fun getListenerContext(): Context {
        return context!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Restored here, before onStart, so setupSearchView finds the query and puts it back into
        // the new SearchView.
        if (savedInstanceState != null) {
            currentQuery = savedInstanceState.getString(KEY_CURRENT_QUERY)
        }
    }

    override fun onBackPressed(): Boolean {
        // Drops focus and brings the FAB back, which onStart and onHiddenChanged hide while
        // searching.
        searchView.clearFocus()
        listener.showFab()
        return false
    }

    override fun onContactApiCallFailure() {
        // A cancelled call, or a detached fragment, ends silently; otherwise the spinner stops and
        // a general failure alert is shown. The call reference is cleared either way.
        contactListViewModel.apiCall?.let {
            if (!it.isCanceled && isAdded && activity != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
                NativeAlertView.showGeneralFailureMessage(activity as AppCompatActivity)
            }
        }
        contactListViewModel.apiCall = null
    }

    override fun onContactApiCallSuccess(contactResponse: ContactList) {
        // Storing and caching run in a coroutine; the spinner stops at once without waiting for
        // them.
        val contactList = contactResponse.items
        context?.let { context ->
            launch {
                contactListViewModel.setContactList(contactList, context)
                contactListViewModel.cacheContactList(context)
            }
        }

        if (isAdded) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }

        contactListViewModel.apiCall = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enables the refresh menu that onCreateOptionsMenu inflates.
        setHasOptionsMenu(true)

        // Scoped to the activity, so other fragments of the same activity share this contact data.
        contactListViewModel = ViewModelProvider(
            activity ?: throw IllegalStateException("Invalid activity")
        ).get(ContactListViewModel::class.java)

        contactListViewModel.setObserver(this) { contacts -> onContactListChanged(contacts) }

        arguments?.let {
            messageListType =
                    it.getSerializableCompat(
                        MessageSearchFragmentBundleArgs.LIST_TYPE.name,
                        MessageListType::class.java
                    ) ?: MessageListType.INBOX
        }

        // The shared message view model is set to this fragment's list type before any load.
        messageListViewModel = ViewModelProvider(
            activity ?: throw IllegalStateException("Invalid activity")
        ).get(MessageListViewModel::class.java).apply {
            messageListType = this@MessageSearchFragment.messageListType
        }

        // New messages re-run the active search so they appear in the results.
        messageListViewModel.newMessageEmitter.observe(this) {
            currentQuery?.let { search(it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_refresh, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_messaging_list, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // The SearchView lives in the shared toolbar, so it is shown or hidden along with the
        // fragment.
        ViewExtension.setVisibilityByTest(searchView, !hidden)

        if (hidden) {

            // Hide the keyboard when the fragment is not being shown
            ViewExtension.setImeVisibility(searchView, false)
        } else {

            // Update the toolbar when the user returns to the fragment
            listener.toolbar?.title = null

            // Returning to the fragment reloads data and re-runs the query against what is cached.
            context?.let { loadData(it) }
            currentQuery?.let { search(it) }

            listener.hideFab()
            revertBottomNavChanges()
        }
    }

    override fun onListApiCallFailure() {
        // Same rules as onContactApiCallFailure, for the message list call.
        messageListViewModel.listApiCall?.let {
            if (!it.isCanceled && isAdded && activity != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
                NativeAlertView.showGeneralFailureMessage(activity as AppCompatActivity)
            }
        }
        messageListViewModel.listApiCall = null
    }

    override fun onListApiCallSuccess(response: MessageList) {
        // Stores the list, caches it in the background, and then loads message details with the
        // loading snackbar shown.
        messageListViewModel.messageList = response.items
        context?.let { context ->
            launch { messageListViewModel.cacheMessageList(context) }
            performNetworkAction {
                launch {
                    messageListViewModel.getAllMessageDetails(
                        context,
                        { listener.showSnackbar(getString(R.string.loading_messages)) },
                        { listener.hideSnackbar() })
                }
            }
        }

        if (isAdded) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }

        messageListViewModel.listApiCall = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The refresh menu item runs the same path as a swipe, but false is still returned.
        if (item.itemId == R.id.menu_refresh) {
            onRefresh()
        }

        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // "a" clears the query and empties the list without adding a NoSearchResult row; "ab" runs
        // search. Both return true.
        if (newText.length >= QUERY_THRESHOLD)
            search(newText)
        else {
            currentQuery = null
            adapter.updateList(mutableListOf())
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Focus is cleared before searching so the keyboard closes on submit.
        searchView.clearFocus()
        search(query)
        return true
    }

    override fun onRefresh() {
        // Both caches are invalidated inside the same coroutine before loadData, so the reload
        // cannot read stale cache; proxies are requested alongside it, outside the coroutine.
        context?.let { context ->
            launch {
                messageListType.invalidateCacheFolder(context)
                contactListViewModel.invalidateCacheFolder(context)
                loadData(context)
            }
            Proxies.getAllProxies(HLSharePreference.getMobileSiteDefTenantKey(context), context)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CURRENT_QUERY, currentQuery)
    }

    override fun onStart() {
        super.onStart()

        // The SwipeRefreshLayout reports swipes to this fragment's onRefresh.
        SwipeRefreshLayoutExtension.initialize(
            requireView().findViewById(R.id.swipeRefresh),
            this
        )

        // Clear the toolbar when the search view opens
        listener.toolbar?.title = null

        // The adapter must exist before setupSearchView, since restoring the query calls search
        // and then adapter.updateList.
        adapter = MessageSearchAdapter(searchResults, listener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(activity)

        // Added once per view: a later start finds the divider in place.
        context?.let { ContextCompat.getDrawable(it, R.drawable.solid_fill) }
            ?.takeIf { requireView().findViewById<RecyclerView>(R.id.recyclerView).itemDecorationCount == 0 }?.let {
            // The lambda checks whether a child's view holder is a MessageViewHolder, so header,
            // contact and link rows are treated differently.
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .addItemDecoration(
                    MessageListItemDecorator(it) { child, parent ->
                        parent.getChildViewHolder(
                            child
                        ) is MessageViewHolder
                    }
                )
        }

        // Created before loadData, which reads their lambdas.
        contactApiLambdaManager = ContactApiLambdaManager(this)
        messageApiLambdaManager = MessageApiLambdaManager(messageListType, this)

        context?.let {
            if (!isHidden) {
                loadData(it)
            }
        }

        listener.hideFab()
        context?.let { setupSearchView(it) }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with addView in setupSearchView so the toolbar never gathers duplicate search
        // views.
        listener.toolbar?.removeView(searchView)
    }
}
