package net.torsaria.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Target of the automation intents (net.torsaria.android.action.CONNECT, DISCONNECT, TOGGLE and
 * RECONNECT with the extra token) sent by Tasker, MacroDroid, launchers and pinned shortcuts. It
 * shows nothing: the token is checked, the action planned and carried out on one worker thread,
 * the outcome recorded, and failures reported as notifications.
 */
class AutomationActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity does not run the action a second time.
        if (savedInstanceState != null) {
            finish()
            return
        }
        val app = applicationContext
        val action = intent.action
        val token = intent.getStringExtra(Automation.EXTRA_TOKEN)
        val reference = WeakReference(this)
        worker.execute {
            try {
                authorizeAndRun(app, action, token)
            } finally {
                main.post { reference.get()?.takeUnless { it.isFinishing || it.isDestroyed }?.finish() }
            }
        }
    }

    companion object {
        private const val FAILED = "Не удалось выполнить действие"
        private val main = Handler(Looper.getMainLooper())

        /** One thread, so requests from other apps run strictly one after another. */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "TorsaRiaAutomation") }

        private fun authorizeAndRun(context: Context, action: String?, token: String?) {
            val entry = try {
                Automation.authorize(context, action, token)
            } catch (rejected: AutomationRejected) {
                Automation.recordOutcome(context, rejected.category)
                return
            }
            val label = entry.stringOrNull("label")
            try {
                run(context, entry, label, retried = false)
            } catch (failure: AutomationFailure) {
                AutomationNotifications.failed(context, label, failure.message ?: FAILED, failure.vpnSettings)
                Automation.recordOutcome(context, failure.category)
            } catch (error: Exception) {
                AutomationNotifications.failed(context, label, error.reason() ?: FAILED)
                Automation.recordOutcome(context, "failed")
            }
        }

        /** Returns once the VPN service has taken the operation, or when it has failed before that. */
        private fun run(context: Context, entry: JSONObject, label: String?, retried: Boolean) {
            when (val plan = AutomationExecutor.plan(context, entry)) {
                AutomationExecutor.Plan.Skip -> Automation.recordOutcome(context, "noop")
                AutomationExecutor.Plan.Stop -> {
                    TorsaRiaVpnService.dispatch(context, "net.torsaria.android.STOP", JSONObject())
                        .get(60, TimeUnit.SECONDS)
                    Automation.recordOutcome(context, "ok")
                }
                // The service checks the saved start again, and reports a refusal under the label.
                is AutomationExecutor.Plan.SavedStart -> try {
                    context.startForegroundService(
                        Intent(context, TorsaRiaVpnService::class.java)
                            .setAction("net.torsaria.android.TILE_START")
                            .putExtra("request", plan.request.put("automationLabel", label).toString()),
                    )
                    Automation.recordOutcome(context, "ok")
                } catch (error: Exception) {
                    AutomationNotifications.startFailed(context, plan.request, error)
                }
                is AutomationExecutor.Plan.Native -> {
                    // The action may have been revoked or automation turned off while planning.
                    Automation.recheck(context, entry)?.let {
                        Automation.recordOutcome(context, it)
                        return
                    }
                    val attempt = try {
                        NativeActions.start(context, plan.request.put("expectedOperationRevision", plan.revision))
                    } catch (error: IllegalStateException) {
                        // Another start or stop ran since the plan was made: plan once more from the
                        // new state, and give up as superseded the second time.
                        val moved = TorsaRiaVpnService.operationRevision.get() != plan.revision
                        if (moved && !retried) return run(context, entry, label, retried = true)
                        throw AutomationFailure(if (moved) "superseded" else "failed", error.message ?: FAILED)
                    }
                    attempt.result.whenComplete { result, _ ->
                        if (result?.optBoolean("ok") == true) {
                            Automation.recordOutcome(context, "ok")
                        } else {
                            AutomationNotifications.failed(context, label, result?.stringOrNull("message") ?: FAILED)
                            Automation.recordOutcome(context, "failed")
                        }
                    }
                    runCatching {
                        CompletableFuture.anyOf(attempt.launched, attempt.result).get(60, TimeUnit.SECONDS)
                    }
                }
            }
        }
    }
}
