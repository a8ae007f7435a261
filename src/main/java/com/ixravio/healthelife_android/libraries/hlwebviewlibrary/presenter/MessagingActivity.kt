/*
 * Hosts the messaging fragments in one container and serves them as their
 * MessagingActivityListener. Lists replace one another, while message views, compose, search and
 * contacts are pushed on top by hiding the visible fragment and adding to the back stack. On a
 * fresh start a coroutine loads the portal features, looks up the signed-in person's ID and then
 * shows the first tab. The proxy list is requested on every creation. Back goes first to the
 * visible fragment and then pops the stack. Fragments drive the snackbar, toolbar spinner, bottom
 * navigation, FAB and dialogs through the listener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.AuthorizedUserFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.ComposeMessageFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.ContactsViewFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.InboxFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageSearchFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessageViewFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MessagingBaseFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SensitiveMessageConfirmFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SentFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.TrashFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.BackPressHandler
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getMessagingTabs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Host of the secure messaging screens. HLBaseWebViewActivity starts it for result with
 * MESSAGING_REQUEST_CODE and signs out when it returns [RESULT_LOGGED_OUT].
 */
class MessagingActivity : AppCompatActivity(), MessagingActivityListener {

    companion object {
        /** Result set by a forced logout: the portal session is gone. */
        const val RESULT_LOGGED_OUT = 2
    }

    /**
     * Only the newest snackbar is kept, so hideSnackbar acts on that one; null once it is hidden.
     */
    private var snackbar: Snackbar? = null
    /**
     * MainScope runs on the main thread and is cancelled in onDestroy, so the initial load stops
     * when the activity goes.
     */
    private val scope = MainScope()
    private var initialFragmentJob: Job? = null
    /**
     * The list last chosen by replaceList; it is handed to each message view opened from it.
     */
    private var currentListType = MessageListType.INBOX

    override val toolbar: Toolbar?
        get() = findViewById(R.id.messagingToolbar)

    override val bottomNavigation: BottomNavigationView
        get() = findViewById(R.id.messagingBottomNavigation)

    private val fab: FloatingActionButton
        get() = findViewById(R.id.composeFab)

    /**
     * Null until the initial job has looked it up, and it stays null if that lookup returns none.
     */
    override var authorizedPersonId: String? = null

