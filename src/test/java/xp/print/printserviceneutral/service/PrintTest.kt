/*
 * End-to-end Robolectric tests of printing. Each test draws a PDF with pdf, registers a printer
 * with storePrinter and queues a job through a Spooler. It then decodes what reached the printer:
 * a loopback Listener for network printers, or the shadow Bluetooth socket and USB connection for
 * the others. TSPL output is split at each page's BITMAP header and checked byte by byte against
 * pageBlack. ZPL graphics are base64 decoded and inflated first. Koin is stopped after every test.
 */
package xp.print.printserviceneutral.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.print.PageRange
import android.print.PrintJobInfo
import android.util.Base64
import app.printer.BasePrinter
import app.printer.BluetoothPrinter
import app.printer.NetworkPrinter
import app.printer.UsbPrinter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import printer3.PrinterAttr
import printer3.PrinterSettings
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.Inflater
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    @After
    fun stop() = stopKoin()

    private val app = RuntimeEnvironment.getApplication()

    // 203 x 101 points on a 2000 x 1000 mil label at 203 dpi render at twice the size: 406 x 202 dots,
    // 50 bytes a row. Page 1 is black on its left 200 dots, page 2 on its top 100 rows.
    private val twoPages = pdf(203f, 101f, listOf(floatArrayOf(0f, 0f, 100f, 101f)), listOf(floatArrayOf(0f, 0f, 203f, 50f)))
    /**
     * One predicate per page of twoPages, taking a row and a byte column. On page 1, 25 bytes make
     * up the 200 black dots. On page 2, the black part is the top 100 rows.
     */
    private val pageBlack = listOf({ row: Int, column: Int -> column < 25 }, { row: Int, column: Int -> row < 100 })

    /**
     * Only the name, halftone, negative, instruction (1 gives ZPL, 0 TSPL) and paper type vary.
     * The fixed values yield the setup lines that assertTsplJob expects, such as DENSITY 8 and GAP
     * 3 mm.
     */
    private fun settings(name: String, instruction: Int = 0, paperType: Int = 1, halftone: Boolean = false, negative: Boolean = false) =
        PrinterSettings(name, halftone, true, false, negative, instruction, 8, 3, 2, paperType, 3, 2, 60)

    /**
     * Every printer gets a 2000 x 1000 mil medium at 203 dpi. type picks the connection as these
     * tests use it (0 Bluetooth, 1 network, 2 USB), and address is where the printer connects.
     */
    private fun attr(name: String, type: Int, address: String) = PrinterAttr(name, "2.0", 2000.0, 1000.0, 203, type, address, 0)

    /** The TSPL BITMAP data after each header, as rows x 50 bytes. */
    private fun tsplBitmaps(out: String, header: String, rows: Int) = out.split(header).drop(1).map { it.substring(0, 50 * rows) }

    /**
     * Checks every byte of a rows x 50 bitmap. A byte whose dots are all black must equal
     * blackBit, and any other byte must equal its complement, so a byte with mixed dots fails. For
     * TSPL, blackBit is 0 and an all-white byte is 0xFF.
     */
    private fun assertBits(data: String, rows: Int, blackBit: Int, black: (Int, Int) -> Boolean) {
        for (row in 0 until rows) for (column in 0 until 50) {
            val expected = if (black(row, column)) blackBit else blackBit xor 0xFF
            // The data was decoded as ISO-8859-1, so each char's code is exactly one byte, 0 to
            // 255.
            assertEquals("row $row column $column", expected, data[row * 50 + column].code)
        }
    }

    private fun assertTsplJob(out: String) {
        // The setup lines come once, before the first page.
        assertTrue(out, out.startsWith("GAP 3 mm,0 mm\r\nDIRECTION 1,0\r\nDENSITY 8\r\nSPEED 2\r\nSET RIBBON ON\r\nSET TEAR ON\r\n"))
        val header = "SIZE 50 mm,25 mm\r\nCLS\r\nBITMAP 0,0,50,202,0,"
        val pages = tsplBitmaps(out, header, 202)
        assertEquals(2, pages.size)
        // TSPL: a black dot clears its bit
        pages.forEachIndexed { i, data -> assertBits(data, 202, 0, pageBlack[i]) }
        // Each page's bitmap is followed directly by PRINT 2, the job's copy count.
        assertEquals(2, out.split(header).drop(1).count { it.substring(50 * 202).startsWith("\r\nPRINT 2\r\n") })
    }

    /**
     * Drains the stream on a daemon thread so a blocking read never holds up the test. The bytes
     * are appended under the buffer's own lock, and end of stream or any exception ends the thread
     * quietly.
     */
    private fun collect(input: InputStream): ByteArrayOutputStream {
        val bytes = ByteArrayOutputStream()
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    synchronized(bytes) { bytes.write(buffer, 0, n) }
                }
            } catch (e: Exception) {
            }
        }
        return bytes
    }

    /**
     * Takes the same lock as the reader thread, so a buffer that is partly written is never read.
     */
    private fun text(bytes: ByteArrayOutputStream) = synchronized(bytes) { bytes.toString(Charsets.ISO_8859_1.name()) }

    /** Prints the document on a network printer with these settings; what it received once the job is complete and done holds. */
    private fun printOnNetwork(settings: PrinterSettings, document: ByteArray, copies: Int, pages: Array<PageRange> = arrayOf(PageRange.ALL_PAGES), done: (String) -> Boolean): String =
        Listener().use { printer ->
            storePrinter(attr(settings.name, 1, printer.address), settings)
            val spooler = Spooler(document)
            val job = spooler.queue(settings.name, copies, pages)
            // COMPLETED can be reported before the listener has read every byte, so the caller's
            // done check on the received text must also hold.
            waitFor("the job to complete") { spooler.state(job) == PrintJobInfo.STATE_COMPLETED && done(printer.received()) }
            printer.received()
        }

    /** A device bonded to the enabled Bluetooth adapter. */
    private fun bondedDevice(): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // The fixed address lets attr name the same device that the adapter reports as bonded.
        return adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(adapter).setBondedDevices(setOf(it)) }
    }

    @Test
    fun printsEachPageInTsplToANetworkPrinter() {
        // Two pages print with two copies each, so the text splits into three pieces at PRINT 2.
        assertTsplJob(printOnNetwork(settings("net"), twoPages, 2) { it.split("PRINT 2\r\n").size == 3 })
    }

    @Test
    fun printsEachPageInZplWithCompressedGraphics() {
        // Done once three ^XZ lines have arrived, one closing the setup block and one for each of
        // the two pages, which gives four pieces.
        val out = printOnNetwork(settings("zpl", instruction = 1), twoPages, 2) { it.split("^XZ\r\n").size == 4 }
        assertTrue(out, out.startsWith("^XA\r\n^LH0,0\r\n^MNY\r\n^PON\r\n^PMN\r\n^MD8\r\n^PR2\r\n^MTT\r\n^MMT,N\r\n^XZ\r\n"))
        // 10100 is 50 bytes times 202 rows. :Z64: marks data that is compressed and base64
        // encoded, which the loop undoes.
        val pages = out.split("^XA\n^PW406\r\n^LL203\r\n^FO0,0\r\n^GFA,10100,10100,50,:Z64:").drop(1)
        assertEquals(2, pages.size)
        pages.forEachIndexed { i, page ->
            val inflater = Inflater().apply { setInput(Base64.decode(page.substringBefore("\n"), Base64.DEFAULT)) }
            // inflate must yield exactly 10100 bytes, one for each byte of the bitmap.
            val data = ByteArray(10100).also { assertEquals(10100, inflater.inflate(it)) }
            // ZPL: a black dot sets its bit
            assertBits(String(data, Charsets.ISO_8859_1), 202, 0xFF, pageBlack[i])
            // After its graphic, each page asks for 2 copies and closes its label.
            assertTrue(page.substringAfter("\n").startsWith("^PQ2,0,1,N\r\n^XZ\r\n"))
        }
    }

    @Test
    fun paperType4TrimsEachLabelAndEndsTheJobWithOneShortLabel() {
        // A band 50 points tall, starting 25 points down, the same on both pages.
        val inked = listOf(floatArrayOf(0f, 25f, 203f, 50f))
        // Done at three PRINT 1 lines or more: two labels plus the short label.
        val out = printOnNetwork(settings("roll", paperType = 4), pdf(203f, 101f, inked, inked), 1) { it.split("PRINT 1\r\n").size >= 4 }
        // Paper type 4 sets a zero gap, unlike the GAP 3 mm of the other jobs.
        assertTrue(out, out.startsWith("GAP 0,0\r\n"))
        // rows 50 to 149 carry ink: each label is those 100 rows
        val pages = tsplBitmaps(out, "SIZE 50 mm,12 mm\r\nCLS\r\nBITMAP 0,0,50,100,0,", 100)
        assertEquals(2, pages.size)
        // Every byte is 0, all black, because the blank rows above and below the band were cut
        // off.
        pages.forEach { assertBits(it, 100, 0) { _, _ -> true } }
        // the short label follows the last page's PRINT only
        val shortLabel = "SIZE 50 mm,3 mm\r\nCLS\r\nPRINT 1\r\n"
        assertEquals(out, 2, out.split(shortLabel).size)
        // The short label also ends the output: nothing follows it.
        assertTrue(out, out.endsWith("\r\nPRINT 1\r\n$shortLabel"))
    }

    @Test
    fun paperType4KeepsALabelInkedFromEdgeToEdge() {
        // all ink: black as printed, white when negative; either way no row is blank to trim
        val inked = pdf(203f, 101f, listOf(floatArrayOf(0f, 0f, 203f, 101f)))
        for (negative in listOf(false, true)) {
            // Done once the output ends with the short label, which paper type 4 sends last.
            val out = printOnNetwork(settings("edge$negative", paperType = 4, negative = negative), inked, 1) { it.endsWith("SIZE 50 mm,3 mm\r\nCLS\r\nPRINT 1\r\n") }
            // There is a single page, still 202 rows at the full 25 mm, because no row was
            // trimmed.
            val label = tsplBitmaps(out, "SIZE 50 mm,25 mm\r\nCLS\r\nBITMAP 0,0,50,202,0,", 202).single()
            // With negative, every dot is white, so each byte is 0xFF.
            assertBits(label, 202, 0) { _, _ -> !negative }
        }
    }

    @Test
    fun aWriteErrorFailsItsJobAndTheQueuedJobPrintsOnANewConnection() {
        Listener().use { listener ->
            storePrinter(attr("net", 1, listener.address), settings("net"))
            // The live printer object the manager built; its stream is replaced below.
            val printer = manager().getPrinter("net")!!
            // a dropped connection: writing to it and closing it both fail
            printer.outputStream = object : OutputStream() {
                override fun write(b: Int) = throw IOException("broken pipe")
                override fun close() = throw IOException("broken pipe")
            }
            val spooler = Spooler(twoPages)
            val failed = spooler.job("net", 2)
            val queued = spooler.job("net", 2)
            // Both jobs are handed to the binder back to back, with no looper idle in between.
            spooler.binder.onPrintJobQueued(failed)
            spooler.binder.onPrintJobQueued(queued)
            // The queued job can reach the listener only on a new connection, since writing to and
            // closing the first stream both fail.
            waitFor("the queued job") { spooler.state(queued) == PrintJobInfo.STATE_COMPLETED && listener.received().split("PRINT 2\r\n").size >= 3 }
            assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(failed))
            assertTsplJob(listener.received())
            // Once both jobs are done, the printer holds no job.
            assertTrue(BasePrinter.`access$getJobs$p`(printer).isEmpty())
        }
    }

    @Test
    fun aPrinterItsAttributesAndItsSettingsHashByName() {
        val printer = NetworkPrinter("net", attr("net", 1, "127.0.0.1:9100"), settings("net"))
        val printers = hashSetOf<BasePrinter>(printer)
        printer.outputStream = ByteArrayOutputStream()
        // The printer is still found after its outputStream changed, so its hash does not depend
        // on the stream.
        assertTrue(printer in printers)
        // A printer with a different address and instruction but the same name counts as the same
        // printer.
        assertTrue(NetworkPrinter("net", attr("net", 1, "127.0.0.1:9101"), settings("net", instruction = 1)) in printers)
        // Two attributes with the same name collapse to one entry, despite different types and
        // addresses.
        assertEquals(1, hashSetOf(attr("net", 1, "127.0.0.1:9100"), attr("net", 0, "00:11:22:33:44:55")).size)
        assertEquals(1, hashSetOf(settings("net"), settings("net", paperType = 4)).size)
    }

    @Test
    fun bluetoothAndUsbPrintersReceiveTheJobThroughTheirConnections() {
        val device = bondedDevice()
        // Collects what is written to the shadow RFCOMM socket for this device and
        // BluetoothPrinter's UUID.
        val bluetooth = collect(shadowOf(device.createRfcommSocketToServiceRecord(BluetoothPrinter.getUuid())).outputStreamSink)

        // A printer-class interface with a bulk IN endpoint (0x81) and a bulk OUT endpoint (0x01),
        // each with 64-byte packets.
        val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        // Vendor 1155 and product 8211. The stored address below writes them as product&vendor,
        // 8211&1155.
        val usbDevice: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 8211, 0, 0, 0, "m", "p", "1", arrayOf(configuration), "s", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "s"
        })
        // true gives the app permission to use the device.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(usbDevice, true)

        storePrinter(attr("bt", 0, device.address), settings("bt"))
        storePrinter(attr("usb", 2, "8211&1155"), settings("usb"))
        val spooler = Spooler(twoPages)
        val btJob = spooler.queue("bt", 2)
        waitFor("the Bluetooth job") { spooler.state(btJob) == PrintJobInfo.STATE_COMPLETED && text(bluetooth).split("PRINT 2\r\n").size == 3 }
        assertTsplJob(text(bluetooth))

        val usbPrinter = manager().getPrinter("usb") as UsbPrinter
        val usbJob = spooler.queue("usb", 2)
        // Robolectric makes the data pipe when the interface is claimed, after the connection is set
        waitFor("the USB stream") { usbPrinter.outputStream != null }
        val usb = collect(shadowOf(usbPrinter.connection).outgoingDataStream)
        waitFor("the USB job") { spooler.state(usbJob) == PrintJobInfo.STATE_COMPLETED && text(usb).split("PRINT 2\r\n").size == 3 }
        assertTsplJob(text(usb))
    }

    @Test
    fun aBluetoothPrinterThatCannotConnectFailsTheJobAndSaysSo() {
        val device = bondedDevice()
        // Robolectric's socket throws its connect exception once closed
        val socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.getUuid())
        shadowOf(socket).setConnectException(IOException("switched off"))
        socket.close()

        storePrinter(attr("bt", 0, device.address), settings("bt"))
        val spooler = Spooler(twoPages)
        val job = spooler.queue("bt", 1)
        waitFor("the job to fail") { spooler.state(job) == PrintJobInfo.STATE_FAILED }
        // The job's error is the app's printError text, while the toast names the printer.
        assertEquals(app.getString(xp.print.printserviceneutral.R.string.printError), spooler.errors[job.id])
        assertEquals("\"bt\" printer: connection failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRawLabelReachesThePrinterUnchanged() {
        Listener().use { printer ->
            storePrinter(attr("net", 1, printer.address), settings("net"))
            // The expected bytes are the companion's initScript.
            val script = BasePrinter.Companion(null).initScript
            assertTrue(manager().enqueueLabel(script, "net"))
            // Done once exactly as many bytes as the script holds have arrived; the next line
            // checks that they match.
            waitFor("the script") { printer.received().length == script.size }
            assertEquals(String(script, Charsets.ISO_8859_1), printer.received())
            // A printer name that was never stored is refused with false.
            assertFalse(manager().enqueueLabel(script, "unknown"))
        }
    }

    @Test
    fun cancellingStopsTheTaskAndCancelsTheJob() {
        Listener().use { printer ->
            storePrinter(attr("net", 1, printer.address), settings("net"))
            val spooler = Spooler(twoPages)
            val job = spooler.job("net", 1)
            // the cancel arrives before the service's main thread first handles the queued job
            spooler.binder.onPrintJobQueued(job)
            spooler.binder.requestCancelPrintJob(job)
            waitFor("the cancel") { spooler.state(job) == PrintJobInfo.STATE_CANCELED }
            // the setup lines and the first page's header go out; the stopped task renders no page
            waitFor("the first page's header") { printer.received().contains("page:") }
            // Gives a task that was not stopped time to send a BITMAP before checking that none
            // arrived.
            Thread.sleep(500)
            assertFalse(printer.received().contains("BITMAP"))
        }
        // The Listener is closed by now, and this Spooler asks for a printer name that was never
        // stored.
        val spooler = Spooler(twoPages)
        val gone = spooler.queue("gone", 1)
        // The job has already failed once queue returns, with no wait.
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(gone))
        assertEquals("printer has been removed!", spooler.errors[gone.id])
    }

    @Test
    fun ditheringThresholdAndNegativeDecideTheDots() {
        // a grey page of luminance 102: black under the threshold, about 60 % black dots when dithered
        val document = pdf(203f, 101f, listOf(floatArrayOf(0f, 0f, 203f, 101f)), ink = 0.4f)
        val blackShares = listOf(false to false, false to true, true to false, true to true).map { (halftone, negative) ->
            val out = printOnNetwork(settings("p$halftone$negative", halftone = halftone, negative = negative), document, 1) { it.endsWith("PRINT 1\r\n") }
            val data = tsplBitmaps(out, "BITMAP 0,0,50,202,0,", 202).single()
            // TSPL clears a bit for each black dot, so 8 minus the set bits counts a byte's black
            // dots. The sum is divided by the 50 x 8 x 202 dots of the page.
            data.sumOf { 8 - Integer.bitCount(it.code) } / (50.0 * 8 * 202)
        }
        // Threshold only: grey 102 falls under it, so every dot is black, and negative turns all
        // of them white.
        assertEquals(1.0, blackShares[0], 0.0)
        assertEquals(0.0, blackShares[1], 0.0)
        // both ditherers spread the grey over about 60 % black dots, neither inverts
        assertEquals(0.6, blackShares[2], 0.05)
        assertEquals(0.6, blackShares[3], 0.1)
    }

    @Test
    fun onlyTheSelectedPagesPrintAndEachCopyCountsDown() {
        // PageRange(1, 1) is zero-based, so only the second page prints, three copies of it.
        val out = printOnNetwork(settings("net"), twoPages, 3, arrayOf(PageRange(1, 1))) { it.endsWith("PRINT 3\r\n") }
        val pages = tsplBitmaps(out, "BITMAP 0,0,50,202,0,", 202)
        assertEquals(1, pages.size)
        assertBits(pages[0], 202, 0, pageBlack[1])
    }

    @Test
    fun aPrinterThatCannotBeReachedFailsTheJob() {
        // The port is taken and then freed, so nothing listens at that address when the printer
        // tries to connect.
        val closedPort = Listener().use { it.address }
        storePrinter(attr("off", 1, closedPort), settings("off"))
        val spooler = Spooler(twoPages)
        val job = spooler.queue("off", 1)
        waitFor("the job to fail") { spooler.state(job) == PrintJobInfo.STATE_FAILED }
        // An unreachable printer fails with the same printError text as a Bluetooth connect
        // failure.
        assertEquals(app.getString(xp.print.printserviceneutral.R.string.printError), spooler.errors[job.id])
    }
}
