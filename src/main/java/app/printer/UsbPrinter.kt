/*
 * Finds a USB device by product and vendor id, claims its printer-class interface and wraps bulk
 * OUT transfers in an OutputStream. createStream locates the device, asks for permission if needed
 * and polls for it. openUsbInterface then fills usbInterface, the endpoints and connection, which
 * UsbOutputStream reads on every write and clears on close. detachReceiver, registered by connect
 * and removed by disconnect, closes the stream when the matching device is unplugged.
 */
package app.printer

import printer3.PrinterAttr
import printer3.PrinterSettings

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import java.io.IOException
import java.io.OutputStream

import xp.print.printserviceneutral.App

class UsbPrinter(name: String, attr: PrinterAttr, settings: PrinterSettings) : BasePrinter(name, attr, settings) {

    // 取值范围为0到255
    // 最高位为方向位，1表示此断点是输入断点，0表示此断点为输出断点
    // 低位为节点位
    // 断点可传输命令及数据

    var usbInterface: UsbInterface? = null
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null

    var connection: UsbDeviceConnection? = null

    /**
     * Milliseconds each bulkTransfer may block before it fails with a negative result.
     */
    private val defaultTimeout = 3000

    private val tag = "USBPrinter"

    private var usbManager: UsbManager =
        App.appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    var productId: Int
    var vendorId: Int
    private var device: UsbDevice? = null

    /**
     * Upper bound on the bytes handed to one bulkTransfer call.
     */
    private val chunkSize = 4096

    /**
     * The address is "productId&vendorId", so "22304&1155" gives productId 22304 and vendorId
     * 1155. Without '&', both become -1, which no attached device reports, so createStream finds
     * nothing. A non-numeric part throws NumberFormatException.
     */
    init {
        val id = attr.address.split('&')
        if (id.size > 1) {
            productId = id[0].toInt()
            vendorId = id[1].toInt()
        } else {
            productId = -1
            vendorId = -1
        }
    }

    inner class UsbOutputStream : OutputStream() {

        /**
         * Releases the interface before closing the connection, then nulls connection. After that,
         * write(Int) returns silently and the array write throws IOException; the endpoint fields
         * are left as they were.
         */
        override fun close() {
            if (connection != null) {
                if (usbInterface != null) {
                    connection?.releaseInterface(usbInterface)
                }
                connection?.close()
                connection = null
            }
        }

        /**
         * Sends one byte per bulk transfer; a negative result becomes an IOException.
         */
        override fun write(int: Int) {
            if (connection == null)
                return
            val retInt = ByteArray(1)
            retInt[0] = int.toByte()
            val writeResult: Int = connection?.bulkTransfer(
                outEndpoint,
                retInt,
                retInt.size,
                defaultTimeout
            ) ?: -1
            if (writeResult < 0) {
                throw IOException("usb write error")
            }
        }

        override fun write(byteArray: ByteArray, offset: Int, length: Int) {

            var writeResult: Int
            // Rejects ranges outside the array, as the OutputStream contract requires; the last
            // test catches offset plus length overflowing Int.
            if (offset < 0 || offset > byteArray.size || length < 0 || offset + length > byteArray.size || offset + length < 0)
                throw IndexOutOfBoundsException()
            if (length == 0) {
                return
            }

            var len = length
            var pos = 0

            // Sends pieces of at most chunkSize and advances by the count the transfer reports, so
            // a short transfer resends the rest. Example: 10000 bytes, fully accepted, go out as
            // 4096, 4096 and 1808.
            while (len > 0) {
                val r = if (len >= chunkSize) chunkSize else len
                writeResult = if (connection != null) {
                    connection!!.bulkTransfer(
                        outEndpoint,
                        byteArray,
                        offset + pos,
                        r,
                        defaultTimeout
                    )
                } else {
                    -1
                }
                if (isDebugEnabled) Log.e(tag, "usb printer write : $writeResult")
                if (writeResult < 0) {
                    throw IOException("usb write error")
                }
                pos += writeResult
                len -= writeResult
            }
        }
    }

