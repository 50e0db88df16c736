/*
 * Prints either a file or HTML through Android's print framework and reports the outcome through a
 * CancellableWaiter. A file goes straight to FileDocumentAdapter, which copies the content at its
 * URI into the print system's output. HTML first passes through HtmlPdfRenderer, which loads it
 * into a WebView, lays it out and writes it to a PDF file. PdfRenderCallback then sends that file
 * to print through FileDocumentAdapter and resumes the waiter with null, or with a PrintException
 * when rendering or starting the print fails.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

import com.facebook.react.bridge.ReactApplicationContext

import expo.modules.print.PrintOptions

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val DOCUMENT_NAME = "Document"

class PrintException(message: String, cause: Throwable?) : Exception(message, cause)

class ModuleAppContext(@JvmField val mainQueue: CoroutineScope)

class PrintingModule(@JvmField val context: ReactApplicationContext) {
    // The scope that the module's blocks run in.
    @JvmField
    val appContext = ModuleAppContext(CoroutineScope(SupervisorJob() + Dispatchers.Main))

    companion object {
        // Hands [adapter] to Android's print system.
        fun startPrint(module: PrintingModule, adapter: PrintDocumentAdapter, options: PrintOptions) {
            val printManager = module.context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print(DOCUMENT_NAME, adapter, PrintAttributes.Builder().build())
        }
    }
}

class ModuleBinding(@JvmField val module: PrintingModule)

// Copies the document at [uri] into the print system's file; a failure also resumes [waiter].
class FileDocumentAdapter(
    @JvmField val context: WeakReference<Context>,
    @JvmField val waiter: CancellableWaiter,
    @JvmField val uri: String?
) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        val info = PrintDocumentInfo.Builder(DOCUMENT_NAME).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // The page count is left unknown, and changed=true tells the print system the layout is
        // new, so it goes on to ask for a write.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            // A cleared context, an unreadable URI or a failed copy all throw here and end in the
            // catch below.
            context.get()!!.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.copyTo(FileOutputStream(destination.fileDescriptor)) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
            waiter.resumeWith(Result.failure(PrintException("There was an error while trying to print file ", e)))
        }
    }
}

// Prints the rendered PDF, or resumes [waiter] with the render error.
class PdfRenderCallback(
    @JvmField val module: PrintingModule,
    @JvmField val options: PrintOptions,
    @JvmField val waiter: CancellableWaiter
) {
    fun onRenderingFinished(file: File) {
        try {
            // The print system's own file is filled later by FileDocumentAdapter, which reads this
            // PDF back through its file URI.
            PrintingModule.startPrint(module, FileDocumentAdapter(WeakReference(module.context), waiter, Uri.fromFile(file).toString()), options)
            waiter.resumeWith(Result.success(null))
        } catch (e: Exception) {
            onRenderingError(e)
        }
    }

    fun onRenderingError(error: Exception) {
        waiter.resumeWith(Result.failure(PrintException("There was an error while trying to print HTML ", error)))
    }
}

// Lays the HTML out in a WebView and writes it to a PDF file through the WebView's print adapter.
class HtmlPdfRenderer(@JvmField val context: Context, @JvmField val options: PrintOptions) {
    fun render(outputFile: File?, attributes: PrintAttributes?, callback: PdfRenderCallback) {
        // Without [outputFile] the PDF goes to a new temp file in the cache directory, named with
        // a print prefix and a .pdf suffix.
        val file = outputFile ?: File.createTempFile("print", ".pdf", context.cacheDir)
        // Default page setup: ISO A4, 600 by 600 dpi, no margins.
        val pageAttributes = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            // The PDF is written only once the page has loaded, so the WebView's adapter works
            // from the finished page.
            override fun onPageFinished(view: WebView, url: String?) {
                try {
                    writePdf(view.createPrintDocumentAdapter(DOCUMENT_NAME), file, pageAttributes, callback)
                } catch (e: Exception) {
                    callback.onRenderingError(e)
                }
            }
        }
        // A null html throws here, to the caller of render rather than to [callback].
        webView.loadDataWithBaseURL(null, options.html!!, "text/html", "UTF-8", null)
    }

    private fun writePdf(adapter: PrintDocumentAdapter, file: File, attributes: PrintAttributes, callback: PdfRenderCallback) {
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // Create and truncate make the file start empty even when it already exists.
                val destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        // The descriptor is closed before the callback in both outcomes, so the
                        // file is complete by the time it is printed.
                        destination.close()
                        callback.onRenderingFinished(file)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        destination.close()
                        callback.onRenderingError(PrintException(error.toString(), null))
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                callback.onRenderingError(PrintException(error.toString(), null))
            }
        }, null)
    }
}
