/*
 * Checks HLSharePreference together with the code that reads it under Robolectric. Values written
 * through one setter come back through a getter spelled differently. HLThemingUtil derives
 * contrasting text colours and the action-bar theme from stored brand colours.
 * PortalFeaturesRepository fetches messaging features from a ServerReplacement, first without and
 * then with a stored session cookie.
 */
package com.ixravio.healthelife_android.libraries

import android.content.Context
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.PortalFeaturesEndpoints
import server.ServerReplacement

@RunWith(RobolectricTestRunner::class)
class PreferencesAndFeaturesTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written in one test do not
     * leak into the next.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesWrittenUnderOneNameAreReadUnderTheOther() {
        // The setter spells the suffix Id and the getter ID; this pins that both reach the same
        // stored value.
        HLSharePreference.setSelectedSiteRealmId("realm-7", context)
        assertEquals("realm-7", HLSharePreference.getSelectedSiteRealmID(context))

        HLSharePreference.setBrandedQuickstartColor("#102030", context)
        // The stored hex string is read back as an ARGB int, hence the comparison through
        // Color.parseColor.
        assertEquals(Color.parseColor("#102030"), HLThemingUtil.getBrandedQuickStartColor(context))

        // The mobile server is the build's until another one is stored.
        assertEquals(BuildConfig.HL_MOBILE_SERVER_URL, HLSharePreference.getHLMobileServerUrl(context))
        // Only a stored string here; no request is made to this address.
        HLSharePreference.setHLMobileServerUrl("http://127.0.0.1:9/", context)
        assertEquals("http://127.0.0.1:9/", HLSharePreference.getHLMobileServerUrl(context))
    }

    @Test
    fun contrastingColoursAndTheDarkActionBar() {
        // #0A1F44 is a dark colour, so white text contrasts with it and the dark action-bar theme
        // is chosen.
        HLSharePreference.setBrandedPrimaryColor("#0A1F44", context)
        assertEquals(Color.WHITE, HLThemingUtil.getBrandedPrimaryContrastingColor(context))
        assertTrue(HLThemingUtil.shouldUseDarkActionBarTheme(context))

        // #FFEB3B is a light colour, so black text contrasts with it and the dark action-bar theme
        // is not used.
        HLSharePreference.setBrandedPrimaryColor("#FFEB3B", context)
        assertEquals(Color.BLACK, HLThemingUtil.getBrandedPrimaryContrastingColor(context))
        assertFalse(HLThemingUtil.shouldUseDarkActionBarTheme(context))

        // No site colour: the app's own (a light quick-start background takes dark text).
        HLSharePreference.setBrandedQuickstartColor("", context)
        // An empty stored string counts as no colour; the getter returns white instead of failing
        // to parse it.
        assertEquals(Color.WHITE, HLThemingUtil.getBrandedQuickStartColor(context))
        assertEquals(Color.BLACK, HLThemingUtil.getBrandedQuickStartContrastingColor(context))
    }

    @Test
    fun portalFeaturesAreReadFromThePortal() {
        // The portal's features are set on the server before the repository asks for them.
        ServerReplacement.start().use { server ->
            server.area(PortalFeaturesEndpoints::class.java).apply {
                setMessagingFeature("attachmentsEnabled", true)
                setMessagingFeature("sendToMultipleRecipientsEnabled", true)
            }
            // The repository keeps its features in shared static state. Resetting to defaults
            // stops an earlier fetch from satisfying the assertions below.
            PortalFeaturesRepository.portalFeatures = PortalFeatures()
            // Pointing the push registration host at the replacement is what routes the
            // repository's request to it in this test.
            HLSharePreference.setPushRegistrationHost(server.url("/push/register"), context)

            // Without a session the portal refuses, and the features stay off.
            runBlocking { PortalFeaturesRepository.initialize(context) }
            assertFalse(PortalFeaturesRepository.getPortalFeatures().messagingFeatures.attachmentsEnabled)

            // With a session cookie stored, initialize runs again, and the second fetch replaces
            // the default features.
            HLSharePreference.setSessionCookie("cloud-session=abc", context)
            runBlocking { PortalFeaturesRepository.initialize(context) }
            val features = PortalFeaturesRepository.getPortalFeatures().messagingFeatures
            assertTrue(features.attachmentsEnabled)
            assertTrue(features.sendToMultipleRecipientsEnabled)
            // Sensitive messaging was never set on the server, so it stays false.
            assertFalse(features.sensitiveMessagingEnabled)
        }
    }
}
