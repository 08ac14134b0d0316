/*
 * Picks the config group for the current network from the snapshot's "network_auto" rules, checks
 * snapshots before use, and builds a trimmed copy that keeps only what that choice reads. groupFor
 * walks SSID rules, then SIM rules, then the per-kind direct flag and group, and resolves a rule's
 * key through groups(). A null result means a direct connection. validate checks that every rule
 * key names exactly one group and that each CIDR and router entry parses, which lets groupFor call
 * first() and cidr() without guarding. decisionCopy keeps the rules and flags but reduces each
 * group to its selection key, so groupFor returns the trimmed groups when given the copy.
 */
package net.torsaria.mobile

import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

// Автовыбор конфигов по сети: правила SSID/SIM, прямое подключение и проверка снимка.
object NetworkAutoPolicy {
    // Подсеть из правила: адрес сети и длина префикса.
    class Cidr(val bytes: ByteArray, val prefix: Int) {
        /**
         * Compares only the leading prefix bits byte by byte. For example, with prefix 20, byte 2
         * gets bits 4 and mask 0xf0, and byte 3 gets bits 0 and mask 0, so that byte is ignored.
         */
        fun contains(address: InetAddress): Boolean {
            val value = address.address
            // An IPv4 rule never matches an IPv6 address, and an IPv6 rule never matches an IPv4
            // one.
            if (bytes.size != value.size) return false
            for (i in bytes.indices) {
                val bits = (prefix - i * 8).coerceIn(0, 8)
                // The infix calls run left to right, as (0xff shl (8 - bits)) and 0xff. This keeps
                // the mask within one byte and also drops the sign extension from toInt().
                val mask = if (bits == 0) 0 else 0xff shl (8 - bits) and 0xff
                if ((bytes[i].toInt() and mask) != (value[i].toInt() and mask)) return false
            }
            return true
        }
    }

    // Выбирает группу для текущей сети; null означает прямое подключение без VPN.
    fun groupFor(snapshot: JSONObject, kind: String?, ssid: String?, wifiOpen: Boolean?, addresses: List<InetAddress>, cellSubscriptionId: Int?, protectedRouters: Set<RouterPresenceProbe.Spec> = emptySet()): JSONObject? {
        // With no network_auto section, the whole snapshot is the group.
        val root = snapshot.optJSONObject("network_auto") ?: return snapshot
        var needsOpenWifiRegistration = false
        if (kind == "wifi") {
            val rules = root.array("ssid_rules")
            // Rules are tried in order, and the first rule whose conditions all hold decides the
            // result.
            for (index in 0 until rules.length()) {
                val rule = rules.getJSONObject(index)
                val ruleSsid = rule.getString("ssid")
                val ruleCidr = rule.stringOrNull("local_cidr")
                val ruleRouter = rule.optJSONObject("router")
                val routerSpec = ruleRouter?.let { runCatching { validateRouter(it) }.getOrNull() }
                // A rule with a valid router spec only applies when that router is among the
                // protected routers passed in.
                if (routerSpec != null && routerSpec !in protectedRouters) continue
                // An empty SSID matches any network, including an unknown SSID.
                if (ruleSsid.isNotEmpty() && ruleSsid != ssid) continue
                if (ruleCidr != null) {
                    // Без адресов правило с подсетью не применяется.
                    if (addresses.isEmpty() || addresses.none { cidr(ruleCidr).contains(it) }) continue
                }
                // An open_wifi rule needs wifiOpen to be exactly true. Both false and null skip
                // the rule, so later rules can still match.
                if (rule.optBoolean("open_wifi") && wifiOpen != true) {
                    // Открытость сети ещё неизвестна: решение пока не окончательное.
                    if (wifiOpen == null) needsOpenWifiRegistration = true
                    continue
                }
                if (rule.optBoolean("direct")) {
                    // Example: an open_wifi rule is skipped because wifiOpen is null, and a later
                    // direct rule then matches. The result is the wifi group or the snapshot
                    // instead of null until openness is known.
                    return vpnUnlessUnresolved(needsOpenWifiRegistration, root, snapshot)
                }
                val key = rule.getString("key")
                // The key was checked by validate to name a group. An unchecked snapshot with an
                // unknown key makes first() throw.
                return groups(snapshot).first { it.getJSONObject("selection").getString("key") == key }
            }
        }
        if (kind == "cellular" && cellSubscriptionId != null) {
            val rules = root.array("sim_rules")
            for (index in 0 until rules.length()) {
                val rule = rules.getJSONObject(index)
                // The first SIM rule with the same subscription ID wins. An unmatched ID falls
                // through to the cellular flag and group.
                if (rule.getInt("subscription_id") == cellSubscriptionId) {
                    val key = rule.getString("key")
                    return groups(snapshot).first { it.getJSONObject("selection").getString("key") == key }
                }
            }
        }
        // The flag key is built from kind, such as "wifi_direct". The open-WiFi flag can only be
        // set in the wifi branch, so cellular always gets null here.
        if (kind != null && root.optBoolean(kind + "_direct")) return vpnUnlessUnresolved(needsOpenWifiRegistration, root, snapshot)
        // Группа по типу сети, иначе сам снимок.
        return kind?.let(root::optJSONObject) ?: snapshot
    }
    // Прямое подключение (null); пока открытость WiFi не выяснена — группа wifi или снимок.
    private fun vpnUnlessUnresolved(needsOpenWifiRegistration: Boolean, root: JSONObject, snapshot: JSONObject): JSONObject? = when {
        // Null here means a direct connection.
        !needsOpenWifiRegistration -> null
        root.optJSONObject("wifi") != null -> root.optJSONObject("wifi")!!
        else -> snapshot
    }

