/*
 * Checks PrintingModule's print case of SwitchingCoroutine under two shadows. One records the
 * PrintDocumentAdapter given to PrintManager.print, and the other completes every WebView page
 * load. print starts the call undispatched, idles the main looper so main-thread work can finish,
 * and returns the Result. writePrinted then drives the recorded adapter's layout and write as the
 * print system would. A file URI is checked by comparing bytes, a missing file by the write not
 * finishing, and HTML by failing with PrintException.
 */
package unnamed

import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView

import com.facebook.react.bridge.ReactApplicationContext

import expo.modules.print.PrintOptions

import java.io.File

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Keeps the adapter handed to the print system, which no print service takes here.
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        // The adapter is kept in the companion, so it outlives the shadow instance until the next
        // print replaces it.
        last = adapter
        // No PrintJob is made, so the caller of print gets null.
        return null
    }

    companion object {
        var last: PrintDocumentAdapter? = null
    }
}

// Plays a finished page load for every WebView, as no renderer runs here.
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class, LoadingWebView::class])
class PrintingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * There is one module per test instance, and its context just wraps the Robolectric
     * application.
     */
    private val module = PrintingModule(ReactApplicationContext(app))

    private fun print(options: PrintOptions) = runBlocking {
        // Case 12 takes the options as captured and the module as extra.
        val job = async(start = CoroutineStart.UNDISPATCHED) { runCatching { callRaw(SwitchingCoroutine(options, module, null, 12), null) } }
        // Runs queued main-looper work, so the call can finish before await.
        shadowOf(Looper.getMainLooper()).idle()
        job.await()
    }

    // Calls the printed adapter as the print system does; true when the write finished.
    private fun writePrinted(output: File): Boolean {
        val adapter = RecordingPrintManager.last!!
        var laidOut = false
        // Old attributes, cancellation signal and extras are all null, and only whether layout
        // finished is recorded.
        adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                laidOut = true
            }
        }, null)
        var written = false
        // The output file is created if missing and opened read-write, so the adapter can write
        // the printed bytes into it.
        val destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        // onWriteFailed is not overridden, so a failed write just leaves written false.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) {
                written = true
            }
        })
        return laidOut && written
    }

    @Test
    fun fileIsPrintedAndCopiedToThePrintSystem() {
        val document = File(app.cacheDir, "document.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70, 1, 2)) }
        // A successful print call returns null; what was printed is checked afterwards through the
        // recorded adapter.
        assertNull(print(PrintOptions(null, Uri.fromFile(document).toString())).getOrThrow())
        val output = File(app.cacheDir, "printed.pdf")
        assertTrue(writePrinted(output))
        // The adapter copies the file's bytes unchanged.
        assertArrayEquals(document.readBytes(), output.readBytes())

        // A missing file still returns null from the print call. The failure shows only when the
        // adapter's write does not finish.
        assertNull(print(PrintOptions(null, Uri.fromFile(File(app.cacheDir, "missing.pdf")).toString())).getOrThrow())
        assertEquals(false, writePrinted(File(app.cacheDir, "failed.pdf")))
    }

    // No WebView renderer runs here, so the rendered page has no print adapter.
    @Test
    fun htmlWithoutRendererEndsInPrintException() {
        assertTrue(print(PrintOptions("<p>Receipt</p>", null)).exceptionOrNull() is PrintException)
    }

    @Test
    fun moduleBlockRunsInTheModuleScope() {
        var scope: Any? = null
        val block: suspend (Any?) -> Unit = { scope = it }
        // Case 11 runs the block with the module's main queue as its argument, and the block
        // captures it for the check.
        runBlocking { callRaw(SwitchingCoroutine(block, ModuleBinding(module), null, 11), null) }
        assertSame(module.appContext.mainQueue, scope)
    }
}
