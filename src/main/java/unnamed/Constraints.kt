/*
 * Watches battery charging and turns each change into a ConstraintsMet or ConstraintsNotMet value
 * for a channel. A ConstraintTracker holds the last state and its listeners under one lock. A
 * subclass reads the system and calls setState, which notifies each ConstraintListener only when
 * the state differs. Each listener asks its controller whether the state blocks work and offers
 * the matching value. ListenerRemover takes a listener out and calls stopTracking once the set is
 * empty.
 */
package unnamed

import android.app.job.JobParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log

abstract class ConstraintState

class ConstraintsMet private constructor() : ConstraintState() {
    companion object {
        @JvmField
        val INSTANCE = ConstraintsMet()
    }
}

data class ConstraintsNotMet(@JvmField val reason: Int) : ConstraintState()

// Follows one system state and reports each change to its listeners.
abstract class ConstraintTracker(@JvmField val context: Context) {
    @JvmField
    val lock = Any()

    @JvmField
    val listeners = LinkedHashSet<ConstraintListener>()

    @JvmField
    var currentState: Any? = null

    abstract fun readSystemState(): Any?

    abstract fun startTracking()

    abstract fun stopTracking()

    /**
     * The compare and the notifications run under [lock], the same lock ListenerRemover takes, so
     * a removal never runs in the middle of a delivery. Equal states, such as true twice, notify
     * nobody.
     */
    fun setState(newState: Any?) = synchronized(lock) {
        if (currentState != newState) {
            currentState = newState
            // Iterating a copy lets a listener be added or removed during delivery without
            // disturbing the loop.
            listeners.toList().forEach { it.onConstraintChanged(newState) }
        }
    }
}

abstract class ConstraintController(@JvmField val tracker: ConstraintTracker) {
    abstract fun isConstrained(state: Any?): Boolean

    abstract fun stopReason(): Int
}

// Battery charging, read from the sticky ACTION_BATTERY_CHANGED broadcast.
class BatteryChargingTracker(context: Context) : ConstraintTracker(context) {
    private val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = setState(isCharging(intent))
    }

    /**
     * The call with a null receiver returns the last sticky battery broadcast without registering
     * anything; when there is none, the state is false.
     */
    override fun readSystemState(): Any? = context.registerReceiver(null, filter)?.let { isCharging(it) } ?: false

    override fun startTracking() {
        context.registerReceiver(receiver, filter)
    }

    override fun stopTracking() = context.unregisterReceiver(receiver)

    private fun isCharging(intent: Intent): Boolean {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }
}

class BatteryChargingController(context: Context) : ConstraintController(BatteryChargingTracker(context)) {
    /**
     * Only true counts as unconstrained, so false and a not-yet-read null both map to
     * ConstraintsNotMet with the charging stop reason.
     */
    override fun isConstrained(state: Any?): Boolean = state != true

    override fun stopReason(): Int = JobParameters.STOP_REASON_CONSTRAINT_CHARGING
}

// Offers Met or NotMet into [channel] on every change the tracker reports.
class ConstraintListener(@JvmField val controller: ConstraintController, @JvmField val channel: ProducerChannel) {
    fun onConstraintChanged(state: Any?) {
        channel.offer(if (controller.isConstrained(state)) ConstraintsNotMet(controller.stopReason()) else ConstraintsMet.INSTANCE)
    }
}

// Removes [listener] under the tracker lock; the last one out stops tracking.
class ListenerRemover(
    @JvmField val controller: ConstraintController,
    @JvmField val caseId: Int,
    @JvmField val listener: ConstraintListener
) : () -> Unit {
    override fun invoke() {
        val tracker = controller.tracker
        synchronized(tracker.lock) {
            if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) tracker.stopTracking()
        }
    }
}

object WorkLogger {
    fun get(): WorkLogger = this

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

object TrackerLog {
    const val TAG = "ConstraintTracker"
}
