/*
 * Android print service that passes printer discovery and print jobs to a PrinterManager obtained
 * from Koin. Each discovery session is a new EscPrinterDiscovery sharing that manager. Queued jobs
 * go to enqueueJob and are failed when it declines them, and cancel requests go to cancelJob
 * before the job itself is cancelled. Debug logging is guarded by debugEnabled.
 */
package xp.print.printserviceneutral.service;

import app.printer.PrinterManager;

import discovery.EscPrinterDiscovery;

import kotlin.jvm.internal.Intrinsics;

import org.koin.java.KoinJavaComponent;

import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

public final class EscPrintService extends PrintService {
    private boolean debugEnabled;
    private final String logTag = "EscPrintService";
    private final PrinterManager printerRepository;

    public EscPrintService() {
        // Resolved from Koin at construction, so Koin must already be started; App.onCreate does
        // this before any service is created.
        this.printerRepository = KoinJavaComponent.get(PrinterManager.class);
    }

    @Override // android.printservice.PrintService
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        if (this.debugEnabled) {
            Log.e(this.logTag, "onCreatePrinterDiscoverySession");
        }
        // A new session is built for each request, but every session shares the same manager.
        return new EscPrinterDiscovery(this, this.printerRepository);
    }

    @Override // android.printservice.PrintService
    protected void onPrintJobQueued(PrintJob printJob) {
        Intrinsics.checkNotNullParameter(printJob, "printJob");
        if (this.debugEnabled) {
            String str = this.logTag;
            PrintJobInfo info = printJob.getInfo();
            Log.e(str, "onPrintJobQueued:" + printJob + "," + info);
        }
        // If enqueueJob returns false, no printer takes the job, so it is failed rather than left
        // queued.
        if (this.printerRepository.enqueueJob(printJob)) {
            return;
        }
        Log.e(this.logTag, "printer has been removed!");
        printJob.fail("printer has been removed!");
    }

    @Override // android.printservice.PrintService
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Intrinsics.checkNotNullParameter(printJob, "printJob");
        if (this.debugEnabled) {
            Log.e(this.logTag, "onRequestCancelPrintJob:" + printJob);
        }
        // The manager is told first so it can drop the job; the job is then cancelled with the
        // system whether or not the manager held it.
        this.printerRepository.cancelJob(printJob);
        printJob.cancel();
    }
}
