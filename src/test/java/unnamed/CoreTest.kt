/*
 * Checks the resume path of SwitchingCoroutine used as a raw coroutine. startedAt builds an
 * instance through create with a test completion and sets its label by hand. An unknown label ends
 * in IllegalStateException, and a failure resumed at a known label reaches the completion as the
 * same object. An unknown caseId falls through to the sink-emitting case.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The label is forced after create and before resumeWith. This lets a test enter a chosen
     * state without going through invoke.
     */
    private fun startedAt(label: Int, completion: (Result<Any?>) -> Unit): SwitchingCoroutine =
        (SwitchingCoroutine(20, null, FlowSink {}).create("v", Continuation(EmptyCoroutineContext, completion)) as SwitchingCoroutine)
            .also { it.label = label }

    @Test
    fun resumeAtUnknownLabelFails() {
        var outcome: Result<Any?>? = null
        // Label 5 is not one of this coroutine's states, so the completion gets an error instead
        // of the call running.
        startedAt(5) { outcome = it }.resumeWith(Result.success(Unit))
        val error = outcome!!.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals("call to 'resume' before 'invoke' with coroutine", error!!.message)
    }

    @Test
    fun failedResumeIsRethrownToCompletion() {
        val failure = IllegalArgumentException("lost")
        var outcome: Result<Any?>? = null
        // At label 1 the resumed failure is thrown back out unchanged, so the completion sees the
        // identical instance.
        startedAt(1) { outcome = it }.resumeWith(Result.failure(failure))
        assertSame(failure, outcome!!.exceptionOrNull())
    }

    // Case 20, which an unknown caseId also runs: the receiver is emitted into the sink.
    @Test
    fun unknownCaseIdEmitsReceiverIntoSink() {
        val got = mutableListOf<Any?>()
        val result = runBlocking { callRaw(SwitchingCoroutine(99, null, FlowSink { got += it }), "value") }
        // The call ends with Unit once the single emit is done.
        assertEquals(Unit, result)
        assertEquals(listOf("value"), got)
    }
}
