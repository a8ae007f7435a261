package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The portal's messaging lists, relative to the portal root; the session cookie names the person.
 */
interface MessagingApi {
    /**
     * No leading slash, so these paths resolve under the base URL's own path; Retrofit requires
     * that base URL to end in a slash.
     */
    @GET("messaging/inbox/")
    fun getInbox(): Call<MessageList>

    /**
     * The portal's "sent" box is what the app calls the outbox.
     */
    @GET("messaging/sent/")
    fun getOutbox(): Call<MessageList>

    @GET("messaging/trash/")
    fun getTrash(): Call<MessageList>

    /**
     * [boxName] is the box the message is listed in, empty for the inbox.
     */
    @GET("messaging/message/{personId}/{messageId}/{box}")
    fun getMessageDetail(
        @Path("box") boxName: String,
        @Path("personId") personId: String,
        @Path("messageId") messageId: String
    ): Call<Message>

    @GET("messaging/contacts/")
    fun getContacts(): Call<ContactList>

    /**
     * The people the user may send messages as, in the tenant of the site.
     */
    @GET("messaging/proxies/")
    fun getProxies(@Query("tenant") tenantKey: String?): Call<List<Proxy>>
}
