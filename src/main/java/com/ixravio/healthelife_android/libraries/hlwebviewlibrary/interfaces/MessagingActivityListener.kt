package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import android.view.MenuItem
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

/**
 * Host of the messaging screens; fragments reach shared chrome, navigation and session state only
 * through it.
 */
interface MessagingActivityListener {
    /**
     * Provides the toolbar if one exists.
     */
    val toolbar: Toolbar?

    /**
     * The bottom navigation view.
     */
    val bottomNavigation: BottomNavigationView

    /**
     * Hides the bottom navigation view.
     */
    fun hideBottomNavigation()

    /**
     * Shows a snack bar with the given message.
     * @param message - The message to show.
     * @param duration - The duration the snack bar will show.
     */
    fun showSnackbar(message: String, duration: Int = Snackbar.LENGTH_LONG)

    /**
     * Hides any snack bars that are currently displayed.
     */
    fun hideSnackbar()

    /**
     * Performs a forced logout.
     * @param setResultCode - Whether a result code should be set.
     */
    fun logOutForcibly(setResultCode: Boolean)

    /**
     * Handles the selection of the message item.
     * @param message - The selected message.
     */
    fun onMessageClicked(message: Message)

    /**
     * Handles the selection of a contact item.
     * @param contact - The selected contact.
     */
    fun onContactClicked(contact: Contact)

    /**
     * Handles a click on search for the given message list type.
     * @param messageListType - The type of the list being searched.
     */
    fun onSearchClicked(messageListType: MessageListType)

    /**
     * Resets the job used for the initial fragment load.
     */
    fun resetInitialFragmentJob()

    /**
     * Shows the toolbar spinner
     */
    fun showToolbarSpinner()

    /**
     * Hides the toolbar spinner
     */
    fun hideToolbarSpinner()

    /**
     * Replaces the current list with another.
     * @param fragmentType - The type of fragment to replace in the pager
     */
    fun replaceList(fragmentType: MessageListType)

    /**
     * Show the bottom navigation view.
     */
    fun showBottomNavigation()

    /**
     * Shows the contacts tab.
     * @param query - The contents of the search text view.
     */
    fun openContacts(query: String?)

    /**
     * Inflates the bottom navigation menu items.
     * @param menuId - The menu resource.
     */
    fun inflateBottomNavigationMenu(@MenuRes menuId: Int)

    /**
     * Handles the selection of a menu item.
     * @param block - The block to perform on a menu item click.
     */
    fun setBottomNavigationItemClickListener(block: ((MenuItem) -> Boolean)?)

    /**
     * Shows the fab.
     */
    fun showFab()

    /**
     * Hides the fab.
     */
    fun hideFab()

    /**
     * The id of the person authorized to view messages, if any.
     */
    var authorizedPersonId: String?

    /**
     * Whether the network is currently connected.
     */
    val isNetworkConnected: Boolean


    /**
     * Checks to see if the cookie is still valid.
     * @return true or false, whether the cookie is valid.
     */
    suspend fun isSessionCookieValid(): Boolean?

    /**
     * Show the users related to the logged in user that are authorized.
     * @param onPositiveButtonSelected - Lambda taking the list of authorized users and performing some action.
     */
    fun showAuthorizedUsers(onPositiveButtonSelected: (List<AuthorizedUser>) -> Unit)

    /**
     * Show the dialog asking for confirmation when user shares sensitive data.
     */
    fun showSensitiveMessagingConfirmation(onConfirmed: (() -> Unit)? = null)

    /**
     * Show the proxy switcher.
     */
    fun showProxySwitcher(onProxySelected: ((Proxy) -> Unit)? = null)
}
