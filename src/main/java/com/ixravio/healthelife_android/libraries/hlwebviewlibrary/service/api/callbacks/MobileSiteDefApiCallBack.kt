package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import android.content.Context

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefQuickNavigation
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.getGson
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MobileSiteDefApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.newrelic.agent.android.instrumentation.Instrumented

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the site definition call: persists the nav data on success and picks which
 * listener method to call on failure.
 */
@Instrumented
class MobileSiteDefApiCallBack(private val context: Context) : Callback<MobileSiteDefNav> {

    var listener:MobileSiteDefApiListener? = null
    //Use newRelic to report failed and successful api calls back to the client
    var logger: Logger =
        Logger()

    companion object {
        // Shared by every instance, so retries by a new callback keep counting; nothing here
        // resets it, even after success.
        var currentSiteDefApiCallAttempt = 0
        const val maxSiteDefApiCallAttempt =  3
    }

    private fun isNonDefaultLocale(call: Call<MobileSiteDefNav>): Boolean{
        // A request with no locale parameter counts as non-default, since null never equals
        // "en-US".
        return call.request().url.queryParameter("locale")!="en-US"
    }

    private fun saveNavItemsToSharedPrefs(mobileSiteDefNav: MobileSiteDefNav, context: Context){
        //Save all navItems needed by mobile app
        val gson = getGson()
        // The list type is captured explicitly so Gson serializes the generic element type.
        val navItemTypeToken  = object : TypeToken<List<MobileSiteDefNavItem>>() {}.type

        //Save App logo url
        HLSharePreference.setMobileSiteDefLogoUrl(mobileSiteDefNav.brand.logo.url, context)

        //Save profile naviagation items
        val profileNavToJson = gson.toJson(mobileSiteDefNav.navigation.profileNavigation, navItemTypeToken)
        HLSharePreference.setMobileSiteDefProfileNavItems(profileNavToJson, context)

        //Save primary naviagation items
        val primaryNavToJson = gson.toJson(mobileSiteDefNav.navigation.primaryNavigation, navItemTypeToken)
        HLSharePreference.setMobileSiteDefPrimaryNavItems(primaryNavToJson, context)

        //Save quick naviagation items
        val quickNavItemTypeToken  = object : TypeToken<List<MobileSiteDefQuickNavigation>>() {}.type
        val quickNavToJson = gson.toJson(mobileSiteDefNav.navigation.quickNavigation, quickNavItemTypeToken)
        HLSharePreference.setMobileSiteDefQuickNavItems(quickNavToJson, context)

        //Save tenent key
        HLSharePreference.setMobileSiteDefTenantKey(mobileSiteDefNav.tenantKey, context)
    }

    override fun onFailure(call: Call<MobileSiteDefNav>, t: Throwable) {
        //Report failure to newRelic @ native_http_requests
        logger.logUserAction("native_http_request", "error", HLServiceUtil.buildNewRelicFailureAttribute(call, t))

        //Report failure through interface call to client
        if(t is JsonSyntaxException){
            // Only JSON parse errors count toward the limit; e.g. the 3rd parse error with locale
            // "fr-FR" asks for the default locale.
            currentSiteDefApiCallAttempt++
            if (currentSiteDefApiCallAttempt <= maxSiteDefApiCallAttempt){
                // A 3rd parse error on a request already in "en-US" falls through to the plain
                // syntax-exception callback.
                if(currentSiteDefApiCallAttempt == maxSiteDefApiCallAttempt && isNonDefaultLocale(call)){
                    //On 3rd attempt with a JsonSyntaxException and non-US locale request the default locale
                    listener?.onMobileSiteDefApiCallDefaultLocaleRequest()
                } else {
                    //On the 1st and 2nd retry report the syntax exception
                    listener?.onMobileSiteDefApiCallSyntaxException()
                }
            } else {
                // From the 4th parse error on, every parse error is reported as a plain failure.
                listener?.onMobileSiteDefApiCallFailure()
            }
        } else{
            // Network and other non-parse errors never touch the attempt counter.
            listener?.onMobileSiteDefApiCallFailure()
        }
    }

    override fun onResponse(call: Call<MobileSiteDefNav>, response: Response<MobileSiteDefNav>) {
        val newRelicAttributes = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)

        // Report to new relic @ native_http_requests
        if(response.isSuccessful && response.body() != null){
            //log success and save site defination to Shared prefs
            logger.logUserAction("native_http_request", "success", newRelicAttributes)
            // Saved before the listener is told, so anything the listener triggers can already
            // read the stored nav items.
            saveNavItemsToSharedPrefs(response.body()!!,context)

            //Report successful call through interface
            listener?.onMobileSiteDefApiCallSuccess(response.body()!!)
        } else {
            //log failure
            logger.logUserAction("native_http_request", "error", newRelicAttributes)

            //Report failure through interface
            listener?.onMobileSiteDefApiCallFailure()
        }
    }
}
