/*
 * Adds a local proxy with SOCKS on 10808 and HTTP on 10809 to a tunnel candidate's JSON
 * configuration, and reports its state. prepareProxy adds inbounds on loopback and this device's
 * LAN addresses, plus routing rules that limit who can use them and what they can reach, for
 * candidates that do not use the xray_tun kind. xray_tun candidates with the ferrum core go to
 * prepareFerrumProxy instead, which merges a supplied overlay into xray_config. Before any change
 * is made, preflight binds the ports to check that they are free. Later, checkReady connects to
 * them, and status builds the JSON report that includes a digest of the policy. prepareCredentials
 * separately turns OpenFlux credential references into profiles taken from PrivateStore; like the
 * proxy methods, it changes the candidate object in place.
 */
package net.torsaria.mobile

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

object RuntimeOverlay {
    /**
     * failureMessage shows the text of this exception as it is, so its messages are written for
     * the user; any other exception gets a generic message.
     */
    class ProxyUnavailable(message: String) : IllegalStateException(message)

    /**
     * policyDigest writes 10808 and 10809 as literals, so a change to these ports must also be
     * made there for the digest to describe the real ports.
     */
    private const val SOCKS_PORT = 10808
    private const val HTTP_PORT = 10809

    /**
     * Does nothing unless "enabled" is exactly true. Otherwise it connects to each port on
     * loopback with a one-second timeout, and the first refused or slow port throws out of this
     * method.
     */
    fun checkReady(policy: JSONObject?) {
        if (policy?.optBoolean("enabled") != true) return
        for (port in listOf(SOCKS_PORT, HTTP_PORT)) {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1_000) }
        }
    }

    fun failureMessage(error: Exception): String =
        (error as? ProxyUnavailable)?.message ?: "Не удалось запустить прокси-сервер"

    /**
     * Returns true when the message matches the TUN-bridge start text exactly, or when a fresh
     * preflight now fails because a port is taken. The preflight only binds sockets for a moment
     * and then closes them.
     */
    fun shouldRetryBaseAfterStartFailure(error: Exception): Boolean =
        error.message == "Cannot start Android TUN bridge" ||
            runCatching { preflight() }.isFailure

    fun status(
        policy: JSONObject?,
        started: Boolean,
        error: String? = null,
        addresses: JSONArray? = null,
    ): JSONObject {
        val mixin = policy?.optBoolean("enabled") == true
        // The digest is computed only when the proxy is enabled. Any exception, such as
        // auth_required being true with no credential_revision, turns into null.
        val digest = runCatching { if (mixin) policyDigest(policy!!) else null }.getOrNull()
        // The proxy is enabled but its policy cannot be digested, so the report is a fixed error
        // with no addresses and overlay_unavailable set.
        if (mixin && digest == null) {
            return JSONObject()
                .put("state", "error")
                .put("auth_required", false)
                .put("overlay_unavailable", true)
                .put("socks_port", SOCKS_PORT)
                .put("http_port", HTTP_PORT)
                .put("addresses", JSONArray())
                .put(
                    "error",
                    "Прокси-сервер отключён: некорректная конфигурация",
                )
        }
        val actuallyRunning = mixin && started && error == null
        // The order of checks sets the priority. With enabled, started=true and error="x", the
        // state is "error". With enabled, started=false and no error, it is "starting". A disabled
        // policy reports "disabled" even when an error is passed in.
        val state = when {
            !mixin -> "disabled"
            error != null -> "error"
            actuallyRunning -> "running"
            else -> "starting"
        }
        return JSONObject()
            .put("state", state)
            .put("auth_required", mixin && policy!!.optBoolean("auth_required"))
            .put("socks_port", SOCKS_PORT)
            .put("http_port", HTTP_PORT)
            .put(
                "addresses",
                if (actuallyRunning && addresses != null) JSONArray(addresses.toString())
                else JSONArray(),
            )
            .also {
                if (mixin) it.put("policy_sha256", digest)
                if (mixin && error != null) it.put("error", error)
                if (actuallyRunning && ProxyAutoConfig.running()) it.put("pac_port", ProxyAutoConfig.PORT)
            }
    }

    /**
     * Adds the proxy inbounds and routing rules into the candidate's config and records the bound
     * addresses on the candidate. A disabled policy leaves the candidate untouched.
     */
    fun prepareProxy(store: PrivateStore, policy: JSONObject, candidate: JSONObject) {
        if (!policy.optBoolean("enabled")) return
        if (candidate.getString("kind") == "xray_tun") {
            if (candidate.optString("core") != "ferrum") {
                throw ProxyUnavailable("Публичный прокси недоступен для Xray-TUN (beta)")
            }
            prepareFerrumProxy(store, policy, candidate)
            return
        }
        val patchPath = candidate.optJSONObject("proxy_patch")?.optString("config_field")
        // The config field comes from proxy_patch.config_field when proxy_patch exists. A
        // proxy_patch without that field gives an empty string, which the check below rejects.
        // With no proxy_patch, kind "sing_box_direct" uses "config" and any other kind uses
        // "bridge_config".
        val configPath = patchPath ?: if (candidate.getString("kind") == "sing_box_direct") "config" else "bridge_config"
        if (configPath !in listOf("config", "bridge_config")) {
            throw IllegalArgumentException("Неизвестный способ запуска прокси")
        }
        val config = candidate.getJSONObject(configPath)
        val inbounds = config.getJSONArray("inbounds")
        val addresses = addresses()
        val tags = JSONArray()
        // Credentials are read as JSON from the store under "proxy-" followed by the credential
        // revision; if none are stored, ProxyUnavailable is thrown.
        val user = if (policy.optBoolean("auth_required")) {
            JSONObject(
                store.secretGet("proxy-${policy.getString("credential_revision")}")
                    ?: throw ProxyUnavailable("Учётные данные прокси недоступны")
            )
        } else {
            null
        }
        // Runs after the credentials are loaded and before inbounds is changed, so a busy port
        // stops the method while the config is still unedited.
        preflight()
        addresses.forEachIndexed { index, address ->
            for ((type, port) in listOf(
                "socks" to SOCKS_PORT,
                "http" to HTTP_PORT,
            )) {
                val tag = "torsaria-public-$type-$index"
                tags.put(tag)
                inbounds.put(
                    JSONObject(
                        mapOf<String, Any>("type" to type, "tag" to tag)
                    )
                        .put("listen", address)
                        .put("listen_port", port)
                        .also { inbound ->
                            user?.let {
                                inbound.put(
                                    "users",
                                    JSONArray().put(
                                        JSONObject()
                                            .put("username", it.getString("username"))
                                            .put("password", it.getString("password")),
                                    ),
                                )
                            }
                        },
                )
            }
        }
        // These are the ports on this device that the public inbounds must not reach: the proxy
        // ports, the PAC port and any helper or member ports the candidate lists. The set removes
        // duplicates.
        val protectedPorts = mutableSetOf(SOCKS_PORT, HTTP_PORT, ProxyAutoConfig.PORT)
        listOf("socks_port", "dns_port", "direct_port", "latency_port").forEach { key ->
            if (candidate.has(key)) protectedPorts.add(candidate.getInt(key))
        }
        candidate.optJSONArray("helper_ports")?.let {
            for (index in 0 until it.length()) protectedPorts.add(it.getInt(index))
        }
        candidate.optJSONArray("openflux_members")?.let {
            for (index in 0 until it.length()) {
                protectedPorts.add(it.getJSONObject(index).getInt("socks_port"))
            }
        }
        // The new rules are built here, and the candidate's existing route rules are appended
        // after them further down.
        val rules = JSONArray()
        // A connection on a public inbound is rejected when its source is outside loopback,
        // private and link-local ranges. This works as an AND of the inbound match and an inverted
        // source match.
        rules.put(
            JSONObject(mapOf<String, Any>("type" to "logical", "mode" to "and"))
                .put(
                    "rules",
                    JSONArray()
                        .put(JSONObject().put("inbound", tags))
                        .put(
                            JSONObject()
                                .put(
                                    "source_ip_cidr",
                                    JSONArray(
                                        listOf(
                                            "127.0.0.0/8",
                                            "10.0.0.0/8",
                                            "172.16.0.0/12",
                                            "192.168.0.0/16",
                                            "169.254.0.0/16",
                                        ),
                                    ),
                                )
                                .put("invert", true),
                        ),
                )
                .put("action", "reject"),
        )
        rules.put(
            JSONObject()
                .put("inbound", tags)
                .put("domain_suffix", JSONArray().put("localhost").put("localhost."))
                .put("action", "reject"),
        )
        // Destinations on a protected port get the resolve action before the IP-based rules that
        // follow, so a target given by name can still be checked by address.
        rules.put(
            JSONObject()
                .put("inbound", tags)
                .put("port", JSONArray(protectedPorts.toList()))
                .put("action", "resolve"),
        )
        // Unspecified and loopback destinations are rejected on any port.
        rules.put(
            JSONObject()
                .put("inbound", tags)
                .put(
                    "ip_cidr",
                    JSONArray()
                        .put("0.0.0.0/8")
                        .put("127.0.0.0/8")
                        .put("::/128")
                        .put("::1/128"),
                )
                .put("action", "reject"),
        )
        rules.put(
            JSONObject()
                .put("inbound", tags)
                .put(
                    "ip_cidr",
                    JSONArray(addresses.map { "$it/32" }),
                )
                .put("port", JSONArray(protectedPorts.toList()))
                .put("action", "reject"),
        )
        // Sends private destinations to the first outbound of type "direct" and throws if the
        // config has none.
        if (policy.optBoolean("exclude_local_network")) {
            val outbounds = config.getJSONArray("outbounds")
            val directTag = List(outbounds.length()) { outbounds.getJSONObject(it) }
                .firstOrNull { it.optString("type") == "direct" }
                ?.getString("tag")
                ?: throw IllegalStateException("Прямой маршрут прокси недоступен")
            var localCidrs = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16")
            // For ferrum candidates, subnets routed by Tailscale are removed from the direct
            // ranges so those subnets are not sent direct. If nothing is left, no rule is added.
            val tailscaleRoutes =
                if (candidate.optString("core") == "ferrum") TailscaleNode.routedSubnetRoutes()
                else emptyList()
            if (tailscaleRoutes.isNotEmpty()) {
                localCidrs = TailscaleNode.subtractIpv4Cidrs(localCidrs, tailscaleRoutes)
            }
            if (localCidrs.isNotEmpty()) {
                rules.put(
                    JSONObject()
                        .put("inbound", tags)
                        .put(
                            "ip_cidr",
                            JSONArray(localCidrs),
                        )
                        .put("outbound", directTag),
                )
            }
        }
        // The config must already have a route object, because getJSONObject throws otherwise.
        val route = config.getJSONObject("route")
        route.optJSONArray("rules")?.let {
            for (index in 0 until it.length()) rules.put(it.get(index))
        }
        route.put("rules", rules)
        candidate.put("proxy_bound_addresses", JSONArray(addresses))
    }

    /**
     * Requires proxy_patch with engine "ferrum", config_field "xray_config" and an xray_overlay; a
     * missing patch fails the same check.
     */
    private fun prepareFerrumProxy(store: PrivateStore, policy: JSONObject, candidate: JSONObject) {
        val patch = candidate.optJSONObject("proxy_patch")
        val overlay = patch?.optJSONObject("xray_overlay")
        if (
            patch?.optString("engine") != "ferrum" ||
            patch.optString("config_field") != "xray_config" ||
            overlay == null
        ) {
            throw IllegalArgumentException("Неизвестный способ запуска прокси")
        }
        val accounts = if (policy.optBoolean("auth_required")) {
            val credentials = JSONObject(
                store.secretGet("proxy-${policy.getString("credential_revision")}")
                    ?: throw ProxyUnavailable("Учётные данные прокси недоступны")
            )
            JSONArray().put(
                JSONObject()
                    .put("user", credentials.getString("username"))
                    .put("pass", credentials.getString("password")),
            )
        } else {
            JSONArray()
        }
        // Checks only the TCP ports; the UDP check is skipped here.
        preflight(includeUdp = false)

        val xrayConfig = candidate.getJSONObject("xray_config")
        val inbounds = xrayConfig.getJSONArray("inbounds")
        val overlayInbounds = overlay.getJSONArray("inbounds")
        for (index in 0 until overlayInbounds.length()) {
            // Each overlay inbound is deep-copied and given its own copy of the accounts, so the
            // overlay template is not changed. Every inbound must have a settings object.
            val inbound = JSONObject(overlayInbounds.getJSONObject(index).toString())
            inbound.getJSONObject("settings").put("accounts", JSONArray(accounts.toString()))
            inbounds.put(inbound)
        }
        val outbounds = xrayConfig.getJSONArray("outbounds")
        val overlayOutbounds = overlay.getJSONArray("outbounds")
        for (index in 0 until overlayOutbounds.length()) {
            outbounds.put(overlayOutbounds.get(index))
        }

        // If routing is missing, it is created and attached first, so the merge below always has a
        // place to write.
        val routing = xrayConfig.optJSONObject("routing") ?: JSONObject().also {
            xrayConfig.put("routing", it)
        }
        val overlayRules = ArrayList<Any>()
        val directGroup = ArrayList<Any>()
        // Overlay rules whose outboundTag is torsaria-public-direct are held back and placed
        // separately; all other overlay rules go first.
        for (index in 0 until overlay.getJSONArray("rules").length()) {
            val rule = overlay.getJSONArray("rules").get(index)
            if ((rule as? JSONObject)?.optString("outboundTag") == "torsaria-public-direct")
                directGroup.add(rule) else overlayRules.add(rule)
        }
        val existing = ArrayList<Any>()
        routing.optJSONArray("rules")?.let { rules ->
            for (index in 0 until rules.length()) existing.add(rules.get(index))
        }
        var tailscaleIndex = -1
        // The last rule that sends to torsaria-tailscale is searched for only when Tailscale
        // routes subnets; otherwise the index stays at -1.
        if (TailscaleNode.routedSubnetRoutes().isNotEmpty()) {
            for (index in existing.indices.reversed()) {
                if ((existing[index] as? JSONObject)?.optString("outboundTag") == "torsaria-tailscale") {
                    tailscaleIndex = index
                    break
                }
            }
        }
        // Public direct rules go right after the last Tailscale rule so routed subnets keep priority.
        val merged = JSONArray()
        // Take existing rules [A, T1, B, T2, C], where the T rules are Tailscale rules, and
        // overlay rules [R1, D1], where D1 is direct. The merge gives [R1, A, T1, B, T2, D1, C].
        // With no Tailscale subnets it gives [R1, D1, A, T1, B, T2, C].
        overlayRules.forEach { merged.put(it) }
        if (tailscaleIndex >= 0) {
            existing.subList(0, tailscaleIndex + 1).forEach { merged.put(it) }
            directGroup.forEach { merged.put(it) }
            existing.subList(tailscaleIndex + 1, existing.size).forEach { merged.put(it) }
        } else {
            directGroup.forEach { merged.put(it) }
            existing.forEach { merged.put(it) }
        }
        routing.put("rules", merged)
        // The recorded addresses are taken from the interfaces at this moment, while the overlay
        // inbounds keep whatever listen addresses they define.
        candidate.put("proxy_bound_addresses", JSONArray(addresses()))
    }

    // Fails if another app already holds the proxy ports.
    private fun preflight(includeUdp: Boolean = true) {
        // Binds each TCP port on every interface and closes it at once. reuseAddress is true, so a
        // socket that is only lingering after close does not count as busy.
        for (port in listOf(SOCKS_PORT, HTTP_PORT)) {
            try {
                ServerSocket().use {
                    it.reuseAddress = true
                    it.bind(InetSocketAddress("0.0.0.0", port))
                }
            } catch (_: Exception) {
                throw ProxyUnavailable("Порт прокси $port занят другим приложением")
            }
        }
        if (!includeUdp) return
        try {
            // The socket is created unbound so that reuseAddress can be set to false before
            // binding. That way any current UDP holder of the SOCKS port causes a failure.
            DatagramSocket(null).use {
                it.reuseAddress = false
                it.bind(InetSocketAddress("0.0.0.0", SOCKS_PORT))
            }
        } catch (_: Exception) {
            throw ProxyUnavailable("Порт SOCKS UDP $SOCKS_PORT занят другим приложением")
        }
    }

    /**
     * Resolves every OpenFlux credential reference on the candidate into openflux_credentials,
     * keyed by reference.
     */
    fun prepareCredentials(store: PrivateStore, candidate: JSONObject) {
        val refs = linkedMapOf<String, Boolean>()
        val intentPriorities = linkedMapOf<String, JSONObject>()
        // The candidate's own reference is always required, and its transport priorities come
        // first.
        candidate.stringOrNull("credential_ref")?.let {
            refs[it] = true
            candidate.optJSONObject("transport_priorities")?.let { priorities ->
                intentPriorities[it] = priorities
            }
        }
        candidate.optJSONArray("openflux_members")?.let {
            for (index in 0 until it.length()) {
                val member = it.getJSONObject(index)
                val credentialRef = member.getString("credential_ref")
                // A reference is required if any of its uses is not optional. For example, member
                // 1 uses X as optional and member 2 uses X as required, so X is required. For
                // priorities, the first one seen is kept.
                refs[credentialRef] = refs[credentialRef] == true || !member.optBoolean("optional")
                member.optJSONObject("transport_priorities")?.let { priorities ->
                    intentPriorities.putIfAbsent(credentialRef, priorities)
                }
            }
        }
        // With no references, the candidate gets no openflux_credentials key at all.
        if (refs.isEmpty()) return
        val resolved = JSONObject()
        for ((reference, required) in refs) {
            val config = runCatching {
                val encrypted = JSONObject(
                    store.secretGet("openflux-${sha256(reference.toByteArray())}", 256 * 1024)
                        ?: throw IllegalStateException("Учётные данные OpenFlux недоступны")
                )
                val config = encrypted.getString("config")
                // The stored reference must match, and the reference must equal the sha256 of the
                // config. Any failure inside runCatching, including a missing or malformed entry,
                // gives null.
                require(
                    encrypted.getString("reference") == reference &&
                        sha256(config.toByteArray()) == reference,
                )
                OpenFluxProfile(config).value.also { profile ->
                    encrypted.stringOrNull("token")?.let { profile.put("max_token", it) }
                    applyTransportPriorities(profile, intentPriorities[reference])
                }
            }.getOrNull()
            // A required reference that is missing stops the whole method. An optional one is
            // skipped and left out of the result.
            if (config == null) {
                if (required)
                    throw IllegalStateException("Учётные данные OpenFlux недоступны")
                continue
            }
            // A cookie store is attached when the profile, or any of its transports, has a
            // document_url. A transport entry that is not an object throws here, because this code
            // is outside runCatching.
            if (!config.has("document_url")) {
                val transports = config.optJSONArray("transports")
                var hasDocumentTransport = false
                if (transports != null) {
                    for (index in 0 until transports.length()) {
                        if (transports.getJSONObject(index).has("document_url")) {
                            hasDocumentTransport = true
                            break
                        }
                    }
                }
                if (hasDocumentTransport) config.put("cookie_store", store.openFluxCookieStore(reference))
            } else {
                config.put("cookie_store", store.openFluxCookieStore(reference))
            }
            resolved.put(reference, config)
        }
        candidate.put("openflux_credentials", resolved)
    }

    /**
     * Applies only to version-3 profiles with more than one transport. For example, priorities
     * {"a":5,"b":150} with transports a and b give {"a":5}, because values outside 0..100 and
     * missing values (read as -1) are dropped.
     */
    private fun applyTransportPriorities(profile: JSONObject, priorities: JSONObject?) {
        if (priorities == null || priorities.length() == 0 || profile.optInt("version") != 3) return
        val profileTransports = profile.optJSONArray("transports")
        if (profileTransports == null || profileTransports.length() <= 1) return
        val overrides = JSONObject()
        for (index in 0 until profileTransports.length()) {
            val transport = profileTransports.optJSONObject(index) ?: continue
            val identifier = transport.optString("transport")
            if (identifier.isEmpty() || !priorities.has(identifier)) continue
            val priority = priorities.optInt(identifier, -1)
            if (priority in 0..100) overrides.put(identifier, priority)
        }
        if (overrides.length() > 0) profile.put("priority_overrides", overrides)
    }

    /**
     * Loopback always comes first, followed by at most 7 distinct private or link-local IPv4
     * addresses. These come from interfaces that are up, are not loopback or virtual, and whose
     * names do not start with "tun", so there are at most 8 entries.
     */
    fun addresses(): List<String> {
        val addresses = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.name.startsWith("tun") }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress || it.isLinkLocalAddress }
            .mapNotNull { it.hostAddress }
            .distinct()
            .take(7)
        return listOf("127.0.0.1") + addresses
    }

    /**
     * Hashes a fixed-order text of the policy. With auth off and exclude on, the text has
     * auth_required=0, exclude_local_network=1 and an empty credential_revision. If auth is
     * required and the revision is missing, getString throws, and status catches it.
     */
    private fun policyDigest(policy: JSONObject): String {
        val authRequired = policy.optBoolean("auth_required")
        val credentialRevision = if (authRequired) policy.getString("credential_revision") else ""
        val source = "v1\n" +
            "enabled=1\n" +
            "auth_required=${if (authRequired) 1 else 0}\n" +
            "exclude_local_network=${if (policy.optBoolean("exclude_local_network")) 1 else 0}\n" +
            "credential_revision=$credentialRevision\n" +
            "socks_port=10808\n" +
            "http_port=10809\n" +
            "allowed_source_cidrs=127.0.0.0/8,10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16\n"
        return sha256(source.toByteArray())
    }
}