    /**
     * Returns 0 once a printer-class interface with both a bulk IN and a bulk OUT endpoint has
     * been claimed, else -1. Interfaces are tried in order; one lacking either endpoint, or whose
     * device cannot be opened or claimed, is reset and skipped. With several bulk endpoints of one
     * direction, the last one wins.
     */
    private fun openUsbInterface(): Int {
        usbInterface = null
        inEndpoint = null
        outEndpoint = null

        var getUsbIOb: Boolean = true // 是否获取usb接口
        var usbID: Int = 0 // interface id

        while (getUsbIOb && usbID < device!!.interfaceCount) {
            val usbInF = device!!.getInterface(usbID)
            if (usbInF.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                var endN = 0 // 端点ID
                while (endN < usbInF.endpointCount) {
                    val ep = usbInF.getEndpoint(endN)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.direction == UsbConstants.USB_DIR_IN) {
                            inEndpoint = ep
                        } else if (ep.direction == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep
                        }
                    }
                    endN++
                }
                if (inEndpoint == null || outEndpoint == null) {
                    usbInterface = null
                    inEndpoint = null
                    outEndpoint = null
                    usbID++
                } else {
                    usbInterface = usbInF
                    connection = usbManager.openDevice(device)
                    // The true argument forces the claim, detaching any kernel driver bound to the
                    // interface.
                    if (connection != null && connection!!.claimInterface(usbInterface, true)) {
                        getUsbIOb = false
                        if (isDebugEnabled) Log.i(tag, "open usbDevice success!$usbInterface")
                    } else {
                        Log.e(tag, "openDevice fail!")
                        connection?.close()
                        usbInterface = null
                        inEndpoint = null
                        outEndpoint = null
                        usbID++
                    }
                }
            } else if (usbID >= 0) {
                usbID++
            }
        }
        var isSuccess = 0
        if (usbInterface == null) {
            isSuccess = -1
        }
        if (isDebugEnabled) Log.i(tag, "getUsbIO return : $isSuccess")
        return isSuccess
    }

    /**
     * Blocks up to about 10 seconds when permission must be requested, so it must run off the main
     * thread. Returns null when no device matches or opening the interface fails, and a failure
     * with permission already held is not retried.
     */
    override fun createStream(): OutputStream? {
        device = null
        val deviceList = usbManager.deviceList

        for (deviceIt in deviceList.values) {
            if (deviceIt.vendorId == vendorId && deviceIt.productId == productId) {
                device = deviceIt
                break
            }
        }

        if (device == null) {
            Log.e(tag, "no usb device $productId&$vendorId found!")
            return null
        } else if (usbManager.hasPermission(device!!)) {
            if (openUsbInterface() == 0) {
                return UsbOutputStream()
            }
        } else {
            // FLAG_IMMUTABLE is used from API 23 up. The broadcast is not received here; the loop
            // polls hasPermission instead. Example: a grant at about 4 seconds returns on the
            // fourth tick, while with no grant null comes after ten ticks.
            val mPermissionIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.getBroadcast(App.appContext, 0, Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE)
            else PendingIntent.getBroadcast(App.appContext, 0, Intent(permissionAction), 0)
            usbManager.requestPermission(device!!, mPermissionIntent)
            var count = 10
            while (count > 0) {
                Thread.sleep(1000)
                if (usbManager.hasPermission(device!!) && openUsbInterface() == 0) {
                    return UsbOutputStream()
                }
                count--
            }
        }

        return null
    }

    private val permissionAction = "printer.USB_PERMISSION"

    /**
     * Closes the stream only when the detached device has this printer's vendor and product ids.
     */
    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (usbDevice!!.vendorId == vendorId && usbDevice.productId == productId) {
                        if (isDebugEnabled) {
                            Log.i(tag, "Usb disconnect!")
                        }
                        closeStream()
                    }
                }
            }
        }
    }

    /**
     * From API 33 the export flag is passed explicitly. disconnect swallows the exception from
     * unregistering a receiver that was never registered.
     */
    override fun connect() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            App.appContext.registerReceiver(detachReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            App.appContext.registerReceiver(detachReceiver, intentFilter)
        }
    }

    override fun disconnect() {
        try {
            App.appContext.unregisterReceiver(detachReceiver)
        } catch (e: Exception) {
        }
    }

    override fun isConnected(): Boolean{
        return true
    }

}
