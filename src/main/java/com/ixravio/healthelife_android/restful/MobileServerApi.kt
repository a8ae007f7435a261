/*
 * Declares two Retrofit calls: fetching the sites list for an app id and exchanging a refresh
 * token for an access token.
 */
package com.ixravio.healthelife_android.restful

import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.model.TokenServiceResponseModel
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The mobile server's sites list and the auth server's token endpoint.
 */
interface MobileServerApi {

    @GET("sites")
    fun getSites(@Query("app_id") appId: String): Call<List<SiteModel>>

    /**
     * Sent as a form-encoded body; Retrofit leaves out a field whose value is null, such as a
     * missing refresh token.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    fun getAccessToken(
        @Field("refresh_token") refreshToken: String?,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String
    ): Call<TokenServiceResponseModel>
}
