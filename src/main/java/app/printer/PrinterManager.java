package app.printer;

import printer3.PrinterAttr;
import printer3.PrinterAttrDao;
import printer3.PrinterSettings;
import printer3.PrinterSettingsDao;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.print.PrinterId;
import android.printservice.PrintJob;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a map of printer handlers, keyed by name, in step with the stored printer rows. Registered
 * listeners hear of additions, changes and removals.
 */
public final class PrinterManager {
    private static final m0.r_2 scheduler;
    private static final ExecutorService executor;
    public static final PrinterManager.Companion Companion;

    static {
        Companion = new PrinterManager.Companion((DefaultConstructorMarker) null);
        // Pool size is the processor count plus one; for example, 9 threads on an 8-core device.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
        // Built from the executor, so it must be assigned after it.
        scheduler = I0.a_2.b(executor);
    }

    private final PrinterAttrDao database;
    private final PrinterSettingsDao settingsDatabase;
    private final String tag;
    /**
     * addListener keeps this free of duplicates.
     */
    private final ArrayList listeners;
    private p0.c_2 loadDisposable;
    private p0.c_2 queryDisposable;
    private boolean debug;
    /**
     * Keyed by PrinterAttr.getName(). Job lookups use the job's printer local id, so they find a
     * printer only when that id equals a stored name.
     */
    private HashMap printers;

