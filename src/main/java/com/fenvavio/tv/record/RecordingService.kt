/*
 * Keeps the app in the foreground while any recording or download is active. Callers invoke update
 * after work starts or ends, and it starts the service when needed() holds and stops it otherwise.
 * Each start refreshes the notification text and checks the need again. The wake and WiFi locks
 * are taken once per service instance, and onDestroy releases them.
 */
package com.fenvavio.tv.record

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.fenvavio.tv.download.DownloadManager

/**
 * Foreground service that holds CPU and WiFi locks while recordings or downloads are running.
 */
class RecordingService : Service() {

    companion object {
        private const val ID = 4401
        private const val CHANNEL = "recordings"

        /**
         * The service is needed while at least one recording is active or the download manager
         * reports busy.
         */
        private fun needed(): Boolean = RecorderManager.activeCount() > 0 || DownloadManager.busy

        fun update(context: Context) {
            val i = android.content.Intent(context, RecordingService::class.java)
            if (needed()) {
                // Start failures are swallowed, so update never throws to its caller and the
                // service is simply not started.
                runCatching {
                    if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i)
                    else context.startService(i)
                }
            } else {
                // Stopping a running service leads to onDestroy, which releases the locks.
                context.stopService(i)
            }
        }
    }

    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: android.content.Intent?): IBinder? = null

    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        val titles = RecorderManager.activeTitles()
        // Recordings take priority in the text: one title, then a count, then the active download
        // or a waiting message.
        val text = when {
            titles.size == 1 -> "Recording: ${titles[0]}"
            titles.size > 1 -> "Recording ${titles.size} programmes"
            else -> DownloadManager.activeTitle()?.let { "Downloading: $it" } ?: "Downloads waiting"
        }
        val n = notification(text)
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and above, the start declares the data-sync foreground type.
            startForeground(ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, n)
        }
        // Work may have finished between update() and this start, so the need is checked again, after
        // startForeground, which a start through startForegroundService() must always reach.
        if (!needed()) {
            stopSelf()
            // The system won't recreate a NOT_STICKY service after killing it, so update must
            // start it again when work resumes.
            return START_NOT_STICKY
        }
        // CPU + WiFi locks while work is running.
        if (wake == null) {
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShedTV:recording").apply {
                    // Without reference counting, the single release in onDestroy frees the lock
                    // however often it was acquired.
                    setReferenceCounted(false)
                    // The timeout is 43,200,000 ms, so the lock lapses on its own if it is never
                    // released.
                    acquire(12 * 60 * 60 * 1000L) // 12h timeout; released in onDestroy
                }
        }
        if (wifi == null) {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifi = wm.createWifiLock(mode, "ShedTV:recording").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { wake?.release() }
        runCatching { wifi?.release() }
        super.onDestroy()
    }

    private fun notification(text: String): android.app.Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on first use, and low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val b = if (Build.VERSION.SDK_INT >= 26) {
            android.app.Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            android.app.Notification.Builder(this)
        }
        // Ongoing keeps the notification from being swiped away while the service runs.
        return b.setContentTitle("ShedTV")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .build()
    }
}
