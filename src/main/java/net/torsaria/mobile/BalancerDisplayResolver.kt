/*
 * Turns a manifest of root groups (balancer or warm-failover) and their members, plus a JSON
 * sample of the groups' current selections, into a small JSON object with a display title and an
 * optional flag. The public entry points size-check and parse the raw sample. resolveSample then
 * validates the manifest, builds lookup maps and decides whether the sample is keyed by original
 * or converted tags. Next, resolveRoot walks each root's selections down to concrete members. A
 * warm-failover root found on its backup takes precedence; otherwise the members reached through
 * balancer roots supply the title. All working state is local to a call, and the object itself
 * holds only constants.
 */
package net.torsaria.mobile

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves the display title and flag of the active balancer or warm-failover group
 * from the manifest and an observed groups sample.
 */
internal object BalancerDisplayResolver {

    /**
     * Caps members in the manifest, entries in a sample selection array, loopback and block
     * entries, and members collected per root.
     */
    private const val MAX_MEMBERS = 128
    /**
     * Caps manifest roots, sample groups, converted-tag and fallback maps, and unobservable pools.
     */
    private const val MAX_GROUPS = 64
    private const val MAX_LABEL_CHARS = 160
    private const val MAX_TAG_BYTES = 512
    /**
     * Converted tags are allowed 576 UTF-8 bytes against 512 for ordinary tags.
     */
    private const val MAX_CONVERTED_TAG_BYTES = 576
    /**
     * A flag is emitted only if its UTF-8 form fits in 32 bytes; a regional-indicator pair takes
     * 8.
     */
    private const val MAX_FLAG_BYTES = 32
    /**
     * The sample is rejected before parsing when its UTF-8 form exceeds 1 MiB.
     */
    private const val MAX_RAW_BYTES = 1_048_576

    /**
     * primaryTag is null when absent or invalid, and onBackup can then never be true for this
     * root.
     */
    data class Root(
        val tag: String, val convertedTag: String, val kind: String,
        val primaryTag: String?
    )
    /**
     * location is either two uppercase ASCII letters or null, as enforced in resolveSample.
     */
    data class Member(val title: String, val location: String?)
    /**
     * members keep the order in which the walk first reached them.
     */
    data class ResolvedGroup(
        val kind: String, val onBackup: Boolean,
        val members: List<Pair<String, Member>>
    )

    /**
     * Unavailable marks an unusable sample, while Resolved with a null server means the sample was
     * usable but nothing is shown.
     */
    sealed class Observation {
        data object Unavailable : Observation()
        data class Resolved(val server: JSONObject?) : Observation()
    }

    /**
     * Trims, drops ISO control characters, caps at 160 code points, and returns null when nothing
     * is left.
     */
    private fun cleanText(s: String?): String? {
        if (s == null) return null
        val printable = StringBuilder()
        for (char in s.trim()) if (!char.isISOControl()) printable.append(char)

        // Truncated by code points so a surrogate pair is never split.
        val label = truncateCodePoints(printable.toString(), MAX_LABEL_CHARS)
        return label.takeIf { it.isNotEmpty() }
    }

    /**
     * Maps each letter to a regional indicator offset from U+1F1E6, so 'D' becomes U+1F1E9. This
     * relies on the caller passing only A to Z.
     */
    private fun flagFromIso(code: String): String? {
        if (code == "RB") return "💫"
        return code.map { ch -> String(Character.toChars(0x1F1E6 + (ch - 'A'))) }
            .joinToString("")
    }

    /**
     * Splits a leading emoji from a title, so "🇩🇪 Berlin" becomes ("🇩🇪", "Berlin"). A title
     * without a leading emoji gives (null, title).
     */
    private fun splitLeadingEmoji(title: String): Pair<String?, String> {
        val value = title.trim()
        if (value.isEmpty()) return Pair(null, "")

        val first = value.codePointAt(0)
        // Only the first code point decides whether the title starts with an emoji, using these
        // two ranges.
        val emoji = first in 0x1F000..0x1FAFF || first in 0x2600..0x27BF
        if (!emoji) return Pair(null, value)

        var prefixEnd = Character.charCount(first)
        // Two regional indicators form one flag, so a second one is consumed together with the
        // first.
        if (first in 0x1F1E6..0x1F1FF && prefixEnd < value.length) {
            val second = value.codePointAt(prefixEnd)
            if (second in 0x1F1E6..0x1F1FF) prefixEnd += Character.charCount(second)
        }
        // Absorbs trailing variation selectors, skin-tone modifiers, and each zero-width joiner
        // together with the code point after it.
        while (prefixEnd < value.length) {
            val code = value.codePointAt(prefixEnd)
            prefixEnd += when {
                code == 0xFE0F || code in 0x1F3FB..0x1F3FF ->
                    Character.charCount(code)
                code == 0x200D && prefixEnd + 1 < value.length ->
                    1 + Character.charCount(value.codePointAt(prefixEnd + 1))
                else -> break
            }
        }
        val label = value.substring(prefixEnd).trim()
        // An emoji-only title keeps the whole value as its label and gets no flag.
        if (label.isEmpty()) return Pair(null, value)
        return Pair(value.substring(0, prefixEnd), label)
    }

