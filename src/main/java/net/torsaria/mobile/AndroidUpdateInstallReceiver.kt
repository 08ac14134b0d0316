/*
 * Hands each broadcast to AndroidAppUpdater.callback, using goAsync so the broadcast stays open
 * until finish is called.
 */
package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AndroidUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        AndroidAppUpdater.callback(context.applicationContext, intent) { pending.finish() }
    }
}
