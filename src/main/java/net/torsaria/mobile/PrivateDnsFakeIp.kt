/*
 * Detects when Android Private DNS runs in strict hostname mode, and edits a proxy candidate's
 * JSON configs so that hostname is kept away from fake-ip DNS answers. prepareCandidate reads the
 * strict host through activeStrictHost and records it under a marker key whenever the candidate
 * uses fake-ip. It then dispatches on the candidate's "kind" to the mihomo, sing-box or xray
 * patcher for each config object it carries. The patchers edit those JSON objects in place. Each
 * returns without change when the DNS sections it expects are absent or already cover the host.
 * needsRebuild later compares the recorded host with the current one, so it only reports a change
 * for candidates that prepareCandidate has already handled.
 */
package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

object PrivateDnsFakeIp {
    /**
     * Marker written into the candidate. Its presence means fake-ip was in use at preparation, and
     * its value is the strict host seen then, or empty when there was none.
     */
    private const val APPLIED_HOST_KEY = "private_dns_fakeip_host"

    /**
     * Settings.Global keys for the system Private DNS mode. The default-mode key is read only when
     * the mode key is blank or missing.
     */
    private const val MODE = "private_dns_mode"
    private const val SPECIFIER = "private_dns_specifier"
    private const val DEFAULT_MODE = "private_dns_default_mode"
    private const val MODE_OFF = "off"
    private const val MODE_OPPORTUNISTIC = "opportunistic"
    private const val MODE_HOSTNAME = "hostname"

    /**
     * One DNS label: 1 to 63 lowercase letters, digits or hyphens, not starting or ending with a
     * hyphen.
     */
    private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
    private val IPV4_LITERAL = Regex("^\\d+(?:\\.\\d+){3}$")

    /**
     * True only when the candidate carries the marker and a strict host is active now that
     * differs, ignoring case, from the recorded one. For example, recorded "" with current
     * "dns.example" gives true, while turning strict mode off gives false because the current host
     * is null.
     */
    fun needsRebuild(
        context: Context,
        runningCandidate: JSONObject,
        network: Network? = null,
    ): Boolean {
        if (!runningCandidate.has(APPLIED_HOST_KEY)) return false
        val applied = runningCandidate.optString(APPLIED_HOST_KEY)
        val current = activeStrictHost(context, network) ?: return false
        return !current.equals(applied, ignoreCase = true)
    }

    /**
     * The marker is written only for fake-ip candidates, but it is written even when no strict
     * host exists and no patch follows. Patchers run only with a non-null host, and each one
     * rechecks its own fake-ip conditions; put may throw JSONException.
     */
    @Throws(JSONException::class)
    fun prepareCandidate(
        context: Context,
        candidate: JSONObject,
        network: Network? = null,
    ) {
        val usesFakeIp = candidateUsesFakeIp(candidate)
        val host = activeStrictHost(context, network)
        if (usesFakeIp) {
            candidate.put(APPLIED_HOST_KEY, host.orEmpty())
        }
        if (host == null) return
        // Unknown kinds and missing config objects are left untouched. Bridge kinds may carry both
        // a sing-box bridge config and an xray config, and both get patched.
        when (candidate.optString("kind")) {
            "mihomo_bridge" -> candidate.optJSONObject("mihomo_config")?.let { patchMihomo(it, host) }
            "sing_box_direct" -> candidate.optJSONObject("config")?.let { patchSingBox(it, host) }
            "xray_tun" -> candidate.optJSONObject("xray_config")?.let { patchXray(it, host) }
            "xray_bridge", "composite_xray_bridge" -> {
                candidate.optJSONObject("bridge_config")?.let { patchSingBox(it, host) }
                candidate.optJSONObject("xray_config")?.let { patchXray(it, host) }
            }
        }
    }

