/*
 * Thin layer over one PrinterManager for the screens; the printer list and the manager pass
 * straight through.
 */
package data

import app.printer.BasePrinter
import app.printer.PrinterManager

/**
 * What the screens need of the printers: the current list, the manager, and the printer picked
 * for deletion, whose stored rows go when its name is handed over.
 */
class PrinterService(private val manager: PrinterManager) {
    fun printers(): List<BasePrinter> = manager.allPrinters

    fun printerManager(): PrinterManager = manager

    /**
     * Handing over a name deletes both that printer's attribute row and its settings row.
     */
    fun setSelectedName(name: String) {
        manager.removePrinter(name)
        manager.removeSettingsPrinter(name)
    }

    /** The picked printer's connection type; its rows go by name alone, so this changes nothing. */
    fun setSelectedType(type: Int) {
    }
}
