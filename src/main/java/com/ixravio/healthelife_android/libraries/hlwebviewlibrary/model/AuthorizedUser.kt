package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Someone who may be allowed to view a sensitive message; ordered by name.
 */
@Parcelize
data class AuthorizedUser(
    val userId: String = "",
    val fullName: String = "",
    val formattedName: String = "",
    var selected: Boolean = false
) : Parcelable, Comparable<AuthorizedUser> {
    /**
     * Users with the same full name are ordered by userId, so the order is stable. Whether a user
     * is selected does not affect the order.
     */
    override fun compareTo(other: AuthorizedUser): Int =
        compareValuesBy(this, other, AuthorizedUser::fullName, AuthorizedUser::userId)
}
