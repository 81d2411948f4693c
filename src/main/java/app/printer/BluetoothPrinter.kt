/*
 * Obtains an output stream to a printer over an RFCOMM socket. It finds the printer by its
 * address, first among bonded devices and otherwise by discovery and pairing. During discovery,
 * createStream blocks on a polling loop while foundReceiver, fed by broadcasts, bonds, connects
 * and writes the shared outputStream and the volatile discoveryTimeout that the loop reads.
 * connect and disconnect add and remove disconnectReceiver, which closes the stream when the
 * printer's link drops.
 */
package app.printer

import printer3.PrinterAttr
import printer3.PrinterSettings

import res.StringIds

import util.Haptics

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import java.io.OutputStream
import java.util.UUID

import xp.print.printserviceneutral.App

class BluetoothPrinter(name: String, attr: PrinterAttr, settings: PrinterSettings) : BasePrinter(name, attr, settings) {
    companion object {
        private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Exposes sppUuid so the receiver's connect path uses the same service record as the
         * bonded-device path.
         */
        fun getUuid(): UUID {
            return sppUuid
        }
    }

    private val tag = "BTPrinter"

    /**
     * Blocks the caller for about 10 seconds, and longer while pairing, so it must run off the
     * main thread, where foundReceiver's callbacks arrive. Returns null when the type is not 0,
     * the adapter is off, connecting fails, or the scan ends with no stream.
     */
    override fun createStream(): OutputStream? {
        if (attributes.type != 0) {
            Log.e(tag, "$printerName is not BT type")
            return null
        }
        val bluetoothManager = App.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val mBluetoothAdapter = bluetoothManager.adapter
        if (!mBluetoothAdapter.isEnabled) {
            return null
        }

        // A bonded match ends the search: a failed connect returns null rather than falling
        // through to discovery.
        for (device in mBluetoothAdapter.bondedDevices) {
            if (device.address == attributes.address) {
                try {
                    val mBluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid)
                    mBluetoothSocket.connect()
                    outputStream = mBluetoothSocket.outputStream
                    if (isDebugEnabled) Log.i(tag, "find printer in bonded devices")
                } catch (e: Exception) {
                    showConnectError()
                    outputStream = null
                }

                return outputStream
            }
        }

        // 经典蓝牙扫描
        if (isDebugEnabled) Log.i(tag, "find printer through scan")
        val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        App.appContext.registerReceiver(foundReceiver, intentFilter)

        // Reset so the loop waits on count alone until the receiver finds the printer.
        discoveryTimeout = 0
        mBluetoothAdapter.startDiscovery()
        var count = 10
        // Example: the printer is found unbonded at second 3, so discoveryTimeout becomes 20. The
        // loop then runs until bonding finishes and the receiver zeroes it, or until about second
        // 23 when both counters are spent.
        while ((count > 0 && outputStream == null) || discoveryTimeout > 0) {
            Thread.sleep(1000)
            if (count > 0) {
                count--
            }
            if (discoveryTimeout > 0) {
                discoveryTimeout -= 1
            }
        }
        // 取消扫描
        mBluetoothAdapter.cancelDiscovery()
        App.appContext.unregisterReceiver(foundReceiver)

        return outputStream
    }

    /**
     * Also removes foundReceiver in case a scan left it registered; the exception from
     * unregistering a receiver that is not registered is swallowed.
     */
    override fun close() {
        super.close()
        try {
            App.appContext.unregisterReceiver(foundReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Posts to the main looper because createStream calls this from its blocking worker thread.
     */
    private fun showConnectError() = Handler(Looper.getMainLooper()).post {
        Toast.makeText(
            App.appContext,
            "\"$printerName\" ${
                App.appContext.getText(StringIds.printer)
            }${App.appContext.getText(StringIds.connectError)}",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Volatile because foundReceiver writes it on the main thread while createStream's loop reads
     * it and counts it down. A positive value keeps that loop waiting after its own ticks run out.
     */
    @Volatile
    var discoveryTimeout = 10

    private val foundReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // An unbonded match extends the wait to 20 seconds and starts pairing; the outcome
                // arrives as ACTION_BOND_STATE_CHANGED.
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                    if (attributes.address == device.address && device.bondState != BluetoothDevice.BOND_BONDED) {
                        if (isDebugEnabled) Log.e(tag, "find printer in scan devices, start bond")
                        discoveryTimeout = 20
                        device.createBond()
                    }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                    if (attributes.address == device.address) {
                        val bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                        when (bond) {
                            // Pairing that falls back to none is retried through a reflective
                            // createBond; failures are only printed.
                            BluetoothDevice.BOND_NONE -> {
                                try {
                                    val connectM = device.javaClass.getMethod("createBond")
                                    connectM.invoke(device)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // Zeroing discoveryTimeout after the connect lets the waiting loop
                            // exit, whether the stream was set or the attempt failed with a pulse
                            // and a toast.
                            BluetoothDevice.BOND_BONDED -> {
                                if (isDebugEnabled) Log.i(tag, "bond printer success")
                                try {
                                    val mmSocket = device.createRfcommSocketToServiceRecord(getUuid())
                                    mmSocket.connect()
                                    outputStream = mmSocket.outputStream
                                } catch (e: Exception) {
                                    val p = Haptics()
                                    p.pulse(App.appContext, 200)
                                    showConnectError()
                                    outputStream = null
                                }
                                discoveryTimeout = 0
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores disconnects from other devices; any adapter state other than on, such as turning
     * off, also closes the stream.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val btDevice: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                    if (btDevice.address == attributes.address) {
                        if (isDebugEnabled) {
                            Log.i(tag, "Bluetooth disconnect!")
                        }
                        closeStream()
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val mState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (mState != BluetoothAdapter.STATE_ON) {
                        if (isDebugEnabled) {
                            Log.i(tag, "Bluetooth disable!")
                        }
                        closeStream()
                    }
                }
            }
        }
    }

    /**
     * Pair each call with disconnect, which swallows the exception when the receiver was never
     * registered.
     */
    override fun connect() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        App.appContext.registerReceiver(disconnectReceiver, intentFilter)
    }

    override fun disconnect() {
        try {
            App.appContext.unregisterReceiver(disconnectReceiver)
        } catch (e: Exception) {
        }
    }

    override fun isConnected(): Boolean{
        return true
    }
}
