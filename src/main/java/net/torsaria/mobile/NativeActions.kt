/*
 * Runs VPN connect, switch and reconnect actions started from outside the main app screen, such as
 * widgets, notifications or updates. `publish` stores a catalog "capsule" in `PrivateStore`
 * together with metadata that ties it to hashes of the settings and the sign-in state. `start`
 * checks a request and snapshots those hashes and the observed VPN state into a receipt, then a
 * single worker thread prepares and dispatches the action. `validate` re-checks that receipt
 * between steps, and `commit` records the selection once the service reports a matching
 * activation. All mutable state here is read and written under the service's `lifecycleGate`
 * monitor, and only one attempt is tracked at a time through `current`.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.SystemClock

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

object NativeActions {
    /**
     * The receipt is a mutable JSON object shared with other threads: `beginHost`,
     * `cancelPreparation` and `clear` set "cancelled" on it, and the worker sets "accepted" once
     * the action is dispatched. `result` is completed with either {ok:true} or {ok:false,
     * message}. `launched` completes when the service invokes the callback passed to `dispatch`.
     */
    class Attempt(val receipt: JSONObject, val result: CompletableFuture<JSONObject>) {
        val launched = CompletableFuture<Unit>()
    }

    /**
     * This getter reads `lifecycleGate` on every access, so these checks serialize with whatever
     * the service guards with the same monitor.
     */
    private val lock get() = TorsaRiaVpnService.lifecycleGate

    /**
     * Preparations run here one at a time and never on the caller's thread. `start` also refuses a
     * new attempt while the previous one is unfinished.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private val CAPSULE = "native-action-capsule"
    private val DYNAMIC_POLICY_CACHE = "dynamic-config-policy-cache-v1"
    /**
     * 17 × 1024 × 1024 = 17,825,792 bytes. This limit applies to both the write and the read-back
     * of the capsule.
     */
    private val MAX_CAPSULE_BYTES = 17 * 1024 * 1024
    /**
     * 256 × 1024 = 262,144 bytes, the read limit for the cached dynamic policy.
     */
    private val MAX_DYNAMIC_POLICY_BYTES = 256 * 1024
    private val METADATA = "NativeActions/capsule.json"
    private val SELECTION = "NativeActions/selection.json"
    private val PENDING = "NativeActions/pending-selection.json"

    /**
     * Holds the most recent attempt. It stays set after that attempt finishes, until `start`
     * replaces it; `clear` only flags it as cancelled.
     */
    private var current: Attempt? = null

    /**
     * Only `prepareAndConnect` touches this flag, and that runs on the single worker thread.
     */
    private var libraryLoaded = false

    /**
     * Implemented in the native library loaded in `prepareAndConnect`. It takes the request JSON
     * and returns JSON with "ok", an optional "message" and a "value".
     */
    private external fun prepareNativeAction(requestJson: String): String

    /**
     * While true, `receipt` rejects new actions. `beginHost` sets it, and `finishHost` or
     * `hostDisconnected` clear it.
     */
    private var hostLoading = false

    /**
     * Throws `IllegalStateException` on the first mismatch and returns normally otherwise.
     * `allowPreviousGeneration` lets the live operation revision be exactly one above the
     * receipt's. `allowAnyGeneration` skips the notification check and all VPN-status checks.
     */
    fun validate(context: Context, request: JSONObject, allowPreviousGeneration: Boolean = false, allowAnyGeneration: Boolean = false) {
        synchronized(lock) {
            // The `(condition) || throw` form throws when the condition is false. The receipt must
            // be the current one and not cancelled. It must be no older than 300,000 ms (five
            // minutes) by `elapsedRealtime`; a negative age also fails. Example: with a receipt
            // revision of 7, the live revision must be 7, or 8 when `allowPreviousGeneration` is
            // set.
            val attempt = current ?: throw IllegalStateException("Действие больше недоступно")
            (attempt.receipt.getString("id") == request.getString("id") && !attempt.receipt.optBoolean("cancelled")
                && SystemClock.elapsedRealtime().let { now -> request.getLong("createdAt").let { created -> now - created in 0..300_000 } }
                && TorsaRiaVpnService.operationRevision.get() == request.getLong("operationRevision") + (if (allowPreviousGeneration) 1 else 0)) || throw IllegalStateException("Подключение отменено — повторите действие")
            (request.optString("source") != "update" || !AndroidStopGuard.automaticStartBlocked(context)) || throw IllegalStateException("Подключение отменено")
            // `setOfNotNull` drops "appliedSettingsBinding" when it is absent, as it is in
            // saved-reconnect receipts. Saved reconnects skip the capsule-revision check because
            // they never read the capsule.
            val bindings = setOfNotNull(request.getString("settingsBinding"), request.stringOrNull("appliedSettingsBinding"))
            (settingsBinding(context) in bindings && authenticationBinding(context) == request.getString("authenticationBinding")
                && catalogBinding(WidgetState.actions(context)) == request.getString("catalogBinding") && (request.optBoolean("savedReconnect") || metadata(context).getString("revision") == request.getString("capsuleRevision"))) || throw IllegalStateException("Конфиг или настройки изменились — повторите действие")
            // Present when the request carried it or after `prepareAndConnect` copied it from the
            // native response. From then on, the cached policy must still match.
            request.optJSONObject("dynamicPolicyAuthority")?.let { validateDynamicPolicyAuthority(context, it) }
            request.optJSONObject("widgetRequest")?.let { WidgetActions.validateExactTarget(context, it) }
            val notificationRequest = request.optJSONObject("notificationRequest")
            if (notificationRequest != null && !allowAnyGeneration) {
                val service = TorsaRiaVpnService.instance ?: throw IllegalStateException("VPN уже отключён")
                service.validateNotificationSwitch(notificationRequest, allowPreviousGeneration)
            }
            // `commit` passes true here because, by the time it runs, the VPN state no longer
            // equals the one the receipt observed.
            if (allowAnyGeneration) return
            val status = TorsaRiaVpnService.status(context)
            // The stored manager is hashed canonically, so a change to manager.json after the
            // receipt was made rejects the reconnect.
            if (request.optBoolean("savedReconnect")) {
                val manager = PrivateStore(context).json("manager.json") ?: throw IllegalStateException("Сохранённая конфигурация недоступна")
                (canonical(manager).toByteArray().sha256() == request.getString("managerBinding")) || throw IllegalStateException("Сохранённая конфигурация изменилась")
                validateReconnectTarget(WidgetState.actions(context), manager, status)
            }
            val observedState = request.getString("expectedState")
            // A receipt that observed "disconnected" still passes while the service reports
            // "connecting" with "startup_pending" set, but only when the previous revision is
            // allowed.
            val stillStartingAfterRestart = allowPreviousGeneration && observedState == "disconnected" && status.optString("status") == "connecting" && TorsaRiaVpnService.record.optBoolean("startup_pending")
            (status.optString("status") == observedState || stillStartingAfterRestart) || throw IllegalStateException("Подключение VPN уже изменилось")
            // When switching from a running VPN, that running config (generation, path and hash)
            // must still be the one the receipt saw.
            if (request.getString("expectedState") == "connected") (status.optLong("generation") == request.getLong("expectedGeneration") && status.optString("relativePath") == request.getString("expectedRelativePath") && status.optString("sha256") == request.getString("expectedSHA256")) || throw IllegalStateException("Подключение VPN уже изменилось")
        }
    }

    /**
     * Cancels the current attempt unless it has already been dispatched. It returns that attempt's
     * receipt, or null when there is no attempt or the attempt was already accepted.
     */
    fun beginHost(): JSONObject? = synchronized(lock) {
        hostLoading = true
        current?.takeUnless { attempt -> attempt.receipt.optBoolean("accepted") }?.receipt?.put("cancelled", true)
    }

    /**
     * Does nothing when `attempt` has been replaced or already accepted, because an accepted
     * attempt has already been handed to the service.
     */
    fun cancelPreparation(attempt: Attempt) {
        synchronized(lock) {
            if (current === attempt && !attempt.receipt.optBoolean("accepted")) attempt.receipt.put("cancelled", true)
        }
    }

    fun finishHost() {
        synchronized(lock) {
            hostLoading = false
        }
    }

    fun hostDisconnected() {
        synchronized(lock) {
            hostLoading = false
        }
    }

    fun hostLoading(): Boolean = synchronized(lock) { hostLoading }

    /**
     * A value with "clear" set removes everything instead. Otherwise the checks require schema 1,
     * at most 249 configs, a revision of 1 to 128 characters and a valid scope id, and `require`
     * throws `IllegalArgumentException` on any failure.
     */
    fun publish(context: Context, value: JSONObject) {
        if (value.optBoolean("clear")) {
            clear(context)
            return
        }
        require(value.getInt("schema") == 1 && value.getJSONArray("configs").length() <= 249)
        require(value.getString("revision").length in 1..128 && WidgetState.validId(value.getString("scope")))
        // Copies `value` through its string form so the caller's object is not changed. It then
        // adds the binding and enforces the same 17 MiB limit as `MAX_CAPSULE_BYTES`.
        fun encoded(binding: String): String {
            val exactCapsule = JSONObject(value.toString()).put("settingsBinding", binding).toString()
            exactCapsule.toByteArray().size.let { it <= 17 * 1024 * 1024 } || throw IllegalArgumentException("Каталог фоновых действий слишком велик")
            return exactCapsule
        }

        // The first encoding happens without the lock. Under the lock the binding is read again
        // and the capsule re-encoded only if the settings changed in between, so the stored
        // capsule always carries the binding current at write time.
        var binding = settingsBinding(context)
        var encodedCapsule = encoded(binding)
        synchronized(lock) {
            settingsBinding(context).takeIf { it != binding }?.let { current ->
                binding = current
                encodedCapsule = encoded(binding)
            }
            PrivateStore(context).apply {
                // Deleting the metadata first means a failure part-way leaves no metadata at all.
                // Without it, `metadata` and `capsule` throw instead of pairing old metadata with
                // a new capsule.
                delete(METADATA)
                secretSet(CAPSULE, encodedCapsule, MAX_CAPSULE_BYTES)
                // The capsule is read back and compared before metadata recording its hash is
                // written.
                secretGet(CAPSULE, MAX_CAPSULE_BYTES) == encodedCapsule || throw IllegalStateException("Не удалось сохранить каталог конфигов")
                jsonWriteVerified(METADATA, capsuleMetadata(context, value.getString("revision"), value.getString("scope"), binding, value.getString("geoDirectory"), encodedCapsule.toByteArray().sha256()))
            }
        }
    }

    /**
     * Returns the store it cleaned. The current attempt is flagged even if it was accepted, so any
     * later `validate` call on it fails.
     */
    fun clear(context: Context): PrivateStore = synchronized(lock) {
        current?.let { it.receipt.put("cancelled", true) }
        WidgetState.clearRecents(context)
        PrivateStore(context).apply {
            delete(METADATA)
            secretDelete(CAPSULE)
            delete(SELECTION)
            delete(PENDING)
        }
    }

    /**
     * Returns false on any exception, including missing metadata. The stored metadata must equal
     * what `capsuleMetadata` would build now from the current settings and sign-in state, and the
     * stored capsule must still hash to the recorded value.
     */
    fun capsuleCurrent(context: Context, revision: String, scope: String, geoDirectory: String): Boolean = synchronized(lock) {
        runCatching {
            val current = metadata(context)
            // The comparison uses serialized strings, so key order counts. Both sides are produced
            // by `capsuleMetadata`.
            current.optString("revision") == revision && current.toString() == capsuleMetadata(context, revision, scope, settingsBinding(context), geoDirectory, current.getString("capsuleSHA256")).toString() &&
                PrivateStore(context).secretGet(CAPSULE, MAX_CAPSULE_BYTES)?.toByteArray()?.sha256() == current.getString("capsuleSHA256")
        }.getOrDefault(false)
    }

    /**
     * Builds the receipt under the lock, so it can throw before anything runs. The attempt is
     * returned at once, and callers wait on `result` or `launched`.
     */
    fun start(context: Context, request: JSONObject): Attempt {
        synchronized(lock) {
            val activeLaunch = current
            (activeLaunch == null || activeLaunch.result.isDone) || throw IllegalStateException("Дождитесь завершения текущего действия")
            ProxyOnly.consentReady(context) || throw IllegalStateException("Разрешите VPN в приложении")
            val attempt = Attempt(receipt(context, request), CompletableFuture())
            current = attempt
            val application = context.applicationContext
            worker.execute {
                // Any failure becomes {ok:false}. The message is scrubbed, its first letter
                // uppercased and cut to 512 characters; "Не удалось подключить VPN" is used when
                // the error has no reason.
                val result = runCatching { prepareAndConnect(application, attempt.receipt) { attempt.launched.complete(Unit) }; JSONObject().put("ok", true) }.getOrElse { error -> JSONObject().put("ok", false).put("message", PrivateStore(application).scrub(error.reason() ?: "Не удалось подключить VPN").replaceFirstChar { it.uppercase() }.take(512)) }
                // Removes the pending record only if it belongs to this attempt. This happens
                // after the dispatch future resolves, so `commit` can find the record only before
                // that point. Failures here are ignored.
                runCatching { synchronized(lock) { val store = PrivateStore(application); if (store.json(PENDING)?.optString("id") == attempt.receipt.getString("id")) store.delete(PENDING) } }
                // `result` is completed before the bridge and the system actions are notified, so
                // they observe a finished attempt.
                attempt.result.complete(result)
                AndroidBridge.nativeActionCompleted()
                SystemActions.refresh(application)
            }
            return attempt
        }
    }

    /**
     * False when there is no attempt or the current one has finished.
     */
    fun busy(): Boolean = synchronized(lock) { current?.result?.isDone == false }

    /**
     * Returns the committed selection only while it still matches the sign-in hash, the manager's
     * generation, relativePath and sha256, and one of the two settings hashes. A stale record
     * returns null but is not deleted.
     */
    fun selection(context: Context): JSONObject? = synchronized(lock) {
        val store = PrivateStore(context)
        store.json(SELECTION)?.takeIf {
            it.optString("outcome") == "committed" && authenticationBinding(context) == it.optString("authenticationBinding")
                && store.json("manager.json")?.let { manager -> listOf("generation", "relativePath", "sha256").all { key -> it.opt(key) == manager.opt(key) } } == true
                && (settingsBinding(context).takeIf { exact -> it.optString("settingsBinding") == exact || it.optString("appliedSettingsBinding") == exact } != null)
        }
    }

    /**
     * Deletes the selection only when its id matches, so acknowledging an older action leaves a
     * newer selection in place.
     */
    fun acknowledgeSelection(context: Context, id: String) {
        synchronized(lock) {
            PrivateStore(context).apply {
                if (json(SELECTION)?.optString("id") == id) delete(SELECTION)
            }
        }
    }

    /**
     * Runs on the worker thread and calls `validate` before each costly or irreversible step, so
     * cancellation or a state change stops the action early. Failures propagate to `start` as
     * exceptions.
     */
    private fun prepareAndConnect(context: Context, receipt: JSONObject, launched: () -> Unit) {
        validate(context, receipt)
        if (receipt.optBoolean("savedReconnect")) {
            // Validation, dispatch and setting "accepted" share one lock section.
            // `cancelPreparation` and `beginHost` therefore see the attempt either fully before or
            // fully after it is handed to the service.
            val result = synchronized(lock) {
                validate(context, receipt)
                val manager = PrivateStore(context).json("manager.json") ?: throw IllegalStateException("Сохранённая конфигурация недоступна")
                val arguments = JSONObject(manager.toString()).put("nativeAction", JSONObject(receipt.toString()))
                arguments.remove("cancellationToken")
                // The copied manager becomes the SWITCH arguments, and it is tied to the running
                // config the receipt observed.
                for (key in listOf("expectedGeneration", "expectedRelativePath", "expectedSHA256")) arguments.put(key, receipt.get(key))
                TorsaRiaVpnService.dispatch(context, "net.torsaria.android.SWITCH", arguments, launched).also { receipt.put("accepted", true) }
            }
            // Blocks outside the lock until the dispatch's future completes, so other callers are
            // not held up meanwhile.
            result.get()
            return
        }
        if (!libraryLoaded) {
            System.loadLibrary("torsaria_desktop_lib")
            libraryLoaded = true
        }
        val commands = AndroidCoreCommands(context)
        val store = PrivateStore(context)
        val capsule = capsule(context)
        // The capsule was checked against the metadata hash in `capsule`. It must also be the
        // revision the receipt recorded.
        capsule.getString("revision") == receipt.getString("capsuleRevision") || throw IllegalStateException("Каталог конфигов изменился")
        val geoDirectory = capsule.getString("geoDirectory")
        // Accepts only "Geo/" followed by 1 to 20 digits without a leading zero, for example
        // "Geo/42".
        Pattern.compile("Geo/[1-9][0-9]{0,19}").matcher(geoDirectory).matches() || throw IllegalStateException("Геобазы ещё не подготовлены — откройте приложение")
        val geoPath = store.path(geoDirectory).canonicalPath
        validate(context, receipt)
        val manager = store.json("manager.json")
        // Example of the generation below: with now = 1,000, a manager generation of 5,000 and an
        // activation generation of 3,000, the new generation is 5,001.
        val now = System.currentTimeMillis()
        // The new generation always exceeds the clock and every generation recorded so far.
        val generation = maxOf(now, maxOf(manager?.optLong("generation", 0L) ?: 0L, TorsaRiaVpnService.activation?.optLong("generation", 0L) ?: 0L)) + 1
        // Missing location or dynamic policy is sent as JSON null, not left out.
        val request = JSONObject().put("capsule", capsule).put("configId", receipt.getString("configId"))
            .put("location", receipt.stringOrNull("location") ?: JSONObject.NULL)
            .put("geoDirectory", geoPath)
            .put("generation", generation)
            .put("settingsBinding", receipt.getString("settingsBinding"))
            .put("dynamicPolicyAuthority", dynamicPolicyAuthority(context) ?: JSONObject.NULL)
        // A switch from a running VPN describes that running config to the native side, using the
        // key "relative_path". The proxy flags are forwarded only when `receipt` recorded them,
        // which it does only for connected state.
        if (receipt.getString("expectedState") == "connected") {
            request.put("previous", JSONObject().put("generation", receipt.getLong("expectedGeneration"))
                .put("relative_path", receipt.getString("expectedRelativePath"))
                .put("sha256", receipt.getString("expectedSHA256")))
            if (receipt.has("runningProxyOnly")) request.put("runningProxyOnly", receipt.optBoolean("runningProxyOnly"))
            if (receipt.has("runningTransparentProxy")) request.put("runningTransparentProxy", receipt.optBoolean("runningTransparentProxy"))
        }
        val requestJson = request.toString()
        // The same request is passed to this bridge check both before and after the native call.
        AndroidBridge.validateNativeActionPreparation(requestJson)
        val response = JSONObject(prepareNativeAction(requestJson))
        if (!response.optBoolean("ok")) throw IllegalStateException(response.optString("message", "Не удалось подготовить конфиг"))
        AndroidBridge.validateNativeActionPreparation(requestJson)
        val prepared = response.getJSONObject("value")
        // Copying the authority into the receipt makes every later `validate` compare it with the
        // cached policy.
        prepared.optJSONObject("dynamicPolicyAuthority")?.let { authority ->
            synchronized(lock) {
                receipt.put("dynamicPolicyAuthority", JSONObject(authority.toString()))
                validate(context, receipt)
            }
        }
        // Each geo file and OpenFlux store is staged in order, with a validation before each one.
        val geoFiles = prepared.getJSONArray("geoFiles")
        for (index in 0 until geoFiles.length()) {
            validate(context, receipt)
            commands.execute("stageGeoFile", geoFiles.getJSONObject(index))
        }
        val openFlux = prepared.getJSONArray("openFlux")
        for (index in 0 until openFlux.length()) {
            validate(context, receipt)
            (commands.execute("openFluxStore", openFlux.getJSONObject(index)) as JSONObject).optBoolean("ok") || throw IllegalStateException("Откройте приложение для подготовки OpenFlux")
        }
        // A final validation, snapshot activation and dispatch happen under one lock. The
        // activated keys go into both the connect arguments and the pending record, so `commit`
        // can compare them with the activation the service reports.
        val result = synchronized(lock) {
            validate(context, receipt)
            val activated = store.activate(prepared.getString("snapshot"))
            val connectArgs = prepared.getJSONObject("connectArgs")
            for (key in activated.keys()) connectArgs.put(key, activated.get(key))
            val selection = prepared.getJSONObject("selection")
            selection.getString("configId") == receipt.getString("configId") || throw IllegalStateException("Подготовлен другой конфиг")
            val pending = JSONObject(receipt.toString())
                .put("key", selection.getString("key"))
                .put("persistedKey", selection.getString("persistedKey"))
                .put("index", selection.getInt("index"))
                .put("disableNetworkAuto", true)
                .put("outcome", "pending")
            for (key in activated.keys()) pending.put(key, activated.get(key))
            // The pending record must be written and verified before the dispatch, because
            // `commit` may run as soon as the service activates.
            store.jsonWriteVerified(PENDING, pending)
            connectArgs.put("nativeAction", JSONObject(receipt.toString()))
            for (key in listOf("expectedGeneration", "expectedRelativePath", "expectedSHA256")) if (receipt.has(key)) connectArgs.put(key, receipt.get(key))
            // The action is SWITCH when the receipt observed "connected" and START otherwise.
            TorsaRiaVpnService.dispatch(context, if (receipt.getString("expectedState") == "connected") "net.torsaria.android.SWITCH" else "net.torsaria.android.START", connectArgs, launched).also { receipt.put("accepted", true) }
        }
        result.get()
    }

    /**
     * Called from `start` while it holds the lock. Only stable states pass: "connected" or
     * "disconnected", and only the one the request expected, so an action requested during
     * "connecting" is rejected.
     */
    private fun receipt(context: Context, request: JSONObject): JSONObject {
        !hostLoading || throw IllegalStateException("Приложение запускается — повторите действие")
        // "expectedOperationRevision" and "expectedGeneration" are optional. When present, each
        // must match the live value.
        !request.has("expectedOperationRevision") || TorsaRiaVpnService.operationRevision.get() == request.getLong("expectedOperationRevision") || throw IllegalStateException("Подключение отменено")
        (request.optString("source") != "update" || !AndroidStopGuard.automaticStartBlocked(context)) || throw IllegalStateException("Подключение отменено")
        val actions = WidgetState.actions(context)
        actions.optBoolean("authenticated") || throw IllegalStateException("Сначала войдите в приложение")
        val status = TorsaRiaVpnService.status(context)
        val observedState = status.optString("status")
        observedState in listOf("connected", "disconnected") && observedState == request.optString("expectedState") || throw IllegalStateException("Подключение VPN уже изменилось — повторите действие")
        !request.has("expectedGeneration") || status.optLong("generation") == request.getLong("expectedGeneration") && status.optString("relativePath") == request.getString("expectedRelativePath") && status.optString("sha256") == request.getString("expectedSHA256") || throw IllegalStateException("Подключение VPN уже изменилось")
        // A reconnect needs a running VPN and a stored manager built from the current runtime
        // settings. The manager must describe the running config, or
        // `SavedVpnRefresh.followsActive` must accept it.
        if (request.optString("operation") == "reconnect") {
            observedState == "connected" || throw IllegalStateException("VPN уже отключён")
            val manager = PrivateStore(context).json("manager.json") ?: throw IllegalStateException("Откройте приложение для переподключения")
            runtimeSettingsMatch(context, manager) || throw IllegalStateException("Настройки ещё готовятся — повторите действие или откройте приложение")
            listOf("generation", "relativePath", "sha256").all { manager.opt(it) == status.opt(it) } || SavedVpnRefresh.followsActive(manager, status) || throw IllegalStateException("Конфигурация обновилась — переподключите VPN в приложении")
            validateReconnectTarget(actions, manager, status)
            // The receipt stores the manager itself and its canonical hash, which `validate` later
            // compares with manager.json.
            return JSONObject(request.toString())
                .put("id", UUID.randomUUID().toString())
                .put("savedReconnect", true)
                .put("operationRevision", TorsaRiaVpnService.operationRevision.get())
                .put("createdAt", SystemClock.elapsedRealtime())
                .put("settingsBinding", settingsBinding(context))
                .put("authenticationBinding", authenticationBinding(context))
                .put("catalogBinding", catalogBinding(actions))
                .put("expectedGeneration", status.getLong("generation"))
                .put("expectedRelativePath", status.getString("relativePath"))
                .put("expectedSHA256", status.getString("sha256"))
                .put("reconnectActivation", manager)
                .put("managerBinding", canonical(manager).toByteArray().sha256())
        }
        val configID = request.getString("configId")
        // The config must be in the widget catalog and runnable. Its location must equal the
        // requested one, and a null location matches only a missing location.
        val target = WidgetState.catalog(actions).firstOrNull { catalog -> catalog.id == configID && catalog.runnable } ?: throw IllegalStateException("Конфиг сейчас недоступен")
        target.location == request.stringOrNull("location") || throw IllegalStateException("Локация конфига изменилась")
        val metadata = metadata(context)
        val binding = settingsBinding(context)
        val authentication = authenticationBinding(context)
        (binding in listOf(metadata.getString("settingsBinding"), metadata.getString("appliedSettingsBinding")) && metadata.getString("authenticationBinding") == authentication) || throw IllegalStateException("Настройки изменились — откройте приложение")
        val receipt = JSONObject(request.toString())
            .put("id", UUID.randomUUID().toString())
            .put("operationRevision", TorsaRiaVpnService.operationRevision.get())
            .put("createdAt", SystemClock.elapsedRealtime())
            .put("settingsBinding", binding)
            .put("catalogBinding", catalogBinding(actions))
            .put("capsuleRevision", metadata.getString("revision"))
            .put("appliedSettingsBinding", metadata.getString("appliedSettingsBinding"))
            .put("authenticationBinding", authentication)
            .put("scope", metadata.getString("scope"))
        if (observedState == "connected") {
            // "extensionStatus" is a JSON string. When it is missing, both proxy flags are
            // recorded as false.
            val observedExtension = status.stringOrNull("extensionStatus")?.let(::JSONObject)
            receipt.put("expectedGeneration", status.getLong("generation"))
                .put("expectedRelativePath", status.getString("relativePath"))
                .put("expectedSHA256", status.getString("sha256"))
                .put("runningProxyOnly", observedExtension?.optBoolean("proxy_only") == true)
                .put("runningTransparentProxy", observedExtension?.optBoolean("transparent_proxy") == true)
        }
        return receipt
    }

    // Returns the cached dynamic policy together with its receipt, or null when the cache is missing or stale.
    private fun dynamicPolicyAuthority(context: Context): JSONObject? = runCatching {
        // Any exception yields null. The policy counts only when its "credential_ref" equals the
        // reference the account client holds for that policy id.
        val cachedSource = PrivateStore(context).secretGet(DYNAMIC_POLICY_CACHE, MAX_DYNAMIC_POLICY_BYTES) ?: return@runCatching null
        val policy = JSONObject(cachedSource).getJSONObject("policy")
        val policyId = policy.getString("id")
        val credentialRef = DynamicAccountClient(context).cachedPolicyReference(policyId)
        if (credentialRef == null || policy.optString("credential_ref") != credentialRef) return@runCatching null
        val receiptFile = File(context.dataDir, "$DYNAMIC_POLICY_CACHE.receipt")
        // The receipt file must be exactly 64 bytes long.
        if (!receiptFile.isFile || receiptFile.length() != 64L) return@runCatching null
        val receipt = receiptFile.inputStream().use { stream ->
            val buffer = ByteArray(65)
            var count = 0
            // Reads into a 65-byte buffer until it is full or the stream ends. A file that grew
            // after the length check reads 65 bytes and is rejected.
            while (count < 65) {
                val read = stream.read(buffer, count, 65 - count)
                if (read < 0) break
                count += read
            }
            if (count != 64) null else String(buffer, 0, count, Charsets.UTF_8)
        } ?: return@runCatching null
        // The receipt text must equal the `sha256()` of the cached source, which ties the receipt
        // to that exact cache content.
        if (receipt != cachedSource.toByteArray().sha256()) return@runCatching null
        JSONObject().put("cachedSource", cachedSource).put("receipt", receipt).put("credentialRef", credentialRef)
    }.getOrNull()

    /**
     * Compares the request's snapshot with a freshly read cache: same receipt, same credential
     * reference, and a policy id equal to the request's configId.
     */
    private fun validateDynamicPolicyAuthority(context: Context, value: JSONObject) {
        val current = dynamicPolicyAuthority(context) ?: throw IllegalStateException("Подготовьте динамический конфиг подключением из приложения")
        (current.getString("receipt") == value.getString("receipt")
            && current.getString("credentialRef") == value.getString("credentialRef")
            && JSONObject(current.getString("cachedSource")).getJSONObject("policy").getString("id") == value.getString("configId")) || throw IllegalStateException("Динамический конфиг изменился — повторите действие в приложении")
    }

    /**
     * With automatic network selection on, both actions and manager must carry the same valid
     * binding. Otherwise the hash of the running "selection_key" must equal "selectedId", name a
     * runnable catalog entry, and the manager must have no binding.
     */
    private fun validateReconnectTarget(actions: JSONObject, manager: JSONObject, status: JSONObject) {
        TorsaRiaVpnService.systemStartAllowed(manager) || throw IllegalStateException("Откройте приложение для обновления конфигурации")
        if (actions.optBoolean("networkAuto")) {
            WidgetState.validId(actions.stringOrNull("networkAutoBinding")) && actions.stringOrNull("networkAutoBinding") == manager.stringOrNull("networkAutoBinding") || throw IllegalStateException("Настройки автовыбора изменились — откройте приложение")
            return
        }
        val running = status.stringOrNull("extensionStatus")?.let(::JSONObject)?.stringOrNull("selection_key")?.toByteArray()?.sha256()
        ((manager.stringOrNull("networkAutoBinding") == null && running == actions.stringOrNull("selectedId")) && WidgetState.catalog(actions).any { it.id == running && it.runnable }) || throw IllegalStateException("Конфиг сейчас недоступен")
    }

    private fun capsuleMetadata(
        context: Context,
        revision: String,
        scope: String,
        binding: String,
        geoDirectory: String,
        capsuleSHA256: String,
    ): JSONObject {
        // The applied settings hash is taken with "ios_network_auto_enabled" forced to false, so
        // that flag never changes it.
        val applied = normalizedSettings(settingsValue(context)).put("ios_network_auto_enabled", false)
        return JSONObject().put("revision", revision).put("scope", scope)
            .put("settingsBinding", binding)
            .put("geoDirectory", geoDirectory)
            .put("authenticationBinding", authenticationBinding(context))
            .put("capsuleSHA256", capsuleSHA256)
            .put("appliedSettingsBinding", canonical(applied).toByteArray().sha256())
    }

    /**
     * Reads at most 16 KiB. Missing metadata throws and asks the user to open the app.
     */
    private fun metadata(context: Context): JSONObject =
        JSONObject(PrivateStore(context).read(METADATA, 16 * 1024)?.let { String(it, Charsets.UTF_8) } ?: throw IllegalStateException("Откройте приложение для подготовки конфигов"))

    private fun capsule(context: Context): JSONObject {
        val value = PrivateStore(context).secretGet(CAPSULE, MAX_CAPSULE_BYTES) ?: throw IllegalStateException("Откройте приложение для подготовки конфигов")
        (value.toByteArray().sha256() == metadata(context).getString("capsuleSHA256")) || throw IllegalStateException("Каталог конфигов изменился")
        return JSONObject(value)
    }

    /**
     * Only "authenticated", "configs" and "networkAutoBinding" are hashed, so changes to
     * "selectedId" or "recents" leave the hash unchanged. An absent value drops its key while
     * `JSONObject.NULL` is kept as null, so the two cases hash differently.
     */
    private fun catalogBinding(actions: JSONObject): String = canonical(
        JSONObject().put("authenticated", actions.optBoolean("authenticated"))
            .put("configs", actions.optJSONArray("configs"))
            .put("networkAutoBinding", actions.opt("networkAutoBinding"))
    ).toByteArray().sha256()

    // Serializes JSON with sorted object keys so that equal values always hash the same.
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonical(value.get(key)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index -> canonical(value.get(index)) }
        is String -> JSONObject.quote(value)
        is Number -> JSONObject.numberToString(value)
        is Boolean -> value.toString()
        else -> {
            require(value == null || value == JSONObject.NULL)
            "null"
        }
    }

    private fun authenticationBinding(context: Context): String {
        val native = PrivateStore(context)
        // Reads the secret settings, at most 262,144 bytes, then strips their volatile keys in
        // place, so the hash below sees the trimmed object.
        val settings = native.secretGet("settings-secrets-v1", 262144)?.let(::JSONObject) ?: throw IllegalStateException("Откройте приложение для подготовки подписки")
        normalizedSettings(settings)
        // The namespace must be exactly 32 lowercase hexadecimal characters.
        val namespace = settingsValue(context).optString("selection_account_namespace").takeIf { Pattern.compile("[a-f0-9]{32}").matcher(it).matches() }
            ?: throw IllegalStateException("Откройте приложение для подготовки подписки")
        val session = native.secretGet("session-v1", 262144)?.let(::JSONObject)
        val kind = session?.optString("kind")
        // When a session exists, its kind must be "app" or "console" and both the access and
        // refresh tokens must be non-blank strings. With no session, "link" is used as the kind.
        session?.let {
            (kind in listOf("app", "console")) || throw IllegalStateException("Откройте приложение и повторите вход")
            listOf("access", "refresh").forEach { name ->
                it.optJSONObject(name)?.opt("token")?.takeIf { item -> item is String && item.isNotBlank() } ?: throw IllegalStateException("Откройте приложение и повторите вход")
            }
        }
        // The form is canonical secrets, then ":", the namespace, ":" and the kind, all hashed
        // together.
        val binding = canonical(settings) + ":$namespace:${kind ?: "link"}"
        return binding.toByteArray().sha256()
    }

    /**
     * Because `normalizedSettings` removes keys, changes to the last config, the cache hashes or
     * the refresh options do not change this hash.
     */
    fun settingsBinding(context: Context): String {
        val value = normalizedSettings(settingsValue(context))
        return canonical(value).toByteArray().sha256()
    }

    /**
     * Appends ":" and the geo directory, or nothing when it is null, before hashing again.
     */
    fun runtimeSettingsBinding(context: Context, runtimeGeoDirectory: String?): String =
        "${settingsBinding(context)}:${runtimeGeoDirectory.orEmpty()}".toByteArray().sha256()

    fun runtimeSettingsMatch(context: Context, manager: JSONObject): Boolean {
        // Only whether the manager records a geo directory matters here. The published metadata's
        // geoDirectory is used in the hash, and missing metadata then throws.
        val recordedGeo = manager.stringOrNull("runtimeGeoDirectory")?.let { metadata(context).getString("geoDirectory") }
        return manager.stringOrNull("runtimeSettingsBinding") == runtimeSettingsBinding(context, recordedGeo)
    }

    private fun settingsValue(context: Context): JSONObject {
        val file = File(context.dataDir, "settings.json")
        (file.isFile && file.length() <= 8 * 1024 * 1024) || throw IllegalStateException("Откройте приложение для подготовки настроек")
        // The size limit of 8 MiB is enforced both by the file length and while reading, so a file
        // that grows during the read fails `check`.
        val settingsBytes = file.inputStream().use { input -> ByteArrayOutputStream().let { output -> val buffer = ByteArray(8 * 1024); while (true) { val count = input.read(buffer); if (count < 0) break; check(output.size() + count <= 8 * 1024 * 1024) { "Настройки слишком велики" }; output.write(buffer, 0, count) }; output.toByteArray() } }
        return JSONObject(String(settingsBytes, Charsets.UTF_8))
    }

    private fun normalizedSettings(value: JSONObject): JSONObject {
        // Removes these keys from `value` itself and returns the same object, so callers' objects
        // are changed.
        listOf("last_config_index", "last_config_key", "subscription_cache_sha256", "local_subscription_cache_sha256", "ios_snapshot_family_substituted", "subscription_refresh_interval_minutes", "subscription_auto_reconnect").forEach(value::remove)
        value.optJSONArray("saved_subscriptions")?.let { subscriptions ->
            for (index in 0 until subscriptions.length()) {
                subscriptions.optJSONObject(index)?.let {
                    it.remove("cache_sha256")
                    it.remove("local_cache_sha256")
                }
            }
        }
        return value
    }

    /**
     * Failures from `validate` or the pending check are thrown, not returned. Only a failure to
     * write actions.json is returned as a failed `Result`.
     */
    fun commit(context: Context, request: JSONObject, activation: JSONObject): Result<Unit> {
        synchronized(lock) {
            // Allows the revision to be one ahead and skips the VPN-status checks.
            validate(context, request, true, true)
            val store = PrivateStore(context)
            val pending = store.json(PENDING) ?: throw IllegalStateException("Действие подключения устарело")
            (pending.getString("id") == request.getString("id")
                && listOf("generation", "relativePath", "sha256").all { pending.get(it) == activation.get(it) }) || throw IllegalStateException("Действие подключения устарело")
            // `put` changes the pending object, and the record is saved as the committed
            // selection. The pending file itself is left for the worker to remove.
            store.jsonWriteVerified(SELECTION, pending.put("outcome", "committed"))
            val actions = WidgetState.actions(context)
                .put("selectedId", request.getString("configId"))
                .put("networkAuto", false)
                .put("networkAutoBinding", JSONObject.NULL)
            // Moves the config to the front and keeps three entries. Example: [a,b,c] with
            // configId b gives [b,a,c], and with d gives [d,a,b].
            val recents = (actions.optJSONArray("recents")?.strings() ?: emptyList()).filterNot { it == request.getString("configId") }
            actions.put("recents", JSONArray(listOf(request.getString("configId")).plus(recents).take(3)))
            return runCatching { store.jsonWrite("actions.json", actions) }
        }
    }
}
