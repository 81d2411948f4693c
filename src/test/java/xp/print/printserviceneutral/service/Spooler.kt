/*
 * Shared helpers for the printing and screen tests. waitFor polls a condition while running the
 * main looper, and pdf draws test documents. storePrinter puts a printer into PrinterManager and
 * waits for the manager to settle. Listener stands in for a TCP printer, and Spooler plays the
 * system print spooler. A test builds a Spooler, whose service is bound and given the Spooler as
 * its client. Jobs queued through the binder then report their state through setPrintJobState into
 * jobs and errors, where the tests read it. PrinterManager comes from Koin, so Koin must be
 * running.
 */
package xp.print.printserviceneutral.service

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import app.printer.BasePrinter
import app.printer.PrinterManager
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.fail
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import printer3.PrinterAttr
import printer3.PrinterSettings
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.time.Duration
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** Runs the main looper until the condition holds, failing after ten seconds. */
fun waitFor(what: String, condition: () -> Boolean) {
    // The ten-second limit is wall-clock time, not looper time.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Advances the main looper 20 ms of its clock so posted work runs, then checks the
        // condition. The 10 ms sleep lets background threads, such as printer writers and
        // listeners, make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    // fail throws, so a condition that never holds ends the test here.
    fail("timed out waiting for $what")
}

/**
 * A PDF whose pages are width x height points, each with the given rectangles (x, y, w, h from the
 * top left) filled in the grey level ink (0 black).
 */
fun pdf(width: Float, height: Float, vararg pages: List<FloatArray>, ink: Float = 0f): ByteArray = PDDocument().use { doc ->
    for (rects in pages) {
        val page = PDPage(PDRectangle(width, height))
        doc.addPage(page)
        PDPageContentStream(doc, page).use { content ->
            content.setNonStrokingColor(ink)
            // PDF space starts at the bottom left, so y is flipped. On a 101-point page, the
            // rectangle (0, 0, 203, 50) is drawn at y = 101 - 0 - 50 = 51, which is the top half.
            for (r in rects) content.addRect(r[0], height - r[1] - r[3], r[2], r[3])
            // One fill paints all of the page's rectangles in the ink grey.
            content.fill()
        }
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/**
 * Looked up from Koin on each call, so it returns whichever manager the current Koin graph holds.
 */
fun manager(): PrinterManager = KoinJavaComponent.get(PrinterManager::class.java)

/**
 * Stores a printer's two rows through PrinterManager and waits until it builds the printer and
 * has rebuilt the others, as it does on every change to the settings table.
 */
fun storePrinter(attr: PrinterAttr, settings: PrinterSettings) {
    // Time of the latest add, remove or change event the manager has reported.
    var lastEvent = System.currentTimeMillis()
    val events = object : PrinterManager.PrinterListener {
        override fun onPrinterRemoved(printer: BasePrinter) { lastEvent = System.currentTimeMillis() }
        override fun onPrinterAdded(printer: BasePrinter) { lastEvent = System.currentTimeMillis() }
        override fun onPrinterChanged(printer: BasePrinter) { lastEvent = System.currentTimeMillis() }
    }
    manager().addListener(events)
    manager().addPrinter(attr)
    manager().addSettingsPrinter(settings)
    // The printer must match both rows, and the manager must have been quiet for 500 ms, so the
    // rebuilds of other printers have finished before the test goes on.
    waitFor("printer ${attr.name}") {
        manager().getPrinter(attr.name)?.settings == settings && manager().getPrinter(attr.name)?.attributes == attr &&
            System.currentTimeMillis() - lastEvent > 500
    }
    // Removing the listener keeps later events from updating lastEvent.
    manager().removeListener(events)
}

/** A TCP printer on 127.0.0.1 that keeps every byte it receives. */
class Listener(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val bytes = ByteArrayOutputStream()
    val port = server.localPort
    val address = "127.0.0.1:${server.localPort}"

    init {
        // The daemon thread ends when close shuts the server socket and accept or read throws.
        thread(isDaemon = true) {
            try {
                // Connections are served one after another, and all their bytes go into one
                // buffer, so a printer that reconnects appends to what came before.
                while (true) server.accept().use { socket ->
                    val buffer = ByteArray(4096)
                    val input = socket.getInputStream()
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        synchronized(bytes) { bytes.write(buffer, 0, n) }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so binary bitmap data survives as text.
     */
    fun received(): String = synchronized(bytes) { bytes.toString(Charsets.ISO_8859_1.name()) }

    override fun close() = server.close()
}

/** The print spooler's side of EscPrintService: it queues jobs through the service's binder and records what the service reports. */
class Spooler(private val document: ByteArray = ByteArray(0)) : IPrintServiceClient.Stub() {
    /**
     * setupService creates the service, and onBind with the print service action returns its
     * IPrintService binder.
     */
    val service: EscPrintService = Robolectric.setupService(EscPrintService::class.java)
    val binder: IPrintService = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
    val jobs = ConcurrentHashMap<PrintJobId, PrintJobInfo>()
    val errors = ConcurrentHashMap<PrintJobId, String>()
    val added = mutableListOf<PrinterInfo>()
    val removed = mutableListOf<PrinterId>()

    init {
        // Idling the main looper lets the service handle setClient before any job is queued.
        binder.setClient(this)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A queued job's info, as the spooler hands it to the service. */
    fun job(printer: String, copies: Int, pages: Array<PageRange> = arrayOf(PageRange.ALL_PAGES)): PrintJobInfo {
        val info = PrintJobInfo()
        info.id = PrintJobId()
        info.label = "labels"
        info.printerId = service.generatePrinterId(printer)
        info.state = PrintJobInfo.STATE_QUEUED
        info.copies = copies
        info.pages = pages
        info.attributes = PrintAttributes.Builder().build()
        info.documentInfo = PrintDocumentInfo.Builder("labels.pdf").build()
        // Registered before the service sees the job, because setPrintJobState and state look the
        // id up with !!.
        jobs[info.id] = info
        return info
    }

    fun queue(printer: String, copies: Int, pages: Array<PageRange> = arrayOf(PageRange.ALL_PAGES)): PrintJobInfo {
        val info = job(printer, copies, pages)
        binder.onPrintJobQueued(info)
        // Lets the service take the job on the main thread. Printing itself may continue in the
        // background, which is why the tests use waitFor.
        shadowOf(Looper.getMainLooper()).idle()
        return info
    }

    /**
     * Throws for a job this Spooler did not create.
     */
    fun state(job: PrintJobInfo) = jobs[job.id]!!.state

    override fun getPrintJobInfos(): List<PrintJobInfo> = jobs.values.toList()
    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]
    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        jobs[id]!!.state = state
        // A null error keeps any error already recorded for the job.
        if (error != null) errors[id] = error
        return true
    }
    override fun setPrintJobTag(id: PrintJobId, tag: String?) = true
    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        // Every job receives the same document.
        FileOutputStream(fd.fileDescriptor).apply { write(document); flush() }
    }
    override fun setProgress(id: PrintJobId, progress: Float) {}
    override fun setStatus(id: PrintJobId, status: CharSequence?) {}
    override fun setStatusRes(id: PrintJobId, res: Int, pkg: CharSequence?) {}
    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        @Suppress("UNCHECKED_CAST")
        added += printers.list as List<PrinterInfo>
    }
    override fun onPrintersRemoved(ids: ParceledListSlice<*>) {
        @Suppress("UNCHECKED_CAST")
        removed += ids.list as List<PrinterId>
    }
    override fun onCustomPrinterIconLoaded(id: PrinterId, icon: Icon?) {}
}
