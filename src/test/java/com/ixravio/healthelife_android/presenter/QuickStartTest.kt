/*
 * Robolectric tests that drive QuickStartViewActivity against a ServerReplacement that is started
 * for each test and set as the mobile server URL. Each test picks a site through SiteChangeUtil
 * and launches Quick Start from the launcher intent. It then follows the activities the screen
 * starts, using the SignInScreens helpers next, press and settle, and checks what is loaded, shown
 * or stored. The biometric prompt flag and the AuthenticationSession singleton outlive a single
 * test, so the @Before method resets both each time.
 */
package com.ixravio.healthelife_android.presenter

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.presenter.SignInScreens.NEGATIVE
import com.ixravio.healthelife_android.presenter.SignInScreens.POSITIVE
import com.ixravio.healthelife_android.presenter.SignInScreens.fingerprintDevice
import com.ixravio.healthelife_android.presenter.SignInScreens.launchQuickStart
import com.ixravio.healthelife_android.presenter.SignInScreens.next
import com.ixravio.healthelife_android.presenter.SignInScreens.press
import com.ixravio.healthelife_android.presenter.SignInScreens.pressAlert
import com.ixravio.healthelife_android.presenter.SignInScreens.redirectOf
import com.ixravio.healthelife_android.presenter.SignInScreens.serve
import com.ixravio.healthelife_android.presenter.SignInScreens.settle
import com.ixravio.healthelife_android.presenter.SignInScreens.site
import com.ixravio.healthelife_android.presenter.SignInScreens.storeBehindFingerprint
import com.ixravio.healthelife_android.util.AuthenticationSession
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.ixravio.healthelife_android.util.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import server.ServerReplacement
import server.SignInEndpoints

