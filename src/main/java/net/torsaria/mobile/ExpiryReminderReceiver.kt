/*
 * Receives reminder alarms and passes the reminder id to ExpiryReminders.fire; a wrong action or a
 * malformed id makes it do nothing.
 */
package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ExpiryReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = ExpiryReminders.id(intent) ?: return; ExpiryReminders.fire(context, id)
    }
}
