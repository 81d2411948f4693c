/*
 * Runs one UDP printer search at a time. startSearch closes any earlier socket and opens a
 * broadcasting one, and a background thread sends the query, then reads replies until a receive
 * times out or the socket is closed. Each reply with at least four ';' fields becomes a
 * PrinterInfo keyed by the sender's address and goes to the Handler given to register; the context
 * argument is not kept.
 */
package discovery

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import printer.PrinterInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * Network printer search: startSearch sends a query datagram to the broadcast address, or to the
 * host:port that the system property printer.discovery.address names, and posts each reply,
 * "name;model;mac;status", to the registered Handler as a PrinterInfo under "PrinterInfo".
 */
object PrinterDiscovery {
    private const val QUERY = "PRINTER?"
    private const val SEARCH_MILLIS = 5000
    private var handler: Handler? = null
    @Volatile
    private var socket: DatagramSocket? = null

    fun register(context: Context?, handler: Handler) {
        this.handler = handler
    }

    fun startSearch() {
        stopSearch()
        // The target is "host:port"; with no property set, the query goes to the local broadcast
        // address on port 3289.
        val target = (System.getProperty("printer.discovery.address") ?: "255.255.255.255:3289").split(':')
        // The timeout applies to each receive, so the search lasts until five seconds pass without
        // a reply.
        val socket = DatagramSocket().apply { broadcast = true; soTimeout = SEARCH_MILLIS }
        this.socket = socket
        thread(name = "PrinterDiscovery") {
            try {
                val query = QUERY.toByteArray()
                socket.send(DatagramPacket(query, query.size, InetAddress.getByName(target[0]), target[1].toInt()))
                val buffer = ByteArray(1024)
                while (true) {
                    val reply = DatagramPacket(buffer, buffer.size)
                    socket.receive(reply)
                    val fields = String(reply.data, 0, reply.length).split(';')
                    if (fields.size < 4) continue
                    val info = PrinterInfo(reply.address.hostAddress, fields[0], fields[1], fields[2], fields[3])
                    // Without a registered Handler the reply is dropped and reading goes on.
                    val message = Message.obtain(handler ?: continue)
                    message.data = Bundle().apply { putSerializable("PrinterInfo", info) }
                    message.sendToTarget()
                }
            } catch (e: IOException) {
                // the search ends when it times out or stopSearch closes the socket
            } finally {
                socket.close()
            }
        }
    }

    /**
     * Closing makes a blocked receive throw, which ends the search thread.
     */
    fun stopSearch() {
        socket?.close()
        socket = null
    }
}
