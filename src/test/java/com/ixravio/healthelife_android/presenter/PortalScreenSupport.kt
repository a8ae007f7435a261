package com.ixravio.healthelife_android.presenter

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.core.content.FileProvider
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.MobileSiteDefApiCallBack
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.model.ChallengeNotificationModel
import com.ixravio.healthelife_android.model.SiteFeatureModel
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.util.SiteChangeUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import server.PortalEndpoints
import server.ServerReplacement
import java.time.Duration

/** The portal screen of a site on the server replacement; a user signs in to it by the cloud-session cookie. */
class PortalScreenSupport(val server: ServerReplacement) {
    val context: Application = RuntimeEnvironment.getApplication()
    val portal: PortalEndpoints = server.area(PortalEndpoints::class.java)
    val session: String = portal.newSession()
    /**
     * server.url("/") ends in a slash; dropping it lets callers write "$baseUrl/home" without a
     * doubled slash, and makes the cookie URL match the loaded URLs.
     */
    val baseUrl: String = server.url("/").removeSuffix("/")

    init {
        // The portal screen keeps its state in statics, which live as long as the process: each test is a new start.
        HLBaseWebViewClient.isCloudSessionCookiePresent = false
        HLBaseWebViewClient.deviceRegisteredPushNotifications = false
        HLBaseWebViewActivity.isMasterSite = false
        HLBaseWebViewActivity.hasCalledWellnessSessionTokensApi = false
        HLBaseWebViewActivity.hasCalledChallengesApi = false
        HLBaseWebViewActivity.hasCalledPhaApi = false
        HLBaseWebViewActivity.isValdicCallSuccess = false
        // The site-definition attempt counter also lives in a static, so it restarts at zero for
        // every test.
        MobileSiteDefApiCallBack.currentSiteDefApiCallAttempt = 0
        // Cookies left by an earlier test would make the screen look signed in before signIn is
        // called.
        CookieManager.getInstance().removeAllCookies(null)
        // FileProvider caches its roots (under this test's data folder) for the process: forget the last test's
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Unlike baseUrl, this URL keeps its trailing slash.
        HLSharePreference.setHLMobileServerUrl(server.url("/"), context)
    }

    /** Selects the site (with these features on) and opens the portal screen as the app does after sign-in. */
    fun open(vararg features: String, realmId: String? = "north", challenge: ChallengeNotificationModel? = null,
             extras: Intent.() -> Unit = {}): MainWebViewActivity {
        // baseUrl and portalUrl are the same here, so the portal's pages and the site's host
        // match. A null realmId is allowed.
        SiteChangeUtil.setSelectedSiteModel(SiteModel(name = "North Clinic", baseUrl = baseUrl, portalUrl = baseUrl,
            realmId = realmId, features = features.map { SiteFeatureModel(it, true) }, challengeNotification = challenge), context)
        val intent = Intent(context, MainWebViewActivity::class.java).apply(extras)
        // setup() creates, starts and resumes the activity, so the first page load has already
        // been asked for on return.
        return Robolectric.buildActivity(MainWebViewActivity::class.java, intent).setup().get()
    }

    /**
     * Only sets the cookie; the screen notices it on the next pageFinished.
     */
    fun signIn() = CookieManager.getInstance().setCookie(baseUrl, "cloud-session=$session")

    fun web(activity: HLBaseWebViewActivity): ShadowWebView = shadowOf(activity.mWebView)

    /** The web view finished a page, as a real one would tell its client. */
    fun pageFinished(activity: HLBaseWebViewActivity, url: String = "$baseUrl/home") {
        web(activity).webViewClient.onPageFinished(activity.mWebView, url)
    }

    /** The system's answer to the screen's last permission request: every permission granted or denied. */
    fun answerPermissions(activity: Activity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // the system ends the request it shows before answering (Activity allows one request at a time)
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(activity, false)
        // Granting before the callback means a permission check made inside it agrees with the
        // answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(context).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /**
     * A subresource GET with no headers, as onReceivedError gets for a failed load.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The texts a view shows, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the view showing this text. */
    fun tap(view: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The first match in depth-first order is tapped; the !! fails the test when no view shows
        // the text.
        find(view)!!.performClick()
        settle()
    }

    fun item(label: String, uri: String?, remote: Boolean = false, children: List<Map<String, Any?>>? = null) =
        mapOf("label" to label, "uri" to uri, "isRemote" to remote, "children" to children)

    /** Runs the main looper (where network answers land) until the condition holds. */
    fun awaitMain(condition: () -> Boolean) {
        // The 20-second limit is wall-clock time, because the answers come from other threads, not
        // from the looper's clock.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives network threads time to post their answers before the looper is
            // drained again.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets animations and delayed UI work run. */
    fun settle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