    /**
     * Checked again on every read; nothing is cached.
     */
    override val isNetworkConnected: Boolean
        get() = HLCheckConnectivityImpl().isNetworkConnected(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging)
        setSupportActionBar(toolbar)
        toolbar?.setBackgroundColor(HLThemingUtil.getBrandedPrimaryColor(this))
        toolbar?.setTitleTextColor(HLThemingUtil.getBrandedPrimaryContrastingColor(this))
        // Compose is pushed with no arguments, so it opens with no contact filled in.
        fab.setOnClickListener { push(ComposeMessageFragment()) }
        // Called before the restore check, so proxies are refreshed on recreation too. The answer
        // arrives later, and showProxySwitcher reads whatever has come in by then.
        Proxies.getAllProxies(HLSharePreference.getMobileSiteDefTenantKey(this), this)
        // After recreation the fragment manager restores the fragments itself, so the first list
        // is built only on a fresh start.
        if (savedInstanceState == null) {
            startInitialFragmentJob()
        }
    }

    /**
     * Loads the portal's features (the screens read them once, when built) and finds the signed-in
     * person, then shows the first list.
     */
    private fun startInitialFragmentJob() {
        initialFragmentJob = scope.launch {
            // Finishes before the person lookup, so the screens that replaceList builds see the
            // loaded features.
            PortalFeaturesRepository.initialize(this@MessagingActivity)
            // The lookup blocks, so it runs on the IO dispatcher; a new MutableLiveData is passed
            // each time and is not observed here.
            authorizedPersonId = withContext(Dispatchers.IO) {
                HLServiceUtil.getPersonID(this@MessagingActivity, MutableLiveData())
            }
            // first() throws if getMessagingTabs returns an empty list.
            replaceList(getMessagingTabs().first())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun resetInitialFragmentJob() {
        // Cancelling while the job is still suspended stops it before replaceList, so no first
        // list is shown.
        initialFragmentJob?.cancel()
        initialFragmentJob = null
    }

    /**
     * Three results: null without a network (validity unknown); otherwise true if a person ID can
     * still be fetched with the session, and false if not.
     */
    override suspend fun isSessionCookieValid(): Boolean? {
        if (!isNetworkConnected) {
            return null
        }
        return withContext(Dispatchers.IO) { HLServiceUtil.getPersonID(this@MessagingActivity, MutableLiveData()) } != null
    }

    /**
     * The last fragment added to the container that isn't hidden. push hides each earlier one, so
     * this is the top of the pushed stack.
     */
    private val visibleFragment: Fragment?
        get() = supportFragmentManager.fragments.lastOrNull { it.id == R.id.messagingContainer && !it.isHidden }

    private fun push(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // Hiding rather than replacing keeps the lower fragment's view and state for when this
        // push is popped.
        visibleFragment?.let { transaction.hide(it) }
        transaction.add(R.id.messagingContainer, fragment).addToBackStack(null).commit()
    }

    override fun onBackPressed() {
        val fragment = visibleFragment
        // A fragment that reports it handled back ends the handling here.
        if (fragment is BackPressHandler && fragment.onBackPressed()) {
            return
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Pops synchronously, then calls deliverResult on the fragment that was just on top,
            // but only when it is a MessagingBaseFragment.
            supportFragmentManager.popBackStackImmediate()
            (fragment as? MessagingBaseFragment)?.deliverResult()
        } else {
            super.onBackPressed()
        }
    }

    override fun replaceList(fragmentType: MessageListType) {
        currentListType = fragmentType
        val fragment = when (fragmentType) {
            MessageListType.INBOX -> InboxFragment()
            MessageListType.SENT -> SentFragment()
            MessageListType.TRASH -> TrashFragment()
        }
        // Not added to the back stack, so switching lists adds no back step.
        supportFragmentManager.beginTransaction().replace(R.id.messagingContainer, fragment).commit()
    }

    override fun onMessageClicked(message: Message) {
        push(MessageViewFragment.newInstance(message, currentListType))
    }

    override fun onContactClicked(contact: Contact) {
        push(ComposeMessageFragment.forContact(contact))
    }

    override fun onSearchClicked(messageListType: MessageListType) {
        push(MessageSearchFragment.newInstance(messageListType))
    }

    override fun openContacts(query: String?) {
        push(ContactsViewFragment.newInstance(query))
    }

    /**
     * When setResultCode is false, the activity closes with whatever result was set before.
     */
    override fun logOutForcibly(setResultCode: Boolean) {
        if (setResultCode) {
            setResult(RESULT_LOGGED_OUT)
        }
        finish()
    }

    override fun showSnackbar(message: String, duration: Int) {
        // Replaces the reference, so an earlier snackbar still queued can no longer be reached by
        // hideSnackbar.
        snackbar = Snackbar.make(findViewById(R.id.messagingRoot), message, duration).also { it.show() }
    }

    override fun hideSnackbar() {
        snackbar?.run {
            if (isShown) {
                dismiss()
            } else {
                // Still waiting behind another one: it can't leave the queue, so it passes unseen and goes once shown.
                view.alpha = 0f
                addCallback(object : Snackbar.Callback() {
                    override fun onShown(shown: Snackbar) = shown.dismiss()
                })
            }
        }
        // Cleared in both branches, so a second call does nothing.
        snackbar = null
    }

    override fun showToolbarSpinner() {
        findViewById<ProgressBar>(R.id.toolbarSpinner).visibility = View.VISIBLE
    }

    override fun hideToolbarSpinner() {
        findViewById<ProgressBar>(R.id.toolbarSpinner).visibility = View.GONE
    }

    override fun hideBottomNavigation() {
        bottomNavigation.visibility = View.GONE
    }

    override fun showBottomNavigation() {
        bottomNavigation.visibility = View.VISIBLE
    }

    override fun inflateBottomNavigationMenu(menuId: Int) {
        // Cleared first so the new menu doesn't add to the old items; showing it then undoes an
        // earlier hideBottomNavigation.
        bottomNavigation.menu.clear()
        bottomNavigation.inflateMenu(menuId)
        showBottomNavigation()
    }

    override fun setBottomNavigationItemClickListener(block: ((MenuItem) -> Boolean)?) {
        // Null removes the listener; otherwise the Kotlin lambda is wrapped in the platform
        // listener type.
        bottomNavigation.setOnItemSelectedListener(block?.let { NavigationBarView.OnItemSelectedListener { item -> it(item) } })
    }

    override fun showFab() {
        fab.show()
    }

    override fun hideFab() {
        fab.hide()
    }

    override fun showAuthorizedUsers(onPositiveButtonSelected: (List<AuthorizedUser>) -> Unit) {
        AuthorizedUserFragment().apply { onPositiveButtonSelectedLambda = onPositiveButtonSelected }
            .showAllowingStateLoss(supportFragmentManager, "authorizedUsers")
    }

    override fun showSensitiveMessagingConfirmation(onConfirmed: (() -> Unit)?) {
        SensitiveMessageConfirmFragment().apply { onPositiveButtonSelectedLambda = onConfirmed }
            .showAllowingStateLoss(supportFragmentManager, "sensitiveMessage")
    }

    override fun showProxySwitcher(onProxySelected: ((Proxy) -> Unit)?) {
        // No dialog while no proxy answer has arrived; an empty list still shows a dialog with
        // only its title.
        val proxies = Proxies.getProxies() ?: return
        // which is the tapped row's index. It matches proxies because the names are mapped from
        // that same list in order.
        AlertDialog.Builder(this)
            .setTitle(R.string.messaging_send_as)
            .setItems(proxies.map { it.name }.toTypedArray()) { _, which -> onProxySelected?.invoke(proxies[which]) }
            .show()
    }
}
