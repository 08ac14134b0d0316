/*
 * Chooses and runs DPI-bypass strategy backends for the current VPN session and reports their
 * state as JSON for the UI. Public calls from the VPN service and the UI update the Session, bump
 * its revision to cancel probes, and queue work on a single-thread executor. There, validate, scan
 * and search probe strategies through the native runtime, store verdicts and pins per network in
 * DpiStore, and feed DpiRanker. applyPlan then starts backends in numbered slots, and configure
 * pushes the service-to-slot routes to the runtime dispatcher. Queued tasks first check owns,
 * because ensureSession and stopLocked retire a session by advancing the shared epoch.
 */
package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.Inet4Address
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide singleton whose one current Session is replaced under the object's monitor by
 * ensureSession and stopLocked. Volatile Session fields are written from caller threads by
 * prepareCandidate and settingsChanged. Routes, backends and the other plain fields are changed by
 * tasks on executor, so work that touches them is queued rather than run inline.
 */
object DpiBypass {
    private const val TAG = "TorsaRiaDPI"

    /**
     * State of one VPN service's bypass run. epoch is fixed at creation and compared with the
     * global counter by owns, so a retired Session keeps its data but every task guarded by owns
     * ignores it.
     */
    class Session(
        val epoch: Long,
        val service: TorsaRiaVpnService,
        val dispatcherPort: Int,
        val dispatcherPassword: String,
        val protectPath: String,
    ) {
        /**
         * Runtime kind reported by runtimeReady. It is null until then and again after
         * runtimeStopped; recheck reports null as the connection still being restored.
         */
        @Volatile
        var kind: String? = null

        /**
         * Set when prepareCandidate could not build the route. While it is true, validate and scan
         * return early and onRuntimeReady reports an error instead of probing.
         */
        @Volatile
        var routeFailed = false

        /**
         * Service keys taken from the last session policy; cleared when a candidate arrives
         * without a policy.
         */
        @Volatile
        var decorated: Set<String> = emptySet()

        /**
         * Service definitions from the policy, keyed like decorated. probe reads each service's
         * probes from here, so a probed service needs an entry.
         */
        @Volatile
        var definitions: Map<String, DpiServiceDef> = emptyMap()

        /**
         * Service key to digest as currently enabled in preferences. A policy service is probed
         * only while this digest equals the one in definitions (see fresh).
         */
        @Volatile
        var enabledDigests: Map<String, String> = emptyMap()

        /**
         * Services that are actually probed and routed, recomputed from fresh when the policy or
         * the settings change.
         */
        @Volatile
        var services: Set<String> = emptySet()

        /**
         * Services whose backend failed to start in the last plan; statusJson shows them as retry.
         */
        @Volatile
        var unstarted: Set<String> = emptySet()

        /**
         * Services deferred to a later search, because the screen was off or the search budget ran
         * out; statusJson shows them as pending.
         */
        @Volatile
        var pending: Set<String> = emptySet()

        /**
         * Pinned services on the current network, after filtering to known strategies and fitPlan;
         * published in status.
         */
        @Volatile
        var pinned: Set<String> = emptySet()

        /**
         * Pinned services whose pinned strategy was measured as failing on the last check.
         */
        @Volatile
        var pinFailed: Set<String> = emptySet()

        /**
         * Services the dispatcher should handle: every enabled service outside the policy, plus
         * policy services whose enabled digest still matches. Example: enabled {youtube: d1,
         * list-2: d9} with definitions {youtube: d2} drops youtube as stale and keeps list-2,
         * because the policy does not describe list-2.
         */
        fun dispatcherServices(): List<String> = enabledDigests.keys.filter { key ->
            key !in decorated || definitions[key]?.digest == enabledDigests[key]
        }

        /**
         * Custom strategy id to digest as last seen; a difference in settingsChanged counts as an
         * edit and interrupts the session.
         */
        @Volatile
        var customDigests: Map<String, String> = emptyMap()
        /**
         * Consecutive start failures. startFailed uses the count as the index into
         * INCONCLUSIVE_RETRY_MS, and settled resets it.
         */
        var startRetries = 0
        /**
         * Refused starts per strategy, keyed by id and digest so that an edited strategy starts
         * counting from zero; refused treats two or more as a failure.
         */
        val startFailures = HashMap<String, Int>()

        /**
         * Engine the running backends belong to; settingsChanged compares it with the preferences
         * to detect a switch.
         */
        @Volatile
        var engine = "byedpi"

        /**
         * Policy services whose enabled digest matches their definition. Unlike
         * dispatcherServices, it leaves out enabled services that the policy does not define, and
         * probe needs a definition for each service it checks.
         */
        fun fresh(): Set<String> = decorated
            .filter { enabledDigests[it] == definitions[it]?.digest }
            .toSet()

        /**
         * Bumped by interrupt. validate and scan copy it into probeRevision, and probe and
         * startBackend drop their work when the two differ.
         */
        val revision = AtomicLong()
        /**
         * Number of runtimeReady calls whose task has not yet run. validate and scan return while
         * it is above zero, so they do not probe against the previous runtime.
         */
        val runtimePending = AtomicInteger()
        /**
         * Running backend per slot number; startBackend adds entries, and stopBackends and
         * backendDied remove them.
         */
        val backends = HashMap<Int, DpiBackend>()
        /**
         * Service key to the slot of the backend carrying it; configure sends these routes to the
         * runtime.
         */
        var routes: Map<String, Int> = emptyMap()
        /**
         * Times of recent backend deaths, oldest first, pruned to RESTART_WINDOW_MS by
         * backendDied.
         */
        val restarts = ArrayDeque<Long>()
        /**
         * Revision value at the start of the current check.
         */
        var probeRevision = 0L
        /**
         * Port from the candidate's latency_port, sent with every configure and probe request.
         */
        var vpnPort = 0
        /**
         * Network key seen by the last validate. A different key there clears routes, and probe
         * discards results taken while the key changed.
         */
        var networkKey: String? = null
        /**
         * Transport of the last snapshot, passed to DpiRanker with each outcome.
         */
        var networkTransport: String? = null
        /**
         * Set when a check was skipped, or only applied stored routes, because the screen was off;
         * onScreenOn runs validate when it is set.
         */
        var recheckDue = false
        /**
         * True during the scan loop; settingsChanged starts a new scan when custom strategies are
         * edited while it is set.
         */
        var scanning = false
        /**
         * Set by a manual recheck. While it is set, stored failed verdicts are ignored, so those
         * services are searched again.
         */
        var manualRecheck = false
        /**
         * Network on which the manual recheck started; validate ends the manual mode when the key
         * differs.
         */
        var manualRecheckKey: String? = null
        /**
         * Inconclusive rounds since the last settled check. It picks the retry delay and limits
         * how long DNS-only failures count as inconclusive.
         */
        var inconclusiveRuns = 0
        /**
         * Pending delayed check; scheduleRecheck cancels it before scheduling a new one.
         */
        var recheck: ScheduledFuture<*>? = null
        /**
         * Progress of an interrupted search. search reuses it only for the same network, the same
         * services and the same strategy signature.
         */
        var resume: SearchResume? = null

        /**
         * Set when a zapret backend was not started because the root helper was not running and
         * the screen was off; startFailed then shows a wait-for-screen message.
         */
        @Volatile
        var rootDeferred = false
    }

    /**
     * Saved search state: strategies still to try, the services each tried strategy passed, and
     * symptom state per target copied from the running search.
     */
    class SearchResume(
        val key: String,
        val services: Set<String>,
        val signature: String,
        val remaining: List<String>,
        val passes: Map<String, Set<String>>,
        val symptomsByTarget: Map<String, DpiRanker.Symptoms> = emptyMap(),
    )

    /**
     * Works with RESTART_WINDOW_MS: a backend death while three deaths are already recorded in the
     * window stops all backends instead of restarting them. Example: deaths at minutes 0, 2 and 5
     * are each restarted; a fourth at minute 9 stops everything, while a fourth at minute 11
     * restarts, because minute 0 has aged out.
     */
    private const val MAX_RESTARTS = 3
    private const val RESTART_WINDOW_MS = 10 * 60_000L
    /**
     * A full scan of all strategies may run ten minutes and a search four; an unfinished search
     * resumes after one minute.
     */
    private const val SCAN_BUDGET_MS = 10 * 60_000L
    private const val SEARCH_BUDGET_MS = 4 * 60_000L
    private const val SEARCH_RESUME_MS = 60_000L
    /**
     * Sent as budget_ms with each probe request.
     */
    private const val PROBE_BUDGET_MS = 30_000
    /**
     * Delay between periodic checks after a settled result.
     */
    private const val RECHECK_MS = 30 * 60_000L
    /**
     * Wait after a network change, or when no network is found, before checking again.
     */
    private const val NETWORK_SETTLE_MS = 20_000L

    /** Short token that identifies the current network to the UI without exposing its key. */
    private fun networkToken(key: String): String =
        sha256("screen|$key".toByteArray()).take(16)
    /**
     * Back-off after inconclusive probes and failed starts. inconclusive clamps the index, so
     * rounds 0 to 3 wait 15 s, 30 s, 1 min and 2 min, and later rounds repeat 2 min. startFailed
     * uses getOrNull, so its fifth and later consecutive failures wait FAILED_RECHECK_MS.
     */
    private val INCONCLUSIVE_RETRY_MS = longArrayOf(
        15_000L,
        30_000L,
        60_000L,
        2 * 60_000L,
    )
    /**
     * One hour. Used after too many restarts, after start retries run out, as the upper clamp for
     * failed-verdict expiry, and after searches that left services without a route.
     */
    private val FAILED_RECHECK_MS = 60 * 60_000L

