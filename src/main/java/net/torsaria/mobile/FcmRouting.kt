/*
 * Prepares an engine launch candidate, given as JSON, so that push-notification connections from
 * the TUN go through the VPN or go direct. The choice depends on the candidate's "kind". A mihomo
 * bridge with its own TUN stack only gets a flag and the host list. An "xray_tun" candidate is
 * left unchanged. Every other kind has its sing-box style config edited in place: a target
 * outbound is chosen or added, then a TLS sniff rule and one route rule per host are merged into
 * the route rules through BlockedApps.rulesWith.
 */
package net.torsaria.mobile

import org.json.JSONArray
import org.json.JSONObject

/** Маршрутизация FCM-трафика из TUN: через VPN-маршрут или напрямую. */
object FcmRouting {
    /**
     * Key under which the proxy choice is written into a mihomo candidate.
     */
    const val SESSION_POLICY = "android_proxy_fcm"

    /**
     * Twelve host names: the four fixed ones plus alt1 through alt8.
     */
    private val hosts = buildList {
        add("mtalk.google.com")
        add("mtalk4.google.com")
        add("mtalk-staging.google.com")
        add("mtalk-dev.google.com")
        (1..8).forEach { add("alt$it-mtalk.google.com") }
    }

    private val ports = listOf(443, 5228, 5229, 5230)

    fun prepare(candidate: JSONObject, proxyFcm: Boolean) {
        val kind = candidate.getString("kind")
        // This path returns before any config is read, so the candidate needs no inbounds or route
        // section.
        if (kind == "mihomo_bridge" && candidate.has("android_tun_stack")) {
            candidate.put(SESSION_POLICY, proxyFcm)
            candidate.put("android_fcm_hosts", JSONArray(hosts))
            return
        }
        if (kind == "xray_tun") return

        // A "sing_box_direct" candidate keeps its config under "config"; every other kind that
        // reaches this point uses "bridge_config".
        val config = candidate.getJSONObject(
            if (kind == "sing_box_direct") "config" else "bridge_config",
        )
        val inbounds = config.getJSONArray("inbounds")
        val tunInbounds = (0 until inbounds.length())
            .map { inbounds.getJSONObject(it) }
            .filter { it.optString("type") == "tun" }
        val inboundTags = tunInbounds.map { it.getString("tag") }
        // Without a TUN inbound, the added rules could match no traffic, so this fails early
        // instead.
        if (inboundTags.isEmpty()) {
            throw IllegalArgumentException("TUN для push-уведомлений недоступен")
        }

        val route = config.getJSONObject("route")
        val rules = route.getJSONArray("rules")
        // Only a rule made of exactly these two keys counts, so an IPv6 reject that is narrowed by
        // any other field does not switch the added rules to IPv4.
        val disablesIpv6 = (0 until rules.length()).any { rulesIndex ->
            val rule = rules.getJSONObject(rulesIndex)
            rule.length() == 2 &&
                rule.optInt("ip_version") == 6 &&
                rule.optString("action") == "reject"
        }
        val outbounds = config.getJSONArray("outbounds")
        // Outbound and endpoint tags share one set, so a new tag cannot clash with either kind.
        val usedTags = mutableSetOf<String>().apply {
            for (key in listOf("outbounds", "endpoints")) {
                val array = config.optJSONArray(key) ?: continue
                (0 until array.length()).forEach { add(array.getJSONObject(it).getString("tag")) }
            }
        }

        // This appends "_" until the tag is free and reserves it. If "torsaria-fcm-vpn" is
        // taken, the result is "torsaria-fcm-vpn_".
        fun uniqueTag(base: String): String {
            var tag = base
            while (!usedTags.add(tag)) tag += "_"
            return tag
        }

        val target = if (proxyFcm) {
            when (kind) {
                "composite_xray_bridge", "xray_bridge", "mihomo_bridge" -> {
                    // The SOCKS outbound points at this local port; a missing key throws, and a
                    // value such as 80 or 70000 is rejected.
                    val latencyPort = candidate.getInt("latency_port")
                    if (latencyPort !in 1024..65535) {
                        throw IllegalArgumentException("VPN-маршрут push-уведомлений недоступен")
                    }
                    val tag = uniqueTag("torsaria-fcm-vpn")
                    outbounds.put(
                        JSONObject()
                            .put("type", "socks")
                            .put("tag", tag)
                            .put("server", "127.0.0.1")
                            .put("server_port", latencyPort)
                            .put("version", "5")
                            .put("network", "tcp"),
                    )
                    tag
                }
                "open_flux_bridge" -> {
                    "openflux"
                }
                "sing_box_direct" -> {
                    // This reuses the outbound of the rule whose inbound list is exactly
                    // ["torsaria-latency"].
                    (0 until rules.length())
                        .map { rules.getJSONObject(it) }
                        .firstOrNull { it.optJSONArray("inbound")?.strings() == listOf("torsaria-latency") }
                        ?.getString("outbound")
                        ?: throw IllegalStateException("VPN-маршрут push-уведомлений недоступен")
                }
                else -> throw IllegalStateException("Неизвестный движок для push-уведомлений")
            }
        } else {
            // A missing "dns" object or "servers" array is created so the local resolver can be
            // added.
            val dns = config.optJSONObject("dns") ?: JSONObject().also { config.put("dns", it) }
            val servers = dns.optJSONArray("servers") ?: JSONArray().also { dns.put("servers", it) }
            (0 until servers.length()).forEach { usedTags.add(servers.getJSONObject(it).optString("tag")) }
            val dnsTag = uniqueTag("torsaria-fcm-dns")
            servers.put(JSONObject().put("type", "local").put("tag", dnsTag))
            val directTag = uniqueTag("torsaria-fcm-direct")
            outbounds.put(
                JSONObject()
                    .put("type", "direct")
                    .put("tag", directTag)
                    .put(
                        "domain_resolver",
                        JSONObject().put("server", dnsTag).apply {
                            // When the config rejects IPv6, the direct outbound resolves only IPv4
                            // addresses, which matches the IPv4-only rules.
                            if (disablesIpv6) put("strategy", "ipv4_only")
                        },
                    ),
            )
            directTag
        }

        // The sniff rule comes first, so the TLS server name is read before the per-host domain
        // rules are checked.
        val fcmRules = JSONArray()
            .put(
                routeRule(inboundTags, disablesIpv6)
                    .put("action", "sniff")
                    .put("sniffer", JSONArray().put("tls"))
                    .put("timeout", "300ms"),
            )
            .also { array ->
                hosts.forEach { host ->
                    array.put(
                        routeRule(inboundTags, disablesIpv6)
                            .put("domain", JSONArray().put(host))
                            .put("action", "route")
                            .put("outbound", target)
                            .also { rule ->
                                if (kind != "open_flux_bridge" || !proxyFcm) {
                                    // The destination is set to the host name itself, except when
                                    // open_flux traffic goes through the VPN.
                                    rule.put("override_address", host)
                                }
                            },
                    )
                }
            }
        route.put("rules", BlockedApps.rulesWith(fcmRules, rules))
    }

    /**
     * Each rule matches TCP from the TUN inbounds on ports 443 and 5228 to 5230, and only IPv4
     * when IPv6 is rejected.
     */
    private fun routeRule(tags: List<String>, ipv6Disabled: Boolean) =
        JSONObject()
            .put("inbound", JSONArray(tags))
            .put("network", "tcp")
            .put("port", JSONArray(ports))
            .also { if (ipv6Disabled) it.put("ip_version", 4) }
}