    /**
     * Returns a normalized strict-mode hostname or null. Below Android P there is no Private DNS
     * setting, and any failing settings read counts as missing.
     */
    private fun activeStrictHost(context: Context, network: Network?): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val resolver = context.contentResolver
        // A blank mode falls back to the default-mode key. If both are missing, mode is null and
        // the network scan below runs.
        val mode = runCatching { Settings.Global.getString(resolver, MODE) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: runCatching { Settings.Global.getString(resolver, DEFAULT_MODE) }.getOrNull()
        return when (mode?.lowercase(Locale.ROOT)) {
            MODE_OFF, MODE_OPPORTUNISTIC -> null
            // In hostname mode the stored specifier is the host, and a malformed specifier yields
            // null without any scan.
            MODE_HOSTNAME -> normalizeHost(
                runCatching { Settings.Global.getString(resolver, SPECIFIER) }.getOrNull()
            )
            else -> {
                // Mode unknown: read the strict host from the networks' link properties, skipping VPNs.
                val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
                // The caller's network comes first, then the active one, then the rest.
                // LinkedHashSet keeps that order and drops duplicates, so no network is queried
                // twice.
                val networks = LinkedHashSet<Network>().apply {
                    network?.let(this::add)
                    manager.activeNetwork?.let(this::add)
                    addAll(manager.currentNetworks())
                }
                for (candidate in networks) {
                    val capabilities = manager.getNetworkCapabilities(candidate) ?: continue
                    // VPN networks are skipped. The first non-VPN network whose private DNS server
                    // name normalizes to a valid host decides the result.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    val link = manager.getLinkProperties(candidate) ?: continue
                    normalizeHost(link.privateDnsServerName)?.let { return it }
                }
                null
            }
        }
    }

    /**
     * True when the config belonging to the candidate's kind sets up fake-ip DNS. For bridge
     * kinds, either config is enough.
     */
    private fun candidateUsesFakeIp(candidate: JSONObject): Boolean {
        return when (candidate.optString("kind")) {
            "mihomo_bridge" ->
                mihomoHasFakeIp(candidate.optJSONObject("mihomo_config"))
            "sing_box_direct" ->
                singBoxHasFakeIp(candidate.optJSONObject("config"))
            "xray_tun" ->
                xrayHasFakeDns(candidate.optJSONObject("xray_config"))
            "xray_bridge", "composite_xray_bridge" ->
                singBoxHasFakeIp(candidate.optJSONObject("bridge_config")) ||
                    xrayHasFakeDns(candidate.optJSONObject("xray_config"))
            else -> false
        }
    }

    private fun normalizeHost(raw: String?): String? {
        val host = raw?.trim()?.trim('.')?.lowercase(Locale.ROOT) ?: return null
        if (host.isEmpty() || host.length > 253 || host.contains(':') || IPV4_LITERAL.matches(host)) {
            return null
        }
        // An all-digit name such as "1234" is refused, but a mixed label like "123abc" passes.
        if (host.all { it.isDigit() }) return null
        val labels = host.split('.')
        return if (labels.isEmpty() || labels.all(LABEL::matches)) host else null
    }

    /**
     * fake-ip counts only in blacklist filter mode, and a missing filter mode is treated as
     * blacklist.
     */
    private fun mihomoHasFakeIp(config: JSONObject?): Boolean {
        val dns = config?.optJSONObject("dns") ?: return false
        return dns.optString("enhanced-mode") == "fake-ip" &&
            dns.optString("fake-ip-filter-mode", "blacklist") == "blacklist"
    }

    /**
     * Appends the host to dns fake-ip-filter under the same conditions mihomoHasFakeIp checks,
     * creating the list when it is absent.
     */
    @Throws(JSONException::class)
    private fun patchMihomo(config: JSONObject, host: String) {
        val dns = config.optJSONObject("dns") ?: return
        if (dns.optString("enhanced-mode") != "fake-ip" ||
            dns.optString("fake-ip-filter-mode", "blacklist") != "blacklist"
        ) {
            return
        }
        // A fake-ip-filter that exists but is not an array is left as it is, not overwritten.
        if (dns.has("fake-ip-filter") && dns.optJSONArray("fake-ip-filter") == null) return
        val filter = dns.optJSONArray("fake-ip-filter") ?: JSONArray().also { dns.put("fake-ip-filter", it) }
        // The duplicate check ignores case, so preparing the same config again adds the host only
        // once.
        if ((0 until filter.length()).any { filter.optString(it).equals(host, ignoreCase = true) }) return
        filter.put(host)
    }

