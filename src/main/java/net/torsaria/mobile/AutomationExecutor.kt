/*
 * Turns an automation request into a Plan that says whether to skip, stop the VPN, run a native
 * shortcut request, or start from saved settings. plan refuses to run during an Auto-mode sweep,
 * then calls lockedPlan while holding TorsaRiaVpnService.lifecycleGate. lockedPlan reads the
 * widget actions, service status and config catalog, resolves "toggle" from the current phase, and
 * handles disconnect and reconnect directly. Every other operation is treated as a connect, and
 * the config comes from an exact id, a country, or the saved/selected config. Refusals are thrown
 * as AutomationFailure with a category and a user-facing message.
 */
package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject

object AutomationExecutor {
    private const val BUSY =
        "VPN сейчас подключается или отключается — повторите позже"

    private fun busy(): Nothing =
        throw AutomationFailure("busy", BUSY)

    /**
     * Native pairs the shortcut request with the operationRevision read at the start of
     * lockedPlan.
     */
    sealed class Plan {
        object Skip : Plan()
        object Stop : Plan()
        class Native(val request: JSONObject, val revision: Long) : Plan()
        class SavedStart(val request: JSONObject) : Plan()
    }

    // Another app's VPN counts only while our own service isn't running.
    private fun foreignVpnActive(context: Context): Boolean = runCatching {
        TorsaRiaVpnService.instance == null && run {
            // A null manager throws here, and runCatching reports that as false.
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }.getOrDefault(false)

    /**
     * Returns silently when consent is ready; otherwise it always throws no_consent, and sets
     * vpnSettings only when another app's VPN is what blocks consent.
     */
    private fun requireConsent(context: Context) {
        if (ProxyOnly.consentReady(context)) return
        if (foreignVpnActive(context)) {
            throw AutomationFailure(
                "no_consent",
                "Работает VPN другого приложения. Отключите его или постоянный VPN в настройках Android",
                vpnSettings = true,
            )
        }
        throw AutomationFailure(
            "no_consent",
            "Нет разрешения на VPN. Подключитесь один раз в приложении",
        )
    }

    /**
     * Any exception from the disconnect check is rethrown as always_on with vpnSettings set,
     * keeping its message when it has one.
     */
    private fun requireDisconnectAllowed() = try {
        TorsaRiaVpnService.requireUserDisconnectAllowed()
    } catch (error: Exception) {
        throw AutomationFailure(
            "always_on",
            error.message ?: "Откройте настройки VPN Android",
            vpnSettings = true,
        )
    }

    /**
     * Builds a connect shortcut for one config; expectedState is the phase seen now, e.g.
     * "disconnected" for a fresh start or "connected" for a switch.
     */
    private fun exact(
        context: Context,
        phase: String,
        target: WidgetTarget,
        revision: Long,
    ) = Plan.Native(
        SystemActions.nativeShortcut(context, JSONObject().apply {
            put("operation", "connect")
            put("expectedState", phase)
            put("configId", target.id)
            put("location", target.location)
        }).put("source", "automation"),
        revision,
    )

    fun plan(context: Context, action: JSONObject): Plan {
        if (AndroidBridge.autoModeSweepActive()) {
            throw AutomationFailure(
                "busy",
                "Идёт подбор настроек Авторежима — дождитесь его окончания",
            )
        }
        // All reads in lockedPlan happen while this gate is held.
        return synchronized(TorsaRiaVpnService.lifecycleGate) {
            lockedPlan(context, action)
        }
    }

    private fun lockedPlan(
        context: Context,
        action: JSONObject,
    ): Plan {
        // Read before anything else, so a Native plan carries the revision from the start of
        // planning.
        val revision = TorsaRiaVpnService.operationRevision.get()
        val actions = WidgetState.actions(context)
        if (!actions.optBoolean("authenticated")) {
            throw AutomationFailure("signed_out", "Сначала войдите в приложение")
        }
        if (NativeActions.busy()) busy()

        val status = TorsaRiaVpnService.status(context)
        val phase = WidgetState.actionPhase(status)
        val networkRulePaused = status.optBoolean("networkRulePaused")
        // A disconnected service still counts as stoppable while a network-rule pause or a held
        // pause is active.
        val pauseResumable = networkRulePaused ||
            status.optBoolean("pauseHeld")
        val targets = WidgetState.catalog(actions)
        // Id of the config the running extension reports as selected.
        val selectedId = status.stringOrNull("extensionStatus")
            ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            ?.stringOrNull("selection_key")
            ?.toByteArray()?.sha256()

        // "toggle" becomes disconnect when connected or paused by a network rule, connect when
        // disconnected, and busy in any transitional phase; any other name passes through
        // unchanged.
        when (when (val requested = action.getString("operation")) {
            "toggle" -> when {
                phase == "connected" || networkRulePaused -> "disconnect"
                phase == "disconnected" -> "connect"
                else -> busy()
            }
            else -> requested
        }) {
            "disconnect" -> {
                if (phase == "disconnecting") return Plan.Skip
                // E.g. disconnected with pauseHeld true still yields Stop, so the held pause can
                // be cleared.
                if (phase == "disconnected" && !pauseResumable) return Plan.Skip
                requireDisconnectAllowed()
                return Plan.Stop
            }
            "reconnect" -> {
                if (phase == "disconnected") return Plan.Skip
                if (phase != "connected") busy()
                requireConsent(context)
                return try {
                    Plan.Native(
                        SystemActions.nativeShortcut(context, JSONObject().apply {
                            put("operation", "reconnect")
                            put("expectedState", "connected")
                        }).put("source", "automation"),
                        revision,
                    )
                } catch (error: IllegalStateException) {
                    throw AutomationFailure(
                        "unavailable",
                        error.message ?: "Конфиг сейчас недоступен",
                    )
                }
            }
        }

        // Any operation other than disconnect or reconnect reaches here and is handled as a
        // connect.
        if (phase !in listOf("connected", "disconnected")) busy()
        val target = action.optJSONObject("target")
        val autoMatch = actions.optBoolean("networkAuto")
        // A missing target or empty kind means the saved/selected config; an unknown kind also
        // falls through to that path.
        when (target?.optString("kind").orEmpty().ifEmpty { "selected" }) {
            "config" -> {
                val selected = targets.firstOrNull { it.id == target?.optString("configId") }
                    ?: throw AutomationFailure(
                        "unavailable",
                        "Конфига «${target?.optString("title")}» больше нет в подписке",
                    )
                if (!selected.runnable)
                    throw AutomationFailure("unavailable", "Конфиг «${selected.title}» сейчас недоступен")
                // With network auto-matching on, a request for the already-connected config is
                // still carried out instead of skipped.
                if (phase == "connected" && selected.id == selectedId && !autoMatch) return Plan.Skip
                requireConsent(context)
                return exact(context, phase, selected, revision)
            }
            "country" -> {
                val requested = target?.optString("location")
                val current = targets.firstOrNull { it.id == selectedId }
                if (phase == "connected" && !autoMatch && current?.location == requested)
                    return Plan.Skip
                // Takes the first runnable config with that location, in catalog order.
                val exact = targets.firstOrNull { it.location == requested && it.runnable }
                    ?: throw AutomationFailure(
                        "unavailable",
                        "Нет доступных конфигов страны «${target?.optString("title")}»",
                    )
                requireConsent(context)
                return exact(context, phase, exact, revision)
            }
        }

        // A network-rule pause blocks a plain start as well as an already connected state.
        if (phase == "connected" || networkRulePaused) return Plan.Skip
        requireConsent(context)
        return try {
            Plan.SavedStart(TileActions.savedStartRequest(context))
        } catch (_: SavedVpnStartUnavailable) {
            if (autoMatch) {
                throw AutomationFailure(
                    "unavailable",
                    "Автовыбор по сети ещё не подготовлен. Подключите VPN в приложении",
                )
            }
            val selected = targets.firstOrNull { it.id == actions.stringOrNull("selectedId") }
                ?: throw AutomationFailure("unavailable", "Сначала выберите конфиг в приложении")
            if (!selected.runnable)
                throw AutomationFailure(
                    "unavailable",
                    "Выбранный конфиг «${selected.title}» сейчас недоступен",
                )
            exact(context, phase, selected, revision)
        }
    }
}
