/*
 * Builds and sends the app's network requests to the portal, the mobile server and the wellness
 * endpoints, and builds attribute maps that describe how a request ended. Many methods follow one
 * path: read a cookie and a URL from HLSharePreference, cut the URL down to its root with
 * removePathFromBaseURL, get a Retrofit instance from RetrofitClient with those headers, create
 * the API interface, enqueue the call with a callback and return the Call. Results reach callers
 * through listener interfaces attached to the callbacks, often only when the passed Context
 * implements that interface. A few methods run synchronously through SimpleHttpClient and return
 * the result directly, and one starts the portal features repository in a coroutine.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager

import androidx.lifecycle.MutableLiveData

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.MessagingApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.NativeNavApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.BelnovelUserApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.WellnessTokenServiceApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.ChallengesApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.ContactApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.EAFNavResponseCallBack
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.InboxApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.MobileSiteDefApiCallBack
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.NotificareResponseCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.OutboxApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.PhaApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.TrashApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.BelnovelUserCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.WellnessTokenServiceCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.getMessagingGetHeaders
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MobileSiteDefApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.BelnovelUserListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.google.gson.JsonObject

import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.apache.commons.lang3.StringUtils

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Holds no state of its own; every member sits in the companion object, so each call reads fresh
 * values from preferences and builds its own Retrofit service.
 */
class HLServiceUtil {

