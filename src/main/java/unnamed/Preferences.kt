/*
 * Keeps preferences as a serialized HashMap in one file and exposes them as a stream of snapshots.
 * PreferenceStore reads the file on first use and caches the snapshot in a state flow. updateData
 * runs a transform under a mutex, writes the result back and only then publishes it, so readers of
 * dataFlow see a value only after it is saved. EditTransform supplies such a transform: it edits a
 * private copy and leaves the stored snapshot untouched.
 */
package unnamed

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

data class PreferenceKey(@JvmField val name: String) : Serializable

class PreferenceSnapshot(@JvmField val valueMap: MutableMap<PreferenceKey, Any?>) {
    fun copy(): PreferenceSnapshot = PreferenceSnapshot(HashMap(valueMap))
}

// Preferences kept in [file]; one edit at a time.
class PreferenceStorage(file: File) {
    @JvmField
    val inEdit = AtomicBoolean(false)

    @JvmField
    val store = PreferenceStore(file)
}

// Keeps the current snapshot, read from [file] at first and saved there after every update.
class PreferenceStore(@JvmField val file: File) {
    private val mutex = Mutex()
    private val current = MutableStateFlow<PreferenceSnapshot?>(null)

    private suspend fun loaded(): PreferenceSnapshot = current.value ?: withContext(Dispatchers.IO) {
        // A missing file yields an empty map; a file holding anything but this map fails the cast.
        val map = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<PreferenceKey, Any?> } else HashMap()
        PreferenceSnapshot(map)
    }.also { current.value = it }

    // Applies [transform], a raw suspend lambda from snapshot to snapshot, saves and publishes the result.
    fun updateData(transform: Any?, cont: Continuation<Any?>): Any? = startOn(cont) {
        mutex.withLock {
            // Holding the mutex across read, transform and write keeps two updates from both
            // starting from the same snapshot.
            val next = callRaw(transform, loaded()) as PreferenceSnapshot
            withContext(Dispatchers.IO) {
                ObjectOutputStream(file.outputStream()).use { it.writeObject(HashMap(next.valueMap)) }
            }
            current.value = next
            next
        }
    }

    fun dataFlow(): Flow<PreferenceSnapshot> = flow {
        // Loading first gives the state flow a value to emit. filterNotNull drops the null start
        // value, so collectors see only real snapshots.
        mutex.withLock { loaded() }
        emitAll(current.filterNotNull())
    }
}

// Copies the snapshot, runs [block] on the copy and returns the copy.
class EditTransform(
    @JvmField val block: ScopedBlock,
    completion: Continuation<Any?>?,
    arity: Int
) : SuspendLambdaBase(arity, completion), Function2<Any?, Any?, Any?> {

    @JvmField
    var copy: PreferenceSnapshot? = null

    @JvmField
    var label = 0

    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        EditTransform(block, completion, arity).apply { copy = (value as PreferenceSnapshot).copy() }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<Any?>) as EditTransform).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        CoroutineHelpers.throwOnFailure(result)
        if (label == 0) {
            label = 1
            // Label 1 marks the block as run, so a resume after the block suspends goes straight
            // to returning the copy.
            if (block.invoke(copy, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        return copy
    }
}
