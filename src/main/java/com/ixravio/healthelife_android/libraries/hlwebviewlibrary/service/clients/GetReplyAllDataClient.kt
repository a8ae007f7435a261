package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ReplyAllRecipientsResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil

/**
 * Who a reply to all of a received message goes to.
 */
object GetReplyAllDataClient {
    /**
     * Null when the portal can't tell.
     */
    suspend fun getReplyAllData(context: Context, personId: String, messageId: String): ReplyAllRecipientsResponse? =
        getPortalJson(
            context,
            "${HLServiceUtil.getPortalUrl(context)}/messaging/$personId/${StringExtension.encode(messageId)}/reply-all/",
            ReplyAllRecipientsResponse::class.java
        )
}
