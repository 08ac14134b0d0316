/*
 * Validates a widget request to start the saved VPN without opening the app, and records requests
 * that failed. Each check goes through requireAvailable, which throws SavedVpnStartUnavailable
 * with a user-facing message, so the first failing check decides the message. validate runs
 * validateManager against manager.json, Status/current.json and the widget actions, then checks
 * the loaded snapshot against the target and returns the manager record. failed stores the request
 * as a blocked record, which validateManager then uses to reject the same start until the snapshot
 * changes.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONObject

object SavedVpnStart {
    /**
     * Holds a copy of the last failed request; failed writes it and validateManager reads it.
     */
    private const val BLOCKED = "Widgets/background-blocked.json"

    fun validate(context: Context, request: JSONObject, actions: JSONObject, target: WidgetTarget?): JSONObject {
        val activation = validateManager(context, request, actions, target)
        val snapshot = PrivateStore(context).loadSnapshot(activation)
        // A network-auto start needs a snapshot bound to the requested id.
        if (request.optBoolean("networkAuto")) {
            requireAvailable(
                snapshot.stringOrNull("network_auto_binding") == request.stringOrNull("targetId"),
                "Автовыбор ещё не подготовлен. Откройте приложение",
            )
            return activation
        }
        // A pinned start needs a snapshot with no network-auto data whose selection key hashes to
        // the target id; a null target always fails this check.
        requireAvailable(
            snapshot.optJSONObject("network_auto") == null &&
                snapshot.stringOrNull("network_auto_binding") == null &&
                snapshot.getJSONObject("selection").stringOrNull("key")
                    ?.let { sha256(it.toByteArray(Charsets.UTF_8)) } == target?.id,
            "Сначала подключите выбранный конфиг в приложении",
        )
        return activation
    }

    fun validateManager(
        context: Context,
        request: JSONObject,
        actions: JSONObject,
        target: WidgetTarget?,
    ): JSONObject {
        // A start is accepted only from a request made while the widget showed disconnected.
        requireAvailable(request.optString("expectedState") == "disconnected", "Сначала отключите текущий VPN")
        if (request.optBoolean("networkAuto")) {
            validateNetworkAuto(request, actions)
        } else {
            // A pinned target must be both the selected id and the first recent entry.
            requireAvailable(
                target != null &&
                    actions.stringOrNull("selectedId") == target.id &&
                    actions.optJSONArray("recents")?.optString(0) == target.id,
                "Сначала подключите выбранный конфиг в приложении",
            )
            requireAvailable(
                !actions.optBoolean("networkAuto"),
                "Для подключения закреплённого конфига отключите «Автовыбор по сети» в приложении",
            )
        }
        requireAvailable(ProxyOnly.consentReady(context), "Разрешите VPN в приложении")
        val store = PrivateStore(context)
        val activation = store.json("manager.json")
            ?: throw SavedVpnStartUnavailable("Сначала подключите VPN в приложении")
        // The request carries the generation, relativePath and sha256 of the record it was built
        // from, so any rewrite of manager.json since then rejects it.
        requireAvailable(sameSnapshot(activation, request), "Конфигурация обновилась. Нажмите ещё раз")
        requireAvailable(
            TorsaRiaVpnService.systemStartAllowed(activation),
            "Конфигурация изменилась. Подключите VPN в приложении",
        )
        // For network auto, the record itself must also be bound to the requested id.
        if (request.optBoolean("networkAuto")) {
            requireAvailable(
                activation.stringOrNull("networkAutoBinding") == request.stringOrNull("targetId"),
                "Автовыбор ещё не подготовлен. Откройте приложение",
            )
        }
        val status = store.json("Status/current.json")
            ?: throw SavedVpnStartUnavailable("Сначала подключите VPN в приложении")
        requireAvailable(
            !TorsaRiaVpnService.status(context).optBoolean("pauseHeld"),
            "Возобновите VPN в приложении",
        )
        // Only a disconnected or error phase allows a start. For a pinned start, the status's
        // selection_key must also hash to the target id, so a status left behind by another config
        // rejects it.
        val phaseMatches = status.optString("phase") in listOf("disconnected", "error") && (
            request.optBoolean("networkAuto") ||
                status.stringOrNull("selection_key")
                    ?.let { sha256(it.toByteArray(Charsets.UTF_8)) } == target?.id
            )
        requireAvailable(phaseMatches, "Подключение VPN уже изменилось")
        // A blocked record stops the start only when it names the same targetId and the same
        // snapshot as the current record; a new snapshot or a different target lets the start
        // through.
        val blocked = store.json(BLOCKED)
        requireAvailable(
            blocked == null || blocked.optString("targetId") != request.optString("targetId") || !sameSnapshot(blocked, activation),
            "Повторите подключение в приложении",
        )
        return activation
    }

    fun validateNetworkAuto(request: JSONObject, actions: JSONObject) {
        // Rejects a pinned request, a widget that is not in network-auto mode, an invalid id, or
        // an id that differs from the request's targetId.
        val selected = actions.stringOrNull("networkAutoBinding")
        requireAvailable(
            !request.optBoolean("pinned") &&
                actions.optBoolean("networkAuto") &&
                WidgetState.validId(selected) &&
                selected == request.stringOrNull("targetId"),
            "Настройки автовыбора изменились. Нажмите ещё раз",
        )
    }

    fun failed(context: Context, request: JSONObject) {
        // Failures while recording the blocked start are ignored.
        runCatching {
            // Only a request with a valid targetId and a sha256 is recorded; the record is copied
            // from the request's string form, so later changes to request don't reach it.
            val id = request.stringOrNull("targetId")
            if (WidgetState.validId(id) && request.has("sha256")) {
                PrivateStore(context).jsonWrite(BLOCKED, JSONObject(request.toString()))
            }
        }
        // System actions are refreshed even when recording was skipped or failed.
        SystemActions.refresh(context)
    }

    /**
     * Example: a left side of generation 3, relativePath p and sha256 h equals a right side of 3,
     * p, h. If either side lacks generation, the defaults -1 and -2 make the check fail, and a
     * null path or hash on the left never matches.
     */
    private fun sameSnapshot(left: JSONObject, right: JSONObject): Boolean =
        left.optLong("generation", -1) == right.optLong("generation", -2) &&
            left.stringOrNull("relativePath") != null &&
            left.stringOrNull("relativePath") == right.stringOrNull("relativePath") &&
            left.stringOrNull("sha256") != null &&
            left.stringOrNull("sha256") == right.stringOrNull("sha256")

    fun requireAvailable(condition: Boolean, message: String) {
        if (!condition) throw SavedVpnStartUnavailable(message)
    }
}
