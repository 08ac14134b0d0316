/*
 * Posts error notifications for automation requests from other apps on one channel, which manager
 * recreates before every post. Fixed-text notices go through notice, which drops a repeat of the
 * same key within ten minutes and shares one notification id, so a newer notice replaces an older
 * one in the shade. Failures from failed and startFailed skip that limit, use an id derived from
 * the action label, and have their message reworded by text first.
 */
package net.torsaria.mobile

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject
import java.util.HashMap

/**
 * Notifications about failed automation requests from other apps.
 * Repeated notices with the same key are rate-limited.
 */
object AutomationNotifications {
    private const val CHANNEL = "automation"
    private const val NOTICE_ID = 7402
    private const val FAILURE_BASE_ID = 7500
    private const val NOTICE_INTERVAL_MS = 10 * 60 * 1000L

    /**
     * Maps each notice key to the elapsedRealtime of its last post, and is read and written only
     * while synchronized on the map itself.
     */
    private val notices = HashMap<String, Long>()

    private fun manager(context: Context): NotificationManager? = runCatching {
        val service = context.getSystemService(NotificationManager::class.java) ?: return null
        service.createNotificationChannel(NotificationChannel(
            CHANNEL, "Автоматизация", NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Ошибки действий, запущенных другими приложениями" })
        service
    }.getOrNull()

    private fun notice(context: Context, key: String, message: String) {
        val now = SystemClock.elapsedRealtime()
        synchronized(notices) {
            // The stored time changes only when a notice posts, so dropped repeats do not extend
            // the window: a key posted at 0 ms is dropped at 300000 ms and posts again at 600000
            // ms.
            notices[key]?.let { if (now - it < NOTICE_INTERVAL_MS) return }
            notices[key] = now
        }
        post(context.applicationContext, NOTICE_ID, "Действие не выполнено", message, false)
    }

    private fun post(context: Context, id: Int, title: String, text: String, vpnSettings: Boolean) {
        val manager = manager(context) ?: return
        // Request codes 40 and 41 keep the open and VPN-settings PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes an existing one's extras.
        val open = PendingIntent.getActivity(context, 40, SystemActions.openIntent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_torsaria_vpn)
            .setContentTitle(title.take(128))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(open).setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ERROR)
            .addAction(Notification.Action.Builder(null, "Открыть приложение", open).build())
        if (vpnSettings) builder.addAction(Notification.Action.Builder(null, "Настройки VPN",
            PendingIntent.getActivity(context, 41, SystemActions.vpnSettingsIntent(),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).build())
        // An exception from notify is swallowed, so callers never learn whether the notice
        // appeared.
        runCatching { manager.notify(id, builder.build()) }
    }

    // Rewords toggle hints, capitalizes the first letter and limits the length.
    private fun text(message: String): String {
        val repeat = "Нажмите переключатель ещё раз"
        val again = "Нажмите ещё раз"
        // Both hint phrasings end up with the same wording, and capitalizing runs after the
        // replacement.
        val clean = message.replace(repeat, "Повторите действие").replace(again, "Повторите действие")
            .replaceFirstChar { it.uppercase() }
        return clean.take(512)
    }


    fun disabled(context: Context) = notice(context, "disabled",
        "Управление из других приложений выключено. Включите его в настройках автоматизации")

    fun failed(context: Context, label: String?, message: String, showVpnSettings: Boolean = false) {
        val application = context.applicationContext
        // Masking keeps ids in 7500..7755, and a null label hashes as the empty string, giving
        // 7500. Labels whose hashes share the low byte use one id and replace each other.
        val id = FAILURE_BASE_ID + ((label.orEmpty().hashCode()) and 0xff)
        val title = label?.let { "Действие «$it» не выполнено" } ?: "Действие не выполнено"
        post(application, id, title, text(message), showVpnSettings)
    }

    fun mismatch(context: Context, label: String) = notice(context, "mismatch:$label",
        "Ключ действия «$label» подходит только для своей операции. Создайте отдельное действие")

    fun revoked(context: Context) = notice(context, "revoked",
        "Это действие отключено в настройках TorsaRia")

    /**
     * Records the failed outcome and reports why the VPN could not be started.
     */
    fun startFailed(context: Context, request: JSONObject, error: Exception) {
        val message = when {
            error is SavedVpnStartUnavailable -> error.message!!
            // ForegroundServiceStartNotAllowedException exists only from API level S, so the type
            // check sits behind the SDK test.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                error is ForegroundServiceStartNotAllowedException -> "Android не разрешил запустить VPN из фона"
            else -> "Не удалось подключить VPN. Подключитесь в приложении"
        }
        // The outcome is recorded before posting, even if the notification itself then fails.
        Automation.recordOutcome(context, "failed")
        failed(context, request.stringOrNull("automationLabel"), message)
    }
}
