package unnamed

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A channel of items that callers send into and close.
class WorkChannel(@JvmField val channel: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    fun offer(value: Any?): Boolean = channel.trySend(value).isSuccess

    fun close(): Boolean = channel.close()

    companion object {
        fun receiveItem(channel: WorkChannel, cont: Continuation<Any?>): Any? = startOn(cont) { channel.channel.receive() }
    }
}

// The producer side of a WorkChannel.
typealias ProducerChannel = WorkChannel

class ChannelCursor(channel: WorkChannel) {
    private val iterator = channel.channel.iterator()

    // False once the channel is closed and drained.
    fun hasNext(cont: Continuation<Any?>): Any? = startOn(cont) { iterator.hasNext() }

    fun next(): Any? = iterator.next()
}

// Receives values one at a time.
fun interface FlowSink {
    suspend fun emit(value: Any?)

    fun emitValue(value: Any?, cont: Continuation<Any?>): Any? = startOn(cont) { emit(value) }
}

// A source of values.
class SourceFeed(@JvmField val flow: Flow<Any?>) {
    fun feedInto(channel: ProducerChannel, cont: Continuation<Any?>): Any? = startOn(cont) {
        flow.collect { channel.channel.send(it) }
    }

    fun collectInto(sink: FlowSink, cont: Continuation<Any?>): Any? = startOn(cont) {
        flow.collect { sink.emit(it) }
    }
}

class FlowAdapter(@JvmField val source: SourceFeed)

object FlowOps {
    fun firstOrNull(flow: Any?, cont: Continuation<Any?>): Any? = startOn(cont) { (flow as Flow<*>).firstOrNull() }
}

object BatchRunner {
    // Starts every item, a raw suspend lambda, in [scope]'s context at once and resumes when all
    // are done; a failing item cancels the others and fails the batch with its own error.
    fun runAll(items: List<*>, scope: CoroutineScope, cont: Continuation<Any?>): Any? = startOn(cont) {
        withContext(scope.coroutineContext.minusKey(Job)) {
            items.forEach { item -> launch { callRaw(item, this) } }
        }
    }
}

class ValueBox(@JvmField var value: Any?)

typealias StreamSource = SourceFeed

class StreamHandler(@JvmField val function: suspend (Any?) -> Unit) {
    companion object {
        // Reads [source] to its end, handing each item to the handler's function.
        fun process(handler: StreamHandler, source: StreamSource, cont: Continuation<Any?>): Any? = startOn(cont) {
            source.flow.collect { handler.function(it) }
        }
    }
}

class CountHolder(@JvmField val count: AtomicInteger)

// One of several workers that drain [channel], each item handled by [handler].
class ParallelWorker(
    @JvmField val scope: CoroutineScope,
    @JvmField val channel: WorkChannel,
    @JvmField val handler: SwitchingCoroutine,
    @JvmField val remaining: CountHolder
)

interface MainThreadPayload

fun interface MainThreadTarget {
    fun receive(payload: MainThreadPayload)
}

fun interface MainThreadSource {
    fun take(): MainThreadPayload
}

interface JobRequest

fun interface JobTarget {
    fun carryOut(request: JobRequest)
}

interface RelayEvent

// Hands the events read from [channel] to [receiver].
class EventRelay(@JvmField val channel: WorkChannel, @JvmField val receiver: FlowSink) {
    companion object {
        fun deliver(relay: EventRelay, event: RelayEvent, cont: Continuation<Any?>): Any? = relay.receiver.emitValue(event, cont)
    }
}
