/*
 * Stores which target each pinned widget id shows, as one JSON file per id under Widgets/ in
 * PrivateStore. Every method locks TorsaRiaVpnService.lifecycleGate, and restore() moves pins from
 * old ids to new ids.
 */
package net.torsaria.mobile

import android.content.Context

import org.json.JSONObject

internal object WidgetPins {
    fun write(context: Context, id: Int, target: String) {
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            // A non-positive id or an invalid target throws IllegalArgumentException.
            require(id > 0 && WidgetState.validId(target)) { "Некорректный конфиг виджета" }
            PrivateStore(context).jsonWrite("Widgets/$id.json", JSONObject().put("id", target))
        }
    }

    fun read(context: Context, id: Int): String? = synchronized(TorsaRiaVpnService.lifecycleGate) {
        // A non-positive id, a missing file or an invalid stored id all give null.
        if (id <= 0) return@synchronized null
        PrivateStore(context).json("Widgets/$id.json")
            ?.stringOrNull("id")
            ?.takeIf(WidgetState::validId)
    }

    fun delete(context: Context, id: Int) {
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            if (id > 0) PrivateStore(context).delete("Widgets/$id.json")
        }
    }

    fun restore(context: Context, oldIds: IntArray, newIds: IntArray) {
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            // All targets are read before any delete, so a pin whose old and new id are the same
            // still carries over. zip stops at the shorter array, and null targets are skipped.
            val targets = oldIds.map { read(context, it) }
            oldIds.forEach { delete(context, it) }
            newIds.zip(targets)
                .forEach { (id, target) -> if (target != null) write(context, id, target) }
        }
    }
}
