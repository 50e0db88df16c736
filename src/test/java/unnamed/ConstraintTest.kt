/*
 * Checks that BatteryChargingController reports charging changes to every WorkChannel listening to
 * it, and drops its battery receiver once the last listener closes. Battery state is faked with a
 * sticky ACTION_BATTERY_CHANGED broadcast. Each of two channels gets ConstraintsMet while
 * charging, then ConstraintsNotMet with the charging stop reason once discharging. Closing the
 * channels one at a time takes the receiver count from one to zero.
 */
package unnamed

import android.app.job.JobParameters
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConstraintTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun battery(status: Int) {
        // The broadcast is sticky, so a receiver registered later still gets the current status.
        // Idling the main looper delivers it to receivers that are already registered.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts only receivers whose filter has the battery action, so this is the controller's own
     * registration.
     */
    private fun batteryReceivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) }

    @Test
    fun channelsFollowChargingUntilClosed() = runBlocking {
        battery(BatteryManager.BATTERY_STATUS_CHARGING)
        val controller = BatteryChargingController(app)
        val channels = List(2) { WorkChannel() }
        // Both calls start undispatched, so each has registered with the controller before the
        // status changes below.
        val jobs = channels.map { async(start = CoroutineStart.UNDISPATCHED) { callRaw(SwitchingCoroutine(3, null, controller), it) } }
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING)
        val notMet = ConstraintsNotMet(JobParameters.STOP_REASON_CONSTRAINT_CHARGING)
        for (channel in channels) {
            // Each channel sees exactly the two events in this order: met at start, then not met.
            assertEquals(listOf(ConstraintsMet.INSTANCE, notMet), List(2) { channel.channel.receive() })
        }
        channels[0].close()
        jobs[0].await()
        // With one channel still open, the shared receiver stays registered.
        assertEquals(1, batteryReceivers())
        channels[1].close()
        jobs[1].await()
        assertEquals(0, batteryReceivers())
    }
}
