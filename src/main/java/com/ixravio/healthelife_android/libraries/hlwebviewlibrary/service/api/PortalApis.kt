package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.google.gson.JsonObject
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each answer of these calls is handled by its callback in the callbacks package.
 */
interface NativeNavApi {
    /**
     * Retrofit encodes the host as one path segment, a slash in it included.
     */
    @GET("mobile/site-definition/{host}")
    fun getMobileSiteDefNavResponse(@Path("host") host: String, @Query("platform") platform: String,
                                    @Query("locale") locale: String): Call<MobileSiteDefNav>

    @GET("notifications/counts")
    fun getNotificareResponse(): Call<NotificareResponse>

    @GET("navigation/eaf")
    fun getEAFNavResponse(): Call<EAFNav>
}

interface BelnovelUserApi {
    /** The body ({"baseUri": <portal host>}) is put on the request by the Retrofit client. */
    @POST("trackers/user")
    fun findBelnovelUser(): Call<BelnovelUser>
}

/**
 * getPHA and getChallenges request "." so each needs a Retrofit built on its own service URL,
 * ending in a slash.
 */
interface WellnessTokenServiceApi {
    /**
     * No body is declared here; the answer is the object of service URL to token that
     * WellnessTokenServiceCallback reads.
     */
    @POST("wellness/session-tokens")
    fun getWellnessSessionTokens(): Call<JsonObject>

    /** Relative to the PHA service URL the tokens call gave. */
    @GET(".")
    fun getPHA(): Call<PHAModel>

    /** Relative to the challenges service URL the tokens call gave. */
    @GET(".")
    fun getChallenges(): Call<ChallengesModel>
}
