/*
 * Turns server rows into xray-style outbound JSON. Share links go through shareURI and stream, and
 * WireGuard text goes through wireguard; rawTransport then normalizes the result. The file also
 * builds a canonical string form used to compare settings. replace reads the differences between
 * an old and a new transport with changes, then copies the new values into a candidate payload
 * through at, set and transformed. Bad input fails in one of two ways: require throws
 * IllegalArgumentException, and invalid() throws IllegalStateException. Each parser consumes a
 * mutable parameter map with take and remove, and it must find that map empty at the end, so
 * unknown input is rejected.
 */
package net.torsaria.mobile

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object DynamicConfigTransport {
    /**
     * Byte cap of 4 MiB (4 × 1024 × 1024) on the UTF-8 size of WireGuard text and of xray_config
     * strings.
     */
    private const val LIMIT = 4_194_304

    // Orders keys by Unicode code point, then by the length that remains.
    private val canonicalKeyOrder =
        Comparator<String> { lhs, rhs ->
            var left = 0
            var right = 0
            var order = 0
            // Walks both strings by code point rather than by UTF-16 unit. A supplementary
            // character such as U+1F600 therefore sorts after U+FFFF, whereas String.compareTo
            // would put it first because its high surrogate 0xD83D is smaller.
            while (left < lhs.length && right < rhs.length) {
                val leftPoint = lhs.codePointAt(left)
                val rightPoint = rhs.codePointAt(right)
                order = leftPoint.compareTo(rightPoint)
                if (order != 0) break
                left += Character.charCount(leftPoint)
                right += Character.charCount(rightPoint)
            }
            // When one key is a prefix of the other, the shorter remainder wins: "ab" leaves 0 and
            // "abc" leaves 1, so "ab" sorts first.
            if (order != 0) order else (lhs.length - left).compareTo(rhs.length - right)
        }

    /**
     * After rawTransport builds the object, integerNumbers throws if any Double or Float is left
     * anywhere in the tree.
     */
    fun transport(row: JSONObject): JSONObject = rawTransport(row).also { integerNumbers(it) }

    /**
     * Builds a comparable summary of a row's settings: its protocol, the extended-settings flag,
     * cleaned xray metadata and the salamander flag.
     */
    fun settingsSource(row: JSONObject): JSONObject {
        val metadata =
            when (val source = row.opt("xray_config")) {
                // A missing value, JSON null or an empty string yields empty metadata. A string is
                // parsed, with a LIMIT byte cap, and an object is copied, so the removals below
                // never touch the row.
                null, JSONObject.NULL, "" -> JSONObject()
                else -> objectValue(source)
            }
        // These keys are dropped from the metadata, so they never take part in the settings key.
        listOf("xray_config", "public_key", "port", "random_id").forEach(metadata::remove)
        val protocol = row.getString("protocol")
        // True only for hysteria2 rows whose connection URL parses with a finalmask.udp entry of
        // type salamander. The trailing "== true" turns any null along the chain into false.
        val salamander =
            protocol == "hysteria2" &&
                shareURI(row.getString("connection_url"))
                    .getJSONObject("streamSettings")
                    .optJSONObject("finalmask")
                    ?.optJSONArray("udp")
                    ?.let { udp ->
                        (0 until udp.length()).any { index ->
                            udp.optJSONObject(index)?.optString("type") == "salamander"
                        }
                    } == true
        // Runs the same normalization as settingsSourceKey, so a freshly built source and a stored
        // one can be compared directly.
        return normalizedSettingsSource(
            JSONObject()
                .put("protocol", protocol)
                .put("is_extended_settings_enabled", row.opt("is_extended_settings_enabled") ?: JSONObject.NULL)
                .put("xray_metadata", metadata)
                .put("use_salamander", salamander),
        )
    }

    fun settingsSourceEqual(
        lhs: JSONObject,
        rhs: JSONObject,
    ): Boolean = settingsSourceKey(lhs) == settingsSourceKey(rhs)

    /**
     * Normalizes first and then serializes canonically, so key order and defaults filled in by
     * normalization do not affect the key.
     */
    fun settingsSourceKey(value: JSONObject): String = canonical(normalizedSettingsSource(value))

    private fun normalizedSettingsSource(source: JSONObject): JSONObject {
        // Works on a reparsed copy, so the caller's object is left unchanged.
        val value = copy(source)
        // For hysteria2, an explicit false extended flag becomes null, so false and null give the
        // same key.
        if (value.optString("protocol") == "hysteria2" && value.opt("is_extended_settings_enabled") == false) {
            value.put("is_extended_settings_enabled", JSONObject.NULL)
        }
        val metadata = value.optJSONObject("xray_metadata")
        if (metadata != null) {
            // A false flow-reality flag is removed, so false and absent compare equal.
            if (metadata.opt("is_flow_reality_disabled") == false) {
                metadata.remove("is_flow_reality_disabled")
            }
            // isNull is true both for a missing key and for JSON null. With the family filter on,
            // either case gets the adguard_family preset.
            if (metadata.opt("is_family_filter_enabled") == true && metadata.isNull("dns_preset")) {
                metadata.put("dns_preset", "adguard_family")
            }
        }
        return value
    }

    /**
     * The policy supplies the old transport and the patch list, and next is the new transport.
     * Every changed leaf must be covered by a patch for every candidate. Each patch destination
     * must still hold what the old transport produces. Only then are values taken from next
     * written into a copy of the payload.
     */
    fun replace(
        payload: JSONObject,
        policy: JSONObject,
        next: JSONObject,
    ): JSONObject {
        val transport = policy.getJSONObject("transport")
        // Both trees are checked for floating-point numbers before comparison, so number leaves
        // are integers.
        integerNumbers(transport)
        integerNumbers(next)
        val rules = policy.getJSONArray("patches")
        // Between 1 and 256 patches are accepted.
        require(rules.length() in 1..<257)
        val changes = mutableListOf<List<String>>()
        // Collects the differing leaf paths. It throws if the two trees differ in keys, array
        // lengths or leaf types.
        changes(transport, next, emptyList(), changes)
        val patches = (0 until rules.length()).map(rules::getJSONObject)
        val candidateCount = payload.getJSONArray("candidates").length()
        // Between 1 and 8 candidates are accepted.
        require(candidateCount in 1..<9)
        repeat(candidateCount) { index ->
            changes.forEach { path ->
                val destinationSeedReset =
                    transport.optString("protocol") == "vless" &&
                        path == listOf("settings", "vnext", "0", "users", "0", "seed") &&
                        transport.at(path) is String &&
                        next.at(path) is String &&
                        payload.getJSONArray("candidates")
                            .getJSONObject(index)
                            .optString("kind") in setOf("sing_box_direct", "mihomo_bridge")
                if (destinationSeedReset) return@forEach
                // Coverage check. A patch covers a change when its source is a prefix of the
                // changed path and its destination starts with candidates and this index. Example:
                // a patch with source [settings, vnext] and destination [candidates, 2, …] covers
                // [settings, vnext, 0, address] for candidate 2.
                require(patches.any { patch ->
                    val source = patch.getJSONArray("source").path()
                    path.take(source.size) == source &&
                        patch.getJSONArray("destination").path().take(2) == listOf("candidates", index.toString())
                })
            }
        }
        // Reads of the current value use the untouched payload, while all writes go to output.
        val output = copy(payload)
        patches.forEach { patch ->
            val source = patch.getJSONArray("source").path()
            val destination = patch.getJSONArray("destination").path()
            // Size limits: the source has 1 to 24 keys, and the destination has 4 to 32 keys and
            // starts with candidates. Each key is at most 128 UTF-8 bytes.
            require(source.size in 1..24)
            require(destination.size in 4..32 && destination.first() == "candidates")
            (source + destination).forEach { key -> require(key.toByteArray().size <= 128) }
            val transform = patch.opt("transform") as? String
            val current = payload.at(destination)
            // The payload must still equal what the old transport's value produces through the
            // same transform. Otherwise the call throws, and no candidate is patched.
            require(
                equal(transformed(transport.at(source), transform, current, transport), current),
            )
            // The destination value passed in comes from output. If two patches share a
            // destination, the second one sees the first one's result. set refuses paths that do
            // not already exist.
            output.set(destination, transformed(next.at(source), transform, output.at(destination), next))
        }
        // The serialized result is capped at 8 MiB (8 × 1024 × 1024 bytes).
        require(output.toString().toByteArray().size <= 8_388_608)
        return output
    }

    /**
     * Deterministic JSON with sorted object keys and no whitespace. For example,
     * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Numbers use toString, so Int 1 and
     * Long 1 both print "1", but Double 1.0 prints "1.0". Any other value type throws.
     */
    fun canonical(value: Any?): String =
        when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject ->
                value.keys().asSequence().toList().sortedWith(canonicalKeyOrder).joinToString(
                    prefix = "{",
                    postfix = "}",
                    separator = ",",
                ) { key -> "${quote(key)}:${canonical(value.get(key))}" }
            is JSONArray ->
                (0 until value.length()).joinToString(
                    prefix = "[",
                    postfix = "]",
                    separator = ",",
                ) { canonical(value.get(it)) }
            is String -> quote(value)
            is Boolean -> value.toString()
            is Number -> value.toString()
            else -> invalid()
        }

    /**
     * Serializes and reparses, so the result shares no nested objects with the input.
     */
    fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    /**
     * Compares canonical forms, so object key order is ignored. Unsupported value types throw
     * instead of returning false.
     */
    fun equal(
        lhs: Any?,
        rhs: Any?,
    ): Boolean = canonical(lhs) == canonical(rhs)

    private fun rawTransport(transport: JSONObject): JSONObject {
        // Rows whose protocol is in this set take the WireGuard text parser. All other rows go
        // through shareURI.
        if (transport.optString("protocol") in setOf("", "")) {
            return wireguard(transport.getString("connection_url"))
        }
        val shared = shareURI(transport.getString("connection_url"))
        val settings = shared.getJSONObject("settings")
        // Picks the object that holds the server address: the first vnext or servers entry, or
        // settings itself for hysteria. Any other protocol is invalid.
        val server =
            when (shared.getString("protocol")) {
                "vless", "vmess" ->
                    settings.getJSONArray("vnext").getJSONObject(0)

                "trojan", "shadowsocks" ->
                    settings.getJSONArray("servers").getJSONObject(0)

                "hysteria" ->
                    settings

                else ->
                    invalid()
            }
        // The address is replaced only when it matches the subscription dial pattern; otherwise it
        // is kept.
        server.getString("address").subscriptionDialAddress()?.let { server.put("address", it) }

        val streamSettings = shared.optJSONObject("streamSettings")
        // Adds serverName to REALITY settings when it is missing, so the key is always present.
        streamSettings
            ?.optJSONObject("realitySettings")
            ?.takeIf { !it.has("serverName") }
            ?.put("serverName", "")

        // A shadowsocks stream that is exactly plain TCP with no security, in any key order, is
        // removed as redundant.
        if (
            shared.optString("protocol") == "shadowsocks" &&
            equal(
                shared.opt("streamSettings"),
                JSONObject()
                    .put("network", "tcp")
                    .put("security", "none"),
            )
        ) {
            shared.remove("streamSettings")
        }

        shared.optJSONObject("streamSettings")?.let { stream ->
            if (stream.optString("network") == "") {
                stream.optJSONObject("grpcSettings")?.remove("multiMode")
            }
            // For hysteria streams, TLS defaults and finalmask.quicParams are filled in only where
            // absent. Values already present are kept.
            if (stream.optString("network") == "hysteria") {
                stream.optJSONObject("tlsSettings")?.let { tls ->
                    if (!tls.has("serverName")) tls.put("serverName", "")
                    if (!tls.has("fingerprint")) tls.put("fingerprint", "firefox")
                }
                // Ensures finalmask exists, so the next step can always add quicParams.
                if (!stream.has("finalmask")) stream.put("finalmask", JSONObject())
                stream.optJSONObject("finalmask")?.let { finalmask ->
                    if (!finalmask.has("quicParams")) {
                        finalmask.put(
                            "quicParams",
                            JSONObject()
                                .put("debug", false)
                                .put("brutalUp", "")
                                .put("brutalDown", "")
                                .put("congestion", "brutal")
                                .put("maxIdleTimeout", 60)
                                .put("keepAlivePeriod", 8)
                                .put("disablePathMTUDiscovery", true),
                        )
                    }
                }
            }
            if (stream.optString("network") == "") {
                stream.optJSONObject("xhttpSettings")?.let { xhttp ->
                    val presentKeys = xhttp.keys().asSequence().toSet()
                    // Only xhttpSettings holding exactly the keys path and host with these values
                    // is replaced, as a whole, by the fixed stream-one block.
                    if (
                        presentKeys == setOf("path", "host") &&
                        xhttp.opt("host") == "" &&
                        xhttp.opt("path") in setOf("", "/")
                    ) {
                        stream.put(
                            "xhttpSettings",
                            JSONObject()
                                .put("path", "/")
                                .put("mode", "stream-one")
                                .put(
                                    "extra",
                                    JSONObject()
                                        .put("xPaddingBytes", "")
                                        .put(
                                            "",
                                            JSONObject()
                                                .put("maxConcurrency", "8-12")
                                                .put("cMaxReuseTimes", "64-128"),
                                        ),
                                ),
                        )
                    }
                }
            }
        }
        return shared
    }

    /**
     * Maps a host under the relay-nodes suffix back to a dotted IPv4 address. It returns null when
     * the name is not of that form, and the caller then keeps the original address.
     */
    private fun String.subscriptionDialAddress(): String? {
        if (!endsWith(".relay-nodes.example")) return null
        val name = removeSuffix(".relay-nodes.example")
        val labels = name.split(*charArrayOf())
        if (labels.size != 4) return null
        val inRange =
            labels.all { label ->
                label.isNotEmpty() &&
                    label.length <= 3 &&
                    label.all { it in '0'..'9' } &&
                    label.toIntOrNull() in 0..255 &&
                    (label.length <= 1 || !label.startsWith('0'))
            }
        return if (inRange) labels.joinToString(".") else null
    }

    /**
     * Parses WireGuard INI text into a flat transport object. It checks section order, allowed
     * keys, key lengths, ports and the keepalive range.
     */
    private fun wireguard(value: String): JSONObject {
        require(value.toByteArray().size <= LIMIT)
        val interfaces = linkedMapOf<String, String>()
        val peers = linkedMapOf<String, String>()
        val repeatable = setOf("Address", "DNS", "AllowedIPs")
        // Parser state: the current section header and whether the interface and peer sections
        // have been seen.
        var section = ""
        var sawInterface = false
        var peerSeen = false
        value.lineSequence().forEach { rawLine ->
            val line = rawLine.substringBefore('#').trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith('[')) {
                // Headers are matched case-insensitively. The interface section must come first
                // and only once, and exactly one peer section may follow. Any other header throws.
                val current = line.lowercase()
                section = current
                when (current) {
                    "[interface]" -> {
                        require(!sawInterface && !peerSeen)
                        sawInterface = true
                    }

                    "[peer]" -> {
                        require(sawInterface && !peerSeen)
                        peerSeen = true
                    }

                    else ->
                        invalid()
                }
                return@forEach
            }
            // Every key=value line must be inside a section.
            require(line.contains('=') && section.isNotEmpty())
            val key = line.substringBefore('=').trim()
            // The value is taken after the first '=', so base64 padding in keys stays intact.
            var parsed = line.substringAfter('=', line).trim()
            val sectionEntries = if (section == "[interface]") interfaces else peers
            require(!sectionEntries.containsKey(key) || key in repeatable)
            if (sectionEntries.containsKey(key)) {
                parsed = "${sectionEntries.getValue(key)},$parsed"
            }
            sectionEntries[key] = parsed
        }
        require(sawInterface && peerSeen)

        val endpoint = peers["Endpoint"] ?: invalid()
        // The endpoint is split at the last colon, so "[2001:db8::1]:51820" gives address
        // 2001:db8::1 and port 51820. A non-numeric port throws NumberFormatException.
        val endpointAddress = endpoint.substringBeforeLast(':').trim('[', ']')
        val endpointPort = endpoint.substringAfterLast(':').toInt()
        require(endpointAddress.isNotEmpty() && endpointPort in 1..<65536)
        val privateConfiguration = JSONObject()
        val privateKeys =
            setOf(
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "",
                "", "",
            )
        // Interface keys must come from the allowed lists, and unknown keys throw.
        interfaces.keys.forEach { key ->
            require(
                key in privateKeys ||
                    key in setOf("PrivateKey", "Address", "DNS", "", "Table", "ListenPort", "FwMark", "SaveConfig"),
            )
        }
        peers.keys.forEach { key ->
            require(key in setOf("PublicKey", "PresharedKey", "Endpoint", "AllowedIPs", "PersistentKeepalive"))
        }
        // Table, when present, must be off or auto in any letter case.
        interfaces["Table"]?.lowercase()?.let { table -> require(table in setOf("off", "auto")) }
        interfaces.forEach { (key, text) ->
            if (key in privateKeys) {
                require(text.isNotEmpty())
                // A non-negative integer value is stored as a Long; anything else is kept as text.
                privateConfiguration.put(key, text.toLongOrNull()?.takeIf { it >= 0 } ?: text)
            }
        }
        // Splits on commas and trims each entry. An empty entry such as the middle of "a,,b"
        // throws, and a missing value gives an empty array.
        fun csv(raw: String?): JSONArray =
            JSONArray(
                raw?.split(',')?.map {
                    val entry = it.trim()
                    require(entry.isNotEmpty())
                    entry
                } ?: emptyList<String>(),
            )
        fun key(raw: String?): String {
            // Keys must be base64 that decodes to exactly 32 bytes. Malformed base64 makes
            // Base64.decode throw IllegalArgumentException.
            if (raw == null || Base64.decode(raw, Base64.NO_WRAP).size != 32) {
                throw IllegalArgumentException("Failed requirement.")
            }
            return raw
        }

        val addresses = csv(interfaces["Address"])
        val allowed = csv(peers["AllowedIPs"])
        // At least one interface address and one allowed IP are required.
        require(addresses.length() > 0 && allowed.length() > 0)
        val keepalive =
            peers["PersistentKeepalive"]
                ?.takeIf { it.isNotEmpty() }
                ?.split(*charArrayOf())
                ?.also { parts -> require(parts.size in 1..2) }
                ?.let { parts ->
                    val low = parts.first().toLong()
                    val high = parts.last().toLong()
                    require(low in 0L..<65536L && low <= high && high < 65536L)
                    (low + high) / 2
                }
        // The listen port, when given, must parse and fall within 1..65535.
        val listenPort = interfaces[""]?.toInt()?.also { port -> require(port in 1..<65536) }
        return JSONObject()
            .put("protocol", "wireguard")
            .put("private_key", key(interfaces["PrivateKey"]))
            .put("public_key", key(peers["PublicKey"]))
            .put("preshared_key", peers["PresharedKey"]?.let(::key) ?: JSONObject.NULL)
            .put("addresses", addresses)
            .put("address", endpointAddress)
            .put("port", endpointPort)
            .put("", privateConfiguration)
            .put("dns", csv(interfaces["DNS"]))
            .put("allowed_ips", allowed)
            .put("", listenPort ?: JSONObject.NULL)
            .put("keepalive", keepalive ?: JSONObject.NULL)
    }

    // Parses the base64-encoded JSON form of a vmess link.
    private fun vmessQR(value: String): JSONObject {
        val source = JSONObject(base64(value))
        // Each read removes the key. JSON null reads as empty, and other values are stringified,
        // so a numeric port 443 becomes "443".
        fun takeQR(key: String): String {
            val item = source.opt(key)?.takeUnless { it == JSONObject.NULL }?.toString().orEmpty()
            source.remove(key)
            return item
        }
        require(takeQR("") in setOf("", "2") && takeQR("") in setOf("", "0"))
        takeQR("")
        val address = takeQR("add")
        // toInt throws NumberFormatException on a non-numeric port.
        val port = takeQR("port").toInt()
        require(address.isNotEmpty() && port in 1..<65536)
        val id = takeQR("")
        require(id.isNotEmpty())
        val security = takeQR("").ifEmpty { "auto" }
        val stream = linkedMapOf<String, String>()
        val network = takeQR("net").also { stream["type"] = it }
        val header = takeQR("type")
        // A header type goes under headerType for the first network group and under mode for the
        // second. Other networks with a header are invalid.
        if (header.isNotEmpty() && header != "none") {
            stream[
                when (network) {
                    "", "kcp", "raw", "tcp", "mkcp" -> "headerType"
                    "gun", "grpc", "splithttp", "xhttp" -> "mode"
                    else -> invalid()
                },
            ] = header
        }
        val path = takeQR("path")
        if (path.isNotEmpty()) {
            stream[if (network in setOf("", "")) "serviceName" else "path"] = path
        }
        // Copies the remaining known fields into the stream map, skipping empty ones.
        listOf(
            "host" to "host",
            "tls" to "security",
            "" to "",
            "alpn" to "alpn",
            "" to "",
            "insecure" to "insecure",
            "" to "",
            "" to "",
            "" to "",
        ).forEach { (sourceKey, destinationKey) ->
            val item = takeQR(sourceKey)
            if (item.isNotEmpty()) stream[destinationKey] = item
        }
        // Every field of the JSON must have been consumed, so unknown fields throw.
        require(source.length() == 0)
        val metadata = stream(stream, "none")
        // stream must have consumed every collected entry.
        require(stream.isEmpty())
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vmess")
            .put("streamSettings", metadata)
            .put(
                "settings",
                JSONObject()
                    .put(
                        "vnext",
                        JSONArray().put(
                            JSONObject()
                                .put("address", address)
                                .put("port", port)
                                .put(
                                    "users",
                                    JSONArray().put(JSONObject().put("", id).put("security", security)),
                                ),
                        ),
                    ),
            )
    }

    /**
     * Parses a share URI into an outbound object with settings and streamSettings. Every query
     * parameter must be consumed by the end.
     */
    private fun shareURI(value: String): JSONObject {
        // Input is at most 64 KiB and must contain "://". The scheme is matched
        // case-insensitively.
        require(value.toByteArray().size <= 65_536 && value.contains("://"))
        val scheme = value.substringBefore("://").lowercase()
        require(scheme in setOf("vless", "vmess", "trojan", "ss", "hysteria2", ""))
        val rest = value.substringAfter("://", value)
        // The fragment is decoded only to validate it (at most 1024 bytes, no replacement
        // character). The result is discarded.
        if (rest.contains('#')) rest.substringAfter('#', rest).decode(1_024)
        val body = rest.substringBefore('#')
        val address = body.substringBefore('?')
        val query = if (body.contains('?')) body.substringAfter('?', body) else ""
        val hysteria = scheme in setOf("hysteria2", "")
        // For hysteria schemes, '+' in the query is read as a space before decoding.
        val pairs = query.let { if (hysteria) it.replace('+', ' ') else it }
        require(pairs.toByteArray().size <= 32_768)
        val parameters = linkedMapOf<String, String>()
        // At most 64 non-empty pairs are allowed. Each pair needs '=', a non-empty key of at most
        // 64 decoded bytes, and a key not seen before.
        pairs.split(*charArrayOf()).filter(String::isNotEmpty).also { require(it.size <= 64) }.forEach { pair ->
            require(pair.contains('='))
            val key = pair.substringBefore('=').decode(64)
            val item = pair.substringAfter('=', pair).decode()
            require(key.isNotEmpty() && !parameters.containsKey(key))
            parameters[key] = item
        }
        val emptyKnown = setOf(
            "type", "headerType", "path", "host", "mode", "serviceName", "authority", "extra",
            "", "security", "", "", "", "", "", "alpn", "insecure",
            "allowInsecure", "", "", "", "", "encryption", "flow", "seed", "plugin",
            "", "obfs-password", "pinSHA256", "", "",
            "uplinkCapacity", "downlinkCapacity", "cwndMultiplier",
            "maxSendingWindow",
        )
        // Empty values for these known keys are treated as absent.
        parameters.entries.removeAll { it.value.isEmpty() && it.key in emptyKnown }
        // A vmess link with no '@' carries its settings as base64 JSON.
        if (scheme == "vmess" && address.contains('@').not()) return vmessQR(address)

        val protocol: String
        val settings: JSONObject
        val stream: JSONObject
        if (!hysteria) {
            val shadowsocks = scheme == "ss" && address.contains('@').not()
            // A shadowsocks address with no '@' is base64-decoded as a whole first. The decoded
            // text must then contain '@'.
            val decoded = if (shadowsocks) base64(address) else address
            require(decoded.contains('@'))
            // Credentials are taken before the last '@' and the host after it, so an '@' inside a
            // password survives. Non-shadowsocks credentials are URL-decoded.
            val userInfo = if (shadowsocks) decoded.substringBeforeLast('@') else decoded.substringBeforeLast('@').decode()
            require(userInfo.isNotEmpty() && userInfo.toByteArray().size <= 8_192)
            val (host, port) = decoded.substringAfterLast('@').endpoint()
            val server = JSONObject().put("address", host).put("port", port)
            settings =
                if (scheme == "vless" || scheme == "vmess") {
                    // Encryption defaults to none for VLESS. For VMess it fills the user's
                    // security field instead, defaulting to auto.
                    val encryption = parameters.take("encryption")
                    val item = JSONObject().put("", userInfo)
                    if (scheme == "vless") {
                        item.put("encryption", encryption.ifEmpty { "none" })
                        put(item, "flow", parameters.take("flow"))
                        val seed = parameters.take("seed")
                        require(seed.isEmpty() || parameters["type"] !in setOf("", ""))
                        put(item, "seed", seed)
                    } else {
                        item.put("security", encryption.ifEmpty { "auto" })
                    }
                    JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(item))))
                } else if (scheme == "trojan") {
                    JSONObject().put("servers", JSONArray().put(server.put("password", userInfo)))
                } else {
                    // Credentials that already contain ':' are used as method:password; otherwise
                    // they are base64-decoded first. "aes-256-gcm:pw" gives method aes-256-gcm and
                    // password pw. Both parts must be non-empty, and a plugin parameter is
                    // rejected.
                    val shadowsocksCredential = if (userInfo.contains(':')) userInfo else base64(userInfo)
                    require(
                        shadowsocksCredential.contains(':') &&
                            shadowsocksCredential.substringBefore(':').isNotEmpty() &&
                            shadowsocksCredential.substringAfter(':').isNotEmpty() &&
                            parameters.take("plugin").isEmpty(),
                    )
                    JSONObject().put(
                        "servers",
                        JSONArray().put(
                            server.put("method", shadowsocksCredential.substringBefore(':')).put(
                                "password",
                                shadowsocksCredential.substringAfter(':'),
                            ),
                        ),
                    )
                }
            protocol = if (scheme == "ss") "shadowsocks" else scheme
            // Trojan defaults to TLS security, and the other schemes default to none.
            stream = stream(parameters, if (scheme == "trojan") "tls" else "none")
        } else {
            // The password is optional, and the port defaults to 443.
            val password = if (address.contains('@')) address.substringBeforeLast('@').decode() else ""
            val (host, port) = address.substringAfterLast('@').endpoint(443)
            val tls = JSONObject().put("alpn", JSONArray().put(""))
            // A pinSHA256 value is rejected.
            require(parameters.take("pinSHA256").isEmpty())
            listOf("" to "serverName", "" to "echConfigList", "" to "fingerprint").forEach { (sourceKey, destinationKey) ->
                put(tls, destinationKey, parameters.take(sourceKey))
            }
            parameters.remove("alpn")?.let { tls.put("alpn", it.alpn()) }
            // The insecure value must be one of 0, 1, false or true.
            parameters.remove("insecure")?.let { tls.put("allowInsecure", it.bool()) }
            protocol = "hysteria"
            stream =
                JSONObject()
                    .put("network", "hysteria")
                    .put("security", "tls")
                    .put("tlsSettings", tls)
                    .put("hysteriaSettings", JSONObject().put("version", 2).put("auth", password))
            when (parameters.take("")) {
                "salamander" -> {
                    val obfsPassword = parameters.take("obfs-password")
                    require(obfsPassword.isNotEmpty())
                    stream.put(
                        "finalmask",
                        JSONObject().put(
                            "udp",
                            JSONArray().put(
                                JSONObject()
                                    .put("type", "salamander")
                                    .put("settings", JSONObject().put("password", obfsPassword)),
                            ),
                        ),
                    )
                }

                "" -> Unit
                else ->
                    invalid()
            }
            settings = JSONObject().put("version", 2).put("address", host).put("port", port)
        }
        // Any parameter still left is unknown, so the link is rejected.
        require(parameters.isEmpty())
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", protocol)
            .put("settings", settings)
            .put("streamSettings", stream)
    }

    /**
     * Builds streamSettings by consuming parameters, and leaves in the map anything it does not
     * understand. The callers then check that the map is empty.
     */
    private fun stream(
        parameters: MutableMap<String, String>,
        defaultSecurity: String,
    ): JSONObject {
        val declared = parameters.take("type")
        // The declared type is mapped to a network name. Unknown types throw.
        val network =
            when (declared) {
                "raw", "tcp", "" -> "tcp"
                "kcp", "mkcp" -> ""
                "httpupgrade" -> "httpupgrade"
                "websocket", "ws" -> ""
                "gun", "grpc" -> ""
                "splithttp", "xhttp" -> ""
                else -> invalid()
            }
        val stream = JSONObject().put("network", network)
        // headerType none is dropped, so it is treated like an absent header.
        if (parameters["headerType"] == "none") parameters.remove("headerType")
        when (network) {
            "tcp" -> {
                // Without an HTTP header, host and path are consumed and discarded. With one, both
                // become comma-split arrays, so path "/a,/b" gives ["/a","/b"].
                when (parameters.take("headerType")) {
                    "none", "" -> {
                        parameters.take("host")
                        parameters.take("path")
                    }

                    "http" -> {
                        val request = JSONObject()
                        val path = parameters.take("path")
                        val host = parameters.take("host")
                        if (path.isNotEmpty()) {
                            request.put("path", JSONArray(path.split(',')))
                        }
                        if (host.isNotEmpty()) {
                            request.put("headers", JSONObject().put("Host", JSONArray(host.split(','))))
                        }
                        stream.put(
                            "tcpSettings",
                            JSONObject().put("header", JSONObject().put("type", "http").put("request", request)),
                        )
                    }

                    else ->
                        invalid()
                }
            }

            "ws" ->
                stream.put(
                    "wsSettings",
                    JSONObject()
                        .put("path", parameters.take("path"))
                        .put("headers", JSONObject().put("Host", parameters.take("host"))),
                )

            "httpupgrade" ->
                stream.put(
                    "httpupgradeSettings",
                    JSONObject().put("path", parameters.take("path")).put("host", parameters.take("host")),
                )

            "kcp" -> {
                require(parameters.take("headerType") in setOf("", "none"))
                stream.put(
                    "kcpSettings",
                    JSONObject().also { values ->
                        listOf("", "", "uplinkCapacity", "downlinkCapacity", "cwndMultiplier", "maxSendingWindow")
                            .forEach { key ->
                                parameters.remove(key)?.let {
                                    // KCP values must be integers in the unsigned 32-bit range
                                    // 0..4294967295. Non-numeric text throws
                                    // NumberFormatException.
                                    val number = it.toLong()
                                    require(number in 0L..<4_294_967_296L)
                                    values.put(key, number)
                                }
                            }
                    },
                )
            }

            "grpc" -> {
                val mode = parameters.take("mode")
                require(mode in setOf("", "", "multi"))
                val grpc =
                    JSONObject()
                        .put("serviceName", parameters.take("serviceName"))
                        .put("multiMode", mode == "multi")
                put(grpc, "authority", parameters.take("authority"))
                stream.put("grpcSettings", grpc)
            }

            "xhttp" -> {
                val mode = parameters.take("mode")
                require(mode in setOf("", "auto", "packet-up", "stream-up", "stream-one"))
                val xhttp = JSONObject().put("path", parameters.take("path")).put("host", parameters.take("host"))
                put(xhttp, "mode", mode)
                // extra must be a JSON object string, and parsing throws otherwise.
                parameters.remove("extra")?.let { xhttp.put("extra", JSONObject(it)) }
                stream.put("xhttpSettings", xhttp)
            }
        }
        parameters.remove("")?.let { stream.put("finalmask", JSONObject(it)) }
        // A security parameter overrides the default. Removing it keeps the final empty-map check
        // satisfied.
        val effectiveSecurity = parameters.remove("security") ?: defaultSecurity
        stream.put("security", effectiveSecurity)
        when (effectiveSecurity) {
            "none" -> Unit
            "tls" -> {
                val tls = JSONObject()
                listOf(
                    "" to "serverName",
                    "" to "fingerprint",
                    "" to "echConfigList",
                    "" to "pinnedPeerCertSha256",
                    "" to "verifyPeerCertByName",
                ).forEach { (sourceKey, destinationKey) ->
                    put(tls, destinationKey, parameters.take(sourceKey))
                }
                parameters.remove("alpn")?.let { tls.put("alpn", it.alpn()) }
                val insecure = parameters.remove("insecure")
                val allowInsecure = parameters.remove("allowInsecure")
                // At most one of insecure and allowInsecure may be given.
                require(insecure == null || allowInsecure == null)
                (insecure ?: allowInsecure)?.let {
                    tls.put("allowInsecure", it.bool())
                }
                if (network == "" && !tls.has("serverName")) {
                    put(tls, "serverName", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
                }
                stream.put("tlsSettings", tls)
            }

            "reality" -> {
                val reality = JSONObject()
                listOf(
                    "" to "serverName",
                    "" to "publicKey",
                    "" to "shortId",
                    "" to "",
                ).forEach { (sourceKey, destinationKey) ->
                    put(reality, destinationKey, parameters.take(sourceKey))
                }
                // When not given, the REALITY fingerprint defaults to chrome and spiderX defaults
                // to "/".
                reality
                    .put("fingerprint", parameters.take("").ifEmpty { "chrome" })
                    .put("spiderX", parameters.take("").ifEmpty { "/" })
                stream.put("realitySettings", reality)
            }

            else ->
                invalid()
        }
        listOf("", "", "", "", "", "", "", "", "", "", "", "")
            .forEach(parameters::remove)
        return stream
    }

    /**
     * Walks the tree recursively and throws on any Double or Float. Strings, integers, booleans
     * and null pass.
     */
    internal fun integerNumbers(value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { integerNumbers(value.get(it)) }
            is JSONArray -> repeat(value.length()) { integerNumbers(value.get(it)) }
            is Double, is Float -> invalid()
        }
    }

    private fun JSONArray.path(): List<String> = (0 until length()).map { getString(it) }

    /**
     * Follows the keys from this root: object keys by name, array steps via toInt. A missing key
     * throws JSONException, and stepping into a scalar throws. For example, [settings, vnext, 0,
     * address] reads the first server's address.
     */
    private fun Any.at(path: List<String>): Any =
        path.fold(this) { current, key ->
            when (current) {
                is JSONObject -> current.get(key)
                is JSONArray -> current.get(key.toInt())
                else -> invalid()
            }
        }

    /**
     * Replaces a value only at an existing key or in-range index. It never adds keys or grows
     * arrays.
     */
    private fun Any.set(path: List<String>, value: Any) {
        require(path.isNotEmpty())
        val parent = at(path.dropLast(1))
        val key = path.last()
        when (parent) {
            is JSONObject -> {
                require(parent.has(key))
                parent.put(key, value)
            }

            is JSONArray -> {
                val index = key.toInt()
                require(index in 0..<parent.length())
                parent.put(index, value)
            }

            else ->
                invalid()
        }
    }

    // Collects the paths of leaf values that differ between two JSON trees of the same shape.
    private fun changes(
        lhs: Any?,
        rhs: Any?,
        path: List<String>,
        output: MutableList<List<String>>,
    ) {
        if (lhs is JSONObject && rhs is JSONObject) {
            val keys = lhs.keys().asSequence().toSet()
            // Object key sets must match exactly, and array lengths must match.
            require(keys == rhs.keys().asSequence().toSet())
            keys.forEach { key -> changes(lhs.get(key), rhs.get(key), path + key, output) }
            return
        }
        if (lhs is JSONArray && rhs is JSONArray) {
            require(lhs.length() == rhs.length())
            repeat(lhs.length()) { index -> changes(lhs.get(index), rhs.get(index), path + index.toString(), output) }
            return
        }
        // Equal leaves, including matching nulls, are skipped.
        if (equal(lhs, rhs)) return
        // A differing leaf must be string-to-string or number-to-number. A type change, or an
        // object against an array, throws.
        require((lhs is String && rhs is String) || (lhs is Number && rhs is Number))
        output += path
    }

    /**
     * Applies a patch transform. destinationValue is the value currently at the destination, and
     * transport is used only for the gre-authority fallback.
     */
    private fun transformed(
        sourceValue: Any,
        transform: String?,
        destinationValue: Any,
        transport: JSONObject,
    ): Any =
        when (transform) {
            null -> sourceValue
            "ip" -> (sourceValue as? String ?: invalid()).substringBefore('/')
            "cidr" -> {
                val value = sourceValue as? String ?: invalid()
                require(value.isNotEmpty() && '/' !in value)
                value + if (value.contains(':')) "/128" else "/32"
            }

            "gre-ipv4" -> {
                val ipv4 = sourceValue as? String ?: invalid()
                val components = ipv4.split(*charArrayOf())
                require(components.size == 4 && components.all { it.toIntOrNull() in 0..255 && it.toIntOrNull().toString() == it })
                // The value is returned unchanged once the check passes.
                ipv4
            }

            "gre-peers" -> {
                val peer = sourceValue as? String ?: invalid()
                val current = destinationValue as? JSONArray ?: invalid()
                var exists = false
                repeat(current.length()) { if (current.opt(it) == peer) exists = true }
                // If the destination array already contains the peer, it is kept as is; otherwise
                // it is replaced by a one-element array.
                if (exists) current else JSONArray().put(peer)
            }

            "gre-authority" -> {
                val authority = sourceValue as? String ?: invalid()
                // An empty authority falls back to the transport's dial address, and throws if
                // there is none.
                authority.ifEmpty { dialAddress(transport) ?: invalid() }
            }

            "endpoint-address" -> {
                val endpoint = destinationValue as? String ?: invalid()
                val address = sourceValue as? String ?: invalid()
                require(address.isNotEmpty() && endpoint.lastIndexOf(':') > 0)
                val host = if (address.contains(':')) "[$address]" else address
                "$host${endpoint.substring(endpoint.lastIndexOf(':'))}"
            }

            "endpoint-port" -> {
                val endpoint = destinationValue as? String ?: invalid()
                val port = sourceValue as? Number ?: invalid()
                val portValue = port.toLong()
                require(portValue in 1..<65_536 && endpoint.lastIndexOf(':') > 0)
                "${endpoint.substringBeforeLast(':')}:$portValue"
            }

            else ->
                invalid()
        }

    /**
     * Splits host:port after dropping one trailing slash. "[::1]:443" gives ("::1", 443) and
     * "example:8443" gives ("example", 8443). An unbracketed host with more than one colon is
     * rejected. With no port, defaultPort is used, and a null default throws.
     */
    private fun String.endpoint(defaultPort: Int? = null): Pair<String, Int> {
        var host = removeSuffix("/")
        var port = defaultPort
        if (host.startsWith('[')) {
            val end = host.indexOf(']')
            require(end > 1)
            val rest = host.substring(end + 1)
            require(rest.isEmpty() || rest.startsWith(':'))
            if (rest.isNotEmpty()) {
                port = rest.substring(1).toIntOrNull()
            }
            host = host.substring(1, end)
        } else if (host.contains(':')) {
            val name = host.substringBeforeLast(':')
            require(!name.contains(':'))
            port = host.substringAfterLast(':').toIntOrNull()
            host = name
        }
        if (
            host.isNotEmpty() &&
            host.none { it.isWhitespace() || it.isISOControl() || it in "" } &&
            port != null &&
            port in 1..65_535
        ) {
            return host to port
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Splits an ALPN list on commas. An empty entry throws.
     */
    private fun String.alpn(): JSONArray =
        JSONArray(split(',').also { parts -> require(parts.all(String::isNotEmpty)) })

    private fun String.bool(): Boolean =
        when (this) {
            "0", "false" -> false
            "1", "true" -> true
            else -> invalid()
        }

    /**
     * The input may be up to three times the decoded limit, since each byte can arrive as a
     * three-character %XX escape. URLDecoder throws IllegalArgumentException on a broken escape. A
     * U+FFFD in the output counts as invalid input.
     */
    private fun String.decode(limit: Int = 8_192): String {
        require(toByteArray().size <= limit * 3)
        val decoded = URLDecoder.decode(replace("+", ""), "UTF-8")
        require(decoded.toByteArray().size <= limit && '\uFFFD' !in decoded)
        return decoded
    }

    private fun base64(value: String): String {
        require(value.length <= 65_536)
        // URL-safe characters are mapped to the standard alphabet before decoding.
        val data = Base64.decode(value.replace('-', '+').replace('_', '/'), Base64.NO_WRAP)
        // The decoder reports malformed UTF-8 by throwing CharacterCodingException instead of
        // substituting characters.
        return Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString()
    }

    /**
     * Removes the key and returns its value, or an empty string when the key is missing.
     */
    private fun MutableMap<String, String>.take(key: String): String = remove(key).orEmpty()

    private fun put(
        target: JSONObject,
        key: String,
        value: String,
    ) {
        // Empty values are skipped, so optional fields stay absent.
        if (value.isNotEmpty()) target.put(key, value)
    }

    private fun quote(value: String): String {
        val builder = StringBuilder("\"")
        // Quotes and backslashes are escaped; other characters pass through unless they are
        // control characters.
        for (char in value) {
            when {
                char == '"' -> builder.append("\\\"")
                char == '\\' -> builder.append("\\\\")
                char == '\b' -> builder.append("")
                char == '\u000C' -> builder.append("")
                char == '\n' -> builder.append("")
                char == '\r' -> builder.append("")
                char == '\t' -> builder.append("")
                char < ' ' -> builder.append("".format(char.code))
                else -> builder.append(char)
            }
        }
        return builder.append('"').toString()
    }

    /**
     * An object is copied, and a string is parsed under the LIMIT cap. Anything else throws.
     */
    private fun objectValue(value: Any?): JSONObject =
        when (value) {
            is JSONObject -> copy(value)
            is String -> {
                require(value.toByteArray().size <= LIMIT)
                JSONObject(value)
            }

            else -> invalid()
        }

    /**
     * Throws IllegalStateException, which differs from require's IllegalArgumentException.
     */
    private fun invalid(): Nothing =
        throw IllegalStateException("Настройки динамического конфига изменились")

    /**
     * Reads the dial address from where rawTransport places it for each protocol. Returns null for
     * unknown protocols or when the address is missing or not a string.
     */
    fun dialAddress(transport: JSONObject): String? =
        when (transport.optString("protocol")) {
            "vless", "vmess" ->
                transport.optJSONObject("settings")
                    ?.optJSONArray("vnext")
                    ?.optJSONObject(0)
                    ?.opt("address") as? String

            "trojan", "shadowsocks" ->
                transport.optJSONObject("settings")
                    ?.optJSONArray("servers")
                    ?.optJSONObject(0)
                    ?.opt("address") as? String

            "hysteria" ->
                transport.optJSONObject("settings")?.opt("address") as? String

            "wireguard" ->
                transport.opt("address") as? String

            else ->
                null
        }
}
