/*
 * Injects ByeDPI routing into a candidate's runtime config in place; prepare is the only entry
 * point and the private helpers run only from it. For a mihomo bridge with android_tun_stack it
 * only attaches a description of the services and returns. Otherwise it finds the TUN inbounds,
 * adds one local SOCKS outbound per service, and builds sniff and routing rules scoped to those
 * inbounds. These rules go ahead of the existing routing rules, and custom service suffixes get a
 * leading DNS rule. For other mihomo bridges it also edits mihomo_config DNS through
 * answerServicesForReal.
 */
package net.torsaria.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Встраивание ByeDPI в runtime-конфиг конкретного ядра.
 */
object DpiRouting {
    /**
     * Tag of a DNS server that must already be in dns.servers; if it is absent,
     * resolveListsOverDoh changes nothing.
     */
    private const val BYPASS_DOH_SERVER = "dns-dpi"
    /**
     * Name of the mihomo listener whose proxy carries the DoH queries for service domains.
     */
    private const val MIHOMO_LATENCY_LISTENER = "torsaria-latency-in"
    private const val SERVICE_DOH = "https://1.1.1.1/dns-query"
    const val SESSION_POLICY = "android_dpi_bypass"
    /**
     * Kinds that prepare handles; any other kind leaves the candidate untouched.
     */
    val SUPPORTED_KINDS =
        setOf("sing_box_direct", "xray_bridge", "composite_xray_bridge", "mihomo_bridge")

    /** Доменные имена, допустимые в fake-ip-filter и nameserver-policy mihomo. */
    private val MIHOMO_DNS_NAME =
        Regex("^(\\+\\.)?[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+\$")

