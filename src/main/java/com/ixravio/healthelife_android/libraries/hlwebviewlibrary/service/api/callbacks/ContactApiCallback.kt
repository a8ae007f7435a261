package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the contact list to the listener; an error answer, an empty body or no answer (a
 * cancelled call too) is a failure.
 */
class ContactApiCallback(private val listener: ContactApiListener) : Callback<ContactList> {
    override fun onResponse(call: Call<ContactList>, response: Response<ContactList>) {
        // Retrofit leaves body() null for non-2xx answers and for 204 and 205, so all of these
        // land in the failure branch.
        val body = response.body()
        if (response.isSuccessful && body != null) {
            listener.onContactApiCallSuccess(body)
        } else {
            listener.onContactApiCallFailure()
        }
    }

    /**
     * The throwable is dropped; the listener can't tell a network error from an error answer.
     */
    override fun onFailure(call: Call<ContactList>, t: Throwable) {
        listener.onContactApiCallFailure()
    }
}