    /**
     * One thread, so queued tasks never overlap and run in order. A running probe blocks later
     * tasks until it ends, and interrupt cancels probes so that queued work can start.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "dpi-bypass") }

    @Volatile
    private var session: Session? = null
    /**
     * Advanced for each new Session and at each stop. owns requires equality, so tasks queued for
     * a stopped session find a newer value.
     */
    private val epoch = AtomicLong()

    /**
     * Last published status; publish replaces it whole and status() copies it.
     */
    @Volatile
    private var status: JSONObject = JSONObject().put("phase", "idle")

    /**
     * Current physical network. key is a hashed fingerprint that stays the same while the gateway,
     * DNS servers and addresses (or the operators, on cellular) stay the same; transport is a
     * coarse label, and handle is the platform network handle.
     */
    data class NetworkSnapshot(
        val key: String,
        val transport: String,
        val handle: Long,
    )

    /**
     * Strategy list for UI calls; preferences that cannot be read are passed as null.
     */
    private fun strategies(context: Context): List<DpiStrategy> =
        DpiStrategies.strategies(context, runCatching { RuntimePreferences.read(context) }.getOrNull())

    /**
     * Strategy list for a running session, forced to the session's engine so that probes match the
     * backends being started even when the preferences name another engine. A fallback preferences
     * object is used when the preferences cannot be read.
     */
    private fun strategies(session: Session): List<DpiStrategy> = DpiStrategies.strategies(
        session.service,
        (
            runCatching { RuntimePreferences.read(session.service) }.getOrNull()
                ?: RuntimePreferences(true, "mips")
            ).copy(dpiEngine = session.engine),
    )

    /**
     * Called with a connection candidate before it starts. It loads the policy's service
     * definitions into the session and lets DpiRouting.prepare add dispatcher routing to the
     * candidate.
     */
    fun prepareCandidate(
        service: TorsaRiaVpnService,
        candidate: JSONObject,
        payload: JSONObject,
    ) {
        // With no policy, the session for this service keeps running but drops all policy
        // services, so validate finds nothing to probe.
        val policy = payload.optJSONObject(DpiRouting.SESSION_POLICY) ?: run {
            session
                ?.takeIf { it.service === service }
                ?.apply {
                    decorated = emptySet()
                    definitions = emptyMap()
                    services = emptySet()
                }
            return
        }
        try {
            val definitions = DpiStrategies.policyDefinitions(service, policy)
            // An empty policy throws here and ends in the catch, which marks the route as failed.
            require(definitions.isNotEmpty())
            // Creates the session and the native dispatcher on first use; an existing session of
            // the same service is reused.
            val session = ensureSession(service)
            session.definitions = definitions
            session.decorated = definitions.keys
            // When the preferences cannot be read, every policy service is treated as enabled with
            // its own digest.
            session.enabledDigests = runCatching {
                DpiStrategies.enabledDigests(RuntimePreferences.read(service))
            }.getOrNull() ?: definitions.mapValues { (_, definition) -> definition.digest }
            session.services = session.fresh()
            // Runtime errors are ignored here, and the dispatcher keeps its previous service list.
            runCatching {
                Androidruntime.dpiSetServices(JSONArray(session.dispatcherServices()).toString())
            }
            // Keeps the previous custom digests when the preferences cannot be read.
            session.customDigests = runCatching {
                RuntimePreferences.read(service).dpiStrategies.associate { it.id to it.digest }
            }.getOrNull() ?: session.customDigests
            DpiRouting.prepare(
                candidate,
                definitions.values.toList(),
                session.dispatcherPort,
                session.dispatcherPassword,
            )
            // Cleared only after prepare returns; on any exception above, the catch sets it
            // instead.
            session.routeFailed = false
        } catch (_: Exception) {
            Log.w(TAG, "route was not prepared")
            // Refers to the object's session field, which may be a previous session, or null if
            // ensureSession was not reached.
            session?.routeFailed = true
            publish(
                statusJson(
                    "error",
                    message = "Не удалось подготовить обход блокировок",
                ),
            )
        }
    }

    /**
     * Called when the runtime for a prepared candidate is up. The counter is raised before
     * interrupting and queueing, so a validate that is already queued sees it and returns instead
     * of probing the old runtime.
     */
    fun runtimeReady(service: TorsaRiaVpnService, candidate: JSONObject) {
        val session = session?.takeIf { it.service === service } ?: return
        val kind = candidate.optString("kind")
        val latencyPort = candidate.optInt("latency_port")
        session.runtimePending.incrementAndGet()
        interrupt(session)
        executor.execute { onRuntimeReady(session, kind, latencyPort) }
    }

    /**
     * Called when the runtime went down. Probes are cancelled at once, and the task clears kind
     * and the pending recheck; backends and routes stay.
     */
    fun runtimeStopped(service: TorsaRiaVpnService) {
        val session = session?.takeIf { it.service === service } ?: return
        interrupt(session)
        executor.execute { onRuntimeStopped(session) }
    }

    /**
     * Cancels probes and schedules a check after NETWORK_SETTLE_MS instead of checking at once.
     */
    fun networkChanging(service: TorsaRiaVpnService) {
        val session = session?.takeIf { it.service === service } ?: return
        interrupt(session)
        executor.execute { onNetworkChanging(session) }
    }

    /**
     * Does not interrupt. The task runs a check only if recheckDue was set while the screen was
     * off.
     */
    fun screenOn() {
        val session = session ?: return
        executor.execute { onScreenOn(session) }
    }

    /**
     * Builds the UI view from the preferences, DpiStore and the session; stored data is read even
     * when no session exists.
     */
    fun details(context: Context): JSONObject {
        val preferences = runCatching { RuntimePreferences.read(context) }.getOrNull()
        val strategies = DpiStrategies.strategies(context, preferences)
        val keys = strategies.map(DpiStrategy::id).toSet()
        val network = networkKey(context)
        val session = session
        // Services shown are those enabled in the preferences plus the session's policy services.
        val services = preferences?.let(DpiStrategies::enabledDigests)?.keys.orEmpty() +
            session?.decorated.orEmpty()
        // Pins for the current network, limited to those services and to existing strategies, then
        // trimmed by fitPlan as validate does.
        val pins = network?.let { DpiStore.pins(context, it) }
            .orEmpty()
            .filterKeys { service -> service in services }
            .filterValues { strategy -> strategy in keys }
            .let(::fitPlan)
        // Verdicts with an empty strategy record that no strategy worked, and they are kept.
        val verdicts = (network?.let { DpiStore.verdicts(context, it, services, strategies) } ?: emptyMap())
            .filterValues { verdict -> verdict.strategy.isEmpty() || verdict.strategy in keys }
        return JSONObject()
            .put("network", TorsaRiaVpnService.networkClass(context) ?: JSONObject.NULL)
            .put("networkId", network?.let(::networkToken) ?: JSONObject.NULL)
            .put("session", session?.let {
                // True only for a session that can be checked: a supported kind, a prepared route
                // and at least one service.
                it.kind in DpiRouting.SUPPORTED_KINDS &&
                    !it.routeFailed &&
                    it.services.isNotEmpty()
            } == true)
            .put("status", status(context))
            .put(
                "strategies",
                JSONArray(
                    strategies.map { strategy ->
                        JSONObject()
                            .put("id", strategy.id)
                            .put("custom", strategy.custom)
                            .put("name", strategy.name ?: JSONObject.NULL)
                            .put("args", JSONArray(strategy.args))
                    },
                ),
            )
            .put("pins", JSONObject(pins))
            .put("verdicts", JSONObject().apply {
                verdicts.forEach { (service, verdict) ->
                    put(service, JSONObject().put("strategy", verdict.strategy).put("at", verdict.at))
                }
            })
            .put("results", network?.let { DpiStore.results(context, it) } ?: JSONObject.NULL)
    }

    /**
     * Starts a manual check from the UI and returns the current status at once. It throws
     * IllegalStateException with a user message when there is no session, no runtime yet, an
     * unsupported kind, a failed route or no services. With includePinned a full scan runs;
     * otherwise validate runs in manual mode.
     */
    @Throws(JSONException::class)
    fun recheck(context: Context, includePinned: Boolean): JSONObject {
        val session = session
            ?: throw IllegalStateException("Проверка доступна, пока подключён VPN или «Без VPN»")
        if (session.kind == null) {
            throw IllegalStateException("VPN восстанавливает соединение, повторите позже")
        }
        if (session.kind !in DpiRouting.SUPPORTED_KINDS || session.routeFailed) {
            throw IllegalStateException("Обход блокировок недоступен для этого подключения")
        }
        if (session.services.isEmpty()) {
            throw IllegalStateException("Нечего проверять: включите хотя бы один сервис")
        }
        DpiRoot.reset()
        executor.execute {
            if (!owns(session)) return@execute
            if (includePinned) {
                scan(session)
            } else {
                validate(session, manual = true)
            }
        }
        return status(context)
    }

    /**
     * Resets DpiStore, then drops the session's resume and routes and runs validate again for the
     * current network.
     */
    fun reset(context: Context): JSONObject {
        DpiStore.reset(context)
        session?.let {
            interrupt(it)
            executor.execute {
                if (!owns(it)) return@execute
                it.resume = null
                it.routes = emptyMap()
                configure(it)
                validate(it)
            }
        }
        return details(context)
    }

