package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import java.net.HttpURLConnection

/**
 * How a portal request ended.
 */
enum class CompletionStatus {
    SUCCESS,
    /** No answer: no connection, a timeout or a request that could not be made. */
    NETWORK_ERROR,
    /** 401: the session is gone. */
    UNAUTHORIZED,
    /** 403: the session may not do this, or its CSRF token was refused. */
    FORBIDDEN,
    NOT_FOUND,
    /** Any other failure. */
    UNEXPECTED_SERVICE_ERROR,
    /** A success whose body could not be understood. */
    UNEXPECTED_SERVICE_RESPONSE;

    companion object {
        /**
         * For example, 204 gives SUCCESS, while 302 and 500 both give UNEXPECTED_SERVICE_ERROR.
         */
        fun fromHttpCode(code: Int): CompletionStatus = when (code) {
            in 200..299 -> SUCCESS
            HttpURLConnection.HTTP_UNAUTHORIZED -> UNAUTHORIZED
            HttpURLConnection.HTTP_FORBIDDEN -> FORBIDDEN
            HttpURLConnection.HTTP_NOT_FOUND -> NOT_FOUND
            else -> UNEXPECTED_SERVICE_ERROR
        }
    }
}
