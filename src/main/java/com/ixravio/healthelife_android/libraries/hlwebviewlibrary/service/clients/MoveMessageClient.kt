/*
 * Each move or delete is a form POST of the CSRF token to a portal messaging path built from the
 * message's person id and encoded message id. Its completion status becomes an Outcome, posted to
 * one of three LiveData streams. Subscribing attaches an observer that filters by the caller's
 * coroutine name and skips whatever value the stream already held.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import okhttp3.FormBody

/**
 * Moves messages between the inbox and the trash, and deletes them from the trash for good.
 * Outcomes are not returned: each is posted to the subscribers of its kind that are alive then
 * and are the screen that made the call (the name in the caller's coroutine context), and a
 * subscriber never receives an outcome posted before it subscribed.
 */
object MoveMessageClient {
    /**
     * caller is the CoroutineName of the coroutine that started the request, or null when that
     * coroutine had none.
     */
    private class Outcome(val status: CompletionStatus, val caller: CoroutineName?)

    /**
     * Each stream holds only its latest outcome. With postValue, a second outcome posted before
     * the first is delivered replaces it.
     */
    private val deleteResults = MutableLiveData<Outcome>()
    private val moveToInboxResults = MutableLiveData<Outcome>()
    private val moveToTrashResults = MutableLiveData<Outcome>()

    fun subscribeToDeleteMessageResults(
        lifecycleOwner: LifecycleOwner,
        onSuccess: () -> Unit,
        onFailure: (CompletionStatus) -> Unit
    ) = subscribe(deleteResults, lifecycleOwner, onSuccess, onFailure)

    fun subscribeToMoveTrashMessageToInboxResults(
        lifecycleOwner: LifecycleOwner,
        onSuccess: () -> Unit,
        onFailure: (CompletionStatus) -> Unit
    ) = subscribe(moveToInboxResults, lifecycleOwner, onSuccess, onFailure)

    fun subscribeToMoveInboxMessageToTrashResults(
        lifecycleOwner: LifecycleOwner,
        onSuccess: () -> Unit,
        onFailure: (CompletionStatus) -> Unit
    ) = subscribe(moveToTrashResults, lifecycleOwner, onSuccess, onFailure)

    suspend fun permanentlyDeleteMessage(context: Context, message: Message) =
        post(context, "/messaging/trash/${messagePath(message)}delete/", deleteResults)

    suspend fun moveInboxMessageToTrash(context: Context, message: Message) =
        post(context, "/messaging/${messagePath(message)}trash/", moveToTrashResults)

    suspend fun moveTrashMessageToInbox(context: Context, message: Message) =
        post(context, "/messaging/trash/${messagePath(message)}restore/", moveToInboxResults)

    /**
     * Ends with a slash so that callers append the action after it; for person 12 it gives
     * "12/<encoded message id>/".
     */
    private fun messagePath(message: Message) = "${message.personId}/${StringExtension.encode(message.messageId)}/"

    private fun subscribe(
        results: MutableLiveData<Outcome>,
        lifecycleOwner: LifecycleOwner,
        onSuccess: () -> Unit,
        onFailure: (CompletionStatus) -> Unit
    ) {
        // Read before observing, because LiveData replays its current value to a new observer; the
        // identity check below drops that replay.
        val earlier = results.value
        // An owner that is not a coroutine scope, or has no name, gives null. It then matches only
        // outcomes posted by callers that also had no name.
        val screen = (lifecycleOwner as? CoroutineScope)?.coroutineContext?.get(CoroutineName)
        results.observe(lifecycleOwner) {
            if (it !== earlier && it.caller == screen) {
                if (it.status == CompletionStatus.SUCCESS) onSuccess() else onFailure(it.status)
            }
        }
    }

    private suspend fun post(context: Context, path: String, results: MutableLiveData<Outcome>) {
        val caller = currentCoroutineContext()[CoroutineName]
        withContext(Dispatchers.IO) {
            val baseUrl = HLServiceUtil.getPortalUrl(context)
            val body = FormBody.Builder()
                .add("csrfmiddlewaretoken", HLCookieUtil.getCookieValue(HLSharePreference.getIqhCsrfCookie(context)))
                .build()
            val result = SimpleHttpClient.sendPost(context, baseUrl + path, getMessagingPostHeaders(context, baseUrl), body)
            // Only the status is needed, so the response is closed at once; a null response is
            // skipped.
            result.response?.close()
            results.postValue(Outcome(result.completionStatus, caller))
        }
    }
}
