package net.torsaria.mobile

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

import org.json.JSONObject

/**
 * Runs one shortcut or widget request without UI: action() checks the request and builds the
 * operation, which then goes to NativeActions (connect, reconnect) or to the VPN service
 * (disconnect, resume). The activity closes as soon as the service has taken the operation; only a
 * failure before that is shown, in a dialog that can open the app.
 */
abstract class NativeActionActivity : AppCompatActivity() {
    abstract fun action(request: JSONObject): JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity does not run the request a second time.
        if (savedInstanceState != null) {
            finish()
            return
        }
        // A request over 4096 characters or with invalid JSON is dropped.
        val request = intent.getStringExtra("request")
            ?.takeIf { it.length <= 4096 }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (request == null) {
            finish()
            return
        }
        val app = applicationContext
        val reference = WeakReference(this)
        Thread({
            val outcome = try {
                perform(app, action(request))
            } catch (error: Exception) {
                CompletableFuture.failedFuture<Any>(error)
            }
            outcome.whenComplete { _, error ->
                runCatching { SystemActions.refresh(app) }
                main.post { reference.get()?.finished(error) }
            }
        }, "native-action").start()
    }

    private fun finished(error: Throwable?) {
        if (isFinishing || isDestroyed) return
        if (error == null) {
            finish()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Действие не выполнено")
            .setMessage((error.reason() ?: "Не удалось выполнить действие").replaceFirstChar { it.uppercase() })
            .setPositiveButton("Открыть приложение") { _, _ ->
                startActivity(SystemActions.openIntent(this))
                finish()
            }
            .setNegativeButton("Закрыть") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /**
         * Completes once the operation reached the VPN service, or with the error that stopped it
         * before that.
         */
        private fun perform(context: Context, request: JSONObject): CompletableFuture<*> =
            when (request.getString("operation")) {
                "disconnect" -> {
                    val launched = CompletableFuture<Unit>()
                    val stopped = TorsaRiaVpnService.dispatch(context, "net.torsaria.android.STOP", request) {
                        launched.complete(Unit)
                    }
                    CompletableFuture.anyOf(launched, stopped)
                }
                "resume" -> {
                    TorsaRiaVpnService.resumePaused(context, request.optString("pauseId"))
                    CompletableFuture.completedFuture(Unit)
                }
                else -> {
                    val attempt = NativeActions.start(context, request)
                    // A result of {ok: false} ends the attempt before launch and carries its message.
                    val failed = attempt.result.thenApply {
                        check(it.optBoolean("ok")) { it.optString("message", "Не удалось подключить VPN") }
                    }
                    CompletableFuture.anyOf(attempt.launched, failed)
                }
            }
    }
}
