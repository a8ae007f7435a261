package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessagingActivityListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Base of the messaging screens: reaches the host through [listener], runs its coroutines on the
 * main thread until it is destroyed, guards network actions and hands results between stacked
 * screens.
 */
abstract class MessagingBaseFragment : Fragment(), CoroutineScope {
    /**
     * With a supervisor, one failing coroutine does not cancel this screen's other coroutines.
     */
    private val job = SupervisorJob()

    // The screen's name goes with its calls, so a client answers the screen that called it
    // (MoveMessageClient), also once the screen is recreated.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineName(javaClass.name)

    private var messagingListener: MessagingActivityListener? = null

    /** The host activity; set on attach. */
    val listener: MessagingActivityListener
        get() = messagingListener ?: throw IllegalStateException("Not attached to the messaging host")

    /** Handed to the screen that started this one when this one leaves. */
    var resultCode: Int = Activity.RESULT_CANCELED
    var resultData: Intent? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement MessagingActivityListener; any other host throws
        // ClassCastException here.
        messagingListener = context as MessagingActivityListener
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops coroutines still running, such as the session check after a refused request, so
        // they never reach a destroyed screen.
        job.cancel()
    }

    /**
     * Subclasses return false to have onStart hide the bottom navigation while they are in front.
     */
    open fun getShouldFragmentDisplayBottomNav(): Boolean = true

    override fun onStart() {
        super.onStart()
        // A screen without the bottom navigation (Compose, Contacts) hides it while in front; the
        // message view shows its actions again when it is back in front (onHiddenChanged).
        if (!getShouldFragmentDisplayBottomNav()) listener.hideBottomNavigation()
    }

    /**
     * Runs [action] when the network is connected; otherwise offers to try again.
     */
    fun performNetworkAction(action: () -> Unit) {
        if (listener.isNetworkConnected) {
            action()
        } else {
            // Retry calls this method again, so the connection is checked anew on every attempt.
            showRetryAlert(R.string.messaging_no_connection_title, R.string.messaging_no_connection_text,
                { performNetworkAction(action) }, null)
        }
    }

    fun onNetworkActionNotPerformed(status: CompletionStatus, retry: () -> Unit, cancel: (() -> Unit)?) {
        onNetworkActionNotPerformed(status, R.string.messaging_action_failed_title,
            R.string.messaging_action_failed_text, retry, cancel)
    }

    /**
     * A failed action: a gone session ends messaging; otherwise the user may retry or cancel.
     */
    fun onNetworkActionNotPerformed(
        status: CompletionStatus,
        @StringRes titleId: Int,
        @StringRes messageId: Int,
        retry: () -> Unit,
        cancel: (() -> Unit)?
    ) {
        when (status) {
            // Signed out at once, without offering a retry.
            CompletionStatus.UNAUTHORIZED -> MessagingBaseLogOutAction(this)(true)
            CompletionStatus.NETWORK_ERROR -> showRetryAlert(R.string.messaging_no_connection_title,
                R.string.messaging_no_connection_text, retry, cancel)
            // The session check suspends, so it runs in this screen's scope and is cancelled with
            // it. Only an explicit false signs the user out; any other answer offers the retry.
            CompletionStatus.FORBIDDEN -> launch {
                // A refused request may mean the session expired; only then is the user signed out.
                if (listener.isSessionCookieValid() == false) {
                    MessagingBaseLogOutAction(this@MessagingBaseFragment)(true)
                } else {
                    showRetryAlert(titleId, messageId, retry, cancel)
                }
            }
            else -> showRetryAlert(titleId, messageId, retry, cancel)
        }
    }

    private fun showRetryAlert(@StringRes titleId: Int, @StringRes messageId: Int, retry: () -> Unit, cancel: (() -> Unit)?) {
        // Once the screen is detached, no alert shows, and neither retry nor cancel ever runs.
        val activity = activity ?: return
        NativeAlertView.Builder(activity)
            .setTitle(titleId)
            .setMessage(messageId)
            .setPositiveButton(R.string.messaging_retry)
            .setListener(NetworkActionAlertListener(retry, cancel))
            .create()
            .showAllowingStateLoss(activity.supportFragmentManager, "dialog")
    }

    /**
     * Shows [fragment] over this one; when it leaves, its result comes back to [onFragmentResult].
     */
    @Suppress("DEPRECATION")
    fun startFragmentForResult(fragment: MessagingBaseFragment, requestCode: Int) {
        // The fragment manager keeps the target link across recreation, so the result still
        // reaches this screen.
        fragment.setTargetFragment(this, requestCode)
        // Hide rather than replace, so this screen keeps its view and state underneath. The new
        // screen goes into this screen's own container, and back pops to this screen.
        parentFragmentManager.beginTransaction()
            .hide(this)
            .add(id, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Hands this screen's result to the screen that started it for a result, if any.
     */
    @Suppress("DEPRECATION")
    internal fun deliverResult() {
        (targetFragment as? MessagingBaseFragment)?.onFragmentResult(targetRequestCode, resultCode, resultData)
    }

    /**
     * Does nothing by default; screens that start others for a result override it.
     */
    open fun onFragmentResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * [enable] false: the screen takes the bottom navigation over; true: the list screens get it back.
     */
    fun updateBottomNavigation(enable: Boolean) {
        if (enable) {
            revertBottomNavChanges()
        } else {
            // Only taps stop reaching the previous handler; the menu items stay as they are.
            listener.setBottomNavigationItemClickListener(null)
        }
    }

    /**
     * Clears another screen's actions from the bottom navigation.
     */
    fun revertBottomNavChanges() {
        // The listener is dropped before the menu is cleared, so no tap reaches the previous
        // screen's actions.
        listener.setBottomNavigationItemClickListener(null)
        listener.bottomNavigation.menu.clear()
        if (getShouldFragmentDisplayBottomNav() && listener.bottomNavigation.menu.hasVisibleItems()) {
            listener.showBottomNavigation()
        } else {
            listener.hideBottomNavigation()
        }
    }
}
