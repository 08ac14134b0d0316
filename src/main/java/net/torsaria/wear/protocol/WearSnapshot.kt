/*
 * Converts the watch's state snapshot to and from JSON and wire bytes. The snapshot's json()
 * output is wrapped under a "snapshot" key and passed to WearLink.encode, and decodeState reverses
 * that before handing the object to parse. parse rebuilds the snapshot leniently. It caps and
 * de-duplicates configs, drops ids that point at no kept config, and replaces bad optional values
 * with defaults or null. It rejects the whole snapshot only when a required field is missing.
 */
package net.torsaria.wear.protocol

import net.torsaria.wear.protocol.WearLink.bool
import net.torsaria.wear.protocol.WearLink.long
import net.torsaria.wear.protocol.WearLink.putOptional
import net.torsaria.wear.protocol.WearLink.string
import org.json.JSONArray
import org.json.JSONObject

// configs holds at most 121 parsed configs with unique ids; activeConfigId, selectedConfigId and
// recentConfigIds only ever point into configs.
data class WearSnapshot(
    val revision: Long,
    val generatedAt: Long,
    val authenticated: Boolean,
    val phase: WearPhase,
    val networkWaiting: Boolean,
    val activeConfigId: String?,
    val selectedConfigId: String?,
    val connectedAt: Long?,
    val configs: List<WearConfig>,
    val recentConfigIds: List<String>, // ≤3, valid ids only
    val networkAuto: Boolean,
    val stopAllowed: Boolean,
    val appIcon: String?,
    val operation: WearOperation?,
    val lastResult: WearOperationResult?,
    val lastCheck: WearConnectionCheck?,
    val halloweenUntil: Long?,
    val retro: Boolean = false,
    val newYear: Boolean = false,
    val epoch: String? = null
) {
    // The config the watch presents as current: what's running if anything, else the last pick.
    val shownConfig: WearConfig?
        get() = config(activeConfigId) ?: config(selectedConfigId)

    // Looks up a config by id; null for a null or unknown id.
    fun config(id: String?): WearConfig? = id?.let { i -> configs.firstOrNull { it.id == i } }

    /**
     * True only while now is strictly before halloweenUntil, so with halloweenUntil = 1000, now =
     * 999 gives true and now = 1000 gives false; a null halloweenUntil always gives false.
     */
    fun halloween(now: Long): Boolean = halloweenUntil != null && now < halloweenUntil

    /**
     * The nine fields put here are the ones parse either requires or reads with a default, so they
     * are written unconditionally.
     */
    fun json(): JSONObject = JSONObject()
        .put("revision", revision)
        .put("generatedAt", generatedAt)
        .put("authenticated", authenticated)
        .put("phase", phase.wire)
        .put("networkWaiting", networkWaiting)
        .put("configs", JSONArray(configs.map { it.json() }))
        .put("recentConfigIds", JSONArray(recentConfigIds))
        .put("networkAuto", networkAuto)
        .put("stopAllowed", stopAllowed)
        .apply {
            // Nullable fields go through putOptional, and nested objects are serialized only when
            // present.
            putOptional("activeConfigId", activeConfigId)
            putOptional("selectedConfigId", selectedConfigId)
            putOptional("connectedAt", connectedAt)
            putOptional("appIcon", appIcon)
            putOptional("operation", operation?.json())
            putOptional("lastResult", lastResult?.json())
            putOptional("lastCheck", lastCheck?.json())
            putOptional("halloweenUntil", halloweenUntil)
            // The two flags are written only when true; parse reads them with == true, so an
            // absent key round-trips as false.
            if (retro) put("retro", true)
            if (newYear) put("newYear", true)
            putOptional("epoch", epoch)
        }

    companion object {
        /**
         * The "snapshot" wrapper key must match the key decodeState reads back.
         */
        fun encodeState(snapshot: WearSnapshot): ByteArray =
            WearLink.encode(JSONObject().put("snapshot", snapshot.json()))

        /**
         * Any exception thrown while decoding or parsing becomes null, as does a payload without a
         * "snapshot" object.
         */
        fun decodeState(data: ByteArray): WearSnapshot? =
            runCatching { parse(WearLink.decode(data).optJSONObject("snapshot")) }.getOrNull()

        fun parse(obj: JSONObject?): WearSnapshot? {
            obj ?: return null
            // Bad items are skipped individually; a missing required field rejects the whole snapshot.
            val configs = obj.optJSONArray("configs")?.let { array ->
                (0 until minOf(array.length(), 121)).mapNotNull { WearConfig.parse(array.optJSONObject(it)) }
            }.orEmpty().distinctBy { it.id }
            // This id set filters activeConfigId, selectedConfigId and recentConfigIds, so none of
            // them can name a config that was dropped or capped away.
            val ids = configs.map { it.id }.toSet()
            // Missing or unreadable revision, generatedAt, authenticated or a known phase rejects
            // the whole snapshot.
            val revision = obj.long("revision") ?: return null
            val generatedAt = obj.long("generatedAt") ?: return null
            val authenticated = obj.bool("authenticated") ?: return null
            val phase = WearPhase.of(obj.string("phase")) ?: return null
            // Defaults differ per flag: networkWaiting and networkAuto fall back to false,
            // stopAllowed to true.
            val networkWaiting = obj.bool("networkWaiting") ?: false
            val activeConfigId = obj.string("activeConfigId")?.takeIf { it in ids }
            val selectedConfigId = obj.string("selectedConfigId")?.takeIf { it in ids }
            // Zero or negative timestamps are treated as absent.
            val connectedAt = obj.long("connectedAt")?.takeIf { it > 0 }
            // Non-string entries are skipped, unknown ids removed, duplicates collapsed keeping
            // the first, then the list is cut to MAX_RECENTS; with ids {a, b}, the input ["a", 5,
            // "x", "a", "b"] yields ["a", "b"].
            val recent = obj.optJSONArray("recentConfigIds")?.let { array ->
                (0 until array.length()).mapNotNull { array.opt(it) as? String }
            }.orEmpty().filter { it in ids }.distinct().take(WearLink.MAX_RECENTS)
            val networkAuto = obj.bool("networkAuto") ?: false
            val stopAllowed = obj.bool("stopAllowed") ?: true
            val appIcon = WearLink.icon(obj.string("appIcon"))
            val operation = WearOperation.parse(obj.optJSONObject("operation"))
            val lastResult = WearOperationResult.parse(obj.optJSONObject("lastResult"))
            val lastCheck = WearConnectionCheck.parse(obj.optJSONObject("lastCheck"))
            val halloweenUntil = obj.long("halloweenUntil")?.takeIf { it > 0 }
            val retro = obj.bool("retro") == true
            val newYear = obj.bool("newYear") == true
            // An epoch is kept only if it has 1 to 64 characters; otherwise it becomes null.
            val epoch = obj.string("epoch")?.takeIf { it.length in 1..64 }
            return WearSnapshot(revision, generatedAt, authenticated, phase, networkWaiting,
                activeConfigId, selectedConfigId, connectedAt, configs, recent, networkAuto,
                stopAllowed, appIcon, operation, lastResult, lastCheck, halloweenUntil,
                retro, newYear, epoch)
        }
    }
}
