package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUserList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil

/**
 * Who may view the sensitive messages of a person.
 */
object AuthorizedUserClient {
    /**
     * Null when the portal can't tell.
     */
    suspend fun getAuthorizedUsers(personId: String, context: Context): AuthorizedUserList? =
        getPortalJson(
            context,
            "${HLServiceUtil.getPortalUrl(context)}/messaging/authorized-users/$personId/",
            AuthorizedUserList::class.java
        )
}
