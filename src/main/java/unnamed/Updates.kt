/*
 * Checks a remote manifest for a new update and passes update events to listeners. UpdateEngine
 * fetches and parses the manifest. ControllerCallback decides whether a fetched update differs
 * from the one the controller launched. The controller shares the engine's event stream as its
 * status emitter. UpdateEvents fans events out to collectors such as EventCollector, which hands
 * each one to an UpdateListener.
 */
package unnamed

import android.util.Log

import java.net.URL
import java.util.UUID

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.startCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

import org.json.JSONObject

enum class LoaderStatus { IDLE, NEW_UPDATE_LOADED }

enum class UpdatesErrorCode { UpdateFailedToLoad }

class UpdateRecord(@JvmField val id: UUID)

object RollBackDirective

class RemoteLoadResult(@JvmField val update: UpdateRecord?, @JvmField val directive: Any?)

interface RemoteUpdateLoader {
    fun loadRemoteUpdate(callback: ControllerCallback, cont: Continuation<Any?>): Any?
}

fun interface UpdateListener {
    fun onEvent(event: Any?)
}

// The state machine's events, as they are sent.
class UpdateEvents {
    /**
     * There is no replay, so a collector sees only events sent after it subscribes. With no
     * collector, tryEmit succeeds and the event is lost. With a slow collector, 64 events can
     * wait, and the next emit returns false.
     */
    private val flow = MutableSharedFlow<Any?>(extraBufferCapacity = 64)

    fun emit(event: Any?): Boolean = flow.tryEmit(event)

    // Hands every event to [collector]; [cont] is always resumed later, never answered at once.
    fun collectWith(collector: FlowSink, cont: Continuation<Any?>): Any? {
        suspend { flow.collect { collector.emit(it) } }.startCoroutine(cont)
        return COROUTINE_SUSPENDED
    }
}

class UpdateStateMachine {
    @JvmField
    val events = UpdateEvents()
}

// Hands each event to [listener].
class EventCollector(@JvmField val caseId: Int, @JvmField val listener: UpdateListener) : FlowSink {
    override suspend fun emit(value: Any?) = listener.onEvent(value)
}

// Loads the update manifest, a JSON object, found at [updateUrl]: {"rollBack": true} or {"id": "<uuid>"}.
class UpdateEngine(@JvmField val updateUrl: String) : RemoteUpdateLoader {
    @JvmField
    val stateMachine = UpdateStateMachine()

    override fun loadRemoteUpdate(callback: ControllerCallback, cont: Continuation<Any?>): Any? = startOn(cont) {
        // The manifest is read on the IO dispatcher; a network or JSON error fails the call.
        val manifest = JSONObject(withContext(Dispatchers.IO) { URL(updateUrl).readText() })
        if (manifest.optBoolean("rollBack")) {
            RemoteLoadResult(null, RollBackDirective)
        } else {
            // A missing id, or one that is not a UUID, throws. A new id is returned; an id equal
            // to the launched update's id gives a null update.
            val update = UpdateRecord(UUID.fromString(manifest.getString("id")))
            RemoteLoadResult(if (callback.isNew(update)) update else null, null)
        }
    }
}

class UpdatesLogger {
    fun error(message: String, exception: Exception, code: UpdatesErrorCode, updateId: String?) {
        Log.e(TAG, "$message [$code] update $updateId", exception)
    }

    companion object {
        const val TAG = "Updates"
    }
}

class RemoteUpdateController(engine: UpdateEngine, private val launched: UpdateRecord?) {
    @JvmField
    var status = LoaderStatus.IDLE

    @JvmField
    val statusEmitter = engine.stateMachine.events

    @JvmField
    val logger = UpdatesLogger()

    fun launchedUpdate(): UpdateRecord? = launched
}

// The controller's answer to the loader: is a fetched update new against the launched one.
class ControllerCallback(@JvmField val caseId: Int, @JvmField val controller: RemoteUpdateController) {
    /**
     * With no launched update, every id counts as new.
     */
    fun isNew(update: UpdateRecord): Boolean = update.id != controller.launchedUpdate()?.id
}
