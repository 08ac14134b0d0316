/*
 * Watches a dynamically configured VPN connection and, when health probes keep failing, changes
 * the account's config settings through the account API, trials the new runtime on the service and
 * persists the outcome. A single-thread scheduled executor runs tick() every five seconds. tick()
 * captures a Binding from the service and first settles any pending or unsettled ledger record.
 * Otherwise it probes health, escalating two consecutive failures to a confirmation probe and then
 * to recover(), which orders candidate profiles and destinations and pairs apply() (PATCH and
 * readback) with trial() (runtime switch), restoring the original route when trials are rolled
 * back. Durable state is one JSON ledger in PrivateStore, keyed by a digest of credential, option
 * and config id, guarded by storageGate and written only when the stored revision matches.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern
import kotlin.math.min

internal data class DynamicActivation(val credentialRef: String)

internal class DynamicCredentialMissingException : IllegalStateException("Учетные данные для конфигурации недоступны.")

/**
 * Most watch fields are changed by tick() and by the recovery code it calls, all running on the
 * single scheduled executor thread. recoveryInProgress is also read from other threads and is only
 * touched under the service's lifecycleGate. stopped is volatile so a tick in progress sees stop()
 * without a lock.
 */
internal class DynamicConfigController(context: Context, private val service: TorsaRiaVpnService) {
    /**
     * Thrown by apply()'s pre-patch health gate when the probe neither passes nor clearly fails;
     * tick() catches it and ends the episode without counting it as a failure.
     */
    internal class HealthInconclusive : Exception()
    /**
     * Thrown by apply()'s pre-patch gate when the connection is healthy again before any change is
     * sent; tick() treats it as a recovered episode and schedules the short 2.5 s retry.
     */
    internal class HealthRecovered : Exception()
    /**
     * Thrown after a PATCH whose readback shows neither the target nor any other change, leaving
     * the ledger record blocked so a later tick can reconcile it.
     */
    internal class MutationUnresolved : Exception("Account mutation visibility is unresolved")

    /**
     * Snapshot of the service's active connection from dynamicCapture(). activation names the
     * stored config file (generation, sha256, relativePath), payload carries the dynamic_config
     * policy and candidates, and port is the local SOCKS5 port probed for health. The deadline
     * fields default to Long.MAX_VALUE and are narrowed with copy(). A non-zero wait marks a
     * binding captured while the service is waiting for a network.
     */
    data class Binding(
        val activation: JSONObject,
        val payload: JSONObject,
        val operation: Long,
        val network: Long,
        val epoch: Long,
        val physical: Long,
        val port: Int,
        val credentialGeneration: Long = DynamicAccountClient.credentialGeneration(),
        val recoveryDeadline: Long = Long.MAX_VALUE,
        val phaseDeadline: Long = Long.MAX_VALUE,
        val liveDeadline: Long = Long.MAX_VALUE,
        val wait: Long = 0L,
        val waitPath: String = ""
    ) {
        /**
         * Changes whenever the activation or the operation, network, epoch or physical counters
         * change; tick() clears failedProfiles only when this value changes, so entering or
         * leaving a network wait keeps profile cooldowns.
         */
        val pathIdentity: String get() = "${activation.optLong("generation")}:${activation.optString("sha256")}:$operation:$network:$epoch:$physical"
        /**
         * Adds wait to pathIdentity, so a change in the wait state alone still makes tick() reseed
         * its watch state.
         */
        val identity: String get() = "$pathIdentity:$wait"
        /**
         * Throws JSONException when the payload has no dynamic_config object, which turns into a
         * failed tick or recovery step.
         */
        val policy: JSONObject get() = payload.getJSONObject("dynamic_config")
        val waiting: Boolean get() = wait != 0L
    }
    /**
     * applied means the runtime switch was adopted. rolledBack means the trial ended with the
     * previous runtime back in place. Both false means the outcome is unproven. cancelled results
     * are left out of outcome telemetry.
     */
    internal data class SwitchResult(
        val applied: Boolean, val rolledBack: Boolean, val cancelled: Boolean = false,
    )
    /**
     * Compared with data-class equality in deferIdleHealth, so two observations are equal only
     * when every counter is the same. When no tunnel generation is open, the tunnel counters are
     * zero and hasTunPackets is false.
     */
    internal data class TrafficObservation(
        val revision: Long,
        val uplink: Long, val downlink: Long, val tunGeneration: Long,
        val receivedPackets: Long, val sentPackets: Long,
        val hasTunPackets: Boolean = true,
    )
    /**
     * One server to try during recovery. families is mutable so repeated discoveries of the same
     * location and server merge their protocol families into one entry. reachable stays null when
     * TCP 443 was not probed or timed out.
     */
    internal data class Destination(
        val location: Long,
        val server: Long,
        val address: String?,
        val families: MutableSet<String>,
        val current: Boolean = false,
        var reachable: Boolean? = null,
    )
    /**
     * Each label is written to diagnostics as it is entered, and recoveryStage keeps the latest
     * one so traceFailure() and request() can attribute timing and errors to the step that was
     * running.
     */
    internal enum class RecoveryStage(val label: String) {
        IDLE("idle"),
        HEALTH_SUSPECTED("health_suspected"),
        HEALTH_CONFIRMATION("health_confirmation"),
        ACCOUNT_READ("account_read"),
        EXPECT_LOCATION("expect_location"),
        TCP_443("tcp_443"),
        ICMP("icmp"),
        SETTINGS_SWEEP("settings_sweep"),
        HEALTH_PREPATCH("health_prepatch"),
        RESTORE("restore"),
        EXPECT_TRANSPORT("expect_transport"),
        EXPECT_SETTINGS("expect_settings"),
        LOCATIONS_READ("locations_read"),
        SERVERS_READ("servers_read"),
        PATCH_INTENT("patch_intent"),
        PATCH("patch"),
        READBACK_WAIT("readback_wait"),
        READBACK("readback"),
        READBACK_VERIFY("readback_verify"),
        TRANSPORT("transport"),
        MAPPING("mapping"),
        PERSIST("persist"),
        TRIAL("trial"),
        COMPLETE("complete"),
    }

    private val account = DynamicAccountClient(context)
    internal val store = PrivateStore(context)
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val scheduleGate = Any()
    /**
     * Identity of the binding the watch state was last seeded for; an empty value forces tick() to
     * reseed on its next run.
     */
    private var watched = ""
    /**
     * Current pacing label, "fast", "idle" or "busy"; together with idleHealthPacing it suppresses
     * repeated pacing diagnostics.
     */
    private var healthPacing = "fast"
    // Mutation attempts per network wait, oldest first.
    private val waitMutations = LinkedHashMap<String, Int>()
    /**
     * pathIdentity that failedProfiles belongs to; a different path clears the map.
     */
    private var failedProfileScope = ""
    /**
     * Maps profileKey() to the elapsedRealtime at which its cooldown ends; insertion order lets
     * markProfileFailed() drop the oldest entry beyond 32.
     */
    private val failedProfiles = LinkedHashMap<String, Long>()
    /**
     * Last admission reason logged and, below, when it was logged; traceAdmission() uses both to
     * log a repeated reason at most once a minute.
     */
    private var admissionNote = ""
    /**
     * Last result logged for the routine "health" stage; a healthy result after a logged healthy
     * one is counted in unloggedHealthyRounds instead of logged.
     */
    private var loggedHealth = ""

    @Volatile
    private var stopped = false
    /**
     * True between beginRecovery() and finishRecovery(); other threads read it through
     * recoveryActive() and runtimeChangeIdle().
     */
    private var recoveryInProgress = false

    /**
     * Set by chargeEpisode() on the first mutation of an episode and reset by callers before each
     * episode; afterwards it decides whether the backoff table applies and whether the retry time
     * is persisted.
     */
    private var mutationAttempted = false
    /**
     * Copy of this binding's ledger record as last read or seeded by tick().
     */
    private var record: JSONObject? = null
    private var recoveryStage = RecoveryStage.IDLE
    /**
     * Consecutive failed routine probes; recovery starts on the second.
     */
    private var failed = 0
    /**
     * elapsedRealtime before which neither a pending reconciliation nor a probe failure may start
     * a recovery.
     */
    private var retryAt = 0L
    private var admissionNoteAt = 0L
    /**
     * Set once a binding is seeded or a probe succeeds; failed probes escalate only while it is
     * true.
     */
    private var baseline = false
    /**
     * Set when an episode ends with the connection working again, which selects the short 2.5 s
     * retry.
     */
    private var episodeRecovered = false
    private var healthTask: ScheduledFuture<*>? = null
    /**
     * Start of the current contiguous run of healthy probes; observeHealthy() compares it with
     * STABLE_HEALTH_WINDOW_MS.
     */
    private var healthySince = 0L
    /**
     * True for both "idle" and "busy" pacing, false for "fast".
     */
    private var idleHealthPacing = false
    /**
     * Traffic observation at the start of the current screen-off idle window; lastIdleTraffic
     * below is the latest one.
     */
    private var idleTraffic: TrafficObservation? = null
    private var lastHealthyAt = 0L
    private var lastIdleTraffic: TrafficObservation? = null
    /**
     * True after a minute of contiguous healthy probes; it enables idle pacing and clears the
     * recovery streak.
     */
    private var stableHealth = false
    /**
     * Healthy rounds not logged since the last health line; appended to the next line that is
     * logged.
     */
    private var unloggedHealthyRounds = 0

    private val credentialLock = Any()
    private val storageLock = Any()

    private var relayCandidateIndex = 0

    private var crashAbandonmentHandled = false

    private var activeEvent: String? = null

