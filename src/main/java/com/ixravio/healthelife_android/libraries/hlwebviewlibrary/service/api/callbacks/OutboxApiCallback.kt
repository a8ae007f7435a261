package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the outbox list to the listener; an error answer, an empty body or no answer (a cancelled
 * call too) is a failure.
 */
class OutboxApiCallback(private val listener: MessagingListApiListener) : Callback<MessageList> {
    override fun onResponse(call: Call<MessageList>, response: Response<MessageList>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            listener.onListApiCallSuccess(body)
        } else {
            listener.onListApiCallFailure()
        }
    }

    override fun onFailure(call: Call<MessageList>, t: Throwable) {
        listener.onListApiCallFailure()
    }
}