    /**
     * Pins a strategy for a service on the current network, or unpins it when the strategy is
     * null. An optional network token from the UI must match the current network, so a choice made
     * for one network is not stored under another.
     */
    @Throws(JSONException::class)
    fun pin(context: Context, args: JSONObject): JSONObject {
        val service = args.getString("service")
        // Accepts only built-in service keys and keys of the LIST_KEY form.
        require(service in DpiStrategies.BUILTIN_KEYS || DpiStrategies.LIST_KEY.matches(service)) {
            "Неизвестный сервис обхода блокировок"
        }
        val strategy = args.stringOrNull("strategy")
        val available = strategies(context).map(DpiStrategy::id).toSet()
        require(strategy == null || strategy in available) { "Способ обхода не найден" }
        val network = networkKey(context)
            ?: error("Нет подключения к сети: способ закрепляется для текущей сети")
        args.stringOrNull("network")?.let { expected ->
            check(expected == networkToken(network)) {
                "Сеть изменилась — посмотрите результаты этой сети и выберите способ снова"
            }
        }

        // At most three distinct strategies can run at once on one network.
        if (strategy != null) {
            val preferences = runCatching { RuntimePreferences.read(context) }.getOrNull()
            val services = preferences?.let(DpiStrategies::enabledDigests)?.keys
            val plan = DpiStore.pins(context, network)
                .filterKeys { it != service }
                .filterKeys { services == null || it in services }
                .filterValues { it in available }
            // Example, if MAX_ROUTED is three: pins youtube→A, discord→B and list-1→C plus a new
            // pin list-2→D give {A, B, C, D}, which is refused. Pinning list-1→D instead drops
            // list-1's old pin first and gives {A, B, D}.
            val strategies = plan.values.toSet() + strategy
            check(strategies.size <= DpiProcessClient.MAX_ROUTED) {
                "Закрепить можно не больше 3 разных способов в одной сети: столько способов работает одновременно. Выберите один из уже закреплённых способов или снимите лишнее закрепление"
            }
        }

        // The pin is stored first; the running session is then interrupted and revalidated so that
        // the pin takes effect.
        DpiStore.setPin(context, network, service, strategy)
        session?.let {
            interrupt(it)
            executor.execute {
                if (owns(it)) validate(it)
            }
        }
        return details(context)
    }

