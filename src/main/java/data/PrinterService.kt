package data

import app.printer.BasePrinter
import app.printer.PrinterManager

/**
 * What the screens need of the printers: the current list, the manager, and the printer picked
 * for deletion, whose stored rows go when its name is handed over.
 */
class PrinterService(private val manager: PrinterManager) {
    private var selectedName: String? = null
    private var selectedType = -1

    fun printers(): List<BasePrinter> = manager.allPrinters

    fun printerManager(): PrinterManager = manager

    fun setSelectedName(name: String) {
        selectedName = name
        manager.removePrinter(name)
        manager.removeSettingsPrinter(name)
    }

    fun setSelectedType(type: Int) {
        selectedType = type
    }
}
