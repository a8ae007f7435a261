package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Per realm: whether fingerprint sign-in is turned on, and the refresh token encrypted under the realm's key
 * (with its IV). Only the encrypted form is ever stored.
 */
class BiometricCryptoStore {
    companion object {
        enum class AUTH_PREF { NOT_SET, FP_ENABLED }

        private const val PREFERENCES = "hl_biometric_crypto_store"

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        fun getAuthPref(context: Context, realmId: String): AUTH_PREF {
            val stored = preferences(context).getString("auth_pref_$realmId", null)
            return if (stored == null) AUTH_PREF.NOT_SET else AUTH_PREF.valueOf(stored)
        }

        @JvmStatic
        fun saveAuthPref(context: Context, pref: AUTH_PREF, realmId: String) {
            preferences(context).edit().putString("auth_pref_$realmId", pref.name).apply()
        }

        fun saveEncryptedValue(context: Context, realmId: String, encrypted: ByteArray, iv: ByteArray) {
            preferences(context).edit()
                .putString("value_$realmId", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv_$realmId", Base64.encodeToString(iv, Base64.NO_WRAP))
                .apply()
        }

        /** The stored (encrypted value, IV) of a realm, or null when none is stored. */
        fun getEncryptedValue(context: Context, realmId: String): Pair<ByteArray, ByteArray>? {
            val value = preferences(context).getString("value_$realmId", null) ?: return null
            val iv = preferences(context).getString("iv_$realmId", null) ?: return null
            return Pair(Base64.decode(value, Base64.NO_WRAP), Base64.decode(iv, Base64.NO_WRAP))
        }

        /** Forgets the realm's encrypted value and turns fingerprint sign-in off for it. */
        fun reset(context: Context, realmId: String) {
            preferences(context).edit()
                .remove("value_$realmId").remove("iv_$realmId").remove("auth_pref_$realmId")
                .apply()
        }
    }
}