    companion object {

        @JvmStatic
        @JvmOverloads
        fun callMobileSiteDefApi(context: Context,
                                 locale: String = Locale.getDefault().toLanguageTag()): Call<MobileSiteDefNav> {
            val sessionCookie: String = HLSharePreference.getSessionCookie(context)
            val headers: MutableMap<String, String> = HashMap()
            headers["Cookie"] = sessionCookie
            // The request goes to the mobile server URL, while the host sent as a parameter comes
            // from the base web URL, so the server learns which site the WebView shows.
            val baseURL = HLSharePreference.getHLMobileServerUrl(context)
            val retrofit: Retrofit = RetrofitClient.getRetrofitInstance(
                                              removePathFromBaseURL(baseURL),
                                              headers)
            val service: NativeNavApi = retrofit.create(NativeNavApi::class.java)
            val url = HLWebViewUtil.getURL(HLSharePreference.getBaseWebUrl(context))
            val call: Call<MobileSiteDefNav> = service.getMobileSiteDefNavResponse(url.host, "android", locale)
            val callback: MobileSiteDefApiCallBack = MobileSiteDefApiCallBack(context)
            // The listener is attached only when the Context implements MobileSiteDefApiListener;
            // otherwise the callback runs with no listener set.
            if (context is MobileSiteDefApiListener) {
                callback.listener = context
            }

            // The Call is returned after it is enqueued so the caller can cancel it; Retrofit
            // allows a Call to run only once, so the caller must not enqueue or execute it again.
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callBelnovelUserApi(context: Context) {
            // Uses the same cookie and host sources as callMobileSiteDefApi, but the request is
            // shaped through getRetrofitInstanceForBody, which also receives a body map.
            val sessionCookie = HLSharePreference.getSessionCookie(context)
            val url = HLWebViewUtil.getURL(HLSharePreference.getBaseWebUrl(context))
            val host = url?.host
            val headers = mutableMapOf(
                    "Cookie" to sessionCookie,
                    "Content-Type" to "application/json"
            )
            // The body map holds only the host of the base web URL under the key baseUri; host is
            // null when url is null.
            val bodyContent = mutableMapOf("baseUri" to host)
            val baseURL = HLSharePreference.getHLMobileServerUrl(context)
            val retrofit: Retrofit =
                    RetrofitClient.getRetrofitInstanceForBody(removePathFromBaseURL(baseURL), headers, bodyContent)
            val service: BelnovelUserApi = retrofit.create(BelnovelUserApi::class.java)
            val call: Call<BelnovelUser> = service.findBelnovelUser()
            val callback: BelnovelUserCallback = BelnovelUserCallback(context)
            if (context is BelnovelUserListener) {
                callback.setListener(context)
            }
            // The Call is not returned, so callers can neither cancel this request nor learn of it
            // other than through BelnovelUserListener.
            call.enqueue(callback)
        }

        @JvmStatic
        fun callInboxApi(apiListener: MessagingListApiListener): Call<MessageList> {
            val context = apiListener.getListenerContext()
            val service: MessagingApi = RetrofitClient.getRetrofitInstance(
                    getPortalUrl(context),
                    getMessagingGetHeaders(context)
            ).create(MessagingApi::class.java)
            val call: Call<MessageList> = service.getInbox()
            val callback: InboxApiCallback = InboxApiCallback(apiListener)
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callOutboxApi(apiListener: MessagingListApiListener): Call<MessageList> {
            val context = apiListener.getListenerContext()
            val service: MessagingApi = RetrofitClient.getRetrofitInstance(
                    getPortalUrl(context),
                    getMessagingGetHeaders(context)
            ).create(MessagingApi::class.java)
            val call: Call<MessageList> = service.getOutbox()
            val callback: OutboxApiCallback = OutboxApiCallback(apiListener)
            call.enqueue(callback)
            return call
        }

        /**
         * Same as callInboxApi, but it reads the trash list and reports through TrashApiCallback.
         */
        @JvmStatic
        fun callTrashApi(apiListener: MessagingListApiListener): Call<MessageList> {
            val context = apiListener.getListenerContext()
            val service: MessagingApi = RetrofitClient.getRetrofitInstance(
                    getPortalUrl(context),
                    getMessagingGetHeaders(context)
            ).create(MessagingApi::class.java)
            val call: Call<MessageList> = service.getTrash()
            val callback: TrashApiCallback = TrashApiCallback(apiListener)
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun buildMessageDetailApi(context: Context, messageListType: MessageListType,
                      message: Message): Call<Message> {
            // The box name depends on messageListType and is passed as a path value together with
            // the message's personId and messageId.
            val boxName = messageListType.getBoxName(context)
            val service = RetrofitClient.getRetrofitInstance(
                    getPortalUrl(context),
                    getMessagingGetHeaders(context)
            ).create(MessagingApi::class.java)
            return service.getMessageDetail(boxName, message.personId, message.messageId)
        }

        @JvmStatic
        fun <T> buildNewRelicFailureAttribute(call: Call<T>,
                                         t: Throwable,
                                         urlString: String = call.request().url.toString()
                                        ) : HashMap<String, Any> {
            val newRelicAttributes = HashMap<String, Any>()
            newRelicAttributes["param_url"] = urlString
            newRelicAttributes["param_methodType"] = call.request().method
            // A null Throwable message is replaced by a fixed text, so every value in the map is
            // non-null.
            newRelicAttributes["param_error"] = t.message ?: "Throwable or message was null."
            return newRelicAttributes
        }

        @JvmStatic
        fun <T> buildNewRelicSuccessAttributes(call: Call<T>,
                                               response: Response<T>,
                                               urlString: String = call.request().url.toString()
                                               ) : HashMap<String, Any> {
            val newRelicAttributes = HashMap<String, Any>()
            newRelicAttributes["param_url"] = urlString
            newRelicAttributes["param_methodType"] = call.request().method
            newRelicAttributes["hl_httpStatusCode"] = response.code()
            return newRelicAttributes
        }

        @JvmStatic
        fun getPortalUrl(context: Context): String {
            // the push registration endpoint includes the path portion. We need to remove this path in order to be
            // used as the root url.
            return removePathFromBaseURL(HLSharePreference.getPushRegistrationHost(context))
        }

        /**
         * Fetch the person ID of the logged in user.
         * @param context our application Context
         * @param errorResult receives the completion status when the request fails
         * @return the user's person ID currently logged in, null if none or an error occurred
         */
        fun getPersonID(context: Context, errorResult: MutableLiveData<CompletionStatus>): String? {
            try {
                val result: SimpleHttpClient.HttpResult = SimpleHttpClient.sendGet(
                    context,
                    "${getPortalUrl(context)}/home",
                    mapOf("Cookie" to HLSharePreference.getSessionCookie(context))
                )
                // on success get the person id from the URL
                if (result.completionStatus == CompletionStatus.SUCCESS && result.response != null) {
                    // person id is the segment that follows a leading "person" segment
                    result.response.request.url.pathSegments
                        .takeIf { it.size > 1 && it[0] == "person" && it[1] != "" }
                        ?.let {
                            // This return sits inside the let lambda but leaves getPersonID
                            // itself, because let is inline; without it the code would fall
                            // through to return null.
                            return it[1] // it[1] is the person ID
                        }
                } else {
                    // on error set our return completion status.
                    errorResult.postValue(result.completionStatus)
                }
            } catch (_: Throwable) { }
            return null
        }

        @JvmStatic
        fun getMessageDetailHtmlResponse(context: Context, messageListType: MessageListType,
                                        message: Message): SimpleHttpClient.HttpResult {
            val headers = mutableMapOf(
                    "Cookie" to HLSharePreference.getMessagingSessionCookie(context),
                    "Accept" to "text/html"
            )
            return SimpleHttpClient.sendGet(context,
                    getPortalUrl(context) + "/messaging" + messageListType.getBoxName(context) + "/" + message.personId + "/" + message.messageId,
                    headers)
        }

        @JvmStatic
        fun callContactApi(contactApiListener: ContactApiListener): Call<ContactList> {
            val context = contactApiListener.getListenerContext()
            val service: MessagingApi = RetrofitClient.getRetrofitInstance(
                    getPortalUrl(context),
                    getMessagingGetHeaders(context)
            ).create(MessagingApi::class.java)
            val call: Call<ContactList> = service.getContacts()
            val callback: ContactApiCallback = ContactApiCallback(contactApiListener)
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callWellnessTokensServiceApi(wellnessTokenServiceListener: WellnessTokenServiceListener, csrfToken: String): Call<JsonObject> {
            // This cast throws ClassCastException when the listener is not also a Context; callers
            // must pass something such as an Activity that implements the interface.
            val context = wellnessTokenServiceListener as Context
            val baseUrl = removePathFromBaseURL(HLSharePreference.getBaseWebUrl(context))

            val headers: MutableMap<String, String> = HashMap()
            headers["Accept"] = "application/json"
            // The cookie is read from the WebView's CookieManager for the base URL, not from
            // HLSharePreference, so it carries whatever the WebView session holds.
            val cookie = CookieManager.getInstance().getCookie(baseUrl)
            headers["Cookie"] = cookie
            // Removes every double quote from the token, so a JSON-quoted value such as "abc" with
            // its quotes is sent as abc.
            headers["X-Csrf-Token"] = csrfToken.replace("\"", "", false)

            val regionModel = SiteChangeUtil.getSelectedSiteModel(context)
            val region = regionModel.region
            // An empty or missing region falls back to "us".
            val regionSelection = if(region == null || region.isEmpty()) "us" else region

            // Every case-sensitive match of "consumerportal" in the root URL becomes
            // "wellnessevents.<region>"; with region "eu", a host starting consumerportal. becomes
            // wellnessevents.eu. A URL without that text is used unchanged.
            val baseFhirUrl = baseUrl.replace("consumerportal", "wellnessevents.$regionSelection", false)

            val retrofit: Retrofit = RetrofitClient.getRetrofitInstance(
                baseFhirUrl,
                headers)
            val service = retrofit.create(WellnessTokenServiceApi::class.java)

            val call: Call<JsonObject> = service.getWellnessSessionTokens()
            val callback = WellnessTokenServiceCallback()
            callback.setListener(wellnessTokenServiceListener)
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callNotificareApi(context: Context): Call<NotificareResponse> {
            val sessionCookie: String = HLSharePreference.getSessionCookie(context)
            val headers: MutableMap<String, String> = HashMap()
            headers["Cookie"] = sessionCookie
            val baseURL = HLSharePreference.getBaseWebUrl(context)
            val retrofit: Retrofit = RetrofitClient.getRetrofitInstance(
                    removePathFromBaseURL(baseURL),
                    headers)
            val service: NativeNavApi = retrofit.create(NativeNavApi::class.java)
            val call: Call<NotificareResponse> = service.getNotificareResponse()
            // The Context is cast to NotificareApiListener outright, so a Context that does not
            // implement it throws ClassCastException here before any request is sent.
            val callback = NotificareResponseCallback(context as NotificareApiListener)
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callEAFNavApi(context: Context): Call<EAFNav> {
            val sessionCookie: String = HLSharePreference.getSessionCookie(context)
            val headers: MutableMap<String, String> = HashMap()
            headers["Cookie"] = sessionCookie
            val baseURL = HLSharePreference.getBaseWebUrl(context)
            val retrofit: Retrofit = RetrofitClient.getRetrofitInstance(
                    removePathFromBaseURL(baseURL),
                    headers)
            val service: NativeNavApi = retrofit.create(NativeNavApi::class.java)
            val call: Call<EAFNav> = service.getEAFNavResponse()
            val callback = EAFNavResponseCallBack(context)
            // As in callMobileSiteDefApi, the listener is attached only when the Context
            // implements EAFNavApiListener.
            if (context is EAFNavApiListener) {
                callback.setListener(context)
            }
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callPHAApi( wellnessTokenServiceListener: WellnessTokenServiceListener,
                       phaUrl: String, phaToken: String): Call<PHAModel> {
            val headers: MutableMap<String, String> = hashMapOf(
                "Accept" to "application/json",
                "Authorization" to "Bearer $phaToken"

            )
            val retrofit: Retrofit = RetrofitClient.getRetrofitInstance(
                phaUrl,
                headers)
            val service = retrofit.create(WellnessTokenServiceApi::class.java)

            val call: Call<PHAModel> = service.getPHA()
            val callback = PhaApiCallback()
            callback.setListener(wellnessTokenServiceListener)
            call.enqueue(callback)
            return call
        }

        /**
         * Mirrors callPHAApi: challengesUrl is used as given, challengesToken goes in as a bearer
         * token, and ChallengesApiCallback reports to the listener.
         */
        @JvmStatic
        fun callChallengesApi(wellnessTokenServiceListener: WellnessTokenServiceListener, challengesUrl: String,
                              challengesToken: String): Call<ChallengesModel> {
            val headers: MutableMap<String, String> = hashMapOf(
                "Accept" to "application/json",
                "Authorization" to "Bearer $challengesToken"

            )
            val retrofit: Retrofit = RetrofitClient.getRetrofitInstance(
                challengesUrl,
                headers)
            val service = retrofit.create(WellnessTokenServiceApi::class.java)

            val call: Call<ChallengesModel> = service.getChallenges()
            val callback = ChallengesApiCallback()
            callback.setListener(wellnessTokenServiceListener)
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun initializePortalFeaturesRepository(context: Context): Job {
            return GlobalScope.launch {
                PortalFeaturesRepository.initialize(context)
            }
        }

        /**
         * Strips the path portion from the given URL, leaving scheme and host.
         */
        @JvmStatic
        fun removePathFromBaseURL(baseURL: String): String {
            val uri = Uri.parse(baseURL)
            return if (uri.path == "/") {
                uri.toString()
            } else {
                StringUtils.replace(uri.toString(), uri.path, "")
            }
        }
    }





}