    // Есть ли прямое подключение для типа сети или в правиле SSID.
    fun hasDirect(snapshot: JSONObject): Boolean {
        val root = snapshot.optJSONObject("network_auto") ?: return false
        val rules = root.array("ssid_rules")
        // The per-kind flags are checked before scanning the rules.
        if (root.optBoolean("wifi_direct") || root.optBoolean("cellular_direct")) return true
        for (index in 0 until rules.length()) if (rules.getJSONObject(index).optBoolean("direct")) return true
        return false
    }
    // Есть ли правила для открытых WiFi-сетей.
    fun hasOpenWifiRules(snapshot: JSONObject?): Boolean {
        val rules = snapshot?.optJSONObject("network_auto")?.optJSONArray("ssid_rules") ?: return false
        // Uses optJSONObject so that non-object entries are skipped rather than throwing.
        for (index in 0 until rules.length()) if (rules.optJSONObject(index)?.optBoolean("open_wifi") == true) return true
        return false
    }
    // Есть ли правила с непустым SSID.
    fun hasSsidRules(snapshot: JSONObject?): Boolean {
        val rules = snapshot?.optJSONObject("network_auto")?.optJSONArray("ssid_rules") ?: return false
        // A missing "ssid" gives an empty string from optString and does not count.
        for (index in 0 until rules.length()) if (!rules.optJSONObject(index)?.optString("ssid").isNullOrEmpty()) return true
        return false
    }
    // Есть ли правила с роутером.
    fun hasRouterRules(snapshot: JSONObject?): Boolean {
        val rules = snapshot?.optJSONObject("network_auto")?.optJSONArray("ssid_rules") ?: return false
        for (index in 0 until rules.length()) if (rules.optJSONObject(index)?.optJSONObject("router") != null) return true
        return false
    }
    // Есть ли правила по SIM.
    fun hasSimRules(snapshot: JSONObject?): Boolean = (snapshot?.optJSONObject("network_auto")?.optJSONArray("sim_rules")?.length() ?: 0) > 0
    // Корректные описания роутеров из правил; некорректные пропускаются.
    fun routerSpecs(snapshot: JSONObject?): List<RouterPresenceProbe.Spec> {
        val rules = snapshot?.optJSONObject("network_auto")?.optJSONArray("ssid_rules") ?: return emptyList()
        // A router that fails validation yields null and is dropped by mapNotNull.
        return (0 until rules.length()).mapNotNull { index ->
            rules.optJSONObject(index)?.optJSONObject("router")?.let { router -> runCatching { validateRouter(router) }.getOrNull() }
        }
    }
    // SSID: от 1 до 32 байт UTF-8 без управляющих символов.
    fun validSsid(value: String): Boolean {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // canEncode rejects strings with unpaired surrogates. Example: 16 Cyrillic letters take 32
        // bytes and pass, while 17 take 34 and fail.
        return bytes.size in 1..32 && Charsets.UTF_8.newEncoder().canEncode(value) && value.none(Char::isISOControl)
    }
    /**
     * Throws IllegalArgumentException, or a JSON exception for a wrongly typed field, on the first
     * problem found. It returns normally only for a usable snapshot.
     */
    fun validate(snapshot: JSONObject) {
        validateFailover(snapshot)
        // isNull is true both for a missing key and for JSON null.
        if (snapshot.isNull("network_auto")) return
        val root = snapshot.getJSONObject("network_auto")
        listOf("wifi_direct", "cellular_direct").forEach { key -> if (root.has(key) && root.opt(key) !is Boolean) throw IllegalArgumentException("Некорректное действие для сети") }
        // A kind may have either a direct flag set or a group object, never both.
        listOf("wifi", "cellular").forEach { key -> if (!root.isNull(key) && root.opt(key) !is JSONObject) throw IllegalArgumentException("Некорректная группа автовыбора"); if (root.optBoolean(key + "_direct") && !root.isNull(key)) throw IllegalArgumentException("Действие сети содержит лишний конфиг") }
        val wifi = root.array("ssid_rules")
        val sims = root.array("sim_rules")
        val groups = root.array("groups")
        // The caps are 8 SSID rules, 8 SIM rules and 16 extra groups.
        if (wifi.length() > 8 || sims.length() > 8 || groups.length() > 16) throw IllegalArgumentException("Слишком много правил автовыбора по сети")
        val configKeys = LinkedHashSet<String>()
        // groups() includes the snapshot itself. Every selection key must be non-empty and unique
        // across all groups, and each group needs 1 to 8 candidates.
        for (group in this.groups(snapshot)) {
            val key = group.getJSONObject("selection").getString("key")
            if (key.isEmpty() || !configKeys.add(key) || group.getJSONArray("candidates").length() !in 1..8) throw IllegalArgumentException("Некорректная группа автовыбора")
        }
        val wifiKeys = mutableSetOf<List<String?>>()
        for (index in 0 until wifi.length()) {
            val rule = wifi.getJSONObject(index)
            if (rule.opt("ssid") !is String || rule.has("direct") && rule.opt("direct") !is Boolean || rule.has("open_wifi") && rule.opt("open_wifi") !is Boolean || !rule.isNull("local_cidr") && rule.opt("local_cidr") !is String || !rule.isNull("router") && rule.opt("router") !is JSONObject) throw IllegalArgumentException("")
            val ssid = rule.getString("ssid")
            val cidr = rule.stringOrNull("local_cidr")
            val openWifi = rule.optBoolean("open_wifi")
            val routerSpec = rule.optJSONObject("router")?.let(::validateRouter)
            // Parsed only so that an invalid subnet throws here and not later in groupFor.
            cidr?.let { this.cidr(it) }
            // The rule is rejected if it has an invalid non-empty SSID, or no condition at all, or
            // the same SSID, subnet, open flag and router ID as an earlier rule. It is also
            // rejected if it is direct and still has a key, or not direct with a key that names no
            // group.
            if ((ssid.isNotEmpty() && !validSsid(ssid)) || ssid.isEmpty() && cidr == null && !openWifi && routerSpec == null || !wifiKeys.add(listOf(ssid, cidr, openWifi.toString(), routerSpec?.id)) || (rule.optBoolean("direct") && !rule.isNull("key")) || (!rule.optBoolean("direct") && rule.stringOrNull("key") !in configKeys)) throw IllegalArgumentException("")
        }
        val simIds = mutableSetOf<Int>()
        for (index in 0 until sims.length()) {
            val rule = sims.getJSONObject(index)
            val rawId = rule.opt("subscription_id")
            // Integers parsed by org.json arrive as Int or Long, so a value such as 1.0 or "1" is
            // rejected.
            if (rawId !is Int && rawId !is Long) throw IllegalArgumentException("Некорректное правило автовыбора SIM")
            val id = (rawId as Number).toLong()
            // This bound keeps later getInt reads in range. Accepted IDs run from 0 to
            // Int.MAX_VALUE - 1, with no duplicates.
            if (id < 0 || id >= Int.MAX_VALUE || !simIds.add(id.toInt()) || rule.stringOrNull("key") !in configKeys) throw IllegalArgumentException("Некорректное правило автовыбора SIM")
        }
    }
    // Копия снимка только с ключами выбора, поколением и правилами сети.
    fun decisionCopy(snapshot: JSONObject): JSONObject {
        // A missing generation is stored as 0.
        val copy = decisionCopyKeyOnly(snapshot).put("generation", snapshot.optLong("generation"))
        val root = snapshot.optJSONObject("network_auto") ?: return copy
        val network = JSONObject()
        listOf("wifi_direct", "cellular_direct").forEach { key -> if (root.has(key)) network.put(key, root.get(key)) }
        listOf("wifi", "cellular").forEach { key -> root.optJSONObject(key)?.let { network.put(key, decisionCopyKeyOnly(it)) } }
        // The toString round trip gives a deep copy, so changing the copy's rules leaves the
        // source untouched.
        if (root.has("ssid_rules")) network.put("ssid_rules", JSONArray(root.array("ssid_rules").toString()))
        if (root.has("sim_rules")) network.put("sim_rules", JSONArray(root.array("sim_rules").toString()))
        if (root.has("groups")) {
            val groups = root.array("groups")
            val stripped = JSONArray()
            for (index in 0 until groups.length()) {
                stripped.put(decisionCopyKeyOnly(groups.getJSONObject(index)))
            }
            network.put("groups", stripped)
        }
        // Failover groups are not carried over, so groups() on the copy lists only the snapshot
        // and the network groups.
        return copy.put("network_auto", network)
    }
    // Оставляет только selection.key.
    private fun decisionCopyKeyOnly(snapshot: JSONObject): JSONObject = JSONObject().put("selection", JSONObject().put("key", snapshot.getJSONObject("selection").getString("key")))

