/*
 * Robolectric tests of the print service's discovery session, driven through the Spooler's binder.
 * Printers stored through the manager must appear with their media size, resolution and monochrome
 * mode, and printers stored or removed during a session must come and go. A settings change must
 * rebuild a printer exactly once, and validation must withdraw a printer the manager dropped.
 * State tracking must turn unavailable while nothing listens on the printer's port, and idle once
 * something does.
 */
package xp.print.printserviceneutral.service

import android.print.PrintAttributes
import android.print.PrinterInfo
import app.printer.BasePrinter
import app.printer.PrinterManager
import discovery.EscPrinterDiscovery
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import printer3.PrinterAttr
import printer3.PrinterSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @After
    fun stop() {
        stopKoin()
        // Resets the Rx plugins because one test swaps the computation scheduler.
        RxJavaPlugins.reset()
    }

    /**
     * Only the paper type varies; the other values match the defaults the config screen uses for a
     * new printer.
     */
    private fun settings(name: String, paperType: Int) = PrinterSettings(name, false, false, false, false, 0, 99, 0, 0, paperType, 2, 0, 60)

    private fun startedSession(): Spooler = Spooler().apply {
        binder.createPrinterDiscoverySession()
        binder.startPrinterDiscovery(arrayListOf())
        waitFor("the session") { true }
    }

    @Test
    fun aSessionReportsTheStoredPrintersWithTheirMediaResolutionAndMonochrome() {
        storePrinter(PrinterAttr("roll", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0), settings("roll", 4))
        storePrinter(PrinterAttr("inch", "1.5", 1500.0, 1000.0, 300, 1, "127.0.0.1:9100", 1), settings("inch", 0))
        val spooler = startedSession()
        val byName = spooler.added.associateBy { it.name }
        assertEquals(setOf("roll", "inch"), byName.keys)
        // For "roll", units 0 label the 2000-mil width as 2.0 × 25.4 = 50.80 mm, and paper type 4
        // replaces the 1000-mil height with 69999.
        val roll = byName.getValue("roll").capabilities!!
        // units 0 label the width in millimetres; paper type 4 is a long label
        assertEquals(listOf(PrintAttributes.MediaSize("2.0", "50.80", 2000, 69999)), roll.mediaSizes)
        assertEquals(listOf(PrintAttributes.Resolution("2.0", "2.0", 203, 203)), roll.resolutions)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, roll.colorModes)
        val inch = byName.getValue("inch").capabilities!!
        // Units 1 label the width in inches, "1.50", and paper type 0 keeps the stored 1000-mil
        // height.
        assertEquals(listOf(PrintAttributes.MediaSize("1.5", "1.50", 1500, 1000)), inch.mediaSizes)
        assertEquals(300, inch.resolutions.single().horizontalDpi)
        // A stored printer is reported idle before any state tracking.
        assertEquals(PrinterInfo.STATUS_IDLE, byName.getValue("roll").status)
    }

    @Test
    fun printersAddedAndRemovedWhileTheSessionRunsComeAndGo() {
        val spooler = startedSession()
        storePrinter(PrinterAttr("new", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0), settings("new", 0))
        // distinct allows the printer to be reported more than once.
        assertEquals(listOf("new"), spooler.added.map { it.name }.distinct())
        manager().removePrinter("new")
        manager().removeSettingsPrinter("new")
        waitFor("the removal") { spooler.removed.isNotEmpty() }
        // A removal is reported by the id the service derives from the printer's name.
        assertEquals(listOf(spooler.service.generatePrinterId("new")), spooler.removed)
    }

    @Test
    fun aSettingsChangeRebuildsThePrinterOnceWhateverWasStoredBefore() {
        storePrinter(PrinterAttr("a", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0), settings("a", 0))
        storePrinter(PrinterAttr("b", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9101", 0), settings("b", 0))
        val changed = mutableListOf<String>()
        manager().addListener(object : PrinterManager.PrinterListener {
            override fun onPrinterRemoved(printer: BasePrinter) {}
            override fun onPrinterAdded(printer: BasePrinter) {}
            override fun onPrinterChanged(printer: BasePrinter) { changed += printer.printerName }
        })
        manager().addSettingsPrinter(settings("a", 4))
        waitFor("the rebuilt printer") { manager().getPrinter("a")?.settings?.papertype == 4 }
        // Waits half a second more, so any extra rebuild of "a" would be counted.
        val quiet = System.currentTimeMillis() + 500
        waitFor("the rebuilds to settle") { System.currentTimeMillis() > quiet }
        assertEquals(changed.toString(), 1, changed.count { it == "a" })
    }

    @Test
    fun validationWithdrawsAPrinterTheManagerNoLongerKnows() {
        storePrinter(PrinterAttr("ghost", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0), settings("ghost", 0))
        val spooler = startedSession()
        // the session no longer hears the manager, so only validation can tell it the printer went
        val session = PrinterManager.getListeners(manager()).filterIsInstance<EscPrinterDiscovery>().single()
        manager().removeListener(session)
        manager().removePrinter("ghost")
        waitFor("the manager to drop it") { manager().getPrinter("ghost") == null }
        assertTrue(spooler.removed.isEmpty())
        // Validating an id the manager no longer has makes the session withdraw it.
        spooler.binder.validatePrinters(arrayListOf(spooler.service.generatePrinterId("ghost")))
        waitFor("the withdrawal") { spooler.removed == listOf(spooler.service.generatePrinterId("ghost")) }
    }

    @Test
    fun trackingReportsUnavailableWhileTheStreamFailsAndIdleOnceItOpens() {
        val clock = TestScheduler()
        // The computation scheduler becomes a TestScheduler, so timed work on it runs only when
        // advanceTimeBy moves the clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Opens a listener only to learn a free port, then closes it, so nothing answers there at
        // first.
        val port = Listener().use { it.port }
        storePrinter(PrinterAttr("net", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:$port", 0), settings("net", 0))
        val spooler = startedSession()
        val id = spooler.service.generatePrinterId("net")
        spooler.binder.startPrinterStateTracking(id)
        waitFor("tracking") { true }
        // After three seconds with no listener, the printer must turn unavailable.
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        waitFor("unavailable") { spooler.added.last().status == PrinterInfo.STATUS_UNAVAILABLE }
        // Listening on the same port again must bring the printer back to idle after the next
        // three seconds.
        Listener(port).use {
            clock.advanceTimeBy(3, TimeUnit.SECONDS)
            waitFor("idle") { spooler.added.last().status == PrinterInfo.STATUS_IDLE }
        }
    }
}
