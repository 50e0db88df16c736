/*
 * Checks update case 18 of SwitchingCoroutine. An UpdateEngine reads a manifest from a local file
 * URL, and the case sets the status of a RemoteUpdateController tied to a launched UpdateRecord.
 * check presets each controller to NEW_UPDATE_LOADED, so an end status of IDLE shows the case
 * changed it. Case 10 listens to the statuses the engine reports. A missing manifest is logged
 * under UpdatesLogger.TAG together with the file exception.
 */
package unnamed

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * A random id per test instance, used as the id of the update already running.
     */
    private val launched = UpdateRecord(UUID.randomUUID())

    private fun manifestUrl(json: String?): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "manifest.json")
        // A null json deletes the file, so the URL points at nothing; the failure case relies on
        // that.
        if (json == null) file.delete() else file.writeText(json)
        return file.toURI().toString()
    }

    private fun check(json: String?): RemoteUpdateController {
        val engine = UpdateEngine(manifestUrl(json))
        val controller = RemoteUpdateController(engine, launched)
        // Preset to the status a new update would give, so a change to IDLE is visible.
        controller.status = LoaderStatus.NEW_UPDATE_LOADED
        runBlocking { callRaw(SwitchingCoroutine(engine, controller, null, 18), null) }
        return controller
    }

    @Test
    fun newUpdateIsLoadedAndListenerSeesIt() = runBlocking {
        val engine = UpdateEngine(manifestUrl("""{"id": "${UUID.randomUUID()}"}"""))
        val controller = RemoteUpdateController(engine, launched)
        val seen = mutableListOf<Any?>()
        // Started undispatched, so the listener is subscribed before the check runs.
        val listening = launch(start = CoroutineStart.UNDISPATCHED) { callRaw(SwitchingCoroutine(engine, UpdateListener { seen += it }, null, 10), null) }
        yield()
        callRaw(SwitchingCoroutine(engine, controller, null, 18), null)
        // Gives the listener a turn to receive the status before it is cancelled.
        yield()
        listening.cancel()
        assertEquals(LoaderStatus.NEW_UPDATE_LOADED, controller.status)
        assertEquals(listOf(LoaderStatus.NEW_UPDATE_LOADED), seen)
    }

    @Test
    fun launchedUpdateRollBackAndFailure() {
        // A manifest with the launched update's own id ends IDLE.
        assertEquals(LoaderStatus.IDLE, check("""{"id": "${launched.id}"}""").status)
        // A rollBack manifest leaves the status at NEW_UPDATE_LOADED.
        assertEquals(LoaderStatus.NEW_UPDATE_LOADED, check("""{"rollBack": true}""").status)
        // With no manifest file the load fails and the status ends IDLE.
        assertEquals(LoaderStatus.IDLE, check(null).status)
        val logged = ShadowLog.getLogsForTag(UpdatesLogger.TAG).single()
        // The single log entry names the failure and carries the launched id in lower case.
        assertTrue(logged.msg.contains("UpdateFailedToLoad") && logged.msg.contains(launched.id.toString().lowercase()))
        assertTrue(logged.throwable is java.io.FileNotFoundException)
    }
}
