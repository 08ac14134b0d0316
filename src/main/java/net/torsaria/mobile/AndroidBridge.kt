/*
 * Routes command strings between native code, a local core, the UI plugin on the main thread and a
 * separate host process. Each command runs inside withHostCall, which counts calls in flight so
 * that tryExitReleasedHost refuses to exit while one is running. executeHostCommand answers
 * notification-switch and local commands on the calling background thread through the core. It
 * posts the remaining commands to the main looper as an Invoke with a negative id and blocks on a
 * future that the plugin callback, detach or an error completes. Every answer is a JSON string
 * with "ok" and "value", and where core is null, events and queries are forwarded through
 * VpnProcessService instead.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.tauri.plugin.Invoke
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.json.JSONTokener

object AndroidBridge {
    /**
     * Guards activeHostCalls. tryExitReleasedHost holds it across both the count check and the
     * native exit, so withHostCall cannot admit a new call in between.
     */
    private val hostAdmissionGate = Any()
    /**
     * Starts at -1 and is decremented, so bridge ids run -1, -2, -3 and never collide with the
     * non-negative ids that releaseUi passes through.
     */
    private val nextId = AtomicLong(-1)
    /**
     * Holds the UI calls that are waiting for a plugin answer, keyed by invoke id; the plugin
     * callback, detach or releaseUi removes an entry.
     */
    private val pending = ConcurrentHashMap<Long, Pending>()
    /**
     * Set only while switchFromNotification runs, so only commands executed on that same thread
     * see the notification request.
     */
    private val notificationCall = ThreadLocal<NotificationCall>()
    private val main = Handler(Looper.getMainLooper())
    // Commands that have to go through the plugin on the UI thread.
    private val uiCommands = setOf(
        "connectTunnel", "startWebAuthentication", "showConfirm", "dismissConfirm", "triggerHaptic",
        "appLockAuthenticate", "setAppLockPrivacy", "revealLaunchScreen", "moveToBackground",
        "setSystemTheme", "openVpnSettings", "openPrivateDnsSettings", "openURL", "openInAppBrowser",
        "shareDiagnostics", "shareTextFile",
        "shareText", "saveRoutingRulesFile", "androidUpdateInfo", "installAndroidUpdate",
        "beginAndroidUpdateDownload", "openFluxVerify",
    )

    private external fun initializeNative(): Boolean
    private external fun hostCanReleaseNative(): Boolean
    private external fun exitHostIfIdleNative(): Boolean
    private external fun subscriptionStateChanged()
    private external fun autoModeSweepActiveNative(): Boolean
    private external fun validateNativeActionPreparationNative(input: String): String
    private external fun switchNotificationConfig(): String

    /**
     * Written by attach and detach and read inside the posted main-thread blocks.
     */
    private var plugin: TorsaRiaMobilePlugin? = null
    private lateinit var store: PrivateStore
    private var core: AndroidCoreCommands? = null
    private var lastSubscriptionState: String? = null
    private val subscriptionStateGate = Any()
    /**
     * Only read or changed while holding hostAdmissionGate.
     */
    private var activeHostCalls = 0

    /**
     * The dispatched flag lets a single notification call turn at most one connectTunnel into a
     * tunnel switch.
     */
    class NotificationCall(val request: JSONObject, var dispatched: Boolean = false)

    @Synchronized
    fun initialize(context: Context) {
        /**
         * Repeated calls return early once core is set; a failed native initialization clears it
         * so that a later call tries again.
         */
        if (core != null) return
        /**
         * Store is assigned before native initialization and stays assigned if that fails, while
         * core is reset to null.
         */
        store = PrivateStore(context.applicationContext)
        core = AndroidCoreCommands(context.applicationContext)
        if (!initializeNative()) {
            core = null
            throw IllegalStateException("Не удалось подготовить фоновый канал Android")
        }
    }

    /**
     * Throws the same exception type as reading an unset lateinit property, so callers see one
     * kind of error.
     */
    fun getCore() = core ?: throw UninitializedPropertyAccessException("lateinit property core has not been initialized")

    fun hasHost() = core != null || VpnProcessService.hasHost()

    fun attach(value: TorsaRiaMobilePlugin) {
        plugin = value
    }

    /**
     * Iterates over a copy, and the two-argument remove deletes an entry only while it still maps
     * to that same Pending. Completing the future unblocks the thread that is waiting in
     * executeHostCommand.
     */
    fun detach(value: TorsaRiaMobilePlugin) {
        if (plugin === value) plugin = null
        for ((id, entry) in ArrayList(pending.entries)) {
            if (entry.plugin === value && pending.remove(id, entry)) {
                entry.response.complete(failure("Окно приложения закрыто"))
            }
        }
    }

    /**
     * The decrement sits in finally, so a block that throws still leaves the count balanced.
     */
    private fun <T> withHostCall(block: () -> T): T {
        synchronized(hostAdmissionGate) { activeHostCalls += 1 }
        try {
            return block()
        } finally {
            synchronized(hostAdmissionGate) { activeHostCalls -= 1 }
        }
    }

    fun execute(command: String, payload: String): String =
        withHostCall { executeHostCommand(command, payload) }

    private fun executeHostCommand(command: String, payload: String): String {
        // The method blocks on future.get() until a block posted to the main looper completes it.
        // Running on the main thread would therefore wait forever.
        check(Looper.myLooper() != Looper.getMainLooper()) { "Фоновая команда вызвана на потоке интерфейса" }
        val notification = try { notificationCall.get() } catch (error: Exception) {
            return failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
        }
        // Takes its input from the stored notification request and ignores the payload; outside
        // switchFromNotification it fails with an error.
        if (command == "notificationSwitchTarget") {
            return try {
                val request = notification?.request
                    ?: error("Действие уведомления недоступно")
                JSONObject().put("ok", true).put("value", getCore().execute(command, request)).toString()
            } catch (error: Exception) {
                failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
            }
        }
        // A connect issued during a notification switch rebinds the running tunnel instead,
        // at most once per notification call.
        if (command == "connectTunnel" && notification != null) {
            return try {
                check(!notification.dispatched) { "Переключение уже выполнено" }
                notification.dispatched = true
                // Builds the request from the payload plus a copy of the notification request,
                // then overwrites the three expected* keys so the payload cannot replace them.
                val request = JSONObject(payload)
                    .put("notificationSwitch", JSONObject(notification.request.toString()))
                // The expected values are taken from the notification request, not from the payload.
                listOf(
                    "expectedGeneration", "expectedRelativePath", "expectedSHA256",
                ).forEach { key -> request.put(key, notification.request.get(key)) }
                JSONObject().put("ok", true).put("value", getCore().execute("switchConnectedTunnel", request)).toString()
            } catch (error: Exception) {
                failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
            }
        }
        if (command == "cancelWebAuthentication") {
            return try {
                main.post { WebAuthenticationActivity.cancel() }
                JSONObject().put("ok", true).put("value", JSONObject.NULL).toString()
            } catch (error: Exception) {
                failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
            }
        }
        // Decides whether the core can answer on this thread. connectTunnel is a UI command and is
        // posted. simCards with {"requestPermission":true} is posted, while a payload without that
        // flag or with it set to false is answered locally.
        val local = try {
            command !in uiCommands && when (command) {
                "currentWifiSsid", "simCards" -> !JSONObject(payload).optBoolean("requestPermission")
                else -> true
            }
        } catch (error: Exception) {
            return failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
        }
        if (local) {
            return try {
                val value = getCore().execute(command, JSONObject(payload))
                // After the core cancels, any UI permission prompt bound to the same
                // cancellationToken is cancelled on the main thread.
                if (command == "cancelConnectTunnel") {
                    val token = JSONObject(payload).getString("cancellationToken")
                    main.post { plugin?.cancelConnectPermission(token) }
                }
                JSONObject().put("ok", true).put("value", value ?: JSONObject.NULL).toString()
            } catch (error: Exception) {
                failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
            }
        }
        val future: CompletableFuture<String>
        val id: Long
        try {
            future = CompletableFuture()
            id = nextId.getAndDecrement()
        } catch (error: Exception) {
            return failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
        }
        try {
        // The block below runs on the main thread, while this thread waits at future.get().
        main.post {
            val activePlugin = plugin
            if (activePlugin == null || !activePlugin.isAvailable) {
                // Without an available UI, connectTunnel is answered with null; other commands fail.
                future.complete(if (command == "connectTunnel") null else failure("Откройте приложение для этого действия"))
                return@post
            }
            // At most 32 UI calls wait at once; a further call fails at once and is not queued.
            if (pending.size >= 32) {
                future.complete(failure("Дождитесь завершения текущего действия"))
                return@post
            }
            pending[id] = Pending(activePlugin, future)
            try {
                // The callback maps code 0 to ok=true. JSONTokener parses raw into whatever JSON
                // value it holds, such as an object, array, string or number.
                val invoke = Invoke(id, command, { code, raw ->
                    pending.remove(id)
                    future.complete(JSONObject().put("ok", code == 0L).put("value", JSONTokener(raw).nextValue()).toString())
                }, payload, activePlugin.jsonMapper())
                requireNotNull(activePlugin.handle).invoke(invoke)
            } catch (error: Exception) {
                pending.remove(id)
                future.complete(failure(error.reason() ?: "Не удалось выполнить действие Android", false))
            }
        }
        // Only connectTunnel without an available UI completes the future with null. It then runs
        // through the core if VPN consent was already granted; otherwise the error thrown here
        // becomes a failure in the catch below.
        return future.get() ?: if (getCore().vpnConsentGranted()) {
            // No UI answered connectTunnel: run it directly when VPN consent is already granted.
            val value = getCore().execute(command, JSONObject(payload))
            JSONObject().put("ok", true).put("value", value ?: JSONObject.NULL).toString()
        } else {
            error("Откройте приложение для этого действия")
        }
        } catch (error: Exception) {
            return failure(error.reason() ?: "Не удалось выполнить операцию Android", command == "dynamicEnsureSession")
        }
    }

    // The message is scrubbed, capitalized unless keepCase is set, and capped at 512 characters.
    private fun failure(message: String, keepCase: Boolean = false): String {
        // Scrubbing comes before truncation. A 600-character message is scrubbed first and then
        // cut to 512 characters, and "timeout" becomes "Timeout" unless keepCase is set; callers
        // in this object set it only for dynamicEnsureSession.
        var text = store.scrub(message)
        if (!keepCase) text = text.replaceFirstChar { it.uppercase() }
        return JSONObject().put("ok", false)
            .put("value", JSONObject().put("message", text.take(512))).toString()
    }

    /**
     * Serves events and queries forwarded from a process without a core, and each one counts as a
     * host call. An unknown command throws.
     */
    fun hostCommand(command: String, args: JSONObject): Any? = withHostCall {
        when (command) {
            "subscriptionStateChanged" -> { subscriptionStateChanged(); null }
            "autoModeSweepActive" -> autoModeSweepActive()
            "switchFromNotification" -> switchFromNotification(args)
            "validateNativeActionPreparation" -> { validateNativeActionPreparation(args.getString("input")); null }
            "isForeground" -> TorsaRiaMobilePlugin.isForeground()
            "tunnelStatusChanged" -> { main.post { plugin?.notifyTunnelStatusChanged() }; null }
            "zapretStatusChanged" -> { main.post { plugin?.notifyZapretStatusChanged() }; null }
            "samsungLiveUpdatesChanged" -> { main.post { plugin?.notifySamsungLiveUpdatesChanged() }; null }
            else -> error("Неизвестное событие VPN")
        }
    }

    fun notifyTunnelStatusChanged() {
        // Without a local core the host is always told that the tunnel status changed. The
        // signature joins revision, phase, generation and selection_key, for example
        // "5:running:2:k", and an unchanged signature suppresses a second
        // subscriptionStateChanged.
        if (core == null) {
            VpnProcessService.notifyHost("tunnelStatusChanged")
            val status = TorsaRiaVpnService.record
            val revision = TorsaRiaVpnService.operationRevision.get()
            val signature = "$revision:${status.optString("phase")}:${status.optLong("generation")}:${status.optString("selection_key")}"
            // The subscription state is only published when its signature changed.
            synchronized(subscriptionStateGate) {
                if (lastSubscriptionState != signature) {
                    lastSubscriptionState = signature
                    VpnProcessService.notifyHost("subscriptionStateChanged")
                }
            }
        } else {
            main.post { plugin?.notifyTunnelStatusChanged() }
            // Any failure of the native subscription notification is ignored, so the UI
            // notification posted above is not affected.
            try { subscriptionStateChanged() } catch (_: Throwable) {}
        }
    }

    fun notifyZapretStatusChanged() {
        if (core == null) VpnProcessService.notifyHost("zapretStatusChanged")
        else main.post { plugin?.notifyZapretStatusChanged() }
    }

    fun notifySamsungLiveUpdatesChanged() {
        if (core == null) VpnProcessService.notifyHost("samsungLiveUpdatesChanged")
        else main.post { plugin?.notifySamsungLiveUpdatesChanged() }
    }

    // Forgets the last published subscription state so that it is published again.
    fun nativeActionCompleted() {
        // Clearing the signature makes the following notifyTunnelStatusChanged publish
        // subscriptionStateChanged even when the status did not change.
        synchronized(subscriptionStateGate) { lastSubscriptionState = null }
        notifyTunnelStatusChanged()
    }

    /**
     * False without a local core or when the native check throws.
     */
    fun hostCanRelease(): Boolean =
        core != null && runCatching { hostCanReleaseNative() }.getOrDefault(false)

    /**
     * In a process without a core, a call from the main thread returns false and never queries the
     * host. Any failure of the host query also gives false.
     */
    fun isHostForeground(): Boolean =
        if (core != null) TorsaRiaMobilePlugin.isForeground()
        else Looper.myLooper() != Looper.getMainLooper() && VpnProcessService.hasHost() &&
            runCatching { VpnProcessService.callHost("isForeground") as Boolean }.getOrDefault(false)

    // Without a local core the host process is asked; on failure a sweep is assumed to be active.
    fun autoModeSweepActive(): Boolean = if (core != null) {
        runCatching { autoModeSweepActiveNative() }.getOrDefault(true)
    } else if (!VpnProcessService.hasHost()) false
    else runCatching { VpnProcessService.callHost("autoModeSweepActive") as Boolean }
        .getOrDefault(true)

    /**
     * Bridge-issued ids are negative, so a non-negative invoke.id is always released here. A
     * negative one is released only if its pending entry was still present, so a second release of
     * the same id returns false.
     */
    fun releaseUi(invoke: Invoke): Boolean = invoke.id >= 0 || pending.remove(invoke.id) != null

    fun validateNativeActionPreparation(input: String) {
        if (core != null) {
            // The native result is a JSON string; an "ok" that is false or missing throws, using
            // its message or a default text.
            val result = JSONObject(validateNativeActionPreparationNative(input))
            if (!result.optBoolean("ok")) {
                error(result.optString("message", "Дождитесь завершения текущего действия"))
            }
        } else if (VpnProcessService.hasHost()) {
            VpnProcessService.callHost(
                "validateNativeActionPreparation",
                JSONObject().put("input", input),
            )
        }
    }

    internal fun switchFromNotification(request: JSONObject): JSONObject {
        // Without a local core the request is delegated to the host, so the check on the next line
        // only runs when core is set.
        if (core == null) return VpnProcessService.callHost("switchFromNotification", request) as JSONObject
        check(core != null) { "Для переключения после перезапуска Android откройте приложение" }
        check(Looper.myLooper() != Looper.getMainLooper())
        // Rejects nesting on the same thread, because the inner call's finally would remove the
        // outer thread-local.
        check(notificationCall.get() == null)
        // Stores a copy made through toString, so later changes to the caller's object do not
        // reach commands run during the switch.
        notificationCall.set(NotificationCall(JSONObject(request.toString())))
        try {
            return JSONObject(switchNotificationConfig())
        } finally {
            notificationCall.remove()
        }
    }

    // Exits the host only while no host call is in flight.
    fun tryExitReleasedHost(): Boolean = synchronized(hostAdmissionGate) {
        // Because the gate is held here, a withHostCall that starts at this moment waits until the
        // exit attempt finishes.
        if (core == null || activeHostCalls != 0) false
        else runCatching { exitHostIfIdleNative() }.getOrDefault(false)
    }

    /**
     * Keeps the plugin that received the call, so detach fails only the calls owned by the plugin
     * being detached.
     */
    data class Pending(val plugin: TorsaRiaMobilePlugin, val response: CompletableFuture<String>)
}