/** The sign-ins that start on Quick Start. */
@RunWith(RobolectricTestRunner::class)
class QuickStartTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ServerReplacement

    @Before
    fun startServer() {
        // Each test gets a new server, and its root URL becomes the mobile server URL, so the
        // screens' requests to that URL reach it.
        server = ServerReplacement.start()
        HLSharePreference.setHLMobileServerUrl(server.url("/"), context)
        // This is a static flag, so it is set again before every test rather than kept from the
        // last one.
        QuickStartViewActivity.shouldPromptForBiometrics = true
        // Clears the singleton session, so a token set in one test, such as the consumer token in
        // the back test, does not carry into the next.
        AuthenticationSession.getInstance().clear()
    }

    @After
    fun stopServer() = server.close()

    /**
     * Returns the URL the shadowed login WebView was last told to load, which is how these tests
     * see where LoginWebViewActivity sent the user.
     */
    private fun loadedUrl(activity: LoginWebViewActivity) = shadowOf(activity.findViewById<WebView>(R.id.login_web_view)).lastLoadedUrl

    @Test
    fun onboardingIsOfferedUntilTheSignInReachesTheSite() {
        val north = site(server, "North Clinic", "north").copy(onboardingUrl = server.url("/north-clinic/welcome"))
        SiteChangeUtil.setSelectedSiteModel(north, context)

        val quickStart = launchQuickStart()
        // Declining onboarding still starts sign-in, and the login page for realm north is loaded.
        pressAlert(quickStart, "ONBOARDING_DIALOG", NEGATIVE)
        assertTrue(loadedUrl(next(quickStart)).contains("/oauth/login/north?"))

        // The dialog is offered again on the next press, and accepting it opens the onboarding URL
        // in the same login activity.
        quickStart.findViewById<View>(R.id.login_button_id).performClick()
        pressAlert(quickStart, "ONBOARDING_DIALOG", POSITIVE)
        val onboarding = next<LoginWebViewActivity>(quickStart)
        assertEquals(north.onboardingUrl, loadedUrl(onboarding))

        val view = onboarding.findViewById<WebView>(R.id.login_web_view)
        // Simulates the onboarding page navigating to the site's base URL; the client takes over
        // that navigation, returning true, and loads the realm's login page instead.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, north.baseUrl + "/"))
        assertTrue(loadedUrl(onboarding).contains("/oauth/login/north?"))
        quickStart.findViewById<View>(R.id.login_button_id).performClick()
        // After the base URL was reached, the press shows no dialog and starts
        // LoginWebViewActivity at once.
        settle()
        assertNull(quickStart.supportFragmentManager.findFragmentByTag("ONBOARDING_DIALOG"))
        assertEquals(LoginWebViewActivity::class.java.name, shadowOf(quickStart).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineButtonsShowTheNotConnectedErrorWhichItsButtonClears() {
        fingerprintDevice()
        SiteChangeUtil.setSelectedSiteModel(site(server, "North Clinic", "north", "qs_biometric_setting_enabled"), context)
        val quickStart = launchQuickStart()
        // A null active network is how the shadow reports the device offline; it is set after
        // launch, so only the button presses run without a network.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        // The fingerprint button is clicked too, which is why the device has a fingerprint and the
        // site has the biometric feature.
        for (button in listOf(R.id.login_button_id, R.id.learn_more_button_id, R.id.login_with_fingerprint_button_id)) {
            quickStart.findViewById<View>(button).performClick()
            settle()
            val error = quickStart.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout)!!.requireView()
            assertEquals(quickStart.getString(R.string.NOT_CONNECTED_TITLE), error.findViewById<TextView>(R.id.error_view_title).text)
            error.findViewById<View>(R.id.error_view_button).performClick()
            settle()
            assertNull(quickStart.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout))
            assertEquals(View.VISIBLE, quickStart.findViewById<View>(R.id.quickStartLayout).visibility)
        }
        // After all three presses no activity was started and no biometric prompt is open.
        assertNull(shadowOf(quickStart).nextStartedActivity)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun turningOnFingerprintSignInStoresTheRefreshTokenOnceThePortalHasTheSession() {
        fingerprintDevice()
        val north = site(server, "North Clinic", "north", "qs_biometric_setting_enabled")
        serve(server, north)
        SiteChangeUtil.setSelectedSiteModel(north, context)

        val quickStart = launchQuickStart()
        val fingerprintButton = quickStart.findViewById<View>(R.id.login_with_fingerprint_button_id)
        assertEquals(View.VISIBLE, fingerprintButton.visibility)
        fingerprintButton.performClick()
        // Accepting the dialog records FP_ENABLED for realm north before any sign-in has happened.
        press(ShadowAlertDialog.getLatestAlertDialog(), POSITIVE)
        assertEquals(BiometricCryptoStore.Companion.AUTH_PREF.FP_ENABLED, BiometricCryptoStore.Companion.getAuthPref(context, "north"))

        val login = next<LoginWebViewActivity>(quickStart)
        val view = login.findViewById<WebView>(R.id.login_web_view)
        // redirectOf fetches the login page without following redirects and keeps its cookies,
        // giving the callback URL the WebView would be sent to; handing it to
        // shouldOverrideUrlLoading lets the login screen finish and start MainWebViewActivity.
        val redirect = redirectOf(loadedUrl(login))
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, redirect)
        settle()
        val portal = next<MainWebViewActivity>(login)

        // The portal page finishes while a cloud-session cookie is set for the site, and the
        // biometric prompt that follows is accepted to encrypt the token.
        CookieManager.getInstance().setCookie(north.baseUrl, "cloud-session=signed-in")
        shadowOf(portal.mWebView).webViewClient.onPageFinished(portal.mWebView, north.baseUrl)
        settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        // Biometric sign-in is then usable for north, and the value kept by HLBaseWebViewActivity
        // equals the session's refresh token.
        assertTrue(BiometricStateHelper.userCanUseBiometricAuth(context, "north"))
        assertEquals(HLBaseWebViewActivity.userBiometricValue, AuthenticationSession.getInstance().refreshToken)
    }

    @Test
    fun fingerprintSignInExchangesTheStoredTokenOrExplainsWhy() {
        fingerprintDevice()
        val signIn = server.area(SignInEndpoints::class.java)
        val north = site(server, "North Clinic", "north").copy(isProdTest = true, tokenUrl = server.url("/auth/"))
        SiteChangeUtil.setSelectedSiteModel(north, context)
        // A token issued by the server is stored behind the fingerprint, so each launch below has
        // a biometric prompt to answer at once.
        storeBehindFingerprint("north", signIn.issueRefreshToken())

        val cancelled = launchQuickStart()
        // A failed prompt closes, and the fingerprint button stays visible so the user can try
        // again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled")
        settle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(View.VISIBLE, cancelled.findViewById<View>(R.id.login_with_fingerprint_button_id).visibility)

        val signedIn = launchQuickStart()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The started activity is awaited rather than settled once, because the result depends on
        // the server's answer to the token exchange.
        awaitMain { shadowOf(signedIn).peekNextStartedActivity() != null }
        assertEquals(MainWebViewActivity::class.java.name, shadowOf(signedIn).nextStartedActivity.component!!.className)
        // After the exchange, the session's grant is the consumer access token.
        assertEquals(AuthenticationSession.getInstance().grant, AuthenticationSession.getInstance().consumerAccessToken)

        // Replacing the stored token with one the server did not issue makes the exchange fail.
        storeBehindFingerprint("north", "not-issued")
        val refused = launchQuickStart()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitMain { refused.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout) != null }
        val error = refused.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout)!!.requireView()
        assertEquals(refused.getString(R.string.token_failure_title), error.findViewById<TextView>(R.id.error_view_title).text)
    }

    @Test
    fun backMovesTheSignedInTaskBackDismissesAnErrorOrGoesHome() {
        SiteChangeUtil.setSelectedSiteModel(site(server, "North Clinic", "north"), context)
        val quickStart = launchQuickStart()

        quickStart.onBackPressed()
        // The home intent must carry exactly one category, since single() throws otherwise.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(quickStart).nextStartedActivity.categories.single())

        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // Going offline and pressing sign-in puts up the not-connected error, which back should
        // remove.
        quickStart.findViewById<View>(R.id.login_button_id).performClick()
        settle()
        quickStart.onBackPressed()
        settle()
        assertNull(quickStart.supportFragmentManager.findFragmentById(R.id.error_view_frame_layout))
        assertNull(shadowOf(quickStart).nextStartedActivity)

        AuthenticationSession.getInstance().consumerAccessToken = "consumer-token"
        quickStart.onBackPressed()
        assertTrue(shadowOf(quickStart).isTaskMovedToBack)
    }

    @Test
    fun aPendingLinkStartsSignInAtOnceWithoutFingerprintSignIn() {
        SiteChangeUtil.setSelectedSiteModel(site(server, "North Clinic", "north"), context)
        HLSharePreference.setIntentUrl(server.url("/north-clinic/messages"), context)

        val quickStart = launchQuickStart()

        assertEquals(LoginWebViewActivity::class.java.name, shadowOf(quickStart).nextStartedActivity.component!!.className)
    }
}
