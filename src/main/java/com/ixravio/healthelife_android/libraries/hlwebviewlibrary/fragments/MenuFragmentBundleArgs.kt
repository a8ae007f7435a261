package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

/** Argument keys of NavItemsFragment. */
enum class MenuFragmentBundleArgs { NAV_TYPE, NAV_ITEMS }
