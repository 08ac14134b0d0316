/*
 * Loads bundled service definitions and strategy argument lists from JSON assets, reads
 * user-stored custom strategies and domain lists, and checks or rewrites the arguments handed to a
 * native process. The two asset loaders cache their results in volatile fields behind a
 * double-checked synchronized block, so only the first call parses and later calls return the
 * cached objects. Built-in strategies, custom strategies, the native rewrite and process command
 * lines all pass through parseArgs, which maps long and short spellings onto a table of allowed
 * flags. Malformed assets throw, while malformed user entries are dropped without error.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

object DpiStrategies {
    private const val SERVICES_ASSET = "dpi/services.json"
    private const val NFQWS_STRATEGIES_ASSET = "dpi/nfqws-strategies.json"
    const val ENGINE_BYEDPI = "byedpi"
    const val ENGINE_ZAPRET = "zapret"
    const val BUILTIN_DIGEST = "builtin"

    /**
     * Order here sets the iteration order in load and policyDefinitions; each key must exist in
     * the services asset and in NAMES, or getJSONObject and getValue throw.
     */
    val BUILTIN_KEYS = listOf("youtube", "discord")
    private const val STRATEGIES_ASSET = "dpi/strategies.json"

    /**
     * Written once inside load's synchronized block; volatile so another thread reading it without
     * the lock sees the finished pair.
     */
    @Volatile private var loaded: Pair<Map<String, DpiServiceDef>, List<DpiStrategy>>? = null
    @Volatile private var nfqwsLoaded: List<DpiStrategy>? = null

    /** Enabled services keyed by identity: built-ins carry the [BUILTIN_DIGEST] marker,
     *  user lists their stored digest. */
    fun enabledDigests(preferences: RuntimePreferences): Map<String, String> = buildMap {
        if (preferences.dpiYoutube) put("youtube", BUILTIN_DIGEST)
        if (preferences.dpiDiscord) put("discord", BUILTIN_DIGEST)
        // Map put replaces an existing key, so a user list whose key equals a built-in's would
        // replace that built-in's marker.
        preferences.dpiLists.forEach { put(it.key, it.digest) }
    }

    /** The zapret engine uses its own set; otherwise the user's strategies come first,
     *  followed by the built-in ones. */
    fun strategies(context: Context, preferences: RuntimePreferences?): List<DpiStrategy> {
        // The zapret engine ignores the user's custom strategies entirely; with null preferences
        // the result is just the built-in list.
        if (preferences?.dpiEngine == ENGINE_ZAPRET) return nfqwsStrategies(context)
        return (preferences?.dpiStrategies ?: emptyList()) + builtinStrategies(context)
    }

    private val NAMES = mapOf("youtube" to "YouTube", "discord" to "Discord")

    fun builtinServices(context: Context): Map<String, DpiServiceDef> = load(context).first
    private fun builtinStrategies(context: Context): List<DpiStrategy> = load(context).second

    val LIST_KEY = Regex("")
    private val CUSTOM_ID = Regex("^custom-[0-9a-f]{8}$")
    /**
     * Caps how many stored array slots are examined; slots beyond this are ignored, not rejected.
     */
    private const val MAX_CUSTOM_STRATEGIES = 16
    private const val MAX_LISTS = 8
    private const val MAX_NAME = 64
    private const val MAX_LIST_DOMAINS = 256
    /**
     * Written into each user list's probe entry as timeout_ms.
     */
    private const val LIST_PROBE_TIMEOUT_MS = 8000

    /** Short flag keys mapped to the long option names that take a value. */
    private val WITH_VALUE = mapOf(
        "" to "auto", "" to "auto-mode", "" to "cache-ttl",
        "" to "timeout", "" to "proto", "" to "hosts",
        "" to "", "" to "round",
        "" to "split", "" to "disorder",
        "" to "", "" to "disoob", "" to "fake",
        "" to "",
        "" to "ttl", "" to "fake-data",
        "" to "fake-offset", "" to "fake-tls-mod",
        "" to "",
        "" to "mod-http", "" to "tlsrec", "" to "tlsminor",
        "" to "",
        "" to "await-int",
        "" to "ipset", "#" to "comment",
    )
    private val WITHOUT_VALUE = mapOf("" to "no-ipv6", "" to "wait-send", "" to "drop-sack")
    /**
     * Flags in this set are accepted only when their value begins with ':' (checked in parseArgs).
     */
    private val INLINE_ONLY = setOf("", "", "")

    /**
     * validProcessArgs requires exactly this sequence at positions 12 onward of a process command
     * line.
     */
    val VOICE_GROUP = listOf(
        "", "", "", "6", "", "64", "", "",
    )

    /**
     * Only services listed here get UDP voice ports parsed from the asset; others get an empty
     * port list.
     */
    private val VOICE_PACKAGES = mapOf("discord" to listOf("com.discord"))

    /**
     * Removes two entries from the strategy table and adds timeout and await options, so process
     * command lines accept a slightly different flag set than strategies do.
     */
    private val NATIVE_WITH_VALUE = WITH_VALUE - "" - "" +
            ("" to "tcp-timeout") + ("" to "tls-timeout") + ("" to "await-int")

    private fun load(context: Context): Pair<Map<String, DpiServiceDef>, List<DpiStrategy>> {
        // Fast path without locking once the cache is filled.
        loaded?.let { return it }
        synchronized(this) {
            // Re-checked under the lock so two racing first calls parse the assets only once.
            loaded?.let { return it }
            val root = loadAsset(context, SERVICES_ASSET)
            require(root.getInt("schema") == 1)
            val services = BUILTIN_KEYS.associateWith { key ->
                val service = root.getJSONObject(key)
                val suffixes = ArrayList<String>()
                val exact = ArrayList<String>()
                for (matcher in service.getJSONArray("domains").strings()) {
                    when {
                        // Matchers are split into suffix matches and exact matches; any other
                        // prefix aborts loading.
                        matcher.startsWith("domain:") -> suffixes += matcher.removePrefix("domain:")
                        matcher.startsWith("full:") -> exact += matcher.removePrefix("full:")
                        else -> error("Unsupported ByeDPI domain matcher")
                    }
                }
                // Every host must be 1..253 lowercase letters, digits, dots or hyphens, and a
                // service needs between 1 and 256 hosts in total.
                require((suffixes + exact).all { it.validHost() } &&
                    (suffixes.size + exact.size) in 1..MAX_LIST_DOMAINS)
                val probes = service.getJSONArray("probes")
                require(probes.length() in 1..6)
                val packages = VOICE_PACKAGES[key].orEmpty()
                // UDP port ranges only matter for services with voice packages.
                val udpPorts = if (packages.isEmpty()) emptyList() else portRanges(service.optString("udp_ports"))
                DpiServiceDef(
                    key, NAMES.getValue(key),
                    suffixes = suffixes, exact = exact,
                    probes = probes,
                    voicePorts = udpPorts, voicePackages = packages,
                )
            }
            val strategies = loadAsset(context, STRATEGIES_ASSET)
            require(strategies.getInt("schema") == 1)
            val array = strategies.getJSONArray("strategies")
            require(array.length() in 1..64)
            val result = buildList {
                for (index in 0 until array.length()) {
                    val entry = array.getJSONObject(index)
                    val id = entry.getString("")
                    val args = entry.getJSONArray("args").strings()
                    // Built-in ids may not start with custom-, keeping them apart from ids
                    // accepted by CUSTOM_ID.
                    require(id.matches(Regex("")) && !id.startsWith("custom-") &&
                        validStrategyArgs(args))
                    add(DpiStrategy(id, args))
                }
            }
            // Duplicate ids fail the whole load rather than being dropped.
            require(result.map(DpiStrategy::id).toSet().size == result.size)
            return Pair(services, result).also { loaded = it }
        }
    }

    private fun loadAsset(context: Context, path: String): JSONObject =
        context.assets.open(path).use { input ->
            // Refuse oversized asset files.
            val bytes = input.readBytes()
            // Reads the entire asset before checking, then rejects anything over 524288 bytes (512
            // KiB).
            require(bytes.size <= 524288)
            JSONObject(bytes.decodeToString())
        }

    /** nfqws strategies in asset order. */
    private fun nfqwsStrategies(context: Context): List<DpiStrategy> {
        nfqwsLoaded?.let { return it }
        synchronized(this) {
            nfqwsLoaded?.let { return it }
            val bytes = context.assets.open(NFQWS_STRATEGIES_ASSET).use { it.readBytes() }
            require(bytes.size <= 524288)
            val root = JSONObject(bytes.decodeToString())
            require(root.getInt("schema") == 1)
            val array = root.getJSONArray("strategies")
            require(array.length() in 1..64)
            val result = buildList {
                for (index in 0 until array.length()) {
                    val entry = array.getJSONObject(index)
                    val id = entry.getString("")
                    val args = entry.getJSONArray("args").strings()
                    // Ids must be zapret- followed by 1 to 40 lowercase letters, digits or
                    // hyphens; arguments are checked by NfqwsArgs.valid instead of parseArgs.
                    require(id.matches(Regex("^zapret-[a-z0-9-]{1,40}$")) && NfqwsArgs.valid(args))
                    // A blank or missing name is stored as null.
                    add(DpiStrategy(id, args, name = entry.optString("name").ifBlank { null }))
                }
            }
            require(result.map(DpiStrategy::id).toSet().size == result.size)
            return result.also { nfqwsLoaded = it }
        }
    }

    /** Parses arguments into (flag, value) pairs keyed by short flag, or null when any
     *  token is not allowed. */
    private fun parseArgs(
        args: List<String>, withValue: Map<String, String>,
    ): List<Pair<String, String?>>? {
        // Accepts 1 to 64 tokens; anything else is rejected at once.
        if (args.size !in 1..64) return null
        val out = ArrayList<Pair<String, String?>>()
        var index = 0
        while (index < args.size) {
            val token = args[index]
            // Each token must be 1 to 128 printable, non-space ASCII characters.
            if (!token.validValue()) return null
            val flag: String
            val inline: String?
            if (token.startsWith("--")) {
                val name = token.removePrefix("--").substringBefore('=')
                // A long name is looked up among the option names of both tables and turned back
                // into its short key; an unknown name rejects the whole list.
                flag = (withValue.entries + WITHOUT_VALUE.entries)
                    .firstOrNull { it.value == name }?.key ?: return null
                // The inline value is everything after the first '=', or null when there is no
                // '='; "--name=" yields an empty value that later fails validValue.
                inline = token.substringAfter('=', missingDelimiterValue = "")
                    .takeIf { '=' in token }
            } else {
                if (token.length < 2 || token[0] != '-') return null
                flag = token.substring(1, 2)
                // A short token like "-x5" gives flag "x" and inline value "5"; a bare "-x" gives
                // a null inline value.
                inline = token.drop(2).takeIf(String::isNotEmpty)
            }
            if (flag in WITHOUT_VALUE) {
                // A flag that takes no value may not carry one inline.
                if (inline != null) return null
                out += Pair(flag, null)
                index++
                continue
            }
            if (flag !in withValue) return null
            // An inline value consumes one token; otherwise the following token is taken as the
            // value even if it starts with '-', and two tokens are consumed. A missing next token
            // rejects the list.
            val value = inline?.also { index++ } ?: run {
                val next = args.getOrNull(index + 1) ?: return null
                index += 2; next
            }
            if (!value.validValue() || flag in INLINE_ONLY && !value.startsWith(":")) return null
            out += Pair(flag, value)
        }
        return out
    }

    /** Rewrites strategy arguments into the native binary's spelling; arguments that do not
     *  parse are returned unchanged. */
    fun nativeArgs(args: List<String>): List<String> {
        // Unparseable arguments pass through untouched, so callers cannot tell a rewrite from a
        // rejection.
        val parsed = parseArgs(args, WITH_VALUE) ?: return args
        val out = ArrayList<String>()
        for ((flag, value) in parsed) {
            if (value == null) {
                // Flags without values are re-emitted in short form even if they were given in
                // long form.
                out += "-$flag"
                continue
            }
            when (flag) {
                "" -> out += listOf("", value)
                "" -> {
                    // Empty fields become "0". With four fields 1,2,3,4 the first emitted value is
                    // "1:4" and the second "2:3:4"; a single field emits only the first option.
                    // Values with more than four fields are passed through as they are.
                    val fields = value.split(*charArrayOf()).map { it.ifEmpty { "0" } }
                    if (fields.size <= 4) {
                        out += listOf("", listOf(fields[0]).plus(fields.getOrNull(3)?.let { listOf(it) } ?: emptyList()).joinToString(":"))
                        if (fields.size > 1) out += listOf("", fields.drop(1).joinToString(":"))
                    } else out += listOf("", value)
                }
                else -> out += listOf("-$flag", value)
            }
        }
        return out
    }

    /** Services a policy enables: the chosen built-ins and its valid user lists. */
    fun policyDefinitions(context: Context, policy: JSONObject?): Map<String, DpiServiceDef> {
        // A null policy enables nothing, not even built-ins.
        policy ?: return emptyMap()
        val definitions = LinkedHashMap<String, DpiServiceDef>()
        val builtins = builtinServices(context)
        for (key in BUILTIN_KEYS) if (policy.optBoolean(key)) {
            definitions[key] = builtins.getValue(key)
        }
        // Without a lists array only the chosen built-ins are returned.
        val lists = policy.optJSONArray("lists") ?: return definitions
        // Only the first 8 slots are examined, and non-object slots still count toward that limit.
        for (position in 0 until minOf(lists.length(), MAX_LISTS)) {
            val entry = lists.optJSONObject(position) ?: continue
            // Any failure inside, including a missing field or a failed require, drops just this
            // entry.
            runCatching {
                val key = entry.getString("")
                val suffixes = entry.getJSONArray("domains").strings()
                val probe = entry.getString("probe_url")
                // The key must not already be present, which rejects both duplicate lists and keys
                // of enabled built-ins. Unlike parseLists, domains are not deduplicated here.
                require(key.matches(LIST_KEY) && key !in definitions &&
                    suffixes.size in 1..MAX_LIST_DOMAINS && suffixes.all { it.validListHost() } &&
                    probe.validProbeUrl())
                // An invalid or missing name falls back to the key.
                val name = entry.optString("name").takeIf { it.validName() } ?: key
                definitions[key] = listDefinition(key, name, suffixes, probe)
            }
        }
        return definitions
    }

    /**
     * Produces the entry shape policyDefinitions reads back, using the first probe's URL; the
     * digest is not included and is recomputed on parse.
     */
    fun listPolicy(list: DpiServiceDef): JSONObject =
        JSONObject().put("", list.key).put("name", list.name)
            .put("domains", JSONArray(list.suffixes))
            .put("probe_url", list.probes.getJSONObject(0).getString("url"))

    private fun listDefinition(
        key: String, name: String, suffixes: List<String>, probe: String?,
    ): DpiServiceDef {
        // A probe is kept only when its host falls within the list; for example with suffix
        // foo.test, a host of img.foo.test is kept, while bar.test is replaced by the first
        // suffix's https root.
        val probeUrl = probe?.takeIf { probeInList(it, suffixes) } ?: "https://${suffixes.first()}/"
        // The digest covers the domains and the effective probe URL joined by newlines, keeping
        // the first 16 elements of the sha256 result, so any change to either yields a new digest
        // for enabledDigests.
        return DpiServiceDef(
            key = key, name = name, suffixes = suffixes, exact = emptyList(),
            probes = JSONArray().put(JSONObject().put("url", probeUrl)
                .put("min_bytes", 0).put("timeout_ms", LIST_PROBE_TIMEOUT_MS)),
            voicePorts = emptyList(), voicePackages = emptyList(), digest = sha256(
                (suffixes + probeUrl).joinToString("\n").encodeToByteArray(),
            ).take(16), true,
        )
    }

    /** Custom strategies from stored JSON; invalid or duplicate entries are dropped. */
    fun parseCustomStrategies(value: Any?): List<DpiStrategy> {
        // Anything other than a JSONArray yields no strategies.
        val array = value as? JSONArray ?: return emptyList()
        val seen = HashSet<String>()
        return buildList {
            for (position in 0 until minOf(array.length(), MAX_CUSTOM_STRATEGIES)) {
                val parsed = runCatching {
                    val item = array.getJSONObject(position)
                    val id = item.getString("")
                    val name = item.getString("name")
                    val args = item.getJSONArray("args").strings()
                    // Because of short-circuiting, an id is marked seen once it matches CUSTOM_ID,
                    // even if the name or args then fail, so a later entry with the same id is
                    // dropped too.
                    require(id.matches(CUSTOM_ID) && seen.add(id) && name.validName() &&
                        validStrategyArgs(args))
                    DpiStrategy(id = id, args = args, custom = true, name = name)
                }.getOrNull()
                parsed?.let(::add)
            }
        }
    }

    /** Enabled user lists from stored JSON; invalid or duplicate entries are dropped. */
    fun parseLists(value: Any?): List<DpiServiceDef> {
        val array = value as? JSONArray ?: return emptyList()
        val seen = HashSet<String>()
        return buildList {
            for (position in 0 until minOf(array.length(), MAX_LISTS)) {
                val parsed = runCatching {
                    val item = array.getJSONObject(position)
                    // Disabled entries yield null and are skipped, but still count toward the
                    // 8-slot limit.
                    if (item.optBoolean("enabled")) {
                        val key = item.getString("")
                        val name = item.getString("name")
                        // Duplicates are removed before the 1..256 size check.
                        val suffixes = item.getJSONArray("domains").strings().distinct()
                        val probe = item.stringOrNull("probe_url")
                        require(key.matches(LIST_KEY) && seen.add(key) && name.validName() &&
                            suffixes.size in 1..MAX_LIST_DOMAINS && suffixes.all { it.validListHost() } &&
                            (probe == null || probe.validProbeUrl()))
                        listDefinition(key, name, suffixes, probe)
                    } else null
                }.getOrNull()
                parsed?.let(::add)
            }
        }
    }

    private fun probeInList(probe: String, suffixes: List<String>): Boolean {
        // An unparseable URL or one without a host never matches; the host is lowercased before
        // comparison.
        val host = runCatching { URI(probe).host?.lowercase() }.getOrNull() ?: return false
        // A suffix matches either exactly or as a parent domain; the leading dot keeps notfoo.test
        // from matching foo.test.
        return suffixes.any { host == it || host.endsWith(".$it") }
    }

    private fun String.validHost() = length in 1..253 && all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' }
    /**
     * Adds to validHost that a dot is required and every split part is 1..63 characters that do
     * not start or end with '-'.
     */
    private fun String.validListHost() = validHost() && '.' in this &&
        split(*charArrayOf()).all { it.length in 1..63 && !it.startsWith('-') && (it.isEmpty() || it.last() != '-') } &&
        any { !it.isDigit() && it != '.' }
    /**
     * Length is counted in code points, so a name may use up to 64 characters outside the basic
     * plane, and control characters are refused.
     */
    private fun String.validName() = isNotBlank() && codePointCount(0, length) <= MAX_NAME && none(Char::isISOControl)
    /**
     * Only https with a list-valid host, no user info, no fragment, an explicit port in 1..65535
     * if present, and at most 512 characters; parse exceptions count as invalid.
     */
    private fun String.validProbeUrl() = runCatching {
        length <= 512 && URI(this).let { uri ->
            uri.scheme == "https" && uri.rawUserInfo == null && uri.host?.validListHost() == true &&
                (uri.port == -1 || uri.port in 1..65535) && uri.rawFragment == null
        }
    }.getOrDefault(false)
    private fun String.validValue() = length in 1..128 && all { it.code in 33..126 }

    private fun portRanges(value: String): List<IntRange> {
        // An empty or absent udp_ports value gives no ranges.
        if (value.isEmpty()) return emptyList()
        val parsed = value.split(',').map { item ->
            val numbers = item.split(*charArrayOf()).map(String::toInt)
            require(numbers.size in 1..2)
            // A single number such as 443 becomes 443..443; two numbers form an inclusive range.
            numbers.first()..numbers.last()
        }
        // At most 8 ranges, each ascending and within 1..65535; a non-numeric part throws from
        // toInt and aborts load.
        require(parsed.size <= 8 && parsed.all { it.first >= 1 && it.first <= it.last && it.last <= 65535 })
        return parsed
    }

    /** Checks a native process command line: the fixed prefix, the voice group and
     *  arguments the native binary accepts. */
    fun validProcessArgs(args: Array<String>): Boolean {
        // More than 20 tokens are required (12 fixed, 8 voice-group), so at least one strategy
        // token must follow.
        if (args.size <= 12 + VOICE_GROUP.size) return false
        if (args[0] != "ciadpi" || args[1] != "" || args[2] != "" ||
            args[3] != "") return false
        // The port argument must parse as an integer in 1024..65535.
        if (args[4].toIntOrNull()?.let { it in 1024..65535 } != true) return false
        if (args[5] != "" || !Regex("").matches(args[6]) || args[7] != "" ||
            args[8] != "" || !args[9].startsWith("/") ||
            !args[9].endsWith("/dpi-protect.sock") ||
            args[10] != "" || args[11] != "512") return false
        if (args.slice(12 until 12 + VOICE_GROUP.size) != VOICE_GROUP) return false
        // Everything after the voice group is validated with the native flag table.
        return parseArgs(args.drop(12 + VOICE_GROUP.size), NATIVE_WITH_VALUE) != null
    }

    /**
     * Same parse as validStrategyArgs, but returns the (flag, value) pairs, or null when invalid.
     */
    fun parsedStrategyOptions(args: List<String>): List<Pair<String, String?>>? = parseArgs(args, WITH_VALUE)

    fun validStrategyArgs(args: List<String>): Boolean = parseArgs(args, WITH_VALUE) != null
}
