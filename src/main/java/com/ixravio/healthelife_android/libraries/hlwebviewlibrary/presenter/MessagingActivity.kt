package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter

import androidx.appcompat.app.AppCompatActivity

/**
 * Host of the secure messaging screens. HLBaseWebViewActivity starts it for result with
 * MESSAGING_REQUEST_CODE and signs out when it returns [RESULT_LOGGED_OUT].
 */
class MessagingActivity : AppCompatActivity() {

    companion object {
        /** Result set by a forced logout: the portal session is gone. */
        const val RESULT_LOGGED_OUT = 2
    }
}
