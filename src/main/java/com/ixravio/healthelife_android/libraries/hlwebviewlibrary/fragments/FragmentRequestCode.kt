/*
 * A single-value enum holding the fragments' request code constant.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class FragmentRequestCode {
    REQUEST_CODE
}
