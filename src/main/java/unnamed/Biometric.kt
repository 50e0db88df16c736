/*
 * Turns a biometric prompt into a single result for suspend code. AuthPrompt builds Android's
 * BiometricPrompt around a Cipher-backed crypto object. Its answers go to AuthResultCallback,
 * which resumes the shared SafeResumer with either an AuthResult or an AuthException that carries
 * the error code. SafeResumer keeps only the first resume, so only the first success or error
 * reaches the waiting caller.
 */
package unnamed

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

import java.util.concurrent.Executor

import javax.crypto.Cipher

class BiometricPromptSetup(
    @JvmField val host: Context,
    @JvmField val executor: Executor,
    @JvmField val promptInfo: AuthPromptInfo?
)

class AuthPromptInfo(
    @JvmField val title: CharSequence,
    @JvmField val negativeButtonText: CharSequence?,
    @JvmField val allowedAuthenticators: Int
)

class AuthCryptoObject(@JvmField val cipher: Cipher)

class AuthResult(@JvmField val cryptoObject: AuthCryptoObject, @JvmField val authenticationType: Int)

class AuthException(message: String, @JvmField val errorCode: Int) : Exception(message)

// Carries the prompt's answer back through [resumer].
class AuthResultCallback(@JvmField val setup: BiometricPromptSetup, @JvmField val resumer: SafeResumer) {
    fun onSucceeded(result: AuthResult) = resumer.resumeWith(Result.success(result))

    fun onError(errorCode: Int, message: CharSequence) =
        resumer.resumeWith(Result.failure(AuthException(message.toString(), errorCode)))
}

// Shows Android's BiometricPrompt and authenticates with a crypto object.
class AuthPrompt(
    @JvmField val host: Context,
    @JvmField val executor: Executor,
    @JvmField val callback: AuthResultCallback
) {
    fun startAuthentication(info: AuthPromptInfo, crypto: AuthCryptoObject) {
        val builder = BiometricPrompt.Builder(host).setTitle(info.title)
        // A mask of 0 leaves the prompt's default authenticators in place; any other value is
        // passed on as it is.
        if (info.allowedAuthenticators != 0) builder.setAllowedAuthenticators(info.allowedAuthenticators)
        // Without negative text no button is set. A tap on the button is reported as
        // BIOMETRIC_ERROR_USER_CANCELED, with the button text as the message, through the same
        // onError path as system errors.
        info.negativeButtonText?.let { text ->
            builder.setNegativeButton(text, executor) { _, _ ->
                callback.onError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, text)
            }
        }
        // A failed try is not reported: the prompt keeps waiting for the next.
        builder.build().authenticate(
            BiometricPrompt.CryptoObject(crypto.cipher),
            CancellationSignal(),
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    callback.onSucceeded(AuthResult(crypto, result.authenticationType))

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    callback.onError(errorCode, errString)
            }
        )
    }
}
