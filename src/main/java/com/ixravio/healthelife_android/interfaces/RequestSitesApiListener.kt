package com.ixravio.healthelife_android.interfaces

import com.ixravio.healthelife_android.model.SiteModel

/**
 * Failure with hasResponse true means a response came but was no success.
 */
interface RequestSitesApiListener {
    fun onRequestSitesSuccess(sites: List<SiteModel>)

    /** hasResponse is false when no response came back at all. */
    fun onRequestSitesFailure(hasResponse: Boolean)
}
