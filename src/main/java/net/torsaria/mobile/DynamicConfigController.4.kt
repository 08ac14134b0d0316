package net.torsaria.mobile

import android.os.SystemClock
import java.util.concurrent.ScheduledExecutorService
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

class DynamicConfigController(
    private val service: TorsaRiaVpnService,
    internal val store: PrivateStore,
    private val executor: ScheduledExecutorService
) {
    private var record: JSONObject? = null
    private var baseline = false
    private var retryAt = 0L
    private var episodeRecovered = false
    private var mutationAttempted = false

    // Mutation attempts per network wait, oldest first.
    private val waitMutations = LinkedHashMap<String, Int>()

    // Reads the account, plans candidate profiles, probes destinations and
    // applies settings until one is adopted or the original is restored.
    private fun recover(binding: Binding, original: JSONObject) {
        // All calls made through the management binding share one 180 s deadline on the monotonic
        // clock.
        val deadline = SystemClock.elapsedRealtime() + 180_000
        val management = binding.copy(deadline = deadline)
        traceStage(RecoveryStage.ACCOUNT_READ)
        val observed = row(management)
        expect(observed, original)
        val persisted = plan(management.payload, runtimeVariant(management.policy))
        val location = management.policy.getLong("location_id")
        val server = management.policy.getLong("server_id")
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

        if (runtimeVariant(management.policy) != null) {
            val template = store.loadSnapshot(management.activation)
            val templateFile = policy(template) ?: throw IllegalStateException("Динамический конфиг недоступен")
            // The snapshot template must share its base with the live policy before its plan joins
            // the candidates.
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
        // The first candidate per source key wins, so the persisted profile beats a later
        // duplicate.
        val uniqueCandidates = candidates.filter { candidate ->
            attemptedSources.add(DynamicConfigTransport.settingsSourceKey(candidate.getJSONObject("settings_source")))
        }
        // Variants preferred for the current network class come first.
        val ordered = uniqueCandidates.sortedWith(
            compareBy<JSONObject> { candidate ->
                preferred.indexOf(canonicalVariantId(candidate)).takeIf { it >= 0 } ?: Int.MAX_VALUE
            }.thenBy { candidate -> canonicalVariantId(candidate) }
        )
        var failedCount = 0
        val attemptedCandidates = linkedSetOf<Pair<Long, Long>>()
        val answeredDestinations = linkedSetOf<Pair<Long, Long>>()

        fun reconcileOrigin() {
            // Restoring is skipped when nothing was changed, the binding is no longer authorized,
            // or the original is blocked.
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

        fun attempt(destination: Destination, profiles: List<JSONObject>): Boolean {
            var firstAttempt = Pair(destination.location, destination.server) !in attemptedCandidates
            for (candidate in profiles) {
                if (family(candidate.getString("protocol")) !in destination.families) continue
                if (profileCoolingDown(destination.location, destination.server, candidate.getJSONObject("settings_source"))) continue
                // On the current destination, before anything is changed, the persisted source is
                // already running and is skipped.
                if (destination.current && !runtimeChanged && DynamicConfigTransport.settingsSourceEqual(
                        candidate.getJSONObject("settings_source"),
                        persisted.getJSONObject("settings_source")
                    )) continue
                check(management)
                traceStage(RecoveryStage.SETTINGS_SWEEP)
                // Ids outside variantIds are logged as "base".
                val protocolId = candidate.optString("id").takeIf { it in variantIds } ?: "base"
                // Telemetry is keyed by the arm id of the canonical variant.
                val canonicalVariant = canonicalVariantId(candidate)
                val telemetryVariant = armIdForVariant(management.policy, canonicalVariant)
                runCatching { store.appendDiagnostic("dynamic_config stage=settings_sweep variant=$protocolId") }
                if (!firstAttempt) {
                    failedCount += 1
                    attemptedCandidates.add(Pair(destination.location, destination.server))
                    firstAttempt = true
                }
                val sourceStarted = SystemClock.elapsedRealtime()
                // The last flag is true only for the first apply in a recovery. After it,
                // runtimeChanged stays true, so reconcileOrigin will restore the original.
                val target = apply(management, original, candidate, destination.location, destination.server, !runtimeChanged)
                runtimeChanged = true
                val result = trial(management, original, candidate, target, destination.location, destination.server)
                // Clamped to at least 1 ms so a recorded latency is always positive.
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
                // A rollback ends the whole recovery: the original is restored and true stops
                // further destinations.
                if (result.rolledBack) {
                    reconcileOrigin()
                    return true
                }
            }
            return false
        }

        // When the current endpoint answers an ICMP echo, the hysteria2
        // profile is tried on it first.
        val hysteria = ordered.firstOrNull { it.optString("id") == "hysteria2" }
        val dialAddress = DynamicConfigTransport.dialAddress(management.policy.getJSONObject("transport"))
        // The ICMP shortcut runs only if the persisted protocol is not UDP and a dial address is
        // known. A null (unknown) echo result falls through to the destination list.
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
                            Destination(location, server, dialAddress, setOf(family(hysteria.getString("protocol"))), true),
                            listOf(hysteria)
                        )) {
                        return
                    }
                }
            }
        }
        val destinationCandidates = try {
            destinations(management, observed, ordered)
        } catch (error: Exception) {
            // Only timeouts, throttling, 5xx, listed network failures, cancellation and a changed
            // connection count as transient. The pattern must match the whole message, so "api
            // HTTP 503" passes and "api HTTP 5031" does not. A null message is rethrown.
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
            // A transient error still propagates unless settings were changed, the original is not
            // blocked and the binding is authorized. Only then is the original restored instead.
            if (!runtimeChanged || original.optBoolean("blocked") || !authorized(management)) throw error
            traceFailure(error)
            reconcileOrigin()
            return
        }
        if (destinationCandidates.isEmpty()) {
            runCatching { store.appendDiagnostic("dynamic_config stage=servers_read result=no_candidates") }
        }
        for (destination in destinationCandidates) {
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
        reconcileOrigin()
    }

    private fun recoverWhileWaiting(binding: Binding, networkChanged: Boolean) {
        if (!networkChanged) return
        val waitKey = "${binding.wait}:${binding.waitPath}"
        // Each wait and path pair allows at most two mutating recoveries. Entries are only counted
        // when a mutation was attempted, so waits with no mutation never use up the budget.
        if ((waitMutations[waitKey] ?: 0) >= 2) {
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
            // Runs after finishRecovery on every path, including failures.
            TorsaRiaVpnService.worker.execute { service.dynamicFinish(binding) }
        }
        if (mutationAttempted) {
            // Removing before re-inserting moves the key to the end, so the map stays ordered from
            // least to most recently used. Trimming from the front then drops the oldest of more
            // than 16 keys.
            val previous = waitMutations.remove(waitKey)
            waitMutations[waitKey] = (previous ?: 0) + 1
            while (waitMutations.size > 16) {
                waitMutations.remove(waitMutations.keys.first())
            }
        }
        // Schedule the next retry; sooner after a recovered episode.
        val delayMs = when {
            // Without a mutation, a recovered episode retries after 2.5 s and anything else after
            // 10 s.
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
     * The streak sets a floor: 3 gives 30 s, 4 gives 60 s, 5 or more gives 120 s. The result never
     * drops below 2.5 s (recovered) or 12 s. For example, streak 4 and not recovered gives
     * max(60000, 12000) = 60000 ms.
     */
    private fun recoveryBackoff(streak: Int, fast: Boolean): Long = maxOf(
        when {
            streak < 3 -> 0L
            streak == 3 -> 30_000L
            streak == 4 -> 60_000L
            else -> 120_000L
        },
        if (fast) 2_500L else 12_000L
    )

    companion object {
        internal val udpProtocols = setOf("hysteria2", "wg", "amnezia-wg-2")

        private val variantIds = setOf("vless-2410", "vless-reality", "vless-grpc", "vless-xhttp", "hysteria2")
    }
}
