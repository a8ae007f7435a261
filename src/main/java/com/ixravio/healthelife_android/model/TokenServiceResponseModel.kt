package com.ixravio.healthelife_android.model

import com.google.gson.annotations.SerializedName

/** The token endpoint's answer to a refresh token grant. */
data class TokenServiceResponseModel(
    @SerializedName("access_token") val accessToken: String? = null
)
