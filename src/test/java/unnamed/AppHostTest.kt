/*
 * Checks that a configuration change is held back until the app has loaded. The change is started
 * first, and a load from a missing file fails and must not release it. Only a successful load lets
 * the change through, after the source has been delivered.
 */
package unnamed

import android.content.res.Configuration

import java.io.File
import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppHostTest {
    @Test
    fun configurationWaitsForTheLoadedApp() = runBlocking {
        val seen = mutableListOf<Any>()
        val host = AppHost(object : AppViewDelegate {
            override fun loadApp(source: String) {
                seen += source
            }

            override fun onConfigurationChanged(configuration: Configuration) {
                seen += configuration
            }
        })
        val configuration = Configuration()
        // UNDISPATCHED runs the change right away up to its first suspension, so it is already
        // waiting before any load starts.
        val change = async(start = CoroutineStart.UNDISPATCHED) { callRaw(SwitchingCoroutine(host, configuration, null, 14), null) }
        val app = File(RuntimeEnvironment.getApplication().cacheDir, "app.js")
        val failure = runCatching { callRaw(SwitchingCoroutine(host, app.toURI().toString(), null, 13), null) }.exceptionOrNull()
        assertTrue(failure is FileNotFoundException)
        // Gives the waiting change a chance to run; it must still be pending.
        yield()
        assertFalse(change.isCompleted)

        app.writeText("start()")
        callRaw(SwitchingCoroutine(host, app.toURI().toString(), null, 13), null)
        change.await()
        assertEquals(listOf("start()", configuration), seen)
    }
}
