/*
 * Checks PreferenceStorage through SwitchingCoroutine: case 8 runs an edit block against a
 * PreferenceSnapshot, and case 9 reads one key. A second storage opened on the same file reads
 * back what an edit wrote. Byte arrays come back equal but as a new array on each read, and a
 * missing key reads as -1. A nested edit from inside a callback is refused, and an edit that
 * throws does not block later edits.
 */
package unnamed

import java.io.File

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Both stores in the first test use this one file, which is how persistence is checked.
     */
    private val file = File(RuntimeEnvironment.getApplication().filesDir, "settings")
    private val count = PreferenceKey("count")
    private val secret = PreferenceKey("secret")

    private fun edit(storage: PreferenceStorage, block: (Any?) -> Any?) =
        runBlocking { callRaw(SwitchingCoroutine(storage, block, null, 8), null) }

    private fun read(storage: PreferenceStorage, key: PreferenceKey) =
        runBlocking { callRaw(SwitchingCoroutine(storage, key, null, 9), null) }

    @Test
    fun editedKeysReadBackFromANewStore() {
        val bytes = byteArrayOf(1, 2, 3)
        // Puts a Long and a ByteArray straight into the snapshot's valueMap inside the edit.
        edit(PreferenceStorage(file)) { (it as PreferenceSnapshot).valueMap.apply { put(count, 5L); put(secret, bytes) } }
        val reopened = PreferenceStorage(file)
        assertEquals(5L, read(reopened, count))
        val first = read(reopened, secret) as ByteArray
        assertArrayEquals(bytes, first)
        // A second read of the same key returns a different array instance with equal content.
        assertNotSame(first, read(reopened, secret))
        assertEquals(-1L, read(reopened, PreferenceKey("missing")))
    }

    @Test
    fun nestedEditIsRefusedAndAFailedEditClearsTheFlag() {
        val storage = PreferenceStorage(file)
        var refusal: Throwable? = null
        edit(storage) {
            // invoke is called directly inside the running edit block, so the refusal is thrown
            // synchronously and captured here.
            refusal = runCatching { SwitchingCoroutine(storage, { _: Any? -> null }, null, 8).invoke(null, Continuation<Any?>(EmptyCoroutineContext) {}) }.exceptionOrNull()
        }
        assertTrue(refusal is IllegalStateException)
        assertTrue(refusal!!.message!!.startsWith("Don't call JavaDataStorage.edit() from within an existing edit() callback."))
        // The failing edit is swallowed. The next edit succeeding shows that the in-edit state was
        // cleared after the failure.
        runCatching { edit(storage) { error("edit failed") } }
        edit(storage) { (it as PreferenceSnapshot).valueMap[count] = 7L }
        assertEquals(7L, read(storage, count))
    }
}
