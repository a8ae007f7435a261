package com.ixravio.healthelife_android.libraries.hlbiometriccryptography

import android.app.AlertDialog
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps a value (the refresh token) behind the fingerprint: it is encrypted under a per-realm Android Keystore key
 * that needs biometric authentication, and decrypted again when the user unlocks. The host activity gets the
 * outcome through [BiometricCryptographicResult]. The constructor only keeps the activity, so it may run before
 * the activity's onCreate.
 */
class BiometricCryptoManager(private val activity: FragmentActivity) {

    interface BiometricCryptographicResult {
        /** result is the decrypted value or a message; isFailure is true when the prompt or the crypto failed. */
        fun cryptoResultCallback(result: String, isFailure: Boolean)
    }

    /**
     * Read on each use, so the activity must implement BiometricCryptographicResult by the time a
     * result is reported, or the cast throws ClassCastException.
     */
    private val listener: BiometricCryptographicResult
        get() = activity as BiometricCryptographicResult

    /** Prompts, then stores valueToEncrypt encrypted under a new key for the realm. */
    fun showBiometricEncryptDialog(realmId: String, valueToEncrypt: String) {
        val cipher = try {
            // A new key is generated under the realm's alias on every call and replaces the
            // earlier one, so a value encrypted before can no longer be decrypted. Init in encrypt
            // mode picks a new random IV.
            Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, createKey(realmId)) }
        } catch (e: GeneralSecurityException) {
            // Setup failures reach the host at once, without a prompt.
            listener.cryptoResultCallback(e.toString(), true)
            return
        }
        authenticate(R.string.biometric_encrypt_prompt_title, cipher) { unlocked ->
            val encrypted = unlocked.doFinal(valueToEncrypt.toByteArray(Charsets.UTF_8))
            // The value is stored before FP_ENABLED is set, so in this process the flag is never
            // on without a stored value.
            BiometricCryptoStore.Companion.saveEncryptedValue(activity, realmId, encrypted, unlocked.iv)
            BiometricCryptoStore.saveAuthPref(activity, BiometricCryptoStore.Companion.AUTH_PREF.FP_ENABLED, realmId)
            // This message, not the token, is the success result.
            activity.getString(R.string.biometric_encrypt_done)
        }
    }

    /** Prompts, then hands the realm's decrypted value to the host. */
    fun showBiometricUnlockDialogForString(realmId: String) {
        val stored = BiometricCryptoStore.Companion.getEncryptedValue(activity, realmId)
        // stored[1] is the IV and stored[0] the encrypted value.
        val cipher = stored?.let { decryptCipher(realmId, it[1]) }
        // A stored value whose key is gone or invalidated is reported the same as none stored.
        if (stored == null || cipher == null) {
            listener.cryptoResultCallback(activity.getString(R.string.biometric_no_credential), true)
            return
        }
        authenticate(R.string.biometric_unlock_prompt_title, cipher) { unlocked ->
            String(unlocked.doFinal(stored[0]), Charsets.UTF_8)
        }
    }

    /**
     * When a credential is stored for the realm but its key is gone or invalidated, or no biometrics are enrolled
     * any more, forgets the credential, turns fingerprint sign-in off and tells the user once.
     */
    fun resetBiometricStateAndShowDialogIfNeeded(realmId: String) {
        // A realm that never stored a credential returns here and never sees the dialog.
        val stored = BiometricCryptoStore.Companion.getEncryptedValue(activity, realmId) ?: return
        val noneEnrolled = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        if (noneEnrolled || decryptCipher(realmId, stored[1]) == null) {
            // After this, getEncryptedValue returns null, so later calls return at the first line
            // and the dialog is shown only once.
            BiometricCryptoStore.Companion.reset(activity, realmId)
            keyStore().deleteEntry(alias(realmId))
            AlertDialog.Builder(activity)
                .setTitle(R.string.biometric_reset_title)
                .setMessage(R.string.biometric_reset_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /** A cipher ready to decrypt with the realm's key, or null when the key is gone or invalidated. */
    private fun decryptCipher(realmId: String, iv: ByteArray): Cipher? {
        // Cast to the nullable type first, so a missing alias returns null instead of throwing.
        val key = keyStore().getKey(alias(realmId), null) as SecretKey? ?: return null
        return try {
            // 128 is the GCM tag length in bits. Init with a key invalidated by a new enrolment
            // throws KeyPermanentlyInvalidatedException, which becomes null here.
            Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            null
        }
    }

    private fun createKey(realmId: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // With no validity duration, each use of the key needs a prompt with this cipher. A new
        // enrolment makes the key unusable, which decryptCipher reports as null.
        generator.init(
            KeyGenParameterSpec.Builder(alias(realmId), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * A new instance, loaded on each call; the entries live in the system keystore, not in this
     * object.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * One key per realm; the realm id goes into the alias as given.
     */
    private fun alias(realmId: String) = "hl_biometric_key_$realmId"

    /** Shows the prompt; on success runs the crypto with the unlocked cipher and reports its result. */
    private fun authenticate(title: Int, cipher: Cipher, crypto: (Cipher) -> String) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val outcome = try {
                    // Uses the cipher the prompt unlocked, and falls back to the one passed in
                    // only when the result carries none.
                    crypto(result.cryptoObject?.cipher ?: cipher)
                } catch (e: GeneralSecurityException) {
                    listener.cryptoResultCallback(e.toString(), true)
                    return
                }
                listener.cryptoResultCallback(outcome, false)
            }

            // Also covers cancel and the negative button. A finger that does not match goes to
            // onAuthenticationFailed, left to its default, and the prompt stays open.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                listener.cryptoResultCallback(errString.toString(), true)
            }
        }
        // With only BIOMETRIC_STRONG allowed, a negative button text is required; build() throws
        // without one.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(title))
            .setNegativeButtonText(activity.getString(R.string.CANCEL))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // Callbacks run on the main thread, so the host is called there.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
