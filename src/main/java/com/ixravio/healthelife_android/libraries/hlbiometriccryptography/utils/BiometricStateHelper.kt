package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils

import android.content.Context
import androidx.biometric.BiometricManager

/**
 * All three checks must hold. A credential left on a realm that is not FP_ENABLED, or a device
 * with no strong biometrics, gives false.
 */
object BiometricStateHelper {

    /** The device has strong biometrics enrolled. */
    @JvmStatic
    fun deviceCanAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Fingerprint sign-in is on for the realm, a credential is stored for it and the device can unlock it. */
    @JvmStatic
    fun userCanUseBiometricAuth(context: Context, realmId: String): Boolean =
        BiometricCryptoStore.Companion.getAuthPref(context, realmId) == BiometricCryptoStore.Companion.AUTH_PREF.FP_ENABLED &&
            BiometricCryptoStore.Companion.getEncryptedValue(context, realmId) != null &&
            deviceCanAuthenticate(context)
}