    /**
     * Changes the account config to target at locationId and serverId and returns the transport
     * the account reports afterwards. It builds the variant to check the target, reads the account
     * row and requires it to match base's expected route, returning early if the row already
     * equals the target. Otherwise, on the first mutation of an episode it runs a pre-patch health
     * gate, persists a pending intent with a fresh nonce, sends the PATCH, waits briefly, reads
     * back and persists the new expected route. base is the ledger record and is changed in place,
     * so the caller's reference stays current with its revision.
     */
    private fun apply(
        binding: Binding,
        base: JSONObject,
        target: JSONObject,
        locationId: Long,
        serverId: Long,
        healthGate: Boolean = true,
    ): JSONObject {
        // Throws IllegalStateException once the binding is no longer current or authorized; it is
        // repeated between steps so a cancelled episode stops before the next network call.
        check(binding)
        val policy = binding.payload
        val transport = target.getJSONObject("transport")
        val sha256 = binding.activation.getString("sha256")
        // The assembled runtime is not used here; the call makes a target that cannot be built
        // into a runtime payload throw before the account is read or changed.
        variant(policy, target, transport, locationId, serverId, sha256)
        traceStage(RecoveryStage.ACCOUNT_READ)
        val current = row(binding)
        // Requires the account row to still show the location, server, transport and settings
        // source recorded in base, so apply() never patches over a change it did not make; a
        // mismatch throws IllegalArgumentException.
        expect(current, base)
        check(binding)
        // The account already carries the target, so no PATCH is sent and the reported transport
        // is returned as is.
        if (
            location(current) == locationId &&
            server(current) == serverId &&
            DynamicConfigTransport.settingsSourceEqual(
                DynamicConfigTransport.settingsSource(current),
                target.getJSONObject("settings_source"),
            )
        ) {
            return DynamicConfigTransport.transport(current)
        }
        // The body mirrors the target's settings; the paid option takes a single server_id while
        // ordinary configs take a one-element server_ids array, the same split variant() uses.
        val body = copy(target.getJSONObject("settings_body")).put("location_id", locationId).apply {
            if (paid(binding)) {
                put("server_id", serverId)
            } else {
                put("server_ids", JSONArray().put(serverId))
            }
        }
        val prefix = if (paid(binding)) "paid-options/4/configs" else "configs"

        // The gate runs only before the first mutation of an episode; later attempts in the same
        // recover() call go straight to the patch.
        if (!mutationAttempted) {
            traceStage(RecoveryStage.HEALTH_PREPATCH)
            // A waiting binding is treated as failed without probing. With healthGate on, healthy
            // aborts through HealthRecovered, inconclusive aborts through HealthInconclusive, and
            // failed puts the current policy's profile into cooldown and continues. With
            // healthGate off every outcome continues to the patch.
            when (if (binding.waiting) "failed" else health(binding, 6_000, "health_prepatch")) {
                "healthy" -> {
                    if (healthGate) throw HealthRecovered()
                }
                "failed" ->
                    if (healthGate) {
                        markProfileFailed(
                            binding.policy.getLong("location_id"),
                            binding.policy.getLong("server_id"),
                            binding.policy.getJSONObject("settings_source"),
                        )
                    }

                "inconclusive" ->
                    if (healthGate) {
                        throw HealthInconclusive()
                    }
            }
        }
        check(binding)
        traceStage(RecoveryStage.PATCH_INTENT)
        // unchanged is the record before this call. intentBase is kept only for the episode's
        // first mutation, so markIntentNotSent() can copy the pre-charge budget back when the
        // PATCH never left the device.
        val unchanged = copy(base)
        val priorMutationAttempted = mutationAttempted
        val intentBase = if (priorMutationAttempted) null else unchanged
        // Raises recovery_streak only if no mutation was charged yet in this episode.
        chargeEpisode(base)
        // The nonce ties the persisted intent to this call; markIntentNotSent() and rearmIntent()
        // leave a record alone when its pending_nonce differs.
        val token = UUID.randomUUID().toString()
        base.remove("pending_not_sent")
        base.put("pending_nonce", token)
        base.put("pending_variant_id", target.opt("id") ?: JSONObject.NULL)
        base.put("pending_location", locationId)
        base.put("pending_server", serverId)
        base.put("pending_settings_source", copy(target.getJSONObject("settings_source")))
        base.put("pending_at_ms", System.currentTimeMillis())
        // blocked makes the record outstanding, so if the process stops before the readback, the
        // next tick() sends it through reconcilePending().
        base.put("blocked", true)

        // Runs when the account client reports the request was not applied. It restores the
        // episode's mutation flag, marks the stored intent as not sent and copies the stored
        // record into base, so the next write() sees a matching record_revision.
        fun rememberNoMutation() {
            mutationAttempted = priorMutationAttempted
            val settled = markIntentNotSent(store, binding, token, intentBase)
                ?: throw IllegalStateException("Подключение изменилось")
            if (!sameBase(settled, binding.activation, binding.policy)) {
                throw IllegalStateException("Подключение изменилось")
            }
            replaceRecord(base, settled)
        }

        // The pending intent is persisted before the PATCH is sent; if that fails, the record is rolled back.
        try {
            write(store, base)
        } catch (error: Exception) {
            // Marking the intent as not sent is best effort. If the ledger cannot be read, or
            // holds a record of another activation, base falls back to the pre-intent copy, and
            // mutationAttempted is restored so a failed intent write is not charged as an episode.
            val intent =
                runCatching {
                    markIntentNotSent(store, binding, token, intentBase)
                }.getOrNull()
            val recovered =
                when {
                    intent == null -> unchanged
                    sameBase(intent, binding.activation, binding.policy) -> intent
                    else -> null
                } ?: unchanged
            replaceRecord(base, recovered)
            mutationAttempted = priorMutationAttempted
            throw error
        }
        traceStage(RecoveryStage.PATCH)
        // Errors are captured instead of thrown because the PATCH may have reached the account
        // even when the client failed; the readback below decides what really happened.
        val mutationResult = runCatching {
            request(
                binding,
                "PATCH",
                "$prefix/${binding.policy.getLong("config_id")}/settings",
                body,
                onRequestNotApplied = ::rememberNoMutation,
                onPendingBoundary = {
                    check(binding)
                    chargeEpisode(base)
                    val persisted = rearmIntent(store, binding, token, base)
                    replaceRecord(base, persisted)
                },
            )
        }
        // activationError is logged here; rememberNoMutation() below runs only for
        // RequestNotApplied.
        val activationError = mutationResult.exceptionOrNull()
        if (activationError != null) {
            traceFailure(activationError)
        }
        if (mutationResult.exceptionOrNull() is DynamicAccountClient.RequestNotApplied) {
            rememberNoMutation()
        }
        // The verification steps use a copy with recoveryDeadline lifted to Long.MAX_VALUE, so the
        // episode's recovery deadline does not cut short the readback of a change that may already
        // be live.
        val verificationBinding = binding.copy(recoveryDeadline = Long.MAX_VALUE)
        check(verificationBinding)
        traceStage(RecoveryStage.READBACK_WAIT)
        // Short pause before reading the change back, bounded by the binding's deadline.
        val end = min(SystemClock.elapsedRealtime() + 1_200, service.dynamicDeadline(verificationBinding))
        // Polling every 50 ms lets a cancelled binding end the pause within one step.
        while (SystemClock.elapsedRealtime() < end) {
            check(verificationBinding)
            Thread.sleep(50)
        }
        check(verificationBinding)
        traceStage(RecoveryStage.READBACK)
        val readback = row(verificationBinding)
        traceStage(RecoveryStage.READBACK_VERIFY)
        // The intent was recorded as never sent, so the row must still show the old expected
        // route; the intent is cleared and persisted, then the original RequestNotApplied, or a
        // RequestNotSent, is thrown.
        if (base.optBoolean("pending_not_sent")) {
            expect(readback, base)
            clearPending(base)
            write(store, base)
            throw (mutationResult.exceptionOrNull() as? DynamicAccountClient.RequestNotApplied
                ?: DynamicAccountClient.RequestNotSent()
            )
        }
        val readbackSource = DynamicConfigTransport.settingsSource(readback)
        val locationMatch = location(readback) == locationId && server(readback) == serverId
        val sourceMatch =
            DynamicConfigTransport.settingsSourceEqual(
                readbackSource,
                target.getJSONObject("settings_source"),
            )
        // The readback matches neither location nor settings. expect() then passes only if the row
        // still shows the old route, in which case MutationUnresolved leaves the blocked intent
        // for a later tick; any other row makes expect() throw instead.
        if (!locationMatch || !sourceMatch) {
            val result = if (!locationMatch) "location_mismatch" else "settings_mismatch"
            runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=$result")
            }
            expect(readback, base)
            runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_visibility")
            }
            throw MutationUnresolved()
        }
        traceStage(RecoveryStage.TRANSPORT)
        // The transport comes from the readback rather than the target, since the account may
        // report different transport details for the same settings.
        val actual = DynamicConfigTransport.transport(readback)
        traceStage(RecoveryStage.MAPPING)
        // Checks again that the target plus the reported transport can be built into a runtime
        // before the new route is committed.
        variant(binding.payload, target, actual, locationId, serverId, binding.activation.getString("sha256"))
        // The new expected route is taken from the readback; account_runtime_settled stays false
        // because the runtime has not switched yet, and trial() sets it once the switch is
        // applied.
        clearPending(
            base.put("expected_transport", actual)
                .put("expected_settings_source", readbackSource)
                .put("expected_variant_id", target.opt("id") ?: JSONObject.NULL)
                .put("expected_location", locationId)
                .put("expected_server", serverId)
                .put("blocked", false)
                .put("account_runtime_settled", false)
        )
        traceStage(RecoveryStage.PERSIST)
        write(store, base)
        return actual
    }

    /**
     * Checks the binding and sets the flag under the service's lifecycleGate, so the binding
     * cannot be replaced between the check and the flag. Returns false and leaves the flag alone
     * when the binding is no longer current.
     */
    private fun beginRecovery(binding: Binding): Boolean =
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            current(binding).also { active ->
                if (active) {
                    recoveryInProgress = true
                }
            }
        }

    /**
     * Charges one recovery episode on the first mutation only. The streak is clamped to 1..5 and
     * the wall-clock retry is set from recoveryBackoff(). Example: streak 2 becomes 3 and the
     * retry is now plus 30 000 ms; streak 5 stays 5 with 120 000 ms; a missing or negative streak
     * becomes 1 with 12 000 ms.
     */
    private fun chargeEpisode(state: JSONObject) {
        if (mutationAttempted) {
            return
        }
        val next = state.optInt("recovery_streak").coerceIn(0, 5) + 1
        val streak = if (next <= 5) next else 5
        state.put("recovery_streak", streak)
            .put("recovery_retry_wall_ms", System.currentTimeMillis() + recoveryBackoff(streak, false))
        state.remove("episodes")
        mutationAttempted = true
    }

    private fun check(binding: Binding) {
        // Failure message maps to reason "cancelled" in traceFailure().
        check(authorized(binding)) { "Динамическое восстановление отменено" }
    }

    /**
     * Clears every pending_* field and the blocked flag; callers must still write() the record for
     * the change to persist.
     */
    private fun clearPending(state: JSONObject) {
        state.put("blocked", false)
        for (key in listOf(
            "pending_variant_id",
            "pending_location",
            "pending_server",
            "pending_settings_source",
            "pending_at_ms",
            "pending_nonce",
            "pending_not_sent",
        )) {
            state.remove(key)
        }
    }

    /**
     * stopped is checked first so stop() cancels every later check without asking the service.
     */
    private fun current(binding: Binding): Boolean = !stopped && service.dynamicIsCurrent(binding)

    /**
     * Also requires the account client to still authorize this policy id with this credential
     * reference, so a sign-out or account change stops recovery at the next check.
     */
    private fun authorized(binding: Binding): Boolean =
        current(binding) && account.isAuthorized(binding.policy.getString("id"), binding.policy.getString("credential_ref"))

    /**
     * Runs dynamicCapture() on the service's worker and waits at most 2 s. On timeout or failure
     * the task is cancelled without interruption and the error is rethrown, so tick() ends that
     * round.
     */
    private fun capture(): Binding? {
        val future = TorsaRiaVpnService.worker
            .submit(Callable { service.dynamicCapture() })
        try {
            return future.get(2, TimeUnit.SECONDS)
        } catch (error: Exception) {
            future.cancel(false)
            throw error
        }
    }

    /**
     * Writes one failure diagnostic with a category from the exception type and a reason from its
     * exact message. Example: an ExecutionException wrapping an IllegalStateException with message
     * "api HTTP 503" gives category=state reason=api_unavailable. Only fixed labels are written;
     * any message not listed becomes unclassified.
     */
    private fun traceFailure(error: Throwable) {
        // Unwrap up to two levels of ExecutionException to reach the real cause.
        var root = error
        // Two passes unwrap at most two nested ExecutionExceptions; a wrapper without a cause
        // stays the root.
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
        // Diagnostic failures are ignored so logging never masks the original error.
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

    /**
     * Updates recoveryStage before logging, so the stage stays right even when the diagnostic
     * write fails.
     */
    private fun traceStage(stage: RecoveryStage) {
        recoveryStage = stage
        runCatching {
            store.appendDiagnostic(
                "dynamic_config stage=${stage.label}",
            )
        }
    }

    /**
     * Combines runtime traffic totals with the single open tunnel generation. Returns null when
     * traffic is unavailable, any total is negative, the diagnostics text exceeds 32 768
     * characters, the schema is not 1, more than 16 generations are listed, a generation is not an
     * object, more than one is open, or anything fails to parse.
     */
    private fun trafficObservation(): TrafficObservation? =
        runCatching {
            val stats = JSONObject(Androidruntime.trafficStats())
            val revision = stats.optLong("revision", -1L)
            val uplink = stats.optLong("uplinkTotal", -1L)
            val downlink = stats.optLong("downlinkTotal", -1L)
            if (!stats.optBoolean("trafficAvailable") ||
                revision < 0L ||
                uplink < 0L ||
                downlink < 0L
            ) {
                return@runCatching null
            }
            val diagnosticsJson = Androidruntime.networkDiagnostics()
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
                // A generation counts as open only when both closing_at_ms and closed_at_ms are
                // exactly 0; a missing field reads as -1 and counts as closed.
                if (item.optLong("closing_at_ms", -1L) != 0L ||
                    item.optLong("closed_at_ms", -1L) != 0L
                ) {
                    continue
                }
                // A second open generation makes the tunnel counters ambiguous, so no observation
                // is returned.
                if (activeCount++ != 0) return@runCatching null
                active = item
            }
            // With no open generation, an observation with zero tunnel counters and hasTunPackets
            // false is returned, which deferIdleHealth() never treats as idle.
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

    /**
     * Switches the runtime to the variant built from plan and transport by running dynamicSwitch()
     * on the service worker. The trial phase ends at the service's completion deadline or 75 s
     * from now, whichever is earlier. An applied result marks the ledger record settled; an
     * unapplied one during a network wait puts the profile into cooldown. Returns the switch
     * result for the caller to decide between adopting, restoring or moving on.
     */
    private fun trial(
        binding: Binding,
        state: JSONObject,
        plan: JSONObject,
        transport: JSONObject,
        location: Long,
        server: Long,
    ): SwitchResult {
        check(binding)
        traceStage(RecoveryStage.MAPPING)
        val next = variant(
            binding.payload,
            plan,
            transport,
            location,
            server,
            binding.activation.getString("sha256"),
        )
        traceStage(RecoveryStage.TRIAL)
        val trialBinding = binding.copy(
            phaseDeadline = minOf(
                service.dynamicCompletionDeadline(binding),
                SystemClock.elapsedRealtime() + 75_000L,
            ),
        )
        check(trialBinding)
        val future = TorsaRiaVpnService.worker.submit(
            Callable {
                service.dynamicSwitch(
                    trialBinding,
                    next,
                    TrialOperationAction(state, transport, location, server, plan, this),
                )
            },
        )
        // The wait runs to the completion deadline plus a 2 s grace and is never below 1 ms.
        // Example: a deadline 75 000 ms away gives 77 000 ms. On timeout or interruption the
        // switch is cancelled on the service and the task without interruption.
        val result = try {
            future.get(
                (service.dynamicCompletionDeadline(trialBinding) +
                    SWITCH_COMPLETION_GRACE_MS -
                    SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                TimeUnit.MILLISECONDS,
            )
        } catch (error: Exception) {
            service.dynamicCancel(trialBinding)
            future.cancel(false)
            throw error
        }
        // state is the ledger record, so write() succeeds only if no other writer changed its
        // revision since it was read.
        if (result.applied) {
            check(trialBinding)
            state.put("account_runtime_settled", true)
            write(store, state)
        } else if (binding.waiting) {
            markProfileFailed(
                location,
                server,
                plan.getJSONObject("settings_source"),
            )
        }
        // Logged result: applied, rolled_back, or unproven when neither holds.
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

    /**
     * Reports whether a runtime change may proceed: never while recovery runs; always when the
     * state has no dynamic_config; otherwise only when the ledger entry for that config is missing
     * or not outstanding. Any ledger or validation error answers false.
     */
    internal fun runtimeChangeIdle(state: JSONObject?): Boolean =
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            if (recoveryInProgress) {
                false
            } else {
                val config = state?.optJSONObject("dynamic_config")
                config == null ||
                    runCatching {
                        accountRuntimeSettled(store, config)
                    }.getOrDefault(false)
            }
        }

    /**
     * shutdownNow() interrupts a tick that is running, and stopped makes every later current()
     * check fail.
     */
    fun stop() {
        synchronized(scheduleGate) {
            stopped = true
            healthTask?.cancel(false)
            healthTask = null
            executor.shutdownNow()
        }
    }

    /**
     * Starts the health task once while a dynamic policy is present. When the policy disappears it
     * cancels the task and queues resetWatch() on the same executor, so state is reset on that
     * thread. Failures inside tick() are caught, because a scheduleWithFixedDelay task stops
     * repeating after an uncaught exception; they clear the failure count and healthy window
     * instead.
     */
    fun updatePolicy() {
        synchronized(scheduleGate) {
            if (stopped) return
            if (!service.dynamicPolicyPresent) {
                healthTask?.run {
                    cancel(false)
                    healthTask = null
                    executor.execute { resetWatch() }
                }
                return
            }
            if (healthTask == null) {
                healthTask = executor.scheduleWithFixedDelay(
                    { runCatching { tick() }.onFailure { failed = 0; resetHealthyWindow() } },
                    HEALTH_INTERVAL_SECONDS,
                    HEALTH_INTERVAL_SECONDS,
                    TimeUnit.SECONDS,
                )
            }
        }
    }

    /**
     * Sends one account API call with the policy's credential reference and id, the service
     * deadline for the binding and a predicate that cancels once the binding is no longer current.
     * The method, current stage and elapsed time are logged whether the call succeeds or fails.
     */
    private fun request(
        binding: Binding,
        method: String,
        path: String,
        body: JSONObject? = null,
        onRequestNotApplied: () -> Unit = {},
        onPendingBoundary: () -> Unit = {},
    ): Any? {
        val started = SystemClock.elapsedRealtime()
        try {
            return account.request(
                binding.policy.getString("credential_ref"),
                binding.policy.getString("id"),
                method,
                path,
                body,
                service.dynamicDeadline(binding),
                onRequestNotApplied,
                onPendingBoundary,
            ) { current(binding) }
        } finally {
            try {
                store.appendDiagnostic(
                    "dynamic_config " +
                        "stage=${recoveryStage.label} request=$method " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - started}",
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Returns to fast pacing and forgets the healthy run and idle traffic baselines, so idle
     * pacing needs a new minute of contiguous health.
     */
    private fun resetHealthyWindow() {
        setIdleHealthPacing("fast")
        healthySince = 0
        lastHealthyAt = 0
        stableHealth = false
        idleTraffic = null
        lastIdleTraffic = null
    }

    /**
     * Clearing watched makes the next tick reseed the record and counters for whatever binding it
     * captures.
     */
    private fun resetWatch() {
        watched = ""
        baseline = false
        failed = 0
        resetHealthyWindow()
    }

    /**
     * Reads this binding's config row from the account. The paid option nests configs under option
     * 4; ordinary configs are listed directly. At most 4 096 options and 4 096 configs each are
     * scanned. Exactly one row must carry config_id, its protocol must be supported and it must
     * not be flagged cantChangeSettings; otherwise IllegalArgumentException is thrown.
     */
    private fun row(binding: Binding): JSONObject {
        val payload = request(
            binding,
            "GET",
            if (paid(binding)) "paid-options" else "configs",
        )
        // A response that is not an array fails with the message traceFailure() maps to
        // configs_unavailable.
        val rows = payload as? JSONArray ?: error("Список конфигов недоступен")
        val matches = mutableListOf<JSONObject>()
        for (index in 0 until rows.length().coerceAtMost(4096)) {
            val rawOption = rows.getJSONObject(index)
            val rawRows = if (paid(binding)) {
                if (id(rawOption.opt("option_id")) != 4L) continue
                rawOption.optJSONArray("configs") ?: continue
            } else {
                JSONArray().put(rawOption)
            }
            for (rowIndex in 0 until rawRows.length().coerceAtMost(4096)) {
                val rawConfig = rawRows.getJSONObject(rowIndex)
                val id = id(rawConfig.opt("id"))
                val configId = binding.policy.getLong("config_id")
                if (id == null || id != configId) continue
                matches += rawConfig
            }
        }
        require(matches.size == 1)
        val config = matches.single()
        require(config.getString("protocol") in protocols)
        val flags = config.optJSONArray("flags") ?: JSONArray()
        require((0 until flags.length()).none { index ->
            flags.optString(index) == "cantChangeSettings"
        })
        check(binding)
        return config
    }

    private fun server(config: JSONObject): Long =
        id(config.opt("server_id")) ?: error("Сервер недоступен")

    /**
     * idleHealthPacing is true for both idle and busy pacing; a diagnostic is written only when
     * the mode changes.
     */
    private fun setIdleHealthPacing(value: String) {
        val next = value != "fast"
        if (idleHealthPacing == next && healthPacing == value) return
        idleHealthPacing = next
        healthPacing = value
        try {
            store.appendDiagnostic(
                "dynamic_config stage=health_pacing mode=$value",
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * One round of the watch loop. It captures and authorizes the binding, reseeds when its
     * identity changed, reloads the ledger record and decides whether a pending change must be
     * reconciled first. Otherwise it probes health and escalates failures to recovery.
     * Network-wait bindings are handed to recoverWhileWaiting(), and screen-off idle rounds may be
     * skipped entirely.
     */
    private fun tick() {
        if (stopped) return
        if (!service.dynamicPolicyPresent) {
            resetWatch()
            return
        }
        val binding = capture() ?: run {
            resetWatch()
            return
        }
        if (!authorized(binding)) {
            resetWatch()
            return
        }
        // A new identity reseeds the record and counters. Failed profiles are cleared only when
        // pathIdentity changes, so a change in the wait state alone keeps the cooldowns.
        if (watched != binding.identity) {
            val seeded = initialRecord(binding)
            watched = binding.identity
            baseline = true
            failed = 0
            loggedHealth = ""
            if (failedProfileScope != binding.pathIdentity) {
                failedProfileScope = binding.pathIdentity
                failedProfiles.clear()
            }
            resetHealthyWindow()
            record = seeded
            // The persisted wall-clock retry carries over only when it is 1 ms to 120 000 ms
            // ahead. Example: a stored time 45 000 ms from now sets retryAt 45 000 ms ahead; a
            // time already past, or further than 120 s, makes the retry due at once.
            retryAt = SystemClock.elapsedRealtime() + (seeded
                .optLong("recovery_retry_wall_ms")
                .minus(System.currentTimeMillis())
                .takeIf { it in 1..<120_001 } ?: 0L)
        }
        // The ledger is read on every round, so a record changed by another writer replaces the
        // cached one; if it is missing or belongs to another activation, a fresh one is seeded.
        val existing = read(store, binding.policy)?.takeIf {
            sameBase(it, binding.activation, binding.policy)
        }
        val trackedRecord = existing ?: initialRecord(binding)
        record = trackedRecord
        // A record is pending while its intent is blocked, its runtime is unsettled, or its
        // expected route differs from the route the runtime policy carries.
        val mutationPending = trackedRecord != null && (
            outstanding(trackedRecord) ||
                !expectedMatchesRuntime(binding, trackedRecord)
            )
        // During a network wait, a pending record whose expected profile is cooling down does not
        // block health handling; a blocked record never qualifies.
        val failedProfileCoolingDown = binding.waiting && mutationPending &&
            record?.takeUnless { it.optBoolean("blocked") }?.let { pending ->
                profileCoolingDown(
                    pending.getLong("expected_location"),
                    pending.getLong("expected_server"),
                    pending.getJSONObject("expected_settings_source"),
                )
            } == true
        // Reconciling a pending record comes before any health probe, so a half-finished change is
        // settled before a new one can start.
        if (
            mutationPending &&
            !failedProfileCoolingDown &&
            SystemClock.elapsedRealtime() >= retryAt
        ) {
            resetHealthyWindow()
            val pending = record!!
            // Episode flags are cleared before beginRecovery() so the delay below reflects only
            // this episode.
            mutationAttempted = false
            episodeRecovered = false
            if (beginRecovery(binding)) {
                try {
                    reconcilePending(binding, pending)
                } catch (caught: Exception) {
                    traceFailure(caught)
                } finally {
                    finishRecovery()
                    // dynamicFinish() is queued on the worker after every started episode, whether
                    // it succeeded or threw.
                    TorsaRiaVpnService.worker.execute { service.dynamicFinish(binding) }
                }
                // The delay here is never below 30 s unless the episode recovered. Example: a
                // charged mutation at streak 3 gives 30 000 ms; at streak 1 the 12 000 ms backoff
                // is raised to 30 000 ms; a recovered episode at streak 1 keeps 2 500 ms.
                val delayMilliseconds = when {
                    mutationAttempted -> recoveryBackoff(
                        pending.optInt("recovery_streak"),
                        episodeRecovered,
                    )
                    episodeRecovered -> 2_500L
                    else -> 30_000L
                }.let { selected ->
                    if (episodeRecovered) selected
                    else maxOf(selected, 30_000L)
                }
                retryAt = SystemClock.elapsedRealtime() + delayMilliseconds
                // The wall-clock retry is persisted only when this episode charged a mutation and
                // the account still authorizes the binding; a failed write is only logged.
                if (mutationAttempted && authorized(binding)) {
                    pending.put(
                        "recovery_retry_wall_ms",
                        System.currentTimeMillis() + delayMilliseconds,
                    )
                    runCatching {
                        write(store, pending)
                    }.onFailure(::traceFailure)
                }
            }
            return
        }
        // Explains, at most once a minute per reason, why a pending record is holding back
        // recovery.
        if (record?.optBoolean("blocked") == true) {
            traceAdmission("mutation_unresolved")
        } else if (mutationPending && !failedProfileCoolingDown) {
            traceAdmission("runtime_unreconciled")
        }
        // Probe failures may escalate only once the retry time has passed and no unresolved change
        // is waiting, apart from a waiting profile in cooldown.
        val dueHealth = SystemClock.elapsedRealtime() >= retryAt &&
            (!mutationPending || failedProfileCoolingDown)
        if (binding.waiting) {
            recoverWhileWaiting(binding, dueHealth)
            return
        }
        // On screen-off idle rounds the probe may be skipped; see deferIdleHealth().
        if (deferIdleHealth(dueHealth)) return
        val health = health(binding, 2_000, "health")
        // A healthy probe resets the failure count. The healthy run is only tracked when nothing
        // is pending, and when health is stable with the screen off the idle traffic baseline
        // restarts from this round.
        if (health == "healthy") {
            baseline = true
            failed = 0
            if (mutationPending) resetHealthyWindow() else observeHealthy(binding)
            val preserveIdle = stableHealth && !powerManager.isInteractive
            val observation = if (preserveIdle) trafficObservation() else null
            idleTraffic = observation
            lastIdleTraffic = observation
            return
        }
        resetHealthyWindow()
        // Inconclusive probes clear the failure count, so only back-to-back failures escalate.
        if (health != "failed") {
            failed = 0
            return
        }
        if (!dueHealth) {
            failed = 0
            return
        }
        // Escalation needs baseline and two consecutive failed rounds. Example: the first failure
        // sets failed to 1 and returns; the next round's failure reaches 2 and continues with
        // failed reset to 0.
        if (!baseline || ++failed < 2) return
        failed = 0
        traceStage(RecoveryStage.HEALTH_SUSPECTED)
        traceStage(RecoveryStage.HEALTH_CONFIRMATION)
        // The confirmation probe uses a 6 s deadline instead of the routine 2 s.
        val confirmation = health(binding, 6_000, "health_confirmation")
        if (confirmation == "healthy") {
            baseline = true
            // A healthy confirmation holds off escalation for 5 s.
            retryAt = SystemClock.elapsedRealtime() + 5_000
            return
        }
        if (confirmation != "failed") return
        val pending = record ?: return
        mutationAttempted = false
        episodeRecovered = false
        if (!beginRecovery(binding)) return
        try {
            recover(binding, pending)
            traceStage(RecoveryStage.COMPLETE)
        } catch (_: HealthRecovered) {
            baseline = true
            episodeRecovered = true
            try {
                store.appendDiagnostic(
                    "dynamic_config stage=health_prepatch result=healthy_abort",
                )
            } catch (_: Throwable) {
            }
        } catch (_: HealthInconclusive) {
            try {
                store.appendDiagnostic(
                    "dynamic_config stage=health_prepatch result=inconclusive_abort",
                )
            } catch (_: Throwable) {
            }
        } catch (caught: Exception) {
            traceFailure(caught)
        } finally {
            finishRecovery()
            TorsaRiaVpnService.worker.execute { service.dynamicFinish(binding) }
        }
        // After probe-driven recovery, a charged mutation uses the backoff table, a recovered
        // episode waits 2.5 s, and anything else waits 10 s; unlike the reconciliation path there
        // is no 30 s floor.
        val delayMilliseconds = if (mutationAttempted) {
            recoveryBackoff(
                pending.optInt("recovery_streak"),
                episodeRecovered,
            )
        } else if (episodeRecovered) {
            2_500L
        } else {
            10_000L
        }
        retryAt = SystemClock.elapsedRealtime() + delayMilliseconds
        if (mutationAttempted && authorized(binding)) {
            pending.put(
                "recovery_retry_wall_ms",
                System.currentTimeMillis() + delayMilliseconds,
            )
            runCatching {
                write(store, pending)
            }.onFailure(::traceFailure)
        }
    }

    /**
     * Repeats of the same reason within 60 s are dropped; a different reason is logged at once and
     * restarts the minute.
     */
    private fun traceAdmission(result: String) {
        val now = SystemClock.elapsedRealtime()
        if (
            admissionNote == result &&
            now - admissionNoteAt < 60_000
        ) {
            return
        }
        admissionNote = result
        admissionNoteAt = now
        try {
            store.appendDiagnostic(
                "dynamic_config stage=admission result=blocked reason=$result",
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Probes the local SOCKS5 port with the given deadline in ms. ok means healthy, error codes
     * failed or timeout mean failed, anything else is inconclusive. Routine "health" probes also
     * report traffic counters and the winning probe's round-trip time to the service. Routine
     * healthy results after a healthy one are counted rather than logged; other results log the
     * outcome and up to two evidence items.
     */
    private fun health(binding: Binding, deadline: Long, stage: String): String {
        check(binding)
        val counterBefore = stage == "health"
        val before = if (counterBefore) service.readTrafficCounterSnapshot() else null
        val startedAt = SystemClock.elapsedRealtime()
        val native = JSONObject(
            Androidruntime.checkHealthWithEvidence("socks5h://127.0.0.1:${binding.port}", deadline)
        )
        check(binding)
        val result = when {
            native.optBoolean("ok") -> "healthy"
            native.optString("errorCode") in listOf("failed", "timeout") -> "failed"
            else -> "inconclusive"
        }
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // Traffic counters and round-trip time are reported only for the routine stage, not for
        // confirmation or pre-patch probes.
        if (stage == "health") {
            val after = service.readTrafficCounterSnapshot()
            val rttMs = if (result == "healthy") {
                ConfigFailover.winningProbeRttMs(native, elapsed)
            } else {
                null
            }
            service.observeDynamicHealthProbe(
                binding,
                rttMs,
                before,
                after
            )
        }
        if (
            stage != "health" ||
            result != "healthy" ||
            loggedHealth != "healthy"
        ) {
            if (stage == "health") loggedHealth = result
            // The count of skipped healthy rounds is attached to the next line that is logged,
            // whatever its stage, and then reset.
            val aggregateSuffix = if (unloggedHealthyRounds > 0) {
                " unlogged_healthy_rounds=$unloggedHealthyRounds"
            } else ""
            unloggedHealthyRounds = 0
            runCatching {
                store.appendDiagnostic(
                    "dynamic_config stage=$stage result=$result elapsed_ms=$elapsed$aggregateSuffix"
                )
            }
            val evidence = native.optJSONArray("evidence") ?: JSONArray()
            // Each evidence field is limited to a fixed set or range before logging; anything else
            // becomes unknown, an HTTP status outside 100..599 becomes 0, and elapsed time is
            // clamped to 0..60 000 ms.
            repeat(minOf(evidence.length(), 2)) { index ->
                val item = evidence.optJSONObject(index) ?: return@repeat
                val endpoint = item.optString("endpoint")
                    .takeIf { it in listOf("google", "cloudflare") } ?: "unknown"
                val probeStage = item.optString("stage")
                    .takeIf { it in listOf("setup", "socks", "dns", "tls", "http") }
                    ?: "unknown"
                val category = item.optString("category")
                    .takeIf {
                        it in listOf(
                            "ok", "cancelled", "timeout", "dns", "socks", "tls", "http",
                            "network", "invalid_request"
                        )
                    } ?: "unknown"
                val status = item.optInt("http_status")
                    .takeIf { it in 100..599 } ?: 0
                val elapsedProbe = item.optLong("elapsed_ms").coerceIn(0L, 60_000L)
                runCatching {
                    store.appendDiagnostic(
                        "dynamic_config stage=$stage endpoint=$endpoint probe_stage=$probeStage " +
                            "category=$category http_status=$status elapsed_ms=$elapsedProbe"
                    )
                }
            }
        } else {
            unloggedHealthyRounds++
        }
        return result
    }

    /**
     * Returns a copy of this binding's ledger record, creating one when needed, under storageGate.
     * An existing record for the same activation and policy is returned as is. Otherwise a fresh
     * record is built from the policy with the revision after the old one. If the old record was
     * outstanding, its pending intent, expected route and recovery budget are carried over and the
     * record is marked unsettled, so reconciliation continues across activations.
     */
    private fun initialRecord(binding: Binding): JSONObject = synchronized(storageGate) {
        val policy = binding.policy
        val ledger = ledger(store, policy)
        val entries = ledger.getJSONObject("entries")
        val key = namespace(policy)
        val existing = entries.optJSONObject(key)
        if (existing != null && sameBase(existing, binding.activation, policy)) {
            return@synchronized copy(existing)
        }
        val record = JSONObject().put("schema", 1)
            .put("generation", binding.activation.getLong("generation"))
            .put("sha256", binding.activation.getString("sha256"))
            .put("relative_path", binding.activation.getString("relativePath"))
            .put("id", policy.getString("id"))
            .put("credential_ref", policy.getString("credential_ref"))
            .put("config_id", policy.getLong("config_id"))
            .put("paid_option_id", policy.opt("paid_option_id") ?: JSONObject.NULL)
            .put("template_sha256", baseTemplate(policy))
            .put("record_revision", Math.addExact(existing?.getLong("record_revision") ?: 0L, 1L))
            .put("expected_transport", copy(policy.getJSONObject("transport")))
            .put("expected_settings_source", copy(policy.getJSONObject("settings_source")))
            .put("expected_variant_id", runtimeVariant(policy) ?: JSONObject.NULL)
            .put("expected_location", policy.getLong("location_id"))
            .put("expected_server", policy.getLong("server_id"))
            .put("account_runtime_settled", true)
            .put("recovery_streak", 0)
        if (existing != null && outstanding(existing)) {
            listOf(
                "expected_transport",
                "expected_settings_source",
                "expected_location",
                "expected_server",
                "blocked",
                "pending_location",
                "pending_server",
                "pending_settings_source",
                "pending_at_ms",
                "pending_nonce",
                "pending_not_sent",
                "recovery_streak",
                "recovery_retry_wall_ms"
            ).forEach { key ->
                if (existing.has(key)) {
                    record.put(key, existing.get(key))
                }
            }
            record.put("account_runtime_settled", false)
        }
        // A new key in a full ledger evicts the first entry, in key order, that is not
        // outstanding. Example: with 32 entries and a settled one among them, that one goes; if
        // all 32 are outstanding, recording fails.
        if (existing == null && entries.length() >= MAX_RECORDS) {
            val evicted = entries.keys().asSequence().firstOrNull { candidate ->
                val current = entries.getJSONObject(candidate)
                !outstanding(current)
            } ?: throw IllegalStateException("Не завершены предыдущие изменения конфигов")
            entries.remove(evicted)
        }
        entries.put(key, record)
        persistLedger(store, ledger)
        copy(record)
    }

    /**
     * Tries location_real_id, then location_id, then location.id, taking the first one that id()
     * accepts.
     */
    private fun location(json: JSONObject): Long {
        return listOf(
            json.opt("location_real_id"),
            json.opt("location_id"),
            json.optJSONObject("location")?.opt("id")
        ).firstNotNullOfOrNull { value -> id(value) }
            ?: error("Локация недоступна")
    }

    /**
     * Re-inserting moves the key to the end, so the trim drops the entry marked failed longest ago
     * once more than 32 remain. The cooldown ends five minutes from now.
     */
    private fun markProfileFailed(location: Long, server: Long, settings: JSONObject) {
        val key = profileKey(location, server, settings)
        failedProfiles.remove(key)
        failedProfiles[key] = SystemClock.elapsedRealtime() + FAILED_PROFILE_COOLDOWN_MS
        while (failedProfiles.size > 32) {
            failedProfiles.remove(failedProfiles.keys.first())
        }
    }

    /**
     * Tracks a contiguous run of healthy probes. The run breaks when probes are more than 15 s
     * apart, or 75 s once stable and idle, because idle pacing spaces probes up to a minute. After
     * 60 s of contiguous health it marks health stable, clears the recovery streak and retry time,
     * and makes retries due at once. Example: healthy probes every 5 s from t=0 make health stable
     * at t=60 s.
     */
    private fun observeHealthy(binding: Binding) {
        val now = SystemClock.elapsedRealtime()
        val contiguousWindow = if (stableHealth && idleHealthPacing) 75_000L else HEALTH_OBSERVATION_GAP_MS
        if (
            lastHealthyAt == 0L ||
            now - lastHealthyAt > contiguousWindow
        ) {
            healthySince = now
            stableHealth = false
        }
        lastHealthyAt = now
        if (
            stableHealth ||
            now - healthySince >= STABLE_HEALTH_WINDOW_MS
        ) {
            stableHealth = true
            val existing = record ?: return
            val currentStreak = existing.optInt("recovery_streak")
            // Nothing is written when the streak is already 0 or the account no longer authorizes
            // the binding.
            if (currentStreak == 0 || !authorized(binding)) return
            existing.put("recovery_streak", 0).remove("recovery_retry_wall_ms")
            existing.remove("episodes")
            retryAt = now
            runCatching { write(store, existing) }.onFailure { traceFailure(it) }
        }
    }

    private fun paid(binding: Binding): Boolean {
        return id(binding.policy.opt("paid_option_id")) == 4L
    }

    private fun profileCoolingDown(location: Long, server: Long, settings: JSONObject): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Expired cooldowns are pruned on every check.
        failedProfiles.entries.removeAll { (_, expiry) -> expiry <= now }
        return failedProfiles.containsKey(profileKey(location, server, settings))
    }

    /**
     * The key combines location, server and a digest of the settings source key, so the same
     * settings on another server cool down separately.
     */
    private fun profileKey(location: Long, server: Long, settings: JSONObject): String {
        val scope = DynamicConfigTransport.settingsSourceKey(settings)
        return "$location:$server:${scope.toByteArray(Charsets.UTF_8).sha256()}"
    }

    /**
     * Settles a record left pending by an earlier episode or process. It reads the row under a 90
     * s deadline. An intent never sent is cleared once the row shows the old route. A row that
     * matches neither target is left for later. A matching change is adopted: its variant is found
     * by settings source, the expected route is stored, and the runtime is trialled unless the
     * payload already carries that route. A rolled-back trial patches the account back to the
     * payload route and trials that.
     */
    private fun reconcilePending(binding: Binding, pending: JSONObject) {
        // A blocked record is judged by its pending target, any other by its expected route;
        // missing fields end the call without changes.
        val settingsSource = (if (pending.optBoolean("blocked")) {
            pending.optJSONObject("pending_settings_source")
        } else {
            pending.optJSONObject("expected_settings_source")
        }) ?: return
        val location = id(if (pending.optBoolean("blocked")) {
            pending.opt("pending_location")
        } else {
            pending.opt("expected_location")
        }) ?: return
        val server = id(if (pending.optBoolean("blocked")) {
            pending.opt("pending_server")
        } else {
            pending.opt("expected_server")
        }) ?: return
        val verificationBinding = binding.copy(recoveryDeadline = SystemClock.elapsedRealtime() + 90_000)
        traceStage(RecoveryStage.READBACK)
        val current = row(verificationBinding)
        if (pending.optBoolean("blocked") && pending.optBoolean("pending_not_sent")) {
            expect(current, pending)
            check(verificationBinding)
            clearPending(pending)
            write(store, pending)
            runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_not_sent")
            }
            return
        }
        // For a record that is not blocked, the row must still equal its expected route before
        // anything is adopted.
        if (!pending.optBoolean("blocked")) {
            expect(current, pending)
        }
        // The row differs from the target. expect() passes only when it still shows the expected
        // route, so a blocked intent whose change is not visible yet stays blocked for the next
        // round.
        if (
            location(current) != location ||
            server(current) != server ||
            !DynamicConfigTransport.settingsSourceEqual(
                DynamicConfigTransport.settingsSource(current),
                settingsSource
            )
        ) {
            expect(current, pending)
            check(verificationBinding)
            runCatching {
                store.appendDiagnostic(
                    "dynamic_config stage=readback_verify result=pending_visibility"
                )
            }
            return
        }
        // Candidates for the variant are the stored snapshot's runtime plan, the current payload's
        // runtime plan and every stored variant, tried in that order; the first with the same
        // settings source wins.
        val snapshot = store.loadSnapshot(verificationBinding.activation)
        val policy = policy(snapshot)
            ?: error("Динамический конфиг недоступен")
        val previousPlan = plan(snapshot, runtimeVariant(policy))
        val adoption = ArrayList(
            listOf(
                previousPlan,
                plan(verificationBinding.payload, runtimeVariant(verificationBinding.policy))
            )
        )
        val variants = policy(snapshot)?.optJSONArray("variants") ?: JSONArray()
        for (index in 0 until variants.length()) {
            adoption += variants.getJSONObject(index)
        }
        val variant = adoption.firstOrNull {
            DynamicConfigTransport.settingsSourceEqual(
                it.getJSONObject("settings_source"),
                settingsSource
            )
        } ?: error("Настройки динамического конфига изменились")
        val transport = DynamicConfigTransport.transport(current)
        variant(
            verificationBinding.payload,
            variant,
            transport,
            location,
            server,
            verificationBinding.activation.getString("sha256")
        )
        check(verificationBinding)
        // When the payload already carries this exact route, transport and settings, the record is
        // settled without any trial.
        val routeMatchesPayload = verificationBinding.policy.getLong("location_id") == location &&
            verificationBinding.policy.getLong("server_id") == server &&
            DynamicConfigTransport.equal(
                verificationBinding.policy.getJSONObject("transport"),
                transport
            ) &&
            DynamicConfigTransport.settingsSourceEqual(
                verificationBinding.policy.getJSONObject("settings_source"),
                settingsSource
            )
        pending.put("expected_transport", transport)
            .put("expected_settings_source", settingsSource)
            .put("expected_variant_id", variant.opt("id") ?: JSONObject.NULL)
            .put("expected_location", location)
            .put("expected_server", server)
            .put("account_runtime_settled", routeMatchesPayload)
        clearPending(pending)
        write(store, pending)
        if (routeMatchesPayload) {
            check(verificationBinding)
            baseline = true
            episodeRecovered = true
            runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_adopted")
            }
            return
        }
        val trial = trial(
            verificationBinding,
            pending,
            variant,
            transport,
            location,
            server
        )
        // Unapplied means the profile cools down. An unproven result ends here with the record
        // unsettled; a rolled-back one patches the account back to the payload's route with the
        // health gate off and trials it.
        if (!trial.applied) {
            markProfileFailed(location, server, settingsSource)
            if (!trial.rolledBack) return
            check(verificationBinding)
            val previousRoute = verificationBinding.policy
            baseline = true
            val restorePlan = plan(
                verificationBinding.payload,
                runtimeVariant(verificationBinding.policy)
            )
            val restoreLocation = previousRoute.getLong("location_id")
            val restoreServer = previousRoute.getLong("server_id")
            traceStage(RecoveryStage.RESTORE)
            val recovery = trial(
                verificationBinding,
                pending,
                restorePlan,
                apply(
                    verificationBinding,
                    pending,
                    restorePlan,
                    restoreLocation,
                    restoreServer,
                    false
                ),
                restoreLocation,
                restoreServer
            )
            check(verificationBinding)
            if (recovery.applied) {
                episodeRecovered = true
                runCatching {
                    store.appendDiagnostic(
                        "dynamic_config stage=readback_verify result=pending_restored"
                    )
                }
            }
            return
        }
        check(verificationBinding)
        baseline = true
        episodeRecovered = true
        runCatching {
            store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_adopted")
        }
    }

    // While the screen is off and traffic counters show no new activity, health checks are
    // spaced out to the idle or busy interval instead of running at the fast pace.
    private fun deferIdleHealth(healthy: Boolean): Boolean {
        // Returns true to skip this round's probe. It applies only when health is stable, due,
        // with no failures and the screen off. Any counter going backwards, or a new revision,
        // generation or packet state, resets to fast pacing. Idle means the observation equals the
        // first one of the window, so nothing moved. Example: idle pacing skips while the last
        // healthy probe is under 55 s old; busy pacing skips under 15 s.
        if (stableHealth && healthy && failed == 0 && !powerManager.isInteractive) {
            val observation = trafficObservation()
            if (observation == null) {
                resetHealthyWindow()
                return false
            }
            val firstIdle = idleTraffic
            val previous = lastIdleTraffic ?: firstIdle
            if (previous != null && (
                    observation.revision != previous.revision ||
                        observation.tunGeneration != previous.tunGeneration ||
                        observation.hasTunPackets != previous.hasTunPackets ||
                        observation.uplink < previous.uplink ||
                        observation.downlink < previous.downlink ||
                        observation.receivedPackets < previous.receivedPackets ||
                        observation.sentPackets < previous.sentPackets
                    )
            ) {
                resetHealthyWindow()
                return false
            }
            if (firstIdle == null) {
                idleTraffic = observation
            }
            lastIdleTraffic = observation
            val idle = observation.hasTunPackets && firstIdle != null && observation == firstIdle
            setIdleHealthPacing(if (idle) "idle" else "busy")
            val interval = if (idle) IDLE_HEALTH_INTERVAL_MS else BUSY_HEALTH_INTERVAL_MS
            return SystemClock.elapsedRealtime() - lastHealthyAt < interval - 5000L
        }
        setIdleHealthPacing("fast")
        idleTraffic = null
        lastIdleTraffic = null
        return false
    }

    // Collects up to eight destinations: the current server plus servers of the best ranked
    // locations, probed on TCP 443 unless a GRE profile is offered.
    private fun destinations(
        binding: Binding,
        origin: JSONObject,
        profiles: List<JSONObject>,
    ): List<Destination> {
        // Account reads for discovery share a deadline of at most 15 s, or the episode deadline if
        // that is earlier.
        val startedAt = SystemClock.elapsedRealtime()
        val bounded = binding.copy(
            recoveryDeadline = minOf(
                binding.recoveryDeadline,
                startedAt + 15000,
            ),
        )
        traceStage(RecoveryStage.LOCATIONS_READ)
        val locations = request(
            bounded,
            "GET",
            if (paid(binding)) "paid-options/4/locations" else "locations",
        ) as? JSONArray ?: throw IllegalStateException("Локации недоступны")
        val geography = preferredLocations(
            binding.policy,
            service.currentNetworkClass(),
        )
        // Keeps at most three of the first 1 024 listed locations that are not marked inactive or
        // empty, deduplicated. When settings pass all traffic through the VPN, only ids 18, 31 and
        // 36 qualify. Order: the origin row's location, then preferred locations, then ascending
        // id. Example: origin 7 and preferred [12] over ids 3, 7, 12, 20 gives 7, 12, 3.
        val locationIds = (0 until minOf(locations.length(), 1024))
            .map { locations.getJSONObject(it) }
            .filter { it.opt("is_active") != false && it.opt("has_servers") != false }
            .mapNotNull { id(it.opt("id")) }
            .distinct()
            .filter { id ->
                !binding.policy.getJSONObject("settings_body")
                    .optBoolean("pass_all_traffic_through_vpn") ||
                    id in listOf(18L, 31L, 36L)
            }
            .sortedWith(
                compareBy<Long> { if (it == location(origin)) 0 else 1 }
                    .thenBy { if (it in geography) 0 else 1 }
                    .thenBy { it },
            )
            .take(3)
        val candidates = LinkedHashMap<Pair<Long, Long>, Destination>()
        val currentLocation = binding.policy.getLong("location_id")
        val currentServer = binding.policy.getLong("server_id")
        // Protocol families come from the candidate profiles, with vless-2410 counted as vless and
        // trojan-2901 as trojan.
        val advertisedFamilies = profiles
            .map { family(it.getString("protocol")) }
            .distinct()
        // The current server is always seeded first and accepts every advertised family.
        candidates[Pair(currentLocation, currentServer)] = Destination(
            currentLocation,
            currentServer,
            DynamicConfigTransport.dialAddress(binding.policy.getJSONObject("transport")),
            advertisedFamilies.toMutableSet(),
            current = true,
        )
        // One available-servers request per location and family, keeping up to eight servers from
        // each; entries without a valid id are dropped, and addresses longer than 64 characters
        // are kept as null.
        val byLocation = locationIds.flatMap { location ->
            advertisedFamilies.mapNotNull { family ->
                check(bounded)
                val method = if (paid(binding)) "paid-options/4/configs" else "configs"
                traceStage(RecoveryStage.SERVERS_READ)
                (request(
                    bounded,
                    "GET",
                    "$method/available-servers?location_id=$location&protocol=$family",
                ) as? JSONArray)?.let { servers ->
                    (0 until minOf(servers.length(), 8)).mapNotNull {
                        val server = servers.optJSONObject(it)
                        val serverId = if (server == null) null else id(server.opt("id"))
                        if (server == null || serverId == null) {
                            null
                        } else {
                            Destination(
                                location = location,
                                server = serverId,
                                address = (server.opt("ip") as? String)?.takeIf { ip ->
                                    ip.length <= 64
                                },
                                families = mutableSetOf(family),
                            )
                        }
                    }
                }
            }
        }
        // Lists are merged round-robin by position, so every location contributes its first server
        // before any contributes a second. Known pairs only gain families. New ones are added
        // while fewer than eight destinations exist, counting the current server.
        for (slot in 0 until 8) {
            for (locationServers in byLocation) {
                val discovered = locationServers.getOrNull(slot) ?: continue
                val key = Pair(discovered.location, discovered.server)
                candidates[key]?.families?.addAll(discovered.families) ?: run {
                    if (candidates.size < MAX_DISCOVERED_SERVERS) candidates[key] = discovered
                }
            }
        }
        check(binding)
        val discovered = candidates.values.toList()
        val advertised = binding.payload.getJSONArray("candidates")
        // When any advertised candidate carries a GRE profile, no TCP probe runs and every
        // destination, including the current one, keeps reachable null.
        if ((0 until advertised.length()).any {
                advertised.getJSONObject(it).optJSONObject("profile_gre") != null
            }) {
            return discovered
        }
        traceStage(RecoveryStage.TCP_443)
        // Up to eight threads probe TCP 443 in parallel against one shared 3 s deadline. Each
        // result is awaited until 100 ms past it; a timeout leaves reachable null, while any other
        // failure shuts the pool and is rethrown.
        val scanExecutor = Executors.newFixedThreadPool(discovered.size.coerceIn(1, 8))
        val scanDeadline = minOf(
            binding.recoveryDeadline,
            SystemClock.elapsedRealtime() + 3000,
        )
        try {
            val futures = discovered.map { candidate ->
                scanExecutor.submit(
                    Callable {
                        candidate.address?.let { address ->
                            service.dynamicTcp443(
                                binding,
                                address,
                                (scanDeadline - SystemClock.elapsedRealtime())
                                    .coerceAtLeast(1L),
                            )
                        }
                    },
                )
            }
            futures.forEachIndexed { index, future ->
                discovered[index].reachable = try {
                    future.get(
                        (scanDeadline + 100 - SystemClock.elapsedRealtime())
                            .coerceAtLeast(1L),
                        TimeUnit.MILLISECONDS,
                    )
                } catch (_: TimeoutException) {
                    null
                }
            }
            scanExecutor.shutdownNow()
        } catch (error: Throwable) {
            scanExecutor.shutdownNow()
            throw error
        }
        check(binding)
        runCatching {
            store.appendDiagnostic(
                "dynamic_config stage=tcp_443 result=complete " +
                    "reachable=${discovered.count { it.reachable == true }} " +
                    "candidates=${discovered.size} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
            )
        }
        // The current server stays only if it answered; the rest are ordered answered, unknown,
        // then refused, keeping discovery order within each group.
        return discovered.filter { !it.current || it.reachable == true }.sortedBy {
            when (it.reachable) {
                true -> 0
                null -> 1
                false -> 2
            }
        }
    }

    /**
     * Checks location and server, then transport, then settings source, logging each stage so a
     * failed require() is attributed to the part that differed.
     */
    private fun expect(response: JSONObject, expected: JSONObject) {
        traceStage(RecoveryStage.EXPECT_LOCATION)
        require(
            location(response) == expected.getLong("expected_location") &&
                server(response) == expected.getLong("expected_server"),
        )
        traceStage(RecoveryStage.EXPECT_TRANSPORT)
        require(
            DynamicConfigTransport.equal(
                DynamicConfigTransport.transport(response),
                expected.getJSONObject("expected_transport"),
            ),
        )
        traceStage(RecoveryStage.EXPECT_SETTINGS)
        require(
            DynamicConfigTransport.settingsSourceEqual(
                DynamicConfigTransport.settingsSource(response),
                expected.getJSONObject("expected_settings_source"),
            ),
        )
    }

    /**
     * Compares a record's expected route with the route the runtime policy carries; ids go through
     * id() on both sides.
     */
    private fun expectedMatchesRuntime(binding: Binding, expected: JSONObject): Boolean =
        id(expected.opt("expected_location")) ==
            id(binding.policy.opt("location_id")) &&
            id(expected.opt("expected_server")) ==
            id(binding.policy.opt("server_id")) &&
            DynamicConfigTransport.equal(
                expected.getJSONObject("expected_transport"),
                binding.policy.getJSONObject("transport"),
            ) &&
            DynamicConfigTransport.settingsSourceEqual(
                expected.getJSONObject("expected_settings_source"),
                binding.policy.getJSONObject("settings_source"),
            )

    private fun family(protocol: String): String = when (protocol) {
        "vless-2410" -> "vless"
        "trojan-2901" -> "trojan"
        else -> protocol
    }

    private fun finishRecovery() {
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            recoveryInProgress = false
        }
    }

    // Reads the account, plans candidate profiles, probes destinations and
    // applies settings until one is adopted or the original is restored.
    private fun recover(binding: Binding, original: JSONObject) {
        // The whole episode is bounded to 180 s from here.
        val deadline = SystemClock.elapsedRealtime() + 180_000
        val management = binding.copy(recoveryDeadline = deadline)
        traceStage(RecoveryStage.ACCOUNT_READ)
        val observed = row(management)
        // Recovery starts only if the account row still matches the record's expected route.
        expect(observed, original)
        val persisted = plan(management.payload, runtimeVariant(management.policy))
        val location = management.policy.getLong("location_id")
        val server = management.policy.getLong("server_id")
        // True when the account row already differs from the payload's runtime plan; once true,
        // the origin must be restored if no attempt succeeds.
        var runtimeChanged = this.location(observed) != location || this.server(observed) != server ||
                !DynamicConfigTransport.equal(
                    DynamicConfigTransport.transport(observed),
                    persisted.getJSONObject("transport")
                ) ||
                !DynamicConfigTransport.settingsSourceEqual(
                    DynamicConfigTransport.settingsSource(observed),
                    persisted.getJSONObject("settings_source")
                )
        val candidates = mutableListOf(persisted)

        // With a variant active, the base template's own plan is added as a candidate, taken from
        // the stored snapshot whose base template must match the policy's.
        if (runtimeVariant(management.policy) != null) {
            val template = store.loadSnapshot(management.activation)
            val templateFile = policy(template) ?: throw IllegalStateException("Динамический конфиг недоступен")
            require(baseTemplate(templateFile) == baseTemplate(management.policy))
            candidates += plan(template, null)
        }
        val variants = management.policy.optJSONArray("variants") ?: JSONArray()
        for (index in 0 until variants.length()) candidates += variants.getJSONObject(index)
        val networkClass = service.currentNetworkClass()
        val preferred = preferredVariants(management.policy, networkClass)
        // Several generated payloads can carry the same transport-settings
        // source; trial them only once per source per recovery.
        val attemptedSources = HashSet<String>()
        val uniqueCandidates = candidates.filter { candidate ->
            attemptedSources.add(DynamicConfigTransport.settingsSourceKey(candidate.getJSONObject("settings_source")))
        }
        // Variants preferred for the current network class come first.
        val ordered = uniqueCandidates.sortedWith(
            compareBy<JSONObject> { candidate ->
                preferred.indexOf(canonicalVariantId(candidate)).takeIf { it >= 0 } ?: Int.MAX_VALUE
            }.thenBy { candidate -> canonicalVariantId(candidate) }
        )
        // Number of distinct destinations that received at least one profile attempt.
        var failedCount = 0
        val attemptedCandidates = linkedSetOf<Pair<Long, Long>>()
        val answeredDestinations = linkedSetOf<Pair<Long, Long>>()

        // Patches the account back to the payload route and trials it, with the health gate off,
        // only when the account was changed, is still authorized and the record is not blocked.
        fun reconcileOrigin() {
            if (runtimeChanged && authorized(management) && !original.optBoolean("blocked")) {
                traceStage(RecoveryStage.RESTORE)
                val result = trial(
                    management, original, persisted,
                    apply(management, original, persisted, location, server, false), location, server
                )
                if (result.applied || result.rolledBack) baseline = true
                if (result.applied) episodeRecovered = true
            }
        }

        // Tries each suitable profile on one destination and returns true when recovery should
        // end, either because one applied or because a rollback led to restoring the origin.
        // Profiles outside the destination's families or cooling down are skipped, as are the
        // active settings on the current server while the account is unchanged. A failed trial
        // puts the profile into cooldown and moves to the next one.
        fun attempt(destination: Destination, profiles: List<JSONObject>): Boolean {
            var firstAttempt = Pair(destination.location, destination.server) !in attemptedCandidates
            for (candidate in profiles) {
                if (family(candidate.getString("protocol")) !in destination.families) continue
                if (profileCoolingDown(destination.location, destination.server, candidate.getJSONObject("settings_source"))) continue
                if (destination.current && !runtimeChanged && DynamicConfigTransport.settingsSourceEqual(
                        candidate.getJSONObject("settings_source"),
                        persisted.getJSONObject("settings_source")
                    )) continue
                check(management)
                traceStage(RecoveryStage.SETTINGS_SWEEP)
                val protocolId = candidate.optString("id").takeIf { it in variantIds } ?: "base"
                // Telemetry is keyed by the arm id of the canonical variant.
                val canonicalVariant = canonicalVariantId(candidate)
                val telemetryVariant = armIdForVariant(management.policy, canonicalVariant)
                runCatching { store.appendDiagnostic("dynamic_config stage=settings_sweep variant=$protocolId") }
                if (firstAttempt) {
                    failedCount += 1
                    attemptedCandidates.add(Pair(destination.location, destination.server))
                    firstAttempt = false
                }
                val sourceStarted = SystemClock.elapsedRealtime()
                // The health gate is on only while the account is unchanged; after the first patch
                // runtimeChanged stays true even if the trial fails.
                val target = apply(management, original, candidate, destination.location, destination.server, !runtimeChanged)
                runtimeChanged = true
                val result = trial(management, original, candidate, target, destination.location, destination.server)
                val latencyMs = (SystemClock.elapsedRealtime() - sourceStarted).coerceAtLeast(1L)
                // A finished trial is recorded even when the profile was
                // rolled back.
                if (!result.cancelled && (result.applied || authorized(management))) {
                    recordOutcome(
                        telemetryVariant,
                        canonicalVariant,
                        destination.location,
                        result.applied,
                        latencyMs,
                        destination.reachable == false,
                        Pair(destination.location, destination.server) in answeredDestinations,
                        service.currentNetworkClass()
                    )
                    service.republishDynamicTelemetry(management)
                }
                if (result.applied) {
                    baseline = true
                    episodeRecovered = true
                    return true
                }
                markProfileFailed(destination.location, destination.server, candidate.getJSONObject("settings_source"))
                if (result.rolledBack) {
                    reconcileOrigin()
                    return true
                }
            }
            return false
        }

        // When the current endpoint answers an ICMP echo, the hysteria2
        // profile is tried on it first.
        val hysteria = ordered.firstOrNull { it.optString("id") == UDP_VARIANT }
        val dialAddress = DynamicConfigTransport.dialAddress(management.policy.getJSONObject("transport"))
        // The ICMP shortcut applies only when a hysteria2 variant exists, the current protocol is
        // not UDP-based and the transport has a dial address.
        if (hysteria != null && persisted.optString("protocol") !in udpProtocols && dialAddress != null) {
            if (!profileCoolingDown(location, server, hysteria.getJSONObject("settings_source"))) {
                check(management)
                traceStage(RecoveryStage.ICMP)
                val probeStarted = SystemClock.elapsedRealtime()
                val currentReachable = service.dynamicIcmpEcho(management, dialAddress)
                check(management)
                runCatching {
                    store.appendDiagnostic(
                        "dynamic_config stage=icmp result=" +
                            when (currentReachable) {
                                true -> "answered"
                                false -> "silent"
                                null -> "unknown"
                            } + " elapsed_ms=" + (SystemClock.elapsedRealtime() - probeStarted)
                    )
                }
                if (currentReachable == true) {
                    answeredDestinations.add(Pair(location, server))
                    if (attempt(
                            Destination(location, server, dialAddress, mutableSetOf(family(hysteria.getString("protocol"))), true),
                            listOf(hysteria)
                        )) {
                        return
                    }
                }
            }
        }
        // Transient account or network errors while listing destinations, including any HTTP 5xx
        // message, end recovery by restoring the origin. Other errors, or the same errors when the
        // account was never changed, is blocked or is no longer authorized, are rethrown. Example:
        // "api HTTP 503" matches the pattern; "api HTTP 404" is rethrown.
        val destinationCandidates = try {
            destinations(management, observed, ordered)
        } catch (error: Exception) {
            if (error.message !in setOf(
                    "api HTTP 408",
                    "api HTTP 425",
                    "api HTTP 429",
                    "network error: account request failed",
                    "network error: account request certificate rejected",
                    "network error: account request timed out",
                    "network error: account request not dispatched",
                    "network error: physical network unavailable",
                    "network error: protected connection unavailable",
                    "Динамическое восстановление отменено",
                    "Подключение изменилось"
                )
            ) {
                val message = error.message ?: throw error
                if (!Pattern.compile("api HTTP 5[0-9]{2}").matcher(message).matches()) throw error
            }
            if (!runtimeChanged || original.optBoolean("blocked") || !authorized(management)) throw error
            traceFailure(error)
            reconcileOrigin()
            return
        }
        if (destinationCandidates.isEmpty()) {
            runCatching { store.appendDiagnostic("dynamic_config stage=servers_read result=no_candidates") }
        }
        for (destination in destinationCandidates) {
            // Once three destinations have been tried, the next untried destination ends recovery
            // with the origin restored.
            if (failedCount >= 3 && Pair(destination.location, destination.server) !in attemptedCandidates) {
                reconcileOrigin()
                return
            }
            // An unreachable destination only gets the persisted profile and UDP protocols.
            val destinationProfiles = if (destination.reachable == false) ordered.filter {
                it === persisted || it.optString("protocol") in udpProtocols
            } else ordered
            if (attempt(destination, destinationProfiles)) return
        }
        // Every destination was tried without a result, so the origin route is restored.
        reconcileOrigin()
    }

    /**
     * Runs a recovery episode while the service waits for a network, only when the round is due.
     * Each wait key allows two charged episodes, counted in waitMutations with at most 16 keys
     * kept. The next retry follows the backoff table after a charged mutation, 2.5 s after a
     * recovery and 10 s otherwise.
     */
    private fun recoverWhileWaiting(binding: Binding, networkChanged: Boolean) {
        if (!networkChanged) return
        val waitKey = "${binding.wait}:${binding.waitPath}"
        // After two charged episodes in the same wait, further rounds only log the exhausted
        // budget.
        if ((waitMutations[waitKey] ?: 0) >= WAIT_MUTATION_EPISODES) {
            traceAdmission("network_wait_budget")
            return
        }
        val observed = record ?: return
        mutationAttempted = false
        episodeRecovered = false
        if (!beginRecovery(binding)) return
        runCatching { store.appendDiagnostic("dynamic_config stage=network_wait_recovery") }
        try {
            recover(binding, observed)
            traceStage(RecoveryStage.COMPLETE)
        } catch (error: Exception) {
            traceFailure(error)
        } finally {
            finishRecovery()
            TorsaRiaVpnService.worker.execute { service.dynamicFinish(binding) }
        }
        if (mutationAttempted) {
            val previous = waitMutations.remove(waitKey)
            waitMutations[waitKey] = (previous ?: 0) + 1
            while (waitMutations.size > WAIT_SCOPES) {
                waitMutations.remove(waitMutations.keys.first())
            }
        }
        // Schedule the next retry; sooner after a recovered episode.
        val delayMs = when {
            mutationAttempted -> recoveryBackoff(observed.optInt("recovery_streak"), episodeRecovered)
            episodeRecovered -> 2_500L
            else -> 10_000L
        }
        retryAt = SystemClock.elapsedRealtime() + delayMs
        if (mutationAttempted && authorized(binding)) {
            // Store the wall-clock retry time with the record.
            observed.put("recovery_retry_wall_ms", System.currentTimeMillis() + delayMs)
            runCatching { write(store, observed) }.onFailure { traceFailure(it) }
        }
    }

    /**
     * Backoff by streak: below 3 gives 0, 3 gives 30 s, 4 gives 60 s, 5 or more gives 120 s, never
     * below 2.5 s for a recovered episode or 12 s otherwise. Example: streak 2, not recovered
     * gives 12 000 ms; streak 4 gives 60 000 ms.
     */
    private fun recoveryBackoff(streak: Int, fast: Boolean): Long = maxOf(
        when {
            streak < 3 -> 0L
            streak == 3 -> 30_000L
            streak == 4 -> 60_000L
            else -> MAX_RECOVERY_BACKOFF_MS
        },
        if (fast) 2_500L else 12_000L
    )

    companion object {
        private const val HEALTH_INTERVAL_SECONDS = 5L
        private const val HEALTH_OBSERVATION_GAP_MS = 15_000L
        private const val IDLE_HEALTH_INTERVAL_MS = 60_000L
        private const val BUSY_HEALTH_INTERVAL_MS = 20_000L
        private const val SWITCH_COMPLETION_GRACE_MS = 2_000L
        private const val MAX_RECOVERY_BACKOFF_MS = 120_000L
        // Fields that make up the recovery budget; copyRecoveryBudget() moves exactly these
        // between records.
        private val recoveryBudgetFields = listOf("recovery_streak", "recovery_retry_wall_ms", "episodes")
        private const val FAILED_PROFILE_COOLDOWN_MS = 5L * 60L * 1000L
        private const val WAIT_MUTATION_EPISODES = 2
        private const val WAIT_SCOPES = 16
        private const val MAX_DISCOVERED_SERVERS = 8
        // Size limit passed to PrivateStore for the ledger, 8 MiB.
        private const val MAX_RECORD = 8 * 1024 * 1024
        private const val MAX_RECORDS = 32
        // The legacy single-record key is migrated into the versioned ledger and then deleted by
        // ledger().
        private const val LEGACY_RECORD = "dynamic-runtime-v1"
        private const val RECORD = "dynamic-runtime-v2"
        // Lives in the companion, so all controller instances and the static helpers share one
        // lock over the ledger.
        private val storageGate = Any()
        // Exactly 64 lowercase hex characters; used for ids, credential references and digests.
        private val digest = Regex("[a-f0-9]{64}")
        private val protocols = setOf("vless", "vless-2410", "trojan", "trojan-2901",
            "shadowsocks-2022", "outline", "hysteria2", "wg", "amnezia-wg-2")
        internal val udpProtocols = setOf("hysteria2", "wg", "amnezia-wg-2")
        private const val UDP_VARIANT = "hysteria2"
        private val variantIds = setOf("vless-2410", "vless-reality", "vless-grpc", "vless-xhttp", "hysteria2")
        private const val STABLE_HEALTH_WINDOW_MS = 60_000L
        // Outcome telemetry is process-wide: a sequence number, an instance id reset per
        // activation, and the last eight outcomes, all guarded by outcomeLock.
        private var outcomeSeq = 0L
        private val outcomeLock = Any()
        private var outcomeInstanceId = UUID.randomUUID().toString()
        private val recentOutcomes = ArrayDeque<JSONObject>()

        // Validates the whole ledger before answering. With no versioned ledger, the runtime
        // counts as settled only if no legacy record exists either. Otherwise it is settled unless
        // this config's entry is outstanding; a missing entry counts as settled.
        private fun accountRuntimeSettled(store: PrivateStore, record: JSONObject): Boolean = synchronized(storageGate) {
            val current = store.secretGetCached(RECORD, MAX_RECORD)
            if (current == null) {
                store.secretGet(LEGACY_RECORD, MAX_RECORD) == null
            } else {
                val ledger = JSONObject(current)
                val entries = ledger.getJSONObject("entries")
                require(ledger.getInt("schema") == 1 && entries.length() <= MAX_RECORDS)
                entries.keys().forEach { key ->
                    val saved = entries.getJSONObject(key)
                    validateRecord(saved)
                    require(key == namespace(saved))
                }
                entries.optJSONObject(namespace(record))?.let { !outstanding(it) } ?: true
            }
        }

        // Returns the arm id mapped to the variant, or null when the mapping is absent or its
        // length is outside 1..64.
        private fun armIdForVariant(record: JSONObject, variant: String?): String? {
            val selected = variant ?: return null
            val arms = record.optJSONObject("variant_arm_ids") ?: return null
            return arms.optString(selected).takeIf { it.length in 1..64 }
        }

        // base_template_sha256 takes precedence, so a policy switched to a variant still matches
        // records made from its base template.
        private fun baseTemplate(record: JSONObject): String = record.optString("base_template_sha256").ifEmpty { record.getString("template_sha256") }

        // Maps a candidate to a known variant id: a known id wins, then vless-2410 or hysteria2 by
        // protocol, then vless with xhttp, gRPC, or otherwise reality. Example: no id, protocol
        // vless and use_grpc true gives vless-grpc; with use_xhttp also true, vless-xhttp wins.
        fun canonicalVariantId(record: JSONObject): String {
            val id = record.optString("id")
            if (id in variantIds) {
                return id
            }
            val protocol = record.optString("protocol")
            val candidateSettings = record.optJSONObject("settings_body")
            if (protocol == "vless-2410" || protocol == "hysteria2") {
                return protocol
            }
            if (protocol == "vless" && candidateSettings?.optBoolean("use_xhttp") == true) {
                return "vless-xhttp"
            }
            if (protocol == "vless" && candidateSettings?.optBoolean("use_grpc") == true) {
                return "vless-grpc"
            }
            if (protocol == "vless") {
                return "vless-reality"
            }
            return protocol
        }

        fun copy(record: JSONObject): JSONObject = DynamicConfigTransport.copy(record)

        // A field absent in source is removed from target, so the copy reproduces the source
        // budget exactly.
        private fun copyRecoveryBudget(target: JSONObject, source: JSONObject) {
            recoveryBudgetFields.forEach { field ->
                if (source.has(field)) {
                    target.put(field, source.get(field))
                } else {
                    target.remove(field)
                }
            }
        }

        // Accepts only whole numbers that are exactly representable as a JSON (double) integer.
        private fun id(value: Any?): Long? {
            // Example: 3.0 gives 3; 3.5 converts to 3 but differs as a double, giving null; 0,
            // negatives, values above 2^53 - 1 and strings give null.
            val raw = value as? Number ?: return null
            val amount = raw.toLong()
            return amount.takeIf { amount.toDouble() == raw.toDouble() && amount in 1..9_007_199_254_740_991L }
        }

        // Loads and validates the versioned ledger. Without one, it builds an empty ledger and
        // migrates a legacy record, matching it to the expected policy or else to the snapshot it
        // names, and marks it unsettled. It persists the new ledger before deleting the legacy
        // key, so a failed save leaves the legacy record in place.
        private fun ledger(store: PrivateStore, expected: JSONObject? = null): JSONObject {
            val current = store.secretGetCached(RECORD, MAX_RECORD)
            if (current != null) {
                val loaded = JSONObject(current)
                val entries = loaded.getJSONObject("entries")
                require(loaded.getInt("schema") == 1 && entries.length() <= MAX_RECORDS)
                entries.keys().forEach { key ->
                    val record = entries.getJSONObject(key)
                    validateRecord(record)
                    require(key == namespace(record))
                }
                return loaded
            }
            val result = JSONObject().put("schema", 1).put("entries", JSONObject())
            store.secretGet(LEGACY_RECORD, MAX_RECORD)?.let { oldValue ->
                val migrated = JSONObject(oldValue)
                val matchingExpected = expected?.takeIf {
                    migrated.optString("id") == it.getString("id") &&
                        migrated.optString("credential_ref") == it.getString("credential_ref")
                }
                val policy = matchingExpected ?: run {
                    val storedPolicy = JSONObject()
                        .put("generation", migrated.getLong("generation"))
                        .put("sha256", migrated.getString("sha256"))
                        .put("relativePath", migrated.getString("relative_path"))
                    val snapshot = policy(store.loadSnapshot(storedPolicy)) ?: error("Динамический конфиг недоступен")
                    require(sameBase(migrated, storedPolicy, snapshot))
                    snapshot
                }
                migrated.put("config_id", policy.getLong("config_id"))
                    .put("paid_option_id", policy.opt("paid_option_id") ?: JSONObject.NULL)
                    .put("record_revision", 1)
                migrated.put("account_runtime_settled", false)
                validateRecord(migrated)
                result.getJSONObject("entries").put(namespace(migrated), migrated)
            }
            persistLedger(store, result)
            store.secretDeleteVerified(LEGACY_RECORD)
            return result
        }

        // Marks the stored intent as never sent, only when the record is still blocked with this
        // nonce. The pre-charge budget is copied back when given, so an unsent PATCH costs no
        // episode. Returns the new record, or null when there is no matching intent.
        private fun markIntentNotSent(
            store: PrivateStore,
            binding: Binding,
            nonce: String,
            freshRecoveryBudget: JSONObject?
        ): JSONObject? = synchronized(storageGate) {
            val workingLedger = ledger(store, binding.policy)
            val key = namespace(binding.policy)
            val saved = workingLedger.getJSONObject("entries").optJSONObject(key) ?: return@synchronized null
            if (!saved.optBoolean("blocked") || saved.optString("pending_nonce") != nonce) {
                return@synchronized null
            }
            freshRecoveryBudget?.let { copyRecoveryBudget(saved, it) }
            saved.put("pending_not_sent", true)
            saved.put("record_revision", Math.addExact(saved.getLong("record_revision"), 1L))
            persistLedger(store, workingLedger)
            copy(saved)
        }

        // Example: credential c, paid option 4 and config 9 hash the text "c:paid:4:9"; without a
        // paid option the text is "c:ordinary:9". A paid option other than 4 is rejected.
        private fun namespace(record: JSONObject): String {
            val credentialReference = record.getString("credential_ref")
            require(digest.matches(credentialReference) && id(record.opt("config_id")) != null)
            val paidOption = id(record.opt("paid_option_id"))
            require(record.opt("paid_option_id") == null || record.isNull("paid_option_id") || paidOption == 4L)
            val valueNamespace = if (paidOption == 4L) "paid:4" else "ordinary"
            val text = "$credentialReference:$valueNamespace:${record.getLong("config_id")}"
            // Ledger keys are the SHA-256 hex digest of the namespace text.
            return MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        // A record missing account_runtime_settled makes this throw rather than answer.
        private fun outstanding(record: JSONObject): Boolean = record.optBoolean("blocked") || !record.getBoolean("account_runtime_settled")

        // Every entry is validated and must sit under its own namespace before the ledger is
        // saved, so one bad entry prevents the whole save.
        private fun persistLedger(store: PrivateStore, ledger: JSONObject) {
            val entries = ledger.getJSONObject("entries")
            require(ledger.getInt("schema") == 1 && entries.length() <= MAX_RECORDS)
            entries.keys().forEach { key ->
                val record = entries.getJSONObject(key)
                validateRecord(record)
                require(key == namespace(record))
            }
            store.secretSetVerifiedCached(RECORD, ledger.toString(), MAX_RECORD)
        }

        /** Настройки варианта по id; текущий runtime-вариант берётся из самой политики. */
        private fun plan(payload: JSONObject, variantId: String?): JSONObject {
            // When variantId equals the runtime variant, both null included, the plan is built
            // from the policy's own fields and the payload's candidates; otherwise exactly one
            // variant must carry that id, else IllegalStateException.
            val policy = policy(payload) ?: throw IllegalStateException("Динамический конфиг недоступен")
            if (variantId == runtimeVariant(policy)) {
                val plan = JSONObject().put("id", variantId ?: JSONObject.NULL)
                    .put("candidates", payload.getJSONArray("candidates"))
                for (key in listOf(
                    "protocol", "settings_body", "settings_source", "transport", "patches", "template_sha256"
                )) {
                    plan.put(key, policy.get(key))
                }
                return copy(plan)
            }
            val variants = policy.optJSONArray("variants") ?: JSONArray()
            return (0 until variants.length()).map { variants.getJSONObject(it) }
                .singleOrNull { it.getString("id") == variantId }
                ?.let { copy(it) }
                ?: throw IllegalStateException("Настройки динамического конфига изменились")
        }

        /** Предпочтения действуют, если их класс сети совпадает с текущим или текущий неизвестен. */
        private fun preferencesMatchNetwork(policy: JSONObject, networkClass: String?): Boolean {
            // An empty preference, or an unknown or empty current network class, counts as a
            // match.
            val preferred = policy.optString("preferred_network_class").takeIf { it.isNotEmpty() } ?: return true
            val current = networkClass?.takeIf { it.isNotEmpty() && it != "unknown" } ?: return true
            return preferred == current
        }

        // Reads at most the first 32 entries, keeps valid ids once each in order, and stops at 16.
        private fun preferredLocations(policy: JSONObject, networkClass: String?): List<Long> {
            if (!preferencesMatchNetwork(policy, networkClass)) {
                return emptyList()
            }
            val array = policy.optJSONArray("preferred_locations") ?: return emptyList()
            val locations = ArrayList<Long>(16)
            val seen = HashSet<Long>()
            for (i in 0 until minOf(array.length(), 32)) {
                val location = id(array.opt(i))
                if (location != null && seen.add(location)) {
                    locations.add(location)
                    if (locations.size >= 16) {
                        return locations
                    }
                }
            }
            return locations
        }

        // Keeps only known variant ids, once each, from the first 16 entries, stopping at five;
        // recover() sorts candidates by this order.
        private fun preferredVariants(policy: JSONObject, networkClass: String?): List<String> {
            if (!preferencesMatchNetwork(policy, networkClass)) {
                return emptyList()
            }
            val array = policy.optJSONArray("preferred_variants") ?: return emptyList()
            val variants = ArrayList<String>(5)
            val seen = HashSet<String>()
            for (i in 0 until minOf(array.length(), 16)) {
                val variant = array.optString(i)
                if (variantIds.contains(variant) && seen.add(variant)) {
                    variants.add(variant)
                    if (variants.size >= 5) {
                        return variants
                    }
                }
            }
            return variants
        }

        // Returns a copy, so callers can change it freely and must write() to persist.
        private fun read(store: PrivateStore, payload: JSONObject): JSONObject? = synchronized(storageGate) {
            ledger(store, payload).getJSONObject("entries").optJSONObject(namespace(payload))?.let { copy(it) }
        }

        // Re-arms an intent at the pending boundary, once the request may have been sent. The
        // record must still share the binding's base, be blocked and carry this nonce; otherwise
        // it fails with the connection-changed message. It clears pending_not_sent and copies in
        // the caller's charged budget.
        private fun rearmIntent(store: PrivateStore, binding: Binding, nonce: String, budget: JSONObject): JSONObject =
            synchronized(storageGate) {
                val ledger = ledger(store, binding.policy)
                val record = ledger.getJSONObject("entries").getJSONObject(namespace(binding.policy))
                if (!sameBase(record, binding.activation, binding.policy) ||
                    !record.optBoolean("blocked") ||
                    record.optString("pending_nonce") != nonce
                ) {
                    throw IllegalStateException("Подключение изменилось")
                }
                record.remove("pending_not_sent")
                copyRecoveryBudget(record, budget)
                record.put("record_revision", Math.addExact(record.getLong("record_revision"), 1L))
                persistLedger(store, ledger)
                copy(record)
            }

        /** Хранит не более восьми последних исходов. */
        private fun recordOutcome(
            armId: String?,
            variantId: String?,
            locationId: Long,
            succeeded: Boolean,
            elapsedMs: Long,
            tcpBlocked: Boolean = false,
            icmpReachable: Boolean = false,
            networkClass: String? = null
        ) {
            // elapsed_ms is clamped to 1..60 000 and seq grows per process until
            // resetOutcomesForActivation().
            synchronized(outcomeLock) {
                outcomeSeq += 1L
                val outcome = JSONObject().put("instance_id", outcomeInstanceId)
                    .put("seq", outcomeSeq).put("arm_id", armId ?: JSONObject.NULL)
                    .put("variant_id", variantId ?: JSONObject.NULL).put("location_id", locationId)
                    .put("succeeded", succeeded)
                    .put("elapsed_ms", elapsedMs.coerceIn(1L, 60000L)).put("tcp_blocked", tcpBlocked)
                    .put("icmp_reachable", icmpReachable)
                    .put("network_class", networkClass ?: JSONObject.NULL)
                while (recentOutcomes.size >= 8) {
                    recentOutcomes.removeFirst()
                }
                recentOutcomes.addLast(outcome)
            }
        }

        // Replaces the contents in place, so every holder of target sees the new fields, including
        // record_revision.
        private fun replaceRecord(target: JSONObject, source: JSONObject) {
            for (key in target.keys().asSequence().toList()) {
                target.remove(key)
            }
            for (key in source.keys()) {
                target.put(key, source.get(key))
            }
        }

        // A value that is not a string reads as no variant.
        private fun runtimeVariant(policy: JSONObject): String? = policy.opt("runtime_variant_id") as? String

        /** Запись относится к той же активации и политике. */
        private fun sameBase(record: JSONObject, activation: JSONObject, policy: JSONObject): Boolean =
            record.optLong("generation") == activation.optLong("generation") &&
                record.optString("sha256") == activation.optString("sha256") &&
                record.optString("relative_path") == activation.optString("relativePath") &&
                record.optString("credential_ref") == policy.optString("credential_ref") &&
                record.optString("id") == policy.optString("id") &&
                record.optString("template_sha256") == baseTemplate(policy)

        /** Для wireguard хеширует транспорт целиком, иначе протокол, settings и известные поля streamSettings. */
        private fun transportProof(transport: JSONObject): String {
            // WireGuard transports are hashed whole. Others keep only protocol, settings and the
            // listed streamSettings keys, so any other key can change without changing the proof.
            // The result is hashed from the canonical serialization.
            val canonical = if (transport.optString("protocol") == "wireguard") {
                copy(transport)
            } else {
                val streamSettings = JSONObject()
                val source = transport.optJSONObject("streamSettings")
                for (key in listOf(
                    "network", "security", "tlsSettings", "realitySettings", "grpcSettings", "xhttpSettings",
                    "splithttpSettings", "wsSettings", "httpupgradeSettings", "httpSettings", "kcpSettings",
                    "quicSettings", "tcpSettings", "rawSettings", "hysteriaSettings", "finalmask"
                )) {
                    if (source != null && source.has(key)) {
                        streamSettings.put(key, source.get(key))
                    }
                }
                JSONObject().put("protocol", transport.opt("protocol") ?: JSONObject.NULL)
                    .put("settings", transport.opt("settings") ?: JSONObject.NULL)
                    .put("streamSettings", streamSettings)
            }
            return sha256(DynamicConfigTransport.canonical(canonical).toByteArray(Charsets.UTF_8))
        }

        private fun validateRecord(record: JSONObject) {
            // Checks only shape: positive revision, valid namespace fields, digests, boolean
            // flags, valid expected ids and objects, and a complete pending intent whenever the
            // record is blocked.
            require(record.getInt("schema") == 1 && record.getLong("record_revision") > 0L)
            namespace(record)
            require(digest.matches(record.getString("sha256")))
            require(digest.matches(record.getString("template_sha256")))
            require(record.get("account_runtime_settled") is Boolean)
            require(record.opt("blocked").let { it == null || it is Boolean })
            require(id(record.opt("expected_location")) != null && id(record.opt("expected_server")) != null)
            record.getJSONObject("expected_transport")
            record.getJSONObject("expected_settings_source")
            if (record.optBoolean("blocked")) {
                require(id(record.opt("pending_location")) != null && id(record.opt("pending_server")) != null)
                require(record.getString("pending_nonce").length in 1..128)
                record.getJSONObject("pending_settings_source")
                require(record.opt("pending_not_sent").let { it == null || it is Boolean })
            }
        }

        /** Собирает выбор для другого варианта и заново считает его runtime-дайджест. */
        private fun variant(
            payload: JSONObject,
            option: JSONObject,
            transport: JSONObject,
            locationId: Long,
            serverId: Long,
            nonce: String
        ): JSONObject {
            // Builds a runtime payload for option. The payload is copied with the option's
            // candidates and its policy fields, and DynamicConfigTransport.replace() makes the
            // selection. The policy is then set to the given transport, location and server and
            // flagged as changed. The first base runtime digest is kept, and the new runtime
            // digest hashes a fixed prefix, nonce and transport proof. Example: any different
            // transport or nonce yields a different runtime_digest_v1.
            val policy = policy(payload) ?: throw IllegalStateException("Динамический конфиг недоступен")
            val request = copy(payload)
                .put("candidates", JSONArray(option.getJSONArray("candidates").toString()))
            val dynamicConfig = copy(policy)
            for (key in listOf(
                "protocol", "settings_body", "settings_source", "transport", "patches", "template_sha256"
            )) {
                dynamicConfig.put(key, option.get(key))
            }
            val selected = DynamicConfigTransport.replace(request, dynamicConfig, transport)
            dynamicConfig.put("transport", copy(transport)).put("location_id", locationId).put("server_id", serverId)
                .put("runtime_changed", true).put("base_template_sha256", baseTemplate(policy))
                .put("runtime_variant_id", option.opt("id") ?: JSONObject.NULL)
            val settingsBody = copy(dynamicConfig.getJSONObject("settings_body")).put("location_id", locationId)
            val paidOptionId = id(dynamicConfig.opt("paid_option_id"))
            if (paidOptionId == 4L) {
                settingsBody.put("server_id", serverId)
            } else {
                settingsBody.put("server_ids", JSONArray().put(serverId))
            }
            dynamicConfig.put("settings_body", settingsBody)
            val selection = selected.getJSONObject("selection")
            val baseDigest = policy.optString("base_runtime_digest_v1")
            dynamicConfig.put(
                "base_runtime_digest_v1",
                baseDigest.ifEmpty { selection.getString("runtime_digest_v1") }
            )
            val bytes = "torsaria-dynamic-runtime-v1\n$nonce\n${transportProof(transport)}"
                .toByteArray(Charsets.UTF_8)
            selection.put("runtime_digest_v1", sha256(bytes))
            selected.put("dynamic_config", dynamicConfig)
            return selected
        }

        /** Запись проходит, только если ревизия совпадает с сохранённой. */
        fun write(store: PrivateStore, record: JSONObject): JSONObject = synchronized(storageGate) {
            // Optimistic write: the record's revision must equal the stored one. Example: both at
            // 7 stores a copy at 8 and sets the caller's record to 8; a stored 8 against a record
            // at 7 throws. The namespace entry must already exist.
            val ledger = ledger(store)
            val entries = ledger.getJSONObject("entries")
            val namespace = namespace(record)
            if (entries.getJSONObject(namespace).getLong("record_revision") != record.getLong("record_revision")) {
                throw IllegalStateException("Подключение изменилось")
            }
            val updated = copy(record)
                .put("record_revision", Math.addExact(record.getLong("record_revision"), 1L))
            entries.put(namespace, updated)
            persistLedger(store, ledger)
            record.put("record_revision", updated.getLong("record_revision"))
        }

        // Summarises a runtime-changed payload for the service; unchanged payloads return null.
        internal fun journal(payload: JSONObject?): JSONObject? {
            val dynamicConfig = payload?.optJSONObject("dynamic_config") ?: return null
            if (!dynamicConfig.optBoolean("runtime_changed")) {
                return null
            }
            return JSONObject().put("id", dynamicConfig.getString("id"))
                .put("config_id", dynamicConfig.getLong("config_id"))
                .put("paid_option_id", dynamicConfig.opt("paid_option_id") ?: JSONObject.NULL)
                .put("location_id", dynamicConfig.getLong("location_id"))
                .put("server_id", dynamicConfig.getLong("server_id"))
                .put("template_sha256", dynamicConfig.getString("template_sha256"))
                .put("base_template_sha256", baseTemplate(dynamicConfig))
                .put("runtime_variant_id", runtimeVariant(dynamicConfig) ?: JSONObject.NULL)
                .put("transport_sha256", transportProof(dynamicConfig.getJSONObject("transport")))
        }

        // Validates the dynamic_config block and returns it, or null when the payload has none. A
        // network_auto block, an unsupported schema, invalid ids, protocol mismatches, 0 or more
        // than 3 candidates, 0 or more than 256 patches, more than four variants or variant bodies
        // over 2 MiB are rejected. Every rejection is an IllegalArgumentException, with the same
        // message that require() uses.
        internal fun policy(payload: JSONObject): JSONObject? {
            val config = payload.optJSONObject("dynamic_config") ?: return null
            if (payload.optJSONObject("network_auto") != null) throw IllegalArgumentException("Failed requirement.")
            if (config.optInt("schema") !in 1..2) throw IllegalArgumentException("Failed requirement.")
            require(digest.matches(config.getString("id")))
            require(digest.matches(config.getString("credential_ref")))
            require(digest.matches(config.getString("template_sha256")))
            val configId = id(config.opt("config_id"))
            val locationId = id(config.opt("location_id"))
            val serverId = id(config.opt("server_id"))
            if (configId == null || locationId == null || serverId == null) throw IllegalArgumentException("Failed requirement.")
            require(config.opt("paid_option_id") == null || config.isNull("paid_option_id") || id(config.opt("paid_option_id")) == 4L)
            require(config.getString("protocol") in protocols &&
                config.getJSONObject("settings_body").getString("protocol") == config.getString("protocol"))
            require(config.getJSONObject("settings_source").getString("protocol") == config.getString("protocol"))
            DynamicConfigTransport.integerNumbers(config.getJSONObject("transport"))
            val candidateCount = payload.getJSONArray("candidates").length()
            if (candidateCount !in 1..3) throw IllegalArgumentException("Failed requirement.")
            val patchCount = config.getJSONArray("patches").length()
            if (patchCount !in 1..256) throw IllegalArgumentException("Failed requirement.")
            val variants = if (config.has("variants")) config.getJSONArray("variants")
            else JSONArray()
            // Variants are only allowed with schema 2.
            if (variants.length() > 4 || config.optInt("schema") != 2 && variants.length() != 0) {
                throw IllegalArgumentException("Failed requirement.")
            }
            val ids = LinkedHashSet<String>()
            var bodyBytes = 0L
            for (i in 0 until variants.length()) {
                val v = variants.getJSONObject(i)
                // Each variant id must be known and unique; its protocol is vless-2410, hysteria2
                // or plain vless, and its transport protocol is hysteria for hysteria2 and vless
                // otherwise.
                require(v.getString("id") in variantIds && ids.add(v.getString("id")))
                val protocolId = if (v.getString("id") == "vless-2410") "vless-2410"
                    else if (v.getString("id") == "hysteria2") "hysteria2" else "vless"
                require(v.getString("protocol") == protocolId &&
                    v.getJSONObject("settings_body").getString("protocol") == protocolId)
                require(v.getJSONObject("settings_source").getString("protocol") == protocolId)
                require(v.getJSONObject("transport").getString("protocol") ==
                    if (protocolId == "hysteria2") "hysteria" else "vless")
                require(digest.matches(v.getString("template_sha256")))
                val variantCandidates = v.getJSONArray("candidates").length()
                require(variantCandidates in 1..3)
                val variantPatches = v.getJSONArray("patches").length()
                require(variantPatches in 1..256)
                DynamicConfigTransport.integerNumbers(v.getJSONObject("transport"))
                bodyBytes += v.toString().toByteArray(Charsets.UTF_8).size
            }
            require(bodyBytes <= 2L * 1024 * 1024)
            require(!config.has("runtime_variant_id") || config.isNull("runtime_variant_id") ||
                config.get("runtime_variant_id") is String)
            val selected = runtimeVariant(config)
            require(selected == null || selected in ids)
            require(!config.has("base_template_sha256") ||
                digest.matches(config.getString("base_template_sha256")))
            return config
        }
        // Rebuilds the last runtime variant from the ledger for a given activation. It returns
        // base unchanged when there is no policy, the cached credential differs, the entry is
        // missing, belongs to another activation or has no runtime transport, or anything fails.
        internal fun restore(
            context: Context,
            activation: JSONObject,
            base: JSONObject,
        ): JSONObject {
            val config = policy(base) ?: return base
            if (DynamicAccountClient(context).cachedCredentialReference() !=
                config.getString("credential_ref")
            ) return base
            val store = PrivateStore(context)
            try {
                val journal = read(store, config) ?: return base
                if (!sameBase(journal, activation, config)) return base
                val transport = journal.optJSONObject("runtime_transport") ?: return base
                val planned = plan(base, journal.opt("runtime_variant_id") as? String)
                return variant(base, planned, transport,
                    journal.getLong("runtime_location"), journal.getLong("runtime_server"),
                    activation.getString("sha256"))
            } catch (e: Exception) {
                runCatching {
                    store.appendDiagnostic("dynamic_config stage=restore result=journal_unavailable")
                }
                return base
            }
        }
        // Starts a new telemetry instance: a fresh id, sequence zero and no stored outcomes.
        internal fun resetOutcomesForActivation() {
            synchronized(outcomeLock) {
                outcomeInstanceId = UUID.randomUUID().toString()
                outcomeSeq = 0L
                recentOutcomes.clear()
            }
        }
        // Returns copies of the stored outcomes, or null when there are none.
        internal fun snapshotOutcomes(): JSONArray? {
            synchronized(outcomeLock) {
                if (recentOutcomes.isEmpty()) return null
                return JSONArray().apply {
                    recentOutcomes.forEach { put(JSONObject(it.toString())) }
                }
            }
        }
    }
}
