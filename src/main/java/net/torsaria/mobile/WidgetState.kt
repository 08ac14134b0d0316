/*
 * Builds the WidgetCard that a home-screen widget or tile shows by combining the app's
 * actions.json (sign-in flag, config catalog, selection, recents, network-auto binding) with the
 * VPN service status and the extension status JSON nested inside it. load first derives a
 * WidgetPhase from the status. It then finds the connected target by hashing the extension's
 * selection_key and comparing the result with target ids. After that it branches in a fixed order:
 * pinned widget, network pause, user pause, sleep, network-auto, empty catalog, then the general
 * card. Every recents list goes through stableRecents, which stores the ids under a binding hash
 * so that a busy phase keeps showing the earlier list. actionsView caches the parsed actions in a
 * soft reference, keyed by the SHA-256 of the file bytes.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.SoftReference
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets.UTF_8

internal object WidgetState {
    /**
     * Path handed to PrivateStore; stableRecents writes it, and clearRecents deletes it, which
     * also happens on every signed-out load.
     */
    private const val RECENTS = "Widgets/recent-projection.json"
    /**
     * Accepts exactly 64 lowercase hex characters; uppercase letters or any other length fail
     * validId.
     */
    private val opaqueId = Regex("[a-f0-9]{64}")
    /**
     * Built once when the object initialises; target only accepts a location whose upper-cased
     * two-letter code is in this set.
     */
    private val isoCountries = Locale.getISOCountries().toHashSet()
    /**
     * Volatile so that a cache published on one thread is seen on others; once the soft reference
     * is cleared, actionsView simply parses the file again.
     */
    @Volatile private var parsedActions: SoftReference<ParsedActions>? = null
    /**
     * The digest ties the cached object to the exact file bytes; callers receive this cached
     * JSONObject instance itself.
     */
    class ParsedActions(val digest: ByteArray, val value: JSONObject)

    /**
     * A tile is never pinned, so it skips the pinned branch and gets one of the general cards.
     */
    fun loadTile(context: Context): WidgetCard = load(context, false, null)

    /**
     * The pinned selection is read only for a pinned widget, so a pinned widget with nothing pinned
     * and a tile both pass null.
     */
    fun load(context: Context, pinned: Boolean, widgetId: Int): WidgetCard =
        load(context, pinned, if (pinned) WidgetPins.read(context, widgetId) else null)

    private fun load(context: Context, pinned: Boolean, selection: String?): WidgetCard {
        val actions = actionsView(context)
        /**
         * Stored recents are deleted before the signed-out card returns, so a later sign-in starts
         * from an empty recents file.
         */
        if (!actions.optBoolean("authenticated")) {
            clearRecents(context)
            return WidgetCard(null, "TorsaRia VPN", WidgetPhase.SIGNED_OUT.status, WidgetPhase.SIGNED_OUT, false, null, null, false, true)
        }
        val catalog = catalog(actions)
        val status = TorsaRiaVpnService.status(context)
        /**
         * extensionStatus is a JSON string inside the status; if it fails to parse, extension is
         * null, which rules out WAITING and SWITCHING and leaves connectedId null.
         */
        val extension = status.stringOrNull("extensionStatus")?.let { runCatching { JSONObject(it) }.getOrNull() }
        val phase = when (status.optString("status")) {
            "connected" -> WidgetPhase.CONNECTED
            "connecting", "reasserting" -> when {
                // For example, "reasserting" where isWaitingForNetwork accepts the extension maps
                // to WAITING; any other reasserting or connecting state maps to SWITCHING or
                // CONNECTING by the extension phase.
                isWaitingForNetwork(status, extension) -> WidgetPhase.WAITING
                extension?.optString("phase") in setOf("switching", "candidate_starting", "candidate_failed") -> WidgetPhase.SWITCHING
                else -> WidgetPhase.CONNECTING
            }
            "disconnecting" -> WidgetPhase.DISCONNECTING
            else -> when {
                // The network-rule pause is checked before the held pause; a held pause whose
                // stopReason is neither user-pause nor sleep maps to DISCONNECTED.
                status.optBoolean("networkRulePaused") -> WidgetPhase.NETWORK_PAUSED
                status.optBoolean("pauseHeld") && status.stringOrNull("stopReason") == "user-pause" -> WidgetPhase.PAUSED
                status.optBoolean("pauseHeld") && status.stringOrNull("stopReason") == "sleep" -> WidgetPhase.SLEEPING
                else -> WidgetPhase.DISCONNECTED
            }
        }
        /**
         * Target ids are hashes, so the raw selection key is hashed before being compared with
         * catalog ids.
         */
        val connectedId = extension?.stringOrNull("selection_key")?.let { sha256(it.toByteArray(UTF_8)) }
        /**
         * The lookup falls back from the catalog to the identities array, and then to a target
         * built from selection_title; that last one goes through target(), which drops it unless
         * the hashed id passes validId.
         */
        val connectedTarget = catalog.firstOrNull { it.id == connectedId }
            ?: targets(actions.optJSONArray("identities")).firstOrNull { it.id == connectedId }
            ?: extension?.stringOrNull("selection_title")?.let { title ->
                connectedId?.let {
                    target(JSONObject().put("id", it).put("title", title))
                }
            }
        /**
         * optLong gives 0 when the field is missing, which the check rejects; a start one hour ago
         * gives a difference of 3,600,000 and is kept, while a start 1 ms in the future gives -1
         * and is dropped.
         */
        val connectedSince = extension?.optLong("connected_at")?.takeIf {
            // Ignore timestamps from the future or older than seven days
            it > 0 && (System.currentTimeMillis() - it) in 0..604_800_000L
        }
        /**
         * Only read while the phase has a connection. A title that is empty after
         * control-character filtering, trimming and truncation to 128 code points drops the whole
         * server; the flag is optional and limited to 32 UTF-8 bytes.
         */
        val balancerServer = extension?.takeIf { phase.hasConnection }
            ?.optJSONObject("balancer_server")
            ?.let { body ->
                val title = body.stringOrNull("title")?.filterNot(Char::isISOControl)
                    ?.trim()
                    ?.let { BalancerDisplayResolver.truncateCodePoints(it, 128) }
                    ?.takeIf(String::isNotEmpty)
                    ?: return@let null
                val flag = body.stringOrNull("flag")?.filterNot(Char::isISOControl)
                    ?.trim()?.takeIf(String::isNotEmpty)
                    ?.takeIf { it.toByteArray(UTF_8).size <= 32 }
                WidgetBalancerServer(icon = flag, title = title)
            }

        /**
         * A pinned widget always returns from this branch and never reaches the shared cards
         * below.
         */
        if (pinned) {
            if (selection == null) return WidgetCard(null, "Выберите конфиг", "Удерживайте виджет", phase, false,
                action = if (phase.busy) null else WidgetAction.OPEN_APP, unconfigured = true)
            // A selection missing from the catalog still yields a CONNECT card targeting that id,
            // unless the phase is busy.
            val selected = catalog.firstOrNull { it.id == selection } ?: return WidgetCard(
                null, "Конфиг недоступен", "Выберите другой", phase, false,
                action = if (phase.busy) null else WidgetAction.CONNECT,
                switchingTarget = phase.hasConnection || phase.busy,
                actionTargetId = selection,
                unavailable = true,
            )
            // The pinned id is compared with the hashed id of the live session, so only the widget
            // pinned to that config owns it.
            val selectedActive = selection == connectedId
            val selectedNetworkPaused = phase == WidgetPhase.NETWORK_PAUSED
            val isOtherActive = phase.hasConnection && !selectedActive
            // For example, with phase CONNECTED on another config, this widget shows DISCONNECTED,
            // and actionStatus reports that a different config is active.
            val displayPhase = if (!selectedActive && !phase.busy && !selectedNetworkPaused) {
                WidgetPhase.DISCONNECTED
            } else phase
            val actionStatus = if (isOtherActive && phase == WidgetPhase.WAITING) {
                "Другой конфиг ожидает сеть"
            } else if (isOtherActive) "Активен другой конфиг" else displayPhase.status
            return WidgetCard(
                selected,
                selected.title,
                actionStatus,
                displayPhase,
                startedAt = connectedSince.takeIf { selectedActive && (phase.hasConnection || phase == WidgetPhase.SWITCHING) },
                action = when {
                    // Checked in order: a busy phase, or waiting on someone else's session, gives
                    // no action. The widget's own connection or sleep gives DISCONNECT, and its
                    // own user pause without network auto gives RESUME. Anything else gives
                    // CONNECT, including taking over from another config.
                    phase.busy || (phase == WidgetPhase.WAITING && !selectedActive) -> null
                    (phase.hasConnection || phase == WidgetPhase.SLEEPING) && selectedActive -> WidgetAction.DISCONNECT
                    phase == WidgetPhase.PAUSED && selectedActive && !status.optBoolean("pauseNetworkAuto") -> WidgetAction.RESUME
                    else -> WidgetAction.CONNECT
                },
                switchingTarget = isOtherActive,
                ownsSession = selectedActive,
                pauseId = status.stringOrNull("pauseId").takeIf {
                    // pauseId is kept under exactly the conditions that produce RESUME above.
                    phase == WidgetPhase.PAUSED && selectedActive && !status.optBoolean("pauseNetworkAuto")
                },
                balancerServer = balancerServer.takeIf { selectedActive && phase.hasConnection },
            )
        }

        /**
         * A network-rule pause shows the auto card with no active target, and the action only
         * disconnects.
         */
        if (phase == WidgetPhase.NETWORK_PAUSED) {
            return WidgetCard(
                null,
                "Автовыбор по сети",
                phase.status,
                phase,
                action = WidgetAction.DISCONNECT,
                networkAuto = true,
            )
        }

        /**
         * The network-auto binding is used only after validId accepts it.
         */
        val auto = actions.stringOrNull("networkAutoBinding")
        if (phase == WidgetPhase.PAUSED) {
            val sourceRecents = actions.optJSONArray("recents")?.let(::strings) ?: emptyList()
            // In network-auto mode there is no active target, so recents are not filtered against
            // one.
            if (status.optBoolean("pauseNetworkAuto")) {
                val autoRecents = sourceRecents
                    .distinct()
                    .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
                    .take(2)
                return WidgetCard(
                    null,
                    "Автовыбор по сети",
                    phase.status,
                    phase,
                    action = WidgetAction.RESUME,
                    pauseId = status.stringOrNull("pauseId"),
                    recents = autoRecents.stableRecents(context, catalog, phase),
                    networkAuto = true,
                )
            }
            val selected = catalog.firstOrNull { it.id == actions.stringOrNull("selectedId") }
            // A known connected target takes priority over the stored selection.
            val active = connectedTarget ?: selected
            // For example, recents [a, b, a, c, d] with active b become [a, b, c, d] after
            // distinct, [a, c, d] after the filter, and [a, c] when both are runnable catalog
            // entries.
            val recents = sourceRecents
                .distinct()
                .filterNot { it == active?.id }
                .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
                .take(2)
            return WidgetCard(
                active,
                active?.title ?: "TorsaRia VPN",
                phase.status,
                phase,
                action = WidgetAction.RESUME,
                pauseId = status.stringOrNull("pauseId"),
                recents = recents.stableRecents(context, catalog, phase),
            )
        }

        if (phase == WidgetPhase.SLEEPING) {
            // Sleep with network auto shows the auto card; otherwise the active or selected target
            // is shown, still with DISCONNECT.
            if (actions.optBoolean("networkAuto") && validId(auto)) {
                val autoRecents = actions.optJSONArray("recents")?.let(::strings).orEmpty()
                    .distinct()
                    .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
                    .take(2)
                return WidgetCard(null, "Автовыбор по сети", phase.status, phase,
                    action = WidgetAction.DISCONNECT,
                    recents = autoRecents.stableRecents(context, catalog, phase),
                    networkAuto = true,
                )
            }
            val selected = catalog.firstOrNull { it.id == actions.stringOrNull("selectedId") }
            val active = connectedTarget ?: selected
            val recents = actions.optJSONArray("recents")?.let(::strings).orEmpty()
                .distinct()
                .filterNot { it == active?.id }
                .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
                .take(2)
            return WidgetCard(active, active?.title ?: "TorsaRia VPN", phase.status, phase, action = WidgetAction.DISCONNECT,
                recents = recents.stableRecents(context, catalog, phase))
        }
        /**
         * The CONNECT action here targets the network-auto binding instead of a catalog entry.
         */
        if (phase == WidgetPhase.DISCONNECTED && actions.optBoolean("networkAuto") && validId(auto)) {
            val autoRecents = actions.optJSONArray("recents")?.let(::strings).orEmpty()
                .distinct()
                .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
                .take(2)
            return WidgetCard(null, "Автовыбор по сети", phase.status, phase,
                action = WidgetAction.CONNECT,
                recents = autoRecents.stableRecents(context, catalog, phase),
                actionTargetId = auto,
                networkAuto = true,
            )
        }
        /**
         * With no configs and no connection or transition, the only offered action is opening the
         * app.
         */
        if (catalog.isEmpty() && !phase.hasConnection && !phase.busy) return WidgetCard(
            null, "TorsaRia VPN", WidgetPhase.DISCONNECTED.status, WidgetPhase.DISCONNECTED,
            action = WidgetAction.OPEN_APP
        )

        val selected = catalog.firstOrNull { it.id == actions.stringOrNull("selectedId") }
        /**
         * When disconnected, the stored selection wins over a stale connected target.
         */
        val active = if (phase == WidgetPhase.DISCONNECTED || connectedTarget == null) selected else connectedTarget
        val recents = actions.optJSONArray("recents")?.let(::strings).orEmpty()
            .distinct()
            .filterNot { it == active?.id }
            .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
            .take(2)
        return WidgetCard(
            active,
            active?.title ?: "TorsaRia VPN",
            phase.status,
            phase,
            startedAt = connectedSince.takeIf { phase.hasConnection || phase == WidgetPhase.SWITCHING },
            action = when {
                // The order matters: a busy phase suppresses the action even when a connection
                // exists.
                phase.busy -> null
                phase.hasConnection -> WidgetAction.DISCONNECT
                active != null -> WidgetAction.CONNECT
                else -> WidgetAction.OPEN_APP
            },
            recents = recents.stableRecents(context, catalog, phase),
            balancerServer = balancerServer,
        )
    }

    /**
     * Synchronized on WidgetState, so this read-compare-write on RECENTS cannot interleave with
     * another call or with clearRecents.
     */
    @Synchronized
    private fun List<WidgetTarget>.stableRecents(
        context: Context,
        catalog: List<WidgetTarget>,
        phase: WidgetPhase,
    ): List<WidgetTarget> {
        val store = PrivateStore(context)
        val scope = store.json("NativeActions/capsule.json")?.stringOrNull("scope").orEmpty()
        // The scope and the catalog's string form both feed the binding, so a change in either
        // makes the stored ids stale.
        val binding = sha256("$scope:$catalog".toByteArray(UTF_8))
        val stored = store.json(RECENTS)
        // While busy, keep showing the recents stored for the same catalog
        if (phase.busy && stored?.optString("binding") == binding) {
            // take(2) runs before filtering, so a stored id that is no longer runnable leaves
            // fewer than two recents instead of being replaced.
            return stored.optJSONArray("ids")?.let(::strings).orEmpty()
                .take(2)
                .mapNotNull { id -> catalog.firstOrNull { it.id == id && it.runnable } }
        }
        // Outside a busy phase, the list just computed becomes the stored list.
        val next = JSONObject().put("binding", binding).put("ids", JSONArray(map { it.id }))
        // The file is written only when its content changes; a failed write is ignored and the
        // fresh list is still returned.
        if (stored?.toString() != next.toString()) {
            runCatching { store.jsonWrite(RECENTS, next) }
        }
        return this
    }

    @Synchronized
    fun clearRecents(context: Context) {
        PrivateStore(context).delete(RECENTS)
    }

    fun catalog(actions: JSONObject): List<WidgetTarget> =
        targets(actions.optJSONArray("configs"))

    /**
     * Reads at most the first 249 entries, skips entries that target() rejects, and keeps the
     * first occurrence of each duplicate id.
     */
    private fun targets(array: JSONArray?): List<WidgetTarget> =
        (0 until minOf(array?.length() ?: 0, 249)).mapNotNull { index ->
            array?.optJSONObject(index)?.let(::target)
        }.distinctBy { it.id }

    // A reasserting tunnel that only waits for the network is reported as connected
    fun actionPhase(status: JSONObject): String {
        // For example, a reasserting status that passes isWaitingForNetwork is reported as
        // "connected"; every other status passes through unchanged.
        if (isWaitingForNetwork(status)) return "connected"
        return status.optString("status")
    }

    fun isWaitingForNetwork(status: JSONObject, extension: JSONObject? = null): Boolean {
        if (status.optString("status") != "reasserting") return false
        // A caller-supplied extension avoids parsing the nested JSON a second time.
        val parsed = extension ?: status.stringOrNull("extensionStatus")?.let {
            runCatching { JSONObject(it) }.getOrNull()
        } ?: return false
        val generation = status.optLong("generation", -1)
        // The generation must be positive and match the extension's, which rejects extension
        // status left over from an earlier generation.
        if (generation <= 0 || parsed.optLong("generation", -1) != generation) return false
        val selection = parsed.stringOrNull("selection_key") ?: return false
        if (selection.isEmpty()) return false
        val extensionPhase = parsed.optString("phase")
        if (extensionPhase in setOf("network_retry_wait", "switching", "candidate_starting", "candidate_failed")) {
            // The comparisons with true need real JSON booleans, so a string "true" fails. The
            // status must be at most 90,000 ms old, and network_retry_wait additionally requires a
            // null candidate_index.
            return parsed.opt("recovery_armed") == true &&
                parsed.opt("tun_retained") == true &&
                (extensionPhase != "network_retry_wait" || parsed.isNull("candidate_index")) &&
                status.optLong("extensionStatusAgeMs", Long.MAX_VALUE) <= 90_000L
        }
        // The other path needs network_wait, network_available set to false, a positive
        // connected_at, an integral non-negative candidate index and a listed engine; a candidate
        // index of 1.0 parses as Double and fails.
        val candidate = parsed.opt("candidate_index") as? Number
        return parsed.optString("phase") == "network_wait" &&
            parsed.opt("network_available") == false &&
            parsed.optLong("connected_at", -1) > 0 &&
            candidate != null && (candidate is Int || candidate is Long) && candidate.toLong() >= 0 &&
            parsed.optString("engine") in setOf("xray", "xray-tun", "ferrum", "sing-box", "clash", "openflux")
    }

    /**
     * Unlike actionsView, this reads through jsonMirror and caches nothing.
     */
    fun actions(context: Context): JSONObject = PrivateStore(context).jsonMirror("actions.json")
        ?: JSONObject()

    fun actionsView(context: Context): JSONObject {
        // A missing file yields an empty object, which load treats as signed out.
        val bytes = PrivateStore(context).read("actions.json") ?: return JSONObject()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The cache is used only when the current bytes hash to the same digest.
        parsedActions?.get()?.takeIf { it.digest.contentEquals(digest) }?.let { return it.value }
        val parsed = try {
            JSONObject(bytes.toString(UTF_8))
        } catch (e: JSONException) {
            // A parse failure caches nothing, so the next call parses the file again.
            return JSONObject()
        }
        parsedActions = SoftReference(ParsedActions(digest, parsed))
        return parsed
    }

    fun validId(id: String?): Boolean = id != null && opaqueId.matches(id)

    private fun target(obj: JSONObject): WidgetTarget? {
        val id = obj.stringOrNull("id")?.takeIf(::validId) ?: return null
        // The cut to 128 chars can split a surrogate pair, so a trailing high surrogate is
        // dropped; a title left empty falls back to the app name.
        val rawTitle = obj.stringOrNull("title")?.filterNot(Char::isISOControl)
            ?.trim()?.take(128)?.let { if (it.isNotEmpty() && it.last().isHighSurrogate()) it.dropLast(1) else it }
            ?.takeIf(String::isNotEmpty) ?: "TorsaRia VPN"
        val (emoji, title) = splitLeadingEmoji(rawTitle)
        // For example, "de" becomes "DE" and is accepted; "DEU" or a code missing from the ISO
        // list gives no country.
        val country = obj.stringOrNull("location")?.uppercase(Locale.ROOT)
            ?.takeIf { it.length == 2 && it in isoCountries }
        // Shift each letter of the country code to its regional indicator symbol
        val flag = country?.map { String(Character.toChars(it.code + 127397)) }?.joinToString("")
        // A country flag takes precedence over an emoji split from the title; runnable defaults to
        // true when absent.
        return WidgetTarget(
            id,
            title,
            flag ?: emoji,
            obj.optBoolean("runnable", true),
            country,
        )
    }

    private fun splitLeadingEmoji(title: String): Pair<String?, String> {
        if (title.isEmpty()) return Pair(null, title)
        val first = title.codePointAt(0)
        // Only pictographs and miscellaneous symbols count as a leading emoji
        if (first !in 0x1F000..0x1FAFF && first !in 0x2600..0x27BF) return Pair(null, title)
        var index = Character.charCount(first)
        // Two regional indicators form a flag
        if (first in 0x1F1E6..0x1F1FF && index < title.length) {
            val second = title.codePointAt(index)
            if (second in 0x1F1E6..0x1F1FF) index += Character.charCount(title.codePointAt(index))
        }
        // Variation selectors, skin tones and zero-width-joined parts belong to the emoji
        while (index < title.length) {
            val current = title.codePointAt(index)
            if (current == 0xFE0F || (current in 0x1F3FB..0x1F3FF)) {
                index += Character.charCount(current)
            } else if (current == 0x200D && index + 1 < title.length) {
                index += 1 + Character.charCount(title.codePointAt(index + 1))
            } else {
                break
            }
        }
        val remainder = title.substring(index).trim()
        // A title made only of an emoji keeps the emoji as its text and gets no icon; a flag
        // followed by " Berlin" splits into the flag and "Berlin".
        if (remainder.isEmpty()) return Pair(null, title)
        return Pair(title.substring(0, index), remainder)
    }
}
