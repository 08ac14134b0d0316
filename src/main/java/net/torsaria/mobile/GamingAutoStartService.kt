/*
 * The foreground service GamingAutoStart watches game launches through. Its lifecycle callbacks
 * hand over to GamingAutoStart, which registers `instance`, puts the service in the foreground and
 * starts or stops the watching.
 */
package net.torsaria.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class GamingAutoStartService : Service() {
    companion object {
        @Volatile var instance: Service? = null

        /**
         * False when Android refuses the start, for example from the background.
         */
        fun start(context: Context): Boolean = runCatching {
            context.startForegroundService(Intent(context, GamingAutoStartService::class.java))
        }.isSuccess
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        GamingAutoStart.serviceCreated(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        if (GamingAutoStart.serviceStarted(this, startId)) START_STICKY else START_NOT_STICKY

    override fun onDestroy() {
        GamingAutoStart.serviceDestroyed(this)
        super.onDestroy()
    }
}
