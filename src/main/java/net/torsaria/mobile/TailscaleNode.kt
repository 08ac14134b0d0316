/*
 * Runs a single Tailscale node for the app and wires it into xray configs. `ensure` starts or
 * restarts the node from a payload's "tailscale" object, giving it a fresh loopback SOCKS port and
 * random credentials. A HandlerThread then polls the node's status and publishes each changed
 * snapshot through the callback. Fields guarded by `lock` are read by `prepareCandidate`, which
 * adds a SOCKS outbound plus routing and DNS rules to a candidate; each stop bumps `generation` so
 * stale pollers quit. The rest validates IPv4/IPv6 CIDRs, caches the DNS suffix and subnet routes
 * on disk per control URL, and subtracts IPv4 prefixes.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64

object TailscaleNode {
    /**
     * SOCKS listener coordinates; the same three values go to `tailscaleStart` and into the
     * outbound that `prepareCandidate` appends.
     */
    data class Endpoint(val port: Int, val user: String, val password: String)

    /**
     * A 32-bit address kept in the low bits of a Long; `contains` assumes `network` already has
     * its host bits cleared.
     */
    data class Ipv4Prefix(val network: Long, val bits: Int) {
        val mask: Long
            get() = if (bits == 32) 0xffff_ffffL else (0xffff_ffffL shl (32 - bits)) and 0xffff_ffffL

        fun contains(other: Ipv4Prefix): Boolean =
            other.bits >= bits && (other.network and mask) == network

        /**
         * Two CIDR blocks are either nested or disjoint, so testing containment both ways is
         * enough.
         */
        fun overlaps(other: Ipv4Prefix): Boolean = contains(other) || other.contains(this)
        fun cidr(): String =
            "${network ushr 24 and 0xffL}.${network ushr 16 and 0xffL}." +
                "${network ushr 8 and 0xffL}.${network and 0xffL}/$bits"
    }
    /**
     * A 128-bit address split into its first (`hi`) and last (`lo`) 64 bits, with the same
     * containment and overlap rules as `Ipv4Prefix`.
     */
    data class Ipv6Prefix(val hi: Long, val lo: Long, val bits: Int) {
        fun contains(other: Ipv6Prefix): Boolean {
            if (other.bits < bits) return false
            // Both halves of the other address are masked with this prefix's mask and compared
            // with this prefix's halves.
            val (mask0, mask1) = ipv6Mask(bits)
            return (mask0 and other.hi) == hi && (mask1 and other.lo) == lo
        }
        fun overlaps(other: Ipv6Prefix): Boolean = contains(other) || other.contains(this)
    }

    /**
     * Also used as the poller thread's name and as the outbound tag of every rule that
     * `prepareCandidate` adds.
     */
    private const val OUTBOUND_TAG = "torsaria-tailscale"
    /**
     * The whole list goes into one routing rule, and `tailnetIpv6Route` returns the entry at index
     * 1.
     */
    private val TAILNET_CIDRS = listOf(
        "",
        "",
    )
    /**
     * Gates every suffix taken from a status or from the cache file; a non-matching value is
     * treated as absent.
     */
    private val SUFFIX = Regex("")
    /**
     * Only ferrum candidates of these kinds are changed by `prepareCandidate`.
     */
    private val FERRUM_KINDS = setOf("", "xray_bridge", "composite_xray_bridge")
    /**
     * Parsed with host=true; `mapNotNull` drops any entry that fails to parse. `validSubnetCidr`
     * rejects a route that overlaps any of these prefixes.
     */
    private val DISALLOWED_IPV4_SUBNETS = listOf(
        "0.0.0.0/8",
        "",
        "",
        "",
        "",
        "",
        "",
    ).mapNotNull { parseIpv4Prefix(it, host = true) }
    private val DISALLOWED_IPV6_SUBNETS = listOf(
        "::/128",
        "::1/128",
        "",
        "",
        "",
        "",
        "",
        "",
    ).mapNotNull { parseIpv6Prefix(it, host = true) }
    /**
     * `lifecycle` serializes ensure, reset and stop as whole sequences. `lock` guards the node
     * fields below for short reads and writes.
     */
    private val lock = Any()
    private val lifecycle = Any()
    /**
     * The live polling thread; each poll checks it by identity so that a replaced thread stops
     * rescheduling.
     */
    private var poller: HandlerThread? = null
    private var endpoint: Endpoint? = null
    /**
     * Serialized "tailscale" object of the last start. An equal string with a live endpoint means
     * the node is kept as it is.
     */
    private var policy: String? = null
    /**
     * Key for this node's entry in the subnet-route cache.
     */
    private var controlUrl: String = ""
    private var acceptRoutes = false
    private var stateDir: File? = null
    /**
     * Suffix and subnets that `prepareCandidate` last injected; `poll` reports them as
     * "routes_suffix" and "routes_subnets".
     */
    private var routedSuffix: String? = null
    private var routedSubnets: List<String> = emptyList()
    /**
     * Start error; while it is set, `poll` forces the status to state "error" with this message.
     */
    private var failure: String? = null
    /**
     * Last status that was published. It is used to detect changes and as the first source for the
     * suffix and subnets.
     */
    private var lastStatus: JSONObject? = null
    // Incremented on every stop so that pollers of a retired node exit.
    internal var generation = 0
    private var onChange: ((JSONObject?) -> Unit)? = null

    fun ensure(
        context: Context,
        store: PrivateStore,
        payload: JSONObject,
        changed: (JSONObject?) -> Unit,
    ) {
        synchronized(lifecycle) { ensureLocked(context, store, payload, changed) }
    }

    private fun ensureLocked(
        context: Context,
        store: PrivateStore,
        payload: JSONObject,
        onChange: (JSONObject?) -> Unit,
    ) {
        // No Tailscale policy: the node is stopped and its cached subnet routes are deleted. The
        // suffix file stays on disk.
        val tailscale = payload.optJSONObject("tailscale")
        if (tailscale == null) {
            stop()
            runCatching {
                File(stateDirectory(context), SUBNETS_FILE).delete()
            }
            return
        }
        val next = tailscale.toString()
        synchronized(lock) {
            this.onChange = onChange
            // The callback is replaced in any case. If the policy is unchanged and the node is
            // running, the runtime is only told about a network change, and the port and
            // credentials stay the same. A previous failed start has a null endpoint, so it falls
            // through and retries.
            if (policy == next && endpoint != null) {
                runCatching {
                    Androidruntime.tailscaleNetworkChanged()
                }
                return
            }
        }
        // Tears down any previous node and bumps `generation` before a new one starts, so its
        // poller exits.
        stop()
        // Only the SOCKS endpoint is handed to the core config; the auth key goes
        // to the node alone.
        val directory = stateDirectory(context).apply { mkdirs() }
        // The port comes from binding port 0 on loopback and closing the socket. Each token is 18
        // random bytes, which is 24 base64url characters.
        val socks = Endpoint(
            port = freeLoopbackPort(),
            user = token(),
            password = token(),
        )
        val control = tailscale.optString("control_url")
        val routes = tailscale.optBoolean("accept_routes")
        // Cached subnet routes are dropped when route acceptance is off.
        if (!routes) {
            runCatching {
                File(directory, SUBNETS_FILE).delete()
            }
        }
        runCatching {
            // Without a revision the node starts with an empty auth key.
            val revision = tailscale.optString("auth_key_revision")
            val authKey = if (revision.isEmpty()) {
                ""
            } else {
                runCatching { store.secretGet("tailscale-$revision") }.getOrNull() ?: ""
            }
            Androidruntime.tailscaleStart(
                JSONObject()
                    .put("state_dir", directory.absolutePath)
                    .put("control_url", control)
                    .put("auth_key", authKey)
                    .put("hostname", tailscale.optString("hostname"))
                    .put("accept_routes", routes)
                    .put("socks_port", socks.port)
                    .put("socks_user", socks.user)
                    .put("socks_pass", socks.password)
                    .toString(),
            )
        }.onFailure { error ->
            synchronized(lock) {
                this.onChange = onChange
                policy = next
                controlUrl = control
                acceptRoutes = routes
                stateDir = directory
                failure = error.message ?: "Tailscale не запустился"
            }
            startPolling()
            return
        }
        // The endpoint is set in the same block as the settings, so readers never see a running
        // node with stale settings.
        synchronized(lock) {
            this.onChange = onChange
            policy = next
            controlUrl = control
            acceptRoutes = routes
            stateDir = directory
            endpoint = socks
        }
        startPolling()
    }

    /**
     * While holding `lifecycle`, it logs out only if a node is running, then stops. It calls
     * `pruneSecrets` with the "tailscale-" prefix and an empty set, then deletes the state
     * directory. It throws only if the directory still exists after a failed delete.
     */
    fun reset(context: Context, store: PrivateStore) = synchronized(lifecycle) {
        val loggedIn = synchronized(lock) { endpoint != null }
        if (loggedIn) {
            runCatching {
                Androidruntime.tailscaleLogout()
            }
        }
        stopLocked()
        store.pruneSecrets("tailscale-", emptySet())
        val directory = stateDirectory(context)
        if (!directory.deleteRecursively() && directory.exists()) {
            throw IllegalStateException("Не удалось удалить данные Tailscale")
        }
    }

    /** True when the saved node state names a current profile. */
    fun signedIn(context: Context): Boolean = runCatching {
        val state = File(stateDirectory(context), "tailscaled.state")
        // A missing file or one over 4 MiB (4_194_304 bytes) counts as signed out. Any read, JSON
        // or Base64 error also yields false through `getOrDefault`.
        if (!state.isFile || state.length() > 4_194_304L) {
            return@runCatching false
        }
        val current = JSONObject(state.readText()).optString("_current-profile")
        current.isNotEmpty() && Base64.getDecoder().decode(current).isNotEmpty()
    }.getOrDefault(false)

    fun searchDomain(): String? = synchronized(lock) {
        if (endpoint == null) null else currentSuffix()
    }

    /** Prefixes carried at the instant a candidate was prepared for activation. */
    fun routedSubnetRoutes(): List<String> = synchronized(lock) {
        // Returns a copy, so callers cannot change the recorded list.
        if (endpoint == null || !acceptRoutes) emptyList() else routedSubnets.toList()
    }

    fun tailnetIpv6Route(): String? = synchronized(lock) {
        if (endpoint == null) null else TAILNET_CIDRS[1]
    }

    /**
     * Changes `candidate` in place. A matching candidate must contain "xray_config", because
     * `getJSONObject` throws otherwise. The call returns early without changes when no node is
     * running.
     */
    fun prepareCandidate(candidate: JSONObject) {
        if (candidate.optString("core") != "ferrum" ||
            candidate.optString("kind") !in FERRUM_KINDS
        ) {
            return
        }
        // The endpoint, suffix and subnets are read in one lock section. They are recorded as
        // routed even if the candidate is never activated.
        val (socks, suffix, subnets) = synchronized(lock) {
            val active = endpoint ?: return
            // Suffix and subnets are captured together with the endpoint and
            // remembered as what was routed.
            val currentSuffix = currentSuffix()
            val currentSubnets = if (acceptRoutes) currentSubnets() else emptyList()
            routedSuffix = currentSuffix
            routedSubnets = currentSubnets
            Triple(active, currentSuffix, currentSubnets)
        }
        val config = candidate.getJSONObject("xray_config")
        val outbounds = config.optJSONArray("outbounds") ?: JSONArray().also {
            config.put("outbounds", it)
        }
        // Tags of dns-protocol outbounds, used below to recognize device DNS rules.
        val dnsTags = buildSet {
            for (index in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(index)
                if (outbound?.optString("protocol") == "dns") {
                    val tag = outbound.optString("tag")
                    if (tag.isNotEmpty()) add(tag)
                }
            }
        }
        outbounds.put(
            JSONObject()
                .put("tag", OUTBOUND_TAG)
                .put("protocol", "socks")
                .put(
                    "settings",
                    JSONObject().put(
                        "servers",
                        JSONArray().put(
                            JSONObject()
                                .put("address", "")
                                .put("port", socks.port)
                                .put(
                                    "users",
                                    JSONArray().put(
                                        JSONObject().put("user", socks.user).put("pass", socks.password),
                                    ),
                                ),
                        ),
                    ),
                ),
        )
        val routing = config.optJSONObject("routing") ?: JSONObject().also {
            config.put("routing", it)
        }
        // Each rule goes into the first bucket whose condition matches. Latency and WireGuard DNS
        // rules must list exactly one inbound. Device DNS rules target a DNS outbound on port "53"
        // (an integer 53 also reads as "53") and have no domain condition. Rules that are not JSON
        // objects go to `others`.
        val rules = routing.optJSONArray("rules")
        val quic = mutableListOf<Any>()
        val latency = mutableListOf<Any>()
        val wireGuardDns = mutableListOf<Any>()
        val deviceDns = mutableListOf<Any>()
        val others = mutableListOf<Any>()
        if (rules != null) {
            for (index in 0 until rules.length()) {
                val rule = rules.get(index)
                val json = rule as? JSONObject
                val outbound = json?.optString("outboundTag")
                val inbounds = json?.optJSONArray("inboundTag")?.let { array ->
                    (0 until array.length()).map { array.optString(it) }
                }.orEmpty()
                when {
                    outbound == "torsaria-public-block" &&
                        inbounds.contains("torsaria-public-socks") -> quic += rule
                    inbounds == listOf("torsaria-latency") -> latency += rule
                    inbounds == listOf("torsaria-wireguard-dns") -> wireGuardDns += rule
                    outbound in dnsTags &&
                        json?.optString("port") == "53" &&
                        !json.has("") &&
                        !json.has("domain") -> deviceDns += rule
                    else -> others += rule
                }
            }
        }
        // Final order: public block, latency, WireGuard DNS, suffix, tailnet CIDRs, device DNS,
        // subnet routes, then everything else. With first-match routing, tailnet addresses go to
        // the tailnet ahead of device DNS rules, while device DNS rules still win over subnet
        // routes.
        val merged = JSONArray()
        // Public block, latency and WireGuard DNS rules stay above the tailnet rules.
        quic.forEach { merged.put(it) }
        latency.forEach { merged.put(it) }
        wireGuardDns.forEach { merged.put(it) }
        // MagicDNS names go through the tailnet.
        if (suffix != null) {
            merged.put(
                JSONObject()
                    .put("type", "field")
                    .put("domain", JSONArray().put("domain:$suffix"))
                    .put("outboundTag", OUTBOUND_TAG),
            )
        }
        merged.put(
            JSONObject()
                .put("type", "field")
                .put("", JSONArray(TAILNET_CIDRS))
                .put("outboundTag", OUTBOUND_TAG),
        )
        deviceDns.forEach { merged.put(it) }
        if (subnets.isNotEmpty()) {
            merged.put(
                JSONObject()
                    .put("type", "field")
                    .put("", JSONArray(subnets))
                    .put("outboundTag", OUTBOUND_TAG),
            )
        }
        others.forEach { merged.put(it) }
        routing.put("rules", merged)
        // Add the MagicDNS resolver unless a script owns the DNS config.
        val dns = config.optJSONObject("dns")
        if (suffix != null && dns?.optString("script").isNullOrEmpty()) {
            val target = dns ?: JSONObject().also { config.put("dns", it) }
            val servers = target.optJSONArray("servers") ?: JSONArray()
            // An empty or missing server list gets "localhost" first, so the mesh resolver is
            // never the only entry.
            if (servers.length() == 0) servers.put("localhost")
            val mesh = JSONObject()
                .put("address", "tcp://100.100.100.100:53")
                .put("tag", "torsaria-tailscale-dns")
                .put("domains", JSONArray().put("domain:$suffix"))
                .put("skipFallback", true)
                .put("finalQuery", true)
            val serverList = JSONArray()
            // With fallback disabled the first server keeps its place.
            val insertion = if (target.optBoolean("disableFallback")) 1 else 0
            repeat(servers.length()) { index ->
                if (index == insertion) serverList.put(mesh)
                serverList.put(servers.get(index))
            }
            if (insertion >= servers.length()) serverList.put(mesh)
            target.put("servers", serverList)
        }
    }

    /**
     * Returns the delay before the next poll, or null to stop polling. The runtime is queried
     * outside the lock, and the generation is checked before and after, so a node stopped mid-poll
     * publishes nothing.
     */
    private fun poll(expected: Int): Long? {
        val active: Boolean
        val held: String?
        val accept: Boolean
        val url: String
        val directory: File?
        synchronized(lock) {
            if (expected != generation) return null
            active = endpoint != null
            held = failure
            accept = acceptRoutes
            url = controlUrl
            directory = stateDir
        }
        // A running node reports its trimmed runtime status, or {"state":"error"} if the call or
        // parse throws. A node that never started reports an error with zero peers.
        val status = if (active) {
            runCatching {
                bounded(JSONObject(Androidruntime.tailscaleStatus()))
            }.getOrElse {
                JSONObject().put("state", "error")
            }
        } else {
            JSONObject().put("state", "error").put("peers", 0).put("online_peers", 0)
        }
        held?.let {
            // A recorded start failure overrides the state and keeps at most 512 characters of the
            // message.
            status.put("state", "error").put("error", it.take(512))
        }
        if (accept) {
            status.put("accept_routes", true)
        }
        // Parsed once so the suffix and routable prefixes come from the same
        // observation.
        val nextSuffix = status.optString("magic_dns_suffix").takeIf(SUFFIX::matches)
        val nextSubnets = parseSubnets(status.optJSONArray("subnet_routes"))
        // The change callback is invoked after leaving the lock.
        val publish = synchronized(lock) {
            // The node may have been stopped while its status was read.
            if (expected != generation) return null
            routedSuffix?.let { status.put("routes_suffix", it) }
            if (routedSubnets.isNotEmpty()) {
                status.put("routes_subnets", JSONArray(routedSubnets))
            }
            if (directory != null) {
                runCatching {
                    val file = File(directory, SUFFIX_FILE)
                    if (nextSuffix != null) {
                        // Rewrite the cached suffix only when it changed.
                        val bytes = nextSuffix.toByteArray()
                        // The length is compared first, so an unchanged file of a different size
                        // is never read.
                        if (!file.isFile ||
                            file.length() != bytes.size.toLong() ||
                            file.readText() != nextSuffix
                        ) {
                            file.writeText(nextSuffix)
                        }
                    } else if (status.optString("state") == "running" &&
                        status.optString("tailnet").isNotEmpty()
                    ) {
                        // A running, joined tailnet without a suffix has none.
                        file.delete()
                    }
                }
                // A logged-out node forgets the routes cached for its control URL.
                if (status.optString("state") == "needs_login") {
                    runCatching {
                        val snapshots = loadSubnetCache(directory)
                        if (snapshots.remove(url) != null) {
                            saveSubnetCache(directory, snapshots)
                        }
                    }
                } else if (accept && status.optString("state") == "running") {
                    runCatching {
                        val snapshots = loadSubnetCache(directory)
                        if (nextSubnets.isNotEmpty()) {
                            // Evict the oldest entry only to make room for a new control URL.
                            if (url !in snapshots && snapshots.size >= MAX_CACHED_CONTROLS) {
                                snapshots.keys.firstOrNull()?.let(snapshots::remove)
                            }
                            snapshots[url] = nextSubnets
                            saveSubnetCache(directory, snapshots)
                        } else if (status.optString("tailnet").isNotEmpty() &&
                            snapshots.remove(url) != null
                        ) {
                            saveSubnetCache(directory, snapshots)
                        }
                    }
                }
            }
            // Changes are detected by comparing serialized statuses. The callback then runs
            // outside the lock with a copy, so the consumer cannot change `lastStatus`.
            val changed = lastStatus?.toString() != status.toString()
            lastStatus = status
            if (changed) onChange else null
        }
        publish?.invoke(JSONObject(status.toString()))
        // A node that never started is not polled again.
        if (!active) return null
        // Polls every 15 s while running and every 2 s otherwise.
        return if (status.optString("state") == "running") 15_000L else 2_000L
    }

    /**
     * Each start gets its own thread, and the first poll comes after 1 s. The runnable keeps
     * rescheduling itself only while its thread is still `poller` and the generation it captured
     * is unchanged.
     */
    private fun startPolling() {
        val thread = HandlerThread(OUTBOUND_TAG).also { it.start() }
        val owned = synchronized(lock) {
            this.poller = thread
            generation
        }
        val handler = Handler(thread.looper)
        handler.postDelayed(object : Runnable {
            override fun run() {
                val current = synchronized(lock) {
                    poller === thread && generation == owned
                }
                if (!current) {
                    return
                }
                val interval = poll(owned)
                if (interval != null) handler.postDelayed(this, interval)
            }
        }, 1_000L)
    }

    /**
     * All node fields are cleared in one lock section. `stateDir` and the callback are kept, and
     * the poller thread is quit. `tailscaleStop` is called only if an endpoint existed, and the
     * null notification is sent outside the lock.
     */
    private fun stopLocked() {
        val hadEndpoint: Boolean
        val destination: ((JSONObject?) -> Unit)?
        synchronized(lock) {
            hadEndpoint = endpoint != null
            endpoint = null
            policy = null
            controlUrl = ""
            acceptRoutes = false
            routedSuffix = null
            routedSubnets = emptyList()
            failure = null
            lastStatus = null
            // A late poll from the retired node must not project its status.
            generation++
            destination = onChange
            poller?.quitSafely()
            poller = null
        }
        if (hadEndpoint) {
            runCatching {
                Androidruntime.tailscaleStop()
            }
        }
        // Tell the consumer that no status is available any more.
        destination?.invoke(null)
    }

    fun stop() = synchronized(lifecycle) { stopLocked() }

    /**
     * `MAX_SUBNET_ROUTES` caps each parsed route list, `MAX_CACHED_CONTROLS` caps the control URLs
     * kept in the cache, and `MAX_SUBNET_CACHE_BYTES` is 16 KiB (16384).
     */
    private const val MAX_SUBNET_ROUTES = 64
    private const val MAX_CACHED_CONTROLS = 4
    private const val MAX_SUBNET_CACHE_BYTES = 16L * 1024
    private const val SUBNETS_FILE = "subnet-routes"
    private const val SUFFIX_FILE = "magic-dns-suffix"

    /**
     * Called with `lock` held. The suffix in the last status wins; otherwise the cached file is
     * used if it is at most 253 bytes and matches `SUFFIX`.
     */
    private fun currentSuffix(): String? {
        lastStatus?.let { status ->
            val value = status.optString("magic_dns_suffix")
            if (SUFFIX.matches(value)) return value
        }
        val directory = stateDir ?: return null
        val file = File(directory, SUFFIX_FILE).takeIf {
            it.isFile && it.length() <= 253
        } ?: return null
        return runCatching {
            file.readText()
        }.getOrNull()?.takeIf(SUFFIX::matches)
    }

    /**
     * A running status is trusted even when it lists no routes. Only in any other state does the
     * disk cache for `controlUrl` apply.
     */
    private fun currentSubnets(): List<String> {
        if (lastStatus?.optString("state") == "running") {
            return parseSubnets(lastStatus?.optJSONArray("subnet_routes"))
        }
        val directory = stateDir ?: return emptyList()
        return loadSubnetCache(directory)[controlUrl].orEmpty()
    }

    /**
     * A missing, oversized or unparsable file yields an empty map. At most four control URLs are
     * loaded, in file order, and any entry without a valid route is skipped.
     */
    private fun loadSubnetCache(directory: File): MutableMap<String, List<String>> {
        val file = File(directory, SUBNETS_FILE)
        if (!file.isFile || file.length() > MAX_SUBNET_CACHE_BYTES) {
            return linkedMapOf()
        }
        return runCatching {
            val root = JSONObject(file.readText())
            val result = linkedMapOf<String, List<String>>()
            root.optJSONObject("by_control")?.let { by ->
                val names = by.keys()
                while (names.hasNext() && result.size < MAX_CACHED_CONTROLS) {
                    val control = names.next()
                    parseSubnets(by.optJSONArray(control)).takeIf(List<String>::isNotEmpty)?.let {
                        result[control] = it
                    }
                }
            } ?: run {
                // Single-control layout without "by_control".
                if (root.has("control_url")) {
                    parseSubnets(root.optJSONArray("routes")).takeIf(List<String>::isNotEmpty)?.let {
                        result[root.optString("control_url")] = it
                    }
                }
            }
            result
        }.getOrDefault(linkedMapOf())
    }

    /**
     * An empty map deletes the file. An encoding over 16 KiB is not written, which leaves the
     * previous file in place. The file is always written in the "by_control" layout.
     */
    private fun saveSubnetCache(directory: File, snapshots: Map<String, List<String>>) {
        val file = File(directory, SUBNETS_FILE)
        if (snapshots.isEmpty()) {
            file.delete()
            return
        }
        val by = JSONObject()
        snapshots.forEach { (control, routes) -> by.put(control, JSONArray(routes)) }
        val value = JSONObject().put("by_control", by).toString()
        val bytes = value.toByteArray()
        // Never write a cache larger than loadSubnetCache accepts.
        if (bytes.size > MAX_SUBNET_CACHE_BYTES) {
            return
        }
        // Skip rewriting an unchanged snapshot.
        if (file.isFile && file.length() == bytes.size.toLong() && file.readText() == value) {
            return
        }
        file.writeText(value)
    }

    /**
     * Copies only known fields from the runtime status. A string over its limit is dropped
     * entirely rather than cut, so a 600-character "error" is omitted. The unnamed array keeps at
     * most four entries of up to 64 characters each.
     */
    private fun bounded(root: JSONObject): JSONObject {
        val result = JSONObject()
        listOf(
            "state" to 32,
            "error" to 512,
            "auth_url" to 2048,
            "tailnet" to 256,
            "magic_dns_suffix" to 253,
        ).forEach { (name, limit) ->
            val value = root.optString(name)
            if (value.isNotEmpty() && value.length <= limit) result.put(name, value)
        }
        listOf("peers", "online_peers").forEach {
            if (root.has(it)) result.put(it, root.optInt(it))
        }
        if (root.optBoolean("accept_routes")) result.put("accept_routes", true)
        root.optJSONArray("")?.let { array ->
            val entries = JSONArray()
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                if (value.isNotEmpty() && value.length <= 64 && entries.length() < 4) {
                    entries.put(value)
                }
            }
            result.put("", entries)
        }
        // Only valid subnet routes are kept.
        val subnets = parseSubnets(root.optJSONArray("subnet_routes"))
        if (subnets.isNotEmpty()) {
            result.put("subnet_routes", JSONArray(subnets))
        }
        return result
    }

    /**
     * Keeps valid entries in their given order and stops after 64 have been accepted.
     */
    private fun parseSubnets(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index)
            if (validSubnetCidr(value)) {
                result += value
                if (result.size == MAX_SUBNET_ROUTES) break
            }
        }
        return result
    }

    private fun validSubnetCidr(cidr: String): Boolean {
        // 43 characters is the longest IPv6 form: 8 groups of 4 hex digits plus 7 colons is 39,
        // then "/128" adds 4.
        if (cidr.length !in 3..43 || cidr.any { it.isISOControl() || it.isWhitespace() }) {
            return false
        }
        parseIpv4Prefix(cidr, host = true)?.let { prefix ->
            return DISALLOWED_IPV4_SUBNETS.none(prefix::overlaps)
        }
        return parseIpv6Prefix(cidr, host = true)
            ?.let { prefix -> DISALLOWED_IPV6_SUBNETS.none(prefix::overlaps) }
            ?: false
    }

    private fun parseIpv4Prefix(cidr: String, host: Boolean): Ipv4Prefix? {
        val slash = cidr.lastIndexOf('/')
        if (slash <= 0 || slash != cidr.indexOf('/')) return null
        val bits = cidr.substring(slash + 1).toIntOrNull()?.takeIf { it in 1..32 } ?: return null
        val address = parseIpv4Raw(cidr.substring(0, slash)) ?: return null
        val mask = if (bits == 32) {
            0xffff_ffffL
        } else {
            (0xffff_ffffL shl (32 - bits)) and 0xffff_ffffL
        }
        val network = address and mask
        return if (!host || network == address) Ipv4Prefix(network, bits) else null
    }

    private fun parseIpv4Raw(value: String): Long? {
        // Only four plain decimal octets without leading zeros are accepted.
        val parts = value.split('.')
        if (parts.size != 4) return null
        var result = 0L
        for (part in parts) {
            if (part.isEmpty() || part.length > 3 ||
                (part.length > 1 && part[0] == '0') ||
                part.any { it !in '0'..'9' }
            ) {
                return null
            }
            val octet = part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            result = (result shl 8) or octet.toLong()
        }
        return result
    }

    /**
     * Same slash, length and host-bit rules as the IPv4 parser, with lengths from 1 to 128.
     */
    private fun parseIpv6Prefix(cidr: String, host: Boolean): Ipv6Prefix? {
        val slash = cidr.lastIndexOf('/')
        if (slash <= 0 || slash != cidr.indexOf('/')) return null
        val bits = cidr.substring(slash + 1).toIntOrNull()?.takeIf { it in 1..128 } ?: return null
        val address = parseIpv6Raw(cidr.substring(0, slash)) ?: return null
        val (mask0, mask1) = ipv6Mask(bits)
        val hi = address.first and mask0
        val lo = address.second and mask1
        return if (!host || (hi == address.first && lo == address.second)) {
            Ipv6Prefix(hi, lo, bits)
        } else {
            null
        }
    }

    /**
     * Zone suffixes ('%') are rejected, and "::" may appear at most once; ":::" fails because the
     * first and last "::" differ. With "::", fewer than eight explicit groups are allowed and the
     * gap is filled with zeros. Example: "2001:db8::1" gives head [0x2001, 0xdb8] and tail [1], so
     * groups[7] is 1.
     */
    private fun parseIpv6Raw(value: String): Pair<Long, Long>? {
        if (!value.contains(':') || value.contains('%')) return null
        val separator = value.indexOf("::")
        if (separator != value.lastIndexOf("::")) return null
        val head = mutableListOf<Int>()
        val tail = mutableListOf<Int>()
        if (separator >= 0) {
            if (!parseIpv6Groups(value.substring(0, separator), head)) return null
            if (!parseIpv6Groups(value.substring(separator + 2), tail)) return null
            if (head.size + tail.size >= 8) return null
        } else if (!parseIpv6Groups(value, head) || head.size != 8) {
            return null
        }
        val groups = IntArray(8)
        head.forEachIndexed { index, group -> groups[index] = group }
        val start = 8 - tail.size
        tail.forEachIndexed { index, group -> groups[start + index] = group }
        var hi = 0L
        for (index in 0..3) hi = (hi shl 16) or groups[index].toLong()
        var lo = 0L
        for (index in 4..7) lo = (lo shl 16) or groups[index].toLong()
        return hi to lo
    }

    private fun parseIpv6Groups(value: String, result: MutableList<Int>): Boolean {
        if (value.isEmpty()) return true
        val parts = value.split(':')
        parts.forEachIndexed { index, part ->
            if ('.' in part) {
                if (index != parts.lastIndex) return false
                val ipv4 = parseIpv4Raw(part) ?: return false
                result += ((ipv4 ushr 16) and 0xffff).toInt()
                result += (ipv4 and 0xffff).toInt()
                return@forEachIndexed
            }
            if (part.length !in 1..4 ||
                part.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }
            ) {
                return false
            }
            result += part.toInt(16)
        }
        return true
    }

    // High and low 64-bit halves of an IPv6 prefix mask.
    private fun ipv6Mask(bits: Int): Pair<Long, Long> = when {
        bits <= 0 -> 0L to 0L
        bits < 64 -> (-1L shl (64 - bits)) to 0L
        bits == 64 -> -1L to 0L
        bits < 128 -> -1L to (-1L shl (128 - bits))
        else -> -1L to -1L
    }

    private fun subtractIpv4(base: Ipv4Prefix, cut: Ipv4Prefix): List<Ipv4Prefix> {
        if (!base.overlaps(cut)) return listOf(base)
        // The prefixes overlap and the cut is no longer than the base, so the cut contains the
        // base and nothing remains.
        if (cut.bits <= base.bits) return emptyList()
        val bits = base.bits + 1
        val lower = Ipv4Prefix(base.network, bits)
        val upper = Ipv4Prefix(base.network or (1L shl (32 - bits)), bits)
        return subtractIpv4(lower, cut) + subtractIpv4(upper, cut)
    }

    /**
     * Returns the base blocks minus the cuts. Malformed entries are ignored, and a
     * cut whose result would exceed [limit] prefixes is skipped.
     */
    fun subtractIpv4Cidrs(bases: List<String>, cuts: List<String>, limit: Int = 512): List<String> {
        val cutsParsed = cuts.mapNotNull { parseIpv4Prefix(it, host = false) }
        // When no cut parses, the bases are returned exactly as given, without parsing or
        // normalizing.
        if (cutsParsed.isEmpty()) return bases
        val basesParsed = bases.mapNotNull { parseIpv4Prefix(it, host = false) }
            .filterNot { base -> cutsParsed.any { cut -> cut.bits <= base.bits && cut.contains(base) } }
        var current = basesParsed
        for (cut in cutsParsed) {
            val next = current.flatMap { subtractIpv4(it, cut) }
            // Cuts apply in order. One whose result would exceed `limit` leaves the current list
            // unchanged, and later cuts still apply.
            if (next.size <= limit) current = next
        }
        return current.map(Ipv4Prefix::cidr)
    }

    private fun freeLoopbackPort(): Int =
        ServerSocket(0, 1, InetAddress.getByName("")).use { it.localPort }

    private fun token(): String {
        val bytes = ByteArray(18)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The "tailscale" folder under the app's no-backup directory; Android excludes that directory
     * from backups.
     */
    fun stateDirectory(context: Context): File = File(context.noBackupFilesDir, "tailscale")

    /**
     * Returns a copy, so callers cannot change `lastStatus`.
     */
    fun status(): JSONObject? = synchronized(lock) { lastStatus?.let { JSONObject(it.toString()) } }
}
