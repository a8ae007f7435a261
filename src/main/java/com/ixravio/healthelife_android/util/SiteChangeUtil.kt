/*
 * Keeps the user's chosen site and the history of visited sites in shared preferences, and builds
 * the request that fetches the list of sites. setSelectedSiteModel stores the selected site as
 * Gson JSON and also copies its realm ID, zone prefix, region, theme colours and feature flags
 * into separate preferences. The getters parse that JSON again on every call through
 * getSelectedSiteModel. Visited sites are stored as a set of JSON strings, each holding a site
 * paired with its list position, so saveVisitedSites and getVisitedSites can rebuild an ordered
 * list from an unordered set. requestSites delivers its result asynchronously to the calling
 * context, which must implement RequestSitesApiListener.
 */
package com.ixravio.healthelife_android.util

import android.content.Context
import android.text.TextUtils
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.restful.MobileServerApi
import com.ixravio.healthelife_android.retrofitApiCallbacks.RequestSitesApiCallBack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic

class SiteChangeUtil {
    companion object {

        /**
         * Reads the realm ID from the stored site JSON; when nothing is stored the default
         * SiteModel is used and a null realm ID becomes an empty string.
         */
        @JvmStatic
        fun getSelectedSiteRealmID(context: Context): String {
            return getSelectedSiteModel(context).realmId ?: ""
        }

        /**
         * Unlike getSelectedSiteRealmID, reads the separate realm ID preference that
         * setSelectedSiteModel writes alongside the site JSON.
         */
        @JvmStatic
        fun getSelectedRealmID(context: Context): String {
            return HLSharePreference.getSelectedSiteRealmID(context)
        }

        @JvmStatic
        fun getSelectedSitePortalUrl(context: Context): String {
            return getSelectedSiteModel(context).portalUrl ?: ""
        }

        @JvmStatic
        fun getSelectedSiteBaseUrl(context: Context): String {
            return getSelectedSiteModel(context).baseUrl
        }

        @JvmStatic
        fun getSelectedSiteIdpAuthUrl(context: Context): String {
            return getSelectedSiteModel(context).idpUrl ?: ""
        }

        /**
         * A null isProdTest counts as false, so only sites that set it to true get the empty
         * client ID.
         */
        @JvmStatic
        fun getAuthClientId(site: SiteModel, context: Context): String {
            return if (site.isProdTest ?: false) ""
            else "YOUR_COGNITO_CLIENT_ID"

        }

        /**
         * For a site with isProdTest true, returns that site's own token URL as text; every other
         * site gets the fixed auth server URL.
         */
        @JvmStatic
        fun getAuthServerUrl(site: SiteModel, context: Context): String {
            return if (site.isProdTest ?: false) site.tokenUrl.toString()
            else "https://auth.portal.example/"

        }

        /**
         * Removal relies on SiteModel equality, unlike saveCurrentSiteToVisitedSites, which
         * matches by name; the list is saved back even when nothing was removed.
         */
        @JvmStatic
        fun removeCurrentSiteFromVisitedSites(currentSite: SiteModel, context: Context) {
            val visitedSites = getVisitedSites(context)

            if (visitedSites.contains(currentSite)) {
                visitedSites.remove(currentSite)
            }
            saveVisitedSites(visitedSites, context)
        }

        /**
         * Adds the site only if no visited site has the same name, so a site with changed fields
         * under an existing name is not updated.
         */
        @JvmStatic
        fun saveCurrentSiteToVisitedSites(currentSite: SiteModel, context: Context) {
            val visitedSites = getVisitedSites(context)

            var found = false
            for (s in visitedSites) {
                if (s.name == currentSite.name) {
                    found = true
                    break
                }
            }

            if (!found) {
                visitedSites.add(currentSite)
            }

            saveVisitedSites(visitedSites, context)
        }

        /**
         * Uses the first configured locale, lowercased; for example, language "en" and country
         * "US" give "en-us", which requestSites sends as Accept-Language.
         */
        fun getLocale(context: Context) =
            context.resources.configuration.locales[0].let { locale -> "${locale.language}-${locale.country}".lowercase() }

        /**
         * Each site is stored as the JSON of a (position, site) pair because the preference holds
         * an unordered set; the position lets getVisitedSites rebuild the order, and two identical
         * sites still yield distinct strings because their positions differ.
         */
        fun saveVisitedSites(sites: List<SiteModel>, context: Context) {
            val gson = Gson()

            val sitesList = mutableListOf<String>()
            sites.forEachIndexed() { index, site ->
                val sitePair = Pair(index, site)
                val sitePairStr = gson.toJson(sitePair)
                sitesList.add(sitePairStr)
            }

            HLSharePreference.setVisitedSites(sitesList.toMutableSet(), context)
        }

        @JvmStatic
        fun getVisitedSites(context: Context): MutableList<SiteModel> {
            val gson = Gson()

            // A null result means nothing has been saved yet and yields an empty list.
            val visitedSites = HLSharePreference.getVisitedSites(context)

            val siteList = mutableListOf<SiteModel>()

            visitedSites?.let { visitedSitesNotNull ->

                val sitesPairType = object : TypeToken<Pair<Int, SiteModel>>() {}.type
                val siteModelType = object : TypeToken<SiteModel>() {}.type

                // The sorted set below compares only positions, so entries sharing a position
                // would collapse to one; saveVisitedSites gives every entry a distinct position.
                val sitesList = mutableListOf<Pair<Int, SiteModel>>()

                visitedSitesNotNull.forEach { sitePairStr ->
                    val sitesPair: Pair<Int, SiteModel> = gson.fromJson(sitePairStr, sitesPairType)
                    //This loop is done in to order to retain the java type in visited sites
                    val gsonFromObj = gson.toJson(sitesPair.second)
                    val siteModelObj: SiteModel = gson.fromJson(gsonFromObj, siteModelType)
                    val siteModelPair = Pair(sitesPair.first, siteModelObj)
                    sitesList.add(siteModelPair)
                }

                // Restore the saved order by the stored index
                sitesList.toSortedSet { pair1, pair2 -> pair1.first.compareTo(pair2.first) }
                    .forEach { site -> siteList.add(site.second) }
            }

            // Sorting by name is stable, so the final list is alphabetical and sites with equal
            // names keep their stored position order; for example, stored 0:"B", 1:"A" come back
            // as "A", "B".
            return siteList.sortedWith(compareBy { it.name }).toMutableList()
        }

        /**
         * The base URL depends on the stored selected site: if its isProdTest is true the fixed
         * mobile API host is used, otherwise the mobile server URL from preferences.
         */
        @JvmStatic
        fun requestSites(context: Context) {
            val baseUrl: String
            if (getSelectedSiteModel(context).isProdTest ?: false){
                baseUrl = "https://mobile-api.portal.example"
            }
            else{
                baseUrl = HLSharePreference.getHLMobileServerUrl(context)
            }
            val headerMapWithValues: MutableMap<String, String> = HashMap()
            headerMapWithValues["Content-type"] = "application/json"
            headerMapWithValues["Accept-Language"] = getLocale(context)

            val retrofit = RetrofitClient.getRetrofitInstance(baseUrl, headerMapWithValues)
            val service: MobileServerApi = retrofit.create(MobileServerApi::class.java)

            // The call runs asynchronously and RequestSitesApiCallBack is given the context as its
            // listener, so the context passed in must implement RequestSitesApiListener or the
            // cast throws ClassCastException.
            val call = service.getSites("com.ixravio.iris.play")
            call.enqueue(RequestSitesApiCallBack(context as RequestSitesApiListener))
        }

        @JvmStatic
        fun setSelectedSiteModel(currentSite: SiteModel, context: Context) {
            val siteModelType = object : TypeToken<SiteModel>() {}.type
                HLSharePreference.setSelectedSiteModel(
                        gson.toJson(currentSite, siteModelType),
                        context
                )

            // Single fields are copied right after the JSON, so getSelectedRealmID returns the
            // same realm ID as getSelectedSiteRealmID.
            HLSharePreference.setSelectedSiteRealmId(currentSite.realmId, context)
            HLSharePreference.setZonePrefix(currentSite.zonePrefix, context)
            HLSharePreference.setRegion(currentSite.region, context)
            HLSharePreference.setDisableAccountDeletion(context, currentSite.disableAccountDeletion ?: false)
            // Clearing the colours first means a new site without a theme, or without an accent or
            // quickstart colour, does not keep the previous site's values.
            resetSiteJsonTheming(context)
            currentSite.theme?.let { theme ->
                HLSharePreference.setBrandedPrimaryColor(theme.primary, context)
                HLSharePreference.setBrandedSecondaryColor(theme.secondary, context)
                theme.accent?.let { HLSharePreference.setBrandedAccentColor(it, context) }
                theme.quickstart?.let { HLSharePreference.setBrandedQuickstartColor(it, context) }
            }
            // Runs last and requires features to be non-null, otherwise the !! throws after the
            // site JSON and theme are already stored.
            setFeatureFlags(currentSite, context)
        }

        /**
         * Empty strings stand for no branded colour; setSelectedSiteModel calls this before
         * applying a new theme.
         */
        fun resetSiteJsonTheming(context: Context) {
            HLSharePreference.setBrandedPrimaryColor("", context)
            HLSharePreference.setBrandedSecondaryColor("", context)
            HLSharePreference.setBrandedAccentColor("", context)
            HLSharePreference.setBrandedQuickstartColor("", context)
        }

        /**
         * Parses the stored JSON on every call; an empty or missing value gives a default
         * SiteModel, which is why the getters above fall back to empty strings for null fields.
         */
        @JvmStatic
        fun getSelectedSiteModel(context: Context): SiteModel {
            val selectedSiteModel = HLSharePreference.getSelectedSiteModel(context)
            return if (TextUtils.isEmpty(selectedSiteModel)) SiteModel()
            else gson.fromJson(selectedSiteModel, object : TypeToken<SiteModel>() {}.type)
        }

        /**
         * Only the five names below change a preference, each set to the feature's isActive value;
         * other names are ignored, and a flag absent from the list keeps whatever value an earlier
         * site stored.
         */
        @JvmStatic
        fun setFeatureFlags(site: SiteModel, context: Context) {
            site.features!!.forEach { feature ->
                    when(feature.feature) {
                        "eaf_nav_enabled" -> {
                            HLSharePreference.setIsEAFNavEnabledBoolean(
                                feature.isActive,
                                context
                            )
                        }
                        "native_nav_enabled" -> {
                            HLSharePreference.setIsNativeNavEnabledBoolean(
                                feature.isActive,
                                context
                            )
                        }
                        "new_nav_disabled" -> {
                            HLSharePreference.setIsNewNavDisabledBoolean(
                                feature.isActive,
                                context
                            )
                        }
                        "qs_biometric_setting_enabled" -> {
                            HLSharePreference.setQSBiometricEnabledBoolean(
                                feature.isActive,
                                context
                            )
                        }
                        "consumer_notification_service_enabled" -> {
                            HLSharePreference.setConsumerNotificationServiceEnabledBoolean(
                                feature.isActive,
                                context
                            )
                        }
                    }
            }
        }
    }
}