    public PrinterManager(PrinterAttrDao mDatabase, PrinterSettingsDao mSettingsDatabase) {
        Intrinsics.checkNotNullParameter(mDatabase, "mDatabase");
        Intrinsics.checkNotNullParameter(mSettingsDatabase, "mSettingsDatabase");
        this.database = mDatabase;
        this.settingsDatabase = mSettingsDatabase;
        this.tag = "PrinterManager";
        this.printers = new HashMap();

        this.listeners = new ArrayList();
        m0.m_2 query = mDatabase.getAll().o(I0.a_2.c()).i(o0.a_2.a());

        final class PrinterQueryHandler extends Lambda implements Function1 {
            PrinterQueryHandler() {
                super(1);
            }

            /**
             * Runs for each list of stored printers. It first starts a settings load for every
             * row, then drops map entries whose attributes are absent from the list.
             */
            public final void onQueryResult(List list) {
                if (PrinterManager.isDebug(PrinterManager.this)) {
                    Log.i(PrinterManager.getTag(PrinterManager.this), "PrinterManager query result:" + list.size());
                }
                Intrinsics.checkNotNull(list);
                PrinterManager manager = PrinterManager.this;
                // Load the settings of every stored printer and build its handler once they arrive
                for (PrinterAttr printerAttr : (List<PrinterAttr>) list) {
                    m0.m_2 settingsQuery = PrinterManager.getSettingsDatabase(manager).getByName(printerAttr.getName()).o(I0.a_2.c()).i(o0.a_2.a());
                    Function1 loadHandler = new PrinterLoadHandler(manager, printerAttr);
                    PrinterManager.setQueryDisposable(manager, settingsQuery.k(settings -> invokeLoadHandler(loadHandler, settings)));
                }
                // Drop printers that are no longer in the database
                ArrayList removed = new ArrayList();
                Iterable current = PrinterManager.getPrinters(PrinterManager.this).values();
                Intrinsics.checkNotNullExpressionValue(current, "<get-values>(...)");
                for (BasePrinter printer : (Iterable<BasePrinter>) current) {
                    // Matching relies on PrinterAttr equality against each printer's getAttr().
                    if (!list.contains(printer.getAttr())) {
                        removed.add(printer);
                    }
                }
                for (BasePrinter printer : (ArrayList<BasePrinter>) removed) {
                    Iterator iterator = PrinterManager.getListeners(manager).iterator();
                    while (iterator.hasNext()) {
                        ((PrinterListener) iterator.next()).onPrinterRemoved(printer);
                    }
                    PrinterManager.getPrinters(manager).remove(printer.getName());
                }
            }

            @Override
            public Object invoke(Object result) {
                onQueryResult((List) result);
                return Unit.INSTANCE;
            }
        }
        Function1 resultHandler = new PrinterQueryHandler();
        r0.c_2 onResult = result -> invokeQueryResult(resultHandler, result);

        final class PrinterLoadErrorHandler extends Lambda implements Function1 {
            PrinterLoadErrorHandler() {
                super(1);
            }

            public final void onError(Throwable error) {
                Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterManager query error, " + error.getMessage());
            }

            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }
        }
        Function1 errorHandler = new PrinterLoadErrorHandler();
        // Result, error and completion handlers. Errors are always logged; completion is logged
        // only in debug mode.
        this.loadDisposable = query.l(onResult, error -> invokeQueryError(errorHandler, error), () -> logQueryComplete(this));
    }

    /**
     * Type 0 is Bluetooth, 1 network and 2 USB; any other value falls back to Bluetooth.
     */
    private final BasePrinter createPrinterHandler(PrinterAttr printerAttr, PrinterSettings printerSettings) {
        int pos = printerAttr.getType();
        switch(pos) {
            case 0:
                BluetoothPrinter bluetoothPrinter = new BluetoothPrinter(printerAttr.getName(), printerAttr, printerSettings);
                return bluetoothPrinter;
            case 1:
                NetworkPrinter networkPrinter = new NetworkPrinter(printerAttr.getName(), printerAttr, printerSettings);
                return networkPrinter;
            case 2:
                UsbPrinter usbPrinter = new UsbPrinter(printerAttr.getName(), printerAttr, printerSettings);
                return usbPrinter;
            default:
                return new BluetoothPrinter(printerAttr.getName(), printerAttr, printerSettings);
        }
    }

    /**
     * These static accessors let PrinterLoadHandler and the local handler classes reach private
     * state.
     */
    public static final BasePrinter newPrinterHandler(PrinterManager manager, PrinterAttr printerAttr, PrinterSettings printerSettings) {
        return manager.createPrinterHandler(printerAttr, printerSettings);
    }

    public static final PrinterSettingsDao getSettingsDatabase(PrinterManager manager) {
        return manager.settingsDatabase;
    }

    private static final Integer deletePrinterRow(PrinterManager manager, String name) {
        return manager.database.deleteByName(name);
    }

    public static final boolean isDebug(PrinterManager manager) {
        return manager.debug;
    }

    public static final ArrayList getListeners(PrinterManager manager) {
        return manager.listeners;
    }

    public static final HashMap getPrinters(PrinterManager manager) {
        return manager.printers;
    }

    private static final Integer deleteSettingsRow(PrinterManager manager, String name) {
        return manager.settingsDatabase.deleteByName(name);
    }

    public final void addPrinter(PrinterAttr printer) {
        Intrinsics.checkNotNullParameter(printer, "printer");
        // The insert outcome only reaches the log. Errors are logged only in debug mode,
        // completion always.
        m0.b_2 query = this.database.insert(printer).e(I0.a_2.c());
        r0.a_2 onComplete = () -> logAddComplete(this);

        final class PrinterAddErrorHandler extends Lambda implements Function1 {
            PrinterAddErrorHandler() {
                super(1);
            }

            public final void onError(Throwable error) {
                if (PrinterManager.isDebug(PrinterManager.this)) {
                    Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterManager addPrinter error");
                }
            }

            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }
        }
        Function1 errorHandler = new PrinterAddErrorHandler();
        query.c(onComplete, error -> invokeAddError(errorHandler, error));
    }

    public static final void setQueryDisposable(PrinterManager manager, p0.c_2 disposable) {
        manager.queryDisposable = disposable;
    }

    public final void addSettingsPrinter(PrinterSettings printer) {
        Intrinsics.checkNotNullParameter(printer, "printer");
        // Same as addPrinter, but for the settings table.
        m0.b_2 query = this.settingsDatabase.insert(printer).e(I0.a_2.c());
        r0.a_2 onComplete = () -> logSettingsAddComplete(this);

        final class PrinterSettingsAddErrorHandler extends Lambda implements Function1 {
            PrinterSettingsAddErrorHandler() {
                super(1);
            }

            public final void onError(Throwable error) {
                if (PrinterManager.isDebug(PrinterManager.this)) {
                    Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterSettingsManager addPrinter error");
                }
            }

            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }
        }
        Function1 errorHandler = new PrinterSettingsAddErrorHandler();
        query.c(onComplete, error -> invokeSettingsAddError(errorHandler, error));
    }

    /**
     * Cancels the job on the printer registered under its printer local id. A null printer id, or
     * no printer under that id, throws.
     */
    public final void offerJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        Object printer = this.printers.get(job.getInfo().getPrinterId().getLocalId());
        Intrinsics.checkNotNull(printer);
        ((BasePrinter) printer).cancelJob(job);

    }

    public final boolean enqueueJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        PrinterId printerId = job.getInfo().getPrinterId();
        // A job without a printer id is looked up under null. Either miss returns false instead of
        // throwing.
        BasePrinter printer = (BasePrinter) this.printers.get(printerId != null ? printerId.getLocalId() : null);
        if (printer != null) {
            printer.enqueueJob(job);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends raw bytes to the named printer, or returns false when none is registered.
     */
    public final boolean enqueueLabel(byte[] job, String printerId) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(printerId, "printerId");
        BasePrinter printer = (BasePrinter) this.printers.get(printerId);
        if (printer != null) {
            printer.enqueueBytes(job);
            return true;
        } else {
            return false;
        }
    }

    public final BasePrinter getPrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return (BasePrinter) this.printers.get(name);
    }

    /**
     * Same result as getPrinter: null when no printer has this name.
     */
    public final BasePrinter findPrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.getPrinter(name);
    }

    public final List getAllPrinters() {
        Collection values = this.printers.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        return K0.j_2.x(values);
    }

    /**
     * A listener equal to one already registered is ignored, so each hears every event once.
     */
    public final void addListener(PrinterManager.PrinterListener cb) {
        Intrinsics.checkNotNullParameter(cb, "cb");
        if (!this.listeners.contains(cb)) {
            this.listeners.add(cb);
        }

    }

    /**
     * Only deletes the stored row by name; this method leaves the map and listeners unchanged.
     */
    public final void removePrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        m0.s_2 query = m0.s_2.d(() -> deletePrinterRow(this, name)).i(I0.a_2.c());

        final class PrinterRemoveCompleteHandler extends Lambda implements Function1 {
            PrinterRemoveCompleteHandler() {
                super(1);
            }

            public final void onComplete(Integer count) {
                // The deleted-row count is ignored, and completion is logged whether or not debug
                // is on.
                Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterManager removePrinter " + name + " complete");
            }

            @Override
            public Object invoke(Object count) {
                onComplete((Integer) count);
                return Unit.INSTANCE;
            }
        }
        Function1 completeHandler = new PrinterRemoveCompleteHandler();
        r0.c_2 onComplete = count -> invokeRemoveComplete(completeHandler, count);

        final class PrinterRemoveErrorHandler extends Lambda implements Function1 {
            PrinterRemoveErrorHandler() {
                super(1);
            }

            public final void onError(Throwable error) {
                if (PrinterManager.isDebug(PrinterManager.this)) {
                    Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterManager removePrinter " + name + " error");
                }
            }

            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }
        }
        Function1 errorHandler = new PrinterRemoveErrorHandler();
        query.g(onComplete, error -> invokeRemoveError(errorHandler, error));
    }

    /**
     * Same as removePrinter, but deletes the settings row.
     */
    public final void removeSettingsPrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        m0.s_2 query = m0.s_2.d(() -> deleteSettingsRow(this, name)).i(I0.a_2.c());

        final class PrinterSettingsRemoveCompleteHandler extends Lambda implements Function1 {
            PrinterSettingsRemoveCompleteHandler() {
                super(1);
            }

            public final void onComplete(Integer count) {
                Log.e(PrinterManager.getTag(PrinterManager.this), "PrinteSettingsrManager removePrinter " + name + " complete");
            }

            @Override
            public Object invoke(Object count) {
                onComplete((Integer) count);
                return Unit.INSTANCE;
            }
        }
        Function1 completeHandler = new PrinterSettingsRemoveCompleteHandler();
        r0.c_2 onComplete = count -> invokeSettingsRemoveComplete(completeHandler, count);

        final class PrinterSettingsRemoveErrorHandler extends Lambda implements Function1 {
            PrinterSettingsRemoveErrorHandler() {
                super(1);
            }

            public final void onError(Throwable error) {
                if (PrinterManager.isDebug(PrinterManager.this)) {
                    Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterSettingsManager removePrinter " + name + " error");
                }
            }

            @Override
            public Object invoke(Object error) {
                onError((Throwable) error);
                return Unit.INSTANCE;
            }
        }
        Function1 errorHandler = new PrinterSettingsRemoveErrorHandler();
        query.g(onComplete, error -> invokeSettingsRemoveError(errorHandler, error));
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public final void removeListener(PrinterManager.PrinterListener cb) {
        Intrinsics.checkNotNullParameter(cb, "cb");
        if (this.listeners.contains(cb)) {
            this.listeners.remove(cb);
        }

    }

    /**
     * These helpers forward a callback value to the matching Function1 handler.
     */
    private static final void invokeQueryResult(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void invokeQueryError(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void invokeLoadHandler(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void logQueryComplete(PrinterManager manager) {
        if (manager.debug) {
            Log.i(manager.tag, "PrinterManager query complete");
        }

    }

    public static final String getTag(PrinterManager manager) {
        return manager.tag;
    }

    private static final void invokeSettingsRemoveComplete(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void invokeSettingsRemoveError(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void invokeRemoveComplete(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void invokeRemoveError(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void invokeSettingsAddError(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void logSettingsAddComplete(PrinterManager manager) {
        Log.e(manager.tag, "PrinterSettingsManager addPrinter complete");
    }

    private static final void logAddComplete(PrinterManager manager) {
        Log.e(manager.tag, "PrinterManager addPrinter complete");
    }

    private static final void invokeAddError(Function1 handler, Object value) {
        handler.invoke(value);
    }

    /**
     * One scheduler is shared by all instances, built from the static executor.
     */
    public static final m0.r_2 getScheduler() {
        return scheduler;
    }

    public interface PrinterListener {
        void onPrinterRemoved(BasePrinter printer);

        void onPrinterAdded(BasePrinter printer);

        void onPrinterChanged(BasePrinter printer);
    }

    /**
     * Exposes the static scheduler. The marker constructor delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final m0.r_2 getScheduler() {
            return PrinterManager.getScheduler();
        }

        private Companion() {
        }
    }
}
