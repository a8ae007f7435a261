package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * The portal's answer listing who may view a sensitive message of a person.
 */
data class AuthorizedUserList(val userList: List<AuthorizedUser> = emptyList())
