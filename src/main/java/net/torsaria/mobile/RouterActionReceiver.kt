/*
 * Takes RouterActions broadcasts and keeps the receiver alive with goAsync until handle invokes
 * its completion callback.
 */
package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RouterActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != RouterActions.ACTION) return
        val pending = goAsync()
        RouterActions.handle(context.applicationContext, intent) { pending.finish() }
    }
}
