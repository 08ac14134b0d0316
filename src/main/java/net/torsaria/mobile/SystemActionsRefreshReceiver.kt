package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

/**
 * Republishes the quick surfaces (shortcuts, tile, widgets, automation status, watch) after the
 * device starts and after the app is updated, and runs the start-up work that has to follow each:
 * the VPN start of BootConnect, the expiry alarms that a reboot clears, the gaming watch, and the
 * game marks, renewed for the new boot and kept current as games are installed or removed.
 */
class SystemActionsRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isSystemRestart = intent.action == Intent.ACTION_BOOT_COMPLETED
        val isUpdate = intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!isSystemRestart && !isUpdate) return
        // goAsync keeps the broadcast alive until the worker thread is done.
        val pending = goAsync()
        val app = context.applicationContext
        Thread({
            try {
                // Each step runs on its own, so one failure does not skip the rest.
                if (isSystemRestart) {
                    runCatching { BootConnect.onBoot(app) }
                    runCatching { ExpiryReminders.rearm(app) }
                } else {
                    runCatching { BootConnect.onPackageReplaced(app) }
                }
                runCatching { GamingAutoStart.restore(app) }
                runCatching { SystemActions.republish(app) }
                runCatching { GameMarks.attach(app)?.get(GameMarks.BOOT_WAIT_SECONDS, TimeUnit.SECONDS) }
            } finally {
                pending.finish()
            }
        }, "system-actions-refresh").start()
    }
}