    /**
     * Returns null for an oversized object rather than trimming it. Entries whose value is not a
     * string, or whose key or value fails validTag, are skipped.
     */
    private fun stringMap(json: JSONObject?, maxEntries: Int,
                          maxValueBytes: Int = MAX_TAG_BYTES): Map<String, String>? {
        if (json == null) return null
        if (json.length() > maxEntries) return null
        val out = HashMap<String, String>(json.length())
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.stringOrNull(key) ?: continue
            if (!validTag(key) || !validTag(value, maxValueBytes)) continue
            out[key] = value
        }
        return out
    }

    /**
     * Unlike stringMap, this keeps the first maxEntries items instead of rejecting a long array.
     */
    private fun stringSet(array: JSONArray?, maxEntries: Int): Set<String>? {
        if (array == null) return null
        val n = array.length().coerceAtMost(maxEntries)
        val out = HashSet<String>(n)
        for (index in 0 until n) {
            val value = array.opt(index) as? String ?: continue
            if (validTag(value)) out.add(value)
        }
        return out
    }

    /**
     * The bound is counted in UTF-8 bytes, not characters.
     */
    private fun validTag(s: String, maxBytes: Int = MAX_TAG_BYTES): Boolean =
        s.isNotEmpty() && s.toByteArray(Charsets.UTF_8).size <= maxBytes

    /**
     * Depth-first walk from one root through nested group selections to member tags. Any failure
     * along the way makes the whole root resolve to null.
     */
    private fun resolveRoot(
        root: Root, selectedByGroup: Map<String, JSONObject>, remapped: Boolean,
        members: Map<String, Member>,
        poolFirst: Boolean, loopback: Map<String, String>,
        fallback: Map<String, String>, unobservable: Set<String>, blocks: Set<String>
    ): ResolvedGroup? {
        // Shared across the whole walk, so every entered tag costs one unit whatever its depth.
        var budget = 8192
        var blocked = false
        // Holds tags on the current walk stack. Reaching a tag already on it fails, which rejects
        // cycles.
        val path = HashSet<String>()
        val out = LinkedHashMap<String, Member>()
        // Declared ahead of time because resolveGroup and resolveTarget call each other.
        lateinit var resolveGroup: (String) -> Boolean

        fun enter(tag: String): Boolean {
            // Fails when the budget is spent, when more than 128 members have been collected, or
            // when the tag is already on the path.
            if (budget == 0 || out.size > MAX_MEMBERS || !path.add(tag)) return false
            budget -= 1
            return true
        }

        // In bridge-pool mode a tag ending in the primary plus "-" also counts, so primary "a"
        // matches "pool-a-".
        fun matchesTag(tag: String, backup: String): Boolean =
            tag == backup || (poolFirst && tag.endsWith("$backup-"))

        fun resolveTarget(tag: String): Boolean {
            // A blocked tag is recorded and treated as success without adding a member.
            if (tag in blocks) {
                blocked = true
                return true
            }
            // In remapped mode a target named in the sample is treated as a nested group, and
            // resolveGroup performs its own enter.
            if (remapped && tag in selectedByGroup) return resolveGroup(tag)
            if (!enter(tag)) return false
            val member = members[tag]
            // In original mode only, a non-member tag may be redirected through the loopback map
            // to a group.
            if (member != null) out[tag] = member else {
                if (remapped) return false
                val backup = loopback[tag] ?: return false
                if (!resolveGroup(backup)) return false
            }
            path.remove(tag)
            return true
        }

        // Needs a sample entry of kind "pool" or "selected" holding at most 128 entries.
        // Unobservable pools fail only in original mode. An empty selection follows the fallback
        // map (original mode only), and every listed string must itself resolve.
        resolveGroup = group@{ tag ->
            if (!enter(tag)) return@group false
            val selection = selectedByGroup[tag]
            val kind = selection?.stringOrNull("kind")
            val selected = selection?.optJSONArray("selected")
            if (selection == null || (kind != "pool" && kind != "selected") ||
                selected == null || selected.length() > MAX_MEMBERS ||
                (!remapped && kind == "pool" && tag in unobservable)
            ) return@group false
            if (selected.length() == 0) {
                val backup = if (remapped) null else fallback[tag]
                if (backup == null || !resolveTarget(backup)) return@group false
            } else {
                for (index in 0 until selected.length()) {
                    val value = selected.opt(index) as? String
                    if (value.isNullOrEmpty() || !resolveTarget(value)) return@group false
                }
            }
            path.remove(tag)
            true
        }

        // Starts from the converted tag when the sample uses converted keys.
        if (!resolveGroup(if (remapped) root.convertedTag else root.tag) || out.isEmpty() ||
            out.size > MAX_MEMBERS) return null

        // A balancer that reaches any blocked tag is dropped entirely.
        if (root.kind == "balancer" && blocked) return null

        // A non-balancer group is on its backup when none of its resolved members is the primary.
        val onBackup = root.kind != "balancer" && !blocked && root.primaryTag != null &&
            out.keys.none { matchesTag(it, root.primaryTag) }
        return ResolvedGroup(
            root.kind, onBackup,
            out.mapNotNull { (tag, value) -> Pair(tag, value) }
        )
    }

    /**
     * Returns null for null, empty, oversized or unparseable input. Unlike resolveObservation, it
     * does not require a revision.
     */
    fun resolve(manifest: JSONObject?, rawStats: String?): JSONObject? {
        val raw = rawStats ?: return null
        if (manifest == null || raw.isEmpty()) return null
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_RAW_BYTES) return null
        val server = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return resolveSample(manifest, server)
    }

    /** Returns [Observation.Unavailable] for malformed samples and samples without a revision. */
    fun resolveObservation(manifest: JSONObject?, rawStats: String?): Observation {
        val raw = rawStats ?: return Observation.Unavailable
        if (manifest == null || raw.isEmpty()) return Observation.Unavailable
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_RAW_BYTES) return Observation.Unavailable
        val server = runCatching { JSONObject(raw) }.getOrNull() ?: return Observation.Unavailable
        // The revision must be present and non-null; its value is not read.
        if (!server.has("revision") || server.isNull("revision")) return Observation.Unavailable
        return Observation.Resolved(resolveSample(manifest, server))
    }

    private fun resolveSample(manifest: JSONObject, server: JSONObject): JSONObject? {
        val roots = manifest.optJSONArray("roots") ?: return null
        val memberManifest = manifest.optJSONObject("members") ?: return null
        // Any invalid root rejects the whole manifest, while invalid members are only skipped
        // below.
        if (roots.length() == 0 || roots.length() > MAX_GROUPS ||
            memberManifest.length() == 0 ||
            memberManifest.length() > MAX_MEMBERS) return null

        val parsedRoots = ArrayList<Root>(roots.length())
        for (index in 0 until roots.length()) {
            val root = roots.optJSONObject(index) ?: return null
            val tag = root.stringOrNull("tag") ?: return null
            if (!validTag(tag)) return null
            val converted = root.stringOrNull("converted_tag") ?: return null
            if (!validTag(converted, MAX_CONVERTED_TAG_BYTES)) return null
            val kind = root.stringOrNull("kind") ?: return null
            if (kind != "balancer" && kind != "warm_failover") return null
            // An invalid primary_tag becomes null instead of failing the root.
            parsedRoots += Root(tag, converted, kind, root.stringOrNull("primary_tag")?.takeIf(::validTag))
        }
        val parsedMembers = HashMap<String, Member>(memberManifest.length())
        val memberKeys = memberManifest.keys()
        while (memberKeys.hasNext()) {
            val tag = memberKeys.next()
            if (!validTag(tag)) continue
            val member = memberManifest.optJSONObject(tag) ?: continue
            val title = cleanText(member.stringOrNull("title")) ?: continue
            // " de " becomes "DE"; anything other than two ASCII letters becomes null.
            val location = member.stringOrNull("location")?.trim()?.uppercase(Locale.ROOT)
                ?.takeIf { it.length == 2 && it.all { ch -> ch in 'A'..'Z' } }
            parsedMembers[tag] = Member(title, location)
        }
        if (parsedMembers.isEmpty()) return null

        val bridgePool = manifest.optBoolean("is_bridge_pool", false)
        val converted = stringMap(
            manifest.optJSONObject("converted_tags"), MAX_GROUPS, MAX_CONVERTED_TAG_BYTES
        )?.toMutableMap() ?: mutableMapOf()
        // Without an explicit converted_tags map, the map is built from each root's converted tag.
        if (converted.isEmpty()) parsedRoots.forEach { converted[it.tag] = it.convertedTag }

        val loopback = stringMap(manifest.optJSONObject("loopbacks"), MAX_MEMBERS) ?: emptyMap()
        val fallback = stringMap(manifest.optJSONObject("fallbacks"), MAX_GROUPS) ?: emptyMap()
        val unobservable = stringSet(manifest.optJSONArray("unobservable_pools"), MAX_GROUPS) ?: emptySet()
        val blocks = stringSet(manifest.optJSONArray("block_tags"), MAX_MEMBERS) ?: emptySet()

        val groupsArray = server.optJSONArray("groups") ?: return null
        if (groupsArray.length() > MAX_GROUPS) return null
        val selections = HashMap<String, JSONObject>(groupsArray.length())
        for (index in 0 until groupsArray.length()) {
            val selection = groupsArray.optJSONObject(index) ?: return null
            val tag = selection.stringOrNull("tag") ?: return null
            if (!validTag(tag, MAX_CONVERTED_TAG_BYTES)) return null
            // A duplicate tag in the sample rejects the whole sample.
            if (selections.put(tag, selection) != null) return null
        }

        // The sample is keyed either by the original tags or by the converted tags.
        val remapped = !(selections.size == converted.size && converted.keys.all(selections::containsKey))
        // In remapped mode the sizes must match and every converted value must be a sample tag.
        // With {a→A, b→B} and sample tags {A, B}, the walk proceeds with converted keys.
        if (remapped && selections.size != converted.size) return null
        if (remapped && converted.values.any { it !in selections }) return null

        // Roots that fail resolution are dropped silently.
        val resolved = parsedRoots.mapNotNull { root ->
            resolveRoot(root, selections, remapped, parsedMembers, bridgePool, loopback, fallback, unobservable, blocks)
        }
        // The first warm-failover root on its backup wins and is titled from its first member with
        // a fixed prefix.
        resolved.firstOrNull { it.kind == "warm_failover" && it.onBackup }?.let { reserve ->
            val member = reserve.members.firstOrNull()?.second ?: return null
            val (flag, name) = splitLeadingEmoji(member.title)
            // A location-derived flag takes precedence over an emoji prefix taken from the title.
            val finalFlag = member.location?.let { flagFromIso(it) } ?: flag
            val label = truncateCodePoints("Резерв · $name", 128)
            return JSONObject().put("title", label).also {
                finalFlag?.takeIf { flag ->
                    flag.toByteArray(Charsets.UTF_8).size <= MAX_FLAG_BYTES
                }?.let { flag -> it.put("flag", flag) }
            }
        }

        // Members reached through several balancers are counted once, in first-reached order.
        val reachable = LinkedHashMap<String, Member>()
        resolved.filter { it.kind == "balancer" }.forEach { group ->
            group.members.forEach { member ->
                reachable.putIfAbsent(member.first, member.second)
            }
        }
        val primary = reachable.values.firstOrNull() ?: return null
        val (flag, name) = splitLeadingEmoji(primary.title)
        val finalFlag = primary.location?.let { flagFromIso(it) } ?: flag
        // Counts the other distinct members, so three reachable members give " +2".
        val suffix = if (reachable.size > 1) " +${reachable.size - 1}" else ""
        val label = truncateCodePoints(name + suffix, 128)
        if (label.isEmpty()) return null
        return JSONObject().put("title", label).also {
            finalFlag?.takeIf { flag ->
                flag.toByteArray(Charsets.UTF_8).size <= MAX_FLAG_BYTES
            }?.let { flag -> it.put("flag", flag) }
        }
    }

    /** Truncates [text] to at most [limit] code points; used by [cleanText]. */
    internal fun truncateCodePoints(text: String, limit: Int): String {
        // A UTF-16 length within the limit means the code-point count is too.
        if (text.length <= limit) return text
        var end = 0
        var count = 0
        // Advances one whole code point per step, so each surrogate pair counts once.
        while (end < text.length && count < limit) {
            end += Character.charCount(text.codePointAt(end))
            count += 1
        }
        return text.substring(0, end)
    }
}
