package net.torsaria.mobile

import android.content.Context

import java.util.concurrent.CompletableFuture

import org.json.JSONObject

/**
 * The config switch chosen in NotificationConfigActivity. One attempt runs at a time, on its own
 * thread, so a reopened dialog for the same notification can wait on the attempt already running.
 */
object NotificationConfigSwitch {
    class Attempt(val notificationId: String, val result: CompletableFuture<JSONObject?>)

    @Volatile
    var current: Attempt? = null
        private set

    /** request is the notification's receipt plus the chosen configId and location. */
    fun start(context: Context, request: JSONObject): Attempt = synchronized(this) {
        check(current?.result?.isDone != false) { "Дождитесь завершения текущего действия" }
        val attempt = Attempt(request.optString("notificationId"), CompletableFuture())
        current = attempt
        val app = context.applicationContext
        // switchFromNotification blocks and must not run on the main thread.
        Thread({
            val response = try {
                AndroidBridge.switchFromNotification(request)
            } catch (error: Exception) {
                JSONObject().put("ok", false).put("message", error.reason() ?: "Не удалось переключить конфиг")
            }
            attempt.result.complete(response)
            runCatching { SystemActions.refresh(app) }
        }, "notification-config-switch").start()
        attempt
    }

    /** Clears current only when it is still this attempt. */
    fun forget(attempt: Attempt) {
        synchronized(this) {
            if (current === attempt) current = null
        }
    }
}