    // Снимок, группы автовыбора по сети и резервные группы.
    fun groups(snapshot: JSONObject): List<JSONObject> {
        // The order is: snapshot, wifi group, cellular group, extra groups, failover groups.
        val result = mutableListOf(snapshot)
        val root = snapshot.optJSONObject("network_auto")
        if (root != null) {
            listOf("wifi", "cellular").forEach { key -> root.optJSONObject(key)?.let(result::add) }
            val groups = root.array("groups")
            repeat(groups.length()) { index -> groups.getJSONObject(index).let(result::add) }
        }
        snapshot.optJSONObject("failover")?.optJSONArray("groups")?.let { failover -> repeat(failover.length()) { index -> result.add(failover.getJSONObject(index)) } }
        return result
    }
    // Резервные конфиги: от 1 до 3 групп, без автовыбора по сети и динамического конфига.
    private fun validateFailover(snapshot: JSONObject) {
        if (snapshot.isNull("failover")) return
        // Failover cannot be combined with network_auto or dynamic_config.
        if (!snapshot.isNull("network_auto") || !snapshot.isNull("dynamic_config")) throw IllegalArgumentException("Резервные конфиги несовместимы с автовыбором конфига")
        val groups = (snapshot.opt("failover") as? JSONObject)?.opt("groups") as? JSONArray
        // Failover needs 1 to 3 groups, and every entry must be an object.
        if (groups == null || groups.length() !in 1..3 || (0 until groups.length()).any { groups.opt(it) !is JSONObject }) throw IllegalArgumentException("Некорректные резервные конфиги")
        val keys = mutableSetOf<String>()
        // Since network_auto is absent here, the list is the snapshot plus the failover groups.
        // Their keys must be unique, with 1 to 8 candidates each.
        for (group in this.groups(snapshot)) {
            val key = group.getJSONObject("selection").getString("key")
            if (key.isEmpty() || !keys.add(key) || group.getJSONArray("candidates").length() !in 1..8) throw IllegalArgumentException("Некорректные резервные конфиги")
        }
    }
    // Проверяет описание роутера в правиле сети.
    private fun validateRouter(value: JSONObject): RouterPresenceProbe.Spec {
        // Any key outside the allowed set fails.
        if (value.keys().asSequence().any { it !in setOf("", "public_key", "name", "address", "port") }) throw IllegalArgumentException("Некорректные параметры роутера в правиле сети")
        val id = value.stringOrNull("") ?: throw IllegalArgumentException("Некорректный идентификатор роутера")
        val key = value.stringOrNull("public_key") ?: throw IllegalArgumentException("Некорректный ключ проверки роутера")
        if (!RouterPresenceProbe.validRouterId(id)) throw IllegalArgumentException("Некорректный идентификатор роутера")
        if (RouterPresenceProbe.decodePublicKey(key) == null) throw IllegalArgumentException("Некорректный ключ проверки роутера")
        // The name is only checked: it must not be blank, must be at most 80 code points and must
        // have no control characters. It is not stored in the Spec.
        value.stringOrNull("name")?.let { name -> if (name.isBlank() || name.codePointCount(0, name.length) > 80 || name.any(Char::isISOControl)) throw IllegalArgumentException("Некорректное название роутера") }
        value.stringOrNull("address")?.let { address -> if (!RouterPresenceProbe.isPrivateIpv4(address)) throw IllegalArgumentException("Адрес роутера должен принадлежать локальной сети") }
        // An absent or null port uses the default. Otherwise it must be an Int from 1 to 65535.
        val port = if (value.isNull("port")) RouterPresenceProbe.DEFAULT_PORT else value.opt("port").let { raw -> if (raw is Int && raw in 1..65_535) raw else throw IllegalArgumentException("Некорректный порт панели роутера") }
        return RouterPresenceProbe.Spec(id, key, value.stringOrNull("address"), port)
    }