    /**
     * Any dns server of type fakeip counts, whatever the rules route to it.
     */
    private fun singBoxHasFakeIp(config: JSONObject?): Boolean {
        val servers = config?.optJSONObject("dns")?.optJSONArray("servers") ?: return false
        return (0 until servers.length()).any { servers.optJSONObject(it)?.optString("type") == "fakeip" }
    }

    /**
     * Inserts a DNS rule that sends the host to a non-fakeip server, placed just before the first
     * rule that targets a fake-ip server.
     */
    @Throws(JSONException::class)
    private fun patchSingBox(config: JSONObject, host: String) {
        val dns = config.optJSONObject("dns") ?: return
        val servers = dns.optJSONArray("servers") ?: return
        val fakeipTags = linkedSetOf<String>()
        var physicalTag: String? = null
        for (index in 0 until servers.length()) {
            val server = servers.optJSONObject(index) ?: continue
            // Untagged servers cannot be named by a rule, so they are ignored. physicalTag is the
            // first tagged server that is not fakeip.
            val tag = server.optString("tag").takeIf(String::isNotEmpty) ?: continue
            if (server.optString("type") == "fakeip") {
                fakeipTags += tag
            } else if (physicalTag == null) {
                physicalTag = tag
            }
        }
        if (fakeipTags.isEmpty()) return
        // The dns final server is the target when it is set and is not fake-ip. Otherwise the
        // first non-fakeip tag is used, and with neither, nothing is patched.
        val target = dns.optString("final").takeIf { it.isNotEmpty() && it !in fakeipTags }
            ?: physicalTag
            ?: return
        // Without a rules array, or without any rule naming a fake-ip tag, no rule is added.
        val rules = dns.optJSONArray("rules") ?: return
        // The host rule goes right before the first rule that routes to a fake-ip server.
        val insertBefore = (0 until rules.length()).firstOrNull {
            rules.optJSONObject(it)?.optString("server") in fakeipTags
        } ?: return
        // If an earlier rule already lists the exact host in its domain array, nothing changes.
        // Suffix or regex rules are not checked.
        for (index in 0 until insertBefore) {
            val domains = rules.optJSONObject(index)?.optJSONArray("domain") ?: continue
            if ((0 until domains.length()).any { domains.optString(it).equals(host, ignoreCase = true) }) return
        }
        // org.json arrays have no insert-at-index, so a copy is built. With rules [A, B] where B
        // targets a fake-ip tag, insertBefore is 1 and the result is [A, new, B].
        val patched = JSONArray()
        for (index in 0 until rules.length()) {
            if (index == insertBefore) {
                patched.put(
                    JSONObject()
                        .put("domain", JSONArray().put(host))
                        .put("action", "route")
                        .put("server", target)
                )
            }
            patched.put(rules.get(index))
        }
        dns.put("rules", patched)
    }

    /**
     * A non-empty dns script counts as no fake DNS, matching the early return in patchXray.
     */
    private fun xrayHasFakeDns(config: JSONObject?): Boolean {
        val dns = config?.optJSONObject("dns") ?: return false
        if (!dns.optString("script").isNullOrEmpty()) return false
        val servers = dns.optJSONArray("servers") ?: return false
        return (0 until servers.length()).any { isXrayFakeDns(servers.opt(it)) }
    }

