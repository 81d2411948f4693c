/*
 * Publishes a printer manager's ESC printers to the Android print framework as a discovery
 * session. It registers as a listener when built. On discovery start, add, change or validation,
 * it turns each printer's attributes and settings into a PrinterInfo through createPrinterInfo and
 * publishes it with addPrinters; removal publishes only the id. State tracking connects the
 * printer and polls its connection every 3 seconds, keeping one Disposable per PrinterId. Stopping
 * tracking or destroying the session disposes those polls, and onDestroy also unregisters the
 * listener.
 */
package discovery

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintAttributes.Margins
import android.print.PrintAttributes.MediaSize
import android.print.PrintAttributes.Resolution
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrinterDiscoverySession
import android.util.Log
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import app.printer.BasePrinter
import app.printer.PrinterManager
import printer3.PrinterAttr
import printer3.PrinterSettings
import java.util.Locale
import java.util.concurrent.TimeUnit
import xp.print.printserviceneutral.service.EscPrintService
import xp.print.printserviceneutral.service.KeepLiveService

class EscPrinterDiscovery(
        private val mService: EscPrintService,
        private val mPrinterManager: PrinterManager
) : PrinterDiscoverySession(), PrinterManager.PrinterListener {

    /**
     * Holds the polling subscription per tracked printer id. onStopPrinterStateTracking removes
     * and disposes an entry, while onDestroy disposes every entry but leaves the map filled.
     */
    private val subscriptions = HashMap<PrinterId, Disposable>()
    /**
     * Gates the verbose logging in the session callbacks only; createPrinterInfo logs whatever
     * this is set to.
     */
    private var debug: Boolean = false
    private val tag = "EscPrinterDiscovery"


    init {
        mPrinterManager.addListener(this)
    }

    /**
     * Builds capabilities with one media size, one resolution, zero margins and monochrome only.
     * mediaName must parse as a number. With units 0 the label is mediaName times 25.4, so "2"
     * gives "50.80"; with units 1 it is used as is, so "58" gives "58.00". Any other units value
     * adds no media size.
     */
    private fun createPrinterInfo(attr: PrinterAttr, settings: PrinterSettings): PrinterInfo? {
        val paper = settings.papertype
        val units = attr.units

        // generatePrinterId keeps attr.name as the localId, which is why the tracking and
        // validation callbacks can look printers up with printerId.localId.
        val printerId = mService.generatePrinterId(attr.name)
        val printerInfo = PrinterInfo.Builder(printerId, attr.name, PrinterInfo.STATUS_IDLE)

        val capb = PrinterCapabilitiesInfo.Builder(printerId)

        when (units) {
            0 -> {
                // Paper type 4 replaces the configured height with a fixed, very long height;
                // other types use mediaHeight, reduced by one in this units-0 branch.
                if(paper == 4){
                    capb.addMediaSize(
                            MediaSize(attr.mediaName, String.format(Locale.ENGLISH,"%.2f", attr.mediaName.toDouble() * 25.4),
                                    attr.mediaWidth.toInt(), 69999
                            ), true
                    )
                }else{
                    capb.addMediaSize(
                            MediaSize(attr.mediaName, String.format(Locale.ENGLISH,"%.2f", attr.mediaName.toDouble() * 25.4),
                                    attr.mediaWidth.toInt(), attr.mediaHeight.toInt() - 1
                            ), true
                    )
                }
            }
            1 -> {
                if(paper == 4){
                    capb.addMediaSize(
                            MediaSize(attr.mediaName, String.format(Locale.ENGLISH,"%.2f", attr.mediaName.toDouble()),
                                    attr.mediaWidth.toInt(), 70000
                            ), true
                    )
                }else{
                    capb.addMediaSize(
                            MediaSize(attr.mediaName, String.format(Locale.ENGLISH, "%.2f", attr.mediaName.toDouble()),
                                    attr.mediaWidth.toInt(), attr.mediaHeight.toInt()
                            ), true
                    )
                }
            }
        }


        // The same mediaName serves as both the resolution id and its label, and one dpi value is
        // used for both axes.
        capb.addResolution(Resolution(attr.mediaName, attr.mediaName, attr.dpi, attr.dpi), true)
        capb.setMinMargins(Margins(0,0,0,0))
        capb.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)

        printerInfo.setCapabilities(capb.build())

        // Only PrinterInfo building is guarded here: a failure returns null, and every caller
        // skips a null result.
        return try {
            Log.e(tag, "createPrinterInfo success")
            printerInfo.build()
        } catch (e: Exception) {
            System.err.println(e.toString())
            Log.e(tag, "createPrinterInfo fail")
            null
        }

    }

    /**
     * Matches service class names exactly and case-sensitively among at most 30 running services;
     * an empty list means not running.
     */
    private fun isServiceRunning(context: Context, serviceName: String): Boolean {
        var service: ComponentName
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val rs = am.getRunningServices(30)

        if (rs.size <= 0) {
            return false
        }

        for (i in 0 until rs.size) {
            val rsi = rs[i] as ActivityManager.RunningServiceInfo

            service = rsi.service

            val className = service.className
            if (className.equals(serviceName, false)) {
                return true
            }

        }
        return false
    }

    /**
     * Rebuilds a full PrinterInfo only to get its id. The id depends on attr.name alone, so it
     * matches the id published earlier. If building fails, nothing is removed.
     */
    override fun onPrinterRemoved(printer: BasePrinter) {
        val printerArray = ArrayList<PrinterId>()
        val printerInfo = createPrinterInfo(printer.attributes, printer.settings)
        if (printerInfo != null) {
            printerArray.add(printerInfo.id)
            removePrinters(printerArray)
        }
    }

    /**
     * Handled the same way as an add, because addPrinters replaces an already published printer
     * that has the same id.
     */
    override fun onPrinterChanged(printer: BasePrinter) {
        val printerArray = ArrayList<PrinterInfo>()
        val printerInfo = createPrinterInfo(printer.attributes, printer.settings)
        if (printerInfo != null) {
            printerArray.add(printerInfo)
            addPrinters(printerArray)
        }
    }

    override fun onPrinterAdded(printer: BasePrinter) {
        val printerArray = ArrayList<PrinterInfo>()
        val printerInfo = createPrinterInfo(printer.attributes, printer.settings)
        if (printerInfo != null) {
            printerArray.add(printerInfo)
            addPrinters(printerArray)
        }
    }

    override fun onDestroy() {
        if (debug) {
            Log.e(tag, "onDestroy")
        }
        mPrinterManager.removeListener(this)

        for (subscription in subscriptions.values) {
            if (!subscription.isDisposed) {
                subscription.dispose()
            }
        }
    }

    /**
     * priorityList is not used. Every printer the manager holds is published in one call, and the
     * ones whose info could not be built are left out.
     */
    override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
        if (debug) {
            Log.e(tag, "onStartPrinterDiscovery")
        }
        val allprinters = mPrinterManager.getAllPrinters()
        if (debug) {
            Log.e(tag, "getprinter:" + allprinters.size)
        }
        val printerArray = ArrayList<PrinterInfo>()
        for (printer in allprinters) {
            val printerInfo = createPrinterInfo(printer.attributes, printer.settings)
            if (printerInfo != null) {
                printerArray.add(printerInfo)
            }
        }
        addPrinters(printerArray)
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        if (debug) {
            Log.e(tag, "onStartPrinterStateTracking")
        }
        // Looks in the session's published list. A printer that was never published, or that the
        // manager no longer knows, gets no polling, though the keep-alive service below may still
        // be started.
        val printerInfo = printers.find { it.id == printerId }

        val printer = mPrinterManager.getPrinter(printerId.localId)
        // startForegroundService exists only from API 26, so older devices never start the
        // keep-alive service here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var serviceName = KeepLiveService::class.qualifiedName!!
            val isServiceRunning = isServiceRunning(mService, serviceName)
            if (!isServiceRunning) {
                val serviceIntent = Intent(mService, KeepLiveService::class.java)
                mService.startForegroundService(serviceIntent)
            }
        }
        if (printerInfo != null && printer != null) {
            printer.connect()
            // poll the connection state every 3 seconds
            val obs: Observable<Boolean> =
                    Observable.interval(3, TimeUnit.SECONDS)
                            .observeOn(Schedulers.io())
                            .map { (printer.acquireStream() != null) and printer.isConnected }
                            .observeOn(AndroidSchedulers.mainThread())

            //keep status updated if changed
            val subscription = obs.subscribe({ connected ->
                val newPrinterInfo = printers.find { it.id == printerId }

                // Worked case: if the first poll reports connected while the listed status is
                // idle, nothing is sent. A later disconnect publishes STATUS_UNAVAILABLE once, and
                // reconnecting publishes idle again.
                val newState = if (connected) PrinterInfo.STATUS_IDLE else PrinterInfo.STATUS_UNAVAILABLE

                // Also republishes when the printer has vanished from the published list. The
                // builder copies the PrinterInfo captured at tracking start, so only the status
                // differs from that snapshot.
                if (newPrinterInfo?.status == null || newState != newPrinterInfo.status) {
                    if (debug) {
                        Log.i(tag, "tracking Printer state : $connected")
                    }
                    val builder = PrinterInfo.Builder(printerInfo)
                    builder.setStatus(newState)
                    addPrinters(listOf(builder.build()))
                }
            }, { error ->
                printer.scheduleClose()
            }, { ->
                printer.scheduleClose()
            })

            // Keeps the subscription so that onStopPrinterStateTracking can dispose it by id.
            subscriptions.put(printerId, subscription)
        }
    }

    override fun onStopPrinterDiscovery() {
        if (debug) {
            Log.e(tag, "onStopPrinterDiscovery")
        }
    }

    /**
     * Works even when no subscription was stored. The poll is disposed before the printer is
     * disconnected and scheduled for closing.
     */
    override fun onStopPrinterStateTracking(printerId: PrinterId) {
        if (debug) {
            Log.e(tag, "onStopPrinterStateTracking")
        }
        val printer = mPrinterManager.getPrinter(printerId.localId)
        val subscription = subscriptions.remove(printerId)

        if (subscription != null && !subscription.isDisposed) {
            subscription.dispose()
        }

        printer?.disconnect()
        printer?.scheduleClose()
    }

    /**
     * Each id is checked against the manager. Missing printers are removed, and existing ones are
     * republished with freshly built capabilities.
     */
    override fun onValidatePrinters(printerIds: List<PrinterId>) {
        if (debug) {
            Log.e(tag, "onValidatePrinters : " + printerIds.size)
        }
        for (printerId in printerIds) {
            if (debug) {
                Log.e(tag, printerId.toString())
            }
            val printer = mPrinterManager.getPrinter(printerId.localId)

            if (printer == null) {
                // If the printer was removed, remove it from the service.
                removePrinters(listOf(printerId))
                continue
            }

            // If the printer still exists, add it to the service.
            val printerInfo = createPrinterInfo(printer.attributes, printer.settings)
            // listOfNotNull turns a failed build into an empty list, so addPrinters receives no
            // entry for that id.
            addPrinters(listOfNotNull(printerInfo))
        }
    }
}
