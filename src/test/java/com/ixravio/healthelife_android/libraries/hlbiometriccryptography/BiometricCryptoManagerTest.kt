/*
 * Drives BiometricCryptoManager through a full cycle on a Robolectric FragmentActivity backed by
 * AndroidKeyStoreStandIn. A refresh token is encrypted behind a biometric prompt for one realm. It
 * is then decrypted at a later prompt after one cancelled attempt. Finally the realm's biometric
 * state is reset once its keys are gone. ShadowBiometricPrompt answers each prompt, and the
 * manager reports outcomes through the host's callback.
 */
package com.ixravio.healthelife_android.libraries.hlbiometriccryptography

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper
import devicestandin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BiometricCryptoManagerTest {
    /**
     * Records every crypto result as a (result, isFailure) pair, so the exact order of outcomes
     * can be compared.
     */
    class Host : FragmentActivity(), BiometricCryptoManager.BiometricCryptographicResult {
        val results = mutableListOf<Pair<String, Boolean>>()
        override fun cryptoResultCallback(result: String, isFailure: Boolean) {
            results += result to isFailure
        }
    }

    @Before
    fun device() {
        // Installing and then forgetting keys gives each test an empty key store.
        AndroidKeyStoreStandIn.install()
        AndroidKeyStoreStandIn.forgetKeys()
    }

    /**
     * Advances the main looper by two seconds of simulated time, so posted or delayed prompt work
     * and callbacks get to run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun refreshTokenIsKeptBehindTheFingerprintAndForgottenWhenItsKeyIsGone() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Without setCanAuthenticate(true), the shadowed BiometricManager reports that no
        // biometrics are usable.
        Shadow.extract<ShadowBiometricManager>(host.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val manager = BiometricCryptoManager(host)

        manager.showBiometricEncryptDialog("realm-1", "refresh-token-1")
        settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        assertTrue(BiometricStateHelper.userCanUseBiometricAuth(host, "realm-1"))

        manager.showBiometricUnlockDialogForString("realm-1")
        settle()
        // A user cancel comes back as a failure carrying the error text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        settle()
        manager.showBiometricUnlockDialogForString("realm-1")
        settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        // drop(1) skips the result from the encrypt dialog, leaving the cancelled and successful
        // unlocks in that order.
        assertEquals(listOf("Cancelled" to true, "refresh-token-1" to false), host.results.drop(1))

        // Dropping the keys leads the reset to clear the realm to NOT_SET and to show an alert
        // dialog.
        AndroidKeyStoreStandIn.forgetKeys()
        manager.resetBiometricStateAndShowDialogIfNeeded("realm-1")
        assertFalse(BiometricStateHelper.userCanUseBiometricAuth(host, "realm-1"))
        assertEquals(BiometricCryptoStore.Companion.AUTH_PREF.NOT_SET, BiometricCryptoStore.Companion.getAuthPref(host, "realm-1"))
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