    /**
     * Adds an xray DNS server limited to full:<host> that uses a real upstream, and places it next
     * to the fake DNS entry that would otherwise take the host.
     */
    @Throws(JSONException::class)
    private fun patchXray(config: JSONObject, host: String) {
        val dns = config.optJSONObject("dns") ?: return
        if (!dns.optString("script").isNullOrEmpty()) return
        // The host is first followed through dns hosts aliases. An alias to an IP or to a
        // non-string value aborts the patch.
        val target = effectiveXrayLookupHost(dns, host) ?: return
        val servers = dns.optJSONArray("servers") ?: return
        // existingFakeIndex is the first fake entry whose domains already match the target.
        // malformedFakeIndex is the first fake entry with no domains array, which includes plain
        // strings like "fakedns".
        var malformedFakeIndex = -1
        var existingFakeIndex = -1
        for (index in 0 until servers.length()) {
            val server = servers.opt(index)
            if (!isXrayFakeDns(server)) continue
            val map = server as? JSONObject
            if (map?.optJSONArray("domains") != null) {
                if (existingFakeIndex < 0 && serverDomainsMatch(map, target)) {
                    existingFakeIndex = index
                }
            } else if (malformedFakeIndex < 0) {
                malformedFakeIndex = index
            }
        }
        // When every fake entry is limited to other domains, no fake entry can take the target, so
        // nothing is overridden.
        if (malformedFakeIndex < 0 && existingFakeIndex < 0) return

        val rule = "full:$target"
        // Only non-fake servers listed before the matching fake entry count as already handling
        // the host.
        val searchEnd = if (existingFakeIndex >= 0) existingFakeIndex else servers.length()
        var existingHostIndex = -1
        var lanFallbackIndex = -1
        var lanFallback: JSONObject? = null
        for (index in 0 until servers.length()) {
            val server = servers.opt(index)
            if (isXrayFakeDns(server)) continue
            val map = server as? JSONObject ?: continue
            val domains = map.optJSONArray("domains") ?: continue
            if (index < searchEnd && serverDomainsMatch(map, target)) {
                // A final-query server that already covers the host ahead of the fake entry
                // settles it. Otherwise existingHostIndex ends as the last such server.
                if (map.optBoolean("finalQuery")) return
                existingHostIndex = index
            }
            // Picks the first server that is final-query, skip-fallback and covers domain:lan,
            // wherever it sits in the list.
            if (lanFallback == null && map.optBoolean("finalQuery") && map.optBoolean("skipFallback") &&
                (0 until domains.length()).any { domains.optString(it).equals("domain:lan", ignoreCase = true) }
            ) {
                lanFallback = map
                lanFallbackIndex = index
            }
        }
        // Reuse an existing final LAN server if it comes before the fake DNS entry.
        if (lanFallback != null && existingHostIndex < 0 &&
            (existingFakeIndex < 0 || lanFallbackIndex < existingFakeIndex)
        ) {
            lanFallback.getJSONArray("domains").put(rule)
            return
        }

        // First real upstream that is not localhost and not limited to domains.
        val fallback = (0 until servers.length())
            .map { servers.opt(it) }
            .firstOrNull { server ->
                if (isXrayFakeDns(server)) return@firstOrNull false
                if (server is String) return@firstOrNull !server.equals("localhost", ignoreCase = true)
                val map = server as? JSONObject ?: return@firstOrNull false
                if (map.has("domains")) return@firstOrNull false
                val address = map.optString("address")
                address.isNotEmpty() && !address.equals("localhost", ignoreCase = true)
            }
        val replacement = when (fallback) {
            is JSONObject -> JSONObject(fallback.toString()).also { it.remove("finalQuery") }
            is String -> JSONObject().put("address", fallback)
            else -> JSONObject().put("address", "https://1.1.1.1/dns-query")
        }
        replacement.put("domains", JSONArray().put(rule))
        replacement.put("finalQuery", true)
        replacement.put("skipFallback", true)
        // True when dns disableFallback is set or every server is an object with skipFallback
        // true. An empty list never qualifies.
        val preserveFallback = dns.optBoolean("disableFallback") ||
            (servers.length() > 0 && (0 until servers.length()).all { index ->
                ((servers.opt(index) as? JSONObject)?.optBoolean("skipFallback") == true)
            })
        // The replacement goes right after an existing host server, else before the matching fake
        // entry, else before the first unrestricted fake entry.
        val preferredPosition = when {
            existingHostIndex >= 0 -> existingHostIndex + 1
            existingFakeIndex >= 0 -> existingFakeIndex
            else -> malformedFakeIndex
        }
        // When preserveFallback holds, index 0 is never displaced: position 0 becomes 1.
        val insertAt = if (preserveFallback && preferredPosition == 0) 1 else preferredPosition
        val patched = JSONArray()
        for (index in 0 until servers.length()) {
            if (index == insertAt) {
                patched.put(replacement)
            }
            patched.put(servers.get(index))
        }
        // A position at or past the end matches no loop index, so the replacement is appended.
        // This happens, for example, right after a host server that is the last entry, or for a
        // one-entry list shifted to 1.
        if (insertAt >= servers.length()) patched.put(replacement)
        dns.put("servers", patched)
    }

