/*
 * Tests the portal web screen's own behaviour through Robolectric: request headers and user agent,
 * storing session cookies when a page finishes, routing links by scheme and host, popup windows
 * opening tabs, local logout, a master site following another host, the offline error view and
 * retry, and file, camera, location and media permissions. Setup mirrors the navigation tests: a
 * fresh server, then a PortalScreenSupport that resets static state and cookies, and a receiver
 * that records five broadcast actions in order. SITE_DEFINITION is shared with the navigation
 * tests as a complete definition with a logo and all three menus.
 */
package com.ixravio.healthelife_android.presenter

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLTabViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ServerReplacement

@RunWith(RobolectricTestRunner::class)
class PortalScreenTest {
    private lateinit var server: ServerReplacement
    private lateinit var site: PortalScreenSupport
    private val broadcasts = mutableListOf<String>()

    @Before
    fun start() {
        server = ServerReplacement.start()
        site = PortalScreenSupport(server)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
        }
        val filter = IntentFilter().apply {
            // Every action any test here may expect is recorded, so an unexpected one shows up in
            // list comparisons.
            listOf("logoutFinished", "loadQuickStart", "restartApp", "startSettingLibrary", "trackerNotification").forEach(::addAction)
        }
        LocalBroadcastManager.getInstance(site.context).registerReceiver(receiver, filter)
    }

    @After
    fun stop() = server.close()

    @Test
    fun pagesCarryTheAppsHeadersAndASessionPageStoresTheSessionRegistersPushOnceAndStartsNavigation() {
        val activity = site.open("native_nav_enabled", "eaf_nav_enabled")
        val web = site.web(activity)
        // Native nav is on, so the first load adds mobile_navigation=true, and every request
        // carries the app id header and user-agent suffix.
        assertEquals("${site.baseUrl}?mobile_navigation=true", web.lastLoadedUrl)
        assertEquals("com.ixravio.iris.play", web.lastAdditionalHttpHeaders["Ixravio-App-ID"])
        assertTrue(activity.mWebView.settings.userAgentString.endsWith(
            "ixravio-app-id: com.ixravio.iris.play, ixravio-app-version: 1.0, download-identifier: AndroidMobileEmbeddedWebView"))

        site.signIn()
        CookieManager.getInstance().setCookie(site.baseUrl, "iqh_csrf=csrf-1")
        site.pageFinished(activity)
        // A second finish must not repeat push registration or the EAF nav call; the wait ends
        // only when each count is exactly one.
        site.pageFinished(activity)
        site.awaitMain { site.portal.pushRegistrations.size == 1 && site.portal.calls("/navigation/eaf") == 1 }
        // The session is stored both as the session cookie and as the messaging session cookie.
        assertEquals("cloud-session=${site.session}", HLSharePreference.getSessionCookie(site.context))
        assertEquals("iqh_csrf=csrf-1", HLSharePreference.getIqhCsrfCookie(site.context))
        assertEquals("cloud-session=${site.session}", HLSharePreference.getMessagingSessionCookie(site.context))
        // A later finish fetches notification counts but still registers push only once.
        site.pageFinished(activity)
        site.awaitMain { site.portal.calls("/notifications/counts") >= 1 }
        assertEquals(1, site.portal.calls("/push/register"))

        CookieManager.getInstance().removeAllCookies(null)
        // With the cookies gone, a finished page clears both stored values to empty strings.
        site.pageFinished(activity)
        assertEquals("", HLSharePreference.getSessionCookie(site.context))
        assertEquals("", HLSharePreference.getIqhCsrfCookie(site.context))
    }

    @Test
    fun linksLeaveByKindLocalLogoutSignsOutNewWindowsOpenATabAndAMasterSiteFollowsAnotherHost() {
        val activity = site.open()
        val client = site.web(activity).webViewClient
        val app = shadowOf(site.context)
        val webView = activity.mWebView

        // Links with these schemes leave the web view, each as its own intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"))
        assertEquals(Intent.ACTION_DIAL, app.nextStartedActivity.action)
        client.shouldOverrideUrlLoading(webView, "mailto:care@example.org")
        val mail = app.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:care@example.org"), mail.data)
        client.shouldOverrideUrlLoading(webView, "market://details?id=org.example")
        assertEquals(Uri.parse("market://details?id=org.example"), app.nextStartedActivity.data)
        // Maps links are caught when the page starts, not in shouldOverrideUrlLoading, and are
        // sent to the maps app as a geo URI.
        client.onPageStarted(webView, "https://maps.google.com/maps?q=North+Clinic", null)
        val maps = app.nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertEquals("geo", maps.data!!.scheme)
        val videoVisit = "https://one-api-prod.avizia.com/sso/patient/smartonfhir/ixravio/redirect"
        client.shouldOverrideUrlLoading(webView, videoVisit)
        assertEquals(Uri.parse(videoVisit), app.nextStartedActivity.data)
        // No native nav here, so the main view's last URL is the bare base URL from opening; the
        // video link did not load in it.
        assertEquals(site.baseUrl, site.web(activity).lastLoadedUrl)

        // Stands in for the system's window-creation message: the chrome client puts a new WebView
        // into the transport.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()
        site.web(activity).webChromeClient.onCreateWindow(webView, false, true, message)
        val popup = (message.obj as WebView.WebViewTransport).webView
        // The popup's first page start becomes a tab screen carrying that URL.
        shadowOf(popup).webViewClient.onPageStarted(popup, "${site.baseUrl}/forms/1", null)
        val tab = app.nextStartedActivity
        assertEquals(HLTabViewActivity::class.java.name, tab.component!!.className)
        assertEquals("${site.baseUrl}/forms/1", tab.getStringExtra("HL_WEB_VIEW_URL"))

        // The local-logout path finishes the screen and sends a single logoutFinished.
        client.shouldOverrideUrlLoading(webView, "${site.baseUrl}/local-logout")
        site.settle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("logoutFinished"), broadcasts)

        site.portal.siteDefinitions["other.example"] = SITE_DEFINITION
        // The extra marks this as a master site, which follows links to another host.
        val master = site.open("native_nav_enabled") { putExtra("is_master_site", true) }
        site.signIn()
        site.pageFinished(master)
        site.web(master).webViewClient.shouldOverrideUrlLoading(master.mWebView, "https://other.example/home")
        // The new host's scheme and host become the base web URL, and its site definition is
        // fetched once.
        assertEquals("https://other.example", HLSharePreference.getBaseWebUrl(site.context))
        site.awaitMain { site.portal.calls("/mobile/site-definition/other.example") == 1 }
    }

    @Test
    fun offlinePageShowsNotConnectedAndRetryReloadsTheRoutedPage() {
        val activity = site.open()
        // Routing first lets the retry know which page failed.
        activity.openUrlFromNativeNav("javascript:\$HL.Framework.routeToPath(\"/results\")", false)
        val connectivity = site.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is saved so it can be restored, and cleared to make the device look offline.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // The request stands for the routed page, and the error argument is null.
        site.web(activity).webViewClient.onReceivedError(activity.mWebView, site.request("${site.baseUrl}/results"), null)
        site.settle()
        val errorView = activity.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout) as ErrorView
        assertEquals("No connection", errorView.requireView().findViewById<TextView>(R.id.error_view_title).text)

        // With the network back, retry loads the page as a plain URL, not the route, and the error
        // fragment is removed.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        errorView.requireView().findViewById<Button>(R.id.error_view_button).performClick()
        site.settle()
        assertEquals("${site.baseUrl}/results", site.web(activity).lastLoadedUrl)
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout))
    }

    @Test
    fun fileInputAsksForTheCameraThenChoosesWithItsTitleLocationAsksAndARefusedVideoVisitOffersSettings() {
        val activity = site.open()
        val chrome = site.web(activity).webChromeClient
        val shadowActivity = shadowOf(activity)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A camera app is registered so the capture intent resolves and can be offered.
        shadowOf(site.context.packageManager).addResolveInfoForIntent(camera, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.example.camera"; name = "Camera" }
        })
        var chosen: Array<Uri>? = null
        // Without the camera, the chooser offers files alone.
        chrome.onShowFileChooser(activity.mWebView, { chosen = it }, null)
        site.answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(0, shadowActivity.nextStartedActivityForResult.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        chrome.onShowFileChooser(activity.mWebView, { chosen = it }, null)
        // Once the camera was refused, the next chooser asks for it again.
        assertEquals(Manifest.permission.CAMERA, shadowActivity.lastRequestedPermission.requestedPermissions[0])
        site.answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        val chooser = shadowActivity.nextStartedActivityForResult
        assertEquals("Choose a file", chooser.intent.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val photo = (chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.ixravio.iris.play.fileprovider", photo.authority)
        val document = Uri.parse("content://org.example.documents/report.pdf")
        // The chooser's result goes back to the page's callback as its single chosen URI.
        shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals(listOf(document), chosen!!.toList())

        var allowed: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("${site.baseUrl}/", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // The location prompt asks for fine location, and a refusal answers the page with false.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowActivity.lastRequestedPermission.requestedPermissions[0])
        site.answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(false, allowed)
        // Declined before, the page is answered at once.
        allowed = null
        // Both fine and coarse location are marked as refused before, so no new request is made.
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .forEach { shadowOf(site.context.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        chrome.onGeolocationPermissionsShowPrompt("${site.baseUrl}/", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(false, allowed)

        // The camera and microphone go to the portal's own pages alone.
        val answers = mutableListOf<String>()
        for (origin in listOf("${site.baseUrl}/", "https://other.example/")) {
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<out String>?) { answers += "granted" }
                override fun deny() { answers += "denied" }
            })
        }
        // Answers come in the order of the origins: the portal's own origin is granted, the other
        // host is denied.
        assertEquals(listOf("granted", "denied"), answers)

        // When this permission request is refused, a dialog tagged "dialog" appears, and its
        // positive button opens the app's details in settings.
        activity.requestAmwellPermissions()
        site.answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        site.settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog")
        assertNotNull(dialog)
        activity.onPositiveButtonSelected()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowActivity.nextStartedActivity.action)
    }

    companion object {
        /**
         * A raw string with a logo, a tenant key and profile, primary and quick navigation; the
         * navigation tests expect Results, Profile, Visits and Bills from it.
         */
        const val SITE_DEFINITION = """{"brand":{"logo":{"url":"https://other.example/logo.png"}},"tenantKey":"tenant-1",
            "navigation":{"profileNavigation":[{"label":"Profile","uri":"/profile","isRemote":false}],
            "primaryNavigation":[{"label":"Results","uri":"/results","isRemote":false}],
            "quickNavigation":[{"label":"Visits","uri":"/visits"},{"label":"Bills","uri":"/bills"}]}}"""
    }
}
