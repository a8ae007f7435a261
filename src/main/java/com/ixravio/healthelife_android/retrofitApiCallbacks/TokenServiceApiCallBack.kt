/*
 * Turns the Retrofit outcome of the token request into a success carrying the parsed token, or a
 * failure flagged by whether the server answered.
 */
package com.ixravio.healthelife_android.retrofitApiCallbacks

import com.ixravio.healthelife_android.interfaces.TokenServiceListener
import com.ixravio.healthelife_android.model.TokenServiceResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenServiceApiCallBack(private val listener: TokenServiceListener) : Callback<TokenServiceResponseModel> {

    override fun onResponse(call: Call<TokenServiceResponseModel>, response: Response<TokenServiceResponseModel>) {
        val token = response.body()
        // An error status and an empty body both count as a failure with a response.
        if (response.isSuccessful && token != null) {
            listener.onTokenServiceCallSuccess(token)
        } else {
            listener.onTokenServiceCallFailure(true)
        }
    }

    /**
     * Reached when the call threw instead of producing a response.
     */
    override fun onFailure(call: Call<TokenServiceResponseModel>, t: Throwable) {
        listener.onTokenServiceCallFailure(false)
    }
}
