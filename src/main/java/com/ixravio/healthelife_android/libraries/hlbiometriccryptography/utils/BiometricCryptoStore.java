package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Per realm: whether fingerprint sign-in is turned on, and the refresh token encrypted under the realm's key
 * (with its IV). Only the encrypted form is ever stored. Java, so that callers can name both
 * BiometricCryptoStore.Companion.AUTH_PREF and the static BiometricCryptoStore.saveAuthPref.
 */
public final class BiometricCryptoStore {
    /**
     * Renaming this file leaves every stored credential and preference unread.
     */
    private static final String PREFERENCES = "hl_biometric_crypto_store";

    private BiometricCryptoStore() {
    }

    public static final class Companion {
        public enum AUTH_PREF { NOT_SET, FP_ENABLED }

        private Companion() {
        }

        public static AUTH_PREF getAuthPref(Context context, String realmId) {
            String stored = preferences(context).getString("auth_pref_" + realmId, null);
            // Stored as the enum's name by saveAuthPref; no entry reads as NOT_SET.
            return stored == null ? AUTH_PREF.NOT_SET : AUTH_PREF.valueOf(stored);
        }

        public static void saveEncryptedValue(Context context, String realmId, byte[] encrypted, byte[] iv) {
            // Value and IV are written in one edit. NO_WRAP keeps each Base64 string on one line,
            // and getEncryptedValue decodes with the same flag.
            preferences(context).edit()
                    .putString("value_" + realmId, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString("iv_" + realmId, Base64.encodeToString(iv, Base64.NO_WRAP))
                    .apply();
        }

        /** The stored {encrypted value, IV} of a realm, or null when none is stored. */
        public static byte[][] getEncryptedValue(Context context, String realmId) {
            String value = preferences(context).getString("value_" + realmId, null);
            String iv = preferences(context).getString("iv_" + realmId, null);
            // Either half missing counts as none stored.
            if (value == null || iv == null) return null;
            return new byte[][]{Base64.decode(value, Base64.NO_WRAP), Base64.decode(iv, Base64.NO_WRAP)};
        }

        /** Forgets the realm's encrypted value and turns fingerprint sign-in off for it. */
        public static void reset(Context context, String realmId) {
            // All three keys are removed in one edit, so they go together.
            preferences(context).edit()
                    .remove("value_" + realmId).remove("iv_" + realmId).remove("auth_pref_" + realmId)
                    .apply();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void saveAuthPref(Context context, Companion.AUTH_PREF pref, String realmId) {
        preferences(context).edit().putString("auth_pref_" + realmId, pref.name()).apply();
    }
}
