/*
 * Robolectric tests of SiteChangeUtil's stored site state, using the application context. The
 * first test checks how the visited-sites list removes duplicates and orders its entries. The
 * second checks how selecting a site replaces the stored theme colours and writes site feature
 * flags.
 */
package com.ixravio.healthelife_android.util

import android.graphics.Color
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.model.SiteFeatureModel
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.model.SiteThemeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SiteChangeUtilTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun visitedSitesKeepTheFirstCopyOfANameAndComeBackSortedByName() {
        SiteChangeUtil.saveCurrentSiteToVisitedSites(SiteModel(name = "Cedar Clinic", baseUrl = "https://cedar"), context)
        SiteChangeUtil.saveCurrentSiteToVisitedSites(SiteModel(name = "Aspen Health", baseUrl = "https://aspen"), context)
        // Same name with a new base URL: the list keeps the first copy, so the cedar URL survives.
        SiteChangeUtil.saveCurrentSiteToVisitedSites(SiteModel(name = "Cedar Clinic", baseUrl = "https://moved"), context)

        val visited = SiteChangeUtil.getVisitedSites(context)
        // Ordered by name, not by save order: Aspen was saved second yet comes first.
        assertEquals(listOf("Aspen Health", "Cedar Clinic"), visited.map { it.name })
        assertEquals("https://cedar", visited[1].baseUrl)
    }

    @Test
    fun selectingASiteResetsTheOldThemeAndWritesOnlyTheFeaturesItLists() {
        // The colour when no site theme is set, the baseline the second selection must return to.
        val unthemed = HLThemingUtil.getBrandedQuickStartColor(context)
        SiteChangeUtil.setSelectedSiteModel(SiteModel(name = "First", realmId = "realm-1",
            theme = SiteThemeModel("#123456", "#654321", accent = "#00AA00", quickstart = "#AA0000"),
            features = listOf(SiteFeatureModel("qs_biometric_setting_enabled", true), SiteFeatureModel("native_nav_enabled", true))), context)
        assertEquals(Color.parseColor("#AA0000"), HLThemingUtil.getBrandedQuickStartColor(context))

        // This theme has no accent or quickstart colour, so neither of the first site's values may
        // remain.
        SiteChangeUtil.setSelectedSiteModel(SiteModel(name = "Second", realmId = "realm-2",
            theme = SiteThemeModel("#000000", "#FFFFFF"),
            features = listOf(SiteFeatureModel("native_nav_enabled", false), SiteFeatureModel("unknown_feature", true))), context)

        assertEquals("Second", SiteChangeUtil.getSelectedSiteModel(context).name)
        assertEquals("realm-2", SiteChangeUtil.getSelectedRealmID(context))
        assertEquals(unthemed, HLThemingUtil.getBrandedQuickStartColor(context))
        assertNotEquals(Color.parseColor("#00AA00"), HLThemingUtil.getBrandedAccentColor(context))
        // The second site does not list the biometric feature, so it stays true from the first
        // site. Native nav is overwritten to false, and the unknown feature changes neither flag.
        assertTrue(HLSharePreference.getQSBiometricEnabledBoolean(context))
        assertFalse(HLSharePreference.getIsNativeNavEnabledBoolean(context))
    }
}
