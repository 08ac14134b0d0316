/*
 * Builds and checks the saved start request that lets the Quick Settings tile start the VPN
 * without opening the app. savedStartRequest holds TorsaRiaVpnService.lifecycleGate while it
 * checks that the VPN is disconnected, that the user is signed in, that a target exists and that
 * manager.json is stored. It then records those facts in a JSON request. start sends that request
 * as a string extra to TorsaRiaVpnService. validateBackgroundStart later compares a request with
 * the current state: its age, sign-in, target id and location. showFailure turns the exceptions
 * from either side into one user message.
 */
package net.torsaria.mobile

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

object TileActions {
    /**
     * Longest accepted request age, measured with elapsedRealtime, which keeps counting through
     * deep sleep.
     */
    private const val MAXIMUM_AGE_MS = 30_000L

    fun savedStartRequest(context: Context): JSONObject = synchronized(TorsaRiaVpnService.lifecycleGate) {
        SavedVpnStart.requireAvailable(
            WidgetState.actionPhase(TorsaRiaVpnService.status(context)) == "disconnected",
            "Сначала отключите текущий VPN"
        )
        val actions = WidgetState.actions(context)
        SavedVpnStart.requireAvailable(actions.optBoolean("authenticated"), "Сначала войдите в приложение")
        val networkAuto = actions.optBoolean("networkAuto")
        // In network-auto mode the id comes from the networkAuto binding, otherwise from the
        // selected config.
        val targetId = actions.stringOrNull(if (networkAuto) "networkAutoBinding" else "selectedId")
        // Null when no runnable catalog entry has that id, including a network-auto binding that
        // is not in the catalog.
        val target = WidgetState.catalog(actions).firstOrNull { it.id == targetId && it.runnable }
        // Network-auto mode only needs a valid id. Otherwise the target must also be a runnable
        // catalog entry.
        SavedVpnStart.requireAvailable(
            WidgetState.validId(targetId) && (networkAuto || target != null),
            "Сначала выберите и подключите конфиг в приложении"
        )
        val manager = PrivateStore(context).json("manager.json")
            ?: throw SavedVpnStartUnavailable("Сначала подключите VPN в приложении")
        // Each field is a value that validateTarget or SavedVpnStart can later compare with the
        // current state. expectedLocation is null when there is no catalog target.
        // operationRevision is read at this moment, so a later operation can be detected.
        JSONObject()
            .put("targetId", targetId).put("networkAuto", networkAuto)
            .put("expectedState", "disconnected")
            .put("expectedLocation", target?.location)
            .put("generation", manager.getLong("generation"))
            .put("relativePath", manager.getString("relativePath"))
            .put("sha256", manager.getString("sha256"))
            .put("createdAtElapsedMs", SystemClock.elapsedRealtime())
            .put("operationRevision", TorsaRiaVpnService.operationRevision.get())
            .also { request ->
                SavedVpnStart.validateManager(context, request, actions, target)
            }
    }

    fun showFailure(context: Context, error: Exception, stop: Boolean = false) {
        Log.w("TorsaRiaVPN", "Quick Settings ${if (stop) "stop" else "start"} rejected: ${error.javaClass.simpleName}")
        TorsaRiaTileService.showFailure(
            context,
            when {
                // Messages of these exceptions are shown as they stand. UserDisconnectBlocked only
                // counts for a stop. Because && binds tighter than ||, this reads as unavailable
                // OR (stop AND blocked).
                error is SavedVpnStartUnavailable || stop && error is UserDisconnectBlocked -> error.message!!
                // The version check comes first because ForegroundServiceStartNotAllowedException
                // only exists from Android 12 (API 31).
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && error is ForegroundServiceStartNotAllowedException ->
                    "Android не разрешил запуск из шторки. Подключите VPN в приложении"
                stop -> "Не удалось отключить VPN. Повторите действие в приложении"
                else -> "Не удалось подключить VPN. Повторите подключение в приложении"
            }
        )
    }

    fun start(context: Context) {
        // Any failed check throws here, so no intent is sent for an unusable request.
        val request = savedStartRequest(context)
        context.startForegroundService(
            Intent(context, TorsaRiaVpnService::class.java)
                .setAction("net.torsaria.android.TILE_START")
                .putExtra("request", request.toString())
        )
    }

    fun validateBackgroundStart(context: Context, request: JSONObject): JSONObject {
        val (actions, target) = validateTarget(context, request)
        return SavedVpnStart.validate(context, request, actions, target)
    }

    private fun validateTarget(context: Context, request: JSONObject): Pair<JSONObject, WidgetTarget?> {
        // A missing timestamp defaults to -30000, which makes the age larger than the limit.
        // Example: created at 100000 and now 125000 gives age 25000, which is accepted. A negative
        // age, such as one from a timestamp taken before a reboot, is rejected.
        val age = SystemClock.elapsedRealtime() - request.optLong("createdAtElapsedMs", -MAXIMUM_AGE_MS)
        SavedVpnStart.requireAvailable(age in 0..MAXIMUM_AGE_MS, "Нажмите переключатель VPN ещё раз")
        val actions = WidgetState.actions(context)
        SavedVpnStart.requireAvailable(actions.optBoolean("authenticated"), "Сначала войдите в приложение")
        // Network-auto requests skip the catalog target checks and return no target.
        if (request.optBoolean("networkAuto")) {
            SavedVpnStart.validateNetworkAuto(request, actions)
            return actions to null
        }
        val targetId = request.stringOrNull("targetId")
        // For a request that is not network-auto, the stored id was the selected id, so any change
        // of selection since the tap rejects it.
        SavedVpnStart.requireAvailable(
            WidgetState.validId(targetId) && actions.stringOrNull("selectedId") == targetId,
            "Выбранный конфиг изменился. Нажмите ещё раз"
        )
        val target = WidgetState.catalog(actions).firstOrNull { it.id == targetId && it.runnable }
            ?: throw SavedVpnStartUnavailable("Конфиг недоступен. Выберите другой в приложении")
        // Compared with the location recorded at tap time. Both may be null.
        SavedVpnStart.requireAvailable(
            target.location == request.stringOrNull("expectedLocation"),
            "Локация конфига изменилась. Подключите VPN в приложении"
        )
        return actions to target
    }
}
