/*
 * Exercises the plumbing cases of SwitchingCoroutine, each chosen by caseId. The run helper passes
 * a captured value, an extra value and a receiver into callRaw and blocks for the result. The
 * cases cover feeding a flow into a WorkChannel, adapting a feed into a sink, running a batch of
 * items at the same time, and reading a ValueBox before a call. They also cover handing stream
 * items to a handler, moving work off or onto threads, workers draining a channel under a shared
 * count, and relaying events. Most tests compare what reached the FlowSink, recorded in got, in
 * order.
 */
package unnamed

import android.os.Looper

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlumbingTest {
    private val got = mutableListOf<Any?>()
    /**
     * Records every value the sink gets, in arrival order; got is fresh for each test instance.
     */
    private val sink = FlowSink { got += it }

    private fun run(caseId: Int, captured: Any?, extra: Any?, receiver: Any? = null): Any? =
        runBlocking { callRaw(SwitchingCoroutine(captured, extra, null, caseId), receiver) }

    @Test
    fun feedSendsEveryValueIntoChannel() {
        val channel = WorkChannel()
        // Case 1 takes the feed as extra and the channel as receiver, and sends all three values
        // before returning.
        run(1, null, SourceFeed(flowOf(1, 2, 3)), channel)
        // The values sent before the close can still be received after it.
        channel.close()
        assertEquals(listOf(1, 2, 3), runBlocking { List(3) { channel.channel.receive() } })
    }

    @Test
    fun adapterEmitsSourceIntoSink() {
        run(2, null, FlowAdapter(SourceFeed(flowOf("a", "b"))), sink)
        assertEquals(listOf("a", "b"), got)
    }

    @Test
    fun batchRunsItemsAtOnceAndFailsWithAnItem() {
        val first = CompletableDeferred<Unit>()
        val second = CompletableDeferred<Unit>()
        // Each item waits for the other, so the batch ends only when both run at once.
        val items = listOf<suspend (Any?) -> Unit>({ first.complete(Unit); second.await() }, { second.complete(Unit); first.await() })
        // The scope is the receiver, and Dispatchers.Default gives the two items threads to run
        // side by side; the batch returns Unit.
        assertEquals(Unit, run(4, null, items, CoroutineScope(Dispatchers.Default)))
        val failing = listOf<suspend (Any?) -> Unit>({ yield() }, { throw IllegalStateException("item failed") })
        // The yielding item gives the other one a turn to throw. The whole batch then fails with
        // that item's exception, which is checked by its message.
        val error = runCatching { run(4, null, failing, CoroutineScope(Dispatchers.Default)) }.exceptionOrNull()
        assertEquals("item failed", error!!.message)
    }

    @Test
    fun boxedValueIsReadBeforeTheCall() {
        val box = ValueBox(1)
        // The call changes the box before yielding. A result of "got 1" therefore shows that case
        // 5 passed the value read before the call began.
        val call: suspend (Any?) -> Any? = { value -> box.value = 2; yield(); "got $value" }
        assertEquals("got 1", run(5, call, box))
    }

    @Test
    fun handlerGetsEveryStreamItem() {
        run(6, null, StreamHandler { got += it }, SourceFeed(flowOf(1, 2, 3)))
        assertEquals(listOf(1, 2, 3), got)
    }

    @Test
    fun jobRunsOffTheCallingThread() {
        var ranOn: Thread? = null
        val request = object : JobRequest {}
        // Case 7 hands the request to the target, which checks that it got the same object and
        // records the thread it ran on.
        run(7, JobTarget { assertSame(request, it); ranOn = Thread.currentThread() }, request)
        assertNotSame(Thread.currentThread(), ranOn)
    }

    @Test
    fun payloadsReachTargetOnMainThread() {
        val payload = object : MainThreadPayload {}
        val onMain = mutableListOf<Boolean>()
        val target = MainThreadTarget { got += it; onMain += Looper.myLooper() == Looper.getMainLooper() }
        // Case 15 takes the target as captured and the payload as extra. Case 16 swaps the two,
        // with a source that produces the payload.
        for ((caseId, input) in listOf(15 to payload, 16 to MainThreadSource { payload })) {
            @Suppress("OPT_IN_USAGE")
            val job = GlobalScope.async(Dispatchers.Default) { callRaw(SwitchingCoroutine(if (caseId == 15) target else input, if (caseId == 15) input else target, null, caseId), null) }
            // Main-thread delivery waits on Robolectric's main looper, so the looper is idled
            // until the job finishes.
            while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<Any?>(payload, payload), got)
        assertEquals(listOf(true, true), onMain)
    }

    @Test
    fun workersDrainChannelUntilCountIsZero() = runBlocking {
        val channel = WorkChannel()
        // The worker shares the channel, uses a sink case as its action and starts with a count of
        // 3.
        val worker = ParallelWorker(this, channel, SwitchingCoroutine(20, null, sink), CountHolder(AtomicInteger(3)))
        val workers = List(2) { async { callRaw(SwitchingCoroutine(17, null, worker), null) } }
        // Lets both workers start and wait on the channel before any value is offered.
        yield()
        listOf(1, 2, 3).forEach { channel.offer(it) }
        // Exactly one worker finishes once the count reaches zero; the other is still waiting on
        // the channel and is cancelled below.
        while (workers.none { it.isCompleted }) yield()
        assertEquals(Unit, workers.single { it.isCompleted }.await())
        workers.forEach { it.cancel() }
        // The values are sorted because the two workers may take them in any order.
        assertEquals(listOf(1, 2, 3), got.sortedBy { it as Int })
        val empty = ParallelWorker(this, channel, SwitchingCoroutine(20, null, sink), CountHolder(AtomicInteger(0)))
        // With a count of zero, the worker's check fails at once with Kotlin's default check
        // message.
        val error = runCatching { callRaw(SwitchingCoroutine(17, null, empty), null) }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals("Check failed.", error!!.message)
    }

    @Test
    fun relayDeliversEventsInOrderUntilChannelCloses() {
        class Event(val n: Int) : RelayEvent
        val channel = WorkChannel()
        val events = listOf(Event(1), Event(2), Event(3))
        // All events are queued and the channel is closed before the relay starts, so case 19 ends
        // by itself when it reaches the close.
        events.forEach { channel.offer(it) }
        channel.close()
        assertEquals(Unit, run(19, null, EventRelay(channel, sink)))
        assertEquals(events, got)
    }
}