    /**
     * Встраивает ByeDPI в конфиг кандидата: отдельный SOCKS-outbound на каждый
     * сервис и правила, направляющие его домены (и голос) в этот outbound.
     */
    fun prepare(
        candidate: JSONObject,
        services: List<DpiServiceDef>,
        port: Int,
        password: String,
    ) {
        // An empty service list is a no-op, so no outbound or rule is ever added without a
        // service.
        if (candidate.getString("kind") !in SUPPORTED_KINDS || services.isEmpty()) return
        // In this branch the config itself is not edited. "order" keeps the list order because the
        // keys of the services object carry no order.
        if (candidate.getString("kind") == "mihomo_bridge" && candidate.has("android_tun_stack")) {
            // Для mihomo с android_tun_stack передаётся только описание сервисов.
            candidate.put("android_dpi", JSONObject()
                .put("port", port)
                .put("password", password)
                .put("order", JSONArray(services.map { it.key }))
                .put("services", JSONObject().apply {
                    for (def in services) {
                        put(def.key, JSONObject()
                            .put("suffixes", JSONArray(def.suffixes))
                            .put("exact", JSONArray(def.exact))
                            .also { service ->
                                if (def.hasVoice) {
                                    // Voice is written only when hasVoice holds, that is, when
                                    // both ports and packages are non-empty.
                                    service.put("voice", JSONObject()
                                        .put("packages", JSONArray(def.voicePackages))
                                        .put("ports", def.voicePortsJson()))
                                }
                            })
                    }
                }))
            return
        }
        // A mihomo bridge without a tun stack gets both edits: the mihomo DNS one here and the
        // bridge_config routing below.
        if (candidate.getString("kind") == "mihomo_bridge") answerServicesForReal(candidate, services)
        val singBoxDirect = candidate.getString("kind") == "sing_box_direct"
        // getJSONObject throws if the expected config object is missing.
        val config = candidate.getJSONObject(if (singBoxDirect) "config" else "bridge_config")

        val inbounds = config.getJSONArray("inbounds")
        val tunTags = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .filter { it.optString("type") == "tun" }
            .map { it.getString("tag") }
        // Throws IllegalArgumentException when no TUN inbound exists, because every rule below is
        // scoped to TUN inbounds.
        require(tunTags.isNotEmpty()) { "TUN для ByeDPI недоступен" }
        val route = config.getJSONObject("route")
        val rules = route.getJSONArray("rules")
        // Matches only a rule that has exactly the two keys ip_version 6 and action reject. When
        // it is found, every DPI rule gets ip_version 4.
        val ipv6Reject = (0 until rules.length()).any {
            val rule = rules.getJSONObject(it)
            rule.length() == 2 && rule.optInt("ip_version") == 6 &&
                rule.optString("action") == "reject"
        }

        // Уже занятые теги outbounds/endpoints, чтобы теги SOCKS-out не совпали с ними.
        val usedOutbounds = mutableSetOf<String>()
        // Both arrays are optional here, but getJSONArray on outbounds just below throws if it is
        // absent.
        for (field in listOf("outbounds", "endpoints")) {
            val array = config.optJSONArray(field) ?: continue
            for (index in 0 until array.length()) usedOutbounds += array.getJSONObject(index).getString("tag")
        }
        val outbounds = config.getJSONArray("outbounds")
        val dpiRules = JSONArray()

        fun uniqueTag(tag: String): String {
            var candidateTag = tag
            // Adds the tag to the used set as well, so later services cannot take it. For example,
            // a taken "torsaria-dpi-yt" becomes "torsaria-dpi-yt_".
            while (!usedOutbounds.add(candidateTag)) candidateTag += "_"
            return candidateTag
        }

        fun domains(rule: JSONObject, def: DpiServiceDef): JSONObject {
            def.suffixes.takeIf(List<String>::isNotEmpty)?.let { rule.put("domain_suffix", JSONArray(it)) }
            def.exact.takeIf(List<String>::isNotEmpty)?.let { rule.put("domain", JSONArray(it)) }
            return rule
        }

        // Правило только для TUN-входов; если IPv6 отклоняется, то и только для IPv4.
        fun scoped(network: String): JSONObject = JSONObject()
            .put("inbound", JSONArray(tunTags))
            .put("network", network)
            .also { if (ipv6Reject) it.put("ip_version", 4) }

        // The sniff rules come first in dpiRules, so TLS/HTTP or QUIC names are sniffed before the
        // domain rules that follow are matched.
        dpiRules.put(scoped("tcp").put("port", JSONArray(listOf(80, 443)))
            .put("action", "sniff")
            .put("sniffer", JSONArray(listOf("tls", "http")))
            .put("timeout", "300ms"))
        dpiRules.put(scoped("udp").put("port", JSONArray(listOf(443)))
            .put("action", "sniff")
            .put("sniffer", JSONArray(listOf("quic")))
            .put("timeout", "300ms"))
        for (def in services) {
            // For example, key "yt" gives "torsaria-dpi-yt". A repeated key gets "_" appended.
            val tag = uniqueTag("torsaria-dpi-${def.key}")
            // All service outbounds share the local port and password and differ by username,
            // which is the service key. Without voice, the outbound is limited to TCP.
            outbounds.put(JSONObject()
                .put("type", "socks")
                .put("tag", tag)
                .put("server", "127.0.0.1")
                .put("server_port", port)
                .put("version", "5")
                .put("username", def.key)
                .put("password", password)
                .also { if (!def.hasVoice) it.put("network", "tcp") })
            // TCP traffic to the service's suffix or exact domains is routed to its outbound.
            dpiRules.put(domains(scoped("tcp"), def)
                .put("action", "route")
                .put("outbound", tag))
            val quic = domains(
                scoped("udp").put("port", JSONArray(listOf(443))),
                def,
            )
            // UDP 443 to the same domains is rejected, so only TCP is routed through the outbound
            // for them.
            dpiRules.put(quic.put("action", "reject"))
            // Голосовой UDP приложений сервиса (по package_name) — тоже через byedpi.
            if (def.hasVoice) {
                // Each range becomes "first:last", for example 50000..50100 gives "50000:50100".
                // Only UDP from the listed packages is matched.
                dpiRules.put(scoped("udp").put("port_range", JSONArray(
                    def.voicePorts.map { range ->
                        "${range.first}:${range.last}"
                    },
                )).put("package_name", JSONArray(def.voicePackages))
                    .put("action", "route")
                    .put("outbound", tag))
            }
        }

        // dpiRules holds the sniff rules, then each service's rules in list order. The result of
        // BlockedApps.rulesWith replaces route.rules.
        route.put("rules", BlockedApps.rulesWith(dpiRules, rules))
        resolveListsOverDoh(config, services)
    }

