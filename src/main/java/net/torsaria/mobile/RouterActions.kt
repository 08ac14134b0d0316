/*
 * Keeps the account's router list on disk and switches a router's VPN on or off through the
 * account relay. An intent reaches handle, which checks it and queues perform on the single worker
 * thread. perform rereads the list, picks a router, reads its bootstrap, decides the target state
 * and sends connect or disconnect, recording an Outcome per router. While it runs, the switching
 * map marks the router as pending. Every list write goes through writeLocked, which repaints the
 * surfaces only when the key built from the list, switching, recent outcomes and the authenticated
 * flag differs from the last successful paint. routers() serves readers from a copy cached by the
 * file's modification time.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.io.File
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote control of the account's routers. Keeps the router list in a small file, runs on/off/toggle
 * commands through the account relay on a single worker thread, and repaints the quick surfaces
 * (system actions, widgets and the tile) whenever the list or an action's state changes.
 */
object RouterActions {
    /**
     * A parsed list paired with the file modification time it was read at; routers() reuses it
     * only on an exact time match.
     */
    class Cached(val modified: Long, val routers: List<RemoteRouter>)

    /**
     * `at` is SystemClock.elapsedRealtime(), so ages are measured on the boot clock; `ok` is also
     * true for "already in that state" and for a connect still in progress.
     */
    data class Outcome(val ok: Boolean, val message: String, val at: Long)

    const val NO_ROUTERS: String = "В аккаунте нет роутеров со ExampleVPN"

    private const val BUSY: String = "Слишком много запросов — повторите чуть позже"

    private const val CONNECT_BUDGET_MS: Long = 25_000L

    private const val FAILED: String = "Не удалось выполнить команду на роутере"

    private const val FILE: String = "remote-routers.json"

    private const val LIST_BUDGET_MS: Long = 10_000L

    private const val MAXIMUM_AGE_MS: Long = 30_000L

    /**
     * Caps the raw array indices read from the relay, the file and set(), so entries that fail
     * parsing still use up slots.
     */
    private const val MAX_ROUTERS: Int = 32

    private const val NETWORK: String = "Нет связи с сервером ExampleVPN — проверьте подключение к интернету"

    private const val NOT_ALLOWED: String = "Управление роутером из приложения пока недоступно"

    private const val NOT_FOUND: String = "Роутер больше не привязан к аккаунту"

    private const val NO_ACCOUNT: String = "Роутеры доступны после входа в аккаунт"

    private const val OFFLINE: String = "Роутер не в сети — команда не выполнена"

    private const val READ_BUDGET_MS: Long = 15_000L

    private const val SESSION: String = "Сессия аккаунта истекла — войдите заново"

    private const val TIMEOUT: String = "Роутер не ответил вовремя — проверьте его подключение к интернету"

    private const val TOO_LARGE: String = "Слишком большой запрос к роутеру"

    /** Total time one action may spend on relay calls, measured from when its intent was handled. */
    private const val TOTAL_BUDGET_MS: Long = 50_000L
    /**
     * Raised by connectSelected when the relay reports a timeout; perform reports it as a connect
     * still in progress, not as a failure.
     */
    class ConnectTimeout : Exception("connect timeout")

    /**
     * Its message is shown to the user unchanged as the outcome text.
     */
    class RouterNoConfigs : Exception("На роутере нет конфигов — войдите в аккаунт на роутере")

    private const val UNSUPPORTED: String = "Управление роутерами пока недоступно — обновите приложение позже"

    const val ACTION: String = "net.torsaria.android.ROUTER_ACTION"

    /**
     * matches() needs the whole string to be lowercase hex digits or hyphens, 8 to 128 characters;
     * parse lowercases first, but handle does not, so an uppercase id there counts as absent.
     */
    private val routerId: Regex = Regex("[0-9a-f-]{8,128}")

