/*
 * Shared helpers for the sign-in screen tests. They build SiteModel values whose URLs all point at
 * a ServerReplacement and register sites with its SignInEndpoints under APP_ID. They also launch
 * Quick Start from the package's launch intent and build whatever activity a screen started next.
 * settle and the press helpers run the main looper through two seconds after each action, so tests
 * read the screen only after posted work has run.
 */
package com.ixravio.healthelife_android.presenter

import android.app.Activity
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.BiometricCryptoManager
import devicestandin.AndroidKeyStoreStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.ixravio.healthelife_android.model.SiteFeatureModel
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.model.SiteThemeModel
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ServerReplacement
import server.SignInEndpoints

/** What the sign-in screen tests share: a site served for this app, the launcher start and the screen it opens next. */
object SignInScreens {
    const val APP_ID = "com.ixravio.iris.play"

    /**
     * Paths come from the name: for "North Clinic" the base URL is server.url("/north-clinic")
     * without a trailing slash, so callers can append "/", and the portal is /north-clinic/portal.
     * Each feature name becomes an enabled SiteFeatureModel.
     */
    fun site(server: ServerReplacement, name: String, realmId: String?, vararg features: String) = SiteModel(
        name = name, idpUrl = server.url("/oauth/login/"), baseUrl = server.url("/" + name.lowercase().replace(" ", "-")).trimEnd('/'),
        portalUrl = server.url("/" + name.lowercase().replace(" ", "-") + "/portal"),
        realmId = realmId, bundleId = BuildConfig.APPLICATION_ID,
        theme = SiteThemeModel("#0D47A1", "#FFC107", quickstart = "#004D40"),
        features = features.map { SiteFeatureModel(it, true) })

    fun serve(server: ServerReplacement, vararg sites: SiteModel) {
        // Each site is serialized with the app's gson instance and listed under APP_ID.
        sites.forEach { server.area(SignInEndpoints::class.java).addSite(APP_ID, gson.toJson(it)) }
    }

    fun launchQuickStart(): QuickStartViewActivity {
        val context = RuntimeEnvironment.getApplication()
        // Launching through the launcher intent also checks that the manifest sends it to
        // QuickStartViewActivity; setup() then creates, starts and resumes the activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(QuickStartViewActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(QuickStartViewActivity::class.java, launch).setup().get()
    }

    /** The activity `from` started last, created and resumed. */
    inline fun <reified A : Activity> next(from: Activity): A {
        // nextStartedActivity takes the intent off the shadow's queue, so a second call on the
        // same activity moves to the activity started after it.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    fun tapRow(list: RecyclerView, position: Int, longPress: Boolean = false) {
        // RecyclerView makes no view holders until it is measured and laid out, so the list gets a
        // fixed 720 by 1280 size first; a row below that height would come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        if (longPress) row.performLongClick() else row.performClick()
        // Runs the work posted by the click before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A device with an enrolled fingerprint and an empty keystore. */
    fun fingerprintDevice() {
        // install followed by forgetKeys gives an empty key store each time, whatever a previous
        // test stored.
        AndroidKeyStoreStandIn.install()
        AndroidKeyStoreStandIn.forgetKeys()
        val context = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    /**
     * Runs two seconds of main-looper time, so posts delayed within that window run and longer
     * delays do not.
     */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Where the sign-in page at loginUrl sends the browser, keeping the cookies it sets as the WebView does. */
    fun redirectOf(loginUrl: String): String = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url(loginUrl).build()).execute().use { response ->
            response.headers("Set-Cookie").forEach { CookieManager.getInstance().setCookie(loginUrl, it) }
            // Redirects are not followed, so the Location header is returned unchanged; a response
            // without one throws.
            response.header("Location")!!
        }

    /** Presses a button of a shown dialog. */
    fun press(dialog: android.app.Dialog, which: Int) {
        // Covers both the AndroidX and the platform AlertDialog, whose getButton methods are on
        // different classes; any other dialog fails the cast.
        when (dialog) {
            is AlertDialog -> dialog.getButton(which)
            else -> (dialog as android.app.AlertDialog).getButton(which)
        }.performClick()
        settle()
    }

    /** Presses a button of the alert fragment shown under tag. */
    fun pressAlert(activity: FragmentActivity, tag: String, which: Int) {
        // Settles first, so a dialog fragment shown by a posted transaction is attached before the
        // lookup; a missing tag fails the cast.
        settle()
        val alert = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        press(alert.dialog!!, which)
    }

    /** Stores a refresh token behind the fingerprint for a realm, as the portal screen does after sign-in. */
    fun storeBehindFingerprint(realmId: String, refreshToken: String) {
        // A separate FragmentActivity hosts the encrypt dialog; settling lets the prompt appear
        // before it is accepted, and the host is finished afterwards.
        val host = Robolectric.buildActivity(EnrollingHost::class.java).setup().get()
        BiometricCryptoManager(host).showBiometricEncryptDialog(realmId, refreshToken)
        settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        host.finish()
    }

    class EnrollingHost : FragmentActivity(), BiometricCryptoManager.BiometricCryptographicResult {
        /**
         * The result is ignored; what callers rely on is the token left in storage.
         */
        override fun cryptoResultCallback(result: String, isFailure: Boolean) {}
    }

    const val POSITIVE = DialogInterface.BUTTON_POSITIVE
    const val NEGATIVE = DialogInterface.BUTTON_NEGATIVE
}
