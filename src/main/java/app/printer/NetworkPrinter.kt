/*
 * Opens a plain TCP socket to a host and port taken from the printer address and hands back its
 * output stream when Wi-Fi is enabled; connect and disconnect do nothing here.
 */
package app.printer

import printer3.PrinterAttr
import printer3.PrinterSettings

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import java.io.OutputStream
import java.net.Socket

import xp.print.printserviceneutral.App

class NetworkPrinter(name: String, attr: PrinterAttr, settings: PrinterSettings) : BasePrinter(name, attr, settings) {

    private val tag = "NETPrinter"

    private var hostName: String = ""
    private var portNumber: Int = 9100

    init {
        val id = attr.address.split(':')
        if (id.size > 1) {
            hostName = id[0]
            portNumber = id[1].toInt()
        } else {
            hostName = id[0]
            portNumber = 9100
        }
    }

    override fun createStream(): OutputStream? {
        if (isDebugEnabled) {
            Log.e(tag, "openPrinter:$hostName,,$portNumber")
        }

        // Returns null without trying when Wi-Fi is off. A failed connect is only logged, so the
        // result is whatever outputStream already held.
        if (!isWifiEnabled()) {
            return null
        }
        try {
            val s = Socket(hostName, portNumber)
            outputStream = s.getOutputStream()
        } catch (e: Exception) {
            Log.e(tag, "open printer fail, $e")
        }
        return outputStream
    }

    private fun isWifiEnabled(): Boolean {
        val wifiManager = App.appContext.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }
    override fun connect() {}

    override fun disconnect() {}

    override fun isConnected(): Boolean{
        return true
    }
}
