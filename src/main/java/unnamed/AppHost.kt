package unnamed

import android.content.res.Configuration

import java.net.URL

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The screen that runs the loaded app.
interface AppViewDelegate {
    fun loadApp(source: String)

    fun onConfigurationChanged(configuration: Configuration)
}

// Shut until the app has loaded.
class InitGate {
    private val opened = CompletableDeferred<Unit>()

    fun open(): Boolean = opened.complete(Unit)

    fun await(cont: Continuation<Any?>): Any? = startOn(cont) { opened.await() }
}

class AppHost(@JvmField val viewDelegate: AppViewDelegate) {
    @JvmField
    val initGate = InitGate()

    companion object {
        // Reads the app at [url] and hands it to the view delegate, then opens the init gate
        // when [openGate] asks; a failed read fails the call and leaves the gate shut.
        fun loadApp(host: AppHost, url: String, openGate: Boolean, cont: Continuation<Any?>): Any? = startOn(cont) {
            val source = withContext(Dispatchers.IO) { URL(url).readText() }
            host.viewDelegate.loadApp(source)
            if (openGate) host.initGate.open()
            Unit
        }
    }
}