    /**
     * Recognizes fake DNS entries both as bare strings and as objects by their address, ignoring
     * case. Anything else, including null, is not fake.
     */
    private fun isXrayFakeDns(value: Any?): Boolean {
        val address = when (value) {
            is String -> value
            is JSONObject -> value.optString("address")
            else -> null
        } ?: return false
        return address.equals("fakedns", ignoreCase = true) ||
            address.equals("fakedns+others", ignoreCase = true)
    }

    /**
     * True when any non-empty entry of the object's domains array matches the host. Non-objects
     * and objects without domains give false.
     */
    private fun serverDomainsMatch(value: Any?, host: String): Boolean {
        val domains = (value as? JSONObject)?.optJSONArray("domains") ?: return false
        return (0 until domains.length()).any { index ->
            val rule = domains.optString(index)
            rule.isNotEmpty() && xrayDomainMatches(rule, host)
        }
    }

    // Follows the xray "hosts" aliases for at most four hops; null when the host maps to something unusable.
    private fun effectiveXrayLookupHost(dns: JSONObject, host: String): String? {
        val hosts = dns.optJSONObject("hosts") ?: return host
        var current = host
        val seen = mutableSetOf(current)
        // Each round takes the first key, in iteration order, whose full:, domain: or bare pattern
        // matches; other prefixed keys never match. Example: {"domain:corp.test": "ns.other.test"}
        // turns "dns.corp.test" into "ns.other.test", and the next round finds no match and
        // returns it.
        repeat(4) {
            val keys = hosts.keys()
            var target: Any? = null
            while (keys.hasNext()) {
                val key = keys.next()
                val pattern = key.trim().lowercase(Locale.ROOT)
                val matched = when {
                    pattern.startsWith("full:") ->
                        pattern.removePrefix("full:").trim('.') == current
                    pattern.startsWith("domain:") -> {
                        val domain = pattern.removePrefix("domain:").trim('.')
                        domain.isNotEmpty() && (current == domain || current.endsWith(".$domain"))
                    }
                    !pattern.contains(':') -> pattern.trim('.') == current
                    else -> false
                }
                if (matched) {
                    target = hosts.opt(key)
                    break
                }
            }
            if (target is String) {
                val normalized = normalizeHost(target) ?: return null
                // A name already seen means an alias cycle, so the current name is kept.
                if (!seen.add(normalized)) return current
                current = normalized
                return@repeat
            }
            // No match ends the chain with the current name. A non-string target, such as an
            // array, makes the result null.
            return if (target == null) current else null
        }
        return current
    }

    /**
     * Matching rules: full: is exact, domain: matches the name or any subdomain, keyword: and bare
     * rules match substrings, and regexp: runs a find. For example, domain:corp.test matches
     * corp.test and a.corp.test but not xcorp.test.
     */
    private fun xrayDomainMatches(pattern: String, host: String): Boolean {
        val rule = pattern.trim().lowercase(Locale.ROOT)
        if (rule.isEmpty()) return false
        return when {
            rule.startsWith("full:") ->
                rule.removePrefix("full:").trim('.') == host
            rule.startsWith("domain:") -> {
                val domain = rule.removePrefix("domain:").trim('.')
                domain.isNotEmpty() && (host == domain || host.endsWith(".$domain"))
            }
            rule.startsWith("keyword:") ->
                rule.removePrefix("keyword:").let { it.isNotEmpty() && host.contains(it) }
            rule.startsWith("regexp:") ->
                runCatching {
                    // The expression is cut from the original pattern, not the lowercased rule, so
                    // its letter case is kept. An invalid expression counts as no match.
                    Pattern.compile(pattern.trim().substring("regexp:".length))
                        .matcher(host)
                        .find()
                }.getOrDefault(false)
            // Any other prefixed rule, such as geosite:, never matches here.
            rule.contains(':') -> false
            else -> host.contains(rule)
        }
    }
}
