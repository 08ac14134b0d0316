/*
 * Keeps the app's stored action state in actions.json, combines it with live VPN status, and turns
 * both into launcher shortcuts and request checks. update and clear change the stored state under
 * TorsaRiaVpnService.lifecycleGate, then call refresh outside that lock. refresh pushes the new
 * state to shortcuts, the tile, widgets, automation and the wear bridge. Each shortcut carries a
 * JSON request built by quickActionIntent, and nativeShortcut checks that request against current
 * status before returning an enriched copy. When both locks are taken, lifecycleGate comes first
 * and then the SystemActions monitor, which refreshShortcuts also holds through @Synchronized.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.provider.Settings

import org.json.JSONArray
import org.json.JSONObject

object SystemActions {
    @Volatile private var shortcutRevision: String? = null

    fun openIntent(context: Context, path: String = "home"): Intent {
        return AppIcons.launchIntent(context)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("torsaria://$path"))
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
    }

    /**
     * The pending files are deleted under the SystemActions monitor as well, so they never change
     * while refreshShortcuts holds that monitor. refresh runs after both locks are released, so
     * shortcuts are rebuilt from the now-empty state.
     */
    fun clear(context: Context) {
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            NativeActions.clear(context)
            PrivateStore(context).delete("actions.json")
            synchronized(SystemActions) {
                PrivateStore(context).delete("pending-action.json")
                PrivateStore(context).delete("pending-widget-action.json")
            }
        }
        refresh(context)
    }

    /**
     * Checks, in order: the user is signed in, the operation is one of four, the VPN phase is
     * settled, and the phase matches the shortcut's expectedState. Every failure throws
     * IllegalStateException through check or error, carrying a user-facing message. A passing
     * request is copied, never mutated, and returned with extra fields.
     */
    fun nativeShortcut(
        context: Context,
        request: JSONObject,
    ): JSONObject =
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            val actions = WidgetState.actions(context)
            check(actions.optBoolean("authenticated")) {
                "Сначала войдите в приложение"
            }
            val operation = request.getString("operation")
            check(operation in listOf("connect", "disconnect", "reconnect", "resume")) {
                "Действие больше недоступно"
            }
            val status = TorsaRiaVpnService.status(context)
            val phase = WidgetState.actionPhase(status)
            // Only the two settled phases pass, so any other phase value from
            // WidgetState.actionPhase is rejected.
            check(phase in listOf("disconnected", "connected")) {
                "Подключение VPN уже изменилось"
            }
            // expectedState is the phase captured when the shortcut was built. For example, a
            // connect shortcut built while disconnected fails here once the VPN is connected.
            check(request.optString("expectedState") == phase) {
                "Подключение VPN уже изменилось"
            }
            if (operation == "disconnect") {
                check(
                    phase == "connected" ||
                        status.optBoolean("networkRulePaused") ||
                        status.optBoolean("pauseHeld"),
                ) { "VPN уже отключён" }
                return@synchronized JSONObject(request.toString())
                    .put("expectedGeneration", status.opt("generation"))
                    .put("expectedRelativePath", status.opt("relativePath"))
                    .put("expectedSHA256", status.opt("sha256"))
            }
            // Resume is accepted only while a pause is held for the reason user-pause. The copy
            // carries that pause's pauseId, which may be null.
            if (operation == "resume") {
                check(
                    status.optBoolean("pauseHeld") &&
                        status.stringOrNull("stopReason") == "user-pause",
                ) { "Пауза VPN уже закончилась" }
                return@synchronized JSONObject(request.toString())
                    .put("pauseId", status.stringOrNull("pauseId"))
            }
            // Only reconnect and connect reach this check; both are refused while status reports
            // waiting for network.
            check(!WidgetState.isWaitingForNetwork(status)) {
                "Нет подключения к интернету — дождитесь восстановления сети или отключите VPN"
            }
            // Reconnect needs the connected phase. When networkAuto is on, it stays a reconnect.
            // Otherwise it is rewritten as a connect to the currently routed config. That config's
            // id is the SHA-256 of selection_key inside the extensionStatus JSON. Unlike
            // refreshShortcuts, JSONObject(it) here is not wrapped, so malformed extensionStatus
            // throws JSONException.
            if (operation == "reconnect") {
                check(phase == "connected") { "VPN уже отключён" }
                return@synchronized JSONObject(request.toString())
                    .put("source", "shortcut")
                    .put("expectedGeneration", status.opt("generation"))
                    .put("expectedRelativePath", status.opt("relativePath"))
                    .put("expectedSHA256", status.opt("sha256"))
                    .apply {
                        if (actions.optBoolean("networkAuto")) return@apply
                        val extensionStatus =
                            status.stringOrNull("extensionStatus")
                        val selectionKey =
                            extensionStatus?.let {
                                JSONObject(it).stringOrNull(
                                    "selection_key",
                                )
                            }
                        val selectedId =
                            selectionKey?.toByteArray()?.sha256()
                        val target =
                            WidgetState.catalog(actions)
                                .firstOrNull {
                                    it.id == selectedId && it.runnable
                                }
                                ?: error("Конфиг сейчас недоступен")
                        put("operation", "connect")
                        put("configId", target.id)
                        put("location", target.location)
                    }
            }
            // Connect uses the request's configId and falls back to the stored selectedId. The
            // target must be a runnable catalog entry.
            val selectedId =
                request.stringOrNull("configId")
                    ?: actions.stringOrNull(
                        "selectedId",
                    )
            val target =
                WidgetState.catalog(actions)
                    .firstOrNull { it.id == selectedId && it.runnable }
                    ?: error("Конфиг сейчас недоступен")
            // The location was captured when the shortcut was built. If the config's location has
            // changed since, the request is refused instead of connecting somewhere the label did
            // not show.
            check(target.location == request.stringOrNull("location")) {
                "Локация конфига изменилась"
            }
            JSONObject(request.toString())
                .put("operation", "connect")
                .put("source", "shortcut")
                .put("configId", target.id)
                .put("location", target.location)
        }

    /**
     * With a null target, org.json's put with a null value removes the key, so configId and
     * location are simply absent. The request hash goes into the data URI because Intent equality
     * ignores extras. This keeps two shortcuts with the same id but different requests distinct.
     */
    fun quickActionIntent(
        context: Context,
        id: String,
        operation: String,
        expectedState: String,
        target: WidgetTarget? = null,
    ): Intent {
        val request =
            JSONObject()
                .put("operation", operation)
                .put("expectedState", expectedState)
                .put("configId", target?.id)
                .put("location", target?.location)
        return Intent(context, QuickActionActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(
                Uri.parse(
                    "torsaria-shortcut://action/$id/" +
                        request.toString().toByteArray().sha256(),
                ),
            )
            .putExtra("request", request.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun vpnSettingsIntent(): Intent =
        Intent(Settings.ACTION_VPN_SETTINGS).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK,
        )

    /**
     * Always deletes any pending widget action file and returns null.
     */
    fun takeWidgetAction(context: Context): JSONObject? {
        // Stale pending widget actions are deleted and never returned.
        PrivateStore(context).delete("pending-widget-action.json")
        return null
    }

    /**
     * Reads the actions.json mirror, or an empty object if there is none, and applies one command.
     * It writes the result back while still holding lifecycleGate. An unknown command rewrites the
     * state unchanged. refresh then runs after the lock is released.
     */
    fun update(
        context: Context,
        command: String,
        args: JSONObject,
    ) {
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            val store = PrivateStore(context)
            val actions = store.jsonMirror("actions.json") ?: JSONObject()
            when (command) {
                "setAppleActionAuthenticated" ->
                    actions.put(
                        "authenticated",
                        args.getBoolean("authenticated"),
                    )

                "setAppleActionConnected" ->
                    actions.put("connected", args.getBoolean("connected"))

                "setAppleActionNetworkAuto" ->
                    actions
                        .put("networkAuto", args.getBoolean("enabled"))
                        .put("networkAutoBinding", args.stringOrNull("binding"))

                "setAppleActionNetworkAutoIdentities" ->
                    actions.put("identities", args.getJSONArray("identities"))

                "setAppleActionSelected" ->
                    actions.put("selectedId", args.opt("selectedId"))

                "setAppleActionConfigs" ->
                    actions.put("configs", args.getJSONArray("configs"))
                "setAppleActionLocations" ->
                    actions.put("locations", args.getJSONArray("locations"))
                "setLiveActivitiesEnabled" ->
                    actions.put("liveNotification", args.getBoolean("enabled"))
                "syncLiveActivity" -> {
                    val phase = args.getString("phase")
                    actions.put("phase", phase)
                    if (phase == "connected") {
                        // Moves the connected config to the front of recents, removes duplicates
                        // and keeps at most three. For example, recents [b,a,c] with a connected
                        // becomes [a,b,c]; with d connected it becomes [d,b,a].
                        args.stringOrNull("configId")?.let { connectedId ->
                            val recent =
                                actions.optJSONArray("recents")?.strings().orEmpty()
                            val order =
                                (listOf(connectedId) + recent.filterNot { it == connectedId })
                                    .take(3)
                            actions.put(
                                "recents",
                                JSONArray(order),
                            )
                        }
                    }
                }
            }
            store.jsonWrite("actions.json", actions)
        }
        refresh(context)
    }

    /**
     * Each target runs inside its own runCatching, so one failure does not stop the rest. The
     * result is true only if all five succeeded. Shortcuts count as failed both when they throw
     * and when refreshShortcuts returns false.
     */
    fun refresh(context: Context): Boolean {
        val shortcuts = runCatching { refreshShortcuts(context) }.getOrDefault(false)
        val tile =
            runCatching {
                TorsaRiaTileService.refresh(
                    context,
                )
            }
                .isSuccess
        val widgets = runCatching { WidgetRenderer.refreshAll(context) }.isSuccess
        val automation = runCatching { AutomationStatus.changed(context) }.isSuccess
        val wear = runCatching { WearBridge.publish(context) }.isSuccess
        return listOf(shortcuts, tile, widgets, automation, wear).all { it }
    }

    /**
     * Clearing the cached signature makes the next refreshShortcuts publish even if no input
     * changed.
     */
    fun republish(context: Context) {
        shortcutRevision = null
        refresh(context)
    }

    @Synchronized
    private fun refreshShortcuts(context: Context): Boolean {
        val actions = WidgetState.actionsView(context)
        val catalog =
            WidgetState.catalog(actions).filter { it.runnable }
        val status = TorsaRiaVpnService.status(context)
        val phase = WidgetState.actionPhase(status)
        val selectionKey =
            status.stringOrNull("extensionStatus")?.let {
                runCatching { JSONObject(it) }.getOrNull()?.stringOrNull("selection_key")
            }
        var routedId = selectionKey?.toByteArray()?.sha256()
        val selectedId = actions.stringOrNull("selectedId")
        val manager =
            context.getSystemService(ShortcutManager::class.java)
                ?: return true
        val canOperate =
            actions.optBoolean("authenticated") && catalog.isNotEmpty()
        val showVpnActions =
            canOperate &&
                phase in listOf("connected", "disconnected")
        val canDisconnect =
            TorsaRiaVpnService.canDisconnect()
        val routers =
            RouterActions
                .routers(context)
        val routerDefault =
            RouterActions
                .defaultRouter(routers)
        // The default router is offered only to a signed-in user, and only while it is online and
        // not busy.
        val router =
            routerDefault
                ?.takeIf { actions.optBoolean("authenticated") && it.online && !it.busy }
        // Fingerprint of every input the published shortcuts depend on; an unchanged fingerprint skips republishing.
        val signature =
            (
                "native-semantic-actions-v7:${router?.id}${router?.vpnOn}${router?.title}" +
                    "$canOperate$phase$canDisconnect" +
                    "$routedId$selectedId" +
                    "${actions.optBoolean("networkAuto")}" +
                    "${actions.optJSONArray("configs")?.toString().orEmpty()}" +
                    "${actions.optJSONArray("recents")?.toString().orEmpty()}" +
                    "${actions.optJSONArray("locations")?.toString().orEmpty()}" +
                    "${status.optBoolean("networkRulePaused")}${status.optBoolean("pauseHeld")}${
                        status.stringOrNull("stopReason")
                    }"
            ).toByteArray().sha256()
        // An unchanged fingerprint means nothing visible would change, so the ShortcutManager is
        // not called.
        if (signature == shortcutRevision) return true

        val wanted =
            mutableListOf<ShortcutInfo>()
        // VPN shortcuts need a signed-in user, at least one runnable config, and a settled phase.
        if (showVpnActions) {
            val paused =
                status.optBoolean("networkRulePaused")
            val sleepPause =
                status.optBoolean("pauseHeld") &&
                    status.stringOrNull("stopReason") == "sleep"
            val userPause =
                status.optBoolean("pauseHeld") &&
                    status.stringOrNull("stopReason") == "user-pause"
            val connected = phase == "connected"
            val selected = catalog.firstOrNull { it.id == selectedId } ?: catalog.firstOrNull()
            if (!connected) {
                // While not connected, the connect shortcut targets the selected config. Treating
                // it as routed keeps it out of the recent-config shortcuts below.
                routedId = selected?.id ?: selectedId
            }
            // There are three cases. A user pause offers resume plus disconnect. Idle and not
            // paused in any way offers connect to the selected config. Anything else offers
            // disconnect, labelled as stopping auto-selection under a network-rule pause, and adds
            // reconnect only when connected.
            if (userPause) {
                wanted += shortcut(
                    context,
                    "vpn-resume",
                    "Возобновить VPN",
                    "resume",
                    phase,
                )
                wanted +=
                    if (canDisconnect) {
                        shortcut(context, "vpn-disconnect", "Отключить VPN", "disconnect", phase)
                    } else {
                        // When TorsaRiaVpnService.canDisconnect() is false, the vpn-disconnect id
                        // opens system VPN settings instead. This keeps the id stable for pinned
                        // copies.
                        ShortcutInfo.Builder(context, "vpn-disconnect")
                            .setShortLabel("Настройки VPN").setIcon(
                                Icon.createWithResource(
                                    context,
                                    android.R.drawable.ic_menu_preferences,
                                ),
                            ).setIntent(vpnSettingsIntent()).build()
                    }
            } else if (!connected && !paused && !sleepPause) {
                wanted +=
                    shortcut(
                        context,
                        "vpn-connect",
                        "Подключить VPN",
                        "connect",
                        phase,
                        selected,
                    )
            } else {
                wanted +=
                    if (canDisconnect) {
                        shortcut(
                            context,
                            "vpn-disconnect",
                            if (paused) "Остановить автовыбор" else "Отключить VPN",
                            "disconnect",
                            phase,
                        )
                    } else {
                        ShortcutInfo.Builder(context, "vpn-disconnect")
                            .setShortLabel("Настройки VPN").setIcon(
                                Icon.createWithResource(
                                    context,
                                    android.R.drawable.ic_menu_preferences,
                                ),
                            ).setIntent(vpnSettingsIntent()).build()
                    }
                if (connected) {
                    wanted += shortcut(context, "vpn-reconnect", "Переподключить", "reconnect", phase)
                }
            }
            // The router toggle follows the VPN shortcuts, so it comes after them when the list is
            // cut to the publish limit.
            router?.let { wanted += routerShortcut(context, it) }
            // Up to two recent configs besides the routed one get their own connect shortcut.
            val recentIds =
                actions.optJSONArray(
                    "recents",
                )?.strings().orEmpty().distinct().filterNot { it == routedId }
            // Ids missing from the runnable catalog are dropped before take(2), so up to two valid
            // targets still appear.
            val quickTargets =
                recentIds.mapNotNull { id ->
                    catalog.firstOrNull { it.id == id }
                }.take(2)
            quickTargets.forEach { target ->
                wanted +=
                    configShortcut(context, target, phase)
            }
        }
        // The router toggle is still offered when VPN actions are hidden, for example when no
        // config is runnable.
        if (!showVpnActions && router != null) {
            wanted += routerShortcut(context, router)
        }
        // Only mutable pins whose ids use this file's prefixes are managed; other pinned shortcuts
        // are left alone.
        val currentList = manager.pinnedShortcuts
        val managed =
            currentList
                .filter {
                    !it.isImmutable &&
                        (
                            it.id.startsWith("vpn-") ||
                                it.id.startsWith("config-") ||
                                it.id.startsWith("router-")
                        )
                }
        // Each managed pin gets a fresh copy from wanted. A config- pin can also be rebuilt from
        // the catalog even if it is not a current quick target. Any pin left without a fresh copy
        // is disabled below.
        val refreshablePinned =
            managed.mapNotNull { pinned ->
                wanted.firstOrNull { it.id == pinned.id }
                    ?: if (showVpnActions && pinned.id.startsWith("config-")) {
                        catalog.firstOrNull {
                            "config-${it.id}" == pinned.id
                        }?.let { configShortcut(context, it, phase) }
                    } else {
                        null
                    }
            }
        val refreshedIds = refreshablePinned.map { it.id }.toSet()
        val removedIds =
            managed.map { it.id }.filterNot(refreshedIds::contains)
        if (removedIds.isNotEmpty()) {
            // Disabled pins stay on the home screen but show this message when tapped.
            manager.disableShortcuts(removedIds, "Действие сейчас недоступно")
        }
        // wanted is ordered by priority, so cutting it to the per-activity maximum drops the
        // recent-config shortcuts first.
        val publishedLimit =
            manager.maxShortcutCountPerActivity
                .coerceAtLeast(0)
        val published = wanted.take(publishedLimit)
        val publishedIds = published.map { it.id }.toSet()
        // Published shortcuts are refreshed by setDynamicShortcuts. Pins outside that set need
        // updateShortcuts. Either failure returns false before the signature is stored, so the
        // next refresh retries.
        val enabledRefresh = refreshablePinned.filterNot { it.id in publishedIds }
        if (enabledRefresh.isNotEmpty() && !manager.updateShortcuts(enabledRefresh)) {
            return false
        }
        if (!manager.setDynamicShortcuts(published)) return false
        // A pin disabled in an earlier pass is re-enabled once its id is published or refreshed
        // again.
        val reenableIds =
            (publishedIds + refreshedIds).toList()
        if (reenableIds.isNotEmpty()) manager.enableShortcuts(reenableIds)
        // The signature is stored only after every ShortcutManager step has succeeded.
        shortcutRevision = signature
        return true
    }

    /**
     * The icon comes from ShortcutIcons using the id and target. The intent embeds the request
     * that nativeShortcut later checks.
     */
    private fun shortcut(
        context: Context,
        id: String,
        label: String,
        operation: String,
        expectedState: String,
        target: WidgetTarget? = null,
    ): ShortcutInfo =
        ShortcutInfo.Builder(context, id).setShortLabel(label).setIcon(
            ShortcutIcons.forAction(context, id, target),
        )
            .setIntent(quickActionIntent(context, id, operation, expectedState, target)).apply {
                // A connect shortcut with a target shows that config's title, cut to 40
                // characters. Its long label adds the icon, cut to 80. For example, label
                // "Подключить VPN" with icon X and title Home gives "Подключить VPN: X Home".
                if (id == "vpn-connect" && target != null) {
                    val subject =
                        listOfNotNull(target.icon, target.title).joinToString(" ")
                    setShortLabel(target.title.take(40))
                    setLongLabel("$label: $subject".take(80))
                }
            }.build()

    /**
     * The id config-<target id> is the pattern refreshShortcuts matches pinned config shortcuts
     * against. The label joins the icon and title, cut to 40 characters.
     */
    private fun configShortcut(
        context: Context,
        target: WidgetTarget,
        phase: String,
    ): ShortcutInfo {
        val label =
            listOfNotNull(target.icon, target.title)
                .joinToString(" ").take(40)
        return shortcut(
            context,
            "config-${target.id}",
            label,
            "connect",
            phase,
            target,
        )
    }

    /**
     * Every router shortcut shares the id router-home, so at most one exists. Its action is the
     * opposite of the router's current VPN state. The data URI includes the router id and
     * operation, so toggles for different routers or directions are distinct intents.
     */
    private fun routerShortcut(
        context: Context,
        router: RemoteRouter,
    ): ShortcutInfo {
        val operation = if (router.vpnOn) "off" else "on"
        val label = if (router.vpnOn) "Выключить VPN дома" else "Включить VPN дома"
        return ShortcutInfo.Builder(context, "router-home")
            .setShortLabel(label)
            .setLongLabel("$label: ${router.title}".take(80))
            .setIcon(
                Icon.createWithResource(
                    context,
                    if (router.vpnOn) {
                        R.drawable.ic_shortcut_disconnect
                    } else {
                        R.drawable.ic_shortcut_connect
                    },
                ),
            )
            .setIntent(
                Intent(context, RouterActionActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("torsaria-shortcut://router/${router.id}/$operation"))
                    .putExtra("routerId", router.id)
                    .putExtra("action", operation)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            .build()
    }
}
