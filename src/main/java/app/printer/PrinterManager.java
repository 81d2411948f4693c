/*
 * Keeps an in-memory map from printer name to printer handler in step with the stored printer
 * records and their settings, and routes print jobs to those handlers. The constructor subscribes
 * to the full printer list. Each emitted list replaces all per-printer settings subscriptions,
 * whose results go through PrinterLoadHandler to create or replace handlers, and handlers whose
 * attributes left the list are dropped. Listeners hear of each add, change and removal. Writes and
 * deletes run on the RxJava io scheduler, list and settings results arrive on the Android main
 * thread, and a shared fixed thread pool scheduler is exposed to other code.
 */
package app.printer;

import printer3.PrinterAttr;
import printer3.PrinterAttrDao;
import printer3.PrinterSettings;
import printer3.PrinterSettingsDao;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.print.PrinterId;
import android.printservice.PrintJob;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PrinterManager {
    /**
     * Built once in the static initializer, so every manager shares the same pool and scheduler.
     */
    private static final Scheduler scheduler;
    private static final ExecutorService executor;
    public static final PrinterManager.Companion Companion;

    static {
        Companion = new PrinterManager.Companion((DefaultConstructorMarker) null);
        // Pool size is the processor count plus one; for example, 4 cores give 5 threads.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
        scheduler = Schedulers.from(executor);
    }

    /**
     * Printer attribute records. They are the source of the list subscription and the target of
     * insert and deleteByName.
     */
    private final PrinterAttrDao database;
    /**
     * Per-printer settings records, looked up and deleted by printer name.
     */
    private final PrinterSettingsDao settingsDatabase;
    private final String tag;
    /**
     * Registered callbacks, notified in registration order. addListener keeps out equal
     * duplicates.
     */
    private final ArrayList listeners;
    /**
     * Holds the subscription to the full printer list made in the constructor.
     */
    private Disposable loadDisposable;
    /**
     * Holds the settings subscriptions for the latest list only; each new list clears it before
     * subscribing again.
     */
    private final CompositeDisposable queryDisposable = new CompositeDisposable();
    /**
     * Gates most logging and defaults to false.
     */
    private boolean debug;
    /**
     * Handlers keyed by printer name, read by the job routing and lookup methods.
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
        // Because results are observed on the main thread, the list handler, PrinterLoadHandler
        // and all listener callbacks run on the main thread.
        Observable query = mDatabase.getAll().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        final class PrinterQueryHandler extends Lambda implements Function1 {
            PrinterQueryHandler() {
                super(1);
            }

            /**
             * Reconciles the handler map with one emitted list. It first starts a settings load
             * for each record, then drops handlers whose attributes are missing from the list.
             */
            public final void onQueryResult(List list) {
                if (PrinterManager.isDebug(PrinterManager.this)) {
                    Log.i(PrinterManager.getTag(PrinterManager.this), "PrinterManager query result:" + list.size());
                }
                // A null list throws before any subscription or map change happens.
                Intrinsics.checkNotNull(list);
                PrinterManager manager = PrinterManager.this;
                // The settings loads of the previous list end here, so each printer has one
                manager.queryDisposable.clear();
                // Load the settings of every stored printer and build its handler once they arrive
                for (PrinterAttr printerAttr : (List<PrinterAttr>) list) {
                    // Each emission of this settings query, including later ones, reaches
                    // PrinterLoadHandler, so a settings change replaces that printer's handler.
                    Observable settingsQuery = PrinterManager.getSettingsDatabase(manager).getByName(printerAttr.getName()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    Function1 loadHandler = new PrinterLoadHandler(manager, printerAttr);
                    // Registered with queryDisposable so the next list cancels it.
                    PrinterManager.addQueryDisposable(manager, settingsQuery.subscribe(settings -> invokeLoadHandler(loadHandler, settings)));
                }
                // Drop printers that are no longer in the database
                ArrayList removed = new ArrayList();
                // Stale handlers are first collected into a separate list, because removing map
                // entries while iterating the values view would throw
                // ConcurrentModificationException.
                Iterable current = PrinterManager.getPrinters(PrinterManager.this).values();
                Intrinsics.checkNotNullExpressionValue(current, "<get-values>(...)");
                for (BasePrinter printer : (Iterable<BasePrinter>) current) {
                    // Matching relies on PrinterAttr equality against each printer's getAttributes().
                    if (!list.contains(printer.getAttributes())) {
                        removed.add(printer);
                    }
                }
                // Listeners are told before the entry is removed, so getPrinter still finds the
                // printer during the callback.
                for (BasePrinter printer : (ArrayList<BasePrinter>) removed) {
                    Iterator iterator = PrinterManager.getListeners(manager).iterator();
                    while (iterator.hasNext()) {
                        ((PrinterListener) iterator.next()).onPrinterRemoved(printer);
                    }
                    // The entry is removed under the handler's getPrinterName().
                    PrinterManager.getPrinters(manager).remove(printer.getPrinterName());
                }
            }

            @Override
            public Object invoke(Object result) {
                onQueryResult((List) result);
                return Unit.INSTANCE;
            }
        }
        Function1 resultHandler = new PrinterQueryHandler();
        // Bridges RxJava's Consumer to the Kotlin-style handler through invokeQueryResult.
        Consumer onResult = result -> invokeQueryResult(resultHandler, result);

        final class PrinterLoadErrorHandler extends Lambda implements Function1 {
            PrinterLoadErrorHandler() {
                super(1);
            }

            /**
             * Logged regardless of the debug flag. After an error, the Rx subscription ends and no
             * further lists arrive.
             */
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
        // The result, error and completion callbacks are registered together. The returned
        // Disposable is kept in loadDisposable.
        this.loadDisposable = query.subscribe(onResult, error -> invokeQueryError(errorHandler, error), () -> logQueryComplete(this));
    }

    /**
     * Chooses the handler class by type code. For example, 1 builds a NetworkPrinter, while any
     * unlisted code such as 7 falls to the default and builds a BluetoothPrinter.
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
     * Static bridge that lets PrinterLoadHandler, a separate class, reach the private factory.
     */
    public static final BasePrinter newPrinterHandler(PrinterManager manager, PrinterAttr printerAttr, PrinterSettings printerSettings) {
        return manager.createPrinterHandler(printerAttr, printerSettings);
    }

    /**
     * These static accessors give PrinterLoadHandler and the local handler classes access to
     * private fields.
     */
    public static final PrinterSettingsDao getSettingsDatabase(PrinterManager manager) {
        return manager.settingsDatabase;
    }

    /**
     * Returns the row count from deleteByName; removePrinter calls it on the io scheduler.
     */
    private static final Integer deletePrinterRow(PrinterManager manager, String name) {
        return manager.database.deleteByName(name);
    }

    public static final boolean isDebug(PrinterManager manager) {
        return manager.debug;
    }

    public static final ArrayList getListeners(PrinterManager manager) {
        return manager.listeners;
    }

    /**
     * Returns the live map, not a copy, so callers' changes apply to the manager directly.
     */
    public static final HashMap getPrinters(PrinterManager manager) {
        return manager.printers;
    }

    private static final Integer deleteSettingsRow(PrinterManager manager, String name) {
        return manager.settingsDatabase.deleteByName(name);
    }

    /**
     * Inserts the record on the io scheduler. With no observeOn, the completion and error
     * callbacks also run on an io thread. The handler map is not touched here; handlers are
     * created only through the list subscription.
     */
    public final void addPrinter(PrinterAttr printer) {
        Intrinsics.checkNotNullParameter(printer, "printer");
        Completable query = this.database.insert(printer).subscribeOn(Schedulers.io());
        Action onComplete = () -> logAddComplete(this);

        final class PrinterAddErrorHandler extends Lambda implements Function1 {
            PrinterAddErrorHandler() {
                super(1);
            }

            public final void onError(Throwable error) {
                // Unlike the completion log, the error is logged only when debug is on.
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
        // The returned Disposable is not kept, so the insert cannot be cancelled from here.
        query.subscribe(onComplete, error -> invokeAddError(errorHandler, error));
    }

    public static final void addQueryDisposable(PrinterManager manager, Disposable disposable) {
        manager.queryDisposable.add(disposable);
    }

    /**
     * Same flow as addPrinter, but for the settings record.
     */
    public final void addSettingsPrinter(PrinterSettings printer) {
        Intrinsics.checkNotNullParameter(printer, "printer");
        Completable query = this.settingsDatabase.insert(printer).subscribeOn(Schedulers.io());
        Action onComplete = () -> logSettingsAddComplete(this);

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
        query.subscribe(onComplete, error -> invokeSettingsAddError(errorHandler, error));
    }

    /**
     * Uses the local id of the job's PrinterId as the map key. If no handler is registered under
     * it, checkNotNull throws a NullPointerException.
     */
    public final void cancelJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        Object printer = this.printers.get(job.getInfo().getPrinterId().getLocalId());
        Intrinsics.checkNotNull(printer);
        ((BasePrinter) printer).cancelJob(job);

    }

    public final boolean enqueueJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        PrinterId printerId = job.getInfo().getPrinterId();
        // A job with no printer id leads to a lookup with a null key. Returns false when no
        // handler is found, so the caller can reject the job.
        BasePrinter printer = (BasePrinter) this.printers.get(printerId != null ? printerId.getLocalId() : null);
        if (printer != null) {
            printer.enqueueJob(job);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends raw bytes to the handler named by printerId and returns false if that name is unknown.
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
     * Same result as getPrinter.
     */
    public final BasePrinter findPrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.getPrinter(name);
    }

    public final List<BasePrinter> getAllPrinters() {
        Collection values = this.printers.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        // toList returns a new list, so later map changes do not alter the returned list.
        return CollectionsKt.toList(values);
    }

    public final void addListener(PrinterManager.PrinterListener cb) {
        Intrinsics.checkNotNullParameter(cb, "cb");
        // The duplicate check uses equals and scans the list linearly.
        if (!this.listeners.contains(cb)) {
            this.listeners.add(cb);
        }

    }

    /**
     * Deletes only the attribute row, on the io scheduler. The handler map and the settings row
     * are untouched here, because the map changes only in the list and settings handlers.
     * Completion is always logged; errors are logged only under debug.
     */
    public final void removePrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // fromCallable defers the delete until subscribe runs it on an io thread.
        Single query = Single.fromCallable(() -> deletePrinterRow(this, name)).subscribeOn(Schedulers.io());

        final class PrinterRemoveCompleteHandler extends Lambda implements Function1 {
            PrinterRemoveCompleteHandler() {
                super(1);
            }

            public final void onComplete(Integer count) {
                Log.e(PrinterManager.getTag(PrinterManager.this), "PrinterManager removePrinter " + name + " complete");
            }

            @Override
            public Object invoke(Object count) {
                onComplete((Integer) count);
                return Unit.INSTANCE;
            }
        }
        Function1 completeHandler = new PrinterRemoveCompleteHandler();
        Consumer onComplete = count -> invokeRemoveComplete(completeHandler, count);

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
        query.subscribe(onComplete, error -> invokeRemoveError(errorHandler, error));
    }

    /**
     * Deletes only the settings row for that name, with the same threading and logging as
     * removePrinter.
     */
    public final void removeSettingsPrinter(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        Single query = Single.fromCallable(() -> deleteSettingsRow(this, name)).subscribeOn(Schedulers.io());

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
        Consumer onComplete = count -> invokeSettingsRemoveComplete(completeHandler, count);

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
        query.subscribe(onComplete, error -> invokeSettingsRemoveError(errorHandler, error));
    }

    public final void removeListener(PrinterManager.PrinterListener cb) {
        Intrinsics.checkNotNullParameter(cb, "cb");
        // Removes the first listener equal to cb, and does nothing if none is registered.
        if (this.listeners.contains(cb)) {
            this.listeners.remove(cb);
        }

    }

    /**
     * Each invoke helper adapts a Kotlin Function1 to an RxJava callback and discards the returned
     * Unit.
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

    /**
     * Runs when the list observable completes, and logs only under debug.
     */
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

    /**
     * Logs unconditionally, unlike the error handlers, which check debug.
     */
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
     * Exposes the shared pool-backed scheduler to other code.
     */
    public static final Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Change callbacks from the reconciliation code. Those calls come on the main thread through
     * the list and settings subscriptions.
     */
    public interface PrinterListener {
        void onPrinterRemoved(BasePrinter printer);

        void onPrinterAdded(BasePrinter printer);

        void onPrinterChanged(BasePrinter printer);
    }

    /**
     * Static-style access point whose getScheduler forwards to PrinterManager.getScheduler.
     */
    public static final class Companion {
        /**
         * The marker argument is ignored; this only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Scheduler getScheduler() {
            return PrinterManager.getScheduler();
        }

        private Companion() {
        }
    }
}
