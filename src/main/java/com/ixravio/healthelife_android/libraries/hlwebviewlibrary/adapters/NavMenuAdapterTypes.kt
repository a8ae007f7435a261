package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

/** The kinds of native menu lists. */
enum class NavMenuAdapterTypes { PRIMARY_NAV, PROFILE_NAV, SUB_NAV, SEARCH_NAV }