    // Разбирает «адрес/префикс»; биты хоста в адресе должны быть нулевыми.
    private fun cidr(value: String): Cidr {
        // A long input is rejected before it is split or resolved.
        if (value.length > 64) throw IllegalArgumentException("Некорректная подсеть")
        val parts = value.split('/')
        if (parts.size != 2 || parts[0].isEmpty()) throw IllegalArgumentException("Некорректная подсеть")
        val bytes = if (':' in parts[0]) {
            // IPv6: допускаются только символы адреса, чтобы не было DNS-разрешения имени.
            if (parts[0].any { it !in "0123456789abcdefABCDEF:." }) throw IllegalArgumentException("Некорректная подсеть")
            // Literals that resolve to a 4-byte address are rejected, so an IPv6 rule always holds
            // 16 bytes.
            InetAddress.getByName(parts[0]).address.takeIf { it.size == 16 } ?: throw IllegalArgumentException("")
        } else {
            val octets = parts[0].split('.')
            if (octets.size != 4) throw IllegalArgumentException("")
            // Each octet must be canonical decimal from 0 to 255. "01" and "+1" fail because they
            // do not equal the number printed back.
            octets.map { octet -> octet.toIntOrNull()?.takeIf { it in 0..255 && it.toString() == octet }?.toByte() ?: throw IllegalArgumentException("") }.toByteArray()
        }
        // The prefix must be canonical and from 0 to 32 for IPv4, or from 0 to 128 for IPv6.
        val prefix = parts[1].toIntOrNull()?.takeIf { it in 0..bytes.size * 8 && it.toString() == parts[1] } ?: throw IllegalArgumentException("Некорректный префикс подсети")
        if (bytes.indices.any { i -> val bits = (8 - (prefix - i * 8)).coerceIn(0, 8); val mask = (1 shl bits) - 1; (bytes[i].toInt() and mask) != 0 }) throw IllegalArgumentException("Укажите адрес сети")
        return Cidr(bytes, prefix)
    }
    /**
     * A missing array counts as empty, but a value that is not an array still throws.
     */
    private fun JSONObject.array(name: String) = if (has(name)) getJSONArray(name) else JSONArray()
}
