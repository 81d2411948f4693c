/*
 * Handles one loaded settings value for one stored printer. It builds a handler from the printer's
 * attributes and settings, stores it in the manager's map under the attribute name, and tells
 * every listener. If a handler already exists under that name, the old one is closed first and
 * listeners get onPrinterChanged; otherwise they get onPrinterAdded. PrinterManager calls it each
 * time a printer's settings query emits.
 */
package app.printer;

import printer3.PrinterAttr;
import printer3.PrinterSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Iterator;

final class PrinterLoadHandler extends Lambda implements Function1 {
    final PrinterManager manager;
    final PrinterAttr printerAttr;

    PrinterLoadHandler(PrinterManager manager, PrinterAttr printerAttr) {
        super(1);
        this.manager = manager;
        this.printerAttr = printerAttr;
    }

    public final void onSettingsLoaded(PrinterSettings printerSettings) {
        // containsKey counts a name mapped to null as existing; in that case there is nothing to
        // close, but listeners still get onPrinterChanged.
        if (PrinterManager.getPrinters(this.manager).containsKey(this.printerAttr.getName())) {
            BasePrinter oldPrinter = (BasePrinter) PrinterManager.getPrinters(this.manager).get(this.printerAttr.getName());
            if (oldPrinter != null) {
                oldPrinter.close();
            }

            // A null settings value throws here, before the map is updated.
            Intrinsics.checkNotNull(printerSettings);
            PrinterManager.getPrinters(this.manager).put(this.printerAttr.getName(), PrinterManager.newPrinterHandler(this.manager, this.printerAttr, printerSettings));

            Iterator iterator = PrinterManager.getListeners(this.manager).iterator();

            while (iterator.hasNext()) {
                PrinterManager.PrinterListener cb = (PrinterManager.PrinterListener) iterator.next();
                // Each lookup returns the handler stored just above, so every listener receives
                // the same new instance.
                Object printer = PrinterManager.getPrinters(this.manager).get(this.printerAttr.getName());
                Intrinsics.checkNotNull(printer);
                cb.onPrinterChanged((BasePrinter) printer);
            }
        } else {
            Intrinsics.checkNotNull(printerSettings);
            PrinterManager.getPrinters(this.manager).put(this.printerAttr.getName(), PrinterManager.newPrinterHandler(this.manager, this.printerAttr, printerSettings));

            Iterator iterator = PrinterManager.getListeners(this.manager).iterator();

            while (iterator.hasNext()) {
                PrinterManager.PrinterListener cb = (PrinterManager.PrinterListener) iterator.next();
                Object printer = PrinterManager.getPrinters(this.manager).get(this.printerAttr.getName());
                Intrinsics.checkNotNull(printer);
                cb.onPrinterAdded((BasePrinter) printer);
            }
        }

    }

    @Override
    public Object invoke(Object settings) {
        this.onSettingsLoaded((PrinterSettings) settings);
        return Unit.INSTANCE;
    }
}