    /**
     * Copy of the last published status, with supported, enabled, engine and per-service voice
     * fields added. Copying through toString keeps callers from changing the stored object.
     */
    @Throws(JSONException::class)
    fun status(context: Context): JSONObject {
        val preferences = runCatching { RuntimePreferences.read(context) }.getOrNull()
        val enabled = preferences?.let(DpiStrategies::enabledDigests)?.isNotEmpty() == true
        val result = JSONObject(status.toString())
            .put("supported", true)
            .put("enabled", enabled)
        // The engine from a published status is kept only while a session exists.
        if (!result.has("engine") || session == null) {
            result.put("engine", preferences?.dpiEngine ?: "byedpi")
        }
        if (!enabled) {
            result.put("phase", "off")
        }

        val voices = if (session != null) {
            runCatching {
                JSONObject(Androidruntime.dpiVoice())
            }.getOrNull()
        } else {
            null
        }
        val builtin = runCatching { DpiStrategies.builtinServices(context) }
            .getOrNull() ?: emptyMap()
        // Each built-in service gets a <key>Voice entry. It is null unless the service is routed
        // direct and its definition has voice; on Android before Q it is unsupported, and
        // otherwise it is the runtime's answer when that is direct or vpn.
        DpiStrategies.BUILTIN_KEYS.forEach { service ->
            val value = if (result.optString(service) == "direct" && builtin[service]?.hasVoice == true) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) "unsupported"
                else voices?.optString(service)?.takeIf { it == "direct" || it == "vpn" }
            } else {
                null
            }
            result.put("${service}Voice", value ?: JSONObject.NULL)
        }
        return result
    }

    /**
     * Session policy for a candidate payload, or null when no built-in service and no list is
     * enabled.
     */
    fun sessionPolicy(preferences: RuntimePreferences): JSONObject? {
        if (!preferences.dpiYoutube && !preferences.dpiDiscord && preferences.dpiLists.isEmpty()) {
            return null
        }
        val policy = JSONObject()
            .put("youtube", preferences.dpiYoutube)
            .put("discord", preferences.dpiDiscord)
        // lists is added only when it is not empty.
        if (preferences.dpiLists.isNotEmpty()) {
            policy.put(
                "lists",
                JSONArray(preferences.dpiLists.map(DpiStrategies::listPolicy)),
            )
        }
        return policy
    }

    /**
     * Applies changed settings in three steps. Enabled and custom digests are updated on the
     * caller thread. One task handles an engine switch. Another records the settings in DpiStore
     * and DpiRanker and runs a check when the active services or the custom strategies changed.
     */
    fun settingsChanged(context: Context) {
        val preferences = runCatching { RuntimePreferences.read(context) }.getOrNull() ?: return
        val enabled = DpiStrategies.enabledDigests(preferences)
        val custom = preferences.dpiStrategies.associate { it.id to it.digest }
        val activeBeforeChange = session
        // Computed before enabledDigests is overwritten below; it is used only to republish the
        // status when nothing else needs a check.
        val strategyChanged = activeBeforeChange != null &&
            activeBeforeChange.enabledDigests != enabled
        var customEdited = false
        activeBeforeChange?.let { session ->
            session.enabledDigests = enabled
            runCatching {
                Androidruntime.dpiSetServices(
                    JSONArray(session.dispatcherServices()).toString(),
                )
            }
            customEdited = session.customDigests != custom
            session.customDigests = custom
            // This interrupt happens only if the service set would change or a custom strategy was
            // edited.
            if (session.fresh() != session.services || customEdited) {
                interrupt(session)
            }
        }

        val applicationContext = context.applicationContext
        activeBeforeChange?.let { session ->
            val runtimeChanged = session.engine != preferences.dpiEngine
            if (runtimeChanged) {
                interrupt(session)
            }
            executor.execute {
                if (!owns(session)) return@execute
                // Reads the engine again inside the task, so the latest saved value wins when
                // several changes were queued.
                val engine = engineOf(session.service, session.engine)
                // Engine switch: all backends and routes are discarded, and the root helper is
                // shut down when leaving zapret. Search, retry and restart state is cleared, and
                // the session is validated from scratch.
                if (engine != session.engine) {
                    val previous = session.engine
                    session.engine = engine
                    DpiRoot.reset()
                    session.routes = emptyMap()
                    configure(session)
                    publish(statusJson("checking"))
                    stopBackends(session)
                    if (previous == "zapret") {
                        DpiRoot.shutdown(session.service)
                    }
                    session.resume = null
                    session.unstarted = emptySet()
                    session.pending = emptySet()
                    session.startRetries = 0
                    session.restarts.clear()
                    configure(session)
                    if (session.services.isEmpty()) {
                        publish(statusJson("off"))
                        return@execute
                    }
                    validate(session)
                    return@execute
                }
                // The preferences named a different engine at call time, but the task found the
                // session's engine current, for example because it was switched back. The earlier
                // interrupt cancelled probes, so a check starts again.
                if (runtimeChanged && session.services.isNotEmpty() && session.kind != null) {
                    validate(session)
                }
            }
        }
        executor.execute {
            // The sets returned by these two calls force a new check below when they touch active
            // services or are not empty.
            val fixedServices = DpiStore.rememberServices(applicationContext, enabled)
            val editedCustom = DpiStore.rememberCustom(
                applicationContext,
                preferences.dpiStrategies.associate { it.id to it.digest },
            )
            DpiRanker.reconcileCustomStrategies(applicationContext, preferences.dpiStrategies)
            // The store updates above run even when no session is active.
            if (activeBeforeChange == null || !owns(activeBeforeChange)) return@execute
            if (customEdited || editedCustom.isNotEmpty()) {
                activeBeforeChange.resume = null
            }
            val services = activeBeforeChange.fresh()
            val customChanged = customEdited || editedCustom.isNotEmpty()
            // Nothing relevant changed, so at most the status is republished to show the new
            // enabled digests, keeping phase, message and progress.
            if (services == activeBeforeChange.services && fixedServices.none(services::contains) && !customChanged) {
                if (strategyChanged) {
                    val old = status
                    publish(
                        statusJson(
                            old.optString("phase"),
                            directStrategies(activeBeforeChange),
                            old.opt("message") as? String,
                            old.optJSONObject("progress"),
                        ),
                    )
                }
                return@execute
            }
            activeBeforeChange.services = services
            // Routes of services that are no longer active are dropped before the new check.
            activeBeforeChange.routes = activeBeforeChange.routes.filterKeys(services::contains)
            configure(activeBeforeChange)
            if (services.isEmpty()) {
                stopBackends(activeBeforeChange)
                publish(statusJson("off"))
            } else if (activeBeforeChange.scanning && customChanged && fixedServices.none(services::contains)) {
                scan(activeBeforeChange)
            } else {
                validate(activeBeforeChange)
            }
        }
    }

    /**
     * Runs on executor after a backend died. The service connection is unbound before the
     * ownership check, so retired sessions release it too. The rest applies only while the slot
     * still holds this backend.
     */
    private fun backendDied(session: Session, backend: DpiBackend) {
        backend.connection?.let {
            runCatching { session.service.unbindService(it) }
        }
        if (!owns(session) || session.backends[backend.slot] !== backend) return
        session.backends.remove(backend.slot)
        // Services routed to the dead slot fall back to the VPN at once.
        session.routes = session.routes.filterValues { it != backend.slot }
        configure(session)
        val now = System.currentTimeMillis()
        // Deaths older than RESTART_WINDOW_MS are dropped before counting.
        while (session.restarts.isNotEmpty() && now - session.restarts.first() > RESTART_WINDOW_MS) {
            session.restarts.removeFirst()
        }
        if (session.restarts.size >= MAX_RESTARTS) {
            stopBackends(session)
            publish(
                statusJson(
                    "error",
                    message =
                        "${engineLabel(session.engine)} перезапускается слишком часто",
                ),
            )
            scheduleRecheck(session, FAILED_RECHECK_MS)
            return
        }
        // The death is recorded, then validate starts the backends that are needed.
        session.restarts.addLast(now)
        validate(session)
    }

    /**
     * The counter is decremented before the ownership check, so it stays balanced even for a
     * retired session.
     */
    private fun onRuntimeReady(session: Session, kind: String, latencyPort: Int) {
        session.runtimePending.decrementAndGet()
        if (!owns(session)) return
        session.kind = kind
        // The latency port becomes the vpn_port sent to the runtime.
        session.vpnPort = latencyPort
        Log.i(TAG, "runtime kind=$kind services=${session.services} routeFailed=${session.routeFailed}")
        // Checks only when there is something to route, the kind is supported and the route was
        // prepared. Otherwise backends stop, and the status names the first failing reason in the
        // order below.
        if (
            session.services.isNotEmpty() &&
            kind in DpiRouting.SUPPORTED_KINDS &&
            !session.routeFailed
        ) {
            configure(session)
            validate(session)
        } else {
            stopBackends(session)
            publish(
                when {
                    session.services.isEmpty() -> statusJson("off")
                    session.routeFailed -> statusJson(
                        "error",
                        message = "Не удалось подготовить обход блокировок",
                    )
                    kind == "open_flux_bridge" -> statusJson(
                        "unavailable",
                        message = "Обход блокировок не работает вместе с OpenFlux",
                    )
                    else -> statusJson(
                        "unavailable",
                        message = "Обход блокировок недоступен для этого движка",
                    )
                },
            )
        }
    }

    private fun onNetworkChanging(session: Session) {
        if (owns(session)) scheduleRecheck(session, NETWORK_SETTLE_MS)
    }

    /**
     * Clears kind, so recheck refuses and validate returns; backends keep running.
     */
    private fun onRuntimeStopped(session: Session) {
        if (!owns(session)) return
        session.kind = null
        session.recheck?.cancel(false)
        session.recheckDue = false
    }

    private fun onScreenOn(session: Session) {
        if (owns(session) && session.recheckDue) {
            session.recheckDue = false
            validate(session)
        }
    }

    /**
     * Engine from the preferences, or fallback when they cannot be read.
     */
    private fun engineOf(context: Context, fallback: String = "byedpi"): String =
        runCatching { RuntimePreferences.read(context).dpiEngine }
            .getOrDefault(fallback)

    private fun engineLabel(engine: String): String = if (
        engine == "zapret"
    ) {
        "zapret"
    } else {
        "ByeDPI"
    }

    /** Measures every strategy against all services of the current network. */
    private fun scan(session: Session) {
        // Returns quietly unless the session is current, no runtime change is pending and routing
        // is possible.
        if (!owns(session) || session.runtimePending.get() > 0 ||
            session.kind !in DpiRouting.SUPPORTED_KINDS ||
            session.routeFailed || session.services.isEmpty()
        ) {
            return
        }
        // A scan runs only on the network validate last saw; otherwise validate runs first and
        // records the new key.
        val snapshot = networkSnapshot(session.service)
        if (snapshot == null || snapshot.key != session.networkKey) {
            validate(session)
            return
        }
        val key = snapshot.key
        session.networkTransport = snapshot.transport
        session.scanning = true
        // Probes compare against this revision, so an interrupt during the scan makes the next
        // probe return null and the scan stops.
        session.probeRevision = session.revision.get()
        session.recheck?.cancel(false)
        session.recheckDue = false
        val covered = session.services
        val strategies = strategies(session)
        val known = strategies.map(DpiStrategy::id)
        val pins = DpiStore.pins(session.service, key)
            .filterKeys(covered::contains)
            .filterValues(known::contains)
            .let(::fitPlan)
        session.pinned = pins.keys
        val deadline = System.currentTimeMillis() + SCAN_BUDGET_MS
        val measured = LinkedHashMap<String, Set<String>>()
        var complete = true
        // Each strategy is measured on all covered services, pinned ones included, so pinFailed
        // can be computed afterwards.
        for ((index, strategy) in strategies.withIndex()) {
            if (!owns(session)) return
            if (System.currentTimeMillis() >= deadline) {
                complete = false
                break
            }
            publish(
                statusJson(
                    "scanning",
                    directStrategies(session),
                    progress = JSONObject().put("done", index + 1).put("total", strategies.size),
                ),
            )
            val backend = measuringBackend(session, strategy)
            // A strategy refused often enough counts as passing nothing; any other start failure
            // makes the scan incomplete.
            if (backend == null) {
                if (refused(session, strategy, covered)) {
                    measured[strategy.id] = emptySet()
                } else {
                    complete = false
                }
                continue
            }
            // Null means the probe was interrupted, went stale or saw the network change; the scan
            // is abandoned without publishing.
            val probe = probe(session, backend, covered) ?: return
            // On an inconclusive round, direct routes proven bad are dropped: those of unpinned
            // services whose strategy was measured failing, or that definitely failed with the
            // current strategy. The scan then ends with back-off.
            if (probe.optBoolean("inconclusive")) {
                session.scanning = false
                val failed = (covered - passed(probe, covered))
                    .filter { definitelyFailed(probe, it) }
                val dropped = directStrategies(session).filter { (service, strategyId) ->
                    service !in pins && (
                        measured[strategyId]?.contains(service) == false ||
                            (strategyId == strategy.id && service in failed)
                        )
                }
                leaveRoutes(session, dropped.keys)
                inconclusive(session)
                return
            }
            val good = passed(probe, covered)
            recordRankerProbe(session, strategy, covered, probe, emptyMap())
            measured[strategy.id] = good
        }
        if (!owns(session)) return
        session.scanning = false
        // Pins come first, then the current direct routes of other services unless their strategy
        // was measured failing for them.
        val bestSplit = LinkedHashMap<String, String>(pins)
        directStrategies(session).forEach { (service, strategyId) ->
            if (service !in bestSplit && measured[strategyId]?.contains(service) != false) {
                bestSplit[service] = strategyId
            }
        }
        val optimized = fitPlan(bestSplit)
        // Remaining services are covered greedily, with the strategies of the fitted split counted
        // as already chosen.
        val covering = cover(covered - bestSplit.keys, measured, optimized.values.toSet(), known)
        // Route per unpinned service: the split route, else the covering route, else the first
        // strategy in list order that passed, else empty when none did.
        val optimalRoutes = (covered - pins.keys).associateWith { service ->
            bestSplit[service]
                ?: covering[service]
                ?: known.firstOrNull { measured[it]?.contains(service) == true }
                ?: ""
        }
        // Example: in a complete scan, a service no strategy passed is stored with an empty
        // verdict. If the deadline cut the scan short, such a service stores nothing, and a route
        // kept from before that was never measured is not stored either.
        val saved = optimalRoutes.filter { (service, strategyId) ->
            if (strategyId.isEmpty()) complete else measured[strategyId]?.contains(service) == true
        }
        DpiStore.saveVerdicts(session.service, key, saved, strategies)
        if (complete) endManualRecheck(session)
        // Pinned services whose pinned strategy failed during this scan.
        session.pinFailed = pins
            .filter { (service, strategy) -> measured[strategy]?.contains(service) == false }
            .keys
        session.resume = null
        val bestPlan = optimized + covering
        val started = applyPlan(session, bestPlan, strategies)
        if (!owns(session)) return
        // The started services must equal the planned ones; otherwise startFailed records the rest
        // and retries.
        if (started != bestPlan.keys) {
            startFailed(session, bestPlan.keys - started)
            return
        }
        settled(session)
        val result = directStrategies(session)
        publish(statusJson(if (result.isEmpty()) "unavailable" else "active", result))
        scheduleRecheck(session, RECHECK_MS)
    }

    /** True while the session is still the current one and its epoch has not been retired. */
    private fun owns(session: Session): Boolean =
        this.session === session && session.epoch == epoch.get()

    /**
     * Keeps current routes, shows a checking state with a message and schedules a retry.
     * inconclusiveRuns grows, so the delay backs off.
     */
    private fun inconclusive(session: Session) {
        publish(
            statusJson(
                "checking",
                directStrategies(session),
                "Проверка обхода отложена: соединение не ответило",
            ),
        )
        val delayMs = INCONCLUSIVE_RETRY_MS[
            session.inconclusiveRuns.coerceAtMost(INCONCLUSIVE_RETRY_MS.size - 1)
        ]
        session.inconclusiveRuns += 1
        scheduleRecheck(session, delayMs)
    }

    /** Decides whether an inconclusive probe should be treated as such or as a real result. */
    private fun inconclusiveRun(session: Session, probe: JSONObject, services: Set<String>): Boolean {
        if (!probe.optBoolean("inconclusive")) return false
        val evidence = probe.optJSONArray("evidence")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.orEmpty()
        // No evidence, any cancelled item, or a DNS failure of a built-in service keeps the round
        // inconclusive.
        if (evidence.isEmpty()) return true
        if (evidence.any { it.optString("category") == "cancelled" }) return true
        val dnsFailed = evidence
            .filter { it.optString("category") == "dns" }
            .map { it.optString("service") }
            .toSet()
        if (dnsFailed.any { it in DpiStrategies.BUILTIN_KEYS }) return true
        // DNS failures for all probed services count as inconclusive only while inconclusiveRuns
        // is below the size of INCONCLUSIVE_RETRY_MS; after that they count as a real failure.
        return dnsFailed.containsAll(services) && session.inconclusiveRuns < INCONCLUSIVE_RETRY_MS.size
    }

    private fun endManualRecheck(session: Session) {
        session.manualRecheck = false
        session.manualRecheckKey = null
    }

    /**
     * Main check. It applies pins and stored verdicts for the current network, probes what is
     * running when the screen is on, and hands unmeasured or failing services to search; manual
     * marks a check the user asked for.
     */
    private fun validate(session: Session, manual: Boolean = false) {
        // Set before the ownership checks, so the request survives an early return and applies to
        // the next validate.
        if (manual) {
            session.manualRecheck = true
            session.manualRecheckKey = null
        }
        if (!owns(session) || session.runtimePending.get() > 0) return
        // Resets scan state and takes a revision snapshot; an interrupt after this makes pending
        // probes return null.
        session.scanning = false
        session.probeRevision = session.revision.get()
        session.recheck?.cancel(false)
        session.recheckDue = false
        if (
            session.kind !in DpiRouting.SUPPORTED_KINDS ||
            session.routeFailed ||
            session.services.isEmpty()
        ) {
            return
        }
        val snapshot = networkSnapshot(session.service)
        val key = snapshot?.key
        session.networkTransport = snapshot?.transport
        // On a new network, routes learned on the old one are withdrawn before anything else.
        if (key != session.networkKey) {
            session.networkKey = key
            session.routes = emptyMap()
            configure(session)
        }
        // With no usable network, the status shows checking and another try follows after
        // NETWORK_SETTLE_MS.
        if (key == null) {
            publish(statusJson("checking"))
            scheduleRecheck(session, NETWORK_SETTLE_MS)
            return
        }
        val covered = session.services
        val strategies = strategies(session)
        val known = strategies.map(DpiStrategy::id).toSet()
        val pins = DpiStore.pins(session.service, key)
            .filterKeys(covered::contains)
            .filterValues(known::contains)
            .let(::fitPlan)
        session.pinned = pins.keys
        // Verdicts for unpinned services whose strategies still exist; an empty strategy records
        // that nothing worked.
        val verdicts = DpiStore.verdicts(session.service, key, covered, strategies)
            .filterKeys { it !in pins }
            .filterValues { it.strategy.isEmpty() || it.strategy in known }
        // The manual mode binds to the first network it sees and ends when the network changes.
        if (session.manualRecheck) {
            if (session.manualRecheckKey == null) {
                session.manualRecheckKey = key
            } else if (session.manualRecheckKey != key) {
                endManualRecheck(session)
            }
        }
        // Failed verdicts are trusted only outside a manual recheck; during one, those services
        // are searched again.
        val failed = if (session.manualRecheck) emptySet() else verdicts
            .filterValues { it.strategy.isEmpty() }
            .keys
        val routesAfterVerdicts = pins + verdicts.filterValues { it.strategy.isNotEmpty() }
            .mapValues { (_, verdict) -> verdict.strategy }
        val initialPlan = fitPlan(routesAfterVerdicts)
        val measuredServices = routesAfterVerdicts.keys
        // Example: covered {youtube, discord, list-1}, a pin youtube→A, a stored verdict
        // discord→empty and none for list-1 give failed {discord} and notChecked {list-1}. In a
        // manual recheck, failed is empty and notChecked is {discord, list-1}.
        val notChecked = covered - measuredServices - failed
        val measuredFailed = HashSet<String>()
        // With the screen off and no manual request, known routes are applied without probing.
        val background = !session.manualRecheck && !interactive(session)
        // With the screen off, the known plan is started without probing, and recheckDue asks for
        // a full check when the screen comes on.
        if (initialPlan.isNotEmpty() && background) {
            val started = applyPlan(session, initialPlan, strategies)
            if (!owns(session)) return
            session.recheckDue = true
            val startedBad = initialPlan.keys - started
            // Start failures end the check here only when nothing is left to search.
            if (notChecked.isEmpty() && startedBad.isNotEmpty()) {
                startFailed(session, startedBad)
                return
            }
        } else if (initialPlan.isNotEmpty()) {
            // With the screen on, the known plan is started, then each running slot is probed with
            // the services routed to it.
            publish(statusJson("checking", directStrategies(session)))
            val started = applyPlan(session, initialPlan, strategies)
            if (!owns(session)) return
            val failedPins = HashSet<String>()
            val byId = strategies.associateBy(DpiStrategy::id)
            for ((slot, backend) in session.backends.toMap()) {
                val slotServices = session.routes.filterValues { it == slot }.keys
                if (slotServices.isEmpty()) continue
                val probe = probe(session, backend, slotServices) ?: return
                // An inconclusive slot probe records failing pins and drops routes of unpinned
                // services found failing so far, counting only definite failures for this slot,
                // then backs off.
                if (probe.optBoolean("inconclusive")) {
                    (slotServices - passed(probe, slotServices))
                        .filter { definitelyFailed(probe, it) }
                        .forEach { service ->
                            if (service in pins) failedPins += service else measuredFailed += service
                        }
                    session.pinFailed = failedPins
                    leaveRoutes(session, measuredFailed)
                    inconclusive(session)
                    return
                }
                // Unpinned services that were measured again with their stored strategy are fed to
                // the ranker.
                val repeated = slotServices - pins.keys
                if (repeated.isNotEmpty()) {
                    byId[backend.strategy]?.let { strategy ->
                        recordRankerProbe(session, strategy, repeated, probe, emptyMap())
                    }
                }
                // Failures of pinned services are only reported; other failing services are
                // searched again.
                for (service in slotServices - passed(probe, slotServices)) {
                    if (service in pins) failedPins += service else measuredFailed += service
                }
            }
            session.pinFailed = failedPins
            val startedBad = initialPlan.keys - started
            if (measuredFailed.isEmpty() && notChecked.isEmpty() && startedBad.isNotEmpty()) {
                startFailed(session, startedBad)
                return
            }
            if (!owns(session)) return
        } else {
            // With no pins and no positive verdicts, every backend stops and services without a
            // verdict go to the search.
            stopBackends(session)
            session.pinFailed = emptySet()
        }
        val checks = notChecked + measuredFailed
        // Nothing left to search, so the check settles and the next one is scheduled. Example: a
        // failed verdict expiring in 20 s is raised to 1 min; one expiring in 2 h is clamped to 1
        // h and then capped by RECHECK_MS to 30 min.
        if (checks.isEmpty()) {
            endManualRecheck(session)
            settled(session)
            val result = directStrategies(session)
            publish(
                statusJson(
                    if (result.isEmpty()) "unavailable" else "active",
                    result,
                ),
            )
            val negative = verdicts.filterKeys(failed::contains)
            val retryMs = DpiStore.failedExpiry(negative)?.let { next ->
                (next - System.currentTimeMillis()).coerceIn(60_000L, FAILED_RECHECK_MS)
            }
            scheduleRecheck(session, minOf(RECHECK_MS, retryMs ?: RECHECK_MS))
            // In the background the routes were not probed, so a check is still owed when the
            // screen turns on.
            if (background) {
                session.recheckDue = true
            }
            return
        }
        // With the screen off, services that need a search go through the VPN and wait as pending
        // until the screen turns on.
        if (background) {
            session.routes = session.routes.filterKeys { it !in checks }
            configure(session)
            session.pending = session.pending + checks
            publish(statusJson("active", directStrategies(session)))
            session.recheckDue = true
            return
        }

        // Routes that failed their probe are left out of the fixed plan.
        search(session, checks, strategies, key, initialPlan.filterKeys { it !in measuredFailed })
    }

    /**
     * Searches strategies for services with no working route, ranking candidates with DpiRanker,
     * then applies fixedPlan plus the best cover found.
     */
    private fun search(
        session: Session,
        services: Set<String>,
        strategies: List<DpiStrategy>,
        key: String,
        fixedPlan: Map<String, String>,
    ) {
        // Searched services go through the VPN until a route is found for them.
        session.routes = session.routes.filterKeys { it !in services }
        configure(session)
        session.pending = session.pending - services
        session.unstarted = session.unstarted - services
        val known = strategies.map(DpiStrategy::id)
        // Saved progress is reused only for the same network, the same services and the same
        // strategy list with the same digests.
        val saved = session.resume?.takeIf { resume ->
            resume.key == key && resume.services == services &&
                resume.signature == signature(strategies)
        }
        session.resume = null
        val planned = fixedPlan.values.toSet()
        val wanted = saved?.remaining
            ?.filter(known::contains)
            ?: known
        // Strategies already used by the fixed plan are tried first.
        val queue = wanted.sortedBy { it !in planned }
        // Strategies finished in a resumed search count as done in the progress. Example: with 10
        // known and 4 remaining, the first probe reports 7 of 10.
        val skipped = known.size - queue.size
        val deadline = System.currentTimeMillis() + SEARCH_BUDGET_MS
        val passes = LinkedHashMap<String, Set<String>>(
            (saved?.passes ?: emptyMap()).filterKeys(known::contains),
        )
        val byId = strategies.associateBy(DpiStrategy::id)
        // List positions passed to the ranker.
        val order = known.withIndex().associate { (index, id) -> id to index }
        val serviceScope = DpiRanker.serviceScope(services, session.definitions)
        val symptomsByTarget = HashMap<String, DpiRanker.Symptoms>()
        saved?.symptomsByTarget?.forEach { (target, symptoms) ->
            symptomsByTarget[target] = symptoms.copy()
        }
        val untried = LinkedHashSet(queue)
        // Current best assignment, using the fixed plan's strategies first; it is recomputed after
        // each probe.
        var pending = cover(services, passes, planned, known)
        // When the fixed plan already uses MAX_ROUTED strategies, no new strategy can be routed,
        // so the search stops once the fixed strategies are measured and every service has some
        // passing strategy.
        val full = planned.size >= DpiProcessClient.MAX_ROUTED
        val unstarted = ArrayList<String>()
        var tried = 0
        var complete = true

        fun found(): Boolean = services.all { service -> passes.values.any { service in it } }

        fun runningMeasured(): Boolean = planned.all { it in passes || it !in byId }

        while (true) {
            // Stops when nothing is left to try, the session is gone, every service is covered, or
            // the full case above is met.
            if (untried.isEmpty() || !owns(session) || pending.keys == services ||
                (full && runningMeasured() && found())
            ) {
                break
            }
            if (System.currentTimeMillis() >= deadline) {
                complete = false
                break
            }
            // In the full case the targets are services no strategy passes yet; otherwise they are
            // the services the current cover leaves out.
            val targets = if (full && runningMeasured()) {
                services.filter { service -> passes.values.none { service in it } }
            } else {
                services - pending.keys
            }
            val targetKeys = targets.map { service ->
                DpiRanker.targetKey(service, session.definitions)
            }.toSet()
            val next = DpiRanker.pickNext(
                session.service,
                session.engine,
                key,
                session.networkTransport,
                untried.toList(),
                byId,
                planned,
                serviceScope,
                targetKeys,
                symptomsByTarget,
                order,
                known.size,
            )!!
            untried.remove(next)
            tried++
            publish(
                statusJson(
                    "searching",
                    directStrategies(session),
                    progress = JSONObject().put("done", skipped + tried).put("total", known.size),
                ),
            )
            val strategy = byId.getValue(next)
            val backend = measuringBackend(session, strategy)
            // As in scan, a refused strategy passes nothing; other start failures are kept for a
            // later try through the resume.
            if (backend == null) {
                if (refused(session, strategy, services)) {
                    passes[next] = emptySet()
                } else {
                    unstarted += next
                }
                continue
            }
            // An interruption abandons the search. An inconclusive round backs off, and the resume
            // cleared above is not saved again.
            val probe = probe(session, backend, services) ?: return
            if (probe.optBoolean("inconclusive")) {
                inconclusive(session)
                return
            }
            val success = passed(probe, services)
            recordRankerProbe(session, strategy, services, probe, symptomsByTarget)
            // Symptoms of failing services accumulate across strategies and steer later picks.
            for (service in services - success) {
                symptomsByTarget.getOrPut(DpiRanker.targetKey(service, session.definitions)) {
                    DpiRanker.Symptoms()
                }.observeEvidence(probe, setOf(service))
            }
            passes[next] = success
            pending = cover(services, passes, planned, known)
        }
        if (!owns(session)) return
        // Unstarted strategies, plus untried ones when time ran out, are what a later run must
        // still try.
        val failed = unstarted + if (!complete) untried.toList() else emptyList()
        // Resolved when no strategy is owed another try, or every service already has a passing
        // strategy.
        val resolved = failed.isEmpty() || found()
        if (!resolved) {
            session.resume = SearchResume(
                key,
                services,
                signature(strategies),
                failed,
                passes.toMap(),
                symptomsByTarget.mapValues { (_, state) -> state.copy() },
            )
        }
        // Out of time with services unresolved: what was found is applied, and the search resumes
        // in a minute.
        if (!resolved && !complete) {
            searchUnfinished(session, fixedPlan, pending, strategies, services)
            return
        }
        if (resolved) {
            // Verdict per service: its cover strategy, else the first passing strategy in list
            // order, else empty for none.
            val verdicts = services.associateWith { service ->
                pending[service]
                    ?: known.firstOrNull { id -> passes[id]?.contains(service) == true }
                    ?: ""
            }
            DpiStore.saveVerdicts(session.service, key, verdicts, strategies)
            endManualRecheck(session)
        }
        val plan = fixedPlan + pending
        val started = applyPlan(session, plan, strategies)
        if (!owns(session)) return
        if (resolved && started == plan.keys) {
            settled(session)
            val result = directStrategies(session)
            publish(statusJson(if (result.isEmpty()) "unavailable" else "active", result))
            // A full cover waits RECHECK_MS; leftover services without a route wait
            // FAILED_RECHECK_MS.
            scheduleRecheck(session, if (pending.keys == services) RECHECK_MS else FAILED_RECHECK_MS)
            return
        }
        // When resolved, only planned services that did not start are reported; otherwise every
        // searched service without a route is.
        startFailed(session, if (resolved) plan.keys - started else services - started)
    }

    /**
     * Applies the partial result. Uncovered services stay pending, planned services that did not
     * start are marked for retry, and the search resumes after SEARCH_RESUME_MS.
     */
    private fun searchUnfinished(
        session: Session,
        fixedPlan: Map<String, String>,
        pending: Map<String, String>,
        strategies: List<DpiStrategy>,
        services: Set<String>,
    ) {
        val plan = fixedPlan + pending
        val started = applyPlan(session, plan, strategies)
        if (!owns(session)) return
        session.pending = services - pending.keys
        session.unstarted = plan.keys - started
        publish(statusJson("active", directStrategies(session)))
        scheduleRecheck(session, SEARCH_RESUME_MS)
    }

    /**
     * A settled check clears the back-off counters and all deferred work.
     */
    private fun settled(session: Session) {
        session.inconclusiveRuns = 0
        session.startRetries = 0
        session.unstarted = emptySet()
        session.pending = emptySet()
        session.resume = null
    }

    /**
     * Marks services whose backend did not start and retries with back-off. The status shows an
     * error only when no service is routed direct, and for zapret it prefers the root helper's
     * refusal text.
     */
    private fun startFailed(session: Session, services: Set<String>) {
        session.unstarted = services
        val result = directStrategies(session)
        val refusal = if (session.engine == "zapret") {
            DpiRoot.refusal()
                ?: "zapret запустится, когда включится экран".takeIf { session.rootDeferred }
        } else {
            null
        }
        publish(
            if (result.isEmpty()) {
                statusJson(
                    "error",
                    message = refusal
                        ?: "Не удалось запустить ${engineLabel(session.engine)}",
                )
            } else {
                statusJson("active", result)
            },
        )
        val delayMs = INCONCLUSIVE_RETRY_MS.getOrNull(session.startRetries) ?: FAILED_RECHECK_MS
        session.startRetries += 1
        scheduleRecheck(session, delayMs)
    }

    /**
     * Replaces any pending check, and delays below one second are raised to one second. When the
     * check fires with the screen off, it only sets recheckDue.
     */
    private fun scheduleRecheck(session: Session, delayMs: Long) {
        session.recheck?.cancel(false)
        session.recheck = executor.schedule(
            Runnable {
                if (!owns(session)) return@Runnable
                if (interactive(session)) {
                    validate(session)
                } else {
                    session.recheckDue = true
                }
            },
            delayMs.coerceAtLeast(1_000L),
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Fingerprints the physical network: on cellular, the SIM and network operator of the data
     * subscription; otherwise the default gateways, DNS servers and IPv4 addresses. Any exception
     * or missing network data yields null.
     */
    private fun networkSnapshot(context: Context): NetworkSnapshot? =
        runCatching {
            val network = TorsaRiaVpnService.physicalNetwork(context) ?: return null
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return null
            val transport = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            val fingerprint = if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                val subscription =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        SubscriptionManager.getActiveDataSubscriptionId()
                    } else {
                        @Suppress("DEPRECATION")
                        SubscriptionManager.getDefaultDataSubscriptionId()
                    }
                // Uses the data subscription's view when its id is valid.
                val telephony = context.getSystemService(TelephonyManager::class.java)!!.let { base ->
                    if (subscription != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        base.createForSubscriptionId(subscription)
                    } else {
                        base
                    }
                }
                "cellular|${telephony.simOperator}|${telephony.networkOperator}"
            } else {
                val link = connectivity.getLinkProperties(network) ?: return null
                val gateway = link.routes.filter { route ->
                    route.isDefaultRoute && route.hasGateway()
                }.joinToString(",") { route -> route.gateway?.hostAddress.orEmpty() }
                val address = link.linkAddresses
                    .filter { it.address is Inet4Address }
                    .joinToString(",") { "${it.address.hostAddress}/${it.prefixLength}" }
                "wifi|$gateway|${link.dnsServers.joinToString(",") { it.hostAddress.orEmpty() }}|$address"
            }
            // The first 32 characters of the sha256 string become the key.
            NetworkSnapshot(
                sha256(fingerprint.toByteArray()).take(32),
                transport,
                network.networkHandle,
            )
        }.getOrNull()

    private fun networkKey(context: Context): String? = networkSnapshot(context)?.key

    internal fun activeNetworkSnapshot(context: Context): Pair<String, String>? =
        networkSnapshot(context)?.let { Pair(it.key, it.transport) }

    internal fun activeNetworkSnapshotWithHandle(context: Context): Triple<String, String, Long>? =
        networkSnapshot(context)?.let {
            Triple(it.key, it.transport, it.handle)
        }

    /**
     * Sends the current routes to the runtime, mapping each service to its backend's JSON and
     * skipping routes whose backend is missing or dead; runtime errors are ignored. Retired
     * sessions send nothing.
     */
    private fun configure(session: Session) {
        if (!owns(session)) return
        val routes = JSONObject()
        session.routes.forEach { (service, slot) ->
            session.backends[slot]
                ?.takeUnless { it.dead.get() }
                ?.let { routes.put(service, it.json()) }
        }
        val config = JSONObject()
            .put("vpn_port", session.vpnPort)
            .put("backends", routes)
        runCatching { Androidruntime.dpiConfigure(config.toString()) }
    }

    /**
     * Stores the status for status() and notifies the bridge; only phase changes are logged.
     */
    private fun publish(status: JSONObject) {
        if (status.optString("phase") != this.status.optString("phase")) {
            Log.i(
                TAG,
                "phase ${status.optString("phase")} youtube=${status.opt("youtubeStrategy")} discord=${status.opt("discordStrategy")}",
            )
        }
        this.status = status
        runCatching { AndroidBridge.notifyZapretStatusChanged() }
    }

    /**
     * Status JSON for the UI: a phase plus, for each built-in, policy and enabled service, its
     * state and its direct strategy.
     */
    private fun statusJson(
        phase: String,
        routes: Map<String, String> = emptyMap(),
        message: String? = null,
        progress: JSONObject? = null,
    ): JSONObject {
        val session = session
        val services = session?.services ?: emptySet()
        val installed = session?.enabledDigests?.keys ?: emptySet()
        val removed = installed - services
        val pending = session?.unstarted ?: emptySet()
        val checking = session?.pending ?: emptySet()
        // Built-in services first, then policy and enabled ones, without duplicates.
        val visible = LinkedHashSet(DpiStrategies.BUILTIN_KEYS).apply {
            addAll(session?.decorated ?: emptySet())
            addAll(installed)
        }
        return JSONObject().put("phase", phase).apply {
            visible.forEach { service ->
                put(
                    service,
                    when {
                        // The first matching case wins. Example: in phase active with no message,
                        // a routed service is direct, one enabled but not in services is
                        // reconnect, one in unstarted is retry, one in pending is pending, and any
                        // other active service is vpn. In checking, or when a message is set,
                        // unrouted active services are null.
                        service in routes -> "direct"
                        service in removed -> "reconnect"
                        service !in services || phase !in setOf("active", "unavailable") ||
                            message != null -> JSONObject.NULL
                        service in pending -> "retry"
                        service in checking -> "pending"
                        else -> "vpn"
                    },
                )
                put("${service}Strategy", routes[service] ?: JSONObject.NULL)
            }
            // Pins are listed only for active services, and pin failures only for services that
            // still have a direct route.
            put("pinned", JSONArray((session?.pinned ?: emptySet()).filter(services::contains)))
            put("pinFailed", JSONArray((session?.pinFailed ?: emptySet()).filter(routes::containsKey)))
            put("message", message ?: JSONObject.NULL)
            put("progress", progress ?: JSONObject.NULL)
            session?.let { put("engine", it.engine) }
        }
    }

    private fun interactive(session: Session): Boolean {
        val power = session.service.getSystemService(PowerManager::class.java)!!
        return power.isInteractive
    }

    /**
     * Bumps the revision and cancels probes in the runtime; a running probe's result is then
     * discarded and its check abandoned.
     */
    private fun interrupt(session: Session) {
        session.revision.incrementAndGet()
        runCatching { Androidruntime.dpiCancelProbes() }
    }

    /**
     * Stops only if the session belongs to this service; it shares the lock with ensureSession.
     */
    fun stop(service: TorsaRiaVpnService) = synchronized(this) {
        if (session?.service === service) {
            stopLocked()
        }
    }

    /**
     * Returns this service's session or replaces any other. The old session is stopped, and the
     * native dispatcher is started with the protect socket path and the voice ports of built-in
     * services. Its port and password go into the new Session.
     */
    private fun ensureSession(service: TorsaRiaVpnService): Session = synchronized(this) {
        session?.takeIf { it.service === service }?.let { return it }
        stopLocked()
        val store = PrivateStore(service)
        val protect = store.path("Runtime/dpi-protect.sock")
        protect.parentFile?.mkdirs()
        val voices = JSONObject()
        DpiStrategies.builtinServices(service).values
            .filter(DpiServiceDef::hasVoice)
            .forEach { voices.put(it.key, it.voicePortsJson()) }
        val started = JSONObject(
            Androidruntime.dpiStart(
                protect.absolutePath,
                voices.toString(),
            ),
        )
        DpiRoot.reset()
        val next = Session(
            epoch = epoch.incrementAndGet(),
            service = service,
            dispatcherPort = started.getInt("port"),
            dispatcherPassword = started.getString("password"),
            protectPath = protect.absolutePath,
        )
        next.engine = engineOf(service)
        session = next
        next
    }

    /**
     * The session field is cleared and the epoch advanced first, so every queued or running task
     * fails owns from here on. Backends are stopped on the executor after the tasks already
     * queued, and the idle status is published with no session.
     */
    private fun stopLocked() {
        val current = session ?: return
        session = null
        epoch.incrementAndGet()
        runCatching { Androidruntime.dpiCancelProbes() }
        runCatching { Androidruntime.dpiStop() }
        current.recheck?.cancel(false)
        executor.execute {
            stopBackends(current)
            DpiRoot.shutdown(current.service)
        }
        publish(statusJson("idle"))
    }

    /** Stops every backend whose slot is not in [except] and keeps only routes to those slots. */
    private fun stopBackends(session: Session, except: Set<Int> = emptySet()) {
        val stopped = session.backends.filterKeys { it !in except }
        if (stopped.isEmpty()) return
        // Routes to the slots being stopped are withdrawn, and configure is called before the
        // processes stop.
        session.routes = session.routes.filterValues { it in except }
        configure(session)
        stopped.forEach { (slot, backend) ->
            session.backends.remove(slot)
            DpiProcessClient.stop(session.service, backend)
        }
    }

    /** Starts at most three strategies of [plan] in slots 0..3, reusing matching backends. */
    private fun applyPlan(
        session: Session,
        plan: Map<String, String>,
        strategies: List<DpiStrategy>,
    ): Set<String> {
        // Strategies are taken in the order of the strategies list, not the plan, and capped at
        // MAX_ROUTED; plan services whose strategy falls outside the cap get no route.
        val chosen = strategies.filter { it.id in plan.values }.take(DpiProcessClient.MAX_ROUTED)
        val slots = HashMap<String, Int>()
        for (strategy in chosen) {
            // A running backend of the same strategy keeps its slot, so unchanged routes are not
            // restarted.
            val reused = session.backends.entries.firstOrNull { (slot, backend) ->
                slot !in slots.values && backend.runs(strategy)
            }
            if (reused != null) {
                slots[strategy.id] = reused.key
            }
        }
        // Backends that are not reused are stopped before new ones take the free slots.
        stopBackends(session, slots.values.toSet())
        val free = ArrayDeque((0 until DpiProcessClient.SLOTS).filter { it !in slots.values })
        for (strategy in chosen) {
            if (strategy.id !in slots) {
                slots[strategy.id] = free.removeFirst()
            }
        }
        val byId = chosen.associateBy(DpiStrategy::id)
        val routes = HashMap<String, Int>()
        val failedSlots = HashSet<Int>()
        for ((service, strategyId) in plan) {
            val slot = slots[strategyId] ?: continue
            val strategy = byId.getValue(strategyId)
            // After a failed start, the slot is skipped for the rest of the plan. Example: if
            // youtube and discord both use A in one slot and A does not start for youtube, discord
            // is not tried and both stay without a route.
            if (slot !in failedSlots && ensureBackend(session, slot, strategy) != null) {
                routes[service] = slot
            } else {
                failedSlots += slot
            }
            if (!owns(session)) return emptySet()
        }
        // Routes are replaced as a whole; the returned keys are the services that got a route.
        session.routes = routes
        configure(session)
        return routes.keys
    }

    /**
     * Refusals are counted only for custom strategies or under the zapret engine.
     */
    private fun countsRefusals(session: Session, strategy: DpiStrategy): Boolean =
        strategy.custom || session.engine == "zapret"

    /** Assigns services to strategies: chosen strategies first, then at most 3 in total greedily. */
    private fun cover(
        missing: Set<String>,
        passes: Map<String, Set<String>>,
        chosen: Set<String>,
        order: List<String>,
    ): Map<String, String> {
        // Phase one assigns services to the chosen strategies in list order; phase two keeps
        // adding the strategy that covers the most remaining services until MAX_ROUTED minus the
        // chosen count is used. Example: missing {a, b, c}, chosen {X} passing {a}, Y passing {b,
        // c} and Z passing {b} give a→X, then Y wins with two.
        val plan = LinkedHashMap<String, String>()
        val left = missing.toMutableSet()
        for (id in order) {
            if (id !in chosen) continue
            val covered = passes[id]?.filter(left::contains) ?: continue
            covered.forEach { service ->
                plan[service] = id
                left.remove(service)
            }
        }
        var slots = DpiProcessClient.MAX_ROUTED - chosen.size
        while (left.isNotEmpty() && slots > 0) {
            val best = order.filter { it !in chosen }
                .maxByOrNull { id -> passes[id]?.count(left::contains) ?: 0 }
                ?: break
            val covered = passes[best]?.filter(left::contains) ?: emptyList()
            if (covered.isEmpty()) break
            covered.forEach { service ->
                plan[service] = best
                left.remove(service)
            }
            slots--
        }
        return plan
    }

    /**
     * A failure is definite when the service has evidence and none of it is a DNS or cancelled
     * item.
     */
    private fun definitelyFailed(probe: JSONObject, service: String): Boolean {
        val evidence = probe.optJSONArray("evidence")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.orEmpty().filter { it.optString("service") == service }
        return evidence.isNotEmpty() &&
            evidence.none { it.optString("category") in setOf("dns", "cancelled") }
    }

    /**
     * Like definitelyFailed, but it also excludes no_address items, so fewer failures reach the
     * ranker.
     */
    private fun rankerFailed(probe: JSONObject, service: String): Boolean {
        val evidence = probe.optJSONArray("evidence")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.orEmpty().filter { it.optString("service") == service }
        return evidence.isNotEmpty() &&
            evidence.none { it.optString("category") in setOf("dns", "cancelled", "no_address") }
    }

    /**
     * Service to strategy id for routes whose backend is alive; the UI shows these services as
     * direct.
     */
    private fun directStrategies(session: Session): Map<String, String> =
        session.routes.mapNotNull { (service, slot) ->
            session.backends[slot]
                ?.takeUnless { it.dead.get() }
                ?.let { service to it.strategy }
        }.toMap()

    private fun ensureBackend(session: Session, slot: Int, strategy: DpiStrategy): DpiBackend? =
        (startBackend(session, slot, strategy) as? DpiStart.Running)?.backend

    /** Keeps routes of at most three distinct strategies, in plan order. */
    private fun fitPlan(plan: Map<String, String>): Map<String, String> {
        // Keeps entries in iteration order while their strategy is already kept or still fits
        // under MAX_ROUTED. Example with three: a→A, b→B, c→C, d→D, e→A keeps everything except d.
        val chosen = LinkedHashSet<String>()
        return plan.filter { (_, strategy) ->
            strategy in chosen || (chosen.size < DpiProcessClient.MAX_ROUTED && chosen.add(strategy))
        }
    }

    /**
     * Withdraws routes only when at least one of the services is routed, so no needless configure
     * call is made.
     */
    private fun leaveRoutes(session: Session, services: Set<String>) {
        if (services.none(session.routes::containsKey)) return
        session.routes = session.routes.filterKeys { it !in services }
        configure(session)
    }

    /** Returns a backend for [strategy], starting it in the first slot not used by a route. */
    private fun measuringBackend(session: Session, strategy: DpiStrategy): DpiBackend? {
        // Any backend already running the strategy is reused, even one that carries routes.
        session.backends.values.firstOrNull { it.runs(strategy) }?.let { return it }
        // The chosen slot may hold a backend without routes, which startBackend then replaces.
        val slot = (0 until DpiProcessClient.SLOTS).first { it !in session.routes.values }
        val start = startBackend(session, slot, strategy)
        // A start that runs clears the refusal count, a refused start adds one, and unavailable
        // starts are not counted.
        if (countsRefusals(session, strategy)) {
            val failureKey = "${strategy.id}:${strategy.digest}"
            when (start) {
                is DpiStart.Running -> session.startFailures.remove(failureKey)
                DpiStart.Refused -> session.startFailures[failureKey] =
                    (session.startFailures[failureKey] ?: 0) + 1
                DpiStart.Unavailable -> Unit
            }
        }
        return (start as? DpiStart.Running)?.backend
    }

    /**
     * Passing services are those the probe's services object marks true; missing entries count as
     * not passed.
     */
    private fun passed(probe: JSONObject, services: Set<String>): Set<String> =
        services.filter { probe.optJSONObject("services")?.optBoolean(it) == true }.toSet()

    /**
     * Probes the given services through backend within PROBE_BUDGET_MS and returns the result, or
     * null when the check must be abandoned.
     */
    private fun probe(session: Session, backend: DpiBackend, services: Set<String>): JSONObject? {
        // When the session is already stale or the backend dead, no request is sent.
        if (session.revision.get() != session.probeRevision || backend.dead.get()) return null
        val definitions = session.definitions
        val request = JSONObject()
            .put("backend", backend.json())
            .put("vpn_port", session.vpnPort)
            .put("budget_ms", PROBE_BUDGET_MS)
        val targets = JSONObject()
        for (service in services) {
            targets.put(service, definitions.getValue(service).probes)
        }
        request.put("services", targets)
        val outcome = runCatching { JSONObject(Androidruntime.dpiProbe(request.toString())) }
        outcome.exceptionOrNull()?.let { error ->
            Log.w(TAG, "probe ${backend.strategy} failed: ${error.message?.take(160)}")
        }
        // A runtime error becomes an inconclusive result.
        val result = outcome.getOrNull() ?: JSONObject().put("inconclusive", true)
        val evidence = result.optJSONArray("evidence")?.let { array ->
            (0 until array.length()).joinToString(" ") { index ->
                array.optJSONObject(index)
                    ?.let { "${it.optString("service")}/${it.optString("category")}" }
                    .orEmpty()
            }
        }
        Log.i(
            TAG,
            "probe ${backend.strategy} services=${result.optJSONObject("services")} inconclusive=${result.optBoolean("inconclusive")} $evidence",
        )
        // Checked again because an interrupt or the backend's death may have come while the probe
        // ran.
        if (!owns(session) || session.revision.get() != session.probeRevision || backend.dead.get()) {
            return null
        }
        val snapshot = networkSnapshot(session.service)
        // If the network changed during the probe, the result is dropped and a check runs after
        // about a second.
        if (snapshot == null || snapshot.key != session.networkKey) {
            scheduleRecheck(session, 1000L)
            return null
        }
        session.networkTransport = snapshot.transport
        // The runtime's inconclusive flag is replaced by inconclusiveRun's judgement, and only
        // conclusive results are stored.
        result.put("inconclusive", inconclusiveRun(session, result, services))
        if (!result.optBoolean("inconclusive")) {
            recordResults(session, backend.strategy, services, result)
        }
        return result
    }

    private fun recordRankerProbe(
        session: Session,
        strategy: DpiStrategy,
        services: Set<String>,
        probe: JSONObject,
        symptomsByTarget: Map<String, DpiRanker.Symptoms>,
    ) {
        // Only services that passed or clearly failed are reported; the slowest positive elapsed
        // time per service is given as its latency.
        val networkKey = session.networkKey ?: return
        if (services.isEmpty()) return
        val decided = services.filter { service ->
            probe.optJSONObject("services")?.optBoolean(service) == true || rankerFailed(probe, service)
        }.toSet()
        if (decided.isEmpty()) return
        val evidence = probe.optJSONArray("evidence")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.orEmpty()
        val observations = decided.sorted().map { service ->
            val success = probe.optJSONObject("services")?.optBoolean(service) == true
            val elapsed = evidence
                .filter { it.optString("service") == service }
                .mapNotNull { item -> item.optLong("elapsed_ms").takeIf { it > 0L } }
                .maxOrNull()
            DpiRanker.TargetObservation(
                DpiRanker.targetKey(service, session.definitions),
                success,
                elapsed,
            )
        }
        val symptoms = DpiRanker.Symptoms()
        symptoms.observeEvidence(probe, decided)
        DpiRanker.recordOutcome(
            session.service,
            session.engine,
            networkKey,
            session.networkTransport,
            strategy,
            DpiRanker.serviceScope(decided, session.definitions),
            observations,
            symptomsByTarget,
            symptoms,
        )
    }

    /**
     * Stores one outcome per service in DpiStore for the current network.
     */
    private fun recordResults(
        session: Session,
        strategyId: String,
        services: Set<String>,
        probe: JSONObject,
    ) {
        val networkKey = session.networkKey ?: return
        val evidence = probe.optJSONArray("evidence")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.orEmpty()
        val outcomes = services.associateWith { service ->
            val items = evidence.filter { it.optString("service") == service }
            val success = probe.optJSONObject("services")?.optBoolean(service) == true
            val firstFailure = items.firstOrNull { it.optString("category") != "ok" }
            // For a pass the slowest item describes it; otherwise the first non-ok item does.
            val decisive = if (success) items.maxByOrNull { it.optLong("elapsed_ms") } else firstFailure
            // A failure without evidence is stored with category network and zero values.
            DpiOutcome(
                success,
                decisive?.optString("category") ?: if (success) "ok" else "network",
                decisive?.optString("stage") ?: "",
                decisive?.optInt("http_status") ?: 0,
                decisive?.optLong("elapsed_ms") ?: 0L,
            )
        }
        DpiStore.recordResults(session.service, networkKey, strategyId, outcomes)
    }

    /** After two refused starts, a strategy is recorded as failed for [services] without another try. */
    private fun refused(session: Session, strategy: DpiStrategy, services: Set<String>): Boolean {
        // Only strategies whose refusals are counted can be refused.
        if (!countsRefusals(session, strategy)) return false
        if ((session.startFailures["${strategy.id}:${strategy.digest}"] ?: 0) < 2) return false
        // Outcomes are stored as start_failed when a network key is known.
        session.networkKey?.let { networkKey ->
            DpiStore.recordResults(
                session.service,
                networkKey,
                strategy.id,
                services.associateWith { DpiOutcome(false, "start_failed", "", 0, 0L) },
            )
        }
        return true
    }

    /**
     * The value changes when strategies are added, removed, reordered or given new digests, so a
     * saved resume is not reused across such changes.
     */
    private fun signature(strategies: List<DpiStrategy>): String =
        strategies.joinToString(",") { "${it.id}:${it.digest}" }

    /**
     * Ensures the slot runs the strategy. A matching backend in that slot is reused; otherwise the
     * slot's current backend is stopped and a new one starts with the session's engine.
     */
    private fun startBackend(session: Session, slot: Int, strategy: DpiStrategy): DpiStart {
        val existing = session.backends[slot]
        if (existing != null && existing.runs(strategy)) {
            return DpiStart.Running(existing)
        }
        // Stops only the backend in this slot, because all other slots are passed as exceptions.
        stopBackends(session, session.backends.keys - slot)
        if (!owns(session)) return DpiStart.Unavailable
        // Deaths are handled on the executor.
        val onDeath = { backend: DpiBackend ->
            executor.execute { backendDied(session, backend) }
        }
        val start = if (session.engine == "zapret") {
            // The root helper is only started while the screen is on or already running.
            if (!DpiRoot.running() && !interactive(session)) {
                session.rootDeferred = true
                session.recheckDue = true
                return DpiStart.Unavailable
            }
            session.rootDeferred = false
            // Gives up if an interrupt has come in, and passes a predicate that turns true once
            // the session is retired or interrupted.
            val probeRevision = session.probeRevision
            if (session.revision.get() != probeRevision) return DpiStart.Unavailable
            DpiRoot.start(
                session.service,
                slot,
                strategy,
                { !owns(session) || session.revision.get() != probeRevision },
                onDeath,
            )
        } else {
            DpiProcessClient.start(session.service, slot, strategy, session.protectPath, onDeath)
        }
        if (start !is DpiStart.Running) {
            val reason = if (start is DpiStart.Refused) "refused" else "unavailable"
            Log.w(TAG, "backend ${strategy.id} did not start ($reason)")
            return start
        }
        // If the session was retired during the start, the new backend is stopped and not
        // registered.
        if (!owns(session)) {
            DpiProcessClient.stop(session.service, start.backend)
            return DpiStart.Unavailable
        }
        session.backends[slot] = start.backend
        return start
    }
}
