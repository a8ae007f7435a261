/*
 * A function object that maps an AuthorizedUser to its fullName as display text.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser

private object AuthorizedUserNameMapper: (AuthorizedUser) -> CharSequence {
    override fun invoke(it: AuthorizedUser): CharSequence {
        return it.fullName
    }
}
