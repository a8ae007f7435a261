/*
 * Callbacks reporting how a site-definition request ended: success passes the parsed
 * MobileSiteDefNav, while the others signal failure, a syntax error or a locale fallback.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav

interface MobileSiteDefApiListener{
    fun onMobileSiteDefApiCallFailure()
    fun onMobileSiteDefApiCallSuccess(mobileSiteDefNav: MobileSiteDefNav)
    fun onMobileSiteDefApiCallDefaultLocaleRequest()
    fun onMobileSiteDefApiCallSyntaxException()
}
