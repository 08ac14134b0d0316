/*
 * Keeps the process in the foreground during a router install by showing an ongoing notification
 * with an indeterminate progress bar. Callers use only setActive, which stores the wanted state
 * and then either starts the service or posts finishRunning to the main thread. onStartCommand
 * shows the notification, records itself in running and then rereads wanted, so a stop that
 * arrived before the service was up still ends it. onDestroy clears running only if it still
 * points at this instance.
 */
package net.torsaria.mobile

import diagnostics.ErrorLogger
import compat.ApiCompat
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class RouterInstallService : Service() {
    companion object {
        private const val NOTIFICATION = 44; private const val CHANNEL = "router-install"
        /**
         * wanted is volatile so a value written by setActive on another thread is seen by
         * onStartCommand; running is only touched in lifecycle callbacks and in the block posted
         * to main.
         */
        private val main = Handler(Looper.getMainLooper()); @Volatile private var wanted = false; private var running: RouterInstallService? = null
        fun setActive(context: Context, active: Boolean) {
            wanted = active
            // A refused start is only logged, and wanted stays true.
            if (active) runCatching { context.applicationContext.startForegroundService(Intent(context.applicationContext, RouterInstallService::class.java)) }.onFailure(ErrorLogger::log)
            else main.post { finishRunning() }
        }
        private fun finishRunning() = running?.finish()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    private fun finish() { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    /**
     * Called when the system's time limit for this foreground service type runs out; the service
     * ends the same way as an explicit stop.
     */
    override fun onTimeout(startId: Int, fgsType: Int) = finish()
    override fun onDestroy() { if (running === this) running = null; super.onDestroy() }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Установка на роутер", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Ход установки Nimbuslink на роутер"; setSound(null, null); enableVibration(false)
            })
            // From API 29 the helper starts the foreground state; below that, startForeground uses
            // the NOTIFICATION id directly.
            if (Build.VERSION.SDK_INT >= 29) ServiceCompatHelper.startRouterInstallForeground(this, notification()) else startForeground(NOTIFICATION, notification())
        } catch (e: Exception) { ErrorLogger.log(e); stopSelf(); return START_NOT_STICKY }
        running = this
        // Install finished before the service came up: drop the foreground state right away.
        if (!wanted) finish()
        return START_NOT_STICKY
    }
    private fun notification(): Notification {
        // CLEAR_TOP with SINGLE_TOP brings an existing launch activity forward instead of stacking
        // a new copy.
        val open = AppIcons.launchIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(this, NOTIFICATION, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_torsaria_vpn)
            .setContentTitle("Устанавливаем Nimbuslink на роутер")
            .setContentText("Не выключайте роутер и не закрывайте приложение")
            .setContentIntent(pending).setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_PROGRESS).setProgress(0, 0, true)
        if (Build.VERSION.SDK_INT >= 31) ApiCompat.configureBuilder(builder)
        return builder.build()
    }
}