    /**
     * A separate thread, so background rereads never queue behind an action on the worker.
     */
    private val rereader: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "VPN-router-rereads")
    }

    /**
     * Posts toasts and the delayed rereads to the main thread.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    /**
     * The router whose enable/disable is in flight, keyed by id, with the state it is being switched
     * TO.
     */
    private val switching: java.util.concurrent.ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    /** The latest action result per router; readers ignore entries older than a minute. */
    private val outcomes: java.util.concurrent.ConcurrentHashMap<String, Outcome> = ConcurrentHashMap()

    /**
     * Phases accepted from the relay; parse turns anything else into "disconnected".
     */
    private val phases: Set<String> = setOf("connected", "connecting", "switching", "disconnecting", "disconnected")

    @Volatile private var cached: Cached? = null

    /**
     * One thread, so actions run one at a time in the order their intents arrived.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "VPN-router-actions")
    }

    /** Key of the state the surfaces were last painted with, or null when a repaint is due. */
    @Volatile private var surfaced: String? = null

    /**
     * Returns the relay's connect response. If the cached configs are missing or empty, it asks
     * the router to load them and then reads the cache again. An index outside the array yields no
     * row and ends in RouterNoConfigs.
     */
    private fun connectSelected(
        client: DynamicAccountClient,
        routerId: String,
        bootstrap: JSONObject?,
        budgetFor: (Long) -> Long,
    ): JSONObject? {
        // The connect picks a config by index; the row's key is sent along as the expected key.
        val list = invoke(client, routerId, "load_cached_configs", JSONObject(), budgetFor(READ_BUDGET_MS))
            as? JSONArray
        // The result of load_configs itself is ignored; only the second cache read counts.
        val array = list?.takeIf { it.length() > 0 } ?: run {
            invoke(client, routerId, "load_configs", JSONObject(), budgetFor(READ_BUDGET_MS))
            invoke(client, routerId, "load_cached_configs", JSONObject(), budgetFor(READ_BUDGET_MS))
                as? JSONArray
        }
        if (array == null) throw RouterNoConfigs()
        val settings = bootstrap?.optJSONObject("settings")
        // With no bootstrap settings the first config is used; for example, last_config_index 2
        // over three rows selects the third row's key.
        val index = if (settings != null) settings.optLong("last_config_index", 0L).toInt() else 0
        val row = array.optJSONObject(index)
        // A JSON null key is treated like a missing one.
        val key = row?.opt("key")?.let { if (it == JSONObject.NULL) null else it }
            ?: throw RouterNoConfigs()
        return try {
            invoke(
                client,
                routerId,
                "connect",
                JSONObject()
                    .put("index", index)
                    .put("expectedKey", key)
                    .put("disableNetworkAuto", false)
                    .put("origin", "remote"),
                budgetFor(CONNECT_BUDGET_MS),
            ) as? JSONObject
        } catch (error: DynamicAccountClient.RouterRelayError) {
            // Only the two timeout kinds are converted; every other relay error propagates
            // unchanged.
            if (error.kind in setOf("timeout", "sent_timeout")) {
                throw ConnectTimeout()
            }
            throw error
        }
    }

    /**
     * Writes the same field names parse reads, so a file from writeLocked parses back in
     * routers().
     */
    private fun encode(router: RemoteRouter): JSONObject {
        return JSONObject()
            .put("routerId", router.id)
            .put("title", router.title)
            .put("model", router.model)
            .put("online", router.online)
            .put("lastSeenAt", router.lastSeenAt)
            .put("phase", router.phase)
            .put("config", router.config)
    }

    /**
     * Failure messages shown in surface outcome lines and toast text. A router-side error forwards
     * the router's own wording, cleaned of control characters and cut to 300 characters.
     */
    private fun failure(error: DynamicAccountClient.RouterRelayError): String {
        // Kinds not listed, and a router error that is empty after cleaning, fall back to FAILED.
        return when (error.kind) {
            "no_account" -> NO_ACCOUNT
            "offline" -> OFFLINE
            "timeout", "sent_timeout" -> TIMEOUT
            "router" -> error.routerError
                ?.filterNot { Character.isISOControl(it) }
                ?.trim()
                ?.take(300)
                ?.ifEmpty { null }
                ?: FAILED
            "too_large" -> TOO_LARGE
            "busy" -> BUSY
            "unsupported" -> UNSUPPORTED
            "not_found" -> NOT_FOUND
            "not_allowed" -> NOT_ALLOWED
            "network" -> NETWORK
            "session" -> SESSION
            else -> FAILED
        }
    }

    private fun file(context: Context): File {
        // noBackupFilesDir keeps the list out of Android's automatic backups.
        return File(context.noBackupFilesDir, FILE)
    }

    private fun invoke(
        client: DynamicAccountClient,
        routerId: String,
        command: String,
        args: JSONObject,
        timeoutMs: Long,
    ): Any? {
        // The command and its args travel together in the POST body; callers cast the untyped
        // result with `as?`, so an unexpected shape becomes null.
        return client.routerRequest(
            "POST",
            "routers/$routerId/invoke",
            JSONObject().put("command", command).put("args", args),
            timeoutMs,
        )
    }

    /** Repaints every quick surface; true only when all of them painted. */
    private fun paintSurfaces(context: Context): Boolean {
        // listOf evaluates all three, so every surface is attempted even after one fails.
        // SystemActions counts as failed when it returns false or throws, the other two only when
        // they throw.
        return listOf(
            runCatching { SystemActions.refresh(context) }.getOrDefault(false),
            runCatching { RouterWidget.refreshAll(context) }.isSuccess,
            runCatching { TorsaRiaRouterTileService.refresh(context) }.isSuccess,
        ).all { it }
    }

    /**
     * Returns null only for a missing or invalid id. For example, with no title and model "AX3000"
     * the title becomes "Роутер AX3000". A missing online flag reads as false, and a lastSeenAt of
     * zero or less becomes null.
     */
    private fun parse(json: JSONObject): RemoteRouter? {
        val id = json.stringOrNull("routerId")
            ?.lowercase(Locale.ROOT)
            ?.takeIf { routerId.matches(it) }
            ?: return null
        val model = text(json, "model", 128)
        val title = text(json, "title", 128) ?: model?.let { "Роутер $it" } ?: "Роутер"
        val online = json.optBoolean("online")
        val lastSeenAt = json.optLong("lastSeenAt").takeIf { it > 0L }
        val phase = json.stringOrNull("phase")?.takeIf { it in phases } ?: "disconnected"
        val config = text(json, "config", 128)
        return RemoteRouter(id, title, model, online, lastSeenAt, phase, config)
    }

    /**
     * Every exit records an Outcome; those tied to a router id are also kept for the surfaces.
     */
    private fun perform(context: Context, routerId: String?, action: String?, createdAt: Long): Outcome {
        // createdAt is taken when the intent is handled, so this measures the wait in the worker
        // queue; an action queued behind a 40-second one is reported busy.
        if (SystemClock.elapsedRealtime() - createdAt > 25_000L) {
            return recordOutcome(false, BUSY)
        }
        val client = DynamicAccountClient(context)
        // This read also rewrites the file and may repaint the surfaces.
        val routers = try {
            readList(context, client, budget(createdAt, LIST_BUDGET_MS))
        } catch (error: DynamicAccountClient.RouterRelayError) {
            return recordOutcome(false, failure(error))
        }
        // An explicit id must be in the fresh list; without one, defaultRouter chooses.
        val router = if (routerId != null) {
            routers.firstOrNull { it.id == routerId } ?: return recordOutcome(false, NOT_FOUND)
        } else {
            defaultRouter(routers) ?: return recordOutcome(false, NO_ROUTERS)
        }
        val title = router.title
        // Offline status comes from the list, so no relay call is made.
        if (!router.online) {
            return recordOutcome(false, "Роутер «$title» не в сети — команда не выполнена", router.id)
        }
        val bootstrap = try {
            invoke(client, router.id, "get_bootstrap", JSONObject(), budget(createdAt, READ_BUDGET_MS))
                as? JSONObject
        } catch (error: DynamicAccountClient.RouterRelayError) {
            return recordOutcome(false, failure(error), router.id)
        }
        // True for connected, connecting or switching. When the bootstrap carries no phase, it
        // falls back to router.vpnOn from the list.
        val vpnOn = bootstrap?.optJSONObject("status")?.stringOrNull("phase")
            ?.let { it in setOf("connected", "connecting", "switching") }
            ?: router.vpnOn
        val enable = when (action) {
            "on" -> true
            "off" -> false
            else -> !vpnOn
        }
        // Already in the requested state: reported as success without sending a command.
        if (enable == vpnOn) {
            return recordOutcome(
                true,
                if (enable) {
                    "VPN на роутере «$title» уже включен"
                } else {
                    "VPN на роутере «$title» уже выключен"
                },
                router.id,
            )
        }
        // Marked before the repaint so the surfaces show the pending state; the finally block
        // below removes the mark on every path.
        switching[router.id] = enable
        refreshSurfaces(context)
        val result = try {
            if (enable) {
                // The lambda lets each relay call inside connectSelected take its share of
                // whatever budget is left at that moment.
                val status = connectSelected(client, router.id, bootstrap) { budget(createdAt, it) }
                when {
                    // A connect can come back cancelled, or disconnected by a network rule,
                    // without any relay error.
                    status?.optBoolean("operationCancelled") == true ->
                        recordOutcome(false, "Подключение на роутере «$title» отменено", router.id)
                    status?.optString("phase") == "disconnected" ->
                        recordOutcome(false, "VPN на роутере «$title» выключен правилом сети", router.id)
                    else -> recordOutcome(true, "VPN на роутере «$title» включен", router.id)
                }
            } else {
                // The disconnect response is ignored; any call that returns is reported as
                // success.
                invoke(
                    client,
                    router.id,
                    "disconnect",
                    JSONObject().put("origin", "remote"),
                    budget(createdAt, READ_BUDGET_MS),
                )
                recordOutcome(true, "VPN на роутере «$title» выключен", router.id)
            }
        } catch (timeout: ConnectTimeout) {
            // A connect that timed out on the relay is reported as still in progress.
            recordOutcome(true, "Роутер «$title» подключает VPN", router.id)
        } catch (error: DynamicAccountClient.RouterRelayError) {
            recordOutcome(false, failure(error), router.id)
        } catch (error: RouterNoConfigs) {
            recordOutcome(false, error.message!!, router.id)
        } finally {
            switching.remove(router.id)
        }
        // Refreshes the phases after the command, ignoring failures, then checks again at 10 s and
        // 30 s.
        runCatching { readList(context, client, budget(createdAt, LIST_BUDGET_MS)) }
        scheduleRereads(context)
        return result
    }

    /**
     * The per-operation budget: the fixed limit clipped to whatever remains of the action's total,
     * but never below one second.
     */
    private fun budget(createdAt: Long, limit: Long): Long {
        // For example, 45 s after createdAt a 15 s limit becomes 5 s, and 49.5 s after it the
        // remaining 500 ms is raised to 1 s.
        val remaining = TOTAL_BUDGET_MS - (SystemClock.elapsedRealtime() - createdAt)
        return min(limit, remaining).coerceAtLeast(1_000L)
    }

    /**
     * Without a router id the outcome is only returned (shown as a toast), not stored for the
     * surfaces.
     */
    private fun recordOutcome(ok: Boolean, message: String, routerId: String? = null): Outcome {
        val outcome = Outcome(ok, message, SystemClock.elapsedRealtime())
        if (routerId != null) {
            outcomes[routerId] = outcome
        }
        return outcome
    }

    private fun readList(context: Context, client: DynamicAccountClient, timeoutMs: Long): List<RemoteRouter> {
        // Taken before the request, so writeRead can tell whether the credentials changed while it
        // was in flight.
        val generation = DynamicAccountClient.credentialGeneration()
        // A response that is not an array counts as an empty list, which deletes the file.
        val array = client.routerRequest("GET", "routers", null, timeoutMs) as? JSONArray
            ?: JSONArray()
        val routers = ArrayList<RemoteRouter>()
        for (index in 0 until min(array.length(), MAX_ROUTERS)) {
            val entry = array.optJSONObject(index) ?: continue
            val status = entry.optJSONObject("status")
            // Renames relay fields (name, status.phase, status.configRemarks) into the shape parse
            // expects.
            parse(
                JSONObject()
                    .put("routerId", entry.opt("routerId"))
                    .put("title", entry.opt("name"))
                    .put("model", entry.opt("model"))
                    .put("online", entry.optBoolean("online"))
                    .put("lastSeenAt", entry.opt("lastSeenAt"))
                    .put("phase", status?.opt("phase"))
                    .put("config", status?.opt("configRemarks")),
            )?.let(routers::add)
        }
        writeRead(context, routers, generation)
        return routers
    }

    private fun refreshSurfaces(context: Context) {
        // Clearing the remembered key makes the next writeLocked repaint even if its key is
        // unchanged.
        surfaced = null
        paintSurfaces(context)
    }

    private fun scheduleRereads(context: Context) {
        // The delayed callbacks hold the application context rather than the caller's.
        val application = context.applicationContext
        for (delay in listOf(10_000L, 30_000L)) {
            main.postDelayed({ refreshList(application) }, delay)
        }
    }

    /**
     * Everything the surfaces show: the router list with `lastSeenAt` dropped (a newer last-seen
     * alone must not force a repaint), the switching map, outcomes younger than a minute and the
     * authenticated flag. Null when it cannot be built.
     */
    private fun surfacesKey(context: Context, routers: List<RemoteRouter>): String? {
        // Any failure gives null, which makes writeLocked repaint and keep nothing.
        return runCatching {
            val now = SystemClock.elapsedRealtime()
            val outcomeState = JSONObject()
            // TreeMap copies sort by id, so the same state always gives the same string regardless
            // of hash order.
            for ((id, outcome) in TreeMap(outcomes)) {
                val age = now - outcome.at
                // Outcomes over a minute old, or with a negative age, drop out of the key just as
                // recentOutcome ignores them.
                if (age !in 0L..60_000L) continue
                outcomeState.put(id, JSONArray().put(outcome.ok).put(outcome.message).put(outcome.at))
            }
            val switchingState = JSONObject()
            for ((id, target) in TreeMap(switching)) {
                switchingState.put(id, target)
            }
            val tuple = JSONArray()
                .put(JSONArray(routers.map { encode(it.copy(lastSeenAt = null)) }))
                .put(switchingState)
                .put(outcomeState)
                .put(WidgetState.actionsView(context).optBoolean("authenticated"))
            tuple.toString()
        }.getOrNull()
    }

    /**
     * Control characters are removed before trimming and cutting to `limit`; a value left empty
     * becomes null.
     */
    private fun text(json: JSONObject, key: String, limit: Int): String? {
        return json.stringOrNull(key)
            ?.filterNot { Character.isISOControl(it) }
            ?.trim()
            ?.take(limit)
            ?.ifEmpty { null }
    }

    /**
     * writeLocked expects this object's lock; write, writeRead and set all hold it.
     */
    @Synchronized
    private fun write(context: Context, routers: List<RemoteRouter>) {
        writeLocked(context, routers)
    }

    private fun writeLocked(context: Context, routers: List<RemoteRouter>) {
        val file = file(context)
        // An empty list deletes the file; otherwise it is replaced through a temporary file.
        val written = if (routers.isEmpty()) {
            // Counts as written when the delete succeeds or the file was already missing.
            file.delete() || !file.exists()
        } else {
            val temporary = File(file.parentFile, "remote-routers.json.tmp")
            val text = JSONArray(routers.map(::encode)).toString()
            temporary.writeText(text)
            // On a failed rename the temporary file is removed and `written` stays false.
            temporary.renameTo(file).also { if (!it) temporary.delete() }
        }
        // Forces the next routers() call to read the file even if its modification time did not
        // change.
        cached = null
        // Repaint only when the surfaces' content differs from the last successful paint, and
        // remember the key only if nothing changed while painting.
        val expected = surfacesKey(context, routers).takeIf { written }
        // After a failed write, expected is null, so the surfaces are repainted and no key is
        // remembered.
        if (expected == null || expected != surfaced) {
            surfaced = null
            // The key is built again after painting; if switching or outcomes changed meanwhile,
            // surfaced stays null and the next write repaints.
            if (paintSurfaces(context) && expected != null && expected == surfacesKey(context, routers)) {
                surfaced = expected
            }
        }
    }

    /**
     * A reread's write, skipped when the credentials changed during the request and there is no
     * session any more.
     */
    @Synchronized
    private fun writeRead(context: Context, routers: List<RemoteRouter>, generation: Long) {
        // For example, a sign-out during the request changes the generation and leaves no session,
        // so the old list is not written back after clear().
        if (DynamicAccountClient.credentialGeneration() == generation || DynamicAccountClient(context).getSession() != null) {
            writeLocked(context, routers)
        }
    }

    /** Erases the list, any pending toggle rows and the recorded outcomes. */
    fun clear(context: Context) {
        // The maps are emptied before the write so its repaint key already reflects the cleared
        // state.
        switching.clear()
        outcomes.clear()
        write(context, emptyList())
    }

    /**
     * The router a neutral trigger acts on: the first one currently online, or the account's first
     * router when none is (toggling it then just reports it unreachable, which is true).
     */
    fun defaultRouter(routers: List<RemoteRouter>): RemoteRouter? {
        return routers.firstOrNull { it.online } ?: routers.firstOrNull()
    }

    internal fun handle(context: Context, intent: Intent, done: () -> Unit) {
        // Unknown actions drop the intent; an id failing the pattern becomes null, so the default
        // router is used.
        val action = intent.getStringExtra("action")?.takeIf { it in setOf("on", "off", "toggle") }
        val routerId = intent.getStringExtra("routerId")?.takeIf { RouterActions.routerId.matches(it) }
        val elapsed = SystemClock.elapsedRealtime() - intent.getLongExtra("createdAtElapsedMs", 0L)
        // An intent carrying its creation time is dropped once older than MAXIMUM_AGE_MS.
        val stale = intent.hasExtra("createdAtElapsedMs") && elapsed !in 0L..MAXIMUM_AGE_MS
        // done must run exactly once: here on a drop, otherwise in the worker's finally block.
        if (action == null || stale) {
            done.invoke()
            return
        }
        // The action's time budget starts when the intent is handled.
        val createdAt = SystemClock.elapsedRealtime()
        worker.execute {
            try {
                // An unexpected exception becomes a generic failure that is shown but not stored
                // for any router.
                val outcome = runCatching { perform(context, routerId, action, createdAt) }
                    .getOrElse { Outcome(false, FAILED, SystemClock.elapsedRealtime()) }
                main.post {
                    Toast.makeText(context.applicationContext, outcome.message, Toast.LENGTH_LONG).show()
                }
                // Repaints after the outcome is recorded so the surfaces show its line.
                refreshSurfaces(context)
            } finally {
                done.invoke()
            }
        }
    }

    /**
     * Without includeCreatedAt the intent carries no creation time and handle never treats it as
     * stale.
     */
    fun intent(context: Context, routerId: String?, action: String, includeCreatedAt: Boolean = true): Intent {
        return Intent(context, RouterActionReceiver::class.java)
            .setAction(ACTION)
            .putExtra("routerId", routerId)
            .putExtra("action", action)
            .apply {
                if (includeCreatedAt) {
                    putExtra("createdAtElapsedMs", SystemClock.elapsedRealtime())
                }
            }
    }

    /** The router's last action result, if it is at most a minute old. */
    fun recentOutcome(id: String): Outcome? {
        val outcome = outcomes[id] ?: return null
        val age = SystemClock.elapsedRealtime() - outcome.at
        // A negative age, as after a reboot resets elapsedRealtime, also counts as expired.
        return outcome.takeIf { age in 0L..60_000L }
    }

    /** Best-effort reread of the account's router list on the reread thread. */
    fun refreshList(context: Context) {
        val application = context.applicationContext
        rereader.execute {
            // Failures are ignored; a successful read writes the file and repaints through
            // writeLocked.
            runCatching { readList(application, DynamicAccountClient(application), LIST_BUDGET_MS) }
        }
    }

    /** The current router list, from a small cached file — safe to call from any thread. */
    fun routers(context: Context): List<RemoteRouter> {
        val file = file(context)
        // lastModified() is 0 for a missing file, so an empty list is cached under 0 until the
        // file appears.
        val modified = file.lastModified()
        cached?.takeIf { it.modified == modified }?.let { return it.routers }
        // An unreadable or malformed file gives an empty list rather than an error.
        val routers = runCatching {
            if (!file.isFile) null else JSONArray(file.readText())
                .let { array ->
                    (0 until min(array.length(), MAX_ROUTERS)).mapNotNull { index ->
                        array.optJSONObject(index)?.let { parse(it) }
                    }
                }
        }.getOrNull()
            .orEmpty()
        cached = Cached(modified, routers)
        return routers
    }

    @Synchronized
    fun set(context: Context, array: JSONArray?) {
        // A null array yields an empty list, which write turns into deleting the file.
        val routers = (0 until min(array?.length() ?: 0, MAX_ROUTERS)).mapNotNull { index ->
            array?.optJSONObject(index)?.let { parse(it) }
        }
        write(context, routers)
    }

    /**
     * Null when nothing is in flight for the router; true means it is being switched on.
     */
    fun switchingTo(id: String): Boolean? = switching[id]
}
