package unnamed

import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL

import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

// Starts ordinary suspend code on [cont] in continuation-passing form: the value, or the
// suspend marker when [cont] is resumed later.
internal fun startOn(cont: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(cont)

// Calls a raw suspend lambda (receiver, continuation) -> Any? from suspend code.
internal suspend fun callRaw(block: Any?, receiver: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { cont -> (block as (Any?, Any?) -> Any?).invoke(receiver, cont) }

// What a failed resume hands to invokeSuspend; CoroutineHelpers.throwOnFailure rethrows it.
class ResumeFailure(@JvmField val exception: Throwable)

// Base of the merged suspend-lambda classes: resuming runs invokeSuspend and hands its value,
// or what it threw, to the completion unless it suspended again.
abstract class SuspendLambdaBase(
    @JvmField val arity: Int,
    @JvmField val completion: Continuation<Any?>?
) : Continuation<Any?> {

    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.fold({ it }, { ResumeFailure(it) }))
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}

object StateErrors {
    fun illegalState(msg: String): Nothing = throw IllegalStateException(msg)
}

object ArgumentErrors {
    fun illegalArgument(msg: String): Nothing = throw IllegalArgumentException(msg)
}

object CoroutineHelpers {
    fun throwOnFailure(result: Any?) {
        if (result is ResumeFailure) throw result.exception
    }

    // Suspends until [channel] is closed or the coroutine is cancelled, then runs [remover].
    fun awaitClose(channel: ProducerChannel, remover: () -> Unit, cont: Continuation<Any?>): Any? = startOn(cont) {
        try {
            suspendCancellableCoroutine<Unit> { waiter -> channel.channel.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            remover()
        }
    }
}

object ContinuationUtils {
    // The continuation as resumed through its context's dispatcher.
    fun intercepted(cont: Continuation<Any?>): Continuation<Any?> =
        cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
}

object CheckUtils {
    // DEVICE_CREDENTIAL bit of an authenticator mask.
    fun isDeviceCredentialAllowed(mask: Int): Boolean = mask and DEVICE_CREDENTIAL != 0
}

// A continuation that keeps a resume that comes before awaitResult, and passes a later one to
// [delegate]. The first resume wins; later ones are ignored.
open class SafeResumer(@JvmField val delegate: Continuation<Any?>) : Continuation<Any?> {
    private val state = AtomicReference<Any?>(UNDECIDED)

    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: Result<Any?>) {
        while (true) {
            val current = state.get()
            if (current === UNDECIDED) {
                if (state.compareAndSet(UNDECIDED, result)) return
            } else if (current === COROUTINE_SUSPENDED) {
                if (state.compareAndSet(current, DONE)) return delegate.resumeWith(result)
            } else {
                return
            }
        }
    }

    fun awaitResult(): Any? {
        if (state.compareAndSet(UNDECIDED, COROUTINE_SUSPENDED)) return COROUTINE_SUSPENDED
        return (state.get() as Result<*>).getOrThrow()
    }

    private companion object {
        val UNDECIDED = Any()
        val DONE = Any()
    }
}

// A SafeResumer that cancelling the coroutine's Job resumes with CancellationException.
class CancellableWaiter(@JvmField val mode: Int, delegate: Continuation<Any?>) : SafeResumer(delegate) {
    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        context[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
            if (cause != null) resumeWith(Result.failure(cause as? CancellationException ?: CancellationException(null, cause)))
        }
    }

    fun getResult(): Any? = awaitResult()
}

object ContextSwitch {
    fun withContext(context: CoroutineContext, block: Any?, cont: Continuation<Any?>): Any? = startOn(cont) {
        kotlinx.coroutines.withContext(context) { callRaw(block, this) }
    }
}
