package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call

/**
 * The contact request: each call of [contactApiLambda] starts one, answered to [listener].
 */
class ContactApiLambdaManager(listener: ContactApiListener) {
    /**
     * Each invocation builds a new Call, since a Retrofit Call can run only once.
     */
    val contactApiLambda: () -> Call<ContactList> = { HLServiceUtil.callContactApi(listener) }
}
