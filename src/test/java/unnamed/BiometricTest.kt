/*
 * Checks the biometric sign-in path of SwitchingCoroutine, which takes a prompt setup and a cipher
 * and is played by Robolectric's biometric prompt shadow. Each test builds the setup in signIn and
 * starts the call undispatched, so the prompt already exists when the sensor lambda acts on it,
 * then awaits the Result. Success hands back the same cipher, and an error arrives as
 * AuthException. Refused masks fail with IllegalArgumentException before any prompt is shown.
 */
package unnamed

import android.os.Build

import java.util.concurrent.Executor

import javax.crypto.Cipher
import javax.crypto.KeyGenerator

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    /**
     * One AES key is made per test instance, and the cipher is initialised for encryption so the
     * prompt can wrap it. Success is checked by identity against this object.
     */
    private val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey()) }

    /**
     * A null mask passes no prompt info at all, and the refusal test expects that to be rejected.
     */
    private fun signIn(mask: Int?, sensor: () -> Unit): Result<Any?> = runBlocking {
        val info = mask?.let { AuthPromptInfo("Sign in", "Cancel", it) }
        // The executor runs each callback inline on the calling thread, so the sensor's outcome
        // reaches the coroutine without any looper being idled.
        val setup = BiometricPromptSetup(RuntimeEnvironment.getApplication(), Executor { it.run() }, info)
        // UNDISPATCHED runs the call at once up to its first suspension, so the prompt session
        // exists before sensor() acts on it. runCatching turns a failure into the returned Result
        // instead of letting it escape runBlocking.
        val job = async(start = CoroutineStart.UNDISPATCHED) { runCatching { callRaw(SwitchingCoroutine(setup, cipher, null, 0), null) } }
        sensor()
        job.await()
    }

    // A zero mask is taken as 15 (strong biometrics) and accepted.
    @Test
    fun successReturnsTheGivenCipher() {
        val result = signIn(0) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertSame(cipher, (result.getOrThrow() as AuthResult).cryptoObject.cipher)
    }

    @Test
    fun errorComesBackAsAuthExceptionAfterAFailedTry() {
        // One failed try does not end the call; only the error after it does, and that error's
        // code and text come through unchanged.
        val result = signIn(15) {
            ShadowBiometricPrompt.failCurrentSessionOnce()
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        }
        val error = result.exceptionOrNull() as AuthException
        assertEquals(7, error.errorCode)
        assertEquals("Too many attempts", error.message)
    }

    @Test
    fun refusedMasksShowNoPrompt() {
        assertTrue(signIn(null) {}.exceptionOrNull() is IllegalArgumentException)
        assertTrue(signIn(0xff) {}.exceptionOrNull() is IllegalArgumentException)
        // With SDK_INT set to 29, adding the 0x8000 bit to 15 makes the mask refused.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            assertTrue(signIn(0x8000 or 15) {}.exceptionOrNull() is IllegalArgumentException)
        } finally {
            // SDK_INT is set back to 35 in finally, so later tests see that level even when the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // None of the refused calls left a prompt behind.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