    /**
     * Для mihomo: домены сервисов исключаются из fake-ip и резолвятся через DoH
     * по прокси latency-листенера.
     */
    private fun answerServicesForReal(candidate: JSONObject, services: List<DpiServiceDef>) {
        // Each missing piece ends the method silently and leaves the DNS config as it was.
        val mihomo = candidate.optJSONObject("mihomo_config") ?: return
        val dns = mihomo.optJSONObject("dns") ?: return
        // Only blacklist mode is handled; blacklist is also assumed when the key is absent.
        if (dns.optString("fake-ip-filter-mode", "blacklist") != "blacklist") return
        val listeners = mihomo.optJSONArray("listeners") ?: return
        val latency = (0 until listeners.length()).mapNotNull { listeners.optJSONObject(it) }
            .firstOrNull { it.optString("name") == MIHOMO_LATENCY_LISTENER } ?: return
        // Имя прокси дописывается к URL DoH после '#', поэтому без служебных символов.
        val proxy = latency.optString("proxy")
            .takeIf { it.isNotEmpty() && it != "DIRECT" && it.none { char -> char in "#&=" } } ?: return
        // A key that is present with the wrong JSON type is left alone, and nothing is written.
        if (dns.has("fake-ip-filter") && dns.optJSONArray("fake-ip-filter") == null) return
        if (dns.has("nameserver-policy") && dns.optJSONObject("nameserver-policy") == null) return
        val filter = dns.optJSONArray("fake-ip-filter")
            ?: JSONArray().also { dns.put("fake-ip-filter", it) }
        val policy = dns.optJSONObject("nameserver-policy")
            ?: JSONObject().also { dns.put("nameserver-policy", it) }
        // A suffix "example.com" becomes "+.example.com", and exact names stay as they are. Names
        // failing MIHOMO_DNS_NAME are dropped, for example uppercase ones or single-label ones.
        val names = services.flatMap { def -> def.suffixes.map { "+.$it" } + def.exact }
            .filter { MIHOMO_DNS_NAME.matches(it) }
            .distinct()
        // Existing filter entries and policy keys are kept, so repeated calls add no duplicates
        // and overwrite nothing.
        val existing = (0 until filter.length()).map { filter.optString(it) }.toSet()
        for (name in names) {
            if (name !in existing) filter.put(name)
            // The value is the DoH URL, then '#', then the proxy name; for example, proxy "p1"
            // gives "<DoH URL>#p1".
            if (!policy.has(name)) policy.put(name, "$SERVICE_DOH#$proxy")
        }
    }

    /** Суффиксы пользовательских сервисов резолвятся первым DNS-правилом через DPI-DNS. */
    private fun resolveListsOverDoh(config: JSONObject, services: List<DpiServiceDef>) {
        val dns = config.optJSONObject("dns") ?: return
        val servers = dns.optJSONArray("servers") ?: return
        if ((0 until servers.length()).none { servers.optJSONObject(it)?.optString("tag") == BYPASS_DOH_SERVER }) return
        // Only suffixes of custom services are included; exact names and built-in services are
        // not.
        val suffixes = services.filter { it.custom }.flatMap { it.suffixes }.distinct()
        if (suffixes.isEmpty()) return
        val rules = dns.optJSONArray("rules") ?: JSONArray()
        // The new rule is placed ahead of the existing DNS rules, which follow in their original
        // order.
        val merged = JSONArray()
            .put(JSONObject().put("server", BYPASS_DOH_SERVER).put("domain_suffix", JSONArray(suffixes)))
        for (index in 0 until rules.length()) merged.put(rules.get(index))
        dns.put("rules", merged)
    }
}
