/*
 * Offers a service with an empty Binder, which prepare binds once from the application context
 * with BIND_AUTO_CREATE. That flag creates the service and keeps it while the binding lasts.
 * onUnbind returns true only for binding intents whose action is one of the four listed, and
 * Android then calls onRebind for new binds instead of onBind.
 */
package net.torsaria.mobile

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder

class UiProcessWakeService : Service() {
    private val binder = Binder()
    
override fun onBind(intent: Intent): IBinder { return binder }
    
override fun onUnbind(intent: Intent): Boolean {
        
return intent.action in arrayOf(WAKE_ACTION, CALL_ACTION, GAMING_ACTION, AUTO_START_ACTION)
    }
companion object {
        const val WAKE_ACTION = "net.torsaria.mobile.RELEASE_BACKGROUND_UI"
        const val CALL_ACTION = "net.torsaria.mobile.CALL_BACKGROUND_UI"
        const val GAMING_ACTION = "net.torsaria.mobile.GAMING_KEEP_UI"
        const val AUTO_START_ACTION = "net.torsaria.mobile.GAMING_AUTO_START_KEEP_UI"
        private val connection = object : ServiceConnection {
            
override fun onServiceConnected(name: ComponentName, service: IBinder) {}
            
override fun onServiceDisconnected(name: ComponentName) {}
        }
        /**
         * Set only when bindService returns true. A false result or an exception leaves it false,
         * so the next prepare call tries again.
         */
        private var prepared = false
        
    fun prepare(context: Context) {
            if (prepared) return
            prepared = runCatching {
                context.applicationContext.bindService(
                    Intent(context, UiProcessWakeService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE
                )
            }.getOrDefault(false)
        }
    }
}
