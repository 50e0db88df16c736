package unnamed

import kotlin.coroutines.Continuation

// Sibling of SwitchingCoroutine: suspend lambdas merged into one class, [caseId] selecting the
// body. None of these bodies suspends.
class ScopedBlock(
    @JvmField val caseId: Int,
    completion: Continuation<Any?>?,
    @JvmField val extra: Any?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    @JvmField
    var captured: Any? = null

    constructor(
        captured: Any?,
        extra: Any?,
        completion: Continuation<Any?>?,
        caseId: Int
    ) : this(caseId, completion, extra) {
        this.captured = captured
    }

    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        // Case 7 takes the call's receiver, the preferences copy, as [captured]; the others copy
        // both captures from this template.
        return when (caseId) {
            7 -> ScopedBlock(value, extra, completion, 7)
            else -> ScopedBlock(captured, extra, completion, caseId)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<Any?>) as ScopedBlock).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        CoroutineHelpers.throwOnFailure(result)
        when (caseId) {
            2 -> {
                // The target carries out the request.
                (extra as JobTarget).carryOut(captured as JobRequest)
            }

            7 -> {
                // The caller's edit runs on the mutable copy.
                (extra as (Any?) -> Any?).invoke(captured)
            }

            11 -> {
                (captured as MainThreadTarget).receive(extra as MainThreadPayload)
            }

            else -> {
                // Case 12: the target gets a payload taken from the source.
                (extra as MainThreadTarget).receive((captured as MainThreadSource).take())
            }
        }
        return Unit
    }
}
