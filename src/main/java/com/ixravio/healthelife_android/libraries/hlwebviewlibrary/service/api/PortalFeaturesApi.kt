package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import retrofit2.Call
import retrofit2.http.GET

/**
 * A base URL ending in /portal/ still requests /api/portal-features on that host.
 */
interface PortalFeaturesApi {
    /** From the portal's root, whatever path the base URL has. */
    @GET("/api/portal-features")
    fun getPortalFeatures(): Call<PortalFeatures>
}
