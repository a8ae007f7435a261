package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MessageListAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MessageListItemDecorator
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.SimpleNativeAlertListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.initialize
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.BackPressHandler
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageFilterType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.MoveMessageClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.SwipeToDelete
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.deleteCachedAttachments
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getMessagingTabs
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.MessageListViewModel
import com.ixravio.healthelife_android.util.getSerializableCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

abstract class MessageListFragment : MessagingBaseFragment(), ActionMode.Callback, BackPressHandler, MessagingApiListener, MessagingListApiListener, TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var adapter: MessageListAdapter

    lateinit var messageListViewModel: MessageListViewModel

    private var filterType: MessageFilterType? = null

    private var actionMode: ActionMode? = null

    var messageDetailsJob: Job? = null

    private var selectedTabIndex: Int = 0

    private lateinit var tabList: List<MessageListType>

    private var optionsMenu: Menu? = null

    lateinit var messageApiLambdaManager: MessageApiLambdaManager

    private var scrollPosition = RecyclerView.NO_POSITION

    private var scrollOffset = 0

    private var itemTouchHelper: ItemTouchHelper? = null

    // region Public Methods

    /**
     * The currently selected message
     */
    var selectedMessage: Message = Message()

    /**
     * The type of message list shown by this fragment
     */
    abstract val messageListType: MessageListType

    /**
     * The context associated with the listener classes
     */
    override fun getListenerContext(): Context {
        // Throws if the fragment is not attached to a context.
        return context!!
    }

    /**
     * Handle tapping on the action mode menu items, this could either be for filters or search
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_search -> {
                mode.finish()
                openSearch()
                return true
            }
            else -> return false
        }
    }

    /**
     * Nothing to update when the action mode is prepared
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // False tells ActionMode that the menu was not changed.
        return false
    }

    /**
     * Update the bottom navigation and restore the filter type
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        updateBottomNavigation(true)

        // Reattach the filter type
        savedInstanceState?.let {
            // Restored only on recreation; onPrepareOptionsMenu then restarts the action mode if a
            // filter was set.
            filterType = getSerializableCompat(savedInstanceState, KEY_FILTER_TYPE, MessageFilterType::class.java)
        }
    }

    /**
     * Configure the api callbacks in the onAttach lifecycle
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        MoveMessageClient.subscribeToDeleteMessageResults(
            this,
            onSuccess = {
                runBlocking(Dispatchers.IO) {
                    deleteCachedAttachments(selectedMessage, context)
                    messageListViewModel.invalidateCachedList(context)
                }
                fetchMessages(context)
                listener.showSnackbar(getString(R.string.permanently_delete_successful))
            },
            onFailure = { statusCode ->
                onNetworkActionNotPerformed(statusCode, { deleteMessageAt(adapter.getMessagePosition(selectedMessage)) },
                    { adapter.notifyItemChanged(adapter.getMessagePosition(selectedMessage)) })
            }
        )

        tabList = context.getMessagingTabs()
    }

    /**
     * Cancel the pending list api call on back press
     */
    override fun onBackPressed(): Boolean {
        messageListViewModel.listApiCall?.cancel()
        // Returning false lets normal back handling continue after the cancel.
        return false
    }

    /**
     * Configure the view model
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The view model is scoped to the activity and keyed by the list type name, so each list
        // type keeps its own instance and data while fragments are swapped in and out.
        messageListViewModel = activity?.let { ViewModelProvider(it).get(messageListType.name, MessageListViewModel::class.java) }
                ?: throw IllegalStateException ("Invalid activity")
        messageListViewModel.messageListType = messageListType
        adapter = MessageListAdapter(ArrayList(), listener)

        messageListViewModel.newMessageEmitter.observe(this) {
            adapter.notifyNewMessage(it)
        }
    }

    /**
     * Configure the action mode
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // When a filter is active, the action mode title names it and the list shows only the
        // matching messages.
        filterType?.let {
            context?.let { context ->
                mode.title = getString(it.titleResource, messageListType.getTitle(context))
            }

            adapter.updateList(messageListViewModel.filterList(it.filter))
        }

        // Add in search
        val searchItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, getString(R.string.search))
        searchItem.setIcon(R.drawable.search)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The icon is mutated first so the tint applies to this menu item only, not to other users
        // of the same drawable.
        searchItem.icon?.mutate()
        context?.let { context ->
            searchItem.icon?.setTint(context.getColor(R.color.black))
        }

        // Hide the main toolbar
        listener.toolbar?.visibility = View.INVISIBLE

        return true
    }

    /**
     * Cache the menu items
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_messaging, menu)
        optionsMenu = menu
    }

    /**
     * Return the layout view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messaging_list, container, false)
    }

    /**
     * Cancel the pending list api call when the screen is destroyed
     */
    override fun onDestroy() {
        super.onDestroy()
        messageListViewModel.listApiCall?.cancel()
    }

    /**
     * Cleanup the action mode
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        // Clear the action mode data
        filterType = null

        // Reset the list
        adapter.updateList(messageListViewModel.messageListImmediate)

        listener.toolbar?.visibility = View.VISIBLE
    }

    /**
     * Hidden or unhidden actions
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden state can change while the fragment is detached; the view and context are not
        // usable then.
        if (!isAdded) {
            return
        }

        context?.let { context ->
            if (hidden) {
                // The current list is cached before hiding so it can be reloaded from cache later.
                launch {
                    messageListViewModel.cacheMessageList(context)
                }

                // A running filter is ended when the fragment is hidden; onDestroyActionMode then
                // clears filterType and restores the full list.
                actionMode?.finish()
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                saveScrollState()
                // The tab listener exists only when more than one tab is shown. It is removed
                // while hidden so a hidden fragment does not react to tab changes, and re-added
                // when shown again.
                if (tabList.size > 1) {
                    view!!.findViewById<TabLayout>(R.id.tabsMessaging).removeOnTabSelectedListener(this)
                }
            } else {
                updateToolbarTitle()
                fetchMessages(context)
                revertBottomNavChanges()
                restoreScrollState()

                if (tabList.size > 1) {
                    view!!.findViewById<TabLayout>(R.id.tabsMessaging).addOnTabSelectedListener(this)
                }
            }
        }
    }

    /**
     * Handle an unexpected failure on the list api
     * Stop refreshing and put up an alert
     */
    override fun onListApiCallFailure() {
        val call = messageListViewModel.listApiCall
        if (call != null && isAdded) {
            activity?.let {
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

                // A call cancelled by back press, tab switch or destroy also ends up here; no
                // alert is shown in that case, only the spinner is stopped.
                if (!call.isCanceled) {
                    NativeAlertView.showGeneralFailureMessage(it as AppCompatActivity)
                }
            }
        }

        // Cleared on every outcome so later cancel calls never touch a finished call.
        messageListViewModel.listApiCall = null
    }

    /**
     * Handle the full list api receiving a success
     */
    override fun onListApiCallSuccess(response: MessageList) {
        // Set the message list, populate and notify the adapter
        messageListViewModel.messageList = response.items

        // Cache the message list
        context?.let { context ->
            launch {
                messageListViewModel.cacheMessageList(context)
            }
        }

        // Fetch the details of each message
        context?.let { context ->
            performNetworkAction {
                // The job is kept so a tab switch can cancel the per-message detail fetch.
                messageDetailsJob = launch {
                    messageListViewModel.getAllMessageDetails(context, onBegin = { listener.showSnackbar(getString(R.string.loading_messages)) }, onEnd = { listener.hideSnackbar() })
                }
            }
        }

        if (isAdded) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        // Cleared so back press, destroy or tab switch have nothing left to cancel.
        messageListViewModel.listApiCall = null
    }

    /**
     * Handle the menu item selection
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_search ->
                {
                    openSearch()
                    true
                }

            R.id.menu_refresh -> {
                onRefresh()
                // Returns false after starting the refresh, so the selection is reported as not
                // consumed.
                false
            }

            R.id.menu_filter -> {
                showFilterSheet()
                true
            }
            else -> false
        }
    }

    /**
     * Save the scroll state
     */
    override fun onPause() {
        saveScrollState()
        super.onPause()
    }

    /**
     * Tint the menu icons and restore the action mode
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        context?.let { context ->
            val searchIcon = ContextCompat.getDrawable(context, R.drawable.search)
            searchIcon?.setTint(HLThemingUtil.getBrandedPrimaryContrastingColor(context))

            val filterIcon = ContextCompat.getDrawable(context, R.drawable.filter)
            filterIcon?.setTint(HLThemingUtil.getBrandedPrimaryContrastingColor(context))
        }

        // Clear the action view
        val item = menu.findItem(R.id.menu_search)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.actionView = null

        // Start the action mode.
        if (filterType != null) {
            // After a restore, filterType comes back from the saved state, and the filtered action
            // mode is started again here.
            actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
        }
    }

    /**
     * Refresh the screen when the user performs a swipewrefresh
     * Fetch the list from the server and call through to get the content for each message
     */
    override fun onRefresh() {
        // The position is saved before the reload so the refreshed list can return to it.
        saveScrollState()

        context?.let { context ->
            launch {
                // The cached folder is cleared first so the fetch reloads from the server instead
                // of the cache.
                messageListType.invalidateCacheFolder(context)
                fetchMessages(context)
            }
            Proxies.getAllProxies(HLSharePreference.getMobileSiteDefTenantKey(context), context)
        }
    }

    /**
     * Save the filter type
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // filterType is null when no filter is active, so no filter is restored in that case.
        outState.putSerializable(KEY_FILTER_TYPE, filterType)
    }

    /**
     * Start setup
     * Observe the list viewmodel and setup tabs if necessary
     */
    override fun onStart() {
        super.onStart()

        // Configure the refresh layout
        val swipeRefresh = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.initialize(this)

        // Configure the list view
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Built here because onStart runs before any fetch on this fragment; fetchMessages reads
        // messageApiLambda from it.
        messageApiLambdaManager = MessageApiLambdaManager(messageListType, this)

        // Add a divider
        val divider = context?.let { context ->
            ContextCompat.getDrawable(context, R.drawable.solid_fill)
        }
        // Added once per view: a later start finds the divider (and the swipe helper) in place.
        divider?.takeIf { recyclerView.itemDecorationCount == 0 }?.let {
                // The decorator is given a lambda that accepts every item, so a divider is drawn
                // under each one.
                view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(MessageListItemDecorator(divider) { _, _ -> true })
            }

        // Setup the observer to apply list changes
        messageListViewModel.setObserver(this) {
            applyListUpdate(this, it)
        }
        // The view state is reset each time the fragment starts, before the first fetch.
        messageListViewModel.resetView()

        // The swipe-to-delete gesture is attached only to list types that allow deletion.
        if (messageListType.canDelete()) {
            registerSwipeToDelete()
        }

        // A hidden fragment skips the fetch here; onHiddenChanged fetches when it is shown.
        context?.let { context ->
            if (!isHidden) {
                fetchMessages(context)
            }
        }

        updateToolbarTitle()

        view!!.findViewById<TabLayout>(R.id.tabsMessaging).setBackgroundColor(HLThemingUtil.getBrandedPrimaryColor(context))
        view!!.findViewById<TabLayout>(R.id.tabsMessaging).tabTextColors = ColorStateList.valueOf(HLThemingUtil.getBrandedPrimaryContrastingColor(context))
        view!!.findViewById<TabLayout>(R.id.tabsMessaging).setSelectedTabIndicatorColor(HLThemingUtil.getBrandedPrimaryContrastingColor(context))
        setupTabs()
        listener.showFab()
    }

    /**
     * Switch to the list of the newly selected tab
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        // Only a change of position switches lists; reselecting the current tab, or the select()
        // call in setupTabs for the active type, leaves this index unchanged and does nothing.
        if (selectedTabIndex != view!!.findViewById<TabLayout>(R.id.tabsMessaging).selectedTabPosition) {
            removeListMenuItems()
            listener.hideFab()

            // Since we will be starting a new call and this call never finished, we need to clean it up
            messageListViewModel.listApiCall?.cancel()
            // The completion handler is registered before cancelling, so resetView runs again once
            // the cancelled details job has actually finished.
            messageDetailsJob?.invokeOnCompletion {
                messageListViewModel.resetView()
            }
            messageDetailsJob?.cancel()

            // reset the actionmode
            actionMode?.finish()

            messageListViewModel.resetView()

            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

            // Every tab's tag is set to its MessageListType in setupTabs, so this cast holds for
            // tabs created there.
            listener.replaceList(tab.tag as MessageListType)
            // Recorded after replaceList so the next selection is compared against the tab now
            // shown.
            selectedTabIndex = view!!.findViewById<TabLayout>(R.id.tabsMessaging).selectedTabPosition
        }
    }

    /**
     * Do nothing
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {}

    /**
     * Do nothing
     */
    override fun onTabReselected(tab: TabLayout.Tab) {}

    // endregion

    // region Private Methods

    /**
     * Show the filter options and start the action mode for the chosen filter
     */
    @SuppressLint("InflateParams")
    private fun showFilterSheet() {
        activity?.let { activity ->
            val dialog = BottomSheetDialog(activity)
            val inflater: LayoutInflater = activity.layoutInflater
            // A null root is used because the sheet's own dialog becomes its parent in
            // setContentView.
            val sheet = inflater.inflate(R.layout.bottom_sheet_message_filters, null)
            dialog.setContentView(sheet)

            sheet.findViewById<TextView>(R.id.filterOptionUnread).setOnClickListener {
                filterType = MessageFilterType.UNREAD

                // The filter is set before the action mode starts, because onCreateActionMode
                // reads it to filter the list and set the title.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
                dialog.dismiss()
            }

            sheet.findViewById<TextView>(R.id.filterOptionAttachments).setOnClickListener {
                filterType = MessageFilterType.ATTACHMENTS

                actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
                dialog.dismiss()
            }
            sheet.findViewById<ImageView>(R.id.filterClose).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Get all messages list
     * @param context The context used to fetch the messages
     */
    private fun fetchMessages(context: Context) {
        performNetworkAction {
            // The list request is started on the main dispatcher, so the snackbar callbacks can
            // touch views.
            launch (Dispatchers.Main) {
                messageListViewModel.getMessageList(
                    context,
                    messageApiLambdaManager.messageApiLambda,
                    onBegin = { listener.showSnackbar(getString(R.string.loading_messages)) },
                    onEnd = { listener.hideSnackbar() })
            }
        }
    }

    /**
     * Configures all the tabs of the fragment
     */
    private fun setupTabs() {
        context?.let { context ->
            if (tabList.size > 1) {
                view!!.findViewById<TabLayout>(R.id.tabsMessaging).visibility = View.VISIBLE
                // Old tabs are removed first because onStart runs again each time the fragment
                // becomes visible. The last start's listener goes first, so re-adding the tabs
                // switches no list.
                view!!.findViewById<TabLayout>(R.id.tabsMessaging).removeOnTabSelectedListener(this)
                view!!.findViewById<TabLayout>(R.id.tabsMessaging).removeAllTabs()
                tabList.forEachIndexed { index, messageListType ->
                    val tab = view!!.findViewById<TabLayout>(R.id.tabsMessaging).newTab()
                    tab.text = messageListType.getTitle(context)
                    tab.tag = messageListType
                    view!!.findViewById<TabLayout>(R.id.tabsMessaging).addTab(tab)
                    if (messageListType == this.messageListType) {
                        tab.select()
                        selectedTabIndex = index
                    }
                }

                view!!.findViewById<TabLayout>(R.id.tabsMessaging).addOnTabSelectedListener(this)
            }
        }
    }

    /**
     * Perform necessary updates to a list
     * @param fragment The message list fragment to apply the update to
     * @param messages The new list to apply
     */
    private fun applyListUpdate(fragment: MessageListFragment, messages: List<Message>) {
        fragment.adapter.updateList(messages)

        // The full list is applied first; while the filter action mode is active it is replaced by
        // the filtered subset, so the filter survives list updates.
        if (fragment.actionMode != null) {
            fragment.filterType?.let {
                fragment.adapter.updateList(fragment.messageListViewModel.filterList(it.filter))
            }
        }
        // Restoring after every update keeps the user's place when the list is replaced.
        fragment.restoreScrollState()
    }

    /**
     * Open the search fragment
     */
    private fun openSearch() {
        listener.onSearchClicked(messageListType)
    }

    /**
     * Permanantly delete the message at the specified [position]
     */
    fun deleteMessageAt(position: Int) {
        context?.let { context ->
            launch {
                // selectedMessage is set before the request so the delete result callbacks in
                // onAttach act on this message.
                selectedMessage = adapter.getMessage(position)
                MoveMessageClient.permanentlyDeleteMessage(context, selectedMessage)
            }
        }
    }

    /**
     * Register support for swipe to delete on the list
     */
    private fun registerSwipeToDelete() {
        val fragment = this
        activity?.let { activity ->
            val swipeHandler = object : SwipeToDelete(activity) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    NativeAlertView.Builder(activity)
                            .setTitle(R.string.message_delete_title)
                            .setMessage(R.string.message_delete_text)
                            .setPositiveButton(R.string.delete)
                            .setNegativeButton(R.string.cancel)
                            .setListener(object : SimpleNativeAlertListener() {
                                override fun onCanceled() {
                                    // Redraws the swiped row so it returns to its place when the
                                    // delete is declined.
                                    fragment.adapter.notifyItemChanged(viewHolder.adapterPosition)
                                }

                                override fun onNegativeButtonSelected() {
                                    fragment.adapter.notifyItemChanged(viewHolder.adapterPosition)
                                }

                                override fun onPositiveButtonSelected() {
                                    // The position is read when the button is pressed, not when
                                    // the swipe happened.
                                    fragment.deleteMessageAt(viewHolder.adapterPosition)
                                }
                            })
                            .create()
                            .showAllowingStateLoss(activity.supportFragmentManager, "dialog")
                }
            }
            // The last start's helper lets go of the list, so one swipe is handled once.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper?.attachToRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView))
        }
    }

    /**
     * Remove the list menu options
     */
    private fun removeListMenuItems() {
        // Removes the list actions while the fragment hands over to another list type.
        optionsMenu?.removeItem(R.id.menu_search)
        optionsMenu?.removeItem(R.id.menu_filter)
        optionsMenu?.removeItem(R.id.menu_refresh)
    }

    /**
     * Save the scroll state
     */
    private fun saveScrollState() {
        val layoutManager = view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
        // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION for an empty list;
        // restoreScrollState then does nothing.
        scrollPosition = layoutManager.findFirstVisibleItemPosition()
        val firstChild = view!!.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        // The offset is the first child's top relative to the list padding, for example a top of
        // 40 with padding 16 gives 24. With no child the offset is 0.
        scrollOffset = if (firstChild != null) {
            firstChild.top - view!!.findViewById<RecyclerView>(R.id.recyclerView).paddingTop
        } else {
            0
        }
    }

    /**
     * Restore the scroll state
     */
    private fun restoreScrollState() {
        // NO_POSITION means no position has been saved yet, or the list was empty when it was saved.
        if (scrollPosition != RecyclerView.NO_POSITION) {
            val layoutManager = view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
            // Scrolling by position and offset brings back the partly scrolled first row, not just
            // the item.
            layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset)
        }
    }

    private fun updateToolbarTitle() {
        context?.let { context ->
            listener.toolbar?.title = if (tabList.size > 1) {
                context.getString(R.string.title_messaging)
            } else {
                messageListType.getTitle(context)
            }
        }
    }

    companion object {
        const val KEY_FILTER_TYPE = "FILTER"
    }

    // endregion
}
