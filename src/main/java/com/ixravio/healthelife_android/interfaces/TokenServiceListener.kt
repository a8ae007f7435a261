package com.ixravio.healthelife_android.interfaces

import com.ixravio.healthelife_android.model.TokenServiceResponseModel

/**
 * Failure with hasResponse true means a response came but was no success.
 */
interface TokenServiceListener {
    fun onTokenServiceCallSuccess(tokenServiceResponseModel: TokenServiceResponseModel)

    /** hasResponse is false when no response came back at all. */
    fun onTokenServiceCallFailure(hasResponse: Boolean)
}
