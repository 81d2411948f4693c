/*
 * Runs as a foreground service that shows an ongoing notification and, when the keepLive setting
 * is false, stops itself after a delay. Each start command first cancels any pending stop timer. A
 * repeated start therefore restarts the 20-second countdown, or clears it when keep-alive is on.
 * Tapping the notification sends a broadcast to NotificationClickReceiver, which stops the
 * service. onDestroy disposes the timer so it cannot fire after the service has ended.
 */
package xp.print.printserviceneutral.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import res.IconIds
import res.StringIds
import util.KeepLiveSettings
import java.util.concurrent.TimeUnit

class KeepLiveService : Service() {

    private val logTag = this::class.java.simpleName
    /**
     * Pending self-stop timer; it is null when none has been scheduled or after cancelTimer
     * cleared it.
     */
    private var keepLiveTimer: Disposable? = null

    /**
     * Only a timer that is still live is disposed and set to null.
     */
    private fun cancelTimer() {
        if (keepLiveTimer != null && keepLiveTimer?.isDisposed != true) {
            keepLiveTimer?.dispose()
            keepLiveTimer = null
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancelling before reading keepLive means a changed setting takes effect on the next
        // start command.
        cancelTimer()
        // With a null intent no timer is scheduled, so the service keeps running until it is
        // stopped another way.
        if (intent != null) {
            // Without keep-alive the service stops itself after 20 seconds
            if (!KeepLiveSettings.getBoolean("keepLive", true)) {
                keepLiveTimer = Observable.timer(20, TimeUnit.SECONDS)
                    .subscribe {
                        stopForeground(true)
                        stopSelf()
                    }
            }
        }

        startForegroundNotification(this)
        // START_NOT_STICKY: if the system kills the service, it is not recreated until someone
        // starts it again.
        return START_NOT_STICKY
    }

    private fun startForegroundNotification(context: Context) {
        val intent = Intent(this, NotificationClickReceiver::class.java)
        // The request code and intent are the same on every call, so each start yields the same
        // broadcast PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        val notification = NotificationCompat.Builder(context, "PRINTER_CHANNEL_ID")
            .setContentTitle("Label Printer Service")
            .setContentText(getString(StringIds.notificationContent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setSmallIcon(IconIds.notificationIcon)
            .setOngoing(true)
            .build()

        // Notification channels exist only from API 26. The channel id must match the one given to
        // the builder so that the notification is posted on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "PRINTER_CHANNEL_ID", "PRINTER_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_MIN
                )
            channel.enableLights(false)
            channel.enableVibration(false)
            val notificationManager =
                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // From API 33 the data-sync foreground type is passed; older versions use the two-argument
        // call. The fixed id 101 makes later starts update the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startForeground(
                101,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(
                101,
                notification
            )
        }
    }

    /**
     * Stopping the service from here runs its onDestroy, which also cancels any pending timer.
     */
    class NotificationClickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val stopIntent = Intent(context, KeepLiveService::class.java)
            context.stopService(stopIntent)
        }
    }
}
