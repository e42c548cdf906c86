package com.dorlarex.appsetup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

// Foreground service raised while setup installs apps. It keeps the CPU and the Wi-Fi radio awake
// until it is stopped.
class SetupService : Service() {
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    /**
     * Runs on every start request, so channel and notification are rebuilt each time, while the
     * null checks keep a single lock of each kind.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mgr = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL, "App setup", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        mgr.createNotificationChannel(ch)
        // Android 12 and later require a mutability flag on a PendingIntent; this one only reopens
        // the main screen.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_store)
            .setContentTitle("Installing apps")
            .setContentText("Open App stores & microG to see each step.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Must follow startForegroundService promptly or the system stops the app; the type given
        // must also be declared for this service in the manifest.
        startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // A partial wake lock, capped at one hour, keeps the CPU running. It brings no Wi-Fi.
        if (wake == null) {
            // With reference counting off, one release frees the lock however often acquire ran;
            // the timeout is 60 × 60 × 1000 = 3,600,000 ms.
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appsetup:setup")
                .apply { setReferenceCounted(false); acquire(60 * 60 * 1000L) }
        }
        // The CPU lock holds the processor but not the radio; a Wi-Fi lock keeps the radio up for
        // downloads.
        if (wifi == null) {
            wifi = getSystemService(WifiManager::class.java)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "appsetup:setup")
                .apply { setReferenceCounted(false); acquire() }
        }
        // Not sticky: if the system kills the service, it is not restarted.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The timed wake lock may already have lapsed, and runCatching keeps a failed release from
        // skipping the Wi-Fi release and super.onDestroy.
        runCatching { wake?.takeIf { it.isHeld }?.release() }
        runCatching { wifi?.takeIf { it.isHeld }?.release() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "setup"
        /**
         * Reports false instead of throwing when the system refuses a foreground start.
         */
        fun start(ctx: Context): Boolean = runCatching {
            ctx.startForegroundService(Intent(ctx, SetupService::class.java))
        }.isSuccess
        fun stop(ctx: Context) { runCatching { ctx.stopService(Intent(ctx, SetupService::class.java)) } }
    }
}
