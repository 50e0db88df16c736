/*
 * Runs one of twenty-one suspend bodies from a single continuation class, choosing the body by
 * caseId. The bodies cover biometric authentication with a cipher, flow and channel forwarding,
 * constraint tracking, preference-store edits and reads, printing, app loading, remote update
 * loading, main- and IO-dispatcher hand-offs, and a channel-draining worker loop. A caller invokes
 * a template instance through invoke, which calls create to build a fresh instance carrying the
 * same caseId and extra, plus either the template's captured object or the invoke argument, and
 * then runs invokeSuspend with Unit. Each body is a small state machine keyed by label: 0 is the
 * first entry, and positive values mark the suspension point to continue from when the
 * continuation is resumed. captured also serves as saved state across suspensions in the looping
 * cases 17 and 19.
 */
package unnamed

import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.os.Build

import expo.modules.print.PrintOptions

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.crypto.Cipher

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive

// Several suspend lambdas merged into one class; [caseId] selects the body that
// create and invokeSuspend run.
class SwitchingCoroutine(
    @JvmField val caseId: Int,
    completion: Continuation<Any?>?,
    @JvmField val extra: Any?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Per-case input or saved state. Cases 1, 2, 3, 4, 6 and the fallback case take it from the
     * value passed to create. Cases 0, 5, 7 to 16 and 18 carry it over from the template through
     * the secondary constructor. Cases 17 and 19 start with null and use it to keep the handler or
     * channel cursor across a suspension.
     */
    @JvmField
    var captured: Any? = null

    /**
     * Resume point of the state machine. Each body sets it just before a call that may return
     * COROUTINE_SUSPENDED, so the next invokeSuspend with the resumed result skips the setup and
     * continues after that call. A value the body does not expect is reported through
     * StateErrors.illegalState.
     */
    @JvmField
    var label = 0

    /**
     * Builds an instance with captured already set, for the cases whose captured object comes from
     * the template rather than from create's value argument.
     */
    constructor(
        captured: Any?,
        extra: Any?,
        completion: Continuation<Any?>?,
        caseId: Int
    ) : this(caseId, completion, extra) {
        this.captured = captured
    }

    /**
     * Builds the instance that actually runs. The casts fix the expected types of extra and
     * captured for each case, so a template built with the wrong kind of object fails here with a
     * ClassCastException rather than inside invokeSuspend. Any caseId outside 0 to 19 produces an
     * instance with caseId 20, which invokeSuspend handles in its fallback branch. value is kept
     * only by the cases that store it into captured; the others ignore it.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        return when (caseId) {
            0 -> {
                // The biometric setup and cipher are copied from the template; value is not used.
                SwitchingCoroutine(captured as BiometricPromptSetup?, extra as Cipher?, completion, 0)
            }

            1 -> {
                // The ProducerChannel that case 1 feeds arrives as value and is stored in
                // captured.
                SwitchingCoroutine(
                    caseId = 1,
                    completion = completion,
                    extra = extra as SourceFeed?
                ).apply { captured = value }
            }

            2 -> {
                SwitchingCoroutine(
                    caseId = 2,
                    completion = completion,
                    extra = extra as FlowAdapter?
                ).apply { captured = value }
            }

            3 -> {
                SwitchingCoroutine(
                    caseId = 3,
                    completion = completion,
                    extra = extra as ConstraintController?
                ).apply { captured = value }
            }

            4 -> {
                SwitchingCoroutine(
                    caseId = 4,
                    completion = completion,
                    extra = extra as List<*>?
                ).apply { captured = value }
            }

            5 -> {
                // Case 5 reuses the template's block and boxed value; the value passed to create
                // is discarded.
                SwitchingCoroutine(
                    captured = captured as ((Any?, Any?) -> Any?)?,
                    extra = extra as ValueBox?,
                    completion = completion,
                    caseId = 5
                )
            }

            6 -> {
                SwitchingCoroutine(
                    caseId = 6,
                    completion = completion,
                    extra = extra as StreamHandler?
                ).apply { captured = value }
            }

            7 -> {
                SwitchingCoroutine(
                    captured = captured as JobTarget?,
                    extra = extra as JobRequest?,
                    completion = completion,
                    caseId = 7
                )
            }

            8 -> {
                SwitchingCoroutine(
                    captured = captured as PreferenceStorage?,
                    extra = extra as ((Any?) -> Any?)?,
                    completion = completion,
                    caseId = 8
                )
            }

            9 -> {
                SwitchingCoroutine(
                    captured = captured as PreferenceStorage?,
                    extra = extra as PreferenceKey?,
                    completion = completion,
                    caseId = 9
                )
            }

            10 -> {
                val engine = captured as UpdateEngine?
                val listener = extra as UpdateListener?
                SwitchingCoroutine(
                    captured = engine,
                    extra = listener,
                    completion = completion,
                    caseId = 10
                )
            }

            11 -> {
                SwitchingCoroutine(
                    captured = captured as ((Any?, Any?) -> Any?)?,
                    extra = extra as ModuleBinding?,
                    completion = completion,
                    caseId = 11
                )
            }

            12 -> {
                SwitchingCoroutine(
                    captured = captured as PrintOptions?,
                    extra = extra as PrintingModule?,
                    completion = completion,
                    caseId = 12
                )
            }

            13 -> {
                SwitchingCoroutine(
                    captured = captured as AppHost?,
                    extra = extra as String?,
                    completion = completion,
                    caseId = 13
                )
            }

            14 -> {
                SwitchingCoroutine(
                    captured = captured as AppHost?,
                    extra = extra as Configuration?,
                    completion = completion,
                    caseId = 14
                )
            }

            15 -> {
                SwitchingCoroutine(
                    captured as MainThreadTarget?,
                    extra as MainThreadPayload?,
                    completion,
                    15
                )
            }

            16 -> {
                SwitchingCoroutine(
                    captured as MainThreadSource?,
                    extra as MainThreadTarget?,
                    completion,
                    16
                )
            }

            17 -> {
                // Case 17 needs nothing in captured, because the worker supplies handler, channel
                // and counter. captured starts null so the loop can park the handler there.
                SwitchingCoroutine(
                    caseId = 17,
                    completion = completion,
                    extra = extra as ParallelWorker?
                )
            }

            18 -> {
                SwitchingCoroutine(
                    captured = captured as UpdateEngine?,
                    extra = extra as RemoteUpdateController?,
                    completion = completion,
                    caseId = 18
                )
            }

            19 -> {
                // Case 19 also starts with null captured; its channel cursor is created on first
                // entry.
                SwitchingCoroutine(
                    caseId = 19,
                    completion = completion,
                    extra = extra as EventRelay?
                )
            }

            else -> {
                // Fallback: the value to emit arrives as value and is stored in captured.
                SwitchingCoroutine(
                    caseId = 20,
                    completion = completion,
                    extra = extra as FlowSink?
                ).apply { captured = value }
            }
        }
    }

    /**
     * Function2 entry point, where p2 must be the caller's continuation. A new instance is created
     * on each call, so the template's own label stays 0 and the template can be invoked
     * repeatedly. The return is either the body's result or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<Any?>) as SwitchingCoroutine).invokeSuspend(Unit)
    }

    /**
     * Runs the body for caseId. result is Unit on the first call from invoke, and the delivered
     * value or failure on resumption. CoroutineHelpers.throwOnFailure is applied to it before it
     * is used, so a failed resumption surfaces as an exception from this call.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (caseId) {
            0 -> {
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                // Case 0 suspends once, at label 1, waiting for the biometric prompt to deliver an
                // authentication result through the SafeResumer.
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    val setup = captured as BiometricPromptSetup
                    val cipher = extra as Cipher
                    // label is set before the prompt is built, so that a resumption through the
                    // resumer given to AuthResultCallback lands in the label 1 branch.
                    label = 1
                    // SafeResumer wraps the intercepted continuation, so resumption goes through
                    // this coroutine's dispatcher. awaitResult below gives either an already
                    // delivered result or COROUTINE_SUSPENDED.
                    val resumer = SafeResumer(ContinuationUtils.intercepted(this))
                    val prompt = AuthPrompt(
                        setup.host,
                        setup.executor,
                        AuthResultCallback(setup, resumer)
                    )
                    val promptInfo: AuthPromptInfo? = setup.promptInfo
                    val cryptoObject = AuthCryptoObject(cipher)
                    if (promptInfo == null) {
                        ArgumentErrors.illegalArgument("PromptInfo cannot be null.")
                        return null
                    }
                    // A zero authenticator mask is treated as BIOMETRIC_STRONG before both checks below.
                    val authenticators = promptInfo.allowedAuthenticators.let { if (it == 0) BIOMETRIC_STRONG else it }
                    // Android's BIOMETRIC_WEAK bit set contains BIOMETRIC_STRONG's bits, so this
                    // test is true only when every weak bit is present. A STRONG-only mask passes,
                    // while BIOMETRIC_WEAK or any mask including it is rejected for crypto use.
                    if ((authenticators and BIOMETRIC_WEAK) == BIOMETRIC_WEAK) {
                        ArgumentErrors.illegalArgument("Crypto-based authentication is not supported for Class 2 (Weak) biometrics.")
                        return null
                    }
                    // Below API 30, a mask that permits device credentials is also rejected; on
                    // API 30 and later the same mask is allowed through.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && CheckUtils.isDeviceCredentialAllowed(authenticators)) {
                        ArgumentErrors.illegalArgument("Crypto-based authentication is not supported for device credential prior to API 30.")
                        return null
                    }
                    prompt.startAuthentication(promptInfo, cryptoObject)
                    // If the prompt has already produced a result, it is used directly. Otherwise
                    // COROUTINE_SUSPENDED is returned and the result arrives later as result with
                    // label 1.
                    outcome = resumer.awaitResult()
                    if (outcome === suspended) return suspended
                }
                // The immediate and resumed paths both end here. A null result becomes an
                // AuthException with code 0 instead of a null return.
                val authResult = outcome as AuthResult?
                if (authResult == null) {
                    throw AuthException("Couldn't get the authentication result", 0)
                }
                return authResult
            }

            1 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val scope = captured as ProducerChannel
                    val feed = extra as SourceFeed
                    label = 1
                    // Delegates the whole body to the feed. Unit is returned whether feedInto
                    // finished at once or after a resumption, so its return value is not passed
                    // on.
                    if (feed.feedInto(scope, this) === suspended) return suspended
                }
                return Unit
            }

            2 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val sink = captured as FlowSink
                    val adapter = extra as FlowAdapter
                    label = 1
                    // Collects the adapter's source into the sink stored in captured; as in case
                    // 1, the completion value is replaced by Unit.
                    if (adapter.source.collectInto(sink, this) === suspended) return suspended
                }
                return Unit
            }

            3 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val scope = this.captured as ProducerChannel
                    val controller = this.extra as ConstraintController
                    // The listener forwards tracker changes into the producer scope. It is
                    // registered while holding tracker.lock, together with the first-listener
                    // start and the initial emission.
                    val listener = ConstraintListener(controller, scope)

                    val tracker = controller.tracker
                    synchronized(tracker.lock) {
                        // Only a newly added listener gets an initial state; adding a listener
                        // already in the set leaves the set and the channel untouched.
                        if (tracker.listeners.add(listener)) {
                            if (tracker.listeners.size == 1) {
                                // The first listener starts tracking. The system state is read and
                                // logged before startTracking, so the initial offer below uses a
                                // freshly read state rather than whatever currentState held
                                // before.
                                tracker.currentState = tracker.readSystemState()
                                WorkLogger.get().debug(
                                    TrackerLog.TAG,
                                    tracker.javaClass.simpleName + ": initial state = " + tracker.currentState
                                )
                                tracker.startTracking()
                            }
                            // Example: if controller.isConstrained reports true for the current
                            // state, the channel first receives ConstraintsNotMet carrying
                            // controller.stopReason(). Otherwise it receives the shared
                            // ConstraintsMet instance.
                            val state: ConstraintState =
                                if (controller.isConstrained(tracker.currentState)) ConstraintsNotMet(controller.stopReason())
                                else ConstraintsMet.INSTANCE
                            scope.offer(state)
                        }
                    }

                    // A remover built around the same listener is handed to
                    // CoroutineHelpers.awaitClose together with the scope. The body finishes with
                    // Unit only after that call completes.
                    val remover = ListenerRemover(this.extra as ConstraintController, 0, listener)
                    label = 1
                    if (CoroutineHelpers.awaitClose(scope, remover, this) === suspended) return suspended
                }
                return Unit
            }

            4 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val scope = captured as CoroutineScope
                    val items = extra as List<*>
                    label = 1
                    // Runs all items with the scope taken from value; completion yields Unit.
                    if (BatchRunner.runAll(items, scope, this) === suspended) return suspended
                }
                return Unit
            }

            5 -> {
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                // An unexpected label is reported and null is returned through outcome.
                if (label != 0) {
                    if (label == 1) {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } else {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // Unlike most cases, case 5 returns whatever the block returns, both on
                    // immediate completion and after a resumption at label 1.
                    val block = this.captured as (Any?, Any?) -> Any?
                    val boxedValue = (extra as ValueBox).value
                    label = 1
                    outcome = block.invoke(boxedValue, this)
                    if (outcome === suspended) return suspended
                }
                return outcome
            }

            6 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val source = this.captured as StreamSource
                    val handler = extra as StreamHandler
                    label = 1
                    // Hands the source from captured to the handler; the call's own result is
                    // replaced by Unit.
                    if (StreamHandler.process(handler, source, this) === suspended) return suspended
                }
                return Unit
            }

            7 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val target = this.captured as JobTarget
                    val request = this.extra as JobRequest

                    label = 1

                    // The request and target are wrapped in a ScopedBlock run with Dispatchers.IO
                    // as its context. The body waits for it and returns Unit.
                    if (ContextSwitch.withContext(
                            Dispatchers.IO,
                            ScopedBlock(request, target, null, 2),
                            this
                        ) === suspended
                    ) return suspended
                }
                return Unit
            }

            8 -> {
                // Case 8 guards preference edits with the storage's inEdit flag. The flag is set
                // before updateData starts and cleared when the edit completes or throws, so a
                // nested edit started from inside the transform is rejected.
                val storage = captured as PreferenceStorage
                val editing = storage.inEdit
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } catch (e: Throwable) {
                        editing.set(false)
                        throw e
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // A true flag means an edit of this storage is already running. The call is
                    // rejected with an illegal-state message rather than starting a second
                    // updateData.
                    val current = editing.get()
                    if (current) {
                        StateErrors.illegalState(
                            "Don't call JavaDataStorage.edit() from within an existing edit() callback.\n" +
                                    "This causes deadlocks, and is generally indicative of a code smell.\n" +
                                    "Instead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. "
                        )
                        return null
                    }
                    editing.set(true)
                    try {
                        val store = storage.store
                        // The caller's transform from extra is wrapped into an EditTransform and
                        // applied through updateData. Its result, returned immediately or
                        // delivered by resumption, is the new PreferenceSnapshot.
                        val block = ScopedBlock(7, null, extra as (Any?) -> Any?)
                        label = 1
                        outcome = store.updateData(EditTransform(block, null, 1), this)
                        if (outcome === suspended) return suspended
                    } catch (e: Throwable) {
                        editing.set(false)
                        throw e
                    }
                }
                val snapshot: PreferenceSnapshot
                try {
                    // The cast sits inside try so that a result of the wrong type still clears the
                    // flag before the exception propagates.
                    snapshot = outcome as PreferenceSnapshot
                } catch (e: Throwable) {
                    editing.set(false)
                    throw e
                }
                editing.set(false)
                return snapshot
            }

            9 -> {
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // Case 9 reads a single value from the result of FlowOps.firstOrNull on the
                    // store's data flow.
                    val data = (captured as PreferenceStorage).store.dataFlow()
                    label = 1
                    outcome = FlowOps.firstOrNull(data, this)
                    if (outcome === suspended) return suspended
                }
                val snapshot = outcome as PreferenceSnapshot?
                if (snapshot != null) {
                    val key = extra as PreferenceKey
                    var value: Any? = snapshot.valueMap[key]
                    // Byte arrays are copied, so the caller cannot modify the array held in the
                    // snapshot. For example, a stored 4-byte array comes back as a new 4-byte
                    // array with the same contents.
                    if (value is ByteArray) {
                        value = Arrays.copyOf(value, value.size)
                    }
                    if (value != null) return value
                }
                // A null snapshot, or a key with no value in valueMap, yields -1L. Example: a key
                // absent from the map gives value null, so the body falls through to -1L.
                return -1L
            }

            10 -> {
                val suspended = COROUTINE_SUSPENDED
                var outcome: Any? = null
                if (label != 0) {
                    if (label == 1) {
                        CoroutineHelpers.throwOnFailure(result)
                        outcome = Unit
                    } else {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val stateMachine = (this.captured as UpdateEngine).stateMachine
                    // Events from the update engine's state machine are collected with an
                    // EventCollector bound to the listener. First entry returns
                    // COROUTINE_SUSPENDED without checking what collectWith returned. A resumption
                    // at label 1 yields Unit, and an unknown label yields null.
                    val collector = EventCollector(3, this.extra as UpdateListener)
                    label = 1
                    stateMachine.events.collectWith(collector, this)
                    outcome = suspended
                }
                return outcome
            }

            11 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val block = this.captured as (Any?, Any?) -> Any?
                    val binding = extra as ModuleBinding
                    // binding.module.appContext.mainQueue is passed as the block's first argument.
                    val appScope = binding.module.appContext.mainQueue
                    label = 1
                    // The block's own result is not returned; Unit is returned once it finishes.
                    if (block.invoke(appScope, this) === suspended) return suspended
                }
                return Unit
            }

            12 -> {
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                if (label != 0) {
                    if (label == 1) {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } else {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    val options = captured as PrintOptions
                    val printModule = extra as PrintingModule
                    label = 1
                    // Case 12 adapts the callback-based print calls to this coroutine. The
                    // CancellableWaiter wraps the intercepted continuation and is resolved with
                    // success or a PrintException. getResult then returns the value if already
                    // resolved, or COROUTINE_SUSPENDED.
                    val waiter = CancellableWaiter(1, ContinuationUtils.intercepted(this))
                    waiter.initCancellability()
                    // HTML content goes through HtmlPdfRenderer, and the waiter is handed to
                    // PdfRenderCallback. On this branch the code here resolves the waiter itself
                    // only when construction or rendering throws.
                    if (options.html != null) {
                        try {
                            HtmlPdfRenderer(printModule.context, options)
                                .render(null, null, PdfRenderCallback(printModule, options, waiter))
                        } catch (exception: Exception) {
                            val error = PrintException("There was an error while trying to print HTML ", exception)
                            waiter.resumeWith(Result.failure(error))
                        }
                    } else {
                        try {
                            PrintingModule.startPrint(
                                printModule,
                                FileDocumentAdapter(WeakReference(printModule.context), waiter, options.uri),
                                options
                            )
                            // For a file, the waiter is resolved with success(null) as soon as
                            // startPrint returns without throwing. The adapter holds the context
                            // through a WeakReference.
                            waiter.resumeWith(Result.success(null))
                        } catch (exception2: Exception) {
                            val error = PrintException("There was an error while trying to print file ", exception2)
                            waiter.resumeWith(Result.failure(error))
                        }
                    }
                    outcome = waiter.getResult()
                    // The resumed value at label 1 is returned as is; an unknown label returns
                    // null.
                    if (outcome === suspended) return suspended
                }
                return outcome
            }

            13 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val appHost = captured as AppHost
                    val url = extra as String

                    label = 1
                    // Loads the app at url with the flag true; the body returns Unit once loadApp
                    // completes.
                    if (AppHost.loadApp(appHost, url, true, this) === suspended) return suspended
                }
                return Unit
            }

            14 -> {
                val appHost = captured as AppHost
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    // The configuration change is applied only after the host's init gate has been
                    // awaited, both when await returns at once and when the body resumes at label
                    // 1.
                    val gate = appHost.initGate
                    label = 1
                    if (gate.await(this) === suspended) return suspended
                }

                appHost.viewDelegate.onConfigurationChanged(extra as Configuration)
                return Unit
            }

            15 -> {
                if (label == 0) {
                    CoroutineHelpers.throwOnFailure(result)
                    val mainDispatcher = Dispatchers.Main
                    // The target and payload are wrapped in a ScopedBlock run with
                    // Dispatchers.Main as its context. The direct and resumed paths both return
                    // Unit.
                    val block = ScopedBlock(
                        this.captured as MainThreadTarget,
                        extra as MainThreadPayload,
                        null,
                        11
                    )

                    label = 1

                    if (ContextSwitch.withContext(
                            mainDispatcher,
                            block,
                            this
                        ) === COROUTINE_SUSPENDED
                    ) return COROUTINE_SUSPENDED

                    return Unit
                } else if (label == 1) {
                    CoroutineHelpers.throwOnFailure(result)
                    return Unit

                } else {
                    StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }

            16 -> {
                if (label == 0) {
                    CoroutineHelpers.throwOnFailure(result)
                    val mainDispatcher = Dispatchers.Main
                    // Same shape as case 15, with the source taken from captured and the target
                    // from extra.
                    val block = ScopedBlock(
                        this.captured as MainThreadSource,
                        extra as MainThreadTarget,
                        null,
                        12
                    )

                    label = 1

                    if (ContextSwitch.withContext(
                            mainDispatcher,
                            block,
                            this
                        ) === COROUTINE_SUSPENDED
                    ) return COROUTINE_SUSPENDED

                    return Unit
                } else if (label == 1) {
                    CoroutineHelpers.throwOnFailure(result)
                    return Unit

                } else {
                    StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
            }

            17 -> {
                // Case 17 is a worker loop over worker.channel. label 1 means suspended in
                // receiveItem with the handler kept in captured; label 2 means suspended inside
                // handler.invoke. After each handled item the remaining count is decremented, and
                // the body finishes with Unit when it reaches zero.
                val worker = extra as ParallelWorker
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        CoroutineHelpers.throwOnFailure(result)
                    } else {
                        // Resumed at label 1, so result is the received item. captured is cleared
                        // and label moved to 2 before the handler runs, so a suspension inside the
                        // handler resumes in the label 2 branch.
                        val handler = captured as SwitchingCoroutine
                        CoroutineHelpers.throwOnFailure(result)
                        captured = null
                        label = 2
                        if (handler.invoke(result, this) === suspended) return suspended
                    }
                    // Example: with count 2, the first handled item leaves 1 and the loop
                    // continues; the second leaves 0 and the body returns Unit.
                    if (worker.remaining.count.decrementAndGet() == 0) {
                        return Unit
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    // The loop may only start while items remain; a count of zero or less on first
                    // entry is reported as a failed check.
                    if (worker.remaining.count.get() <= 0) {
                        StateErrors.illegalState("Check failed.")
                        return null
                    }
                }
                // Receive and handle items until the shared counter reaches zero.
                while (true) {
                    // The worker scope is checked for cancellation before every receive, so a
                    // cancelled worker stops between items with a CancellationException.
                    worker.scope.ensureActive()
                    val handler = worker.handler
                    val channel = worker.channel
                    captured = handler
                    label = 1
                    val item = WorkChannel.receiveItem(channel, this)
                    // A suspended receive or handler call breaks out and returns
                    // COROUTINE_SUSPENDED. Processing continues through the label branches above
                    // on resumption.
                    if (item === suspended) break
                    captured = null
                    label = 2
                    if (handler.invoke(item, this) === suspended) break
                    if (worker.remaining.count.decrementAndGet() == 0) {
                        return Unit
                    }
                }
                return suspended
            }

            18 -> {
                val idle = LoaderStatus.IDLE
                // Case 18 loads a remote update and turns the outcome into a loader status. A
                // CancellationException is always rethrown. Any other exception, from the
                // resumption, the load or the result handling, is kept in failure and handled
                // below.
                val controller = extra as RemoteUpdateController
                val emitter = controller.statusEmitter
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                var failure: Exception? = null
                if (this.label != 0) {
                    if (this.label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } catch (cancellationException: CancellationException) {
                        throw cancellationException
                    } catch (exc: Exception) {
                        failure = exc
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    try {
                        val loader: RemoteUpdateLoader = captured as UpdateEngine
                        val callback = ControllerCallback(22, controller)
                        this.label = 1
                        outcome = loader.loadRemoteUpdate(callback, this)
                        if (outcome === suspended) {
                            return suspended
                        }
                    } catch (cancellationException2: CancellationException) {
                        throw cancellationException2
                    } catch (exc2: Exception) {
                        failure = exc2
                    }
                }
                if (failure == null) {
                    try {
                        val loadResult = outcome as RemoteLoadResult
                        // Example: a result with no update and a directive that is not a
                        // RollBackDirective gives IDLE. A result with an update, or with a
                        // rollback directive and no update, gives NEW_UPDATE_LOADED. The status is
                        // stored on the controller before it is emitted.
                        val status = if (loadResult.update == null && loadResult.directive !is RollBackDirective) {
                            idle
                        } else {
                            LoaderStatus.NEW_UPDATE_LOADED
                        }
                        controller.status = status
                        emitter.emit(status)
                        return Unit
                    } catch (cancellationException3: CancellationException) {
                        throw cancellationException3
                    } catch (exc3: Exception) {
                        failure = exc3
                    }
                }
                if (failure != null) {
                    var updateId: String? = null
                    val record = controller.launchedUpdate()
                    if (record != null) {
                        // The launched update's id is lowercased with Locale.ROOT, so the logged
                        // id does not depend on the device locale. Without a launched update, the
                        // logged id is null.
                        updateId = record.id.toString().lowercase(Locale.ROOT)
                    }
                    controller.logger.error(
                        "UpdatesController loadRemoteUpdate onFailure",
                        failure,
                        UpdatesErrorCode.UpdateFailedToLoad,
                        updateId
                    )
                    // After a failure the status falls back to IDLE, and that is emitted as well.
                    controller.status = idle
                    emitter.emit(idle)
                }
                return Unit
            }

            19 -> {
                // Case 19 passes each event from relay.channel, in order, to EventRelay.deliver.
                // The cursor is kept in captured across suspensions; label 1 means waiting in
                // hasNext, and label 2 means waiting in deliver.
                val relay = extra as EventRelay
                val suspended = COROUTINE_SUSPENDED
                var outcome = result
                val cursor: ChannelCursor
                if (label == 1) {
                    // Resumed at label 1, so result is the Boolean from hasNext and the body goes
                    // straight to the loop below.
                    cursor = captured as ChannelCursor
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    if (label != 0) {
                        if (label != 2) {
                            StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        // Resumed at label 2: a delivery finished, so the cursor is restored and
                        // the next hasNext is requested before looping.
                        cursor = captured as ChannelCursor
                        CoroutineHelpers.throwOnFailure(outcome)
                    } else {
                        CoroutineHelpers.throwOnFailure(outcome)
                        val channel = relay.channel
                        // First entry creates a new cursor over the relay's channel.
                        cursor = ChannelCursor(channel)
                    }
                    captured = cursor
                    this.label = 1
                    outcome = cursor.hasNext(this)
                    if (outcome === suspended) return suspended
                }
                do {
                    // hasNext returning false ends the relay with Unit.
                    if (!(outcome as Boolean)) {
                        return Unit
                    }
                    val next = cursor.next() as RelayEvent
                    this.captured = cursor
                    this.label = 2
                    // label 2 is set before deliver so that a suspended delivery resumes in the
                    // label 2 branch, which asks hasNext again.
                    if (EventRelay.deliver(relay, next, this) === suspended) break
                    this.captured = cursor
                    this.label = 1
                    outcome = cursor.hasNext(this)
                } while (outcome !== suspended)
                return suspended
            }

            else -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        StateErrors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    // The fallback case emits the value given to create, stored in captured, into
                    // the sink, then returns Unit.
                    val value = captured
                    val sink = extra as FlowSink
                    label = 1
                    if (sink.emitValue(
                            value,
                            this
                        ) === suspended
                    ) return suspended
                }
                return Unit
            }
        }
    }
}
