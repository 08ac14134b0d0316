package net.torsaria.mobile

import android.os.SystemClock
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONException
import org.json.JSONObject

class DynamicConfigController(
    private val service: TorsaRiaVpnService,
    private val store: PrivateStore,
) {
    /**
     * A single thread serializes ticks with policy resets.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val scheduleGate = Any()
    private var recoveryStage = RecoveryStage.REFRESH
    private var healthTask: ScheduledFuture<*>? = null
    @Volatile private var stopped = false
    private var failed = 0
    private var recoveryInProgress = false

    private fun traceFailure(error: Throwable) {
        // Unwrap up to two levels of ExecutionException to reach the real cause.
        var root = error
        // Unwraps at most two nested ExecutionExceptions; a wrapper without a cause stays as the
        // root.
        repeat(2) {
            if (root is ExecutionException) {
                val cause = root.cause
                if (cause != null) {
                    root = cause
                }
            }
        }
        val category = when (root) {
            is JSONException -> "schema"
            is TimeoutException -> "timeout"
            is InterruptedException -> "cancelled"
            is IllegalArgumentException -> "validation"
            is IllegalStateException -> "state"
            else -> "unknown"
        }
        // Reasons match whole messages exactly; any other text, or a null message, maps to
        // unclassified.
        val reason = when (root.message) {
            "not authorized" -> "unauthorized"
            "bad response: invalid refresh response" -> "invalid_envelope"
            "bad response: invalid envelope" -> "invalid_envelope"
            "bad response: account response too large" -> "response_too_large"
            "Динамический конфиг отключён" -> "disabled"
            "Настройки динамического конфига изменились" -> "transport_changed"
            "Динамическое восстановление отменено" -> "cancelled"
            "Сессия аккаунта изменилась" -> "account_changed"
            "Список конфигов недоступен" -> "configs_unavailable"
            "Локации недоступны" -> "locations_unavailable"
            "network error: account request not dispatched" -> "not_dispatched"
            "network error: account request certificate rejected" -> "certificate_rejected"
            "network error: account request timed out" -> "request_timeout"
            "network error: account request failed" -> "request_failed"
            "network error: refresh outcome unavailable" -> "refresh_uncertain"
            "api HTTP 401" -> "unauthorized"
            "api HTTP 403" -> "forbidden"
            "api HTTP 404" -> "not_found"
            "api HTTP 408" -> "request_timeout"
            "api HTTP 425" -> "request_timeout"
            "api HTTP 429" -> "rate_limited"
            "api HTTP 500" -> "api_unavailable"
            "api HTTP 502" -> "api_unavailable"
            "api HTTP 503" -> "api_unavailable"
            "api HTTP 504" -> "api_unavailable"
            "errorCode 69: unauthorized" -> "unauthorized"
            "Подключение изменилось" -> "cancelled"
            "Локация недоступна" -> "locations_unavailable"
            "Сервер недоступен" -> "server_unavailable"
            else -> "unclassified"
        }
        // Diagnostic write failures are swallowed so tracing never replaces the error being
        // handled.
        runCatching {
            store.appendDiagnostic(
                "dynamic_config " +
                    "stage=${recoveryStage.label} " +
                    "result=failed " +
                    "category=$category " +
                    "reason=$reason",
            )
        }
    }

    private fun traceStage(stage: RecoveryStage) {
        recoveryStage = stage
        runCatching {
            store.appendDiagnostic(
                "dynamic_config stage=${stage.label}",
            )
        }
    }

    private fun trafficObservation(): TrafficObservation? =
        runCatching {
            val stats = JSONObject(Androidruntime.trafficStats())
            val revision = stats.optLong("revision", -1L)
            val uplink = stats.optLong("uplinkTotal", -1L)
            val downlink = stats.optLong("downlinkTotal", -1L)
            // Any negative or missing total, or unavailable traffic, yields null rather than a
            // partial observation.
            if (!stats.optBoolean("trafficAvailable") ||
                revision < 0L ||
                uplink < 0L ||
                downlink < 0L
            ) {
                return@runCatching null
            }
            val diagnosticsJson = Androidruntime.networkDiagnostics()
            // Oversized diagnostics are rejected before parsing; schema 1 with at most 16
            // generations is the only accepted shape.
            if (diagnosticsJson.length > 32768) return@runCatching null
            val diagnostics = JSONObject(diagnosticsJson)
            val generations = diagnostics.optJSONArray("generations") ?: return@runCatching null
            if (diagnostics.optInt("schema") != 1 || generations.length() > 16) {
                return@runCatching null
            }
            var activeCount = 0
            var active: JSONObject? = null
            for (index in 0 until generations.length()) {
                val item = generations.optJSONObject(index) ?: return@runCatching null
                // Missing timestamps default to -1, so only a generation with both fields present
                // and exactly 0 counts as open.
                if (item.optLong("closing_at_ms", -1L) != 0L ||
                    item.optLong("closed_at_ms", -1L) != 0L
                ) {
                    continue
                }
                // A second open generation makes the snapshot ambiguous, so the whole observation
                // is dropped.
                if (activeCount++ != 0) return@runCatching null
                active = item
            }
            // No open generation is still a valid observation: zero counters with the last flag
            // false.
            val counters = active ?: return@runCatching TrafficObservation(
                revision,
                uplink,
                downlink,
                0L,
                0L,
                0L,
                false,
            )
            if (counters.optLong("generation", -1L) < 1L ||
                counters.optLong("rx_packets", -1L) < 0L ||
                counters.optLong("tx_packets_attempted", -1L) < 0L
            ) {
                return@runCatching null
            }
            TrafficObservation(
                revision,
                uplink,
                downlink,
                counters.optLong("generation", -1L),
                counters.optLong("rx_packets", -1L),
                counters.optLong("tx_packets_attempted", -1L),
                true,
            )
        }.getOrNull()

    private fun trial(
        binding: Binding,
        state: JSONObject,
        plan: JSONObject,
        transport: JSONObject,
        server: Long,
        endpoint: Long,
    ): SwitchResult {
        check(binding)
        traceStage(RecoveryStage.MAPPING)
        val next = Companion.variant(
            binding.payload,
            plan,
            transport,
            server,
            endpoint,
            binding.activation.getString("sha256"),
        )
        traceStage(RecoveryStage.TRIAL)
        // The trial gets at most 75 s from now, even when the binding's own deadline is later.
        val trialBinding = binding.copy(
            completionDeadline = minOf(
                service.dynamicCompletionDeadline(binding),
                SystemClock.elapsedRealtime() + 75_000L,
            ),
        )
        check(trialBinding)
        val future = TorsaRiaVpnService.worker.submit(
            Callable {
                service.dynamicSwitch(trialBinding, next) {
                    Companion.applyVerifiedTransport(
                        store,
                        state,
                        plan,
                        transport,
                        server,
                        endpoint,
                    )
                }
            },
        )
        val result = try {
            // Waits until the trial deadline plus 2 s of grace, and at least 1 ms: a deadline 500
            // ms ago gives 1 ms, not a negative wait.
            future.get(
                (service.dynamicCompletionDeadline(trialBinding) +
                    2_000L -
                    SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                TimeUnit.MILLISECONDS,
            )
        } catch (error: Exception) {
            // Any failure, timeout included, cancels the runtime switch first, then the future
            // without interrupting it, and rethrows.
            service.dynamicCancel(trialBinding)
            future.cancel(false)
            throw error
        }
        if (result.applied) {
            // The binding is rechecked after the wait so a stale trial never marks the runtime as
            // settled.
            check(trialBinding)
            state.put("account_runtime_settled", true)
            Companion.write(store, state)
        } else if (binding.waiting) {
            markProfileFailed(
                server,
                endpoint,
                plan.getJSONObject("settings_source"),
            )
        }
        runCatching {
            store.appendDiagnostic(
                "dynamic_config stage=trial result=" +
                    if (result.applied) "applied" else if (result.rolledBack) "rolled_back" else "unproven",
            )
        }
        return result
    }

    internal fun recoveryActive(): Boolean =
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            recoveryInProgress
        }

    internal fun runtimeChangeIdle(state: JSONObject?): Boolean =
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            if (recoveryInProgress) {
                false
            } else {
                val config = state?.optJSONObject("dynamic_config")
                // Idle when no dynamic config exists; an error while checking settlement counts as
                // not idle.
                config == null ||
                    runCatching {
                        Companion.accountRuntimeSettled(store, config)
                    }.getOrDefault(false)
            }
        }

    fun stop() {
        // Held by updatePolicy too, so no task can be scheduled once stopped is set; shutdownNow
        // also interrupts a running tick.
        synchronized(scheduleGate) {
            stopped = true
            healthTask?.cancel(false)
            healthTask = null
            executor.shutdownNow()
        }
    }

    fun updatePolicy() {
        synchronized(scheduleGate) {
            if (stopped) return
            if (!service.dynamicPolicyPresent) {
                healthTask?.run {
                    cancel(false)
                    healthTask = null
                    // Queued on the single-thread executor so the reset runs after any tick
                    // already in progress, never alongside it.
                    executor.execute { resetWatch() }
                }
                return
            }
            if (healthTask == null) {
                // Without runCatching, an exception from tick() would stop every later run of this
                // fixed-delay task; a failed tick instead clears the failure count and the healthy
                // window and the schedule continues.
                healthTask = executor.scheduleWithFixedDelay(
                    { runCatching { tick() }.onFailure { failed = 0; resetHealthyWindow() } },
                    5,
                    5,
                    TimeUnit.SECONDS,
                )
            }
        }
    }

}
