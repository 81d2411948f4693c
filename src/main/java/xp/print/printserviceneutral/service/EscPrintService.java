package xp.print.printserviceneutral.service;

import app.printer.PrinterManager;

import discovery.EscPrinterDiscovery;

import U0.a_2;

import V0.i_2;
import V0.q_2;

import s1.d_2;

import u1.b_2;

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
        a_2 parameters = b_2.a();
        // The repository is looked up once, in the constructor, and shared by every discovery
        // session and job callback.
        this.printerRepository = (PrinterManager) n1.a_2.a(this).a().m(new d_2("", q_2.a(PrinterManager.class), null, parameters));
    }

    @Override // android.printservice.PrintService
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        if (this.debugEnabled) {
            Log.e(this.logTag, "onCreatePrinterDiscoverySession");
        }
        // Each new discovery session is handed the same repository instance.
        return new EscPrinterDiscovery(this, this.printerRepository);
    }

    @Override // android.printservice.PrintService
    protected void onPrintJobQueued(PrintJob printJob) {
        i_2.f(printJob, "printJob");
        if (this.debugEnabled) {
            String str = this.logTag;
            PrintJobInfo info = printJob.getInfo();
            Log.e(str, "onPrintJobQueued:" + printJob + "," + info);
        }
        // If offerJob returns false, no printer takes the job, so it is failed rather than left
        // queued.
        if (this.printerRepository.offerJob(printJob)) {
            return;
        }
        Log.e(this.logTag, "printer has been removed!");
        printJob.fail("printer has been removed!");
    }

    @Override // android.printservice.PrintService
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        i_2.f(printJob, "printJob");
        if (this.debugEnabled) {
            Log.e(this.logTag, "onRequestCancelPrintJob:" + printJob);
        }
        // The repository handles the job first, and only then is the system job cancelled.
        this.printerRepository.routeJob(printJob);
        printJob.cancel();
    }
}
