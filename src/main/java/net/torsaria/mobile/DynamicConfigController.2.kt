package net.torsaria.mobile

import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DynamicConfigController(
    private val service: TorsaRiaVpnService,
    private val store: PrivateStore,
    private val powerManager: PowerManager,
) {
    private var lastHealthyAt = 0L
    private var failed = 0
    private var idleTraffic: TrafficObservation? = null
    private var lastIdleTraffic: TrafficObservation? = null
    private var recoveryInProgress = false
    private var stableHealth = false

    // While the screen is off and traffic counters show no new activity, health checks are
    // spaced out to the idle or busy interval instead of running at the fast pace.
    private fun deferIdleHealth(healthy: Boolean): Boolean {
        if (stableHealth && healthy && failed == 0 && !powerManager.isInteractive) {
            val observation = trafficObservation()
            if (observation == null) {
                // Without traffic counters idleness cannot be judged, so the check runs now.
                resetHealthyWindow()
                return false
            }
            val firstIdle = idleTraffic
            val previous = lastIdleTraffic ?: firstIdle
            // A changed revision or tunnel generation, or a counter lower than the last snapshot,
            // means the counters are not comparable, so the window restarts and the check runs
            // now.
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
            // Idle only when tunnel packets are present and this snapshot equals the first one of
            // the window. Any counter growth since then counts as busy.
            val idle = observation.hasTunPackets && firstIdle != null && observation == firstIdle
            setIdleHealthPacing(if (idle) "idle" else "busy")
            val interval = if (idle) 60000L else 20000L
            // Returns true to skip this check while less than the interval minus 5 s has passed
            // since the last healthy check. Idle therefore waits 55 s and busy waits 15 s, so at
            // 50 s elapsed an idle check is skipped and a busy one runs.
            return SystemClock.elapsedRealtime() - lastHealthyAt < interval - 5000L
        }
        // Leaving the idle conditions drops both snapshots, so the next idle window starts from a
        // fresh baseline.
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
        val startedAt = SystemClock.elapsedRealtime()
        // Discovery requests are capped at 15 s from the start, even when the recovery deadline is
        // later.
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
        // Reads at most 1024 locations and keeps three. The origin location sorts first, then
        // preferred geography, then the lower id. With the pass-all-traffic setting only ids 18,
        // 31 and 36 remain.
        val locationIds = (0 until minOf(locations.length(), 1024))
            .map { locations.getJSONObject(it) }
            .filter { it.opt("is_active") != false && it.opt("has_servers") != false }
            .mapNotNull { it.opt("id").id() }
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
        val advertisedFamilies = profiles
            .map { family(it.getString("protocol")) }
            .distinct()
        // The current server goes in first, so it keeps the first position and a rediscovered
        // entry only adds families to it.
        candidates[Pair(currentLocation, currentServer)] = Destination(
            currentLocation,
            currentServer,
            DynamicConfigTransport.dialAddress(binding.policy.getJSONObject("transport")),
            advertisedFamilies.toMutableSet(),
            current = true,
        )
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
                        val serverId = if (server == null) null else server.opt("id").id()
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
        // Takes the same slot from every list before moving to the next slot, so each location and
        // family pair gets a server in before any gets a second. Known keys still merge families
        // once eight entries exist.
        for (slot in 0 until 8) {
            for (locationServers in byLocation) {
                val discovered = locationServers.getOrNull(slot) ?: continue
                val key = Pair(discovered.location, discovered.server)
                candidates[key]?.families?.addAll(discovered.families) ?: run {
                    if (candidates.size < 8) candidates[key] = discovered
                }
            }
        }
        check(binding)
        val discovered = candidates.values.toList()
        val advertised = binding.payload.getJSONArray("candidates")
        // When any advertised candidate offers a GRE profile, the TCP probe is skipped and
        // reachability stays unknown.
        if ((0 until advertised.length()).any {
                advertised.getJSONObject(it).optJSONObject("profile_gre") != null
            }) {
            return discovered
        }
        traceStage(RecoveryStage.TCP_443)
        // At least one thread, because a fixed pool of zero threads is rejected.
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
                    // Gives each probe 100 ms past the scan deadline to return its own result. A
                    // timeout records unknown rather than unreachable.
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
        // A failed diagnostic write must not fail discovery.
        runCatching {
            store.appendDiagnostic(
                "dynamic_config stage=tcp_443 result=complete " +
                    "reachable=${discovered.count { it.reachable == true }} " +
                    "candidates=${discovered.size} " +
                    "elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}",
            )
        }
        // The current server stays only if it answered. The sort is stable, so within reachable,
        // unknown and unreachable the discovery order holds.
        return discovered.filter { !it.current || it.reachable == true }.sortedBy {
            when (it.reachable) {
                true -> 0
                null -> 1
                false -> 2
            }
        }
    }

    /**
     * Each require throws IllegalArgumentException. The stage traced just before it identifies
     * which comparison failed.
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

    private fun expectedMatchesRuntime(binding: Binding, expected: JSONObject): Boolean =
        expected.opt("expected_location").id() ==
            binding.policy.opt("location_id").id() &&
            expected.opt("expected_server").id() ==
            binding.policy.opt("server_id").id() &&
            DynamicConfigTransport.equal(
                expected.getJSONObject("expected_transport"),
                binding.policy.getJSONObject("transport"),
            ) &&
            DynamicConfigTransport.settingsSourceEqual(
                expected.getJSONObject("expected_settings_source"),
                binding.policy.getJSONObject("settings_source"),
            )

    /**
     * Versioned protocol names collapse to their family, and other names pass through unchanged.
     */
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

}
